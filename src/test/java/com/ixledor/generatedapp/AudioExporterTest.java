/*
 * Renders beats offline through AudioExporter with no engine. It checks where and how loud sound
 * lands in interleaved stereo 16-bit output at 44100 frames a second, then checks the WAV header
 * AudioSynthesizer writes. The helpers count in frames and double the index to reach the array of
 * two samples per frame.
 */
package com.ixledor.generatedapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The offline mix that the audio and movie exports save, and its WAV file. */
@RunWith(RobolectricTestRunner.class)
public class AudioExporterTest {

    /**
     * A 120 BPM, one-bar beat, whose loop is 2 s or 88200 frames.
     */
    private static SavedBeat beat(String reverb, String delay, String kit, RecordedHit... hits) {
        return new SavedBeat("b", "Beat", 0L, 120, 1, Arrays.asList(hits), reverb, delay, kit, "");
    }

    /** Index of the first stereo frame louder than the threshold, from the given frame on. */
    private static int firstLoud(short[] pcm, int from, int threshold) {
        for (int i = from * 2; i < pcm.length; i++) if (Math.abs(pcm[i]) > threshold) return i / 2;
        return -1;
    }

    @Test
    public void loopLengthAndCyclesFollowTempoBarsAndTheTenSecondMinimum() {
        assertEquals(88200, AudioExporter.naturalLoopSamples(beat("OFF", "OFF", "")));
        // At 240 BPM, zero bars and no hits still give a length: 22050 frames, or 0.5 s.
        assertEquals(22050, AudioExporter.naturalLoopSamples(new SavedBeat("b", "B", 0, 240, 0, null, null, null)));
        // 10 s is 441000 frames, which is five 2 s loops. Over a 100-frame loop it would take 4410
        // cycles, yet the count stops at 32.
        assertEquals(5, AudioExporter.cyclesForMinLength(88200, 10.0));
        assertEquals(32, AudioExporter.cyclesForMinLength(100, 10.0));
    }

    @Test
    public void hitsLandAtTheirTimeInEveryCycleAndClicksAreLeftOut() {
        // The hi-hat at 500 ms starts at frame 22050. The accent click at 0 ms adds no sound, or
        // the first loud frame would be 0.
        short[] pcm = AudioExporter.renderBeatToPcm(beat("OFF", "OFF", "ROCK",
                new RecordedHit(DrumPiece.HIHAT_CLOSED, 500, 1, 1f), new RecordedHit(DrumPiece.CLICK_ACCENT, 0, 1, 1f)), null, 2);
        // Two cycles of 88200 frames, with two samples each.
        assertEquals(2 * 88200 * 2, pcm.length);
        assertEquals(22050, firstLoud(pcm, 0, 0));
        // Searching from frame 60000 finds the second cycle's hat exactly one loop later.
        assertEquals(88200 + 22050, firstLoud(pcm, 60000, 0));
        short[] clicksOnly = AudioExporter.renderBeatToPcm(beat("OFF", "OFF", "", new RecordedHit(DrumPiece.CLICK_NORMAL, 0, 1, 1f)), null, 1);
        assertEquals(-1, firstLoud(clicksOnly, 0, 0));
    }

    @Test
    public void kitReverbAndDelayChangeTheMix() {
        RecordedHit snare = new RecordedHit(DrumPiece.SNARE, 0, 1, 1f);
        short[] dry = AudioExporter.renderBeatToPcm(beat("OFF", "OFF", "ROCK", snare), null, 1);
        assertFalse(Arrays.equals(dry, AudioExporter.renderBeatToPcm(beat("OFF", "OFF", "SYNTH", snare), null, 1)));
        short[] room = AudioExporter.renderBeatToPcm(beat("ROOM", "OFF", "ROCK", snare), null, 1);
        assertFalse(Arrays.equals(dry, room));
        // The room's tail sounds long after the dry snare has died away.
        assertEquals(-1, firstLoud(dry, 44100, 30));
        assertTrue(firstLoud(room, 30000, 30) > 0);
        // Without an engine the eighth-note delay follows the beat: an echo 250 ms (11025 frames) on.
        RecordedHit hat = new RecordedHit(DrumPiece.HIHAT_CLOSED, 0, 1, 1f);
        short[] plain = AudioExporter.renderBeatToPcm(beat("OFF", "OFF", "ROCK", hat), null, 1);
        short[] echo = AudioExporter.renderBeatToPcm(beat("OFF", "EIGHTH", "ROCK", hat), null, 1);
        // The echo window holds over four times the plain peak, and the frames just before it stay
        // quieter, so the rise is the echo itself.
        assertTrue(peak(echo, 11025, 11500) > 4 * peak(plain, 11025, 11500));
        assertTrue(peak(echo, 10000, 11020) < peak(echo, 11025, 11500));
    }

    private static int peak(short[] pcm, int fromFrame, int toFrame) {
        int peak = 0;
        for (int i = fromFrame * 2; i < toFrame * 2; i++) peak = Math.max(peak, Math.abs(pcm[i]));
        return peak;
    }

    @Test
    public void wavFileHoldsTheSamplesBehindAPcmHeader() {
        // Four samples over two channels make 8 data bytes after the 44-byte header, 52 bytes in
        // all.
        byte[] wav = AudioSynthesizer.encodeWav(new short[] {1, -2, 300, -32768}, 44100, 2);
        ByteBuffer b = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(52, wav.length);
        assertEquals("RIFF", new String(wav, 0, 4));
        // The RIFF size counts the file after its first 8 bytes: 52 - 8 = 44.
        assertEquals(44, b.getInt(4));
        assertEquals("WAVEfmt ", new String(wav, 8, 8));
        assertEquals(1, b.getShort(20));
        assertEquals(2, b.getShort(22));
        assertEquals(44100, b.getInt(24));
        // The byte rate is 44100 × 2 channels × 2 bytes = 176400, with 4 bytes a frame. Format 1
        // is PCM.
        assertEquals(176400, b.getInt(28));
        assertEquals(4, b.getShort(32));
        assertEquals(16, b.getShort(34));
        assertEquals("data", new String(wav, 36, 4));
        assertEquals(8, b.getInt(40));
        // The last sample, -32768, sits little-endian at byte 50.
        assertEquals(-32768, b.getShort(50));
    }
}
