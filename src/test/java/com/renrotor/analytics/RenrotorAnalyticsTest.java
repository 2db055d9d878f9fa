package com.renrotor.analytics;

import com.renrotor.analytics.RenrotorAnalytics.PingResult;
import com.renrotor.analytics.internal.SystemInfo;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Runs each job through the public calls against a local server on 127.0.0.1. */
class RenrotorAnalyticsTest {

    private record Request(String method, Headers headers, String body) {}

    private static final List<Request> REQUESTS = new CopyOnWriteArrayList<>();
    private static volatile int status;
    private static HttpServer server;

    @BeforeAll
    static void startServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            var body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            REQUESTS.add(new Request(exchange.getRequestMethod(), exchange.getRequestHeaders(), body));
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
    }

    @AfterAll
    static void stopServer() {
        server.stop(0);
    }

    @BeforeEach
    void answerOk() {
        status = 200;
        REQUESTS.clear();
    }

    private static PingResult start(String productId, int port) {
        var options = new AnalyticsOptions(productId, "1.0", "key")
                .setEndpoint("http://127.0.0.1:" + port + "/api/v1/analytics/apps/ping");
        return RenrotorAnalytics.start(options).join();
    }

    private static PingResult start(String productId) {
        return start(productId, server.getAddress().getPort());
    }

    @Test
    void acceptedPingPostsTheOptionsAsJson() {
        RenrotorAnalytics.resetDailyPing("json-app");
        var custom = new LinkedHashMap<String, Object>();
        custom.put("plan", "say \"pro\"\n");
        custom.put("seats", 3);
        custom.put("ratio", Double.NaN);
        custom.put("tags", List.of("a"));
        custom.put("beta", true);
        var options = new AnalyticsOptions(" json-app ", " 2.0 ", " key-1 ")
                .setIsPremium(true)
                .setLanguage("de-DE")
                .setCustomFields(custom)
                .setEndpoint("http://127.0.0.1:" + server.getAddress().getPort() + "/api/v1/analytics/apps/ping");

        assertEquals(PingResult.SENT, RenrotorAnalytics.start(options).join());

        var request = REQUESTS.getFirst();
        assertEquals("POST", request.method());
        assertEquals("application/json", request.headers().getFirst("Content-Type"));
        assertEquals("key-1", request.headers().getFirst("X-API-KEY"));
        assertEquals("{\"product_id\":\"json-app\",\"install_id\":\"" + RenrotorAnalytics.getInstallId("json-app")
                + "\",\"app_version\":\"2.0\",\"platform\":\"" + SystemInfo.platform()
                + "\",\"os\":\"" + SystemInfo.os() + "\",\"arch\":\"" + System.getProperty("os.arch")
                + "\",\"language\":\"de-DE\",\"is_premium\":true"
                + ",\"custom\":{\"plan\":\"say \\\"pro\\\"\\u000a\",\"seats\":3,\"beta\":true}}", request.body());
    }

    @Test
    void secondStartOnTheSameDaySendsNothing() {
        RenrotorAnalytics.resetDailyPing("My App.Pro");
        assertEquals(PingResult.SENT, start("My App.Pro"));
        assertEquals(PingResult.ALREADY_SENT_TODAY, start("My App.Pro"));
        assertEquals(PingResult.ALREADY_SENT_TODAY, start("my_app_pro"));
        assertEquals(1, REQUESTS.size());
    }

    @Test
    void refusedOrUnreachablePingFailsAndLeavesTheDayOpen() throws IOException {
        RenrotorAnalytics.resetDailyPing("retry-app");
        status = 401;
        assertEquals(PingResult.FAILED, start("retry-app"));
        status = 503;
        assertEquals(PingResult.FAILED, start("retry-app"));
        int closedPort;
        try (var socket = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        assertEquals(PingResult.FAILED, start("retry-app", closedPort));
        status = 204;
        assertEquals(PingResult.SENT, start("retry-app"));
    }

    @Test
    void resetDailyPingLetsTheNextStartSend() {
        RenrotorAnalytics.resetDailyPing("reset-app");
        assertEquals(PingResult.SENT, start("reset-app"));
        RenrotorAnalytics.resetDailyPing("reset-app");
        assertEquals(PingResult.SENT, start("reset-app"));
        assertEquals(2, REQUESTS.size());
    }

    @Test
    void installIdIsAStablePerProductHash() {
        var id = RenrotorAnalytics.getInstallId("app");
        assertTrue(id.matches("[0-9a-f]{64}"), id);
        assertEquals(id, RenrotorAnalytics.getInstallId("app"));
        assertEquals(id, RenrotorAnalytics.getInstallId(" App "));
        assertNotEquals(id, RenrotorAnalytics.getInstallId("other-app"));
    }

    @Test
    void optionsRejectANullRequiredValueByName() {
        assertEquals("productId", assertThrows(NullPointerException.class,
                () -> new AnalyticsOptions(null, "1.0", "key")).getMessage());
        assertEquals("appVersion", assertThrows(NullPointerException.class,
                () -> new AnalyticsOptions("app", null, "key")).getMessage());
        assertEquals("apiKey", assertThrows(NullPointerException.class,
                () -> new AnalyticsOptions("app", "1.0", null)).getMessage());
    }
}
