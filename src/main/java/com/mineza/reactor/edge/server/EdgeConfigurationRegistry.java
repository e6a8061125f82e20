package com.mineza.reactor.edge.server;

/**
 * Holds the context of the one deployed Edge API; null until the deploying side registers it.
 */
public class EdgeConfigurationRegistry {

    private volatile EdgeApiContext apiContext;

    public void register(EdgeApiContext apiContext) {
        this.apiContext = apiContext;
    }

    public EdgeApiContext getApiContext() {
        return apiContext;
    }
}
