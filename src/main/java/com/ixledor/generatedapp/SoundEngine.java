package com.ixledor.generatedapp;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Plays the drums live: each play() becomes a voice (the synthesized sound with the pad's style
 * and volume, reverb and delay echoes) that a mixer thread sums into one streaming AudioTrack.
 * Also holds the kit, pad, reverb and delay settings that the exports read.
 */
public final class SoundEngine {
    private static final int SAMPLE_RATE = AudioSynthesizer.SAMPLE_RATE;
    private static final int BLOCK = 512;
    private static final DrumPiece[] PIECES = DrumPiece.values();

    private static SoundEngine instance;

    public static synchronized SoundEngine getInstance(Context context) {
        if (instance == null) instance = new SoundEngine();
        return instance;
    }

    /** One sound being played, as the mixer sums it. */
    private static final class Voice {
        final DrumPiece piece;
        final KitSoundStyle style;
        final float gain;
        float[] samples;
        int pos;

        Voice(DrumPiece piece, KitSoundStyle style, float gain) {
            this.piece = piece;
            this.style = style;
            this.gain = gain;
        }
    }

    private final KitSoundStyle[] padStyles = new KitSoundStyle[PIECES.length];
    private final float[] padVolumes = new float[PIECES.length];
    private final Map<String, short[]> cache = new ConcurrentHashMap<>();
    private final ConcurrentLinkedQueue<Voice> incoming = new ConcurrentLinkedQueue<>();
    private final Object wake = new Object();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService reverbWorker = Executors.newSingleThreadExecutor();

    private volatile KitSoundStyle globalKitStyle = KitSoundStyle.ROCK;
    private volatile ReverbMode reverbMode = ReverbMode.ROOM;
    private volatile float reverbDry = 0.85f;
    private volatile float reverbWet = 0.40f;
    private volatile DelayMode delayMode = DelayMode.OFF;
    private volatile float delayDry = 1.0f;
    private volatile float delayWet = 0.45f;
    private volatile int bpm = 110;
    /** 0 while the delay follows the song tempo. */
    private volatile int delayBpm = 0;
    /** The tapped echo time, or 0 when it comes from the delay tempo. */
    private volatile int tapIntervalMs = 0;
    private long lastTapUptime = 0;
    private Thread mixer;

    private SoundEngine() {
        setGlobalKitStyle(KitSoundStyle.ROCK);
        resetAllPadVolumes();
    }

    /** Sounds the piece now; safe from any thread and returns at once. */
    public void play(DrumPiece piece, float velocity) {
        float gain = getPadVolume(piece) * Math.max(0f, Math.min(1f, velocity));
        if (gain <= 0f) return;
        incoming.add(new Voice(piece, getPadStyle(piece), gain));
        synchronized (wake) {
            if (mixer == null) {
                mixer = new Thread(new Runnable() {
                    @Override public void run() { mixLoop(); }
                }, "drum-mixer");
                mixer.setDaemon(true);
                mixer.setPriority(Thread.MAX_PRIORITY);
                mixer.start();
            }
            wake.notifyAll();
        }
    }

    private void mixLoop() {
        int minBuf = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, Math.max(minBuf, BLOCK * 4), AudioTrack.MODE_STREAM);
        track.play();
        List<Voice> active = new ArrayList<>();
        float[] acc = new float[BLOCK];
        byte[] block = new byte[BLOCK * 2];
        while (true) {
            synchronized (wake) {
                // Nothing to play: wait instead of streaming silence.
                while (active.isEmpty() && incoming.isEmpty()) {
                    try { wake.wait(); } catch (InterruptedException e) { return; }
                }
            }
            Voice v;
            while ((v = incoming.poll()) != null) {
                v.samples = renderVoice(v);
                active.add(v);
            }
            java.util.Arrays.fill(acc, 0f);
            for (int i = active.size() - 1; i >= 0; i--) {
                Voice voice = active.get(i);
                int n = Math.min(BLOCK, voice.samples.length - voice.pos);
                for (int j = 0; j < n; j++) acc[j] += voice.samples[voice.pos + j];
                voice.pos += n;
                if (voice.pos >= voice.samples.length) active.remove(i);
            }
            for (int j = 0; j < BLOCK; j++) {
                int s = (int) Math.max(-32768f, Math.min(32767f, acc[j] * 0.8f));
                block[2 * j] = (byte) s;
                block[2 * j + 1] = (byte) (s >> 8);
            }
            track.write(block, 0, block.length);
        }
    }

    /** The voice's samples: dry sound, two reverb layers and three echoes, as AudioExporter mixes them. */
    private float[] renderVoice(Voice v) {
        ReverbMode rm = reverbMode;
        DelayMode dm = delayMode;
        short[] dry = dry(v.piece, v.style);
        short[] wet = rm != ReverbMode.OFF && reverbWet > 0.01f ? wet(v.piece, v.style, rm) : null;
        int echo = dm != DelayMode.OFF && delayWet > 0.01f ? (int) (AudioExporter.echoMs(dm, getDelayBpm(), getDelayTapIntervalMs()) * SAMPLE_RATE / 1000) : 0;
        int len = Math.max(dry.length + 3 * echo, wet == null ? 0 : wet.length + 23);
        float[] out = new float[len];
        float dryGain = v.gain * (rm == ReverbMode.OFF ? 1f : reverbDry) * (echo > 0 ? delayDry : 1f);
        add(out, dry, 0, dryGain);
        if (wet != null) {
            add(out, wet, 0, v.gain * reverbWet);
            add(out, wet, 23, v.gain * reverbWet * 0.6f);
        }
        float[] echoAmt = {0.48f, 0.22f, 0.09f};
        for (int e = 1; echo > 0 && e <= 3; e++) add(out, dry, e * echo, v.gain * delayWet * echoAmt[e - 1]);
        return out;
    }

    private static void add(float[] out, short[] s, int offset, float gain) {
        for (int i = 0; i < s.length && offset + i < out.length; i++) out[offset + i] += s[i] * gain;
    }

    private short[] dry(DrumPiece piece, KitSoundStyle style) {
        String key = piece.name() + "|" + style.name();
        short[] s = cache.get(key);
        if (s == null) {
            s = AudioSynthesizer.synthesizeDry(piece, style);
            cache.put(key, s);
        }
        return s;
    }

    private short[] wet(DrumPiece piece, KitSoundStyle style, ReverbMode mode) {
        String key = piece.name() + "|" + style.name() + "|" + mode.name();
        short[] s = cache.get(key);
        if (s == null) {
            s = AudioSynthesizer.synthesizePureWetReverb(dry(piece, style), mode);
            cache.put(key, s);
        }
        return s;
    }

    /** The song tempo; the delay follows it until setDelayBpm or a tap sets its own. */
    public void setBpm(int value) { bpm = value; }

    public KitSoundStyle getGlobalKitStyle() { return globalKitStyle; }

    /** Sets the kit style and gives it to every pad. */
    public void setGlobalKitStyle(KitSoundStyle style) {
        globalKitStyle = style;
        for (int i = 0; i < padStyles.length; i++) padStyles[i] = style;
    }

    public KitSoundStyle getPadStyle(DrumPiece piece) { return padStyles[piece.ordinal()]; }
    public void setPadStyle(DrumPiece piece, KitSoundStyle style) { padStyles[piece.ordinal()] = style; }

    public float getPadVolume(DrumPiece piece) { return padVolumes[piece.ordinal()]; }
    public void setPadVolume(DrumPiece piece, float volume) { padVolumes[piece.ordinal()] = Math.max(0f, Math.min(1f, volume)); }

    public void resetAllPadVolumes() { java.util.Arrays.fill(padVolumes, 1.0f); }

    public ReverbMode getReverbMode() { return reverbMode; }

    /**
     * Switches the reverb at once, builds the new reverb tails of every pad off the main thread,
     * then runs onReady (if not null) on the main thread.
     */
    public void setReverbMode(final ReverbMode mode, final Runnable onReady) {
        reverbMode = mode;
        reverbWorker.execute(new Runnable() {
            @Override public void run() {
                if (mode != ReverbMode.OFF) {
                    for (DrumPiece piece : PIECES) wet(piece, getPadStyle(piece), mode);
                }
                if (onReady != null) mainHandler.post(onReady);
            }
        });
    }

    public float getReverbDry() { return reverbDry; }
    public void setReverbDry(float value) { reverbDry = value; }
    public float getReverbWet() { return reverbWet; }
    public void setReverbWet(float value) { reverbWet = value; }

    public DelayMode getDelayMode() { return delayMode; }
    public void setDelayMode(DelayMode mode) { delayMode = mode; }
    public float getDelayDry() { return delayDry; }
    public void setDelayDry(float value) { delayDry = value; }
    public float getDelayWet() { return delayWet; }
    public void setDelayWet(float value) { delayWet = value; }

    public int getDelayBpm() { return delayBpm > 0 ? delayBpm : bpm; }

    public void setDelayBpm(int value) {
        delayBpm = value;
        tapIntervalMs = 0;
    }

    /** The echo time of one beat at the delay tempo, or the tapped time. */
    public int getDelayTapIntervalMs() {
        return tapIntervalMs > 0 ? tapIntervalMs : (int) Math.round(60000.0 / getDelayBpm());
    }

    /**
     * Takes a tap: the time since the previous tap (100 ms to 2 s) sets the delay tempo. Switches
     * the delay to TAP and returns the echo time in ms.
     */
    public synchronized int registerDelayTap() {
        long now = SystemClock.uptimeMillis();
        long gap = now - lastTapUptime;
        if (lastTapUptime > 0 && gap >= 100 && gap <= 2000) {
            tapIntervalMs = (int) gap;
            delayBpm = (int) Math.round(60000.0 / gap);
        }
        lastTapUptime = now;
        delayMode = DelayMode.TAP;
        return getDelayTapIntervalMs();
    }
}
