package com.ixledor.generatedapp;

/** Delay presets; AudioExporter gives each its echo time, TAP uses the tapped interval. */
public enum DelayMode {
    OFF("OFF"),
    EIGHTH("1/8"),
    SIXTEENTH("1/16"),
    DOTTED("DOTTED 1/8"),
    SLAPBACK("SLAPBACK"),
    TAP("TAP");

    private final String displayName;

    DelayMode(String displayName) { this.displayName = displayName; }

    public String getDisplayName() { return displayName; }

    public DelayMode next() {
        DelayMode[] all = values();
        return all[(ordinal() + 1) % all.length];
    }
}
