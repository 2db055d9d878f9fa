/*
 * Sends at most one successful analytics ping per product per local calendar day. start hands the
 * options to ping on a virtual thread; ping checks the date stored in the product's preferences
 * node, builds a field map, serialises it with the small JSON writer (toJson, jsonValue, quote)
 * and posts it. The date is written only after a 2xx reply, so a failed attempt leaves the day
 * open for a later start. The HTTP client and preferences root are shared statics, and
 * resetDailyPing clears the stored date so the next start sends again.
 */
package com.renrotor.analytics;

import com.renrotor.analytics.internal.BuildConfig;
import com.renrotor.analytics.internal.InstallId;
import com.renrotor.analytics.internal.SystemInfo;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.time.LocalDate;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import static java.lang.System.Logger.Level.INFO;
import static java.lang.System.Logger.Level.WARNING;

/**
 * Analytics for desktop applications: <strong>one anonymous ping per calendar
 * day</strong>.
 *
 * <p>Call {@link #start(AnalyticsOptions)} once at startup; it returns immediately and
 * runs the network call on a virtual thread. Failures are caught and logged, so
 * analytics can never crash a desktop app.
 */
public final class RenrotorAnalytics {

    /** Version of this SDK. */
    public static final String SDK_VERSION = BuildConfig.SDK_VERSION;

    /** Outcome of {@link #start(AnalyticsOptions)}. */
    public enum PingResult {
        /** The server accepted the ping. */
        SENT,
        /** Today was already recorded. */
        ALREADY_SENT_TODAY,
        /** Could not send now; it remains eligible later today. */
        FAILED
    }

    private static final System.Logger LOG = System.getLogger(RenrotorAnalytics.class.getName());
    private static final String LAST_PING_DATE = "last_ping_date";
    /**
     * Root for the per-product nodes; InstallId also keeps its fallback machine id directly here,
     * so that fallback is shared by all products.
     */
    private static final Preferences PREFS = Preferences.userRoot().node("com/renrotor/analytics");
    /**
     * One client reused for every ping; only connection setup is capped here, and each request
     * gets its own overall limit.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .build();

    private RenrotorAnalytics() {}

    /**
     * Starts analytics in the background on a virtual thread and returns immediately.
     * The returned future completes with the result of that single ping attempt but
     * callers may safely ignore it.
     */
    public static CompletableFuture<PingResult> start(AnalyticsOptions options) {
        var result = new CompletableFuture<PingResult>();
        // ping catches checked and runtime exceptions itself and returns FAILED, so in those cases
        // the future completes with a result rather than exceptionally.
        Thread.ofVirtual().name("renrotor-analytics").start(() -> result.complete(ping(options)));
        return result;
    }

    /** Stable SHA-256 install fingerprint. */
    public static String getInstallId(String productId) {
        return InstallId.of(productId, PREFS);
    }

    /** Clears today's ping for {@code productId}. */
    public static void resetDailyPing(String productId) {
        try {
            var node = productNode(productId);
            node.remove(LAST_PING_DATE);
            node.flush();
        } catch (BackingStoreException | RuntimeException exception) {
            LOG.log(INFO, "Analytics: daily ping not reset: " + exception.getMessage());
        }
    }

    private static PingResult ping(AnalyticsOptions options) {
        try {
            var node = productNode(options.getProductId());
            // ISO yyyy-MM-dd text for the date in the default time zone, compared as a plain
            // string with the stored value.
            var today = LocalDate.now().toString();
            if (today.equals(node.get(LAST_PING_DATE, null))) return PingResult.ALREADY_SENT_TODAY;

            var fields = new LinkedHashMap<String, Object>();
            fields.put("product_id", options.getProductId());
            fields.put("install_id", getInstallId(options.getProductId()));
            fields.put("app_version", options.getAppVersion());
            fields.put("platform", SystemInfo.platform());
            fields.put("os", SystemInfo.os());
            fields.put("arch", SystemInfo.arch());
            fields.put("language", options.getLanguage());
            fields.put("is_premium", options.isPremium());
            fields.put("custom", options.getCustomFields());

            var request = HttpRequest.newBuilder(URI.create(options.getEndpoint()))
                    .timeout(Duration.ofSeconds(15))
                    .header("Content-Type", "application/json")
                    .header("X-API-KEY", options.getApiKey())
                    .POST(HttpRequest.BodyPublishers.ofString(toJson(fields)))
                    .build();

            var response = HTTP.send(request, HttpResponse.BodyHandlers.ofString());
            var status = response.statusCode();
            if (status >= 200 && status < 300) {
                // Recorded only on a 2xx reply and flushed so the date reaches the backing store
                // before SENT is reported; refusals and exceptions skip this.
                node.put(LAST_PING_DATE, today);
                node.flush();
                LOG.log(INFO, "Analytics: ping sent for " + options.getProductId());
                return PingResult.SENT;
            }
            // A 4xx other than 429 logs at WARNING and everything else at INFO: 401 gives WARNING,
            // while 429 and 503 give INFO.
            var level = status >= 400 && status < 500 && status != 429 ? WARNING : INFO;
            var body = response.body();
            LOG.log(level, "Analytics: ping refused, HTTP " + status + " "
                    + body.substring(0, Math.min(200, body.length())));
            return PingResult.FAILED;
        } catch (InterruptedException exception) {
            // Restores the interrupt flag so code that owns the thread can still see the
            // interruption.
            Thread.currentThread().interrupt();
            return PingResult.FAILED;
        } catch (IOException | BackingStoreException | RuntimeException exception) {
            LOG.log(INFO, "Analytics: ping not sent: " + exception);
            return PingResult.FAILED;
        }
    }

    private static Preferences productNode(String productId) {
        // Lowercases and turns every character outside a-z, 0-9 and hyphen into an underscore, so
        // "My App.Pro" becomes "my_app_pro"; ids that map to the same name share one stored date.
        return PREFS.node(productId.toLowerCase().replaceAll("[^a-z0-9-]", "_"));
    }

    /**
     * Fields whose value jsonValue rejects are left out entirely, which is why the comma test
     * looks at the builder length rather than a loop index.
     */
    private static String toJson(Map<String, ?> fields) {
        var json = new StringBuilder("{");
        for (var field : fields.entrySet()) {
            var value = jsonValue(field.getValue());
            if (value == null) continue;
            if (json.length() > 1) json.append(',');
            json.append(quote(field.getKey())).append(':').append(value);
        }
        return json.append('}').toString();
    }

    /**
     * Returns null for NaN or infinite numbers, so {a=NaN, b=1} serialises as {"b":1}; maps
     * recurse with keys turned into strings, and any other value, null included, becomes a quoted
     * string of its String.valueOf form.
     */
    private static String jsonValue(Object value) {
        if (value instanceof Boolean flag) return flag.toString();
        if (value instanceof Number number) {
            double asDouble = number.doubleValue();
            return Double.isNaN(asDouble) || Double.isInfinite(asDouble) ? null : number.toString();
        }
        if (value instanceof Map<?, ?> map) {
            Map<String, Object> nested = new LinkedHashMap<>();
            map.forEach((key, nestedValue) -> nested.put(String.valueOf(key), nestedValue));
            return toJson(nested);
        }
        return quote(String.valueOf(value));
    }

    private static String quote(String text) {
        var quoted = new StringBuilder("\"");
        for (var character : text.toCharArray()) {
            switch (character) {
                case '"' -> quoted.append("\\\"");
                case '\\' -> quoted.append("\\\\");
                default -> {
                    if (character < 0x20) {
                        quoted.append("\\u%04x".formatted((int) character));
                    } else {
                        quoted.append(character);
                    }
                }
            }
        }
        return quoted.append('"').toString();
    }
}
