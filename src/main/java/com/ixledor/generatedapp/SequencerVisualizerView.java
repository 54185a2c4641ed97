/*
 * Draws a one-row timeline: a state label in the state colour, one cell per beat across all bars
 * with the lit beat coloured, a tick per recorded hit at its place in the loop, and a playhead.
 * The sequencer pushes its state through updateState and its timing through updateProgress.
 * Between progress reports, the playhead is worked out from uptime and redrawn every frame while
 * playing or recording. In the count-in state with count-in progress, the view shows only four
 * cells and a counter, without hit marks or playhead.
 */
package com.ixledor.generatedapp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Timeline strip: the loop's bars and beats with the current beat lit, a mark for each recorded
 * hit, and a playhead. During the count-in it shows the count-in's beats instead.
 */
public final class SequencerVisualizerView extends View {
    private static final int BEATS_PER_BAR = 4;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private DrumSequencer.State state = DrumSequencer.State.STOPPED;
    private boolean recording = false;
    private int bars = 2;
    private long loopMs = 0;
    /**
     * Stays 0 until the first report outside the count-in; marks and the playhead are hidden while
     * it is 0.
     */
    private long loopDurationMs = 0;
    /** Beat of the whole loop (or of the count-in) that is lit, -1 for none. */
    private int litBeat = -1;
    private boolean countIn = false;
    /** Uptime of the last progress report, so the playhead moves on between beats. */
    private long progressAt = 0;
    private List<RecordedHit> hits = new ArrayList<>();

    public SequencerVisualizerView(Context context) {
        super(context);
        text.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));
        text.setTextAlign(Paint.Align.CENTER);
    }

    public void updateState(DrumSequencer.State state, boolean recording, int bars) {
        this.state = state;
        this.recording = recording;
        // At least one bar, so the strip always has cells.
        this.bars = Math.max(1, bars);
        // Stopping clears the playhead, the lit beat and the count-in.
        if (state == DrumSequencer.State.STOPPED) {
            loopMs = 0;
            litBeat = -1;
            countIn = false;
        }
        invalidate();
    }

    public void updateProgress(long loopMs, long loopDurationMs, int beatInBar, int bar, boolean countIn) {
        this.loopMs = loopMs;
        this.countIn = countIn;
        // The count-in's length is not the loop's, so it keeps the loop length for the marks.
        if (!countIn) this.loopDurationMs = loopDurationMs;
        // Bar 1, beat 2 lights cell 6, the seventh cell.
        litBeat = countIn ? beatInBar : bar * BEATS_PER_BAR + beatInBar;
        progressAt = SystemClock.uptimeMillis();
        invalidate();
    }

    public void setRecordedHits(List<RecordedHit> hits) {
        // A copy, so the caller changing its list later does not change the marks until it is set
        // again.
        this.hits = hits != null ? new ArrayList<>(hits) : new ArrayList<RecordedHit>();
        invalidate();
    }

    private int stateColor() {
        // Count-in comes first, then red whenever recording, even if the state is PLAYING.
        if (state == DrumSequencer.State.COUNT_IN) return 0xFFF59E0B;
        if (state == DrumSequencer.State.RECORDING || recording) return 0xFFEF4444;
        if (state == DrumSequencer.State.PLAYING) return 0xFF22C55E;
        return 0xFF64748B;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth(), h = getHeight();
        if (w <= 0 || h <= 0) return;
        float density = getResources().getDisplayMetrics().density;
        int color = stateColor();
        paint.setColor(0xFF12151D);
        canvas.drawRect(0, 0, w, h, paint);

        // State label on the left, the strip to its right.
        float labelW = 48 * density, pad = 3 * density;
        text.setTextSize(9 * density);
        text.setColor(color);
        String label = state == DrumSequencer.State.COUNT_IN ? "COUNT"
                : state == DrumSequencer.State.RECORDING ? "REC"
                : state == DrumSequencer.State.PLAYING ? "PLAY" : "STOP";
        canvas.drawText(label, labelW / 2f, h / 2f + 3 * density, text);
        float left = labelW, right = w - pad, width = right - left;

        // Count-in cells need both the flag and the state, so a late count-in report after the
        // state has changed does not shrink the strip.
        boolean showCountIn = countIn && state == DrumSequencer.State.COUNT_IN;
        int cells = showCountIn ? BEATS_PER_BAR : bars * BEATS_PER_BAR;
        float cellW = width / cells;
        for (int i = 0; i < cells; i++) {
            boolean barStart = i % BEATS_PER_BAR == 0;
            // No cell is lit while stopped.
            paint.setColor(i == litBeat && state != DrumSequencer.State.STOPPED ? color
                    : barStart ? 0xFF2A3142 : 0xFF1E232F);
            canvas.drawRect(left + i * cellW + 1, pad, left + (i + 1) * cellW - 1, h - pad, paint);
            if (barStart && !showCountIn) {
                text.setTextSize(8 * density);
                text.setColor(0xFF94A3B8);
                // Bar numbers start at 1.
                canvas.drawText(String.valueOf(i / BEATS_PER_BAR + 1), left + i * cellW + 6 * density, pad + 9 * density, text);
            }
        }
        if (showCountIn) {
            text.setTextSize(11 * density);
            text.setColor(0xFFFFFFFF);
            // During the count-in litBeat is the beat within the count-in bar, shown from 1.
            canvas.drawText("COUNT-IN " + (litBeat + 1) + "/" + BEATS_PER_BAR, left + width / 2f, h / 2f + 4 * density, text);
            postInvalidateOnAnimation();
            return;
        }

        // A mark for each hit, in its piece's colour.
        if (loopDurationMs > 0) {
            for (int i = 0; i < hits.size(); i++) {
                RecordedHit hit = hits.get(i);
                // Timestamps wrap into the loop: with a 4000 ms loop, a hit at 5000 ms lands a
                // quarter of the way across.
                float x = left + width * ((hit.getTimestampMs() % loopDurationMs) / (float) loopDurationMs);
                paint.setColor(hit.getPiece().getAccentColor());
                canvas.drawRect(x - density, h * 0.45f, x + density, h - pad, paint);
            }
        }

        boolean running = state == DrumSequencer.State.PLAYING || state == DrumSequencer.State.RECORDING;
        if (running && loopDurationMs > 0) {
            // Last reported position plus the time since the report; 1500 ms reported 40 ms ago
            // gives 1540.
            long now = loopMs + SystemClock.uptimeMillis() - progressAt;
            float x = left + width * ((now % loopDurationMs) / (float) loopDurationMs);
            paint.setColor(0xFFFFFFFF);
            canvas.drawRect(x - density, 0, x + density, h, paint);
            // Keeps animating only while the loop runs.
            postInvalidateOnAnimation();
        }
    }
}
