/*
 * Detections over one reporting period; EdgeReporter requires period_end and detections, while
 * period_start may be absent.
 */
package com.mineza.reactor.edge.server.payload;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;
import java.util.List;

public record ShadowAiPayload(
    @JsonProperty("period_start") Instant periodStart,
    @JsonProperty("period_end") Instant periodEnd,
    List<ShadowAiDetection> detections
) {
}
