/*
 * Renders a DrummerScene scaled and centred in the view and redraws it every animation frame. Pad
 * hits and kit/BPM info are forwarded to the scene, with hits stamped on the same uptime clock
 * that onDraw passes to the scene.
 */
package com.ixledor.generatedapp;

import android.content.Context;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.View;

/** Hosts the drummer scene and drives its redraw clock. */
public final class DrummerView extends View {
    private final DrummerScene scene = new DrummerScene();

    public DrummerView(Context context) {
        super(context);
        setBackgroundColor(0xFF05030B);
    }

    /** Forwards a pad hit into the scene. */
    public void hit(DrumPiece piece, float velocity) {
        // Uses uptimeMillis, the same clock that onDraw passes to scene.draw, so hit animations
        // line up.
        scene.hit(new DrummerScene.Ev(SystemClock.uptimeMillis(),
                piece, velocity));
    }

    /** Update the on-scene overlay text + visual style as the kit changes. */
    public void setInfo(String patternName, int bpm, KitSoundStyle style) {
        scene.setKit(style);
        scene.setBpm(bpm);
        scene.setTitle("POCKET-808",
                patternName + "  \u2022  " + bpm + " BPM  \u2022  " + style.name() + " KIT");
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        final int w = getWidth(), h = getHeight();
        if (w <= 0 || h <= 0) return;
        // A uniform scale that fits the scene width into the shorter view side; the translate then
        // centres it.
        final float s = Math.min(w, h) / DrummerScene.W;
        canvas.save();
        canvas.translate((w - DrummerScene.W * s) / 2f, (h - DrummerScene.H * s) / 2f);
        canvas.scale(s, s);
        canvas.clipRect(0f, 0f, DrummerScene.W, DrummerScene.H);
        scene.draw(canvas, SystemClock.uptimeMillis());
        canvas.restore();
        // Requests another frame each time, so the scene animates continuously.
        postInvalidateOnAnimation();
    }
}
