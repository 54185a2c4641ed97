package com.ixledor.generatedapp;

/** Reverb presets; saved beats and AI replies store them by name. */
public enum ReverbMode {
    OFF("OFF"),
    ROOM("ROOM"),
    STUDIO("STUDIO"),
    GATED_80S("GATED 80S");

    private final String displayName;

    ReverbMode(String displayName) { this.displayName = displayName; }

    public String getDisplayName() { return displayName; }

    public ReverbMode next() {
        ReverbMode[] all = values();
        return all[(ordinal() + 1) % all.length];
    }
}
