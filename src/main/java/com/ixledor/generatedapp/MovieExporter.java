/*
 * Builds an MP4 movie of a saved beat on a background thread, reporting progress and the result
 * through Callback. export renders the mix to PCM, maps each recorded hit onto the movie clock,
 * and draws frames with DrummerScene into an H.264 encoder's input Surface. It then encodes the
 * PCM to AAC, interleaves both sample lists by presentation time into a cache file, and hands the
 * bytes to AudioExporter.saveToDownloads. Encoded samples stay in memory between encoding and
 * muxing. A shared Cancel flag is polled in each long loop and ends the run with
 * CancelledException.
 */
package com.ixledor.generatedapp;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.net.Uri;
import android.view.Surface;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Renders the drummer scene as a movie (MP4: H.264 + AAC) on the phone.
 *
 * Video is rendered off-screen onto a MediaCodec input Surface at 1080x1080
 * by drawing the DrummerScene frame by frame. Audio comes from AudioExporter's
 * offline mix and is encoded to AAC. Both tracks are muxed and the finished
 * movie is handed to the downloads saver.
 */
public final class MovieExporter {

    /**
     * Every method is invoked on the export worker thread, so receivers that touch views must post
     * to the main thread themselves.
     */
    public interface Callback {
        void onProgress(int percent, String message);
        void onSuccess(String filePath, Uri uri);
        void onError(String error);
    }

    /** Cancellation flag shared with the worker thread (frame-loop cooperative). */
    public static final class Cancel { public volatile boolean cancelled = false; }

    /**
     * Thrown when the Cancel flag is seen; export reports it as a distinct "cancelled" error.
     */
    static final class CancelledException extends Exception {
        private static final long serialVersionUID = 1L;
    }

    /**
     * The output is square, SIZE by SIZE pixels; FPS also sets the frame clock and the per-frame
     * sample count behind the 1470 used in export.
     */
    public static final int SIZE = 1080, FPS = 30;

    private MovieExporter() {}

    public static void export(final Context appContext, final SavedBeat beat, final SoundEngine engine,
            final KitSoundStyle style, final Cancel cancel, final Callback callback) {
        new Thread(new Runnable() { public void run() {
            File tempMovie = null;
            try {
                // ---- 1. AUDIO: render the mix with AudioExporter ----
                callback.onProgress(2, "Mixing the sound\u2026");
                // The tempo is floored at 40 BPM so the loop length stays bounded.
                int bpm = Math.max(40, beat.getBpm());
                // One bar is 4 beats; for example, 2 bars at 120 BPM give 2 * 4 * 500 = 4000 ms.
                double loopMs = beat.getBars() * 4.0 * (60000.0 / bpm);
                // Falls back to 2 s when bars is zero or negative.
                if (loopMs <= 0) loopMs = 2000;
                // The loop is rounded to whole video frames. At 130 BPM with 1 bar, 1846.15 ms *
                // 30 / 1000 = 55.38, which rounds to 55 frames, so renderLoopMs = 1833.33 and the
                // hit times are scaled by about 0.993.
                int loopFrames = Math.max(1, (int) Math.round(FPS * loopMs / 1000.0));
                double renderLoopMs = loopFrames * 1000.0 / FPS;   // the looped track's exact period
                double musicToMovieTime = renderLoopMs / loopMs;
                // Enough loop repeats to reach at least 8 s (the 1833.33 ms loop gives ceil(4.36)
                // = 5), capped at floor(90 s / loop) and never below 1.
                int hitCycles = Math.max(1, (int) Math.ceil(8.0 / (renderLoopMs / 1000.0)));
                hitCycles = Math.min(hitCycles, Math.max(1, (int) (90.0 / (renderLoopMs / 1000.0))));      // video length cap
                // 1470 = 44100 / FPS samples per frame, so the second argument is the
                // frame-rounded loop period in 44.1 kHz sample frames, keeping audio and video
                // loops the same length.
                short[] pcm = AudioExporter.renderBeatToPcm(beat, engine, hitCycles, loopFrames * 1470);
                if (cancel.cancelled) throw new CancelledException();

                // ---- 2. SCHEDULE the hits onto the movie clock ----
                List<DrummerScene.Ev> evs = new ArrayList<DrummerScene.Ev>();
                List<RecordedHit> hits = beat.getHits();
                // One extra cycle before zero and one after the last rendered cycle are scheduled,
                // so hits near either loop edge exist on both sides of the rendered span.
                for (int c = -1; c <= hitCycles; c++)
                    for (int i = 0; i < hits.size(); i++) {
                        RecordedHit h = hits.get(i);
                        // Each hit is scaled to the frame-rounded period and wrapped into [0,
                        // renderLoopMs); the next line lifts a negative remainder back into range.
                        double mt = (h.getTimestampMs() * musicToMovieTime) % renderLoopMs;
                        if (mt < 0) mt += renderLoopMs;
                        evs.add(new DrummerScene.Ev(Math.round(mt + c * renderLoopMs), h.getPiece(), h.getVolume()));
                    }
                evs = DrummerScene.prepare(evs);

                // ---- 3. VIDEO: encode the drummer frames through a MediaCodec Surface ----
                DrummerScene scene = new DrummerScene();
                scene.setKit(style);
                scene.setBpm(bpm);
                // The video covers exactly hitCycles loops, matching the audio length requested
                // above.
                final int vTotalFrames = loopFrames * hitCycles;
                scene.setTitle("POCKET-808", beat.getName() + "  \u2022  " + bpm + " BPM  \u2022  " + style.name() + " KIT");
                // Progress runs from 8 to 84 percent while frames are drawn.
                VideoOut v = encodeVideo(scene, evs, vTotalFrames, cancel, callback);

                // ---- 4. AUDIO: PCM -> AAC track ----
                callback.onProgress(86, "Encoding the sound\u2026");
                List<Sample> aSamples = new ArrayList<Sample>();
                MediaFormat aFmt = encodeAudio(pcm, cancel, aSamples);

                // ---- 5. MUX both tracks into an .mp4 ----
                if (v.fmt == null || aFmt == null)
                    throw new Exception("The phone's video encoder did not produce a usable movie.");
                callback.onProgress(94, "Building the movie file\u2026");
                // A timestamped name in the cache dir; the finally block deletes it once its bytes
                // are copied out.
                tempMovie = new File(appContext.getCacheDir(), "drummer_" + System.currentTimeMillis() + ".mp4");
                mux(tempMovie, v.fmt, v.list, aFmt, aSamples);

                // ---- 6. Hand the finished movie to the downloads saver ----
                callback.onProgress(97, "Saving to Downloads\u2026");
                byte[] movieBytes = readFile(tempMovie);
                // Drops everything but letters, digits, _, - and whitespace; "My Beat #1!" becomes
                // "My_Beat_1" after the trim and the space replacement, giving
                // "My_Beat_1_120BPM_drummer.mp4" at 120 BPM.
                String safe = beat.getName().replaceAll("[^a-zA-Z0-9_\\-\\s]", "").trim();
                if (safe.length() == 0) safe = "DrumBeat";
                safe = safe.replace(" ", "_");
                String fileName = safe + "_" + bpm + "BPM_drummer.mp4";
                AudioExporter.saveToDownloads(appContext, fileName, "video/mp4", movieBytes, new AudioExporter.ExportCallback() {
                    public void onSuccess(String filePath, Uri contentUri) { callback.onSuccess(filePath, contentUri); }
                    public void onError(String error) { callback.onError(error); }
                });
            } catch (CancelledException e) {
                callback.onError("Movie export cancelled.");
            } catch (Throwable t) {
                t.printStackTrace();
                String msg = t.getMessage();
                callback.onError("Movie export failed: " + (msg != null ? msg : t.getClass().getSimpleName()));
            } finally {
                // Runs on success, cancel and failure alike, so no temp movie is left behind once
                // it was created.
                if (tempMovie != null) tempMovie.delete();
            }
        }}).start();
    }

    /* -------------------------------------------------------------------------------------
     * VIDEO - frames are drawn with a Canvas into the codec's input Surface. The raw H.264
     * samples are captured here and muxed with the AAC samples afterwards.
     * ------------------------------------------------------------------------------------- */
    static final class VideoOut {
        /**
         * Set only when the encoder reports INFO_OUTPUT_FORMAT_CHANGED; export refuses to mux
         * while it is null.
         */
        MediaFormat fmt;
        final List<Sample> list = new ArrayList<Sample>();
        /**
         * The number of captured video samples, which drain also uses to derive each sample's
         * timestamp.
         */
        int count;
        /**
         * Counts consecutive empty 10 ms polls while waiting for end-of-stream; any real output
         * resets it.
         */
        int idleLoops;

        private VideoOut() {}
    }

    static VideoOut encodeVideo(DrummerScene scene, List<DrummerScene.Ev> evs, int totalFrames,
            Cancel cancel, Callback cb) throws Exception {
        // Surface input format: frames arrive through createInputSurface, not through byte
        // buffers, and every second is a sync frame at 9 Mbit/s.
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, SIZE, SIZE);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, 9_000_000);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, FPS);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);

        MediaCodec codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        VideoOut out = new VideoOut();
        Surface surface = null;
        try {
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            surface = codec.createInputSurface();
            codec.start();
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            int nextEv = 0;
            for (int f = 0; f < totalFrames; f++) {
                if (cancel.cancelled) throw new CancelledException();
                // Whole milliseconds per frame; frame 1 is at 33 ms and frame 2 at 66 ms.
                long t = (long) f * 1000L / FPS;
                while (nextEv < evs.size() && evs.get(nextEv).t <= t) scene.hit(evs.get(nextEv++));
                Canvas canvas = surface.lockCanvas(null);
                try {
                    canvas.drawColor(0xFF05030B);
                    // 8% zoom
                    canvas.save();
                    // The 8% zoom scales from the top-left origin, so the right and bottom edges
                    // of the scene are cropped.
                    canvas.scale(1.08f, 1.08f);
                    scene.draw(canvas, t);
                    canvas.restore();
                } finally {
                    surface.unlockCanvasAndPost(canvas);     // submits this frame to the encoder
                }
                // A non-blocking drain after each frame keeps the encoder's output queue from
                // filling up while frames are submitted.
                drain(codec, info, out, false);
                if (f % 4 == 0) cb.onProgress(8 + (int) (76L * f / totalFrames), "Drawing the drummer\u2026");
            }
            // After this no more frames can be drawn; the loop below waits for the encoder to
            // flush its remaining output.
            codec.signalEndOfInputStream();
            out.idleLoops = 0;
            // Counter-based end-of-stream wait (~30 s of empty polls).
            while (!drain(codec, info, out, true)) {
                if (cancel.cancelled) throw new CancelledException();
            }
            return out;
        } finally {
            // stop may throw if the codec never started; it is ignored so that release still runs.
            try { codec.stop(); } catch (Exception ignored) { }
            codec.release();
            if (surface != null) surface.release();
        }
    }

    /** Drain the encoder's available output. Returns true when it has signalled end-of-stream. */
    private static boolean drain(MediaCodec codec, MediaCodec.BufferInfo info, VideoOut out, boolean waiting) throws Exception {
        for (;;) {
            // Timeouts are in microseconds: 10 ms while waiting for end-of-stream, and an
            // immediate return during the frame loop.
            int i = codec.dequeueOutputBuffer(info, waiting ? 10_000 : 0);
            if (i == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (waiting) {
                    // count every empty poll; a fixed budget of 3000 polls of 10 ms each.
                    out.idleLoops++;
                    if (out.idleLoops > 3000) throw new Exception("The video encoder stopped responding.");
                }
                return false;
            }
            // The format carrying the codec config is captured here for the muxer; config buffers
            // themselves are skipped below.
            if (i == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) { out.fmt = codec.getOutputFormat(); continue; }
            // Any other negative status is skipped and the queue is polled again.
            if (i < 0) continue;
            out.idleLoops = 0;
            ByteBuffer buf = codec.getOutputBuffer(i);
            boolean isConfig = (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;
            if (!isConfig && info.size > 0 && buf != null) {
                buf.position(info.offset); buf.limit(info.offset + info.size);
                byte[] data = new byte[info.size]; buf.get(data);
                // PTS comes from the frame count, not from the encoder's timestamps.
                Sample s = new Sample();
                s.data = data;
                // Timestamps are evenly spaced by output order; the third sample gets 2 *
                // 1,000,000 / 30 = 66,666 µs.
                s.ptsUs = out.count * 1_000_000L / FPS;
                // Only the key-frame bit is kept, so end-of-stream and other codec flags never
                // reach the muxer.
                s.flags = info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME;
                out.list.add(s);
                out.count++;
            }
            boolean eos = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
            codec.releaseOutputBuffer(i, false);
            if (eos) return true;
        }
    }

    /* -------------------------------------------------------------------------------------
     * AUDIO - PCM16 stereo (interleaved L,R) -> AAC raw samples (frames) destined for the mux.
     * ------------------------------------------------------------------------------------- */
    static MediaFormat encodeAudio(short[] pcm, Cancel cancel, List<Sample> sink) throws Exception {
        int rate = 44100;
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, rate, 2);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_BIT_RATE, 256_000);
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16384);
        MediaCodec codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
        try {
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            MediaFormat outFmt = null;
            int pos = 0, idle = 0;
            boolean inputDone = false, done = false;
            while (!done) {
                if (cancel.cancelled) throw new CancelledException();
                if (!inputDone) {
                    int i = codec.dequeueInputBuffer(10_000);
                    if (i >= 0) {
                        ByteBuffer buf = codec.getInputBuffer(i);
                        buf.clear();
                        // n counts shorts: each short takes 2 bytes of buffer, and n is made even
                        // so an input buffer never splits an L/R pair.
                        int n = Math.min(pcm.length - pos, buf.remaining() / 2);
                        n -= n % 2;
                        // PCM16 is written little-endian, low byte first.
                        for (int k = 0; k < n; k++) { short s = pcm[pos + k]; buf.put((byte) (s & 0xff)); buf.put((byte) ((s >> 8) & 0xff)); }
                        // pos / 2 is the stereo frame index; pos = 8192 shorts is 4096 frames, or
                        // 92,879 µs.
                        long pts = (pos / 2) * 1_000_000L / rate;
                        pos += n;
                        // The last chunk carries the end-of-stream flag; an empty pcm queues a
                        // zero-length buffer with that flag on the first pass.
                        if (pos >= pcm.length) { codec.queueInputBuffer(i, 0, n * 2, pts, MediaCodec.BUFFER_FLAG_END_OF_STREAM); inputDone = true; }
                        else codec.queueInputBuffer(i, 0, n * 2, pts, 0);
                    }
                }
                int i = codec.dequeueOutputBuffer(info, 10_000);
                if (i == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) { outFmt = codec.getOutputFormat(); continue; }
                if (i >= 0) {
                    ByteBuffer ob = codec.getOutputBuffer(i);
                    boolean isConfig = (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;
                    if (!isConfig && info.size > 0 && ob != null) {
                        ob.position(info.offset); ob.limit(info.offset + info.size);
                        byte[] frame = new byte[info.size]; ob.get(frame);
                        Sample s = new Sample();
                        s.data = frame;
                        // Unlike video, audio keeps the encoder's timestamps, which derive from
                        // the input pts above.
                        s.ptsUs = info.presentationTimeUs;
                        s.flags = 0;
                        sink.add(s);
                    }
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) done = true;
                    codec.releaseOutputBuffer(i, false);
                    idle = 0;
                } else if (i == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    // 1500 empty output polls in a row, each up to 10 ms plus any wait for an
                    // input buffer, abort the encode.
                    if (++idle > 1500) throw new Exception("The audio encoder stopped responding.");
                }
            }
            // Null if the encoder never reported a format; export treats that as a failure.
            return outFmt;
        } finally {
            try { codec.stop(); } catch (Exception ignored) { }
            codec.release();
        }
    }

    /* -------------------------------------------------------------------------------------
     * MUX - interleave the captured video + audio samples strictly by presentation time.
     * ------------------------------------------------------------------------------------- */
    static void mux(File out, MediaFormat vFmt, List<Sample> v, MediaFormat aFmt, List<Sample> a) throws Exception {
        MediaMuxer muxer = new MediaMuxer(out.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        boolean started = false;
        try {
            int vT = muxer.addTrack(vFmt);
            int aT = muxer.addTrack(aFmt);
            muxer.start();
            started = true;
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            int vi = 0, ai = 0;
            while (vi < v.size() || ai < a.size()) {
                // Takes the sample with the smaller timestamp, video winning ties; once one list
                // is used up the other is drained in order.
                boolean pickV = ai >= a.size() || (vi < v.size() && v.get(vi).ptsUs <= a.get(ai).ptsUs);
                Sample s = pickV ? v.get(vi++) : a.get(ai++);
                info.set(0, s.data.length, s.ptsUs, s.flags);
                muxer.writeSampleData(pickV ? vT : aT, ByteBuffer.wrap(s.data), info);
            }
        } finally {
            // stop is called only after a successful start, and release runs even if stop throws.
            try { if (started) muxer.stop(); } finally { muxer.release(); }
        }
    }

    /** An encoded sample (video or audio) buffered for the mux. */
    static final class Sample {
        /**
         * data is the encoded payload alone; ptsUs is in microseconds and flags holds MediaCodec
         * buffer flags.
         */
        byte[] data; long ptsUs; int flags;
    }

    static byte[] readFile(File f) throws Exception {
        FileInputStream in = new FileInputStream(f);
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] b = new byte[65536];
            int n;
            while ((n = in.read(b)) > 0) bos.write(b, 0, n);
            return bos.toByteArray();
        } finally {
            in.close();
        }
    }

    /** Opens the system share sheet for a saved movie. */
    public static void shareVideoFile(Context context, Uri contentUri, String label) {
        // A null uri, such as when saving produced none, just does nothing.
        if (contentUri == null) return;
        try {
            Intent si = new Intent(Intent.ACTION_SEND);
            si.setType("video/mp4");
            si.putExtra(Intent.EXTRA_STREAM, contentUri);
            si.putExtra(Intent.EXTRA_SUBJECT, "Pocket-808 Drummer: " + label);
            // Lets the receiving app read the content URI.
            si.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Intent chooser = Intent.createChooser(si, "Share Drummer Movie");
            // Needed because the chooser may be started from a non-Activity context.
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(chooser);
        } catch (Exception e) {
            // Failures are reported with a short toast instead of an exception.
            Toast.makeText(context, "Could not open share: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
}
