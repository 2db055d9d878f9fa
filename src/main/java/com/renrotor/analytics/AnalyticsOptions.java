/*
 * Holds the settings for one analytics start: three trimmed, non-null identifying strings fixed at
 * construction, plus an optional premium flag, custom fields, language and endpoint set through
 * chained setters that each return this instance. The ping reads every value through the getters
 * when it builds its request, and custom fields are filtered once, in their setter, into a
 * read-only map.
 */
package com.renrotor.analytics;

import com.renrotor.analytics.internal.BuildConfig;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * Configuration for {@link RenrotorAnalytics#start(AnalyticsOptions)}.
 *
 * <p>Only the three required values identify the product, and every other
 * field has a default.
 */
public final class AnalyticsOptions {

    public static final String DEFAULT_ENDPOINT = BuildConfig.ANALYTICS_ENDPOINT;

    private final String productId;
    private final String appVersion;
    private final String apiKey;

    private boolean isPremium;
    private Map<String, Object> customFields = Map.of();
    /**
     * Captured from the JVM default locale when the options object is built, e.g. en-US.
     */
    private String language = Locale.getDefault().toLanguageTag();
    private String endpoint = DEFAULT_ENDPOINT;

    public AnalyticsOptions(String productId, String appVersion, String apiKey) {
        // Trimmed, so " app " is stored as "app"; null throws NullPointerException naming the
        // field.
        this.productId = Objects.requireNonNull(productId, "productId").trim();
        this.appVersion = Objects.requireNonNull(appVersion, "appVersion").trim();
        this.apiKey = Objects.requireNonNull(apiKey, "apiKey").trim();
    }

    public AnalyticsOptions setIsPremium(boolean isPremium) {
        this.isPremium = isPremium;
        return this;
    }

    /**
     * Replaces any earlier map rather than merging, keeps insertion order, and drops null keys and
     * values that are not String, Number or Boolean, so {plan=pro, seats=3, tags=[a]} keeps plan
     * and seats only.
     */
    public AnalyticsOptions setCustomFields(Map<String, ?> customFields) {
        Map<String, Object> kept = new LinkedHashMap<>();
        Objects.requireNonNull(customFields, "customFields").forEach((key, value) -> {
            if (key != null && (value instanceof String || value instanceof Number || value instanceof Boolean)) {
                kept.put(key, value);
            }
        });
        this.customFields = Collections.unmodifiableMap(kept);
        return this;
    }

    public AnalyticsOptions setLanguage(String language) {
        this.language = Objects.requireNonNull(language, "language");
        return this;
    }

    public AnalyticsOptions setEndpoint(String endpoint) {
        this.endpoint = Objects.requireNonNull(endpoint, "endpoint");
        return this;
    }

    public String getProductId() {
        return productId;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getApiKey() {
        return apiKey;
    }

    public boolean isPremium() {
        return isPremium;
    }

    public Map<String, Object> getCustomFields() {
        return customFields;
    }

    public String getLanguage() {
        return language;
    }

    public String getEndpoint() {
        return endpoint;
    }
}
