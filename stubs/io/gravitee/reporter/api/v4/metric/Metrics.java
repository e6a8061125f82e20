// Stand-in for the gateway's Metrics record: the fields EdgeReporter sets and the two additional maps.
package io.gravitee.reporter.api.v4.metric;

import java.util.HashMap;
import java.util.Map;

import lombok.Builder;
import lombok.Getter;

@Builder
@Getter
public class Metrics {

    private String requestId;
    private long timestamp;
    private String apiId;
    private String apiName;
    private String environmentId;
    private String organizationId;
    private String entrypointId;
    private String clientIdentifier;
    private String remoteAddress;
    private String localAddress;
    private int status;
    private boolean requestEnded;
    @Builder.Default
    private final Map<String, Long> additionalMetrics = new HashMap<>();
    @Builder.Default
    private final Map<String, String> additionalKeywordMetrics = new HashMap<>();

    public void putAdditionalMetric(String key, long value) {
        additionalMetrics.put(key, value);
    }

    public void putAdditionalKeywordMetric(String key, String value) {
        additionalKeywordMetrics.put(key, value);
    }
}
