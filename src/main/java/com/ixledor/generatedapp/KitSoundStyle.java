package com.ixledor.generatedapp;

/** Sound character of a kit. DrummerScene indexes its four-colour arrays by the ordinal. */
public enum KitSoundStyle {
    ROCK("punchy and loud"),
    JAZZ("warm and soft"),
    POP("bright and tight"),
    SYNTH("electronic 808");

    private final String description;

    KitSoundStyle(String description) { this.description = description; }

    public String getDescription() { return description; }

    public KitSoundStyle next() {
        KitSoundStyle[] all = values();
        return all[(ordinal() + 1) % all.length];
    }
}
