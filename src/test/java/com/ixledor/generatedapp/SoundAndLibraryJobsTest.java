/*
 * Exercises sound settings, the pad layout, the saved-beat library, exports, movie making and the
 * AI panel through the running app, with the same inherited helpers as the play tests. Several
 * tests call start() again to show that a setting was stored. Results are read from engine(),
 * sequencer(), BeatManager, files in the app's files directory, dialogs and toasts. Sound checks
 * rely on the audio byte count, which rises when a sound plays and rises further when a longer
 * tail follows it.
 */
package com.ixledor.generatedapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The jobs of sounds, effects, pads, the beat library, exports and AI, each tried through the running app. */
public class SoundAndLibraryJobsTest extends AppTestBase {

    /**
     * The kit label cycles ROCK → JAZZ. In the SOUNDS dialog, SYNTH sets the kick's style (shown
     * as "Kick [SYNTH]"), and the neutral button returns the kick to the kit's JAZZ style.
     */
    @Test
    public void kitAndSoundsSetThePadStyles() throws Exception {
        start();
        click("KIT: ROCK");
        assertNotNull(text("KIT: JAZZ"));
        assertEquals(KitSoundStyle.JAZZ, engine().getPadStyle(DrumPiece.RIDE));
        click("🎨 SOUNDS");
        click("SYNTH");
        assertEquals(KitSoundStyle.SYNTH, engine().getPadStyle(DrumPiece.KICK));
        assertNotNull(text("Kick [SYNTH]"));
        waitFor("the kick's new sound", () -> audioBytes.get() > 0);
        clickDialogButton(AlertDialog.BUTTON_NEUTRAL);
        assertEquals(KitSoundStyle.JAZZ, engine().getPadStyle(DrumPiece.KICK));
    }

    @Test
    public void reverbDelayTapAndFxMixAreHeardOnThePads() throws Exception {
        start();
        long roomBytes = padBytes();
        // While a reverb is being built, the button reads "REV: ..." and is disabled. The mode
        // steps ROOM → STUDIO → GATED 80S → OFF, and each click waits for the next label.
        click("REV: ROOM");
        assertFalse(text("REV: ...").isEnabled());
        waitFor("the studio reverb", () -> text("REV: STUDIO") != null && text("REV: STUDIO").isEnabled());
        click("REV: STUDIO");
        waitFor("the gated reverb", () -> text("REV: GATED 80S") != null);
        click("REV: GATED 80S");
        waitFor("reverb off", () -> text("REV: OFF") != null);
        // With reverb off the kick writes fewer bytes than with the room, because no tail follows
        // it.
        assertTrue("the room's tail lengthens the pad sound", padBytes() < roomBytes);

        click("DLY: OFF");
        assertEquals(DelayMode.EIGHTH, engine().getDelayMode());
        click("⏱ TAP DLY");
        advance(500);
        // Taps 500 ms apart give 60000 / 500 = 120 BPM.
        click("⏱ TAP DLY");
        assertNotNull(text("DLY: TAP 120BPM"));
        assertEquals(500, engine().getDelayTapIntervalMs(), 5);

        click("🎛 FX MIX");
        // The Reverb Wet slider is the fourth child of the row that holds its label.
        SeekBar reverbWet = (SeekBar) ((android.view.ViewGroup) text("Reverb Wet").getParent())
                .getChildAt(3);
        slide(reverbWet, 10);
        assertEquals(0.10f, engine().getReverbWet(), 0.001f);
        assertNotNull(text("Reverb Wet: 10%"));
    }

    /** Bytes the mixer writes for one kick. */
    private long padBytes() throws Exception {
        long before = audioBytes.get();
        tapPad(10);
        waitFor("the kick", () -> audioBytes.get() > before);
        Thread.sleep(300);
        return audioBytes.get() - before;
    }

    @Test
    public void mixerSetsPadVolumesAndResetsThem() throws Exception {
        start();
        click("🔊 MIXER");
        // The first SeekBar in the mixer dialog is the kick's; a value of 30 on it means a volume
        // of 0.30.
        slide(find(SeekBar.class), 30);
        assertEquals(0.30f, engine().getPadVolume(DrumPiece.KICK), 0.001f);
        assertNotNull(text("Kick (Bass Drum): 30%"));
        click("TEST");
        waitFor("the kick at 30%", () -> audioBytes.get() > 0);
        clickDialogButton(AlertDialog.BUTTON_NEUTRAL);
        assertEquals(1f, engine().getPadVolume(DrumPiece.KICK), 0f);
    }

    /**
     * In MOVE mode, tapping pad 0 then pad 10 swaps those two pads, and a drag from column 1 to
     * column 2 of the top row swaps those two. The default pads 0, 1, 2 are CRASH_1, CRASH_2, RIDE
     * and pad 10 is KICK, so the new top row is KICK, RIDE, CRASH_2. A long press on MOVE restores
     * the default.
     */
    @Test
    public void movedPadsStayMovedAfterRestartUntilALongPress() throws Exception {
        start();
        click("⇄ MOVE");
        tapPad(0);
        tapPad(10);
        DrumKitView pads = find(DrumKitView.class);
        float w = pads.getWidth() / 3f, h = pads.getHeight() / 4f;
        touch(pads, MotionEvent.ACTION_DOWN, 1.5f * w, 0.5f * h);
        touch(pads, MotionEvent.ACTION_UP, 2.5f * w, 0.5f * h);
        assertNotNull(text("PAD ORDER UPDATED & SAVED"));
        click("✓ LOCK");

        start();
        assertEquals(List.of(DrumPiece.KICK, DrumPiece.RIDE, DrumPiece.CRASH_2), recordPads(0, 1, 2));
        text("⇄ MOVE").performLongClick();
        idle();
        assertEquals(List.of(DrumPiece.CRASH_1, DrumPiece.CRASH_2, DrumPiece.RIDE), recordPads(0, 1, 2));
    }

    /**
     * Records the given pads 200 ms apart into an emptied sequencer and returns the recorded
     * pieces, which shows what each pad plays. The assertions rely on the hits coming back in tap
     * order.
     */
    private List<DrumPiece> recordPads(int... pads) throws Exception {
        DrumSequencer seq = sequencer();
        seq.clearAll();
        seq.startRecord(false);
        for (int pad : pads) {
            advance(200);
            tapPad(pad);
        }
        seq.stop();
        List<DrumPiece> pieces = new java.util.ArrayList<>();
        for (RecordedHit hit : seq.getRecordedHits()) pieces.add(hit.getPiece());
        return pieces;
    }

    @Test
    public void saveNamesTheBeatAndBlankGivesUntitled() throws Exception {
        start();
        sequencer().setStep(DrumPiece.KICK, 0, 1f);
        click("💾 SAVE");
        // A name made only of spaces is saved as "Untitled Beat".
        find(EditText.class).setText("   ");
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        SavedBeat saved = BeatManager.getInstance(activity).getSavedBeats().get(0);
        assertEquals("Untitled Beat", saved.getName());
        assertEquals(1, saved.getHits().size());
        String json = new String(Files.readAllBytes(new File(activity.getFilesDir(), "saved_beats.json").toPath()),
                StandardCharsets.UTF_8);
        assertTrue(json.contains("\"name\":\"Untitled Beat\""));

        // A file that can't be written: the save says so.
        File file = new File(activity.getFilesDir(), "saved_beats.json");
        // Replacing the beats file with a directory of the same name makes the next write fail,
        // and that failure must produce the error toast.
        assertTrue(file.delete() && file.mkdir());
        click("💾 SAVE");
        find(EditText.class).setText("Groove");
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Beat \"Groove\" could not be saved!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loadWarnsBeforeLosingUnsavedWorkAndDeletedPresetsStayDeleted() throws Exception {
        start();
        // Setting one step makes the work unsaved, so LOAD first asks in a warning dialog.
        // Confirming loads the preset, which has 26 hits at 112 BPM.
        sequencer().setStep(DrumPiece.KICK, 0, 1f);
        click("📁 BEATS");
        assertNotNull(text("[ROCK] Stadium Stomp"));
        click("LOAD");
        assertEquals("\u26A0 UNSAVED WORK", shadowOf(dialog()).getTitle().toString());
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals(26, sequencer().getHitCount());
        assertEquals(112, sequencer().getBpm());

        click("📁 BEATS");
        // DEL removes "Miami 1984 Electro"; after a restart its id is still absent and 8 beats
        // remain, so the deletion was stored.
        click("DEL");
        assertNull(text("Miami 1984 Electro"));
        start();
        for (SavedBeat beat : BeatManager.getInstance(activity).getSavedBeats()) {
            assertFalse(beat.getId().equals("preset_electro_80s"));
        }
        assertEquals(8, BeatManager.getInstance(activity).getSavedBeats().size());
    }

    @Test
    public void audioExportSavesToDownloadsAndOffersShare() throws Exception {
        start();
        click("📁 BEATS");
        click("⬇ WAV");
        waitFor("the export", () -> "✓ DOWNLOAD COMPLETE".equals(String.valueOf(shadowOf(dialog()).getTitle())));
        assertTrue(shadowOf(dialog()).getMessage().toString()
                .startsWith("Audio file saved to:\nDownloads/Pocket808/Miami_1984_Electro_112BPM_loop.wav"));
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        // Confirming the dialog starts a chooser whose inner intent shares the file, which is read
        // back through the content resolver.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        byte[] wav;
        try (java.io.InputStream in = activity.getContentResolver().openInputStream(share.getParcelableExtra(Intent.EXTRA_STREAM))) {
            wav = in.readAllBytes();
        }
        assertEquals("RIFF", new String(wav, 0, 4, StandardCharsets.US_ASCII));
        // 44 header bytes plus 10 s × 44100 frames × 4 bytes (2 channels of 16 bits) comes to
        // 1,764,044 bytes.
        assertTrue("at least 10 s of stereo sound", wav.length > 44 + 10 * 44100 * 4);

        click("📁 BEATS");
        click("⬇ DOWNLOAD CURRENT BEAT (MP3)");
        // Robolectric offers no MP3 encoder, so the current beat falls back to M4A.
        waitFor("the second export", () -> shadowOf(dialog()).getMessage() != null
                && shadowOf(dialog()).getMessage().toString().contains("My_80s_Groove_110BPM_loop.m4a")
                && shadowOf(dialog()).getMessage().toString().contains("no MP3 encoder"));
    }

    @Test
    public void movieShowsProgressAndCanBeCancelled() throws Exception {
        // With no hits, MOVIE only shows a message; once a step is set it opens the progress
        // dialog, whose negative button cancels.
        start();
        click("🎬 MOVIE");
        assertNotNull(text("NOTHING TO FILM YET"));
        sequencer().setStep(DrumPiece.KICK, 0, 1f);
        click("🎬 MOVIE");
        assertEquals("\uD83C\uDFAC MAKING YOUR MOVIE", shadowOf(dialog()).getTitle().toString());
        clickDialogButton(AlertDialog.BUTTON_NEGATIVE);
        waitFor("the cancelled movie", () -> text("MOVIE CANCELLED") != null);
    }

    @Test
    public void aiBeatEndsInTheBrokerMissingMessage() throws Exception {
        start();
        click("✨ AI BEAT");
        click("ENABLE AI");
        assertNotNull(text("\u26A0 Could not open IxleDor for approval: Install the matching official IxleDor app first."));
        find(EditText.class).setText("funky groove");
        click("\u2728 CREATE NEW");
        assertNotNull(text("\u26A0 Tap ENABLE AI first"));

        // The broker's approval comes back through MainActivity.onActivityResult.
        java.lang.reflect.Method result = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
        result.setAccessible(true);
        result.invoke(activity, 7301, Activity.RESULT_OK, null);
        idle();
        assertNotNull(text("AI access: approved"));
        click("\u2728 CREATE NEW");
        waitFor("the broker check", () -> text("\u26A0 Install the matching official IxleDor app first.") != null);
        // The prompt text is still there after the failed broker check.
        assertEquals("funky groove", find(EditText.class).getText().toString());
    }
}
