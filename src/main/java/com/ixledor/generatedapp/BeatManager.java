/*
 * Keeps the user's saved drum beats in a JSON array in the app's files directory and holds them in
 * memory, newest first, behind one shared instance. The constructor loads the file once, and every
 * later read is served from the cached list, while `saveBeat` and `deleteBeat` change the list and
 * then rewrite the whole file. When nothing could be read, a built-in default beat is created. On
 * every load, curated genre presets are added from text step patterns unless the user has deleted
 * them, which is recorded as a comma-joined id list in shared preferences. Public methods are
 * synchronized on the instance, and the private helpers run only from the constructor or from
 * those methods.
 */
package com.ixledor.generatedapp;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Manages saved beats in the app's files directory as JSON.
 * Singleton, pure local storage.
 */
public final class BeatManager {
    /**
     * Shared instance, created on the first `getInstance` call and kept for the life of the
     * process.
     */
    private static BeatManager instance;
    /**
     * Only the first caller's context is used, and it is turned into the application context so
     * that an Activity is not held. Later calls ignore their argument, and the first call does
     * disk I/O while holding the class lock.
     */
    public static synchronized BeatManager getInstance(Context context) {
        if (instance == null) {
            instance = new BeatManager(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Application context, used to reach the shared preferences that hold deleted preset ids.
     */
    private final Context context;
    private final File storageFile;
    /**
     * In-memory copy of the file's beats, in display order. Each write serializes this list as it
     * stands.
     */
    private final List<SavedBeat> cachedBeats = new ArrayList<>();

    private BeatManager(Context context) {
        this.context = context;
        this.storageFile = new File(context.getFilesDir(), "saved_beats.json");
        // Fills the cache, and may also write the file when defaults or presets had to be added.
        loadFromFile();
    }

    public synchronized List<SavedBeat> getSavedBeats() {
        // Returns a new list so callers cannot reorder or change the cache. The `SavedBeat`
        // objects inside it are the same instances.
        return new ArrayList<>(cachedBeats);
    }

    /**
     * Inserts or replaces by id. A replaced beat keeps its position, and a new one goes first.
     * Every call rewrites the whole file, and returns false when it could not be written.
     */
    public synchronized boolean saveBeat(SavedBeat beat) {
        boolean found = false;
        for (int i = 0; i < cachedBeats.size(); i++) {
            // Matching is by id only, so a beat with changed fields but the same id replaces the
            // old entry in place.
            if (cachedBeats.get(i).getId().equals(beat.getId())) {
                cachedBeats.set(i, beat);
                found = true;
                break;
            }
        }
        if (!found) {
            cachedBeats.add(0, beat); // Newest first
        }
        // The cache already holds the change, so a false result means memory is ahead of the file
        // until a later write succeeds.
        return writeToFile();
    }

    public synchronized boolean deleteBeat(String beatId) {
        for (int i = 0; i < cachedBeats.size(); i++) {
            if (cachedBeats.get(i).getId().equals(beatId)) {
                // Recorded before removal so `ensureKitPresets` will not bring a deleted preset
                // back on the next launch. Ids without the `preset_` prefix are ignored there.
                rememberDeletedPreset(beatId);
                cachedBeats.remove(i);
                return writeToFile();
            }
        }
        // No beat has that id, so nothing is removed or written.
        return false;
    }

    /** False when the file could not be written; the previous file then stays as it was. */
    private boolean writeToFile() {
        // Declared outside the try so the finally block can close it when serialization or writing
        // throws partway.
        FileOutputStream os = null;
        // Written beside the old file and renamed over it only once complete.
        File tmp = new File(storageFile.getPath() + ".tmp");
        try {
            JSONArray arr = new JSONArray();
            for (SavedBeat b : cachedBeats) {
                JSONObject obj = new JSONObject();
                // Key names must match those read in `loadFromFile`. The kit style and description
                // are stored under the short keys `kit` and `desc`.
                obj.put("id", b.getId());
                obj.put("name", b.getName());
                obj.put("createdAtMs", b.getCreatedAtMs());
                obj.put("bpm", b.getBpm());
                obj.put("bars", b.getBars());
                obj.put("reverbMode", b.getReverbMode());
                obj.put("delayMode", b.getDelayMode());
                obj.put("kit", b.getKitStyle());
                obj.put("desc", b.getDescription());

                JSONArray hitArr = new JSONArray();
                List<RecordedHit> hits = b.getHits();
                for (int j = 0; j < hits.size(); j++) {
                    RecordedHit h = hits.get(j);
                    JSONObject hitObj = new JSONObject();
                    // Stored as the enum constant's name and read back with `valueOf`, so renaming
                    // a `DrumPiece` constant turns its stored hits into KICK on the next load.
                    hitObj.put("piece", h.getPiece().name());
                    hitObj.put("timestampMs", h.getTimestampMs());
                    hitObj.put("passIndex", h.getPassIndex());
                    hitObj.put("volume", h.getVolume());
                    hitArr.put(hitObj);
                }
                obj.put("hits", hitArr);
                arr.put(obj);
            }

            os = new FileOutputStream(tmp);
            String jsonStr = arr.toString();
            os.write(jsonStr.getBytes(StandardCharsets.UTF_8));
            os.flush();
            // Forces the bytes to the storage device before the rename, so the renamed file is
            // never a partly written one.
            os.getFD().sync();
            // Closed before the rename. The close in the finally block then has no effect, as
            // closing a closed stream does nothing.
            os.close();
            // The rename result is the method's result, so a rename that fails reports false even
            // though the temp file was written.
            return tmp.renameTo(storageFile);
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, including a JSON error from `put`, ends here and leaves the old file as
            // it was.
            return false;
        } finally {
            try {
                if (os != null) {
                    os.close();
                }
            } catch (Exception ignored) {}
        }
    }

    private SharedPreferences presetPrefs() {
        // A separate preferences file whose only key used here, `deleted`, holds the comma-joined
        // ids of presets the user removed.
        return context.getSharedPreferences("pocket808_presets", Context.MODE_PRIVATE);
    }

    private void loadFromFile() {
        // Empties the cache first so a load always rebuilds it from the file alone.
        cachedBeats.clear();
        // A missing file or a zero-byte file counts as a first run: the default beat is written,
        // and then the presets are added and written again.
        if (!storageFile.exists() || storageFile.length() == 0) {
            addDefaultPresetBeat();
            ensureKitPresets();
            return;
        }
        FileInputStream is = null;
        BufferedReader reader = null;
        try {
            is = new FileInputStream(storageFile);
            reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // Lines are joined without separators. `JSONArray.toString` writes compact JSON
                // with no raw line breaks, so nothing is lost.
                sb.append(line);
            }
            JSONArray arr = new JSONArray(sb.toString());
            for (int i = 0; i < arr.length(); i++) {
                JSONObject obj = arr.getJSONObject(i);
                // Each missing field falls back to a default. An entry without an id gets `beat_`
                // plus the current time in ms, so a new id is made on each load until the beat is
                // saved again.
                String id = obj.optString("id", "beat_" + System.currentTimeMillis());
                String name = obj.optString("name", "Untitled Beat");
                long createdAtMs = obj.optLong("createdAtMs", System.currentTimeMillis());
                int bpm = obj.optInt("bpm", 110);
                int bars = obj.optInt("bars", 2);
                String reverbMode = obj.optString("reverbMode", "ROOM");
                String delayMode = obj.optString("delayMode", "OFF");

                List<RecordedHit> parsedHits = new ArrayList<>();
                JSONArray hitArr = obj.optJSONArray("hits");
                if (hitArr != null) {
                    for (int j = 0; j < hitArr.length(); j++) {
                        JSONObject hitObj = hitArr.getJSONObject(j);
                        // A missing `piece` yields an empty string, which `valueOf` rejects like
                        // any unknown name, so the hit becomes a KICK instead of being dropped.
                        String pName = hitObj.optString("piece");
                        DrumPiece piece;
                        try {
                            piece = DrumPiece.valueOf(pName);
                        } catch (Exception e) {
                            piece = DrumPiece.KICK;
                        }
                        long ts = hitObj.optLong("timestampMs", 0);
                        int pass = hitObj.optInt("passIndex", 1);
                        // Stored as a double in JSON and narrowed to float. A missing volume plays
                        // at full level, 1.0.
                        float vol = (float) hitObj.optDouble("volume", 1.0);
                        parsedHits.add(new RecordedHit(piece, ts, pass, vol));
                    }
                }
                String kitStyle = obj.optString("kit", "");
                String description = obj.optString("desc", "");
                // Beats are appended in file order, which keeps the newest-first order that
                // `saveBeat` established.
                cachedBeats.add(new SavedBeat(id, name, createdAtMs, bpm, bars, parsedHits, reverbMode, delayMode, kitStyle, description));
            }
        } catch (Exception e) {
            // Beats parsed before the failing entry stay in the cache, so a file that breaks
            // partway still yields its leading beats.
            e.printStackTrace();
            // The unreadable file is kept aside, so the beats written below do not replace it.
            storageFile.renameTo(new File(storageFile.getPath() + ".bad"));
            // The default beat is added only when nothing at all could be parsed, and it writes a
            // new file under the original name.
            if (cachedBeats.isEmpty()) {
                addDefaultPresetBeat();
            }
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (Exception ignored) {}
        }
        // Runs on both the success and the failure path. The first-run branch above already
        // returned after making its own call.
        ensureKitPresets();
    }

    /**
     * Guarantees the curated genre kit presets exist, unless the user has
     * already deleted them.
     */
    private void ensureKitPresets() {
        // Deleted ids are read once, before the loop, since nothing in this method changes them.
        SharedPreferences prefs = presetPrefs();
        String deletedRaw = prefs.getString("deleted", "");
        // Every preset is rebuilt on each load, so presets that get added carry the current time
        // as their creation time.
        List<SavedBeat> presets = buildKitPresets();
        boolean changed = false;
        for (int p = 0; p < presets.size(); p++) {
            SavedBeat preset = presets.get(p);
            boolean present = false;
            for (int i = 0; i < cachedBeats.size(); i++) {
                if (cachedBeats.get(i).getId().equals(preset.getId())) {
                    present = true;
                    break;
                }
            }
            if (present) {
                // A preset already in the cache is kept as saved, including any edits made to it
                // since it was added.
                continue;
            }
            // Both sides are wrapped in commas so only whole ids match. For example, with
            // `deleted` = `preset_pop_neon`, the check `,preset_pop_neon,` contains
            // `,preset_pop_neon,` is true, while an id such as `preset_pop` would not match.
            boolean deleted = ("," + deletedRaw + ",").contains("," + preset.getId() + ",");
            if (!deleted) {
                // Presets go to the end of the list, unlike user saves, which go first. On a first
                // run they therefore follow the default beat in the order they were built.
                cachedBeats.add(preset);
                changed = true;
            }
        }
        if (changed) {
            // Written only when a preset was actually added. The write result is not checked here.
            writeToFile();
        }
    }

    private void rememberDeletedPreset(String beatId) {
        // Only preset ids are tracked. This includes the default beat's `preset_electro_80s`,
        // although that beat is recreated without looking at the list.
        if (beatId == null || !beatId.startsWith("preset_")) {
            return;
        }
        SharedPreferences prefs = presetPrefs();
        String deletedRaw = prefs.getString("deleted", "");
        // The same whole-id comma check as in `ensureKitPresets` keeps an id from being added
        // twice.
        if (("," + deletedRaw + ",").contains("," + beatId + ",")) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        // The first id is stored on its own, and later ids are added after a comma: empty, then
        // `preset_jazz_swing`, then `preset_jazz_swing,preset_pop_neon`.
        editor.putString("deleted", deletedRaw.isEmpty() ? beatId : deletedRaw + "," + beatId);
        // `apply` commits to memory at once and writes the preferences file in the background.
        editor.apply();
    }

    /**
     * Builds the eight curated genre beat presets, each tagged with a kit style.
     */
    private List<SavedBeat> buildKitPresets() {
        // Ids must stay stable, because `ensureKitPresets` and the deleted list match presets only
        // by id. The swing preset uses 3 steps per beat, so its rows group characters in threes,
        // giving 24 steps over two bars.
        List<SavedBeat> out = new ArrayList<>();

        // 1) Big stadium rock
        out.add(buildPreset("preset_rock_stadium", "Stadium Stomp",
                "Big straight 8th-note rock with a tom fill", "ROCK", 104, 2, 4, "ROOM",
                new String[][]{
                        {"CRASH_1",    "x... .... .... .... | .... .... .... ...."},
                        {"HIHAT_CLOSED","x.x. x.x. x.x. x... | x.x. x.x. x.x. ...."},
                        {"HIHAT_OPEN", ".... .... .... ..o. | .... .... .... ...."},
                        {"KICK",       "x... ..x. x.x. .... | x... ..x. x... ...."},
                        {"SNARE",      ".... x... .... x... | .... x... .... ...."},
                        {"TOM_HIGH",   ".... .... .... .... | .... .... .... xo.."},
                        {"TOM_MID",    ".... .... .... .... | .... .... .... ..x."},
                        {"TOM_FLOOR",  ".... .... .... .... | .... .... .... ...x"}
                }));

        // 2) Half-time power ballad feel
        out.add(buildPreset("preset_rock_halftime", "Half-Time Thunder",
                "Heavy slow half-time groove, ride into a crash", "ROCK", 84, 2, 4, "ROOM",
                new String[][]{
                        {"HIHAT_CLOSED","x.x. x.x. x.x. x.x. | .... .... .... ...."},
                        {"RIDE",       ".... .... .... .... | x.o. x.o. x.o. x.o."},
                        {"CRASH_2",    ".... .... .... .... | x... .... .... ...."},
                        {"KICK",       "x... ...x ..x. .... | x... ...x ..x. ..x."},
                        {"SNARE",      ".... .... x... ..g. | .... .... x... ..ox"},
                        {"TOM_FLOOR",  ".... .... .... .... | .... .... .... x..."}
                }));

        // 3) Classic jazz swing
        out.add(buildPreset("preset_jazz_swing", "Midnight Swing",
                "Medium swing: ride pattern, pedal hi-hat on 2 and 4", "JAZZ", 126, 2, 3, "ROOM",
                new String[][]{
                        {"RIDE",        "x.. x.x x.. x.x | x.. x.x x.. x.x"},
                        {"HIHAT_PEDAL", "... x.. ... x.. | ... x.. ... x.."},
                        {"KICK",        "g.. ... g.. ... | g.. ... g.. ..g"},
                        {"SNARE",       "... ..g ... ... | ... ..o ... g.."},
                        {"TOM_FLOOR",   "... ... ... ... | ... ... ... .o."},
                        {"CRASH_1",     "o.. ... ... ... | ... ... ... ..."}
                }));

        // 4) Bossa / Latin brush
        out.add(buildPreset("preset_jazz_bossa", "Bossa Brush",
                "Relaxed bossa nova with cross-stick clave", "JAZZ", 120, 2, 4, "ROOM",
                new String[][]{
                        {"SNARE",        "o... ..o. .... o... | .... o... o... ...."},
                        {"KICK",         "x... ..o. x... ..o. | x... ..o. x... ..o."},
                        {"HIHAT_CLOSED", "x.o. x.o. x.o. x.o. | x.o. x.o. x.o. x.o."},
                        {"TOM_MID",      ".... .... .... .... | .... .... .... ..g."}
                }));

        // 5) Bright radio pop
        out.add(buildPreset("preset_pop_neon", "Neon Radio",
                "Bright radio pop with off-beat open hats and a snare roll", "POP", 118, 2, 4, "STUDIO",
                new String[][]{
                        {"CRASH_1",      "x... .... .... .... | .... .... .... ...."},
                        {"KICK",         "x... ..x. x... ..x. | x... ..x. x... x.x."},
                        {"SNARE",        ".... x... .... x... | .... x... .... ggox"},
                        {"HIHAT_CLOSED", "xg.. xg.. xg.. xg.. | xg.. xg.. xg.. ...."},
                        {"HIHAT_OPEN",   "..o. ..o. ..o. ..o. | ..o. ..o. ..o. ...."}
                }));

        // 6) Laid-back groove pocket
        out.add(buildPreset("preset_pop_groove", "Radio Groove",
                "Laid-back 16th-note hat groove with ghost snares", "POP", 96, 2, 4, "STUDIO",
                new String[][]{
                        {"KICK",         "x... ...x ..x. .... | x... ..gx ..x. ..x."},
                        {"SNARE",        ".... x... .... x..g | .... x... ..g. x..."},
                        {"HIHAT_CLOSED", "xgog xgog xgog xgog | xgog xgog xgog xg.g"},
                        {"HIHAT_OPEN",   ".... .... .... .... | .... .... .... ..o."}
                }));

        // 7) 80s four-on-the-floor synth
        out.add(buildPreset("preset_synth_highway", "Neon Highway",
                "Four-on-the-floor electro with cowbell and a tom fill", "SYNTH", 124, 2, 4, "GATED_80S",
                new String[][]{
                        {"CRASH_1",      "x... .... .... .... | .... .... .... ...."},
                        {"KICK",         "x... x... x... x... | x... x... x... x..."},
                        {"SNARE",        ".... x... .... x... | .... x... .... x..."},
                        {"HIHAT_OPEN",   "..o. ..o. ..o. ..o. | ..o. ..o. ..o. ..o."},
                        {"HIHAT_CLOSED", ".g.. .g.. .g.. .g.. | .g.. .g.. .g.. .g.."},
                        {"COWBELL",      ".... ..o. .... ...o | .... ..o. .... ..o."},
                        {"TOM_HIGH",     ".... .... .... .... | .... .... .... xo.."},
                        {"TOM_MID",      ".... .... .... .... | .... .... .... ..x."},
                        {"TOM_FLOOR",    ".... .... .... .... | .... .... .... ...x"}
                }));

        // 8) Half-time trap
        out.add(buildPreset("preset_synth_trap", "808 Trap Rolls",
                "Half-time 808 trap beat with rolling hi-hats", "SYNTH", 140, 2, 4, "ROOM",
                new String[][]{
                        {"CRASH_2",      "o... .... .... .... | .... .... .... ...."},
                        {"KICK",         "x... ...x ..x. .... | x... .... ..x. x.x."},
                        {"SNARE",        ".... .... x... .... | .... .... x... ...."},
                        {"HIHAT_CLOSED", "x.x. x.x. x.x. x.x. | x.x. x.x. x.x. gxox"},
                        {"COWBELL",      ".... .... .... ..o. | .... ..o. .... ...."},
                        {"TOM_FLOOR",    ".... .... .... .... | .... .... ...x ...."}
                }));

        // The list order is the order in which missing presets are appended to the cache.
        return out;
    }

    /**
     * Builds a SavedBeat from a per-piece step pattern. Any kit piece not
     * listed stays silent. Step grid: 4 beats/bar, stepsPerBeat steps/beat,
     * beats separated by spaces and bars by '|'. 'x' is a full hit, 'o' an
     * accent-free hit and 'g' a ghost note; anything else is a rest.
     */
    private SavedBeat buildPreset(String id, String name, String desc, String kit, int bpm,
                                   int bars, int stepsPerBeat, String reverb, String[][] tracks) {
        List<RecordedHit> hits = new ArrayList<>();
        // Milliseconds per step. At 104 bpm with 4 steps per beat this is 60000 / 104 / 4 ≈ 144.23
        // ms.
        double stepMs = (60000.0 / bpm) / stepsPerBeat;
        // Characters past this count are ignored, and a shorter row leaves its remaining steps
        // silent. At 2 bars and 4 steps per beat this is 32 steps.
        int totalSteps = bars * 4 * stepsPerBeat;
        for (int t = 0; t < tracks.length; t++) {
            DrumPiece piece;
            try {
                piece = DrumPiece.valueOf(tracks[t][0]);
            } catch (Exception e) {
                // A track whose piece name is not a `DrumPiece` constant is skipped whole, and the
                // other tracks still build.
                continue;
            }
            // Spaces and bars are only visual. After they are removed, each remaining character is
            // exactly one step, so `|` does not need to sit at the bar boundary.
            String row = tracks[t][1].replace(" ", "").replace("|", "");
            for (int s = 0; s < row.length() && s < totalSteps; s++) {
                float velocity;
                char ch = row.charAt(s);
                if (ch == 'x') {
                    // An `x` plays at full volume 1.0, an `o` at 0.80 and a `g` at 0.45.
                    velocity = 1.0f;
                } else if (ch == 'o') {
                    velocity = 0.80f;
                } else if (ch == 'g') {
                    velocity = 0.45f;
                } else {
                    continue;
                }
                // The step's offset from the start of the beat is rounded to whole ms. At 126 bpm
                // and 3 steps per beat, step 12, which starts bar 2, lands at round(12 × 158.73) =
                // 1905.
                long ts = Math.round(s * stepMs);
                // Each preset hit is on pass 1.
                hits.add(new RecordedHit(piece, ts, 1, velocity));
            }
        }
        // Presets start with the delay effect off.
        return new SavedBeat(id, name, System.currentTimeMillis(), bpm, bars, hits, reverb, "OFF", kit, desc);
    }

    private void addDefaultPresetBeat() {
        List<RecordedHit> hits = new ArrayList<>();
        int bpm = 112;
        // At 112 bpm a beat is 535.714 ms and a sixteenth step is a quarter of that, 133.93 ms.
        double beatMs = 60000.0 / bpm;
        double stepMs = beatMs / 4.0;

        // Bar 1
        hits.add(new RecordedHit(DrumPiece.KICK, 0, 1, 1.0f));
        hits.add(new RecordedHit(DrumPiece.RIDE, 0, 1, 0.85f));
        // Positions mix beat and step units, where 1 beat equals 4 steps. Step 2 lands at
        // round(267.86) = 268 ms and beat 1 lands at 536 ms.
        hits.add(new RecordedHit(DrumPiece.HIHAT_CLOSED, Math.round(2 * stepMs), 1, 0.75f));
        hits.add(new RecordedHit(DrumPiece.SNARE, Math.round(1 * beatMs), 1, 1.0f));
        hits.add(new RecordedHit(DrumPiece.RIDE, Math.round(1 * beatMs), 1, 0.85f));
        hits.add(new RecordedHit(DrumPiece.HIHAT_PEDAL, Math.round(6 * stepMs), 1, 0.9f));
        hits.add(new RecordedHit(DrumPiece.KICK, Math.round(7 * stepMs), 1, 0.95f));
        hits.add(new RecordedHit(DrumPiece.KICK, Math.round(2 * beatMs), 1, 1.0f));
        hits.add(new RecordedHit(DrumPiece.RIDE, Math.round(2 * beatMs), 1, 0.85f));
        hits.add(new RecordedHit(DrumPiece.HIHAT_CLOSED, Math.round(10 * stepMs), 1, 0.75f));
        hits.add(new RecordedHit(DrumPiece.SNARE, Math.round(3 * beatMs), 1, 1.0f));
        hits.add(new RecordedHit(DrumPiece.RIDE, Math.round(3 * beatMs), 1, 0.85f));
        hits.add(new RecordedHit(DrumPiece.HIHAT_OPEN, Math.round(14 * stepMs), 1, 0.9f));
        hits.add(new RecordedHit(DrumPiece.HIHAT_PEDAL, Math.round(15 * stepMs), 1, 0.85f));

        // Bar 2
        double bar2Offset = beatMs * 4.0;
        // Bar 2 starts four beats in, at round(2142.857) = 2143 ms. Its hits reuse bar 1's step
        // positions shifted by that offset.
        hits.add(new RecordedHit(DrumPiece.KICK, Math.round(bar2Offset), 1, 1.0f));
        hits.add(new RecordedHit(DrumPiece.RIDE, Math.round(bar2Offset), 1, 0.85f));
        hits.add(new RecordedHit(DrumPiece.HIHAT_CLOSED, Math.round(bar2Offset + 2 * stepMs), 1, 0.75f));
        hits.add(new RecordedHit(DrumPiece.SNARE, Math.round(bar2Offset + 1 * beatMs), 1, 1.0f));
        hits.add(new RecordedHit(DrumPiece.RIDE, Math.round(bar2Offset + 1 * beatMs), 1, 0.85f));
        hits.add(new RecordedHit(DrumPiece.TOM_HIGH, Math.round(bar2Offset + 6 * stepMs), 1, 0.9f));
        hits.add(new RecordedHit(DrumPiece.TOM_MID, Math.round(bar2Offset + 7 * stepMs), 1, 0.9f));
        hits.add(new RecordedHit(DrumPiece.KICK, Math.round(bar2Offset + 2 * beatMs), 1, 1.0f));
        hits.add(new RecordedHit(DrumPiece.TOM_FLOOR, Math.round(bar2Offset + 10 * stepMs), 1, 0.95f));
        hits.add(new RecordedHit(DrumPiece.SNARE, Math.round(bar2Offset + 3 * beatMs), 1, 1.0f));
        hits.add(new RecordedHit(DrumPiece.CRASH_1, Math.round(bar2Offset + 3 * beatMs), 1, 0.95f));
        hits.add(new RecordedHit(DrumPiece.HIHAT_PEDAL, Math.round(bar2Offset + 14 * stepMs), 1, 0.85f));

        // Built with the shorter constructor, without a kit style or description. Its `preset_` id
        // is not among those built by `buildKitPresets`, so `ensureKitPresets` never re-adds it.
        SavedBeat beat = new SavedBeat("preset_electro_80s", "Miami 1984 Electro", System.currentTimeMillis(), bpm, 2, hits, "ROOM", "OFF");
        // Appended to the end of the list. On a first run the cache is empty, so it becomes the
        // first beat.
        cachedBeats.add(beat);
        // Written on its own so the default is saved even when no preset is added afterwards.
        writeToFile();
    }
}
