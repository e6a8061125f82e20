/*
 * Turns edge-agent payloads (heartbeats, batches of usage events and shadow-AI detections) into
 * reporter Metrics records and passes each one to the ReporterService. Each public method first
 * validates its required fields and throws IllegalArgumentException on a gap. It then fetches the
 * deployed API context from the registry, failing with IllegalStateException if there is none.
 * baseMetrics fills the fields shared by every record, and putKeyword adds string dimensions only
 * when they carry text, while numeric values are always added. A heartbeat yields one record;
 * metrics and shadow-AI payloads yield one record per list entry.
 */
package com.mineza.reactor.edge.server;

import com.mineza.reactor.edge.server.payload.HeartbeatPayload;
import com.mineza.reactor.edge.server.payload.MetricsEvent;
import com.mineza.reactor.edge.server.payload.MetricsPayload;
import com.mineza.reactor.edge.server.payload.ShadowAiDetection;
import com.mineza.reactor.edge.server.payload.ShadowAiPayload;

import io.gravitee.gateway.report.ReporterService;
import io.gravitee.reporter.api.v4.metric.Metrics;

import java.util.UUID;

import lombok.CustomLog;

@CustomLog
public class EdgeReporter {

    /**
     * Stamped as the entrypoint id on every record built by baseMetrics.
     */
    private static final String ENTRYPOINT_ID = "edge";

    /**
     * Keys for string dimensions added through putKeyword; the edge type key always holds one of
     * the TYPE_ values below, marking which of the three payload kinds produced the record.
     */
    private static final String KEYWORD_EDGE_TYPE = "keyword_edge_type";
    private static final String KEYWORD_EDGE_HOSTNAME = "keyword_edge_hostname";
    private static final String KEYWORD_EDGE_VERSION = "keyword_edge_version";
    private static final String KEYWORD_EDGE_MODE = "keyword_edge_mode";
    private static final String KEYWORD_EDGE_OS = "keyword_edge_os";

    private static final String KEYWORD_EDGE_MODEL = "keyword_edge_model";
    private static final String KEYWORD_EDGE_TOOL = "keyword_edge_tool";
    private static final String KEYWORD_EDGE_PROVIDER = "keyword_edge_provider";

    private static final String KEYWORD_EDGE_PROCESS = "keyword_edge_process";
    private static final String KEYWORD_EDGE_PERIOD_START = "keyword_edge_period_start";
    private static final String KEYWORD_EDGE_PERIOD_END = "keyword_edge_period_end";

    /**
     * Keys for numeric values, written with putAdditionalMetric even when zero, since the payload
     * fields are primitive longs and cannot be null.
     */
    private static final String LONG_EDGE_UPTIME_SEC = "long_edge_uptime_sec";
    private static final String LONG_EDGE_TOKENS_IN = "long_edge_tokens_in";
    private static final String LONG_EDGE_TOKENS_OUT = "long_edge_tokens_out";
    private static final String LONG_EDGE_LATENCY_MS = "long_edge_latency_ms";
    private static final String LONG_EDGE_COUNT = "long_edge_count";

    /**
     * Values for KEYWORD_EDGE_TYPE, one per public report method.
     */
    private static final String TYPE_HEARTBEAT = "heartbeat";
    private static final String TYPE_METRICS = "metrics";
    private static final String TYPE_SHADOW_AI = "shadow_ai";

    private final ReporterService reporterService;
    private final EdgeConfigurationRegistry configurationRegistry;

    public EdgeReporter(ReporterService reporterService, EdgeConfigurationRegistry configurationRegistry) {
        this.reporterService = reporterService;
        this.configurationRegistry = configurationRegistry;
    }

    /**
     * Reports exactly one record per heartbeat; the timestamp becomes the record time in epoch
     * milliseconds, and a null or blank hostname, version, mode or os is left off.
     */
    public void reportHeartbeat(String clientId, String remoteAddress, String localAddress, HeartbeatPayload payload) {
        // Validation runs before the API context lookup, so a missing timestamp surfaces as
        // IllegalArgumentException even when no API is deployed.
        if (payload.timestamp() == null) {
            throw new IllegalArgumentException("Missing required field: timestamp");
        }

        EdgeApiContext ctx = requireApiContext();
        Metrics metrics = baseMetrics(ctx, clientId, remoteAddress, localAddress, payload.timestamp().toEpochMilli());
        putKeyword(metrics, KEYWORD_EDGE_TYPE, TYPE_HEARTBEAT);
        putKeyword(metrics, KEYWORD_EDGE_HOSTNAME, payload.hostname());
        putKeyword(metrics, KEYWORD_EDGE_VERSION, payload.version());
        putKeyword(metrics, KEYWORD_EDGE_MODE, payload.mode());
        putKeyword(metrics, KEYWORD_EDGE_OS, payload.os());
        // Always written, zero included, because uptimeSec is a primitive.
        metrics.putAdditionalMetric(LONG_EDGE_UPTIME_SEC, payload.uptimeSec());

        reporterService.report(metrics);
        log.debug("Reported heartbeat from {}", clientId);
    }

    /**
     * Reports one record per event. An empty list reports nothing and still succeeds. Every event
     * is checked for a timestamp first, so a bad one rejects the batch before anything is reported.
     */
    public void reportMetrics(String clientId, String remoteAddress, String localAddress, MetricsPayload payload) {
        if (payload.events() == null) {
            throw new IllegalArgumentException("Missing required field: events");
        }

        // Null elements are rejected here as well, since the loop below would otherwise throw a
        // NullPointerException partway through, after earlier events had already been reported.
        if (payload.events().stream().anyMatch(event -> event == null || event.timestamp() == null)) {
            throw new IllegalArgumentException("Missing required field: events[].timestamp");
        }

        EdgeApiContext ctx = requireApiContext();
        for (MetricsEvent event : payload.events()) {
            // Each event keeps its own timestamp, so events at 1000, 2000 and 5000 ms become three
            // records at those times, each with its own random request id.
            Metrics metrics = baseMetrics(ctx, clientId, remoteAddress, localAddress, event.timestamp().toEpochMilli());
            putKeyword(metrics, KEYWORD_EDGE_TYPE, TYPE_METRICS);
            putKeyword(metrics, KEYWORD_EDGE_PROVIDER, event.provider());
            putKeyword(metrics, KEYWORD_EDGE_MODEL, event.model());
            putKeyword(metrics, KEYWORD_EDGE_TOOL, event.tool());
            metrics.putAdditionalMetric(LONG_EDGE_TOKENS_IN, event.tokensIn());
            metrics.putAdditionalMetric(LONG_EDGE_TOKENS_OUT, event.tokensOut());
            metrics.putAdditionalMetric(LONG_EDGE_LATENCY_MS, event.latencyMs());
            reporterService.report(metrics);
        }

        // The logged count is the list size, which matches the number of records sent once the
        // loop has finished.
        log.debug("Reported {} metrics events from {}", payload.events().size(), clientId);
    }

    /**
     * Reports one record per detection; all of them share periodEnd as their timestamp, because a
     * detection carries no time of its own.
     */
    public void reportShadowAi(String clientId, String remoteAddress, String localAddress, ShadowAiPayload payload) {
        if (payload.detections() == null) {
            throw new IllegalArgumentException("Missing required field: detections");
        }

        // periodEnd is required because it supplies the record timestamp, while periodStart is
        // optional and its keyword is simply omitted when null.
        if (payload.periodEnd() == null) {
            throw new IllegalArgumentException("Missing required field: period_end");
        }

        // Checked up front, as in reportMetrics, so a null detection rejects the whole payload
        // before any record is sent.
        if (payload.detections().contains(null)) {
            throw new IllegalArgumentException("Null entry in detections");
        }

        EdgeApiContext ctx = requireApiContext();
        for (ShadowAiDetection detection : payload.detections()) {
            Metrics metrics = baseMetrics(ctx, clientId, remoteAddress, localAddress, payload.periodEnd().toEpochMilli());
            putKeyword(metrics, KEYWORD_EDGE_TYPE, TYPE_SHADOW_AI);
            putKeyword(metrics, KEYWORD_EDGE_PROVIDER, detection.provider());
            putKeyword(metrics, KEYWORD_EDGE_PROCESS, detection.process());
            metrics.putAdditionalMetric(LONG_EDGE_COUNT, detection.count());
            // Period bounds are stored as Instant.toString text, the ISO-8601 form in UTC.
            putKeyword(metrics, KEYWORD_EDGE_PERIOD_START, payload.periodStart() != null ? payload.periodStart().toString() : null);
            putKeyword(metrics, KEYWORD_EDGE_PERIOD_END, payload.periodEnd() != null ? payload.periodEnd().toString() : null);
            reporterService.report(metrics);
        }

        log.debug("Reported {} shadow-ai detections from {}", payload.detections().size(), clientId);
    }

    /**
     * Skips null and blank values, so "" or "  " adds no keyword at all rather than an empty one;
     * numeric values never pass through here.
     */
    private static void putKeyword(Metrics metrics, String key, String value) {
        if (value != null && !value.isBlank()) {
            metrics.putAdditionalKeywordMetric(key, value);
        }
    }

    /**
     * Called only after validation in each report method; a null context means no API is deployed,
     * and nothing is reported.
     */
    private EdgeApiContext requireApiContext() {
        EdgeApiContext ctx = configurationRegistry.getApiContext();
        if (ctx == null) {
            throw new IllegalStateException("No Edge API deployed");
        }
        return ctx;
    }

    private Metrics baseMetrics(
        EdgeApiContext ctx,
        String clientId,
        String remoteAddress,
        String localAddress,
        long timestampMs
    ) {
        // Builds a fresh record on each call with a random request id, so records from one batch
        // never share an id; status 200 and requestEnded true are set no matter what the payload
        // holds.
        return Metrics
            .builder()
            .requestId(UUID.randomUUID().toString())
            .timestamp(timestampMs)
            .apiId(ctx.apiId())
            .apiName(ctx.apiName())
            .environmentId(ctx.environmentId())
            .organizationId(ctx.organizationId())
            .entrypointId(ENTRYPOINT_ID)
            .clientIdentifier(clientId)
            .remoteAddress(remoteAddress)
            .localAddress(localAddress)
            .status(200)
            .requestEnded(true)
            .build();
    }

}
