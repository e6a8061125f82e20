/*
 * Heartbeat body bound by Jackson, with uptime_sec mapped to uptimeSec; EdgeReporter requires only
 * timestamp.
 */
package com.mineza.reactor.edge.server.payload;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;

public record HeartbeatPayload(
    @JsonProperty("hostname") String hostname,
    @JsonProperty("version") String version,
    @JsonProperty("mode") String mode,
    @JsonProperty("os") String os,
    @JsonProperty("uptime_sec") long uptimeSec,
    @JsonProperty("timestamp") Instant timestamp
) {}
