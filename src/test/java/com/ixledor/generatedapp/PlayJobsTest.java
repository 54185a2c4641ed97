/*
 * Drives the app's play, record and edit features through its UI and through the sequencer, using
 * helpers inherited from AppTestBase to start the activity, click labelled views, advance time and
 * read the count of audio bytes written. Each test begins with start() and then checks results in
 * three ways: texts on screen, sequencer state read through sequencer(), and pixels sampled from
 * rendered views. The pixel checks copy each view's layout. Pads form a 3-by-4 grid, the strip's
 * beat cells start 48 dp in, and the step grid has a label column and 12 rows. A layout change in
 * any of these views moves the coordinates these tests use.
 */
package com.ixledor.generatedapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.SeekBar;

import java.util.List;

import org.junit.Test;

/** The jobs of playing, recording and editing, each tried through the running app. */
public class PlayJobsTest extends AppTestBase {

    /**
     * The labels checked are the defaults after start(): 110 BPM, two bars, ROCK kit, ROOM reverb
     * at 40%, delay off and no hits. The two height checks show that the strip and the pad views
     * were laid out, not merely added.
     */
    @Test
    public void startShowsDisplayControlsStripAndPads() throws Exception {
        start();
        assertTrue(text("▶ POCKET-808 | 110 BPM | BAR 1/2 | BEAT 1").isShown());
        assertTrue(text("KIT: [ROCK] | SNAP 1/16 | REV: [ROOM 40%] | 0 HITS").isShown());
        assertEquals("■ READY", text("■ READY").getText().toString());
        for (String label : new String[] {"● REC", "▶ PLAY", "UNDO", "CLEAR", "2 BARS", "⚡ QUANT", "VIEW: PADS",
                "KIT: ROCK", "REV: ROOM", "DLY: OFF", "🔊 MIXER", "💾 SAVE", "📁 BEATS", "✨ AI BEAT", "🎬 MOVIE"}) {
            assertNotNull(label, text(label));
        }
        assertTrue(find(SequencerVisualizerView.class).getHeight() > 0);
        assertTrue(find(DrumKitView.class).getHeight() > 0);
    }

    /**
     * The kick is pad 10 and the snare pad 9 in the default pad order; the first kick tap comes
     * before REC, so only the later snare is recorded.
     */
    @Test
    public void padTapPlaysLightsAndRecordsWhileRecording() throws Exception {
        start();
        DrumKitView pads = find(DrumKitView.class);
        int before = brightness(pads, 10);
        tapPad(10);
        assertTrue("the kick pad lights", brightness(pads, 10) > before + 60);
        waitFor("the kick's sound", () -> audioBytes.get() > 0);

        click("● REC");
        assertEquals("● COUNT-IN", text("● COUNT-IN").getText().toString());
        // At 110 BPM a beat is 545.5 ms, so a 4-beat bar is 2182 ms; 2200 ms passes it, after
        // which the label turns to OVERDUB.
        advance(2200);
        waitFor("recording", () -> text("● OVERDUB") != null);
        advance(300);
        tapPad(9);
        // The list holds exactly one snare; its 273 ms is the second 1/16 step, 2 × 136.4 = 272.7,
        // rounded.
        List<RecordedHit> hits = sequencer().getRecordedHits();
        assertEquals(1, hits.size());
        assertEquals(DrumPiece.SNARE, hits.get(0).getPiece());
        // About 320 ms into the loop, less the 45 ms latency, snapped to the 1/16 grid (136.4 ms at 110 BPM).
        assertEquals(273, hits.get(0).getTimestampMs());

        // REC again during the count-in ends the take before it starts: the loop only plays.
        click("■ STOP");
        click("● REC");
        find(activity.getWindow().getDecorView(), android.widget.Button.class, b -> b.getText().toString().equals("● COUNT")).performClick();
        // 4500 ms is more than two 2182 ms bars, so the display has had time to reach bar 2 while
        // the sequencer only plays.
        advance(2200);
        advance(2300);
        waitFor("bar 2", () -> text("▶ POCKET-808 | 110 BPM | BAR 2/2") != null);
        assertEquals(DrumSequencer.State.PLAYING, sequencer().getState());
    }

    /**
     * Samples one pixel of a pad and returns its summed red, green and blue (0 to 765), used to
     * tell whether the pad lit up. For pad 10 the column is 10 % 3 = 1 and the row is 10 / 3 = 3,
     * so the sample is at x = 1.15 × width / 3 and y = 3.5 × height / 4: 15% into the cell and
     * halfway down it.
     */
    private static int brightness(View view, int pad) {
        Bitmap b = render(view);
        int c = b.getPixel((int) ((pad % 3 + 0.15f) * view.getWidth() / 3f), (int) ((pad / 3 + 0.5f) * view.getHeight() / 4f));
        return Color.red(c) + Color.green(c) + Color.blue(c);
    }

    /**
     * Labels name the current setting, so clicking "CLICK: ON" turns the metronome off, and later
     * "LOOP: ON" turns looping off.
     */
    @Test
    public void playStopLoopAndClick() throws Exception {
        start();
        click("CLICK: ON");
        click("▶ PLAY");
        assertEquals("▶ PLAYING", text("▶ PLAYING").getText().toString());
        advance(700);
        // A real 100 ms pause lets any audio that playback would write arrive before the zero
        // check.
        Thread.sleep(100);
        assertEquals("no click and no hits: silence", 0, audioBytes.get());
        // 1700 ms in total falls within beat 4 of bar 1, which at 110 BPM runs from 1636 to 2182
        // ms.
        advance(1000);
        waitFor("the display to follow the loop", () -> text("▶ POCKET-808 | 110 BPM | BAR 1/2 | BEAT 4") != null);
        click("■ STOP");
        assertNotNull(text("■ READY"));

        click("CLICK: OFF");
        click("LOOP: ON");
        click("▶ PLAY");
        waitFor("the metronome", () -> audioBytes.get() > 0);
        advance(2500);
        waitFor("bar 2", () -> text("▶ POCKET-808 | 110 BPM | BAR 2/2") != null);
        // After 4500 ms the two-bar loop, 4364 ms long at 110 BPM, has ended, and with looping off
        // the display goes back to READY.
        advance(2000);
        waitFor("the loop to stop at its end", () -> text("■ READY") != null);
    }

    @Test
    public void loadedLoopPlaysItsHitsAndTheStripFollows() throws Exception {
        start();
        SequencerVisualizerView strip = find(SequencerVisualizerView.class);
        assertEquals(2, barStarts(render(strip)));
        // Bars cycle 2 → 4 → 1 → 2, with one bar-start cell per bar, so these three clicks end
        // back at two bars.
        click("2 BARS");
        assertEquals(4, barStarts(render(strip)));
        click("4 BARS");
        click("1 BAR");
        // Turns the click off, so any sound after PLAY comes from the loaded hits alone.
        click("CLICK: ON");
        click("📁 BEATS");
        click("LOAD");
        Bitmap loaded = render(strip);
        int marks = 0;
        // Counts colour changes along the marks row; more than 20 changes means the loaded beat
        // drew many separate marks.
        for (int x = 1; x < loaded.getWidth(); x++) {
            if (loaded.getPixel(x, loaded.getHeight() * 3 / 4) != loaded.getPixel(x - 1, loaded.getHeight() * 3 / 4)) marks++;
        }
        assertTrue("marks of the loaded hits: " + marks, marks > 20);

        click("▶ PLAY");
        waitFor("the loop's first hits, with the click off", () -> audioBytes.get() > 0);
        advance(100);
        // x1 is read after 100 ms and x2 after 500 ms; a value of -1 would mean no playhead was
        // found.
        int x1 = playhead(render(strip));
        advance(400);
        int x2 = playhead(render(strip));
        assertTrue("the playhead moves: " + x1 + " -> " + x2, x1 > 0 && x2 > x1);
        // 112 BPM: bar 2 starts at 2143 ms; its first beat is the fifth cell.
        advance(1700);
        float d = activity.getResources().getDisplayMetrics().density;
        // The 8 beat cells, two bars of 4, share the width left after 51 dp of margins and start
        // 48 dp in, so x = 48 dp + 4.5 cells is the centre of cell index 4.
        float cellW = (strip.getWidth() - 51 * d) / 8f;
        waitFor("bar 2's first beat to light", () -> text("▶ POCKET-808 | 112 BPM | BAR 2/2 | BEAT 1") != null);
        assertEquals(0xFF22C55E, render(strip).getPixel((int) (48 * d + 4.5f * cellW), strip.getHeight() / 3));
        // Stopped, the marks stand where the loop plays them: after LOAD, and after BARS.
        click("■ STOP");
        // The stopped marks must match the snapshot taken right after LOAD; after BARS changes, a
        // play and stop must not move them.
        assertArrayEquals(marksRow(loaded), marksRow(render(strip)));
        click("2 BARS");
        int[] stopped = marksRow(render(strip));
        click("▶ PLAY");
        click("■ STOP");
        assertArrayEquals(marksRow(render(strip)), stopped);
    }

    /**
     * Copies the one pixel row at three quarters of the strip's height, where hit marks are drawn,
     * so that whole rows can be compared.
     */
    private static int[] marksRow(Bitmap strip) {
        int[] row = new int[strip.getWidth()];
        strip.getPixels(row, 0, row.length, 0, strip.getHeight() * 3 / 4, row.length, 1);
        return row;
    }

    /** Bar-start cells of the stopped strip, counted along a row above the hit marks. */
    private static int barStarts(Bitmap strip) {
        // A pixel counts only where the bar-start colour begins, with a different colour to its
        // left, so a wide cell counts once.
        int count = 0;
        for (int x = 1; x < strip.getWidth(); x++) {
            if (strip.getPixel(x, strip.getHeight() / 3) == 0xFF2A3142 && strip.getPixel(x - 1, strip.getHeight() / 3) != 0xFF2A3142) count++;
        }
        return count;
    }

    /**
     * Scans left to right at one fifth of the height and returns the x of the first pure white
     * pixel, or -1 when there is none.
     */
    private static int playhead(Bitmap strip) {
        for (int x = 0; x < strip.getWidth(); x++) if (strip.getPixel(x, strip.getHeight() / 5) == 0xFFFFFFFF) return x;
        return -1;
    }

    /**
     * A KICK loaded at 0 ms is the state before the take, and the take adds a snare, so UNDO must
     * drop only the snare. A quantize is an undoable step too, and undoing it keeps the single
     * hit.
     */
    @Test
    public void undoRemovesLastTakeAndClearRemovesAll() throws Exception {
        start();
        DrumSequencer seq = sequencer();
        seq.loadRecordedHits(List.of(new RecordedHit(DrumPiece.KICK, 0, 1, 1f)));
        seq.startRecord(false);
        advance(100);
        tapPad(9);
        seq.toggleRecord();
        assertEquals(2, seq.getHitCount());
        click("UNDO");
        assertEquals(DrumPiece.KICK, seq.getRecordedHits().get(0).getPiece());
        assertEquals(1, seq.getHitCount());
        click("⚡ QUANT");
        click("UNDO");
        assertEquals(1, seq.getHitCount());
        click("CLEAR");
        assertEquals(0, seq.getHitCount());
    }

    /**
     * From 115, 40 more steps of 5 would reach 315 but stop at 240; 60 steps down from 240 would
     * reach -60 but stop at 40.
     */
    @Test
    public void tempoStepsOfFiveWithinLimitsAndBarsCycle() throws Exception {
        start();
        click("+");
        assertEquals("115 BPM", text("115 BPM").getText().toString());
        for (int i = 0; i < 40; i++) click("+");
        assertNotNull(text("240 BPM"));
        for (int i = 0; i < 60; i++) click("-");
        assertNotNull(text("40 BPM"));
        assertEquals(40, sequencer().getBpm());
        // Each click moves the bars one step along 2 → 4 → 1 → 2.
        click("2 BARS");
        click("4 BARS");
        assertEquals(1, sequencer().getBars());
        assertNotNull(text("1 BAR"));
        click("1 BAR");
        assertEquals(2, sequencer().getBars());
    }

    /**
     * The default shown is 45 ms; the value set on the slider and confirmed with OK must survive a
     * second start() and reach the sequencer.
     */
    @Test
    public void latencyDialogValueIsKeptAcrossRestarts() throws Exception {
        start();
        click("⏱ LAT 45ms");
        slide(find(SeekBar.class), 120);
        assertNotNull(text("Latency compensation: 120 ms"));
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        start();
        assertNotNull(text("⏱ LAT 120ms"));
        assertEquals(120, sequencer().getInputLatencyMs());
    }

    /**
     * With no hits, QUANT only shows a message. Labels name the current setting, so these clicks
     * step the grid 1/16 → 1/16T → 1/32, the strength 100% → 75% and snap ON → OFF; these are what
     * the restart must show.
     */
    @Test
    public void quantizeGridSnapAndStrengthAreKeptAcrossRestarts() throws Exception {
        start();
        click("⚡ QUANT");
        assertNotNull(text("NOTHING TO QUANTIZE YET"));
        sequencer().loadRecordedHits(List.of(new RecordedHit(DrumPiece.KICK, 70, 1, 1f)));
        click("GRID 1/16");
        click("GRID 1/16T");
        click("SNAP STR 100%");
        click("SNAP: ON");
        click("⚡ QUANT");
        // 1/32 at 110 BPM is 68.2 ms; 75% of the way from 70 ms gives 69 ms.
        assertEquals(69, sequencer().getRecordedHits().get(0).getTimestampMs());
        start();
        assertNotNull(text("GRID 1/32"));
        assertNotNull(text("SNAP: OFF"));
        assertNotNull(text("SNAP STR 75%"));
        assertEquals(DrumSequencer.QuantizeGrid.Q_THIRTY_SECOND, sequencer().getQuantizeGrid());
    }

    /**
     * Views cycle pads → grid → drummer → pads, and the label names the view shown before the
     * click.
     */
    @Test
    public void viewCyclesPadsGridAndDrummer() throws Exception {
        start();
        click("VIEW: PADS");
        assertTrue(find(StepGridView.class).isShown());
        // This passes only when the lookup for the strip returns null while the step grid shows.
        assertEquals(View.GONE, find(activity.getWindow().getDecorView(), SequencerVisualizerView.class) == null
                ? View.GONE : View.VISIBLE);
        click("VIEW: GRID");
        assertTrue(find(DrummerView.class).isShown());
        click("VIEW: DRUMMER");
        assertTrue(find(DrumKitView.class).isShown());
    }

    @Test
    public void stepGridTapsDragsTabsFollowAndRowNames() throws Exception {
        start();
        click("VIEW: PADS");
        StepGridView grid = find(StepGridView.class);
        float d = activity.getResources().getDisplayMetrics().density;
        // The label column is min(66 dp, 20% of width), and 16 step columns follow after a 2 dp
        // gap. There are 12 rows starting 32 dp down; the kick is row 10, so y = 32 dp + 10.5 rows
        // is its middle.
        float labelW = Math.min(66 * d, grid.getWidth() * 0.2f);
        float cellW = (grid.getWidth() - labelW - 6 * d) / 16f;
        float rowH = (grid.getHeight() - 36 * d) / 12f;
        float kickY = 32 * d + 10.5f * rowH;
        DrumSequencer seq = sequencer();

        // A square cycles loud, soft, off.
        float x = labelW + 2 * d + 4.5f * cellW;
        // x is the middle of step 4, so the new hit's time must equal the sequencer's time for
        // step 4.
        tap(grid, x, kickY);
        assertEquals(1f, seq.getRecordedHits().get(0).getVolume(), 0f);
        assertEquals(seq.getStepTimeMs(4), seq.getRecordedHits().get(0).getTimestampMs());
        tap(grid, x, kickY);
        assertEquals(0.5f, seq.getRecordedHits().get(0).getVolume(), 0f);
        tap(grid, x, kickY);
        assertEquals(0, seq.getHitCount());

        // A drag paints the same level across squares.
        touch(grid, android.view.MotionEvent.ACTION_DOWN, labelW + 2 * d + 0.5f * cellW, kickY);
        touch(grid, android.view.MotionEvent.ACTION_MOVE, labelW + 2 * d + 1.5f * cellW, kickY);
        touch(grid, android.view.MotionEvent.ACTION_MOVE, labelW + 2 * d + 2.5f * cellW, kickY);
        touch(grid, android.view.MotionEvent.ACTION_UP, labelW + 2 * d + 2.5f * cellW, kickY);
        assertEquals(3, seq.getHitCount());

        // The BAR 2 tab shows the second bar: a tap there lands on step 16.
        render(grid);
        // Tabs are min(64 dp, (width − 120 dp) / 2) wide after a 4 dp inset, so 1.5 tab widths is
        // the middle of the second tab; after this tap, step column 0 maps to step 16.
        tap(grid, 4 * d + (Math.min(64 * d, (grid.getWidth() - 120 * d) / 2f)) * 1.5f, 16 * d);
        tap(grid, labelW + 2 * d + 0.5f * cellW, kickY);
        assertEquals(4, seq.getHitCount());
        assertEquals(seq.getStepTimeMs(16), seq.getRecordedHits().get(3).getTimestampMs());

        tap(grid, grid.getWidth() - 50 * d, 16 * d);
        // A tap at x = 10 dp lands in the label column on row 8; that row's name is shown and its
        // sound is played.
        tap(grid, 10 * d, 32 * d + 8.5f * rowH);
        assertNotNull(text("SNARE (BACKBEAT)"));
        waitFor("the snare's sound", () -> audioBytes.get() > 0);
    }

    @Test
    public void drummerTapPlaysAndStops() throws Exception {
        start();
        click("VIEW: PADS");
        click("VIEW: GRID");
        DrummerView drummer = find(DrummerView.class);
        drummer.performClick();
        idle();
        assertEquals(DrumSequencer.State.PLAYING, sequencer().getState());
        drummer.performClick();
        idle();
        assertEquals(DrumSequencer.State.STOPPED, sequencer().getState());
    }
}
