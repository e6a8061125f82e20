/*
 * Each test runs against a fresh Spring context that holds the module's configuration plus three
 * host beans: the test's Vert.x instance, a ReporterService that appends every Metrics to a list,
 * and a Configuration that answers only the port key. Before each test, the context registers the
 * API context and starts the service, then waits for the port to accept connections. Tests then
 * post JSON with java.net.http and check the status code, the response body and the collected
 * records.
 */
package com.mineza.reactor.edge.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mineza.reactor.edge.spring.EdgeReactorConfiguration;

import io.gravitee.gateway.report.ReporterService;
import io.gravitee.node.api.configuration.Configuration;
import io.gravitee.reporter.api.v4.metric.Metrics;
import io.vertx.rxjava3.core.Vertx;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Boots the module as the gateway does and sends it real HTTP requests.
 */
class EdgeServerTest {

    private static final EdgeApiContext API = new EdgeApiContext("api-1", "Edge API", "env-1", "org-1");

    /**
     * Records are added from the server's event-loop thread and read from the test thread, so the
     * list has to tolerate that cross-thread access.
     */
    private final List<Metrics> reported = new CopyOnWriteArrayList<>();
    private final Vertx vertx = Vertx.vertx();
    private final AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
    private EdgeConfigurationRegistry registry;
    private EdgeVerticleService service;
    private int port;

    @BeforeEach
    void startGateway() throws Exception {
        // Binding port 0 lets the OS pick a free port; the socket is closed again so the server
        // can bind that port itself.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        context.register(EdgeReactorConfiguration.class);
        context.registerBean(Vertx.class, () -> vertx);
        context.registerBean(ReporterService.class, () -> reported::add);
        // A method reference is used because a lambda cannot implement Configuration's generic
        // getProperty method. property() reads the port field when called, so the port must
        // already be assigned here.
        context.registerBean(Configuration.class, () -> this::property);
        context.refresh();
        registry = context.getBean(EdgeConfigurationRegistry.class);
        // The API context is registered before the service starts, so every request in a test
        // already sees a deployed API unless the test clears it.
        registry.register(API);
        service = context.getBean(EdgeVerticleService.class);
        service.start();
        // This blocks until a TCP connect to the port succeeds, so the first request does not race
        // the server's bind.
        awaitListening(true);
    }

    @AfterEach
    void stopGateway() {
        context.close();
        vertx.close();
    }

    @Test
    void heartbeatReportsOneRecordForTheDeployedApi() throws Exception {
        // The blank mode value is expected to be dropped: the keyword map checked below has no
        // mode entry.
        HttpResponse<String> response = post("/heartbeat", """
            {"hostname": "laptop-1", "version": "1.2.0", "mode": " ", "os": "linux", "uptime_sec": 3600,
             "timestamp": "2026-12-16T10:00:00Z"}""");

        assertEquals(200, response.statusCode());
        assertEquals(1, reported.size());
        Metrics metrics = reported.get(0);
        assertEquals(millis("2026-12-16T10:00:00Z"), metrics.getTimestamp());
        assertEquals(
            List.of("api-1", "Edge API", "env-1", "org-1", "client-1", "127.0.0.1", "127.0.0.1"),
            List.of(
                metrics.getApiId(),
                metrics.getApiName(),
                metrics.getEnvironmentId(),
                metrics.getOrganizationId(),
                metrics.getClientIdentifier(),
                metrics.getRemoteAddress(),
                metrics.getLocalAddress()
            )
        );
        // Text fields land under keyword_edge_ keys and the record type is added as
        // keyword_edge_type; numbers land under long_edge_ keys as Long.
        assertEquals(
            Map.of(
                "keyword_edge_type", "heartbeat",
                "keyword_edge_hostname", "laptop-1",
                "keyword_edge_version", "1.2.0",
                "keyword_edge_os", "linux"
            ),
            metrics.getAdditionalKeywordMetrics()
        );
        assertEquals(Map.of("long_edge_uptime_sec", 3600L), metrics.getAdditionalMetrics());
    }

    @Test
    void metricsBatchReportsOneRecordPerEvent() throws Exception {
        // The second event has no model, tokens_out or latency_ms.
        HttpResponse<String> response = post("/metrics", """
            {"events": [
              {"type": "llm", "timestamp": "2026-12-16T10:00:00Z", "provider": "openai", "model": "gpt-4o",
               "tokens_in": 10, "tokens_out": 20, "latency_ms": 300},
              {"type": "llm", "timestamp": "2026-12-16T10:05:00Z", "provider": "mistral", "tokens_in": 7}
            ]}""");

        assertEquals(200, response.statusCode());
        assertEquals(
            List.of(millis("2026-12-16T10:00:00Z"), millis("2026-12-16T10:05:00Z")),
            reported.stream().map(Metrics::getTimestamp).toList()
        );
        // Missing numeric fields come out as 0L, so the second event gives tokens_in 7, tokens_out
        // 0 and latency_ms 0, and records keep the events' order.
        assertEquals(
            List.of(
                Map.of("long_edge_tokens_in", 10L, "long_edge_tokens_out", 20L, "long_edge_latency_ms", 300L),
                Map.of("long_edge_tokens_in", 7L, "long_edge_tokens_out", 0L, "long_edge_latency_ms", 0L)
            ),
            reported.stream().map(Metrics::getAdditionalMetrics).toList()
        );
    }

    @Test
    void shadowAiReportsEachDetectionAtPeriodEnd() throws Exception {
        // Two detections in one period should give two records.
        HttpResponse<String> response = post("/shadow-ai", """
            {"period_start": "2026-12-16T09:00:00Z", "period_end": "2026-12-16T10:00:00Z",
             "detections": [{"provider": "openai", "process": "chrome", "count": 3},
                            {"provider": "mistral", "process": "curl", "count": 1}]}""");

        assertEquals(200, response.statusCode());
        assertEquals(2, reported.size());
        for (Metrics metrics : reported) {
            // Each record is stamped with period_end, while period_start is carried only as a
            // keyword string.
            assertEquals(millis("2026-12-16T10:00:00Z"), metrics.getTimestamp());
            assertEquals("2026-12-16T09:00:00Z", metrics.getAdditionalKeywordMetrics().get("keyword_edge_period_start"));
        }
        // Index 1 is the second detection, so records follow detection order and each carries its
        // own process and count.
        assertEquals("curl", reported.get(1).getAdditionalKeywordMetrics().get("keyword_edge_process"));
        assertEquals(Map.of("long_edge_count", 1L), reported.get(1).getAdditionalMetrics());
    }

    @Test
    void stopUndeploysTheServer() throws Exception {
        service.stop();

        // Polls until a connect is refused, proving the server's port was released.
        awaitListening(false);
    }

    @Test
    void heartbeatWithoutTimestampIsRejected() throws Exception {
        HttpResponse<String> response = post("/heartbeat", "{\"hostname\": \"laptop-1\"}");

        // The 400 body is the exception message produced when the payload is checked, and nothing
        // reaches the reporter.
        assertEquals(400, response.statusCode());
        assertEquals("Missing required field: timestamp", response.body());
        assertTrue(reported.isEmpty());
    }

    @Test
    void batchWithAnInvalidEntryReportsNothing() throws Exception {
        // The first event is valid and the second lacks a timestamp; in the shadow-ai body one
        // detection is null. Both batches must be rejected as a whole.
        HttpResponse<String> metrics = post("/metrics", """
            {"events": [{"timestamp": "2026-12-16T10:00:00Z", "provider": "openai"}, {"provider": "mistral"}]}""");
        HttpResponse<String> shadowAi = post("/shadow-ai", """
            {"period_end": "2026-12-16T10:00:00Z", "detections": [{"provider": "openai", "count": 3}, null]}""");

        assertEquals(List.of(400, 400), List.of(metrics.statusCode(), shadowAi.statusCode()));
        // An empty list shows the batch is validated fully before any record is reported.
        assertTrue(reported.isEmpty());
    }

    @Test
    void reportWithoutDeployedApiIsUnavailable() throws Exception {
        // Clearing the registry stands for no API deployed.
        registry.register(null);

        // An empty event list is valid input, so the 503 here comes only from the missing API.
        HttpResponse<String> response = post("/metrics", "{\"events\": []}");

        assertEquals(503, response.statusCode());
        assertEquals("No Edge API deployed", response.body());
    }

    @Test
    void bodyThatIsNotJsonIsRejected() throws Exception {
        // Text that is not JSON fails while decoding and is answered with 400.
        assertEquals(400, post("/metrics", "not json").statusCode());
    }

    private <T> T property(String key, Class<T> type, T defaultValue) {
        // type.cast boxes the int port to Integer, so this works only when the caller asks for
        // Integer or a supertype. Any other key returns the caller's default.
        return key.equals("edge.server.port") ? type.cast(port) : defaultValue;
    }

    private HttpResponse<String> post(String path, String body) throws Exception {
        HttpRequest request = HttpRequest
            .newBuilder(URI.create("http://localhost:" + port + path))
            .header("X-Edge-Client-Id", "client-1")
            .POST(HttpRequest.BodyPublishers.ofString(body))
            .build();
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
    }

    private void awaitListening(boolean expected) throws InterruptedException {
        // Up to 100 tries, 50 ms apart, give the server about five seconds before the final
        // assertion fails.
        for (int attempt = 0; attempt < 100 && listening() != expected; attempt++) {
            Thread.sleep(50);
        }
        assertEquals(expected, listening());
    }

    private boolean listening() {
        // A successful connect counts as listening; the socket is closed again at once.
        try (Socket socket = new Socket("localhost", port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static long millis(String instant) {
        return Instant.parse(instant).toEpochMilli();
    }
}
