package com.renrotor.analytics.internal;

/** Build-time constants. */
public final class BuildConfig {
    public static final String SDK_VERSION = "1.1.0";
    public static final String ANALYTICS_ENDPOINT = "https://analytics.example/api/v1/analytics/apps/ping";

    private BuildConfig() {}
}
