/*
 * Draws the kit pieces as a grid of rounded pads and turns touches into hits or layout edits. The
 * order list drives both drawing and hit-testing, so a layout change shows up in both at once; it
 * is loaded at construction and saved after every edit. In play mode a pointer going down on a pad
 * flashes it and reports the piece, velocity and event time to the listener. In move mode,
 * pointer-up compares the pad the pointer went down on with the one it lifted over, then moves,
 * selects, swaps or deselects. Flashes fade out over FLASH_MS through per-frame redraws.
 */
package com.ixledor.generatedapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The drum pads: one pad per kit piece, in a grid that fills the view. Each finger plays the pad
 * it lands on. In move mode, tapping two pads swaps them and dragging a pad moves it; the order
 * is kept in SharedPreferences.
 */
public final class DrumKitView extends View {

    /**
     * onDrumHit fires on a pointer going down in play mode; onPadOrderChanged fires after a move
     * or swap has been saved.
     */
    public interface DrumHitListener {
        void onDrumHit(DrumPiece piece, float velocity, long timestampMs);
        void onPadOrderChanged();
    }

    /**
     * The twelve kit pieces, without the clicks; loadOrder also checks stored layouts against this
     * list.
     */
    private static final DrumPiece[] DEFAULT_ORDER = {
            DrumPiece.CRASH_1, DrumPiece.CRASH_2, DrumPiece.RIDE,
            DrumPiece.HIHAT_CLOSED, DrumPiece.HIHAT_OPEN, DrumPiece.HIHAT_PEDAL,
            DrumPiece.TOM_HIGH, DrumPiece.TOM_MID, DrumPiece.TOM_FLOOR,
            DrumPiece.SNARE, DrumPiece.KICK, DrumPiece.COWBELL
    };
    private static final long FLASH_MS = 180;

    private final List<DrumPiece> order = new ArrayList<>();
    /**
     * Uptime of each piece's last hit, indexed by ordinal.
     */
    private final long[] flashAt = new long[DrumPiece.values().length];
    private final SharedPreferences prefs;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private DrumHitListener listener;
    private boolean moveMode = false;
    /** In move mode: the pad picked by the first tap or where a drag began, else -1. */
    private int selected = -1;
    /** Pad index each pointer went down on, by pointer id. */
    private final int[] downPad = new int[10];

    public DrumKitView(Context context) {
        super(context);
        prefs = context.getSharedPreferences("pocket808_pads", Context.MODE_PRIVATE);
        text.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));
        text.setTextAlign(Paint.Align.CENTER);
        loadOrder();
    }

    public void setListener(DrumHitListener l) { listener = l; }

    public boolean isMoveMode() { return moveMode; }

    public void setMoveMode(boolean on) {
        moveMode = on;
        // Clearing the selection keeps a pad picked earlier from being swapped later.
        selected = -1;
        invalidate();
    }

    public void resetPadOrder() {
        order.clear();
        order.addAll(Arrays.asList(DEFAULT_ORDER));
        selected = -1;
        saveOrder();
        invalidate();
    }

    /** Lights the piece's pad. */
    public void triggerPadAnimation(DrumPiece piece) {
        flashAt[piece.ordinal()] = SystemClock.uptimeMillis();
        invalidate();
    }

    private void loadOrder() {
        order.clear();
        try {
            // An unknown name makes valueOf throw, which leaves the list cleared for the check
            // below.
            for (String name : prefs.getString("order", "").split(",")) order.add(DrumPiece.valueOf(name));
        } catch (IllegalArgumentException e) {
            order.clear();
        }
        // A missing or damaged layout falls back to the default.
        if (order.size() != DEFAULT_ORDER.length || !order.containsAll(Arrays.asList(DEFAULT_ORDER))) {
            order.clear();
            order.addAll(Arrays.asList(DEFAULT_ORDER));
        }
    }

    private void saveOrder() {
        StringBuilder sb = new StringBuilder();
        // Comma-joined names, in the form that loadOrder reads back.
        for (DrumPiece p : order) sb.append(sb.length() == 0 ? "" : ",").append(p.name());
        prefs.edit().putString("order", sb.toString()).apply();
    }

    /**
     * 4 columns when wider than tall, else 3.
     */
    private int cols() { return getWidth() > getHeight() ? 4 : 3; }

    private int padAt(float x, float y) {
        // Rows are rounded up: 12 pads in 3 columns need 4 rows, in 4 columns 3.
        int cols = cols(), rows = (order.size() + cols - 1) / cols;
        if (x < 0 || y < 0 || x >= getWidth() || y >= getHeight()) return -1;
        // At 1200x900 with 4 columns and 3 rows, a touch at (700, 500) gives row 1, column 2,
        // index 6.
        int i = (int) (y * rows / getHeight()) * cols + (int) (x * cols / getWidth());
        // A cell in a partly filled last row returns -1.
        return i < order.size() ? i : -1;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        int action = e.getActionMasked();
        int idx = e.getActionIndex();
        int id = e.getPointerId(idx) % downPad.length;
        // Uses the pointer that changed, not the first pointer.
        int pad = padAt(e.getX(idx), e.getY(idx));
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
            downPad[id] = pad;
            if (pad < 0 || moveMode) return true;
            DrumPiece piece = order.get(pad);
            // Harder presses (where the screen reports pressure) play louder.
            float velocity = Math.max(0.5f, Math.min(1f, e.getPressure(idx)));
            triggerPadAnimation(piece);
            if (listener != null) listener.onDrumHit(piece, velocity, e.getEventTime());
        } else if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP) && moveMode) {
            int from = downPad[id];
            // A gesture that starts or ends outside the pads is ignored.
            if (from < 0 || pad < 0) return true;
            if (from != pad) {
                // Dragged: the pad moves to where it was dropped.
                order.add(pad, order.remove(from));
                orderChanged();
            } else if (selected < 0) {
                selected = pad;
                invalidate();
            } else if (selected != pad) {
                // The inner set puts the selected piece at pad and returns the old one, which the
                // outer set puts at selected.
                order.set(selected, order.set(pad, order.get(selected)));
                orderChanged();
            } else {
                selected = -1;
                invalidate();
            }
        }
        return true;
    }

    private void orderChanged() {
        selected = -1;
        saveOrder();
        invalidate();
        if (listener != null) listener.onPadOrderChanged();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth(), h = getHeight();
        // Nothing to lay out before the view has a size.
        if (w <= 0 || h <= 0) return;
        float density = getResources().getDisplayMetrics().density;
        int cols = cols(), rows = (order.size() + cols - 1) / cols;
        // Each pad is inset by 4 dp on every side.
        float cw = w / (float) cols, ch = h / (float) rows, gap = 4 * density;
        long now = SystemClock.uptimeMillis();
        boolean animating = false;
        SoundEngine engine = SoundEngine.getInstance(getContext());
        for (int i = 0; i < order.size(); i++) {
            DrumPiece piece = order.get(i);
            float left = (i % cols) * cw, top = (i / cols) * ch;
            rect.set(left + gap, top + gap, left + cw - gap, top + ch - gap);
            int accent = piece.getAccentColor();
            // 90 ms after a hit with FLASH_MS 180, lit is 0.5; from 180 ms on it is 0.
            float lit = Math.max(0f, 1f - (now - flashAt[piece.ordinal()]) / (float) FLASH_MS);
            if (lit > 0f) animating = true;
            // Dark pad tinted by its accent colour; a hit brightens it toward the full colour.
            float mixAmt = 0.22f + 0.7f * lit;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.rgb(
                    (int) (0x1E + (Color.red(accent) - 0x1E) * mixAmt),
                    (int) (0x23 + (Color.green(accent) - 0x23) * mixAmt),
                    (int) (0x2F + (Color.blue(accent) - 0x2F) * mixAmt)));
            canvas.drawRoundRect(rect, 10 * density, 10 * density, paint);
            paint.setStyle(Paint.Style.STROKE);
            // The selected pad gets a thicker white outline.
            paint.setStrokeWidth((moveMode && i == selected ? 4 : 2) * density);
            paint.setColor(moveMode && i == selected ? Color.WHITE : accent);
            canvas.drawRoundRect(rect, 10 * density, 10 * density, paint);

            // Text is 14 dp, or an eighth of the pad width if that is smaller.
            float size = Math.min(14 * density, rect.width() / 8f);
            text.setTextSize(size);
            text.setColor(Color.WHITE);
            canvas.drawText(piece.getDisplayName().toUpperCase(), rect.centerX(), rect.centerY() - size * 0.3f, text);
            text.setTextSize(size * 0.72f);
            text.setColor(0xFFCBD5E1);
            canvas.drawText(piece.getSubTitle(), rect.centerX(), rect.centerY() + size * 0.8f, text);
            text.setColor(accent);
            canvas.drawText(moveMode ? "\u21C4 MOVE" : engine.getPadStyle(piece).name(), rect.centerX(), rect.centerY() + size * 1.9f, text);
        }
        // Keeps redrawing only while some pad is still lit.
        if (animating) postInvalidateOnAnimation();
    }
}
