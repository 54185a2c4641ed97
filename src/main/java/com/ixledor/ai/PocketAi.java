/*
 * Gives the app a client for a separate on-device AI broker app. isAvailable checks the broker's
 * version, its content provider and its signing certificate digest, and requestAccess opens the
 * broker's access activity. generate runs validation, a fresh availability check and the provider
 * call on a shared worker pool, then posts one callback, success or error, through the main-thread
 * handler. Callers can use validateRequest to check a request before they send it.
 */
package com.ixledor.ai;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.security.MessageDigest;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Client for IxleDor on-device AI.
 */
public final class PocketAi {
    /**
     * Package name of the broker; isAvailable also requires the provider resolved for the runtime
     * AI authority to belong to this same package.
     */
    private static final String BROKER = "com.ixledor";
    /**
     * Lowercase hex SHA-256 of the broker's only signing certificate, compared as a string in
     * isAvailable.
     */
    private static final String CERT =
        "254bed4738029fe29eb606030ae8daf7cb258daa4572fc795b9e84f2c7b82269";
    /**
     * Shared by every generate call, so at most two requests run at once and further ones queue.
     */
    private static final ExecutorService WORK = Executors.newFixedThreadPool(2);
    static final Handler MAIN = new Handler(Looper.getMainLooper());

    public interface Callback {
        void onResult(JSONObject response);
        void onError(String message);
    }

    private PocketAi() {}

    /** Whether the exact supported IxleDor AI broker is installed and signed by IxleDor. */
    public static boolean isAvailable(Context context) {
        // Any failure, including the package not being installed, is caught below and reported as
        // false instead of thrown.
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(BROKER, PackageManager.GET_SIGNATURES);
            ProviderInfo provider = manager.resolveContentProvider("com.ixledor.runtimeai", 0);
            // Rejects version codes below 77, a provider that is missing, disabled or owned by
            // another package, and zero or several signatures, all before any hashing.
            if (info.versionCode < 77
                || provider == null || !BROKER.equals(provider.packageName) || !provider.enabled
                || info.signatures == null || info.signatures.length != 1) return false;
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(info.signatures[0].toByteArray());
            StringBuilder hex = new StringBuilder();
            // Each byte becomes two lowercase hex digits under Locale.ROOT, matching the form of
            // CERT.
            for (byte b : digest) hex.append(String.format(Locale.ROOT, "%02x", b));
            return CERT.equals(hex.toString());
        } catch (Exception unused) {
            return false;
        }
    }

    /** Starts IxleDor's AI access activity. */
    public static void requestAccess(Activity activity, int requestCode) {
        // Launches the explicit component only for a verified broker; the answer returns to the
        // activity's onActivityResult with the same requestCode.
        if (!isAvailable(activity)) throw new IllegalStateException("Install the matching official IxleDor app first.");
        activity.startActivityForResult(
            new Intent().setComponent(new ComponentName(BROKER, "com.ixledor.runtimeai.RuntimeAiAccessActivity")),
            requestCode);
    }

    /**
     * A random UUID string is 36 hex digits and hyphens, which fits the requestId pattern
     * RuntimeAiRequest enforces.
     */
    public static String newRequestId() {
        return UUID.randomUUID().toString();
    }

    public static void validateRequest(JSONObject request) {
        RuntimeAiRequest.validate(request);
    }

    /** Performs a validated JSON request off the UI thread and posts the result back on the main thread. */
    public static void generate(Context context, final JSONObject request, final Callback callback) {
        // The worker keeps only the application context, not a possibly short-lived Activity.
        final Context appContext = context.getApplicationContext();
        // Serialized on the caller's thread, so later edits to the JSONObject do not change what
        // is sent; a null request fails validation in the worker and arrives as onError.
        final String json = request == null ? null : request.toString();
        WORK.execute(new Runnable() {
            @Override public void run() {
                try {
                    RuntimeAiRequest.validateJson(json);
                    // Checked again on each call because the broker can be removed or replaced
                    // after access was granted.
                    if (!isAvailable(appContext)) {
                        throw new IllegalStateException("Install the matching official IxleDor app first.");
                    }
                    Bundle args = new Bundle();
                    args.putString("request", json);
                    // The reply bundle carries either an "error" string or a "result" JSON string;
                    // a result that does not parse also ends in onError.
                    Bundle result = appContext.getContentResolver()
                        .call(Uri.parse("content://com.ixledor.runtimeai"), "generate", null, args);
                    if (result == null) throw new IllegalStateException("IxleDor AI is unavailable.");
                    if (result.containsKey("error")) throw new IllegalStateException(result.getString("error"));
                    final JSONObject response = new JSONObject(result.getString("result"));
                    MAIN.post(new Runnable() {
                        @Override public void run() { callback.onResult(response); }
                    });
                } catch (final Exception error) {
                    // Exceptions without a message still give the callback a readable text.
                    final String message = error.getMessage() == null ? "AI request failed." : error.getMessage();
                    MAIN.post(new Runnable() {
                        @Override public void run() { callback.onError(message); }
                    });
                }
            }
        });
    }
}
