/*
 * Tests AudioSynthesizer and SoundEngine directly, without the activity. Before each test the
 * engine's static instance field is cleared by reflection, so getInstance builds a new engine and
 * no setting carries over from an earlier test. peak() gives the largest absolute sample in a
 * range and serves as the measure of loudness and of tails.
 */
package com.ixledor.generatedapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

/** The synthesized sounds and the sound engine's settings. */
@RunWith(RobolectricTestRunner.class)
public class SoundTest {
    private SoundEngine engine;

    @Before
    public void newEngine() throws Exception {
        Field f = SoundEngine.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        engine = SoundEngine.getInstance(RuntimeEnvironment.getApplication());
    }

    /**
     * Takes the largest absolute sample in [from, to), with `to` cut to the array length; an empty
     * range gives 0.
     */
    private static int peak(short[] s, int from, int to) {
        int peak = 0;
        for (int i = from; i < Math.min(to, s.length); i++) peak = Math.max(peak, Math.abs(s[i]));
        return peak;
    }

    /**
     * Every piece must peak above 8000 and synthesize the same array twice. Pieces declared before
     * CLICK_ACCENT must also differ between ROCK and each other style, while CLICK_ACCENT and any
     * later pieces are exempt.
     */
    @Test
    public void everyPieceSoundsAndEachKitStyleSoundsDifferent() {
        for (DrumPiece piece : DrumPiece.values()) {
            short[] rock = AudioSynthesizer.synthesizeDry(piece, KitSoundStyle.ROCK);
            assertTrue(piece + " is heard", peak(rock, 0, rock.length) > 8000);
            assertArrayEquals(rock, AudioSynthesizer.synthesizeDry(piece, KitSoundStyle.ROCK));
            if (piece.ordinal() < DrumPiece.CLICK_ACCENT.ordinal()) {
                for (KitSoundStyle style : new KitSoundStyle[] {KitSoundStyle.JAZZ, KitSoundStyle.POP, KitSoundStyle.SYNTH}) {
                    assertFalse(piece + " " + style, Arrays.equals(rock, AudioSynthesizer.synthesizeDry(piece, style)));
                }
            }
        }
    }

    /**
     * The wet tail holds no dry sound. OFF gives an empty array, and ROOM stays silent for its
     * first 1116 samples, about 25 ms at 44.1 kHz. The gated tail is 44100 × 0.28 = 12348 samples
     * long and ends near zero.
     */
    @Test
    public void reverbIsTheTailAloneAndTheGatedOneStopsShort() {
        short[] snare = AudioSynthesizer.synthesizeDry(DrumPiece.SNARE, KitSoundStyle.ROCK);
        assertEquals(0, AudioSynthesizer.synthesizePureWetReverb(snare, ReverbMode.OFF).length);
        short[] room = AudioSynthesizer.synthesizePureWetReverb(snare, ReverbMode.ROOM);
        short[] studio = AudioSynthesizer.synthesizePureWetReverb(snare, ReverbMode.STUDIO);
        short[] gated = AudioSynthesizer.synthesizePureWetReverb(snare, ReverbMode.GATED_80S);
        assertEquals("no dry sound before the first reflection", 0, peak(room, 0, 1116));
        assertTrue(peak(room, 1116, 4000) > 500);
        // Samples 40000 to 50000 lie about 0.9 to 1.1 s after the hit.
        assertTrue("the studio rings longer", peak(studio, 40000, 50000) > 2 * peak(room, 40000, 50000));
        assertEquals((int) (44100 * 0.28), gated.length);
        assertTrue(peak(gated, 10000, 11000) > 200);
        assertTrue("cut off at its end", Math.abs(gated[gated.length - 1]) < 50);
    }

    @Test
    public void kitPadStylesAndVolumesAreSetPerPadOrForAll() {
        engine.setPadStyle(DrumPiece.SNARE, KitSoundStyle.POP);
        engine.setPadVolume(DrumPiece.SNARE, 1.7f);
        assertEquals(1f, engine.getPadVolume(DrumPiece.SNARE), 0f);
        engine.setPadVolume(DrumPiece.KICK, 0.2f);
        engine.setGlobalKitStyle(KitSoundStyle.SYNTH);
        assertEquals(KitSoundStyle.SYNTH, engine.getPadStyle(DrumPiece.SNARE));
        engine.resetAllPadVolumes();
        assertEquals(1f, engine.getPadVolume(DrumPiece.KICK), 0f);
    }

    @Test
    public void delayTempoFollowsTheSongUntilSetOrTapped() {
        engine.setBpm(100);
        assertEquals(100, engine.getDelayBpm());
        assertEquals(600, engine.getDelayTapIntervalMs());
        engine.setDelayBpm(150);
        engine.setBpm(90);
        assertEquals(150, engine.getDelayBpm());
        assertEquals(400, engine.getDelayTapIntervalMs());

        assertEquals("a first tap keeps the tempo", 400, engine.registerDelayTap());
        assertEquals(DelayMode.TAP, engine.getDelayMode());
        ShadowSystemClock.advanceBy(Duration.ofMillis(50));
        assertEquals("taps under 100 ms apart are ignored", 400, engine.registerDelayTap());
        // Taps 375 ms apart set 375 ms, which is 60000 / 375 = 160 BPM.
        ShadowSystemClock.advanceBy(Duration.ofMillis(375));
        assertEquals(375, engine.registerDelayTap());
        assertEquals(160, engine.getDelayBpm());
        ShadowSystemClock.advanceBy(Duration.ofMillis(2500));
        assertEquals("taps over 2 s apart start anew", 375, engine.registerDelayTap());
    }

    @Test
    public void reverbModeChangesAtOnceAndReportsReadyOnTheMainThread() throws Exception {
        Thread[] ranOn = new Thread[1];
        engine.setReverbMode(ReverbMode.STUDIO, () -> ranOn[0] = Thread.currentThread());
        assertEquals(ReverbMode.STUDIO, engine.getReverbMode());
        for (int i = 0; i < 500 && ranOn[0] == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(Looper.getMainLooper().getThread(), ranOn[0]);
        // Once the callback has run, the mode has not fallen back to ROOM.
        assertNotEquals(ReverbMode.ROOM, engine.getReverbMode());
    }
}
