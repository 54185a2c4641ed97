/*
 * Checks AiBeatCodec both ways: from a model's free-text reply to a SavedBeat, and from hits back
 * to row text. It then checks RuntimeAiRequest's field checks and the order of checks in
 * PocketAi.generate. Most tests call static methods directly. error() turns an expected
 * IllegalArgumentException into its message so a case can assert on its reason. Only the last test
 * needs the main looper, which it idles while polling for the second callback.
 */
package com.ixledor.generatedapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ixledor.ai.PocketAi;
import com.ixledor.ai.RuntimeAiRequest;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The AI beat format both ways, and the request checks that stand before the broker. */
@RunWith(RobolectricTestRunner.class)
public class AiBeatCodecTest {

    /**
     * Returns the message of the IllegalArgumentException the action throws, and fails the test if
     * nothing is thrown. Any other exception type escapes and fails the test too. The final return
     * null only satisfies the compiler, because fail throws.
     */
    private static String error(Runnable action) {
        try {
            action.run();
        } catch (IllegalArgumentException e) {
            return e.getMessage();
        }
        fail("no error");
        return null;
    }

    @Test
    public void replyIsParsedWithClampsFallbacksAndItsGrid() {
        // The JSON sits inside chatter and a code fence, and the parser still finds it. The
        // trimmed name is cut to 28 characters, 300 BPM drops to 240, 3 bars rise to 4, and
        // lowercase kit and "gated 80s" reverb become upper-case names with an underscore. The
        // absent delay takes the TAP fallback. Only KICK yields hits: spaces and bars inside a row
        // are skipped, the unknown GONG row adds none, and the snare's x sits at cell 64, past the
        // 64 cells of 4 bars.
        SavedBeat beat = AiBeatCodec.parseReply("Sure! ```{\"name\":\"  A very long beat name that goes on  \","
                + "\"bpm\":300,\"bars\":3,\"kit\":\"jazz\",\"reverb\":\"gated 80s\",\"stepsPerBeat\":4,"
                + "\"rows\":{\"kick\":\"x.o. g|...\",\"GONG\":\"xxxx\",\"SNARE\":\"" + "....".repeat(16) + "x\"}}```",
                "ROCK", "ROOM", "TAP", 100, "AI: test");
        assertEquals("A very long beat name that g", beat.getName());
        assertEquals(240, beat.getBpm());
        assertEquals(4, beat.getBars());
        assertEquals("JAZZ", beat.getKitStyle());
        assertEquals("GATED_80S", beat.getReverbMode());
        assertEquals("TAP", beat.getDelayMode());
        assertEquals("AI: test", beat.getDescription());
        List<RecordedHit> hits = beat.getHits();
        assertEquals("the snare's hit past the 64 cells is dropped", 3, hits.size());
        // 240 BPM, 4 steps a beat: 62.5 ms a cell.
        assertEquals(125, hits.get(1).getTimestampMs());
        // Cell 2 holds 'o': 2 × 62.5 = 125 ms at volume 0.8. Cell 4 holds 'g': 250 ms at 0.45. So
        // the letter sets the volume.
        assertEquals(0.8f, hits.get(1).getVolume(), 0f);
        assertEquals(250, hits.get(2).getTimestampMs());
        assertEquals(0.45f, hits.get(2).getVolume(), 0f);

        // With only kit and rows given, the name falls back to "AI Beat" and bars to 2. The tempo
        // takes the passed 90, the unknown kit METAL the passed POP, and the absent reverb the
        // passed STUDIO.
        SavedBeat plain = AiBeatCodec.parseReply("{\"kit\":\"METAL\",\"rows\":{\"RIDE\":\"..x\"}}", "POP", "STUDIO", "OFF", 90, "d");
        assertEquals("AI Beat", plain.getName());
        assertEquals(90, plain.getBpm());
        assertEquals(2, plain.getBars());
        assertEquals("POP", plain.getKitStyle());
        assertEquals("STUDIO", plain.getReverbMode());
    }

    @Test
    public void unusableRepliesAreRejectedWithTheirReason() {
        // Each unusable reply has its own reason: null, text with no JSON object, broken JSON, an
        // object with no rows, and rows holding only rests.
        assertTrue(error(() -> AiBeatCodec.parseReply(null, "ROCK", "ROOM", "OFF", 100, "")).contains("empty answer"));
        assertTrue(error(() -> AiBeatCodec.parseReply("no beat", "ROCK", "ROOM", "OFF", 100, "")).contains("no data found"));
        assertTrue(error(() -> AiBeatCodec.parseReply("{\"rows\":{]}", "ROCK", "ROOM", "OFF", 100, "")).contains("malformed"));
        assertTrue(error(() -> AiBeatCodec.parseReply("{\"bpm\":90}", "ROCK", "ROOM", "OFF", 100, "")).contains("no drum rows"));
        assertTrue(error(() -> AiBeatCodec.parseReply("{\"rows\":{\"KICK\":\"....\"}}", "ROCK", "ROOM", "OFF", 100, "")).contains("no drum hits"));
    }

    @Test
    public void describedBeatsUseTheFittingGridAndReadBackTheSame() {
        // One bar at 120 BPM is 16 cells of 125 ms, so the kick lands at 0, 500, 1000 and 1875 ms,
        // keeping its o and g volumes.
        SavedBeat beat = AiBeatCodec.parseReply("{\"bpm\":120,\"bars\":1,\"rows\":{\"KICK\":\"x... o... g... ...x\"}}",
                "ROCK", "ROOM", "OFF", 120, "");
        // Described back, these hits fit a 4-step grid, so the row text, grouped four cells a
        // beat, comes out the same as the reply that made it.
        String described = AiBeatCodec.describeBeat(120, 1, "ROCK", "ROOM", beat.getHits());
        assertEquals("{\"bpm\":120,\"bars\":1,\"stepsPerBeat\":4,\"kit\":\"ROCK\",\"reverb\":\"ROOM\","
                + "\"rows\":{\"KICK\":\"x... o... g... ...x\"}}", described);
        // Hits on a triplet grid are described with 3 steps a beat; one just before the loop wraps to its end.
        String triplets = AiBeatCodec.describeBeat(120, 1, null, null, List.of(
                new RecordedHit(DrumPiece.RIDE, 167, 1, 1f), new RecordedHit(DrumPiece.RIDE, 333, 1, 0.5f),
                new RecordedHit(DrumPiece.RIDE, -160, 1, 1f)));
        // At 120 BPM a beat is 500 ms and a triplet cell 166.7 ms. 167 ms is cell 1 at full volume
        // (x) and 333 ms is cell 2 at 0.5 (g). -160 ms wraps to 1840 ms in the 2000 ms loop, which
        // is cell 11, the last. The null kit comes out as ROCK.
        assertTrue(triplets, triplets.contains("\"stepsPerBeat\":3,\"kit\":\"ROCK\"")
                && triplets.endsWith("\"RIDE\":\".xg ... ... ..x\"}}"));
    }

    @Test
    public void builtRequestsPassTheRuntimeChecks() throws Exception {
        // The built create request must pass RuntimeAiRequest.validate. Its 2048 tokens is the
        // highest value accepted, since 2049 fails below.
        JSONObject create = AiBeatCodec.buildCreateRequest("funky groove");
        RuntimeAiRequest.validate(create);
        assertEquals(2048, create.getInt("maxOutputTokens"));
        // The modify request carries the current beat in its prompt in row form, so a kick at 0 ms
        // starts the KICK row with x.
        JSONObject modify = AiBeatCodec.buildModifyRequest("add a crash", 100, 2, "ROCK", "ROOM",
                List.of(new RecordedHit(DrumPiece.KICK, 0, 1, 1f)));
        RuntimeAiRequest.validateJson(modify.toString());
        assertTrue(modify.getString("prompt").contains("\"KICK\":\"x"));
    }

    @Test
    public void runtimeChecksRejectEachBadField() throws Exception {
        // A 16-letter requestId is accepted, while "short" and a 17-digit number are refused.
        String id = "\"requestId\":\"abcdefghijklmnop\"";
        // Each pair holds a raw request and the reason that must follow the
        // "invalid_runtime_input: " prefix. No-break space plus tab counts as empty, a carriage
        // return is refused, and 2.5 or "100" is not an integer. 98305 copies of é make 196610
        // UTF-8 bytes. That prompt is also over 16000 characters yet yields the byte message, so
        // the byte limit is checked first.
        String[][] cases = {
            {"[1]", "Expected a JSON object."},
            {"{" + id + ",\"prompt\":\"p\",\"temperature\":1}", "Unsupported runtime AI option"},
            {"{\"requestId\":\"short\",\"prompt\":\"p\"}", "requestId must contain"},
            {"{\"requestId\":12345678901234567,\"prompt\":\"p\"}", "requestId must contain"},
            {"{" + id + ",\"prompt\":\" \\u00a0\\t\"}", "prompt must be a non-empty string."},
            {"{" + id + ",\"prompt\":\"a\\rb\"}", "prompt contains unsupported control characters."},
            {"{" + id + ",\"prompt\":\"p\",\"system\":\"\"}", "system must be a non-empty string."},
            {"{" + id + ",\"prompt\":\"p\",\"maxOutputTokens\":2.5}", "maxOutputTokens must be an integer"},
            {"{" + id + ",\"prompt\":\"p\",\"maxOutputTokens\":\"100\"}", "maxOutputTokens must be an integer"},
            {"{" + id + ",\"prompt\":\"p\",\"maxOutputTokens\":2049}", "maxOutputTokens must be an integer"},
            {"{" + id + ",\"prompt\":\"p\",\"json\":\"yes\"}", "json must be a boolean."},
            {"{" + id + ",\"prompt\":\"" + "é".repeat(98305) + "\"}", "AI request exceeds 196608 UTF-8 bytes."},
            {"{" + id + ",\"prompt\":\"" + "p".repeat(16001) + "\"}", "prompt exceeds 16000 characters (received 16001)"},
        };
        for (String[] c : cases) {
            String message = error(() -> RuntimeAiRequest.validateJson(c[0]));
            assertTrue(message, message.startsWith("invalid_runtime_input: " + c[1]));
        }
        // Tab and newline are allowed, 2048.0 counts as an integer, and json false is accepted, so
        // this must throw nothing.
        RuntimeAiRequest.validateJson("{" + id + ",\"prompt\":\"a\\tb\\nc\",\"maxOutputTokens\":2048.0,\"json\":false}");
    }

    @Test
    public void generateChecksTheRequestBeforeTheBrokerAndTheBrokerBeforeSending() throws Exception {
        // Slot 0 gets a request with no requestId. Slot 1 gets a built, valid request, so only the
        // broker check can fail it.
        String[] messages = new String[2];
        PocketAi.generate(RuntimeEnvironment.getApplication(), new JSONObject("{\"prompt\":\"p\"}"), callback(messages, 0));
        PocketAi.generate(RuntimeEnvironment.getApplication(), AiBeatCodec.buildCreateRequest("beat"), callback(messages, 1));
        // Polls up to 500 times, 10 ms apart, idling the main looper each round so callbacks
        // posted there run. Only slot 1 is waited for.
        for (int i = 0; i < 500 && messages[1] == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(messages[0], messages[0].startsWith("invalid_runtime_input: requestId"));
        assertEquals("Install the matching official IxleDor app first.", messages[1]);
    }

    /**
     * Each callback writes "result" or the error message into its own slot, which stays null until
     * one fires.
     */
    private static PocketAi.Callback callback(String[] messages, int index) {
        return new PocketAi.Callback() {
            @Override public void onResult(JSONObject response) { messages[index] = "result"; }
            @Override public void onError(String message) { messages[index] = message; }
        };
    }
}
