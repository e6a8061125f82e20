package com.mineza.reactor.edge.server;

/**
 * Identity of the deployed Edge API that every edge record is attributed to.
 */
public record EdgeApiContext(String apiId, String apiName, String environmentId, String organizationId) {}
