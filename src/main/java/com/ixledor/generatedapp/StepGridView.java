package com.ixledor.generatedapp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;

import java.util.List;

/**
 * Step grid: rows = drum pieces, columns = sixteenth-notes of a 4/4 loop of 1 to 8 bars.
 *
 *   - Only 16 columns (one bar) are drawn at a time; a hit lands on the square for its
 *     time: {@code round(timestampMs / stepMs) mod N}.
 *   - Bars are pages picked with the header tabs. With FOLLOW on, the view switches to
 *     the bar the playhead is in.
 *   - Loud hits are drawn in the row's accent colour, soft ones as a muted blend.
 *   - Tap a square to cycle its level; drag to paint the same level across squares.
 *   - Tap a row label to report that row to the listener.
 */
public final class StepGridView extends View {

    /**
     * step is the loop-wide index. Volume from taps is always 1.0, 0.5 or 0.
     */
    public interface StepGridListener {
        void onStepChanged(DrumPiece piece, int step, float volume);
        /** User tapped a row's label. */
        void onRowTapped(DrumPiece piece);
    }

    // Rows, top to bottom: cymbals, hi-hats, toms / snare / kick, percussion.
    private static final DrumPiece[] ROWS = {
            DrumPiece.CRASH_1, DrumPiece.CRASH_2, DrumPiece.RIDE,
            DrumPiece.HIHAT_OPEN, DrumPiece.HIHAT_CLOSED, DrumPiece.HIHAT_PEDAL,
            DrumPiece.TOM_HIGH, DrumPiece.TOM_MID, DrumPiece.SNARE, DrumPiece.TOM_FLOOR, DrumPiece.KICK,
            DrumPiece.COWBELL
    };
    /**
     * Parallel to ROWS and indexed by the same row.
     */
    private static final String[] ROW_LABELS = {
            "CRASH 1", "CRASH 2", "RIDE", "HH OPEN", "HH CLOSE", "HH PEDAL",
            "TOM HI", "TOM MID", "SNARE", "FLOOR", "KICK", "COWBELL"
    };
    /** One bar per page: a 4/4 bar of 16 sixteenth-notes. */
    private static final int STEPS_PER_PAGE = 16;

    private int bars = 2;                       // number of bar pages in the loop (1..8)
    private int bpm = 110;
    /** Currently displayed bar page (0 .. bars-1). */
    private int page = 0;
    /** When true, the view jumps to the bar the playhead is in as it progresses. */
    private boolean follow = true;
    /** levels[row][step], continuous 0.0–1.0 where step spans the WHOLE loop (bar page * STEPS_PER_PAGE + step). */
    private float[][] levels = new float[ROWS.length][bars * STEPS_PER_PAGE];
    private StepGridListener listener;
    /** Source of truth for the playhead position. */
    private DrumSequencer sequencer;
    /** Loop step the playhead is drawn at, or -1 when stopped. */
    private int playStep = -1;
    /** The playhead value the last onDraw actually painted — used to skip redundant redraws. */
    private int drawnPlayStep = -2;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final RectF[] tabRects = new RectF[9];   // tab slots for the bar pages

    private final RectF followRect = new RectF();
    private float cellW, rowH, labelW, gridLeft, gridTop, headerH;

    // Drag-to-paint state.
    private int dragRow = -1, dragStep = -1;
    private float dragLevel = 0f;

    /** Per-frame playhead update while attached and visible. */
    private boolean ticking = false;
    private final Runnable ticker = new Runnable() {
        @Override public void run() {
            // Cleared first so scheduleTicker will post again; the ticker reposts itself every
            // frame.
            ticking = false;
            updatePlayhead();
            scheduleTicker();
        }
    };

    public StepGridView(Context c) {
        super(c);
        for (int i = 0; i < tabRects.length; i++) tabRects[i] = new RectF();
        textPaint.setTypeface(Typeface.MONOSPACE);
        textPaint.setFakeBoldText(true);
    }

    public void setListener(StepGridListener l) { this.listener = l; }

    /** Link to the sequencer so the grid can read the live playhead position. */
    public void setSequencer(DrumSequencer seq) { this.sequencer = seq; }

    /**
     * REBUILD the grid from a recorded take (freshly each time). A hit credits the FIXED
     * sixteenth square for its moment — no shifting, no nudging. Notes in the same square
     * keep the strongest; weak hits stay visible instead of vanishing.
     */
    public void setData(List<RecordedHit> hits, int bpm, int bars) {
        this.bpm = Math.max(1, bpm);
        // Capped at 8 so every bar has a slot in tabRects, which has 9.
        this.bars = Math.max(1, Math.min(8, bars));
        // A fresh array each call, so any cells edited by touch are discarded on rebuild.
        levels = new float[ROWS.length][this.bars * STEPS_PER_PAGE];

        double stepMs = 60000.0 / this.bpm / 4.0;   // one 1/16 grid cell
        if (hits != null) {
            for (int h = 0; h < hits.size(); h++) {
                RecordedHit hit = hits.get(h);
                int row = rowOf(hit.getPiece());
                if (row < 0) continue;

                // The square this moment belongs to, wrapped into the loop so a hit
                // just past the end lands at the start.
                int total = levels[row].length;
                // At 120 bpm a cell is 125 ms, so a hit at 1940 ms gives round(15.52) = 16, the
                // first cell of bar 2.
                int step = (int) Math.round(hit.getTimestampMs() / stepMs);
                // Java's % keeps the sign of the dividend, so the second modulo folds negative
                // steps forward. With total 32, step -1 becomes 31 and step 33 becomes 1.
                step = ((step % total) + total) % total;

                // Floor of 0.05 so a hit with zero or tiny volume still counts as lvl > 0 and is
                // drawn.
                float lvl = Math.max(0.05f, hit.getVolume());
                // Several hits in one cell keep only the strongest, and a weaker later hit cannot
                // overwrite it.
                if (lvl > levels[row][step]) levels[row][step] = lvl;
            }
        }
        // Keeps the shown page valid when the new take has fewer bars than before.
        if (page >= this.bars) page = this.bars - 1;
        invalidate();
    }

    private static int rowOf(DrumPiece piece) {
        for (int r = 0; r < ROWS.length; r++) {
            if (ROWS[r] == piece) return r;
        }
        return -1;
    }

    /** Intentionally a no-op: struck pieces are not highlighted in the grid. */
    public void flashPiece(DrumPiece piece) {
    }

    /** Where the playhead is now, derived only from the sequencer's loop time. */
    private void updatePlayhead() {
        int step = -1;
        if (sequencer != null) {
            DrumSequencer.State st = sequencer.getState();
            if (st == DrumSequencer.State.PLAYING || st == DrumSequencer.State.RECORDING) {
                long loopMs = sequencer.getLoopDurationMs();
                int total = bars * STEPS_PER_PAGE;
                if (loopMs > 0) {
                    // Position = fraction of the loop mapped onto the grid.
                    step = (int) (sequencer.getCurrentLoopTimeMs() * total / loopMs);
                    // The clamps keep the index inside the grid even if the reported time is at or
                    // past the loop length, or negative.
                    if (step >= total) step = total - 1;
                    if (step < 0) step = 0;
                }
            }
        }
        playStep = step;

        // Follow mode: the view switches to the bar the playhead is in, as it progresses.
        if (step >= 0 && follow) {
            int p = step / STEPS_PER_PAGE;
            // Resetting drawnPlayStep forces the redraw below even when the step number itself has
            // not changed.
            if (p != page && p < bars) { page = p; drawnPlayStep = -2; }
        }
        // Skips invalidate when the last frame already painted this step, so a stopped or slow
        // playhead costs no redraws.
        if (playStep != drawnPlayStep) invalidate();
    }

    private void scheduleTicker() {
        // The ticking flag prevents double posting. The loop stops on its own once the view is
        // detached or hidden, because nothing is reposted.
        if (!ticking && isAttachedToWindow() && getVisibility() == VISIBLE) {
            ticking = true;
            postOnAnimation(ticker);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        scheduleTicker();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Drops the pending frame and resets the flag so a later attach can restart the loop.
        removeCallbacks(ticker);
        ticking = false;
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Restarts the loop that stopped while the view was hidden.
        if (visibility == VISIBLE) scheduleTicker();   // shown again -> keep playhead moving
    }

    private void computeLayout() {
        int w = getWidth(), h = getHeight();
        // Header row for the bar tabs and the FOLLOW toggle.
        headerH = dp(32);
        labelW = Math.min(dp(66), w * 0.20f);
        gridLeft = labelW + dp(2);
        gridTop = headerH;
        cellW = (w - gridLeft - dp(4)) / (float) STEPS_PER_PAGE;
        // Each of the 12 rows gets an equal share of the height below the header.
        rowH = (h - gridTop - dp(4)) / ROWS.length;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth(), h = getHeight();
        if (w <= 0 || h <= 0) return;
        computeLayout();
        // Records the step being painted, which updatePlayhead compares against.
        drawnPlayStep = playStep;
        paint.setStyle(Paint.Style.FILL);

        // Background
        paint.setColor(0xFF0D0F14);
        canvas.drawRect(0, 0, w, h, paint);

        // ── Header: BAR tabs (1..bars) + a FOLLOW toggle ────────────────────────
        float tabW = Math.min(dp(64), (w - dp(120)) / (float) Math.max(1, bars));
        float tx = dp(4);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(sp(10));
        for (int b = 0; b < tabRects.length; b++) {
            // Slots past the bar count are emptied so header taps cannot hit a stale tab.
            if (b >= bars) { tabRects[b].setEmpty(); continue; }
            tabRects[b].set(tx, dp(3), tx + tabW - dp(3), headerH - dp(3));
            boolean cur = (b == page);
            paint.setColor(cur ? 0xFF6366F1 : 0xFF1E293B);
            canvas.drawRoundRect(tabRects[b], dp(6), dp(6), paint);
            textPaint.setColor(cur ? 0xFFFFFFFF : 0xFF94A3B8);
            canvas.drawText("BAR " + (b + 1), tabRects[b].centerX(),
                    tabRects[b].centerY() + dp(3.5f), textPaint);
            tx += tabW;
        }
        // Follow-playhead toggle, right side of the header.
        followRect.set(w - dp(112), dp(3), w - dp(4), headerH - dp(3));
        paint.setColor(follow ? 0xFF0D9488 : 0xFF1E293B);
        canvas.drawRoundRect(followRect, dp(6), dp(6), paint);
        textPaint.setColor(follow ? 0xFFFFFFFF : 0xFF94A3B8);
        canvas.drawText(follow ? "FOLLOW: ON" : "FOLLOW: OFF",
                followRect.centerX(), followRect.centerY() + dp(3.5f), textPaint);

        int total = levels.length == 0 ? 0 : levels[0].length;
        int abs0 = page * STEPS_PER_PAGE;          // absolute first step of this bar page
        float inset = dp(1.5f);

        for (int row = 0; row < ROWS.length; row++) {
            float top = gridTop + row * rowH;
            int accent = ROWS[row].getAccentColor();

            // Row label on the left, with an accent-coloured stripe.
            rect.set(dp(3), top + inset, labelW, top + rowH - inset);
            paint.setColor(0xFF1E232F);
            canvas.drawRoundRect(rect, dp(4), dp(4), paint);
            paint.setColor(accent);
            canvas.drawRect(dp(3), top + inset + dp(3), dp(6), top + rowH - inset - dp(3), paint);
            textPaint.setTextAlign(Paint.Align.LEFT);
            textPaint.setColor(0xFFE2E8F0);
            textPaint.setTextSize(Math.min(sp(8.5f), rowH * 0.42f));
            canvas.drawText(ROW_LABELS[row], dp(9), top + rowH / 2f + textPaint.getTextSize() * 0.35f, textPaint);

            for (int s = 0; s < STEPS_PER_PAGE; s++) {
                int abs = abs0 + s;
                float left = gridLeft + s * cellW;
                rect.set(left + inset, top + inset, left + cellW - inset, top + rowH - inset);

                // Steps beyond the level array draw as empty.
                float lvl = abs < total ? levels[row][abs] : 0f;

                // Empty cell: alternating shade per quarter-note group.
                int empty = ((s / 4) % 2 == 0) ? 0xFF222836 : 0xFF181C26;
                if (lvl > 0f) {
                    // Loud hits get the full accent colour; softer ones a muted blend.
                    int color = (lvl >= 0.7f) ? accent : blend(accent, 0xFF0D0F14, 0.55f);
                    paint.setColor(color);
                } else {
                    paint.setColor(empty);
                }
                canvas.drawRoundRect(rect, dp(3), dp(3), paint);

                // Subtle translucent overlay to mark where the playhead currently is.
                if (abs == playStep) {
                    paint.setColor(0x44FFFFFF);
                    canvas.drawRoundRect(rect, dp(3), dp(3), paint);
                }
            }
        }

        // One crisp playhead that jumps cell-to-cell — only when the playhead's page is shown.
        if (playStep >= 0 && (playStep / STEPS_PER_PAGE) == page) {
            int s = playStep % STEPS_PER_PAGE;
            float left = gridLeft + s * cellW;
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(1.5f));
            paint.setColor(0xFF38BDF8);
            canvas.drawRect(left, gridTop, left + cellW, gridTop + rowH * ROWS.length, paint);
            paint.setStyle(Paint.Style.FILL);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Cell and row sizes are recomputed from the current size. The header rects keep the
        // values set by the last onDraw.
        computeLayout();
        float x = e.getX(), y = e.getY();
        int action = e.getActionMasked();
        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                getParent().requestDisallowInterceptTouchEvent(true);   // keep the parent from stealing the drag
                dragRow = -1; dragStep = -1;
                // Header: bar tabs + follow toggle.
                if (y < headerH) {
                    if (followRect.contains(x, y)) {
                        follow = !follow;
                        invalidate();
                        return true;
                    }
                    for (int b = 0; b < bars && b < tabRects.length; b++) {
                        if (tabRects[b].contains(x, y)) {
                            page = b;            // manual bar pick turns follow off
                            follow = false;
                            invalidate();
                            return true;
                        }
                    }
                    // Taps elsewhere in the header are consumed and do nothing.
                    return true;
                }
                int row = (int) ((y - gridTop) / rowH);
                if (row < 0 || row >= ROWS.length) return true;
                // Row label tap → report that instrument to the listener.
                if (x < labelW) {
                    if (listener != null) listener.onRowTapped(ROWS[row]);
                    return true;
                }
                int localStep = (int) Math.floor((x - gridLeft) / cellW);
                if (localStep < 0 || localStep >= STEPS_PER_PAGE) return true;
                int step = page * STEPS_PER_PAGE + localStep;
                // Cycle a cell through muted → FULL → ghost → muted.
                float cur = levels[row][step];
                // 0 goes to 1.0, 0.7 or more goes to 0.5, anything between goes to 0. A recorded
                // 0.3 hit is cleared on the first tap.
                dragLevel = cur <= 0.0f ? 1.0f : (cur >= 0.7f ? 0.5f : 0f);
                applyCell(row, step);
                return true;
            }
            case MotionEvent.ACTION_MOVE: {
                // Moves paint only after a down that landed on a grid cell, since only applyCell
                // sets dragRow.
                if (dragRow >= 0) {
                    int row = (int) Math.floor((y - gridTop) / rowH);
                    int localStep = (int) Math.floor((x - gridLeft) / cellW);
                    if (row >= 0 && row < ROWS.length && localStep >= 0 && localStep < STEPS_PER_PAGE) {
                        applyCell(row, page * STEPS_PER_PAGE + localStep);
                    }
                }
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragRow = -1; dragStep = -1;
                return true;
            default:
                return true;
        }
    }

    private void applyCell(int row, int step) {
        // Moving within the same cell is ignored, so the listener fires once per cell entered.
        if (row == dragRow && step == dragStep) return;
        if (step >= levels[row].length) return;
        dragRow = row; dragStep = step;
        levels[row][step] = dragLevel;
        invalidate();
        // step is the loop-wide index (page * 16 + column), not the column on screen.
        if (listener != null) listener.onStepChanged(ROWS[row], step, dragLevel);
    }

    /** Linear blend of two ARGB colors by f in 0..1. */
    private static int blend(int a, int b, float f) {
        float inv = 1f - f;
        // With f = 0.55 the result is 45% accent. A red channel of 255 over the background's 13
        // gives 255*0.45 + 13*0.55 = 121.9, which truncates to 121. Alpha is dropped because
        // Color.rgb is opaque.
        int r = (int) (Color.red(a) * inv + Color.red(b) * f);
        int g = (int) (Color.green(a) * inv + Color.green(b) * f);
        int bl = (int) (Color.blue(a) * inv + Color.blue(b) * f);
        return Color.rgb(r, g, bl);
    }

    private float dp(float v) {
        return v * getResources().getDisplayMetrics().density;
    }

    private float sp(float v) {
        return v * getResources().getDisplayMetrics().scaledDensity;
    }
}
