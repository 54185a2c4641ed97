/*
 * Renders a saved drum beat offline into a seamless stereo 16-bit loop, encodes it and saves it to
 * the public Downloads folder. exportBeat runs the whole chain on a new thread: naturalLoopSamples
 * and cyclesForMinLength size the render, renderBeatToPcm mixes every hit with pan, reverb and
 * echo into a wrapping buffer, and masterLimit normalises and limits it. The PCM then goes through
 * a fallback chain of MP3 encoder, M4A encoder and muxer, then WAV. saveToDownloads writes the
 * bytes and reports through ExportCallback, whose content uri shareAudioFile can hand to other
 * apps.
 */
package com.ixledor.generatedapp;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public final class AudioExporter {
    /**
     * Static helpers only; no instances.
     */
    private AudioExporter() {}

    /**
     * Receives the outcome of an export; exportBeat and saveToDownloads call it from the export
     * thread, not the main thread.
     */
    public interface ExportCallback {
        void onSuccess(String pathLabel, Uri fileUri);
        void onError(String message);
    }

    /**
     * Interleaved stereo: the PCM array holds left then right for each frame, so its length is
     * twice the frame count.
     */
    public static final int CHANNELS = 2;
    private static final int SAMPLE_RATE = 44100;
    /**
     * Exports shorter than this repeat the loop whole until they reach it, up to the cap in
     * cyclesForMinLength.
     */
    private static final double MIN_EXPORT_SECONDS = 10.0;

    /**
     * Returns at once and does all rendering, encoding and saving on a new thread, so callback
     * methods run off the main thread and need a hop to it before touching views.
     */
    public static void exportBeat(final Context context, final SavedBeat beat, final SoundEngine engine, final boolean wantMp3, final ExportCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    short[] pcm;
                    int loopSamples = naturalLoopSamples(beat);
                    int cycles = cyclesForMinLength(loopSamples, MIN_EXPORT_SECONDS);
                    pcm = renderBeatToPcm(beat, engine, cycles, loopSamples);

                    // Keeps letters, digits, underscore, hyphen and whitespace, e.g. "My Beat #2!"
                    // at 120 BPM becomes "My_Beat_2_120BPM_loop".
                    String safeName = beat.getName().replaceAll("[^a-zA-Z0-9_\\-\\s]", "").trim();
                    if (safeName.isEmpty()) safeName = "DrumBeat" ;
                    safeName = safeName.replace(" ", "_");
                    String fileName = safeName + "_" + beat.getBpm() + "BPM_loop";

                    byte[] data ;

                    String mime;
                    String ext;
                    // Formats fall through MP3, then M4A, then WAV; an encoder result of 500 bytes
                    // or fewer counts as failed, so the user always gets some file unless
                    // rendering or saving throws.
                    if (wantMp3) {
                        byte[] mp3 = tryEncodeMp3(pcm, SAMPLE_RATE);
                        if (mp3 != null && mp3.length > 500) {
                            data = mp3;
                            ext  = ".mp3";
                            mime = "audio/mpeg";
                        } else {
                            byte[] m4a = encodeM4a(pcm);
                            if (m4a != null && m4a.length > 500) {
                                data = m4a;
                                ext  = ".m4a";
                                mime = "audio/mp4";
                            } else {
                                data = AudioSynthesizer.encodeWav(pcm, SAMPLE_RATE, CHANNELS);
                                ext  = ".wav";
                                mime = "audio/x-wav";
                            }
                        }
                    } else {
                        data = AudioSynthesizer.encodeWav(pcm, SAMPLE_RATE, CHANNELS);
                        ext  = ".wav";
                        mime = "audio/x-wav";
                    }

                    saveToDownloads(context, fileName + ext, mime, data, callback);

                } catch (Throwable t) {
                    t.printStackTrace();
                    if (callback != null) callback.onError("Export failed: " + t.getMessage());
                }
            }
        }).start();
    }

    /**
     * Each bar counts four beats at the beat tempo, e.g. 2 bars at 120 BPM is 8 × 0.5 s = 4 s =
     * 176400 samples; the result never drops below 22050 samples (half a second), and a tempo of 0
     * or less is treated as 1.
     */
    public static int naturalLoopSamples(SavedBeat beat) {
        int steps = beat.getBars() * 4 ;
        int bpm   = Math.max(1, beat.getBpm());
        double sec = steps * 60.0 / bpm;
        return Math.max(22050, (int) Math.round(sec * SAMPLE_RATE));
    }

    /**
     * Repeats needed to reach minSeconds, clamped to 1..32, e.g. a 176400-sample loop needs
     * ceil(441000 / 176400) = ceil(2.5) = 3 cycles for ten seconds.
     */
    public static int cyclesForMinLength(int loopSamples, double minSeconds) {
        double minSamples = minSeconds * SAMPLE_RATE;
        return Math.max(1, Math.min(32, (int) Math.ceil(minSamples / Math.max(1, loopSamples))));
    }

    /**
     * Overload that sizes the loop from the beat's tempo and bar count.
     */
    public static short[] renderBeatToPcm(SavedBeat beat, SoundEngine engine, int cycles) {
        return renderBeatToPcm(beat, engine, cycles, naturalLoopSamples(beat));
    }

    /**
     * Stereo position per piece, from -1 (hard left) to 1 (hard right) in the mapping addStereo
     * uses; unlisted pieces sit in the centre.
     */
    private static double panFor(DrumPiece piece) {
        switch (piece) {
            case KICK: return 0.0;
            case SNARE: return -0.08;
            case HIHAT_CLOSED: return -0.45; case HIHAT_OPEN: return -0.45; case HIHAT_PEDAL: return -0.40;
            case TOM_HIGH: return -0.22;
            case TOM_MID: return 0.18;
            case TOM_FLOOR: return 0.45;
            case CRASH_1: return -0.60;
            case CRASH_2: return 0.55;
            case RIDE: return 0.65;
            case COWBELL: return 0.30;
            default: return 0.0;
        }
    }

    /**
     * Fixed level trim per piece, multiplied into each hit's gain together with pad volume and
     * velocity.
     */
    private static double levelFor(DrumPiece piece) {
        switch (piece) {
            case KICK: return 1.00;
            case SNARE: return 0.92;
            case HIHAT_PEDAL: return 0.80;
            case CRASH_1: case CRASH_2: return 0.85;
            case RIDE: return 0.85;
            case COWBELL: return 0.70;
            default: return 0.90;
        }
    }

    /**
     * Mixes one loop of hits into float buffers, then repeats it for each cycle; every write wraps
     * at the buffer end, so tails and echoes past the end land at the start and the file loops
     * without a gap.
     */
    public static short[] renderBeatToPcm(SavedBeat beat, SoundEngine engine, int cycles, int loopSamples) {
        int bpm = Math.max(1, beat.getBpm());
        cycles = Math.max(1, cycles);
        loopSamples = Math.max(22050, loopSamples);
        int totalSamples = loopSamples * cycles;
        // When loopSamples was raised to its half-second floor, hit times are stretched to fill
        // it, e.g. 1 bar at 600 BPM renders 17640 samples in a 22050 loop, a factor of 1.25; with
        // no bars the factor stays 1.
        double renderedLoopSamples = beat.getBars() * 4 * 60.0 / bpm * SAMPLE_RATE;
        double timeCompression = renderedLoopSamples <= 0 ? 1.0 : (double) loopSamples / renderedLoopSamples;

        float[] mixL = new float[totalSamples];
        float[] mixR = new float[totalSamples];

        List<RecordedHit> hits = beat.getHits();

        ReverbMode reverbMode = ReverbMode.OFF;
        // Unknown or missing mode names leave the effect off instead of failing the export.
        try { reverbMode = ReverbMode.valueOf(beat.getReverbMode()); } catch (Exception ignored) {}
        DelayMode delayMode = DelayMode.OFF;
        try { delayMode = DelayMode.valueOf(beat.getDelayMode()); } catch (Exception ignored) {}
        // Without an engine, fixed default mix levels stand in for the live effect settings.
        float reverbDry = engine != null ? engine.getReverbDry() : 0.85f;
        float reverbWet = engine != null ? engine.getReverbWet() : 0.40f;
        float delayWet  = engine != null ? engine.getDelayWet()  : 0.45f;

        // With reverb on, the dry signal is scaled by the reverb dry level; with it off the dry
        // level is ignored.
        float dryGainScale = (reverbMode == ReverbMode.OFF) ? 1.0f : reverbDry;
        long delaySamples = 0L;
        if (delayMode != DelayMode.OFF && delayWet > 0.01f) {
            int dBpm = engine != null ? engine.getDelayBpm() : bpm;
            // Without an engine, TAP mode falls back to one beat at the beat tempo, e.g. 60000 /
            // 120 = 500 ms.
            long ms = echoMs(delayMode, dBpm, engine != null ? engine.getDelayTapIntervalMs() : Math.round(60000.0 / dBpm));
            // Milliseconds to samples, e.g. an eighth at 120 BPM is 250 ms, which is 11025
            // samples.
            delaySamples = ms * SAMPLE_RATE / 1000;
        }

        // Synthesis is the costly step, so each sound is built at most once per render: dry per
        // piece and style, wet per piece, style and reverb mode.
        java.util.Map<String, short[]> dryCache = new java.util.HashMap<String, short[]>();
        java.util.Map<String, short[]> wetCache = new java.util.HashMap<String, short[]>();
        // Levels of the three echo taps, each quieter than the one before, all scaled by the delay
        // wet level.
        float[] echoAmt = new float[]{0.48f * delayWet, 0.22f * delayWet, 0.09f * delayWet};

        for (int h = 0; h < hits.size(); h++) {
            RecordedHit hit = hits.get(h);
            DrumPiece piece = hit.getPiece();
            
            // Metronome clicks are recorded with the beat but never rendered.
            if (piece == DrumPiece.CLICK_ACCENT || piece == DrumPiece.CLICK_NORMAL) continue;

            // Position within one loop; the double modulo keeps results from negative or
            // past-the-end timestamps inside 0..loopSamples-1.
            long startSample = (Math.round((hit.getTimestampMs() * (long) SAMPLE_RATE) / 1000.0 * timeCompression) % loopSamples + loopSamples) % loopSamples;

            double velocity = Math.max(0.0, hit.getVolume());
            double mixGain = (engine != null ? engine.getPadVolume(piece) : 1.0f) * velocity * levelFor(piece);

            KitSoundStyle style = engine != null ? engine.getPadStyle(piece) : KitSoundStyle.ROCK;
            // A kit style stored with the beat overrides the engine's per-pad style, if its name
            // parses.
            if (beat.getKitStyle() != null && beat.getKitStyle().length() > 0) {
                try { style = KitSoundStyle.valueOf(beat.getKitStyle()); } catch (Exception ignored) {}
            }
            String cacheKey = piece.name() + "|" + style.name();
            short[] dry = dryCache.get(cacheKey);
            if (dry == null) {
                dry = AudioSynthesizer.synthesizeDry(piece, style);
                dryCache.put(cacheKey, dry);
            }
            short[] wetBuf = null;
            if (reverbMode != ReverbMode.OFF && reverbWet > 0.01f) {
                String wetKey = cacheKey + "|" + reverbMode.name();
                wetBuf = wetCache.get(wetKey);
                if (wetBuf == null) {
                    wetBuf = AudioSynthesizer.synthesizePureWetReverb(dry, reverbMode);
                    wetCache.put(wetKey, wetBuf);
                }
            }

            double pan = panFor(piece);

            // Each hit is written once per cycle at the same loop position, so every repetition is
            // identical.
            for (int cycle = 0; cycle < cycles; cycle++) {
                int off = (int) ((long) cycle * loopSamples + startSample);

                addStereo(mixL, mixR, off, dry, mixGain * dryGainScale, pan, 0, totalSamples);
                if (wetBuf != null) {
                    double wg = mixGain * reverbWet;
                    // Reverb is spread as two copies, one pushed left and one pushed right of the
                    // dry pan and held within ±0.35; the second is quieter and 23 samples later.
                    addStereo(mixL, mixR, off, wetBuf, wg, Math.max(-0.35, pan - 0.15), 0,  totalSamples);
                    addStereo(mixL, mixR, off, wetBuf, wg * 0.60, Math.min(0.35,  pan + 0.15), 23, totalSamples);
                }
                
                if (delaySamples > 0) {
                    int taps = 3;
                    for (int e = 1; e <= taps; e++) {
                        long dest = off + e * delaySamples;
                        // Echo taps alternate right and left of the source pan, clamped to ±0.9,
                        // and their start positions wrap modulo the buffer length.
                        double mirror = (e % 2 == 1) ? 0.35 : -0.35;
                        double taperPan = Math.max(-0.9, Math.min(0.9, pan + mirror));
                        addStereo(mixL, mixR, (int) (dest % totalSamples), dry, mixGain * echoAmt[e - 1], taperPan, 0, totalSamples);
                    }
                }
            }
        }

        // Limiting runs once on the full mix, after all hits, so its gain reflects the whole loop.
        masterLimit(mixL, mixR);

        // Interleaves the two channels, left at even indices and right at odd.
        short[] out = new short[totalSamples * CHANNELS];
        for (int i = 0; i < totalSamples; i++) {
            out[i * CHANNELS]     = toShort(mixL[i]);
            out[i * CHANNELS + 1] = toShort(mixR[i]);
        }
        return out;
    }

    /** The echo time of a delay mode at the delay tempo; TAP uses the tapped time. */
    static long echoMs(DelayMode delayMode, int dBpm, long tapMs) {
        // EIGHTH, SIXTEENTH and DOTTED are 1/2, 1/4 and 3/4 of a beat (60000 / dBpm ms); SLAPBACK
        // and any other mode use fixed times.
        long ms;
        if (delayMode == DelayMode.TAP) {
            ms = tapMs;
        } else if (delayMode == DelayMode.EIGHTH) {
            ms = Math.round(30000.0 / dBpm);
        } else if (delayMode == DelayMode.SIXTEENTH) {
            ms = Math.round(15000.0 / dBpm);
        } else if (delayMode == DelayMode.DOTTED) {
            ms = Math.round(45000.0 / dBpm);
        } else if (delayMode == DelayMode.SLAPBACK) {
            ms = 85;
        } else {
            ms = 120;
        }
        return ms;
    }

    /**
     * Maps -1..1 floats to 16-bit, clipping anything past full scale instead of letting it wrap
     * around.
     */
    private static short toShort(float v) {
        double s = v * 32767.0;
        if (s > 32767.0) s = 32767.0;
        if (s < -32768.0) s = -32768.0;
        return (short) Math.round(s);
    }

    /**
     * Adds one sound into both channels with constant-power panning and wraps writes at
     * totalSamples so the loop stays seamless; offset plus extraOffset is reduced modulo
     * totalSamples first.
     */
    private static void addStereo(float[] mixL, float[] mixR, int offset, short[] s, double gain, double pan, int extraOffset, int totalSamples) {
        if (gain < 0.00001 || s.length == 0) return;
        double c = Math.max(-1.0, Math.min(1.0, pan));
        // Pan -1 gives angle 0 (all left), 0 gives π/4 (0.707 on each side), 1 gives π/2 (all
        // right), keeping left² + right² constant.
        double angle = (c + 1.0) * Math.PI / 4.0;
        // Dividing by 32768 turns 16-bit samples into roughly -1..1 floats.
        float gl = (float) (gain * Math.cos(angle) / 32768.0);
        float gr = (float) (gain * Math.sin(angle) / 32768.0);
        gl *= 1.2f; gr *= 1.2f;
        int start = (int) ((((long) offset + extraOffset) % totalSamples));
        int idx = start;
        for (int i = 0; i < s.length; i++) {
            float v = s[i];
            mixL[idx] += v * gl;
            mixR[idx] += v * gr;
            idx++;
            if (idx >= totalSamples) idx = 0;
        }
    }

    /**
     * Half-width in samples of the window over which a gain dip is spread.
     */
    private static final int LOOK_AHEAD = 40;
    /**
     * Loudness the mix is first normalised toward, as RMS of both channels on a 0..1 scale.
     */
    private static final double RMS_TARGET = 0.15;
    /**
     * Peak ceiling the limiter enforces after normalisation.
     */
    private static final float HEADROOM = 0.92f;

    /**
     * Two stages: one overall gain brings the mix toward RMS_TARGET, then a wrapping look-ahead
     * limiter pulls peaks above HEADROOM down; a silent mix is left untouched.
     */
    private static void masterLimit(float[] mixL, float[] mixR) {
        int n = mixL.length;

        double sum = 0.0;
        float prePeak = 0f;
        for (int i = 0; i < n; i++) {
            float l = Math.abs(mixL[i]);
            float r = Math.abs(mixR[i]);
            sum += (double) l * l + (double) r * r;
            if (l > prePeak) prePeak = l;
            if (r > prePeak) prePeak = r;
        }
        if (prePeak < 1e-6f) return;

        double rms = Math.sqrt(sum / (2.0 * n));
        // Takes the smaller of the RMS gain and the gain that puts the peak at 1.8, and never
        // boosts more than 6×, e.g. RMS 0.05 and peak 0.6 give min(3.0, 3.0) = 3.
        float gain = (float) Math.min(
                RMS_TARGET / Math.max(rms, 1e-6),
                1.8 / prePeak
        );
        gain = Math.min(gain, 6.0f);

        for (int i = 0; i < n; i++) {
            mixL[i] *= gain;
            mixR[i] *= gain;
        }

        float ceiling = HEADROOM;
        float[] target = new float[n];
        boolean anyOver = false;
        // Per-sample gain needed to keep the louder channel at the ceiling, e.g. a peak of 1.2
        // needs 0.92 / 1.2 ≈ 0.77.
        for (int i = 0; i < n; i++) {
            float peak = Math.max(Math.abs(mixL[i]), Math.abs(mixR[i]));
            if (peak > ceiling) {
                target[i] = ceiling / peak;
                anyOver = true;
            } else {
                target[i] = 1f;
            }
        }
        // If nothing exceeds the ceiling after normalisation, the limiter stage is skipped.
        if (!anyOver) return;

        // Release coefficient of roughly 120 ms at 44.1 kHz
        float release = (float) (1.0 - Math.exp(-0.0001889644746787604));
        float e = 1f;
        float[] env = new float[n];
        
        // Second pass starts from the first pass's end state so the loop wraps smoothly
        for (int pass = 0; pass < 2; pass++) {
            for (int i = 0; i < n; i++) {
                // Attack is instant, since the envelope never stays above the target, while
                // recovery toward 1 is gradual.
                e = Math.min(target[i], e + (1f - e) * release);
                if (pass == 1) env[i] = e;
            }
        }

        // Minimum filter: every gain dip is widened LOOK_AHEAD samples each way, wrapping, so gain
        // is already down before a peak arrives.
        float[] g = new float[n];
        java.util.Arrays.fill(g, 1f);
        for (int i = 0; i < n; i++) {
            float v = env[i];
            // Envelope values at or near 1 cannot lower any gain, so they are skipped.
            if (v >= 0.9999f) continue;
            for (int k = i - LOOK_AHEAD; k <= i + LOOK_AHEAD; k++) {
                int idx = ((k % n) + n) % n;
                if (g[idx] > v) g[idx] = v;
            }
        }
        
        // Moving-average smoothing of the gain curve, wrapping around the loop
        int w = LOOK_AHEAD / 2;
        double acc = 0.0; int count = 0;
        for (int k = -w; k <= w; k++) {
            acc += g[(((k) % n) + n) % n]; count++;
        }
        // Running sum over a 41-sample window, updated by adding the entering sample and removing
        // the leaving one, both indices wrapped modulo n.
        for (int i = 0; i < n; i++) {
            float sm = (float) (acc / count);
            mixL[i] *= sm; mixR[i] *= sm;
            
            int out = (((i - w) % n) + n) % n;
            int in  = (((i + w + 1) % n) + n) % n;
            acc += g[in] - g[out];
        }
    }

    /**
     * Returns null when no MP3 encoder exists or anything fails, which lets exportBeat fall back
     * to M4A.
     */
    private static byte[] tryEncodeMp3(short[] pcm, int sampleRate) {
        MediaCodec codec = null;
        try {
            String mime = null;
            int maxCodecs = MediaCodecList.getCodecCount();
            // Searches for any encoder that lists audio/mpeg among its types.
            for (int i = 0; i < maxCodecs; i++) {
                MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
                if (!info.isEncoder()) continue;
                String[] types = info.getSupportedTypes();
                for (int j = 0; j < types.length; j++) {
                    if (types[j].equalsIgnoreCase("audio/mpeg")) {
                        mime = "audio/mpeg";
                        break;
                    }
                }
                if (mime != null) break;
            }
            if (mime == null) return null;

            MediaFormat format = MediaFormat.createAudioFormat(mime, sampleRate, CHANNELS);
            format.setInteger(MediaFormat.KEY_BIT_RATE, 256000);
            codec = MediaCodec.createEncoderByType(mime);
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            MediaCodec.BufferInfo bufInfo = new MediaCodec.BufferInfo();
            int pcmOffset = 0;
            boolean inputDone = false;
            boolean outputDone = false;
            int idleCycles = 0;

            while (!outputDone) {
                if (!inputDone) {
                    int inIndex = codec.dequeueInputBuffer(10000);
                    if (inIndex >= 0) {
                        ByteBuffer inBuf = codec.getInputBuffer(inIndex);
                        inBuf.clear();
                        int remainingSamples = pcm.length - pcmOffset;
                        // Each PCM short takes two bytes; the count is then rounded down to even
                        // so no stereo frame is split between buffers.
                        int samplesToWrite = Math.min(remainingSamples, inBuf.remaining() / 2);
                        samplesToWrite -= samplesToWrite % 2;
                        // Presentation time from the frame index, e.g. frame 44100 is 1000000 µs.
                        long pts = (pcmOffset / CHANNELS) * 1000000L / sampleRate;
                        for (int i = 0; i < samplesToWrite; i++) {
                            short s = pcm[pcmOffset++];
                            // Little-endian 16-bit, the byte order the encoder's PCM input uses.
                            inBuf.put((byte) (s & 0xFF));
                            inBuf.put((byte) ((s >> 8) & 0xFF));
                        }
                        if (pcmOffset >= pcm.length) {
                            // The buffer holding the last samples also carries end-of-stream,
                            // which makes the encoder flush and later flag its final output.
                            codec.queueInputBuffer(inIndex, 0, samplesToWrite * 2, pts, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            codec.queueInputBuffer(inIndex, 0, samplesToWrite * 2, pts, 0);
                        }
                    }
                }

                int outIndex = codec.dequeueOutputBuffer(bufInfo, 10000);
                if (outIndex >= 0) {
                    idleCycles = 0;
                    ByteBuffer outBuf = codec.getOutputBuffer(outIndex);
                    // Codec config buffers are skipped, so only encoded frames are collected.
                    if (bufInfo.size > 0 && outBuf != null && (bufInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                        outBuf.position(bufInfo.offset);
                        outBuf.limit(bufInfo.offset + bufInfo.size);
                        byte[] chunk = new byte[bufInfo.size];
                        outBuf.get(chunk);
                        out.write(chunk);
                    }
                    codec.releaseOutputBuffer(outIndex, false);
                    if ((bufInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        outputDone = true;
                    }
                } else if (outIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    idleCycles++;
                    // About 1500 empty 10 ms waits in a row, at least 15 seconds without output,
                    // end the attempt with null.
                    if (idleCycles > 1500) {
                        return null;
                    }
                }
            }
            return out.toByteArray();
        } catch (Throwable t) {
            return null;
        } finally {
            if (codec != null) {
                try { codec.stop(); } catch (Exception ignored) {}
                try { codec.release(); } catch (Exception ignored) {}
            }
        }
    }

    /**
     * Encodes through MovieExporter's audio encoder, muxes the result into an MPEG-4 temp file and
     * reads it back, returning null on any failure; the temp file is deleted either way.
     */
    private static byte[] encodeM4a(short[] pcmInterleaved) {
        java.io.File temp = null;
        try {
            MovieExporter.Cancel cancel = new MovieExporter.Cancel();
            List<MovieExporter.Sample> samples = new ArrayList<MovieExporter.Sample>();
            MediaFormat format = MovieExporter.encodeAudio(pcmInterleaved, cancel, samples);
            if (format == null || samples.isEmpty()) return null;

            temp = java.io.File.createTempFile("pocket808_", ".m4a");
            MediaMuxer muxer = new MediaMuxer(temp.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            boolean started = false;
            try {
                int track = muxer.addTrack(format);
                muxer.start();
                started = true;
                MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                for (int i = 0; i < samples.size(); i++) {
                    MovieExporter.Sample s = samples.get(i);
                    info.set(0, s.data.length, s.ptsUs, 0);
                    muxer.writeSampleData(track, ByteBuffer.wrap(s.data), info);
                }
            } finally {
                // stop is only valid after a successful start; release runs in every case.
                if (started) {
                    try { muxer.stop(); } finally { muxer.release(); }
                } else {
                    muxer.release();
                }
            }

            java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
            java.io.FileInputStream fis = new java.io.FileInputStream(temp);
            try {
                byte[] buf = new byte[65536];
                int n;
                while ((n = fis.read(buf)) > 0) bos.write(buf, 0, n);
            } finally {
                fis.close();
            }
            return bos.toByteArray();
        } catch (Throwable t) {
            return null;
        } finally {
            if (temp != null) temp.delete();
        }
    }

    /**
     * From Android 10 the file goes through MediaStore Downloads into a subfolder; on older
     * versions, or if that insert returns null, it is written directly to the public Downloads
     * folder.
     */
    static void saveToDownloads(Context context, String fileName, String mimeType, byte[] data, ExportCallback callback) {
        try {
            String pathLabel = null;
            Uri fileUri = null;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentResolver resolver = context.getContentResolver();
                ContentValues values = new ContentValues();
                values.put(MediaStore.Downloads.DISPLAY_NAME, fileName);
                values.put(MediaStore.Downloads.MIME_TYPE, mimeType);
                values.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/Pocket808");
                fileUri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
                if (fileUri != null) {
                    OutputStream out = resolver.openOutputStream(fileUri);
                    if (out != null) {
                        try {
                            out.write(data);
                            out.flush();
                        } finally {
                            out.close();
                        }
                    }
                    // A readable label for the user; the uri in fileUri is what callers use for
                    // sharing.
                    pathLabel = "Downloads/Pocket808/" + fileName;
                }
            }

            if (fileUri == null) {
                java.io.File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                java.io.File outDir = new java.io.File(dir, "Pocket808");
                if (!outDir.exists()) outDir.mkdirs();
                java.io.File outFile = new java.io.File(outDir, fileName);
                java.io.FileOutputStream fos = new java.io.FileOutputStream(outFile);
                try {
                    fos.write(data);
                    fos.flush();
                } finally {
                    fos.close();
                }
                pathLabel = outFile.getAbsolutePath();
                // A file:// uri may not leave the app from Android 7 on, so the file is registered
                // with the media store and handed on by its content:// uri.
                ContentValues legacy = new ContentValues();
                legacy.put(MediaStore.MediaColumns.DATA, outFile.getAbsolutePath());
                legacy.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
                fileUri = context.getContentResolver().insert(MediaStore.Files.getContentUri("external"), legacy);
                if (fileUri == null) fileUri = Uri.fromFile(outFile);
            }

            if (callback != null) callback.onSuccess(pathLabel, fileUri);
        } catch (Exception e) {
            e.printStackTrace();
            if (callback != null) callback.onError("Could not save to Downloads: " + e.getMessage());
        }
    }

    /**
     * Does nothing for a null uri; any failure to start the share chooser shows a short toast
     * instead of throwing.
     */
    public static void shareAudioFile(Context context, Uri fileUri, String name) {
        if (fileUri == null) return;
        try {
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("audio/*");
            share.putExtra(Intent.EXTRA_STREAM, fileUri);
            share.putExtra(Intent.EXTRA_SUBJECT, "Pocket-808 Drum Beat: " + name);
            // Lets the receiving app read the content uri without holding storage permission
            // itself.
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Intent chooser = Intent.createChooser(share, "Share Beat Audio");
            // Needed because the context may not be an activity.
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(chooser);
        } catch (Exception e) {
            Toast.makeText(context, "Could not open share: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
}
