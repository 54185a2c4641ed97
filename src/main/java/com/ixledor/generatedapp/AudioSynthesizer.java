/*
 * Turns a drum piece and kit style into 16-bit samples: synthesizeDry picks one of three float
 * builders (drum, metal, bell), each shaping its output with exponential decays, then toPcm
 * soft-clips the floats and scales them to shorts. synthesizePureWetReverb takes those shorts and
 * runs them through four parallel damped comb filters and then two all-pass filters in series,
 * returning only the tail. encodeWav wraps any interleaved shorts in a 44-byte WAV header. The
 * only randomness is a Random seeded from the piece and style ordinals.
 */
package com.ixledor.generatedapp;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Random;

/**
 * Synthesizes every drum sound from oscillators and noise (16-bit mono at 44100 Hz), builds
 * reverb tails and writes WAV files. The same arguments always give the same samples.
 */
public final class AudioSynthesizer {
    public static final int SAMPLE_RATE = 44100;

    // Per kit style, indexed by KitSoundStyle ordinal: ROCK, JAZZ, POP, SYNTH.
    private static final float[] PITCH = {1.0f, 0.9f, 1.12f, 0.78f};
    private static final float[] DECAY = {1.0f, 1.3f, 0.75f, 1.7f};
    private static final float[] NOISE = {1.0f, 0.55f, 1.15f, 0.3f};
    /**
     * Gain fed into tanh in toPcm; a larger drive flattens the peaks more.
     */
    private static final float[] DRIVE = {1.8f, 1.0f, 1.4f, 2.6f};

    // Freeverb's comb and all-pass lengths in samples.
    private static final int[] COMBS = {1116, 1188, 1277, 1356};
    private static final int[] ALLPASS = {556, 441};

    private AudioSynthesizer() {}

    /** The piece's sound in the given kit style. */
    public static short[] synthesizeDry(DrumPiece piece, KitSoundStyle style) {
        // The ordinal indexes all four style arrays, so each style needs an entry in every one of
        // them.
        int k = style.ordinal();
        float p = PITCH[k], d = DECAY[k], n = NOISE[k];
        // Seed is piece * 31 + style, and the style ordinal is below 31, so each pair gets its own
        // seed; SNARE (1) in JAZZ (1) gives 32.
        Random rnd = new Random(piece.ordinal() * 31L + k);
        float[] s;
        switch (piece) {
            case KICK: s = drum(0.4f * d, 52f * p, 165f * p, 0.05f * n, 0.012f, rnd); break;
            case SNARE: s = drum(0.12f * d, 185f * p, 240f * p, 0.85f * n + 0.15f, 0.17f * d, rnd); break;
            case TOM_HIGH: s = drum(0.3f * d, 205f * p, 270f * p, 0.12f * n, 0.05f, rnd); break;
            case TOM_MID: s = drum(0.34f * d, 150f * p, 200f * p, 0.12f * n, 0.05f, rnd); break;
            case TOM_FLOOR: s = drum(0.45f * d, 100f * p, 135f * p, 0.12f * n, 0.06f, rnd); break;
            case HIHAT_CLOSED: s = metal(0.05f * d, 410f * p, n, rnd); break;
            case HIHAT_OPEN: s = metal(0.38f * d, 410f * p, n, rnd); break;
            case HIHAT_PEDAL: s = scale(metal(0.03f * d, 380f * p, n, rnd), 0.7f); break;
            case CRASH_1: s = metal(1.1f * d, 340f * p, n + 0.4f, rnd); break;
            case CRASH_2: s = metal(1.4f * d, 300f * p, n + 0.4f, rnd); break;
            // The second layer has f0 equal to f1, so it is a steady 2500 * p Hz ping with no
            // noise, added at half gain under the cymbal.
            case RIDE: s = mix(metal(0.9f * d, 520f * p, 0.3f * n, rnd), drum(0.35f * d, 2500f * p, 2500f * p, 0f, 0f, rnd), 0.5f); break;
            case COWBELL: s = bell(0.22f * d, 562f * p, 845f * p); break;
            case CLICK_ACCENT: s = drum(0.015f, 1800f, 1800f, 0f, 0f, rnd); break;
            // Covers CLICK_NORMAL and any piece not listed above.
            default: s = scale(drum(0.012f, 1200f, 1200f, 0f, 0f, rnd), 0.7f); break;
        }
        return toPcm(s, DRIVE[k]);
    }

    /** The reverb of a sound alone, without the sound itself; empty for OFF. */
    public static short[] synthesizePureWetReverb(short[] dry, ReverbMode mode) {
        if (mode == ReverbMode.OFF || dry.length == 0) return new short[0];
        float size, rt60, damp, gate;
        switch (mode) {
            case STUDIO: size = 1.3f; rt60 = 1.6f; damp = 0.2f; gate = 0f; break;
            case GATED_80S: size = 1.2f; rt60 = 2.2f; damp = 0.1f; gate = 0.28f; break;
            default: size = 1.0f; rt60 = 0.7f; damp = 0.45f; gate = 0f; break;
        }
        // The tail in samples; GATED_80S gives 0.28 s, which is 12348 samples, and ROOM gives 0.7
        // s, which is 30870.
        int tail = (int) (SAMPLE_RATE * (gate > 0 ? gate : rt60));
        // A gated result is only the tail long, so any input after the first 12348 samples feeds
        // no comb.
        int len = gate > 0 ? tail : dry.length + tail;
        float[] sum = new float[len];
        for (int c = 0; c < COMBS.length; c++) {
            // Room size stretches each delay; 1116 * 1.3 = 1450.8 rounds to 1451.
            int delay = Math.round(COMBS[c] * size);
            // Feedback that decays the comb by 60 dB over rt60 seconds.
            float g = (float) Math.pow(10.0, -3.0 * delay / (rt60 * SAMPLE_RATE));
            float[] buf = new float[delay];
            float low = 0f;
            for (int i = 0; i < len; i++) {
                // The slot is read before it is overwritten, so out is what went in delay samples
                // earlier.
                float out = buf[i % delay];
                // One-pole low-pass on the feedback path: a larger damp darkens each repeat more.
                low = out * (1f - damp) + low * damp;
                buf[i % delay] = (i < dry.length ? dry[i] : 0f) + low * g;
                // Each of the four combs contributes a quarter.
                sum[i] += out * 0.25f;
            }
        }
        for (int a = 0; a < ALLPASS.length; a++) {
            float[] buf = new float[ALLPASS[a]];
            for (int i = 0; i < len; i++) {
                float delayed = buf[i % buf.length];
                float in = sum[i];
                buf[i % buf.length] = in + delayed * 0.5f;
                // All-pass with gain 0.5, done in place on sum: it smears the echoes into a denser
                // tail.
                sum[i] = delayed - in * 0.5f;
            }
        }
        short[] out = new short[len];
        // 441 samples, which is 10 ms.
        int fade = SAMPLE_RATE / 100;
        for (int i = 0; i < len; i++) {
            float v = sum[i];
            // The gated reverb is cut off within 10 ms at its end.
            if (gate > 0 && i > len - fade) v *= (len - i) / (float) fade;
            // Clamped before the cast so loud sums saturate instead of wrapping.
            out[i] = (short) Math.max(-32768, Math.min(32767, Math.round(v)));
        }
        return out;
    }

    /** The bytes of a 16-bit PCM WAV file holding the interleaved samples. */
    public static byte[] encodeWav(short[] interleaved, int sampleRate, int channels) {
        int dataBytes = interleaved.length * 2;
        // WAV fields are little-endian, and the header takes 44 bytes ahead of the data.
        ByteBuffer b = ByteBuffer.allocate(44 + dataBytes).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size counts everything after its own 8 bytes: 36 header bytes plus the data.
        b.put("RIFF".getBytes()).putInt(36 + dataBytes).put("WAVE".getBytes());
        b.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) channels);
        // Byte rate and block align for 16-bit samples; mono at 44100 Hz gives 88200 and 2.
        b.putInt(sampleRate).putInt(sampleRate * channels * 2).putShort((short) (channels * 2)).putShort((short) 16);
        b.put("data".getBytes()).putInt(dataBytes);
        for (short s : interleaved) b.putShort(s);
        return b.array();
    }

    /** A pitched body sweeping from f1 down to f0, plus a noise burst (snare wires, beater click). */
    private static float[] drum(float decay, float f0, float f1, float noise, float noiseDecay, Random rnd) {
        // Sized for whichever of the body decay and the noise decay is longer.
        int len = length(Math.max(decay, noiseDecay));
        float[] s = new float[len];
        double phase = 0;
        for (int i = 0; i < len; i++) {
            float t = i / (float) SAMPLE_RATE;
            // Frequency starts at f1 and falls toward f0 with a 35 ms time constant; a ROCK kick
            // goes from 165 Hz to about 94 Hz at 35 ms.
            double f = f0 + (f1 - f0) * Math.exp(-t / 0.035);
            // Phase is accumulated so the changing frequency never makes the wave jump.
            phase += 2 * Math.PI * f / SAMPLE_RATE;
            float v = (float) (Math.sin(phase) * Math.exp(-t / decay));
            // The generator is only drawn from when there is noise.
            if (noise > 0) v += noise * (rnd.nextFloat() * 2f - 1f) * (float) Math.exp(-t / noiseDecay);
            s[i] = v;
        }
        return s;
    }

    /** Six detuned square waves and noise through a high-pass filter, as analog cymbals are made. */
    private static float[] metal(float decay, float base, float noise, Random rnd) {
        final float[] ratios = {1f, 1.342f, 1.2312f, 1.6532f, 1.9523f, 2.1523f};
        int len = length(decay);
        float[] s = new float[len];
        float prevIn = 0f, prevOut = 0f;
        for (int i = 0; i < len; i++) {
            float t = i / (float) SAMPLE_RATE;
            float v = 0f;
            // The sign of each sine gives a square wave of ±1; the sum of six lies in -6..6.
            for (float r : ratios) v += Math.sin(2 * Math.PI * base * r * t) >= 0 ? 1f : -1f;
            v = v / 6f + noise * (rnd.nextFloat() * 2f - 1f);
            // One-pole high-pass with coefficient 0.75 that removes low rumble.
            float hp = 0.75f * (prevOut + v - prevIn);
            prevIn = v;
            prevOut = hp;
            s[i] = hp * (float) Math.exp(-t / decay);
        }
        return s;
    }

    private static float[] bell(float decay, float f1, float f2) {
        int len = length(decay);
        float[] s = new float[len];
        for (int i = 0; i < len; i++) {
            float t = i / (float) SAMPLE_RATE;
            // Two half-height square waves add up to -1, 0 or 1.
            float sq = (Math.sin(2 * Math.PI * f1 * t) >= 0 ? 0.5f : -0.5f) + (Math.sin(2 * Math.PI * f2 * t) >= 0 ? 0.5f : -0.5f);
            s[i] = 0.6f * sq * (float) Math.exp(-t / decay);
        }
        return s;
    }

    private static int length(float decay) {
        // Five time constants, where exp(-5) is under 1%, capped at 3 s, plus one sample; decay
        // 0.4 gives 88201.
        return (int) (SAMPLE_RATE * Math.min(3.0, 5.0 * decay)) + 1;
    }

    /**
     * Scales in place and returns the same array.
     */
    private static float[] scale(float[] s, float g) {
        for (int i = 0; i < s.length; i++) s[i] *= g;
        return s;
    }

    private static float[] mix(float[] a, float[] b, float gb) {
        // The result is as long as the longer input, with b added at gain gb.
        float[] out = java.util.Arrays.copyOf(a, Math.max(a.length, b.length));
        for (int i = 0; i < b.length; i++) out[i] += b[i] * gb;
        return out;
    }

    /** Soft-clips with the style's drive and scales to 16 bits with a little headroom. */
    private static short[] toPcm(float[] s, float drive) {
        short[] out = new short[s.length];
        // Dividing by tanh(drive) maps an input of 1.0 to exactly 29000.
        double norm = Math.tanh(drive);
        for (int i = 0; i < s.length; i++) {
            out[i] = (short) Math.round(Math.tanh(drive * s[i]) / norm * 29000.0);
        }
        return out;
    }
}
