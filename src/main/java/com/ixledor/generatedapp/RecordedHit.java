package com.ixledor.generatedapp;

/** One hit of a beat: which piece, when in the loop, in which recording pass and how loud. */
public final class RecordedHit {
    private final DrumPiece piece;
    private final long timestampMs;
    private final int passIndex;
    private final float volume;

    public RecordedHit(DrumPiece piece, long timestampMs, int passIndex, float volume) {
        this.piece = piece;
        this.timestampMs = timestampMs;
        this.passIndex = passIndex;
        this.volume = volume;
    }

    public DrumPiece getPiece() { return piece; }
    public long getTimestampMs() { return timestampMs; }
    public int getPassIndex() { return passIndex; }
    public float getVolume() { return volume; }
}
