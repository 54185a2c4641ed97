/*
 * Animates a cartoon drummer and kit on a 1000 by 1000 logical canvas, driven by timed hit events.
 * prepare() drops the click pieces, sorts the rest by time and assigns each hit a limb: 0 or 1 for
 * the hands, 2 for the kick, 3 for the hi-hat pedal. It also links each hand hit to the next hit
 * on the same hand. During playback hit() records per-piece hit time and volume, the hi-hat open
 * window and, for hand hits, the current stroke of that hand, starting from wherever its stick tip
 * was. draw(now) turns those timestamps into decaying pulses and paints the layers back to front.
 * Every drawing helper reuses the same Paint, Path and RectF objects, so each one sets the
 * attributes it needs before drawing.
 */
package com.ixledor.generatedapp;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class DrummerScene {

    /**
     * All coordinates below are in this logical space; the cached background bitmap is scaled into
     * the rectangle 0..W by 0..H when drawn.
     */
    public static final float W = 1000f, H = 1000f;

    /**
     * A limb of -1 means not yet assigned and nextT of -1 means no following stroke. fromX and
     * fromY are filled by hit() with the tip position at the moment the stroke began, and
     * computeTip eases the tip away from that point.
     */
    public static final class Ev {
        public final long t;
        public final DrumPiece piece;
        public final float vol;
        public int limb = -1;
        public long nextT = -1;
        public DrumPiece nextPiece = null;
        float fromX, fromY;
        public Ev(long t, DrumPiece piece, float vol) { this.t = t; this.piece = piece; this.vol = vol; }
    }

    /**
     * Everything except the kick, the hi-hat pedal and the two click pieces counts as a hand
     * piece, including any DrumPiece value not named here.
     */
    private static boolean isHand(DrumPiece p) {
        return p != DrumPiece.KICK && p != DrumPiece.HIHAT_PEDAL
                && p != DrumPiece.CLICK_ACCENT && p != DrumPiece.CLICK_NORMAL;
    }

    private static boolean isPlayable(DrumPiece p) {
        return p != DrumPiece.CLICK_ACCENT && p != DrumPiece.CLICK_NORMAL;
    }

    /**
     * Gives the horizontal centre of each piece's drawing, which is where strokes aim and rings
     * appear. The kick and pedal fall back to 500, and drawRings replaces that for them.
     */
    private static float posX(DrumPiece p) {
        switch (p) {
            case SNARE: return 395f;
            case HIHAT_CLOSED: case HIHAT_OPEN: return 190f;
            case TOM_HIGH: return 420f;
            case TOM_MID: return 580f;
            case TOM_FLOOR: return 780f;
            case CRASH_1: return 270f;
            case CRASH_2: return 730f;
            case RIDE: return 865f;
            case COWBELL: return 680f;
            case KICK: case HIHAT_PEDAL: default: return 500f;
        }
    }

    private static float posY(DrumPiece p) {
        switch (p) {
            case CRASH_1: return 335f;
            case CRASH_2: return 300f;
            case TOM_HIGH: case TOM_MID: return 478f;
            case HIHAT_CLOSED: case HIHAT_OPEN: return 515f;
            case RIDE: return 440f;
            case COWBELL: return 548f;
            case SNARE: return 572f;
            case KICK: return 700f;
            case TOM_FLOOR: return 618f;
            case HIHAT_PEDAL: default: return 700f;
        }
    }

    /**
     * Hand preference from -1, which means limb 0, to +1, which means limb 1. Pieces without a
     * case get 0, which leaves the choice to chooseLimb's cost comparison.
     */
    private static float pref(DrumPiece p) {
        switch (p) {
            case SNARE: return -0.20f;
            case TOM_HIGH: return -0.25f;
            case CRASH_1: return -1.0f;
            case HIHAT_CLOSED: case HIHAT_OPEN: return -1.0f;
            case COWBELL: return 0.45f;
            case TOM_MID: return 0.25f;
            case CRASH_2: return 0.70f;
            case TOM_FLOOR: return 0.75f;
            case RIDE: return 1.0f;
            default: return 0.0f;
        }
    }

    /**
     * If the preference magnitude is at least 0.6, the hand is fixed. Otherwise each hand's cost
     * is its distance from the preference times 120, minus its rest time capped at 400 ms, and
     * ties go to limb 0. Example: snare (-0.2) at t=1000 with lastT {900, 500}. cost0 = 0.8*120 -
     * 100 = -4 and cost1 = 1.2*120 - 400 = -256, so the rested limb 1 plays it.
     */
    private static int chooseLimb(DrumPiece piece, long time, long[] lastT) {
        float pr = pref(piece);
        if (pr <= -0.6f) return 0;
        if (pr >= 0.6f) return 1;
        float cost0 = Math.abs(pr + 1f) * 120f - Math.min(time - lastT[0], 400);
        float cost1 = Math.abs(pr - 1f) * 120f - Math.min(time - lastT[1], 400);
        return (cost0 <= cost1) ? 0 : 1;
    }

    /**
     * Returns a new list; the Ev objects themselves are changed in place (limb, nextT, nextPiece).
     * The last stroke of each hand keeps whatever nextT and nextPiece it already held.
     */
    public static List<Ev> prepare(List<Ev> in) {
        List<Ev> out = new ArrayList<>();
        for (int i = 0; i < in.size(); i++) if (isPlayable(in.get(i).piece)) out.add(in.get(i));
        // Collections.sort is stable, so hits with equal times keep their input order. Comparing
        // with < and > avoids the overflow that subtracting longs could cause.
        Collections.sort(out, new Comparator<Ev>() {
            @Override public int compare(Ev a, Ev b) {
                return a.t < b.t ? -1 : (a.t > b.t ? 1 : 0);
            }
        });
        // Starting far in the past makes the first rest time of both hands hit the 400 ms cap, so
        // only the preference distance decides the first strokes.
        long[] lastT = new long[] { -100000000L, -100000000L };
        Ev[] last = new Ev[2];
        for (int i = 0; i < out.size(); i++) {
            Ev e = out.get(i);
            // Feet get fixed limbs and skip limb choice. They take no part in the hand history or
            // stroke linking.
            if (!isHand(e.piece)) { e.limb = (e.piece == DrumPiece.KICK) ? 2 : 3; continue; }
            int l = chooseLimb(e.piece, e.t, lastT);
            e.limb = l;
            // Links the previous stroke on this hand to this one, so computeTip can begin
            // travelling toward this piece before it is struck.
            if (last[l] != null) { last[l].nextT = e.t; last[l].nextPiece = e.piece; }
            last[l] = e; lastT[l] = e.t;
        }
        return out;
    }

    /**
     * ALL is indexed by ordinal, matching the per-piece arrays below. NEVER is far enough in the
     * past that since() returns about 1e8 ms, which makes every pulse decay to zero.
     */
    private static final DrumPiece[] ALL = DrumPiece.values();
    private static final int PIECE_COUNT = ALL.length;
    private static final long NEVER = -100000000L;

    /**
     * Each palette has four entries, indexed by the kit style's ordinal k.
     */
    private static final int[] ACCENT = { 0xFFEF4444, 0xFFF59E0B, 0xFFEC4899, 0xFF22D3EE };
    private static final int[] ACCENT2 = { 0xFFF97316, 0xFF38BDF8, 0xFF22D3EE, 0xFFE879F9 };
    private static final int[] SHELL = { 0xFF991B1B, 0xFF92400E, 0xFFDB2777, 0xFF4C1D95 };
    private static final int[] CYMBAL = { 0xFFD4A62A, 0xFFB8892B, 0xFFCBD5E1, 0xFF22D3EE };
    private static final int[] WALL = { 0xFF2B0B12, 0xFF2A1A08, 0xFF2B0A3A, 0xFF081246 };
    private static final int[] HEAD = { 0xFFF1F5F9, 0xFFF5ECD7, 0xFFF8FAFC, 0xFF0F172A };

    private static final int SKIN = 0xFFF1C6A0;
    private static final int CHROME = 0xFFC7CCD6;
    /**
     * Upper arm and forearm lengths add up to 280, which limits how far the hand can be from the
     * shoulder. STICK is the distance from hand to tip.
     */
    private static final float ARM_U = 135f, ARM_F = 145f;
    private static final float STICK = 150f;
    private static final int BG_SIZE = 1080;

    /**
     * Per-piece hit time and clamped volume, indexed by ordinal; env holds the envelope computed
     * in draw and read by the LED panel.
     */
    private final long[] lastHit = new long[PIECE_COUNT];
    private final float[] lastVol = new float[PIECE_COUNT];
    private final float[] env = new float[PIECE_COUNT];
    /**
     * cur holds the stroke each hand is currently playing, and limbLastT its time, so hit() can
     * choose limbs for events that arrive without one.
     */
    private final Ev[] cur = new Ev[2];
    private final long[] limbLastT = { NEVER, NEVER };
    private final float[][] tipBuf = new float[2][2];
    /**
     * One energy value per LED bar; ledBin maps pieces to centres in 0..25.
     */
    private final float[] ledEnergy = new float[26];
    /**
     * Overall loudness from 0 to 1, computed each frame and read by the spotlights and halo.
     */
    private float level = 0f;
    /**
     * Time until which the top hi-hat is drawn raised; NEVER means closed.
     */
    private long hatOpenUntil = NEVER;

    private KitSoundStyle kit = KitSoundStyle.ROCK;
    private int bpm = 100;
    private String title1 = "POCKET-808";
    private String title2 = "";

    private Bitmap bg;
    /**
     * Kit ordinal that bg was last painted for; -1 forces the first build.
     */
    private int bgKit = -1;

    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint txt = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bgPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Path path = new Path();
    private final RectF rect = new RectF();
    private final float[] hsv = new float[3];

    /**
     * line is set to STROKE once here. strokePaint never changes the style, so every line drawing
     * depends on this setting.
     */
    public DrummerScene() {
        line.setStyle(Paint.Style.STROKE);
        line.setStrokeCap(Paint.Cap.ROUND);
        line.setStrokeJoin(Paint.Join.ROUND);
        txt.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));
        txt.setTextAlign(Paint.Align.CENTER);
        reset();
    }

    /**
     * Clears hit history, current strokes and the hat window. Kit, bpm, titles and the background
     * cache stay. env is rebuilt on the next draw.
     */
    public void reset() {
        for (int i = 0; i < PIECE_COUNT; i++) { lastHit[i] = NEVER; lastVol[i] = 0f; }
        cur[0] = null; cur[1] = null;
        limbLastT[0] = NEVER; limbLastT[1] = NEVER;
        hatOpenUntil = NEVER;
    }

    public void setKit(KitSoundStyle k) { if (k != null) kit = k; }
    /**
     * bpm only sets the period of the idle body sway in draw.
     */
    public void setBpm(int v) { bpm = Math.max(40, Math.min(240, v)); }
    public void setTitle(String t1, String t2) { title1 = (t1 == null) ? "" : t1; title2 = (t2 == null) ? "" : t2; }

    /**
     * Events should be passed when their time t is reached; the visuals measure everything from
     * lastHit against draw's now.
     */
    public void hit(Ev e) {
        if (!isPlayable(e.piece)) return;
        int ord = e.piece.ordinal();
        lastHit[ord] = e.t;
        // The floor of 0.25 keeps quiet hits visible in the pulses, rings and LEDs.
        lastVol[ord] = Math.max(0.25f, Math.min(1f, e.vol));
        // An open hat stays raised for 420 ms unless a closed-hat or pedal hit shuts it first.
        if (e.piece == DrumPiece.HIHAT_OPEN) hatOpenUntil = e.t + 420;
        else if (e.piece == DrumPiece.HIHAT_CLOSED || e.piece == DrumPiece.HIHAT_PEDAL) hatOpenUntil = NEVER;
        if (isHand(e.piece)) {
            // Events from prepare already carry 0 or 1. Any other value is replaced by a choice
            // based on this scene's own per-hand history.
            if (e.limb < 0 || e.limb > 1) e.limb = chooseLimb(e.piece, e.t, limbLastT);
            // The tip is sampled before cur[limb] is replaced, so the new stroke starts exactly
            // where the old motion had reached, with no jump.
            computeTip(e.limb, e.t, tipBuf[e.limb]);
            e.fromX = tipBuf[e.limb][0]; e.fromY = tipBuf[e.limb][1];
            cur[e.limb] = e; limbLastT[e.limb] = e.t;
        }
    }

    private static float clamp01(float v) { return v < 0f ? 0f : (v > 1f ? 1f : v); }
    private static float clampf(float v, float lo, float hi) { return v < lo ? lo : (v > hi ? hi : v); }

    /**
     * With no stroke, the hand idles at x 425 or 575, bobbing 6 units around y 500, with a period
     * of about 4.4 s and a phase offset per limb. With a stroke, the tip heads for the drum head
     * and rebounds upward. If a later stroke is known, it also drifts toward that piece.
     * Everything is eased from fromX/fromY over the first 45 ms.
     */
    private void computeTip(int limb, long now, float[] out) {
        Ev e = cur[limb];
        if (e == null) {
            float sway = 6f * (float) Math.sin(now / 700.0 + limb * 2.0);
            out[0] = (limb == 0) ? 425f : 575f;
            out[1] = 500f + sway;
            return;
        }
        float px = posX(e.piece), py = posY(e.piece);
        // A stroke whose time is still ahead is held at its start.
        float elapsed = (now - e.t);
        if (elapsed < 0) elapsed = 0;
        // Rebound height grows with volume, from 55 to 100 units. Over 160 ms the ease-out lifts
        // the aim point; for example, at 80 ms a full hit on the snare (y 572) aims 75 units above
        // the head, at 497.
        float rise = 55f + 45f * e.vol;
        float te = clamp01(elapsed / 160f);
        float t1 = 1f - (1f - te) * (1f - te);
        float entryY = py - rise * t1;
        float aimX = px, aimY = entryY;
        if (e.nextPiece != null && e.nextT > now) {
            // Travel starts at the later of the hit or 240 ms before the next stroke. With t=1000
            // and nextT=1100 it spans the whole 100 ms gap; the max(1, ...) keeps the divisor
            // positive.
            float winStart = Math.max((float) e.t, e.nextT - 240f);
            float sp = clamp01((now - winStart) / Math.max(1f, e.nextT - winStart));
            // Smoothstep gives zero speed at both ends of the travel.
            float st = sp * sp * (3f - 2f * sp);
            float nx = posX(e.nextPiece), ny = posY(e.nextPiece);
            aimX = px + (nx - px) * st;
            aimY = entryY + (ny - entryY) * st;
            float dist = Math.abs(nx - px) + Math.abs(ny - py);
            // Moves longer than 60 units arc up by as much as 30 units at mid-travel, so the stick
            // lifts over the kit instead of sliding across it.
            if (dist > 60f) aimY -= (float) Math.sin(st * Math.PI) * 30f;
        }
        // The 45 ms ease from the starting point is the visible downstroke; at elapsed 0 the tip
        // is still exactly at fromX/fromY.
        float se = clamp01(elapsed / 45f);
        float s1 = 1f - (1f - se) * (1f - se);
        out[0] = e.fromX + (aimX - e.fromX) * s1;
        out[1] = e.fromY + (aimY - e.fromY) * s1;
    }

    /**
     * Milliseconds since the piece was last hit; a hit time after now counts as 0.
     */
    private float since(DrumPiece p, long now) {
        long d = now - lastHit[p.ordinal()];
        return d < 0 ? 0f : (float) d;
    }

    /**
     * Volume decays as exp(-t/tau) and is cut to 0 past 6 tau, where less than 0.3% remains. With
     * tau 130, a full hit reads about 0.37 after 130 ms.
     */
    private float pulse(DrumPiece p, long now, float tau) {
        float ds = since(p, now);
        if (ds > 6f * tau) return 0f;
        return lastVol[p.ordinal()] * (float) Math.exp(-ds / tau);
    }

    /**
     * Clamps the alpha to 0..255 and replaces the colour's own alpha.
     */
    private static int withAlpha(int c, int a) { return (Math.max(0, Math.min(255, a)) << 24) | (c & 0x00FFFFFF); }

    /**
     * Scales RGB by f with clamping; the result is always opaque.
     */
    private static int shade(int c, float f) {
        int r = Math.min(255, Math.max(0, Math.round(Color.red(c) * f)));
        int g = Math.min(255, Math.max(0, Math.round(Color.green(c) * f)));
        int b = Math.min(255, Math.max(0, Math.round(Color.blue(c) * f)));
        return Color.rgb(r, g, b);
    }

    /**
     * Both helpers clear the shader, so a gradient left on the shared paint cannot tint later
     * shapes.
     */
    private Paint fillPaint(int color) { fill.setStyle(Paint.Style.FILL); fill.setShader(null); fill.setColor(color); return fill; }
    private Paint strokePaint(int color, float w) { line.setShader(null); line.setColor(color); line.setStrokeWidth(w); return line; }

    /**
     * Repaints only when the kit changes, reusing the same bitmap. The scale maps the 1000-unit
     * scene onto 1080 pixels.
     */
    private void ensureBg() {
        if (bg == null || bgKit != kit.ordinal()) {
            if (bg == null) bg = Bitmap.createBitmap(BG_SIZE, BG_SIZE, Bitmap.Config.ARGB_8888);
            int k = kit.ordinal();
            Canvas c = new Canvas(bg);
            c.scale(BG_SIZE / W, BG_SIZE / H);
            fill.setStyle(Paint.Style.FILL);
            fill.setShader(new LinearGradient(0, 0, 0, 660, 0xFF04030B, WALL[k], Shader.TileMode.CLAMP));
            c.drawRect(0, 0, W, 660, fill);
            fill.setShader(null);
            for (int x = 0; x <= 1000; x += 50) c.drawLine(x, 0, x, 660, strokePaint(0x14FFFFFF, 2f));
            fill.setShader(new LinearGradient(0, 660, 0, 1000, 0xFF1C1424, 0xFF050408, Shader.TileMode.CLAMP));
            c.drawRect(0, 660, W, H, fill);
            fill.setShader(null);
            // Floor lines bunch toward the horizon: i=4 gives 660 + 340*0.5^1.6, about 772.
            for (int i = 1; i <= 8; i++) { float y = 660 + 340f * (float) Math.pow(i / 8.0, 1.6); c.drawLine(0, y, W, y, strokePaint(0x19FFFFFF, 2f)); }
            for (int i = 0; i <= 10; i++) {
                // Bottom ends run from -500 to 1500 in steps of 200; top ends are pulled to 30% of
                // their offset from x 500, so xb=-500 starts at 200.
                float xb = -500f + i * 200f;
                c.drawLine(500f + (xb - 500f) * 0.3f, 660, xb, 1000, strokePaint(0x14FFFFFF, 2f));
            }
            rect.set(40, 720, 960, 940);
            c.drawOval(rect, fillPaint(withAlpha(ACCENT[k], 42)));
            line.setStyle(Paint.Style.STROKE);
            c.drawOval(rect, strokePaint(withAlpha(ACCENT[k], 110), 3f));
            c.drawLine(0, 660, W, 660, strokePaint(withAlpha(ACCENT2[k], 120), 3f));
            bgKit = k;
        }
    }

    /**
     * Envelopes are computed first, because level, the LED panel and the halo all read them. The
     * drawing order sets overlap: body, then the kit over the legs, then arms over the kit, then
     * rings and flash on top.
     */
    public void draw(Canvas c, long now) {
        ensureBg();
        int k = kit.ordinal();
        float sumHand = 0f;
        for (int i = 0; i < PIECE_COUNT; i++) {
            float ds = since(ALL[i], now);
            // The envelope uses tau 260 and is zero after 1600 ms.
            env[i] = (ds > 1600f) ? 0f : lastVol[i] * (float) Math.exp(-ds / 260f);
            // Despite its name, sumHand adds up every playable piece, feet included. A single full
            // hit just now gives level 0.6.
            if (isPlayable(ALL[i])) sumHand += env[i];
        }
        level = clamp01(sumHand * 0.6f);

        rect.set(0, 0, W, H);
        c.drawBitmap(bg, null, rect, bgPaint);

        drawSpots(c, k);
        drawLedPanel(c, k);
        drawHalo(c, k);
        drawCymbals(c, now, k);

        // One sway cycle spans two beats, so 1200 ms at 100 bpm; casting to long truncates any
        // fractional milliseconds.
        float beat = 60000f / bpm * 2f;
        double phase = (now % (long) beat) / beat * 2.0 * Math.PI;
        float sway = 12f * (float) Math.sin(phase);
        // Positive y is downward, so kick and snare hits push the body down, by up to 19 units
        // together.
        float bounce = 12f * pulse(DrumPiece.KICK, now, 130f) + 7f * pulse(DrumPiece.SNARE, now, 130f);
        float kickPress = footPress(DrumPiece.KICK, now);
        float hiPress = footPress(DrumPiece.HIHAT_PEDAL, now);

        drawDrummer(c, now, k, sway, bounce, kickPress, hiPress);
        drawKitFront(c, now, k, kickPress, hiPress);
        drawArm(c, 0, now, k, sway, bounce);
        drawArm(c, 1, now, k, sway, bounce);
        drawRings(c, now);
        drawFlash(c, now);
    }

    /**
     * Falls linearly from 1 to 0 over 130 ms after a hit, and is 0 for a piece never hit.
     */
    private float footPress(DrumPiece p, long now) {
        float k = clamp01(1f - since(p, now) / 130f);
        return lastHit[p.ordinal()] > NEVER ? k : 0f;
    }

    private void drawSpots(Canvas c, int k) {
        // Beam alpha rises from 22 to 102 with level.
        int a = (int) (22f + 80f * level);
        path.reset(); path.moveTo(140, 0); path.lineTo(200, 0); path.lineTo(470, 760); path.lineTo(120, 760); path.close();
        c.drawPath(path, fillPaint(withAlpha(ACCENT[k], a)));
        path.reset(); path.moveTo(860, 0); path.lineTo(800, 0); path.lineTo(530, 760); path.lineTo(880, 760); path.close();
        c.drawPath(path, fillPaint(withAlpha(ACCENT2[k], a)));
    }

    /**
     * Centre bar out of 26 for each piece, with -1 for pieces that get no bar.
     */
    private int ledBin(DrumPiece p) {
        switch (p) {
            case KICK: return 2; case SNARE: return 8; case HIHAT_CLOSED: return 20;
            case HIHAT_OPEN: return 22; case HIHAT_PEDAL: return 18; case TOM_HIGH: return 10;
            case TOM_MID: return 12; case TOM_FLOOR: return 5; case CRASH_1: return 24;
            case CRASH_2: return 17; case RIDE: return 21; case COWBELL: return 15; default: return -1;
        }
    }

    private void drawLedPanel(Canvas c, int k) {
        rect.set(90, 22, 910, 232);
        c.drawRoundRect(rect, 22, 22, fillPaint(0x99000000));
        c.drawRoundRect(rect, 22, 22, strokePaint(withAlpha(ACCENT[k], 140), 3f));
        txt.setTextAlign(Paint.Align.CENTER); txt.setTextSize(44f);
        txt.setColor(ACCENT[k]); txt.setShadowLayer(14f, 0, 0, ACCENT[k]);
        // The glow shadow is cleared right after the title, so the subtitle and later text draw
        // without it.
        c.drawText(title1, 500, 72, txt); txt.setShadowLayer(0, 0, 0, 0);
        txt.setTextSize(22f); txt.setColor(0xFFE2E8F0);
        c.drawText(title2, 500, 104, txt);

        // Energy is rebuilt each frame from env.
        for (int i = 0; i < ledEnergy.length; i++) ledEnergy[i] = 0f;
        // env[i] belongs to ALL[i].
        for (int i = 0; i < PIECE_COUNT; i++) {
            int bin = ledBin(ALL[i]);
            if (bin < 0 || env[i] <= 0.01f) continue;
            for (int j = 0; j < ledEnergy.length; j++) {
                float d = Math.abs(j - bin);
                // A triangular spread reaches two bars each side. A snare envelope of 0.9 at bar 8
                // gives bars 7 and 9 0.6, and bars 6 and 10 0.3.
                float w = 1f - d / 3f;
                if (w <= 0f) continue;
                float e = w * env[i];
                // Overlapping pieces take the maximum rather than the sum, so a bar never exceeds
                // the strongest piece near it.
                if (e > ledEnergy[j]) ledEnergy[j] = e;
            }
        }
        for (int i = 0; i < ledEnergy.length; i++) {
            // Bars grow from 8 to 86 units up from y 222. Hue steps 11 degrees per bar from 190
            // and wraps, so bar 25 lands at 105.
            float h = 8f + clamp01(ledEnergy[i]) * 78f;
            hsv[0] = ((190 + i * 11) % 360); hsv[1] = 0.75f; hsv[2] = 1f;
            int col = Color.HSVToColor(hsv);
            float x = 110 + i * 30f;
            rect.set(x, 222 - h, x + 24, 222);
            c.drawRoundRect(rect, 5, 5, fillPaint(col));
        }
    }

    private void drawHalo(Canvas c, int k) {
        // Halo alpha runs from 40 to 150 with level, fading to clear at radius 380.
        int a = (int) (40f + 110f * level);
        fill.setStyle(Paint.Style.FILL);
        fill.setShader(new RadialGradient(500, 430, 380, withAlpha(ACCENT[k], a), withAlpha(ACCENT[k], 0), Shader.TileMode.CLAMP));
        c.drawCircle(500, 430, 380, fill);
        fill.setShader(null);
    }

    /**
     * The rotation is a damped sine, in degrees. It reaches up to 9 times volume, decays with tau
     * 300 and is skipped after 2 s; at 0.05 rad per ms it swings about every 126 ms. save and
     * restore keep the rotation from affecting later drawing.
     */
    private void drawCymbal(Canvas c, float cx, float cy, float rx, float ry, float glow, float ds, float vol, int k, boolean stand) {
        if (stand) {
            c.drawLine(cx, cy, cx, 800, strokePaint(0xFF9CA3AF, 7f));
            c.drawLine(cx, 790, cx - 60, 815, strokePaint(0xFF9CA3AF, 6f));
            c.drawLine(cx, 790, cx + 60, 815, strokePaint(0xFF9CA3AF, 6f));
        }
        float rot = 0f;
        if (ds < 2000f) rot = (float) Math.sin(ds * 0.05) * (float) Math.exp(-ds / 300f) * vol * 9f;
        c.save(); c.rotate(rot, cx, cy);
        rect.set(cx - rx, cy - ry, cx + rx, cy + ry);
        c.drawOval(rect, fillPaint(shade(CYMBAL[k], 0.78f)));
        rect.set(cx - rx * 0.86f, cy - ry * 0.80f, cx + rx * 0.86f, cy + ry * 0.70f);
        c.drawOval(rect, fillPaint(CYMBAL[k]));
        rect.set(cx - rx * 0.55f, cy - ry * 0.55f, cx + rx * 0.55f, cy + ry * 0.45f);
        c.drawOval(rect, strokePaint(withAlpha(0xFFFFFFFF, 60), 2f));
        rect.set(cx - rx * 0.2f, cy - ry * 0.75f, cx + rx * 0.2f, cy + ry * 0.45f);
        c.drawOval(rect, fillPaint(shade(CYMBAL[k], 1.25f)));
        // The white overlay alpha is 150 times glow.
        if (glow > 0.02f) {
            rect.set(cx - rx, cy - ry, cx + rx, cy + ry);
            c.drawOval(rect, fillPaint(withAlpha(0xFFFFFFFF, (int) (150f * glow))));
        }
        c.restore();
    }

    private void drawCymbals(Canvas c, long now, int k) {
        DrumPiece[] cs = { DrumPiece.CRASH_1, DrumPiece.CRASH_2, DrumPiece.RIDE };
        // Radii for crash 1, crash 2 and ride; the vertical radius is 0.17 of each, which flattens
        // the cymbal into a side view.
        float[] rs = { 105f, 112f, 118f };
        for (int i = 0; i < cs.length; i++) {
            DrumPiece p = cs[i];
            drawCymbal(c, posX(p), posY(p), rs[i], rs[i] * 0.17f, pulse(p, now, 90f), since(p, now), lastVol[p.ordinal()], k, true);
        }
        // openAmt is 1 while the open window lasts, then falls to 0 over 100 ms. For an open hit
        // at 1000 it stays raised until 1420, and at 1470 openAmt is 0.5 and the top hat sits at
        // 520.
        float openAmt = now < hatOpenUntil ? 1f : clamp01(1f - (now - hatOpenUntil) / 100f);
        float hatY = 535f - (4f + openAmt * 22f);
        c.drawLine(190, 540, 190, 800, strokePaint(0xFF9CA3AF, 7f));
        c.drawLine(190, 790, 130, 815, strokePaint(0xFF9CA3AF, 6f));
        c.drawLine(190, 790, 250, 815, strokePaint(0xFF9CA3AF, 6f));
        // The bottom hat never glows or wobbles, because glow and volume are 0 and ds is 9999.
        drawCymbal(c, 190, 535, 82, 13, 0f, 9999, 0f, k, false);
        float hds = Math.min(since(DrumPiece.HIHAT_CLOSED, now), since(DrumPiece.HIHAT_OPEN, now));
        // The top hat reacts to whichever hat hit was more recent, at 60% of the louder stored
        // volume.
        drawCymbal(c, 190, hatY, 82, 13, Math.max(pulse(DrumPiece.HIHAT_CLOSED, now, 80f), pulse(DrumPiece.HIHAT_OPEN, now, 120f)), hds, Math.max(lastVol[DrumPiece.HIHAT_CLOSED.ordinal()], lastVol[DrumPiece.HIHAT_OPEN.ordinal()]) * 0.6f, k, false);
    }

    /**
     * Knees rise 6 and feet drop 14 as the pedals are pressed. The waist follows 0.3 of the sway,
     * the torso top all of it and the head 1.4 times, so the body leans. The head also drops 1.5
     * times the bounce.
     */
    private void drawDrummer(Canvas c, long now, int k, float sway, float bounce, float kick, float hi) {
        rect.set(420, 590, 580, 624); c.drawOval(rect, fillPaint(0xFF111827)); c.drawOval(rect, strokePaint(withAlpha(ACCENT[k], 160), 3f));
        int boot = 0xFF1E293B; float lhy = 672f - 6f * hi, rhy = 672f - 6f * kick;
        c.drawLine(468 + sway * 0.3f, 598, 398, lhy, strokePaint(boot, 50f)); c.drawLine(398, lhy, 388, 770 + 14f * hi, strokePaint(boot, 42f));
        c.drawLine(532 + sway * 0.3f, 598, 602, rhy, strokePaint(boot, 50f)); c.drawLine(602, rhy, 612, 770 + 14f * kick, strokePaint(boot, 42f));
        float torsoTop = 415f + bounce;
        path.reset(); path.moveTo(445 + sway - 8, torsoTop - 8); path.lineTo(555 + sway + 8, torsoTop - 8);
        path.lineTo(535 + sway * 0.3f, 600); path.lineTo(465 + sway * 0.3f, 600); path.close();
        c.drawPath(path, fillPaint(ACCENT[k]));
        c.drawLine(500 + sway * 0.8f, torsoTop + 10, 500 + sway * 0.3f, 590, strokePaint(withAlpha(0xFFFFFFFF, 70), 8f));
        float hx = 500 + sway * 1.4f, hy = 338f + bounce * 1.5f;
        c.drawLine(500 + sway, torsoTop - 6, hx, hy + 30, strokePaint(SKIN, 30f));
        c.drawCircle(hx - 50, hy + 4, 10, fillPaint(shade(SKIN, 0.92f))); c.drawCircle(hx + 50, hy + 4, 10, fillPaint(shade(SKIN, 0.92f)));
        c.drawCircle(hx, hy, 50, fillPaint(SKIN));
        for (int i = 0; i < 5; i++) {
            float bx = hx - 40 + i * 20f;
            // Hair spikes are tallest in the middle (i=2) and 9 units shorter per step out; bounce
            // also shortens them a little.
            path.reset(); path.moveTo(bx - 12, hy - 40); path.lineTo(bx + 1, hy - 86 + Math.abs(i - 2) * 9f - bounce * 0.5f); path.lineTo(bx + 14, hy - 40); path.close();
            c.drawPath(path, fillPaint(0xFF1F1B24));
        }
        rect.set(hx - 50, hy - 50, hx + 50, hy + 50); c.drawArc(rect, 200, 140, false, fillPaint(0xFF1F1B24));
        path.reset(); path.moveTo(hx - 40, hy - 30); path.lineTo(hx + 40, hy - 30); path.lineTo(hx + 47.5f, hy - 16); path.lineTo(hx - 47.5f, hy - 16); path.close();
        c.drawPath(path, fillPaint(ACCENT2[k]));
        rect.set(hx - 40, hy - 4, hx - 4, hy + 18); c.drawRoundRect(rect, 7, 7, fillPaint(0xFF0B0B10));
        rect.set(hx + 4, hy - 4, hx + 40, hy + 18); c.drawRoundRect(rect, 7, 7, fillPaint(0xFF0B0B10));
        c.drawLine(hx - 6, hy + 2, hx + 6, hy + 2, strokePaint(0xFF0B0B10, 4f));
        c.drawLine(hx - 34, hy, hx - 22, hy + 10, strokePaint(withAlpha(0xFFFFFFFF, 120), 3f));
        c.drawLine(hx + 10, hy, hx + 22, hy + 10, strokePaint(withAlpha(0xFFFFFFFF, 120), 3f));
        float ha = Math.max(pulse(DrumPiece.CRASH_1, now, 160f), Math.max(pulse(DrumPiece.CRASH_2, now, 160f), pulse(DrumPiece.SNARE, now, 100f)));
        // A crash or snare pulse above 0.35 opens the mouth into an oval that gets taller with the
        // pulse; otherwise a smile arc is drawn.
        if (ha > 0.35f) {
            rect.set(hx - 11, hy + 26, hx + 11, hy + 26 + 12 + ha * 8f); c.drawOval(rect, fillPaint(0xFF7F1D1D));
        } else {
            rect.set(hx - 18, hy + 18, hx + 18, hy + 38); c.drawArc(rect, 20, 140, false, strokePaint(0xFF7F1D1D, 4f));
        }
    }

    /**
     * The hand is placed one stick length back from the tip. It is kept between 190.4 and 274
     * units from the shoulder, and the elbow is solved from the two arm lengths. If the hand has
     * to move, the tip moves with it, so the drawn tip can differ from computeTip's.
     */
    private void drawArm(Canvas c, int limb, long now, int k, float sway, float bounce) {
        float sx = ((limb == 0) ? 445f : 555f) + sway, sy = 415f + bounce;
        computeTip(limb, now, tipBuf[limb]);
        float headX = tipBuf[limb][0], headY = tipBuf[limb][1];
        // Stick direction guess: the sideways part follows the tip's offset from the shoulder,
        // capped at 0.82, and the downward part is fixed at 0.45. The vector is not normalised, so
        // the hand sits 67.5 units above the tip.
        float udx = clampf((headX - sx) / 120f, -1f, 1f) * 0.82f, udy = 0.45f;
        // hand sits one stick length back from the tip
        float wx = headX - STICK * udx, wy = headY - STICK * udy;
        float ewx = wx - sx, ewy = wy - sy, ewd = (float) Math.sqrt(ewx * ewx + ewy * ewy);
        // 274 is just under the 280-unit full arm, and 190.4 is 68% of it; keeping the hand in
        // this band leaves the elbow visibly bent.
        float reach = 274f;
        if (ewd > 274f) {
            // too far: pull the hand in and move the tip along with it
            wx = sx + ewx / ewd * 274f; wy = sy + ewy / ewd * 274f;
            ewy = wy - sy; ewx = wx - sx;
            headY = wy + STICK * udy; headX = wx + STICK * udx;
        } else if (ewd < 190.40001f) {
            // too close: push the hand out and keep the stick within reach of the tip
            float vx = ewd > 1f ? ewx / ewd : (limb == 0 ? -0.5f : 0.5f), vy = ewd > 1f ? ewy / ewd : 0.85f, vl = (float) Math.sqrt(vx * vx + vy * vy);
            wx = sx + vx / vl * 190.40001f; wy = sy + vy / vl * 190.40001f;
            ewx = wx - sx; ewy = wy - sy;
            float dx = headX - wx, dy = headY - wy, dl = (float) Math.sqrt(dx * dx + dy * dy);
            // After the push the tip is kept within 1.25 stick lengths, 187.5 units, of the hand.
            if (dl > STICK * 1.25f) { headY = wy + dy / dl * STICK * 1.25f; headX = wx + dx / dl * STICK * 1.25f; }
            reach = 190.40001f;
        } else {
            reach = ewd;
        }
        // The stick is then redrawn along the true hand-to-tip line whenever that line is longer
        // than 1 unit.
        float hx = headX - wx, hy = headY - wy, hl = (float) Math.sqrt(hx * hx + hy * hy); if (hl > 1f) { udy = hy / hl; udx = hx / hl; }
        // two-bone solve for the elbow between shoulder and hand
        float Dd = Math.max(reach, 0.001f), D = Math.max(Dd, 40f), ux = ewx / Dd, uy = ewy / Dd;
        // a is the distance along shoulder-to-hand to the elbow's foot point, and hh is its offset
        // from that line. With D=200, a = (18225 - 21025 + 40000)/400 = 93 and hh is about 97.9.
        float a = (ARM_U * ARM_U - ARM_F * ARM_F + D * D) / (2f * D), hh = (float) Math.sqrt(Math.max(0f, ARM_U * ARM_U - a * a));
        float mx = sx + a * ux, my = sy + a * uy, px = -uy, py = ux;
        float eAx = mx + hh * px, eAy = my + hh * py, eBx = mx - hh * px, eBy = my - hh * py;
        float ex, ey;
        // Of the two mirror-image elbows, the one further out to its own side is picked (left for
        // limb 0), with a 0.6 weight favouring the lower one.
        float sign = (limb == 0) ? -1f : 1f, score = sign * (eAx - sx) + 0.6f * eAy;
        if (score >= sign * (eBx - sx) + 0.6f * eBy) { ex = eAx; ey = eAy; } else { ex = eBx; ey = eBy; }
        int arm = shade(SKIN, 0.62f);
        // forearm from elbow to wrist
        c.drawLine(ex, ey, wx, wy, strokePaint(arm, 30f));
        c.drawLine(ex, ey, wx, wy, strokePaint(SKIN, 25f));
        // The upper arm is drawn after the forearm so it covers the joint; each part is a darker
        // wide stroke under a narrower skin stroke, which gives an outline.
        c.drawLine(sx, sy, ex, ey, strokePaint(arm, 38f)); c.drawLine(sx, sy, ex, ey, strokePaint(SKIN, 33f));
        float shx = sx + (ex - sx) * 0.5f, shy = sy + (ey - sy) * 0.5f;
        c.drawLine(sx, sy, shx, shy, strokePaint(shade(ACCENT[k], 0.7f), 42f)); c.drawLine(sx, sy, shx, shy, strokePaint(ACCENT[k], 37f));
        c.drawCircle(sx, sy, 24, fillPaint(ACCENT[k]));
        c.drawCircle(ex, ey, 16, fillPaint(SKIN));
        c.drawCircle(wx + (ex - wx) * 0.22f, wy + (ey - wy) * 0.22f, 15, fillPaint(ACCENT2[k]));
        // The stick starts 40 units behind the hand, so its butt shows past the fist.
        c.drawLine(wx - udx * 40, wy - udy * 40, headX, headY, strokePaint(0xFFEBC48A, 9f));
        c.drawCircle(headX, headY, 6, fillPaint(0xFFFFFFFF));
        c.drawCircle(wx, wy, 16, fillPaint(SKIN));
        c.drawCircle(wx, wy, 16, strokePaint(arm, 2.5f));
        Ev e = cur[limb];
        // For 90 ms after the current stroke's hit time, a white burst at the tip shrinks from
        // radius 26 to 10 and fades out from alpha 200.
        if (e != null) { float ds = now - e.t; if (ds >= 0 && ds < 90f) c.drawCircle(headX, headY, 10f + 16f * (1f - ds / 90f), fillPaint(withAlpha(0xFFFFFFFF, (int) ((1f - ds / 90f) * 200f)))); }
    }

    /**
     * top is the y of the head's centre and h the shell depth. The hit flash grows from 55% to 95%
     * of the head as the pulse decays, and its alpha falls from 170.
     */
    private void drawDrum(Canvas c, DrumPiece p, long now, int k, float cx, float top, float hw, float ry, float h) {
        float amt = pulse(p, now, 130f);
        int shell = SHELL[k];
        rect.set(cx - hw, top, cx + hw, top + h); c.drawRect(rect, fillPaint(shell));
        rect.set(cx - hw, top + h - ry, cx + hw, top + h + ry); c.drawOval(rect, fillPaint(shade(shell, 0.8f)));
        rect.set(cx - hw * 0.75f, top, cx - hw * 0.45f, top + h); c.drawRect(rect, fillPaint(withAlpha(0xFFFFFFFF, 40)));
        for (int i = -1; i <= 1; i++) { rect.set(cx + i * hw * 0.62f - 4, top + 0.25f * h, cx + i * hw * 0.62f + 4, top + 0.75f * h); c.drawRect(rect, fillPaint(CHROME)); }
        rect.set(cx - hw, top - ry, cx + hw, top + ry); c.drawOval(rect, fillPaint(HEAD[k]));
        if (amt > 0.02f) { float m = 0.55f + 0.4f * (1f - amt); rect.set(cx - hw * m, top - ry * m, cx + hw * m, top + ry * m); c.drawOval(rect, fillPaint(withAlpha(ACCENT[k], (int) (amt * 170f)))); }
        // The rim takes the accent colour for kit ordinal 3 and chrome otherwise.
        rect.set(cx - hw, top - ry, cx + hw, top + ry); c.drawOval(rect, strokePaint(k == 3 ? ACCENT[k] : CHROME, 5f));
    }

    private void drawKitFront(Canvas c, long now, int k, float kickA, float hiA) {
        c.drawLine(420, 545, 470, 650, strokePaint(0xFF9CA3AF, 6f)); c.drawLine(580, 545, 530, 650, strokePaint(0xFF9CA3AF, 6f));
        c.drawLine(330, 640, 305, 800, strokePaint(0xFF9CA3AF, 6f)); c.drawLine(470, 640, 495, 800, strokePaint(0xFF9CA3AF, 6f));
        c.drawLine(330, 806, 190, 800, strokePaint(0xFF9CA3AF, 5f));
        rect.set(335, 800, 430, 814); c.drawRoundRect(rect, 6, 6, fillPaint(0xFF111827)); rect.set(570, 800, 665, 814); c.drawRoundRect(rect, 6, 6, fillPaint(0xFF111827));
        // Shoes drop up to 14 units with the pedal press, matching the feet in drawDrummer.
        drawShoe(c, 388, 786 + 14f * hiA, k); drawShoe(c, 612, 786 + 14f * kickA, k);
        float ba = pulse(DrumPiece.KICK, now, 140f);
        c.drawCircle(500, 745, 108, fillPaint(SHELL[k])); c.drawCircle(500, 745, 108, strokePaint(CHROME, 7f));
        // The bass head shrinks by up to 3% on a kick pulse.
        c.drawCircle(500, 745, 90f * (1f - 0.03f * ba), fillPaint(HEAD[k]));
        if (ba > 0.02f) { float m = 0.6f + 0.4f * (1f - ba); c.drawCircle(500, 745, 80f * m, fillPaint(withAlpha(ACCENT[k], (int) (ba * 150f)))); }
        txt.setTextAlign(Paint.Align.CENTER); txt.setTextSize(58f); txt.setShadowLayer(0, 0, 0, 0);
        // Kit ordinal 3 has a dark head colour, so the logo uses the accent there; on the other
        // kits it is drawn dark.
        txt.setColor(k == 3 ? ACCENT[k] : 0xFF1F2937);
        c.drawText("808", 500, 745 + 20f, txt);
        // Eight lugs are placed every 45 degrees on a radius of 100.
        for (int i = 0; i < 8; i++) { double aa = (i * Math.PI) / 4.0; c.drawCircle(500 + (float) Math.cos(aa) * 100f, 745 + (float) Math.sin(aa) * 100f, 4.5f, fillPaint(CHROME)); }
        c.drawLine(780 - 70, 618 + 95, 780 - 80, 800, strokePaint(0xFF9CA3AF, 6f)); c.drawLine(780 + 70, 618 + 95, 780 + 80, 800, strokePaint(0xFF9CA3AF, 6f));
        c.drawLine(780, 618 + 110, 780, 805, strokePaint(0xFF9CA3AF, 6f));
        drawDrum(c, DrumPiece.TOM_FLOOR, now, k, 780, 618, 90, 27, 110);
        drawDrum(c, DrumPiece.SNARE, now, k, 395, 572, 82, 24, 52);
        drawDrum(c, DrumPiece.TOM_HIGH, now, k, 420, 478, 62, 19, 70);
        drawDrum(c, DrumPiece.TOM_MID, now, k, 580, 478, 62, 19, 70);
        // The cowbell drops up to 3 units on a hit and stays bright while its pulse is above 0.1.
        float cba = pulse(DrumPiece.COWBELL, now, 120f), cy = 548f + 3f * cba;
        c.drawLine(680, cy + 40, 640, 640, strokePaint(0xFF9CA3AF, 5f));
        path.reset(); path.moveTo(680 - 20, cy); path.lineTo(680 + 20, cy); path.lineTo(680 + 28, cy + 46); path.lineTo(680 - 28, cy + 46); path.close();
        c.drawPath(path, fillPaint(cba > 0.1f ? 0xFFF59E0B : 0xFFB45309));
        c.drawRect(680 - 24, cy + 36, 680 + 24, cy + 46, fillPaint(0xFF1F1308));
    }

    private void drawShoe(Canvas c, float cx, float y, int k) {
        rect.set(cx - 38, y - 12, cx + 38, y + 14); c.drawRoundRect(rect, 12, 12, fillPaint(0xFFF8FAFC));
        rect.set(cx - 38, y + 8, cx + 38, y + 16); c.drawRoundRect(rect, 4, 4, fillPaint(0xFF334155));
        c.drawLine(cx - 20, y - 2, cx + 20, y - 2, strokePaint(ACCENT[k], 5f));
    }

    /**
     * Each playable piece hit in the last 420 ms gets a ring. Its alpha is 170 times the remaining
     * fraction and the hit volume.
     */
    private void drawRings(Canvas c, long now) {
        for (int i = 0; i < PIECE_COUNT; i++) {
            DrumPiece p = ALL[i];
            if (!isPlayable(p)) continue;
            float ds = since(p, now);
            if (ds > 420f) continue;
            float a = 1f - ds / 420f, radius = 20f, px = posX(p), py = posY(p);
            // The kick ring starts at the bass drum's rim and the pedal ring at the left shoe,
            // instead of at the default 500,700.
            if (p == DrumPiece.KICK) { px = 500; py = 745; radius = 108; }
            else if (p == DrumPiece.HIHAT_PEDAL) { px = 388; py = 800; }
            // rings grow 0.22 px per ms, about 92 px by the 420 ms cutoff; lastVol[i] follows ALL's
            // order.
            c.drawCircle(px, py, radius + ds * 0.22f, strokePaint(withAlpha(p.getAccentColor(), (int) (170f * a * lastVol[i])), 5f));
        }
    }

    private void drawFlash(Canvas c, long now) {
        // A full-screen white wash comes from crash hits (tau 60) or the ride at half strength
        // (tau 40), with alpha up to 34.
        float fa = Math.max(pulse(DrumPiece.CRASH_1, now, 60f), Math.max(pulse(DrumPiece.CRASH_2, now, 60f), pulse(DrumPiece.RIDE, now, 40f) * 0.5f));
        if (fa > 0.03f) { rect.set(0, 0, W, H); c.drawRect(rect, fillPaint(withAlpha(0xFFFFFFFF, (int) (fa * 34f)))); }
    }
}
