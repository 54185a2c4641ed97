/*
 * Holds one saved beat: its id, timing (bpm, bars), recorded hits, effect presets and optional kit
 * style and description, with only the name changeable afterwards. Null inputs become defaults, so
 * the getters never return a null hit list, presets, kit style or description.
 */
package com.ixledor.generatedapp;

import java.util.ArrayList;
import java.util.List;

// One saved beat.
public final class SavedBeat {
    private final String id;
    private String name;                  // renamable
    private final long createdAtMs;
    private final int bpm;
    private final int bars;
    private final List<RecordedHit> hits;
    private final String reverbMode;      // reverb preset, defaults to "ROOM"
    private final String delayMode;       // delay preset, defaults to "OFF"
    // Kit style this beat was made with; empty if not set.
    private String kitStyle;
    // Optional free-text description; empty if not set.
    private String description;

    public SavedBeat(String id, String name, long createdAtMs, int bpm, int bars,
                     List<RecordedHit> hits, String reverbMode, String delayMode) {
        this.id = id;
        this.name = name;
        this.createdAtMs = createdAtMs;
        this.bpm = bpm;
        this.bars = bars;
        // The list is copied, so later changes to the caller's list do not reach the beat.
        this.hits = hits != null ? new ArrayList<RecordedHit>(hits) : new ArrayList<RecordedHit>();
        this.reverbMode = reverbMode != null ? reverbMode : "ROOM";
        this.delayMode = delayMode != null ? delayMode : "OFF";
        this.kitStyle = "";
        this.description = "";
    }
    /** Same as above plus the kit style and the description. */
    public SavedBeat(String id, String name, long createdAtMs, int bpm, int bars,
                     List<RecordedHit> hits, String reverbMode, String delayMode, String kitStyle, String description) {
        // The delegated constructor first sets kitStyle and description to empty strings; they are
        // then overwritten here.
        this(id, name, createdAtMs, bpm, bars, hits, reverbMode, delayMode);
        this.kitStyle = kitStyle != null ? kitStyle : "";
        this.description = description != null ? description : "";
    }

    public String getKitStyle() { return kitStyle; }
    public String getDescription() { return description; }
    public String getId() { return id; }
    public String getName() { return name; }
    /**
     * Accepts any value, including null, with no checks.
     */
    public void setName(String newName) { this.name = newName; }
    public long getCreatedAtMs() { return createdAtMs; }
    public int getBpm() { return bpm; }
    public int getBars() { return bars; }
    /**
     * Returns the internal list itself, so changes made by callers alter this beat.
     */
    public List<RecordedHit> getHits() { return hits; }
    public String getReverbMode() { return reverbMode; }
    public String getDelayMode() { return delayMode; }
}
