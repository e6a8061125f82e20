/*
 * One detected provider and process with its count, bound by component name.
 */
package com.mineza.reactor.edge.server.payload;

public record ShadowAiDetection(
    String provider,
    String process,
    long count
) {
}
