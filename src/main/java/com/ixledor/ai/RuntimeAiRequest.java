/*
 * Checks a runtime AI request before it is sent. validateJson measures the raw UTF-8 size and
 * parses the text, then validate checks the allowed keys, the requestId pattern, the prompt and
 * optional system text, the token limit and the json flag. Every rejection is an
 * IllegalArgumentException whose message starts with "invalid_runtime_input: ".
 */
package com.ixledor.ai;

import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import org.json.JSONObject;

/** Validates JSON requests for runtime AI text generation. */
public final class RuntimeAiRequest {
    /**
     * The prompt and system limits count UTF-16 chars in text(), while MAX_REQUEST_BYTES (196,608)
     * applies to the whole serialized request in UTF-8 bytes.
     */
    public static final int MAX_PROMPT_CHARS = 16_000;
    public static final int MAX_SYSTEM_CHARS = 10_000;
    public static final int MAX_REQUEST_BYTES = 192 * 1024;
    public static final int MAX_OUTPUT_TOKENS = 2_048;

    private RuntimeAiRequest() {}

    public static JSONObject validateJson(String json) {
        if (json == null) throw invalid("Expected a JSON object.");
        // Size is checked before parsing, so oversized input is rejected without building a
        // JSONObject.
        if (json.getBytes(StandardCharsets.UTF_8).length > MAX_REQUEST_BYTES) {
            throw invalid("AI request exceeds " + MAX_REQUEST_BYTES + " UTF-8 bytes.");
        }
        JSONObject request;
        try {
            request = new JSONObject(json);
        } catch (Exception ignored) {
            throw invalid("Expected a JSON object.");
        }
        validate(request);
        return request;
    }

    public static void validate(JSONObject request) {
        if (request == null) throw invalid("Expected a JSON object.");
        // Any key outside the five listed ones fails the whole request, so a misspelled option is
        // an error instead of being ignored.
        for (Iterator<String> keys = request.keys(); keys.hasNext();) {
            String key = keys.next();
            if (!"requestId".equals(key) && !"prompt".equals(key) && !"system".equals(key)
                && !"json".equals(key) && !"maxOutputTokens".equals(key)) {
                throw invalid("Unsupported runtime AI option. Allowed: requestId, prompt, system, json, maxOutputTokens.");
            }
        }
        Object requestId = request.opt("requestId");
        // Must be a String, not a number; a 36-character UUID from PocketAi.newRequestId passes.
        if (!(requestId instanceof String) || !((String) requestId).matches("[a-zA-Z0-9_-]{16,80}")) {
            throw invalid("requestId must contain 16 to 80 letters, digits, hyphens or underscores.");
        }
        // prompt is required, while system, maxOutputTokens and json are checked only when
        // present.
        text(request.opt("prompt"), "prompt", MAX_PROMPT_CHARS);
        if (request.has("system")) text(request.opt("system"), "system", MAX_SYSTEM_CHARS);
        if (request.has("maxOutputTokens")) {
            Object value = request.opt("maxOutputTokens");
            // Non-numbers become NaN, which fails both comparisons below; for example 2048 passes,
            // 2.5 fails the floor check, and 0 or 2049 fail the range.
            double number = value instanceof Number ? ((Number) value).doubleValue() : Double.NaN;
            if (!(number >= 1) || !(number <= MAX_OUTPUT_TOKENS) || number != Math.floor(number)) {
                throw invalid("maxOutputTokens must be an integer from 1 to " + MAX_OUTPUT_TOKENS + ".");
            }
        }
        if (request.has("json") && !(request.opt("json") instanceof Boolean)) {
            throw invalid("json must be a boolean.");
        }
    }

    private static void text(Object value, String name, int max) {
        if (!(value instanceof String) || blank((String) value)) {
            throw invalid(name + " must be a non-empty string.");
        }
        String text = (String) value;
        // For example a 16,001-char prompt fails here even when the whole request fits the byte
        // limit.
        if (text.length() > max) {
            throw invalid(name + " exceeds " + max + " characters (received " + text.length()
                + "). Shorten the assembled instructions, history or memories before retrying.");
        }
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Tab (9) and line feed (10) are allowed; carriage return (13), the other codes up to
            // 31, and DEL are rejected.
            if (c <= 8 || (c >= 11 && c <= 31) || c == 127) {
                throw invalid(name + " contains unsupported control characters.");
            }
        }
    }

    /**
     * Returns true when every char is in the listed whitespace set, so an empty string also counts
     * as blank and text() rejects it.
     */
    private static boolean blank(String value) {
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c != ' ' && (c < '\t' || c > '\r') && c != 0x00A0 && c != 0x1680
                && (c < 0x2000 || c > 0x200A) && c != 0x2028 && c != 0x2029
                && c != 0x202F && c != 0x205F && c != 0x3000 && c != 0xFEFF) return false;
        }
        return true;
    }

    /**
     * Returned rather than thrown, so callers write "throw invalid(...)" and the compiler sees the
     * branch end.
     */
    private static IllegalArgumentException invalid(String reason) {
        return new IllegalArgumentException("invalid_runtime_input: " + reason);
    }
}
