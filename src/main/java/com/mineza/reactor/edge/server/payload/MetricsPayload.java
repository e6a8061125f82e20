/*
 * Metrics batch body; EdgeReporter rejects a null events list.
 */
package com.mineza.reactor.edge.server.payload;

import java.util.List;

public record MetricsPayload(List<MetricsEvent> events) {}
