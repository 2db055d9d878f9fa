/**
 * One-ping-per-day anonymous analytics for desktop products.
 */
module com.renrotor.analytics {
    // The ping goes over java.net.http; java.prefs keeps per-product state.
    requires java.net.http;
    requires java.prefs;

    exports com.renrotor.analytics;
}
