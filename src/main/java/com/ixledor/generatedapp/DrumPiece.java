package com.ixledor.generatedapp;

/** Every sound the drum machine can play: the twelve kit pieces and the two metronome clicks. */
public enum DrumPiece {
    KICK("Kick", "Bass Drum", 0xFFEF4444),
    SNARE("Snare", "Backbeat", 0xFFF59E0B),
    HIHAT_CLOSED("Hi-Hat", "Closed", 0xFF22D3EE),
    HIHAT_OPEN("Open Hat", "Open", 0xFF38BDF8),
    HIHAT_PEDAL("Pedal Hat", "Foot Chick", 0xFF2DD4BF),
    TOM_HIGH("High Tom", "Rack Tom 1", 0xFFA3E635),
    TOM_MID("Mid Tom", "Rack Tom 2", 0xFF4ADE80),
    TOM_FLOOR("Floor Tom", "Low Tom", 0xFF10B981),
    CRASH_1("Crash 1", "Left Cymbal", 0xFFFACC15),
    CRASH_2("Crash 2", "Right Cymbal", 0xFFFB923C),
    RIDE("Ride", "Ride Cymbal", 0xFFC084FC),
    COWBELL("Cowbell", "Percussion", 0xFFF472B6),
    CLICK_ACCENT("Click", "Accent", 0xFFFFFFFF),
    CLICK_NORMAL("Click", "Beat", 0xFF94A3B8);

    private final String displayName;
    private final String subTitle;
    private final int accentColor;

    DrumPiece(String displayName, String subTitle, int accentColor) {
        this.displayName = displayName;
        this.subTitle = subTitle;
        this.accentColor = accentColor;
    }

    public String getDisplayName() { return displayName; }
    public String getSubTitle() { return subTitle; }
    /** ARGB colour that tells this piece apart on the dark background. */
    public int getAccentColor() { return accentColor; }
}
