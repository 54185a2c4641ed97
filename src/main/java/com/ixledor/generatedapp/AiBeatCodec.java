/*
 * Converts between recorded drum hits and the text beat format used with the on-device AI. The
 * build methods wrap a create or modify instruction, together with the fixed system prompt, into a
 * request that RuntimeAiRequest accepts. The modify path first renders the current hits as grid
 * strings through describeBeat. parseReply reads the model's answer back into timed hits in a new
 * SavedBeat. Both directions share the AI_PIECES list, the x/o/g hit letters and the
 * steps-per-beat grid.
 */
package com.ixledor.generatedapp;

import com.ixledor.ai.PocketAi;
import com.ixledor.ai.RuntimeAiRequest;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Translates between the drum machine's recorded hits and the textual beat format
 * exchanged with IxleDor on-device AI.
 */
public final class AiBeatCodec {
    public static final int MAX_USER_TEXT = 500;
    /**
     * Matches the 28-character limit the system prompt asks for; parseReply cuts longer names.
     */
    private static final int MAX_NAME = 28;

    // Drums the AI may use, in row order.
    private static final DrumPiece[] AI_PIECES = {
        DrumPiece.KICK, DrumPiece.SNARE, DrumPiece.HIHAT_CLOSED, DrumPiece.HIHAT_OPEN,
        DrumPiece.HIHAT_PEDAL, DrumPiece.TOM_HIGH, DrumPiece.TOM_MID, DrumPiece.TOM_FLOOR,
        DrumPiece.CRASH_1, DrumPiece.CRASH_2, DrumPiece.RIDE, DrumPiece.COWBELL
    };

    private AiBeatCodec() {
    }

    /**
     * The format described here is what parseReply reads: pattern letters x, o and g, spaces and |
     * skipped, and the listed drum, kit and reverb names.
     */
    public static String systemPrompt() {
        return "You are a drum pattern composer inside the drum machine app Pocket-808. "
            + "Reply with ONE JSON object only. No markdown, no code fences, no commentary.\n"
            + "JSON fields: \"name\" (short beat title, max 28 characters), \"bpm\" (integer 40-240), "
            + "\"bars\" (1, 2 or 4), \"stepsPerBeat\" (4 = straight 16th notes, 3 = triplet/swing feel), "
            + "\"kit\" (ROCK, JAZZ, POP or SYNTH), \"reverb\" (OFF, ROOM, STUDIO or GATED_80S), "
            + "\"rows\" (object mapping a drum name to a pattern string).\n"
            + "Drum names: KICK, SNARE, HIHAT_CLOSED, HIHAT_OPEN, HIHAT_PEDAL, TOM_HIGH, TOM_MID, TOM_FLOOR, "
            + "CRASH_1, CRASH_2, RIDE, COWBELL. Only include drums that play at least once.\n"
            + "Each pattern covers the whole loop and has exactly bars*4*stepsPerBeat characters "
            + "(spaces and | are ignored, so write a space after every beat, i.e. every stepsPerBeat characters). "
            + "Characters: x = loud hit, o = medium hit, g = soft ghost note, . = rest.\n"
            + "Example (1 bar, stepsPerBeat 4): "
            + "\"KICK\": \"x... .... x... ....\", \"SNARE\": \".... x... .... x...\".\n"
            + "Make it musical: sensible kick/snare placement, varied velocities (x, o, g), "
            + "hi-hat or ride keeping time, and a small fill or crash at the end of longer loops. "
            + "Choose the kit and tempo that fit the style. Avoid rows that are completely full of hits. "
            + "When given an existing beat to modify, return the COMPLETE modified beat in the same format "
            + "and keep everything the instruction does not mention unchanged.";
    }

    public static JSONObject buildCreateRequest(String request) throws JSONException {
        return wrap("Create a new drum beat for this request:\n" + request);
    }

    public static JSONObject buildModifyRequest(String request, int bpm, int bars, String kit,
                                                String reverb, List<RecordedHit> hits) throws JSONException {
        // Embeds the current beat in the same JSON shape the reply must use, so the model can edit
        // it in place.
        return wrap("Here is the current beat:\n" + describeBeat(bpm, bars, kit, reverb, hits)
            + "\n\nModify it as follows:\n" + request + "\n\nReturn the complete modified beat as JSON.");
    }

    /**
     * Uses only the five keys RuntimeAiRequest allows and asks for JSON output at the largest
     * allowed token count; a user request that pushes the prompt over 16,000 chars is rejected
     * when PocketAi.generate validates it.
     */
    private static JSONObject wrap(String prompt) throws JSONException {
        JSONObject payload = new JSONObject();
        payload.put("requestId", PocketAi.newRequestId());
        payload.put("system", systemPrompt());
        payload.put("prompt", prompt);
        payload.put("json", true);
        payload.put("maxOutputTokens", RuntimeAiRequest.MAX_OUTPUT_TOKENS);
        return payload;
    }

    /** Renders the editable beat as the bounded textual format the model reads. */
    public static String describeBeat(int bpm, int bars, String kit, String reverb,
                                      List<RecordedHit> hits) {
        // Steps per bar is 16 on a straight grid or 12 on a triplet grid, chosen from the hit
        // timings.
        int stepsPerBar = 4 * chooseStepsPerBeat(hits, bpm);
        int total = normalizeBars(bars) * stepsPerBar;
        // Example: 120 bpm with 4 steps per beat gives 60000 / 120 / 4 = 125 ms per cell, and 2
        // bars give 32 cells.
        double stepMs = 60000.0 / bpm / (stepsPerBar / 4.0);
        StringBuilder out = new StringBuilder();
        out.append("{\"bpm\":").append(bpm).append(",\"bars\":").append(normalizeBars(bars))
            .append(",\"stepsPerBeat\":").append(stepsPerBar / 4)
            .append(",\"kit\":\"").append(kit == null ? "ROCK" : kit).append("\"")
            .append(",\"reverb\":\"").append(reverb == null ? "ROOM" : reverb).append("\"")
            .append(",\"rows\":{");
        boolean first = true;
        for (int index = 0; index < AI_PIECES.length; index++) {
            DrumPiece piece = AI_PIECES[index];
            char[] cells = new char[total];
            for (int cell = 0; cell < total; cell++) cells[cell] = '.';
            boolean any = false;
            for (int i = 0; i < hits.size(); i++) {
                RecordedHit hit = hits.get(i);
                if (hit.getPiece() != piece) continue;
                any = true;
                long raw = hit.getTimestampMs();
                // Continuing the example, a hit at 1010 ms rounds to cell 8, and a hit at 4000 ms
                // rounds to 32, which wraps to cell 0; the double modulo also keeps negative
                // values in range.
                int cell = ((int) Math.round(raw / stepMs) % total + total) % total;
                // Keep the loudest hit when several land on the same step.
                char value = volumeToChar(hit.getVolume());
                // A rest ranks 0, so any hit replaces it.
                if (rank(value) > rank(cells[cell])) cells[cell] = value;
            }
            // Drums without hits produce no row, and the first flag puts commas only between rows.
            if (!any) continue;
            if (!first) out.append(',');
            first = false;
            out.append('"').append(piece.name()).append("\":\"");
            for (int cell = 0; cell < total; cell++) {
                // A space after every stepsPerBeat cells mirrors the beat grouping in the system
                // prompt; parseReply skips these spaces.
                if (cell > 0 && cell % (stepsPerBar / 4) == 0) out.append(' ');
                out.append(cells[cell]);
            }
            out.append('"');
        }
        out.append("}}");
        return out.toString();
    }

    private static int rank(char value) {
        return value == 'x' ? 3 : value == 'o' ? 2 : value == 'g' ? 1 : 0;
    }

    private static char volumeToChar(float volume) {
        // These thresholds map the volumes parseReply assigns back to the same letters: 1.0 gives
        // x, 0.8 gives o and 0.45 gives g. Any volume below 0.6, including 0, becomes a ghost
        // note.
        return volume >= 0.9f ? 'x' : volume >= 0.6f ? 'o' : 'g';
    }

    /**
     * Sums each hit's distance in ms to the nearest sixteenth and to the nearest triplet position,
     * then picks the grid with less total error.
     */
    private static int chooseStepsPerBeat(List<RecordedHit> hits, int bpm) {
        if (hits == null || hits.isEmpty()) return 4;
        double beatMs = 60000.0 / bpm;
        double straight = 0;
        double triplet = 0;
        for (int index = 0; index < hits.size(); index++) {
            long raw = hits.get(index).getTimestampMs();
            double stepMs = beatMs / 4.0;
            straight += Math.abs(raw - stepMs * Math.round(raw / stepMs));
            double tripletStep = beatMs / 3.0;
            triplet += Math.abs(raw - tripletStep * Math.round(raw / tripletStep));
        }
        // The extra 1 ms keeps ties and near-ties on the straight grid. Example at 120 bpm: a hit
        // at 167 ms is 42 ms from the sixteenth at 125 but about 0.3 ms from the triplet at 166.7,
        // so 3 is returned; hits only on beats give zero error on both grids and return 4.
        return 1.0 + triplet < straight ? 3 : 4;
    }

    private static int normalizeBars(int bars) {
        // 0 or a negative value becomes 1, and 3 or more becomes 4, so the loop is always 1, 2 or
        // 4 bars.
        return bars <= 1 ? 1 : bars == 2 ? 2 : 4;
    }

    /**
     * Parses the model's JSON answer into a saved beat. Out-of-range values are clamped or
     * replaced by the given fallbacks; answers without usable rows or hits are rejected.
     */
    public static SavedBeat parseReply(String reply, String currentKit, String currentReverb,
                                       String currentDelay, int currentBpm, String description) {
        if (reply == null) throw new IllegalArgumentException("The AI sent back an empty answer.");
        // Taking the span from the first { to the last } tolerates prose or code fences around the
        // JSON object.
        int first = reply.indexOf('{');
        int last = reply.lastIndexOf('}');
        if (first < 0 || last <= first) {
            throw new IllegalArgumentException("The AI answer was not a beat (no data found). Try again with a clearer request.");
        }
        JSONObject root;
        try {
            root = new JSONObject(reply.substring(first, last + 1));
        } catch (JSONException ignored) {
            throw new IllegalArgumentException("The AI answer was cut off or malformed. Try again, maybe with a shorter or simpler request.");
        }
        // A missing bpm keeps the current tempo; for example 300 becomes 240 and 20 becomes 40.
        int bpm = Math.max(40, Math.min(240, root.optInt("bpm", currentBpm)));
        // A missing bars value defaults to 2 before normalizing.
        int bars = normalizeBars(root.optInt("bars", 2));
        // Any stepsPerBeat other than exactly 3 falls back to the straight grid of 4.
        int stepsPerBeat = root.optInt("stepsPerBeat", 4) == 3 ? 3 : 4;
        int stepsPerBar = 4 * stepsPerBeat;
        String name = root.optString("name", "AI Beat").trim();
        if (name.length() == 0) name = "AI Beat";
        if (name.length() > MAX_NAME) name = name.substring(0, MAX_NAME);
        String kit = validKit(root.optString("kit", ""), currentKit);
        String reverb = validReverb(root.optString("reverb", ""), currentReverb);
        JSONObject rows = root.optJSONObject("rows");
        if (rows == null) {
            throw new IllegalArgumentException("The AI answer had no drum rows. Try again.");
        }
        // Example: 2 bars at 3 steps per beat give 24 cells, and at 90 bpm each cell is 60000 / 90
        // / 3 ≈ 222.2 ms.
        int total = bars * stepsPerBar;
        double stepMs = 60000.0 / bpm / stepsPerBeat;
        List<RecordedHit> hits = new ArrayList<>();
        Iterator<String> keys = rows.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // Unknown drum names are skipped without failing the reply.
            DrumPiece piece = pieceFor(key);
            if (piece == null) continue;
            String pattern = rows.optString(key, "");
            int cell = 0;
            // Reading stops at total cells, so a pattern that is too long is cut off, and a short
            // one leaves the remaining cells silent.
            for (int index = 0; index < pattern.length() && cell < total; index++) {
                char token = Character.toLowerCase(pattern.charAt(index));
                // Spaces and | take no cell, while '.' and any unknown letter are rests that do
                // take one.
                if (token == ' ' || token == '|') continue;
                float volume;
                if (token == 'x') volume = 1f;
                else if (token == 'o') volume = 0.8f;
                else if (token == 'g') volume = 0.45f;
                else volume = 0f;
                if (volume > 0f) {
                    // Continuing the example, an x on cell 5 becomes a hit at round(5 × 222.2) =
                    // 1111 ms with volume 1.
                    hits.add(new RecordedHit(piece, Math.round(cell * stepMs), 1, volume));
                }
                cell++;
            }
        }
        if (hits.isEmpty()) {
            throw new IllegalArgumentException("The AI beat had no drum hits. Try again with a different request.");
        }
        // The id and the saved time both come from the current clock; delay is not part of the AI
        // format, so the current setting is kept.
        return new SavedBeat(
            "ai_" + System.currentTimeMillis(), name, System.currentTimeMillis(), bpm, bars,
            hits, reverb, currentDelay, kit, description
        );
    }

    private static DrumPiece pieceFor(String name) {
        if (name == null) return null;
        // Trimming and upper-casing let "kick" or " Snare " match the enum names.
        String wanted = name.trim().toUpperCase();
        for (int i = 0; i < AI_PIECES.length; i++) {
            if (AI_PIECES[i].name().equals(wanted)) return AI_PIECES[i];
        }
        return null;
    }

    private static String validKit(String value, String fallback) {
        try {
            // An empty or unknown kit name makes valueOf throw, which selects the fallback.
            return KitSoundStyle.valueOf(value.trim().toUpperCase()).name();
        } catch (Exception ignored) {
            return fallback;
        }
    }

    private static String validReverb(String value, String fallback) {
        try {
            // Spaces become underscores, so "gated 80s" matches GATED_80S.
            return ReverbMode.valueOf(
                value.trim().toUpperCase().replace(' ', '_')
            ).name();
        } catch (Exception ignored) {
            return fallback;
        }
    }
}
