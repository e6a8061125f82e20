// Stand-in for the gateway's ReporterService: the host hands in its implementation.
package io.gravitee.gateway.report;

import io.gravitee.reporter.api.v4.metric.Metrics;

public interface ReporterService {

    void report(Metrics metrics);
}
