/*
 * Runs an EdgeHttpVerticle as a lifecycle service and passes it the shared configuration registry
 * and reporter. doStart reads the port, deploys the verticle and stores the deployment id once
 * deployment succeeds. doStop uses that id to undeploy.
 */
package com.mineza.reactor.edge.server;

import io.gravitee.common.service.AbstractService;
import io.gravitee.node.api.configuration.Configuration;
import io.vertx.rxjava3.core.Vertx;

import lombok.CustomLog;

@CustomLog
public class EdgeVerticleService extends AbstractService<EdgeVerticleService> {

    private static final String EDGE_SERVER_PORT_PROPERTY = "edge.server.port";
    private static final int DEFAULT_EDGE_SERVER_PORT = 18093;

    private final Vertx vertx;
    private final Configuration configuration;
    private final EdgeConfigurationRegistry configurationRegistry;
    private final EdgeReporter edgeReporter;
    private String deploymentId;

    public EdgeVerticleService(
        Vertx vertx,
        Configuration configuration,
        EdgeConfigurationRegistry configurationRegistry,
        EdgeReporter edgeReporter
    ) {
        this.vertx = vertx;
        this.configuration = configuration;
        this.configurationRegistry = configurationRegistry;
        this.edgeReporter = edgeReporter;
    }

    @Override
    protected void doStart() throws Exception {
        super.doStart();

        // Falls back to 18093 when edge.server.port is not set.
        int port = configuration.getProperty(EDGE_SERVER_PORT_PROPERTY, Integer.class, DEFAULT_EDGE_SERVER_PORT);
        log.info("Starting Edge HTTP server on port {}", port);

        // Deployment is asynchronous: doStart returns before it completes, and a failure is only
        // logged, never thrown to the caller.
        vertx
            .deployVerticle(new EdgeHttpVerticle(port, configurationRegistry, edgeReporter))
            .doOnSuccess(id -> {
                this.deploymentId = id;
                log.info("Edge HTTP server started on port {}", port);
            })
            .doOnError(throwable -> log.error("Unable to start Edge HTTP server", throwable))
            .subscribe();
    }

    @Override
    protected void doStop() throws Exception {
        // deploymentId stays null if deployment failed or has not finished, and then there is
        // nothing to undeploy.
        if (deploymentId != null) {
            log.info("Stopping Edge HTTP server...");
            // Undeploy errors are swallowed by onErrorComplete, so stopping the service does not
            // fail on them.
            vertx.undeploy(deploymentId).onErrorComplete().subscribe();
        }
    }

}
