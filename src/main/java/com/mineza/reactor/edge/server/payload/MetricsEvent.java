/*
 * One usage event in a metrics batch, with snake_case JSON names mapped by Jackson; EdgeReporter
 * requires timestamp and records provider, model, tool, tokens and latency.
 */
package com.mineza.reactor.edge.server.payload;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;

public record MetricsEvent(
    @JsonProperty("type") String type,
    @JsonProperty("timestamp") Instant timestamp,
    @JsonProperty("provider") String provider,
    @JsonProperty("model") String model,
    @JsonProperty("tool") String tool,
    @JsonProperty("tokens_in") long tokensIn,
    @JsonProperty("tokens_out") long tokensOut,
    @JsonProperty("latency_ms") long latencyMs
) {}
