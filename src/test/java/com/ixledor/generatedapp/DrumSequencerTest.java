/*
 * Tests DrumSequencer at 120 BPM with 40 ms input latency. At that tempo a bar is 2 s and the
 * two-bar loop 4 s, split into 32 steps of 125 ms. Hits are recorded against Robolectric's clock,
 * which the tests move by hand. Short real sleeps give the playback thread time to read the clock.
 * tearDown stops the sequencer so its thread does not outlive a test.
 */
package com.ixledor.generatedapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

/** Recording, quantize, undo and the step grid's rules. */
@RunWith(RobolectricTestRunner.class)
public class DrumSequencerTest {
    private DrumSequencer seq;
    /**
     * The clock just before recording starts, which the loop start is taken from. Hit times are
     * given relative to it.
     */
    private long loopStart;

    @Before
    public void setUp() {
        seq = new DrumSequencer(SoundEngine.getInstance(RuntimeEnvironment.getApplication()));
        seq.setBpm(120);
        seq.setInputLatencyMs(40);
    }

    @After
    public void tearDown() {
        seq.stop();
    }

    /** Starts recording without count-in and moves the clock 1 s into the 4 s loop. */
    private void record() throws InterruptedException {
        loopStart = SystemClock.uptimeMillis();
        seq.startRecord(false);
        // The playback thread takes the loop start from the clock as it starts.
        Thread.sleep(100);
        ShadowSystemClock.advanceBy(Duration.ofMillis(1000));
    }

    private long timeOf(int index) {
        return seq.getRecordedHits().get(index).getTimestampMs();
    }

    @Test
    public void recordingCompensatesLatencyWrapsAndSnapsWithStrength() throws Exception {
        // Before record() the sequencer is not recording, so this hit is dropped.
        seq.recordHit(DrumPiece.KICK, 1f, loopStart + 100);
        assertEquals("not recording: dropped", 0, seq.getHitCount());
        record();
        // 500 - 40 ms latency = 460 ms.
        seq.recordHit(DrumPiece.KICK, 1f, loopStart + 500);
        // 20 - 40 = -20 ms, which wraps to 4000 - 20 = 3980.
        seq.recordHit(DrumPiece.SNARE, 1f, loopStart + 20);
        assertEquals(460, timeOf(0));
        assertEquals("pushed before the loop start, it lands at the loop end", 3980, timeOf(1));

        seq.setQuantizeEnabled(true);
        seq.setQuantizeStrength(50);
        // 170 - 40 = 130 ms, whose nearest 125 ms step is 125. At 50 % it moves halfway, to 127.5,
        // and is stored as 128.
        seq.recordHit(DrumPiece.HIHAT_CLOSED, 1f, loopStart + 170);
        assertEquals("halfway from 130 to the 125 grid", 128, timeOf(2));
        seq.setQuantizeStrength(100);
        seq.setInputLatencyMs(300);
        // 295 - 300 = -5 ms, which wraps to 3995 and snaps to 4000, the loop end, stored as 0.
        seq.recordHit(DrumPiece.HIHAT_CLOSED, 1f, loopStart + 295);
        assertEquals("snapped onto the loop end wraps to 0", 0, timeOf(3));
        // Hits from this first recording pass carry pass 1.
        assertEquals(1, seq.getRecordedHits().get(0).getPassIndex());
    }

    @Test
    public void aHitInTheLoopsLastMillisecondsPlaysBeforeTheLapEnds() throws Exception {
        // A thread-safe list, since the listener may be called from a thread other than the
        // test's.
        List<DrumPiece> played = new java.util.concurrent.CopyOnWriteArrayList<>();
        seq.setListener(new DrumSequencer.SequencerListener() {
            @Override public void onTick(long loopTimeMs, long loopDurationMs, int beat, int bar, boolean downbeat) { }
            @Override public void onPlayHit(DrumPiece piece, float volume) { played.add(piece); }
            @Override public void onStateChanged(DrumSequencer.State newState, boolean recording, boolean looping) { }
            @Override public void onHitsUpdated(List<RecordedHit> hits) { }
        });
        // The crash sits 2 ms before the 4 s loop ends.
        seq.loadRecordedHits(List.of(new RecordedHit(DrumPiece.CRASH_1, 3998, 1, 1f)));
        seq.startPlayback();
        Thread.sleep(100);
        // At 3990 ms the hit is still ahead.
        ShadowSystemClock.advanceBy(Duration.ofMillis(3990));
        Thread.sleep(100);
        // The next pass of the playback thread already finds the loop wrapped, 5 ms into lap 2.
        ShadowSystemClock.advanceBy(Duration.ofMillis(15));
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        // The crash is heard exactly once, although the thread's next look at the clock is already
        // past the wrap.
        assertEquals(List.of(DrumPiece.CRASH_1), played);
    }

    @Test
    public void quantizeMovesRecordedHitsAndUndoRevertsIt() {
        // The second hit at 4130 ms lies past the 4000 ms loop and wraps to 130 first.
        seq.loadRecordedHits(List.of(new RecordedHit(DrumPiece.KICK, 130, 1, 1f),
                new RecordedHit(DrumPiece.SNARE, 4130, 1, 1f)));
        seq.setQuantizeStrength(100);
        // On the 500 ms quarter grid at full strength, both 130 ms hits snap to 0, so 2 hits move.
        assertEquals(2, seq.quantizeRecordedHits(DrumSequencer.QuantizeGrid.Q_QUARTER.getSubdivision()));
        assertEquals(0, timeOf(0));
        assertEquals("wrapped into the loop first", 0, timeOf(1));
        assertTrue(seq.hasQuantizeBackup());
        // Undo restores the times from before quantizing and then drops the backup.
        assertTrue(seq.undoLastTake());
        assertEquals(130, timeOf(0));
        assertFalse(seq.hasQuantizeBackup());
    }

    @Test
    public void undoRemovesTheNewestPassThenTheManualSteps() throws Exception {
        // A manual step comes before a recorded pass of two snares. Undo removes the whole pass,
        // then the manual steps, and then returns false with nothing left.
        seq.setStep(DrumPiece.KICK, 0, 1f);
        record();
        seq.recordHit(DrumPiece.SNARE, 1f, loopStart + 500);
        seq.recordHit(DrumPiece.SNARE, 1f, loopStart + 900);
        seq.stop();
        assertEquals(3, seq.getHitCount());
        assertTrue(seq.undoLastTake());
        assertEquals(DrumPiece.KICK, seq.getRecordedHits().get(0).getPiece());
        assertEquals(1, seq.getHitCount());
        assertTrue(seq.undoLastTake());
        assertEquals(0, seq.getHitCount());
        assertFalse(seq.undoLastTake());
    }

    @Test
    public void stepsReplaceTheirSquareAndMapTimesToSteps() {
        // The kick at 130 ms lies in step 1's square, 125 to 250 ms. Setting step 1 replaces it
        // rather than adding a hit, giving 125 ms at volume 0.5.
        seq.loadRecordedHits(List.of(new RecordedHit(DrumPiece.KICK, 130, 2, 1f)));
        seq.setStep(DrumPiece.KICK, 1, 0.5f);
        assertEquals(1, seq.getHitCount());
        assertEquals(125, timeOf(0));
        assertEquals(0.5f, seq.getRecordedHits().get(0).getVolume(), 0f);
        // Volume 0 clears the step.
        seq.setStep(DrumPiece.KICK, 1, 0f);
        assertEquals(0, seq.getHitCount());
        seq.setStep(DrumPiece.KICK, 32, 1f);
        assertEquals("outside the 2-bar grid", 0, seq.getHitCount());
        // 3990 ms is nearest step 32, the loop end, so it maps to step 0. Step 32's time is held
        // inside the loop at 3999 ms.
        assertEquals("the loop end maps to step 0", 0, seq.timeToStep(3990));
        assertEquals(3999, seq.getStepTimeMs(32));
    }
}
