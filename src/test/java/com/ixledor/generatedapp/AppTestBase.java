package com.ixledor.generatedapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ixledor.app_import_e5687aa4b5d742a084e48780d49548f8.MainActivity;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowSystemClock;

/** Starts the app as Android would and drives it the way a person does: taps, dialogs, sliders. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public abstract class AppTestBase {
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected AppView app;
    /** Bytes the app has written to any AudioTrack. */
    protected final AtomicLong audioBytes = new AtomicLong();
    private final ShadowAudioTrack.OnAudioDataWrittenListener audioListener =
            (track, data, format) -> audioBytes.addAndGet(data.length);

    @Before
    public void listenToAudio() {
        // Frames come only as the clock moves on, so an animating view does not keep idle() busy forever.
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(1));
        ShadowAudioTrack.addAudioDataListener(audioListener);
    }

    @After
    public void stopApp() {
        if (controller != null) controller.pause().stop().destroy();
        ShadowAudioTrack.removeAudioDataListener(audioListener);
    }

    /** Starts the app as a new process would: singletons are made anew, stored files and settings stay. */
    protected void start() throws Exception {
        if (controller != null) controller.pause().stop().destroy();
        for (Class<?> c : new Class<?>[] {BeatManager.class, SoundEngine.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        controller = Robolectric.buildActivity(MainActivity.class).setup().visible();
        activity = controller.get();
        idle();
        app = find(activity.getWindow().getDecorView(), AppView.class);
    }

    protected SoundEngine engine() { return SoundEngine.getInstance(activity); }

    protected DrumSequencer sequencer() throws Exception {
        Field f = AppView.class.getDeclaredField("sequencer");
        f.setAccessible(true);
        return (DrumSequencer) f.get(app);
    }

    /** Runs one frame (which lays out and draws changed views) and all that is posted to the main thread. */
    protected static void idle() {
        ShadowSystemClock.advanceBy(Duration.ofMillis(1));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Moves the clock on, lets the sequencer's thread catch up, then runs what it posted. */
    protected static void advance(long ms) throws InterruptedException {
        ShadowSystemClock.advanceBy(Duration.ofMillis(ms));
        Thread.sleep(40);
        idle();
    }

    protected static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue("timed out waiting for " + what, done.getAsBoolean());
    }

    protected static AlertDialog dialog() { return ShadowAlertDialog.getLatestAlertDialog(); }

    /** The first view of the type, in the app's window or else in the latest dialog. */
    protected <T extends View> T find(Class<T> type) {
        T found = find(activity.getWindow().getDecorView(), type);
        return found != null || dialog() == null ? found : find(dialog().getWindow().getDecorView(), type);
    }

    protected static <T extends View> T find(View root, Class<T> type) {
        return find(root, type, view -> true);
    }

    /** The first shown view of the type that matches, depth first. */
    protected static <T extends View> T find(View root, Class<T> type, Predicate<T> match) {
        if (type.isInstance(root) && root.isShown() && match.test(type.cast(root))) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type, match);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The shown text view (buttons included) whose text starts with the prefix, in the latest dialog first. */
    protected TextView text(String prefix) {
        Predicate<TextView> match = view -> view.getText().toString().startsWith(prefix);
        TextView found = null;
        if (dialog() != null && dialog().isShowing()) found = find(dialog().getWindow().getDecorView(), TextView.class, match);
        return found != null ? found : find(activity.getWindow().getDecorView(), TextView.class, match);
    }

    protected void click(String label) {
        TextView view = text(label);
        assertTrue("no control labelled " + label, view != null && view.isEnabled());
        view.performClick();
        idle();
    }

    protected void clickDialogButton(int which) {
        dialog().getButton(which).performClick();
        idle();
    }

    /** Moves a slider as a finger would, so its listener hears fromUser = true. */
    protected static void slide(SeekBar bar, int progress) {
        bar.setProgress(progress);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, progress, true);
        idle();
    }

    /** Draws the view as the screen would show it. */
    protected static Bitmap render(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    protected static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(e);
        e.recycle();
        idle();
    }

    protected static void tap(View view, float x, float y) {
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        touch(view, MotionEvent.ACTION_UP, x, y);
    }

    /** Taps the pad at the given place of the default three-column layout. */
    protected void tapPad(int index) {
        DrumKitView pads = find(DrumKitView.class);
        tap(pads, (index % 3 + 0.5f) * pads.getWidth() / 3f, (index / 3 + 0.5f) * pads.getHeight() / 4f);
    }
}
