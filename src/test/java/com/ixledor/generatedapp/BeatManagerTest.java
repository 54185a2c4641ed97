/*
 * Tests how BeatManager keeps beats in saved_beats.json in the app's files dir. reload() clears
 * the singleton through reflection so the next getInstance reads the file afresh, as after a
 * restart. Tests reload between steps, so they check what reached the file rather than what stayed
 * in memory. The tests cover the first run's nine beats, save order, deletions that outlive the
 * file, and the fallback for an unreadable file.
 */
package com.ixledor.generatedapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Storing beats in saved_beats.json and keeping deleted presets deleted. */
@RunWith(RobolectricTestRunner.class)
public class BeatManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** A new BeatManager, as after a restart, reading what the file holds. */
    private BeatManager reload() throws Exception {
        Field f = BeatManager.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        return BeatManager.getInstance(context);
    }

    private static List<String> ids(BeatManager manager) {
        List<String> ids = new ArrayList<>();
        for (SavedBeat beat : manager.getSavedBeats()) ids.add(beat.getId());
        return ids;
    }

    @Test
    public void firstRunStoresDefaultAndPresetsThatReloadIntact() throws Exception {
        BeatManager manager = reload();
        // A first run gives nine beats, with the electro preset first and Midnight Swing fourth.
        assertEquals(9, manager.getSavedBeats().size());
        assertEquals("preset_electro_80s", ids(manager).get(0));
        SavedBeat swing = manager.getSavedBeats().get(3);
        assertEquals("Midnight Swing", swing.getName());
        // Triplet steps at 126 BPM are 158.7 ms apart; the second ride hit is step 3.
        assertEquals(476, swing.getHits().get(1).getTimestampMs());

        // A fresh reload must bring back the kit, the description, and every hit's piece, time,
        // pass and volume unchanged.
        SavedBeat reloaded = reload().getSavedBeats().get(3);
        assertEquals("JAZZ", reloaded.getKitStyle());
        assertEquals(swing.getDescription(), reloaded.getDescription());
        assertEquals(swing.getHits().size(), reloaded.getHits().size());
        for (int i = 0; i < swing.getHits().size(); i++) {
            RecordedHit a = swing.getHits().get(i), b = reloaded.getHits().get(i);
            // Joining the four fields into one string makes a failure show every field of the hit
            // that differs.
            assertEquals(a.getPiece() + "@" + a.getTimestampMs() + "/" + a.getPassIndex() + "/" + a.getVolume(),
                    b.getPiece() + "@" + b.getTimestampMs() + "/" + b.getPassIndex() + "/" + b.getVolume());
        }
    }

    @Test
    public void savingReplacesByIdInPlaceAndPutsNewBeatsFirst() throws Exception {
        BeatManager manager = reload();
        List<RecordedHit> hits = List.of(new RecordedHit(DrumPiece.COWBELL, 250, 3, 0.45f));
        // A new id goes to the front. Saving an existing preset id replaces it where it stood, so
        // the renamed jazz preset, fourth before, is fifth once beat_1 is in front.
        manager.saveBeat(new SavedBeat("beat_1", "First", 1L, 90, 1, hits, "OFF", "TAP"));
        manager.saveBeat(new SavedBeat("preset_jazz_swing", "Renamed", 1L, 90, 1, hits, null, null));
        List<String> ids = ids(reload());
        assertEquals("beat_1", ids.get(0));
        assertEquals("preset_jazz_swing", ids.get(4));
        SavedBeat mine = reload().getSavedBeats().get(0);
        assertEquals("TAP", mine.getDelayMode());
        assertEquals(3, mine.getHits().get(0).getPassIndex());
        // The preset saved with a null reverb reads back as ROOM.
        assertEquals("ROOM", reload().getSavedBeats().get(4).getReverbMode());
    }

    @Test
    public void deletedPresetsStayDeletedButTheDefaultReturnsWithAMissingFile() throws Exception {
        BeatManager manager = reload();
        // deleteBeat returns true for an id that was present. After a reload both are gone,
        // leaving 7.
        assertTrue(manager.deleteBeat("preset_rock_stadium"));
        assertTrue(manager.deleteBeat("preset_electro_80s"));
        assertTrue(!ids(reload()).contains("preset_rock_stadium"));
        assertEquals(7, reload().getSavedBeats().size());
        // With the file gone, the electro default is stored again while rock stadium stays out, so
        // the record of deleted presets is kept apart from this file.
        new File(context.getFilesDir(), "saved_beats.json").delete();
        List<String> ids = ids(reload());
        assertEquals("preset_electro_80s", ids.get(0));
        assertTrue(!ids.contains("preset_rock_stadium"));
    }

    @Test
    public void anUnreadableFileFallsBackToTheDefaultAndPresets() throws Exception {
        // A truncated file makes the load fall back to all nine beats, and its bytes are kept as
        // saved_beats.json.bad.
        try (FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), "saved_beats.json"))) {
            out.write("[{\"id\":".getBytes());
        }
        assertEquals(9, reload().getSavedBeats().size());
        assertEquals("the unreadable file is kept", "[{\"id\":",
                new String(java.nio.file.Files.readAllBytes(new File(context.getFilesDir(), "saved_beats.json.bad").toPath())));
        try (FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), "saved_beats.json"))) {
            // A readable entry with gaps gets defaults: the name Untitled Beat, KICK for the
            // unknown piece GONG, and pass 1.
            out.write("[{\"id\":\"beat_x\",\"hits\":[{\"piece\":\"GONG\",\"timestampMs\":5}]}]".getBytes());
        }
        SavedBeat beat = reload().getSavedBeats().get(0);
        assertEquals("Untitled Beat", beat.getName());
        assertEquals(DrumPiece.KICK, beat.getHits().get(0).getPiece());
        assertEquals(1, beat.getHits().get(0).getPassIndex());
    }
}
