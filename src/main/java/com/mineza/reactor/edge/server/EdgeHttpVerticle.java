package com.mineza.reactor.edge.server;

import com.mineza.reactor.edge.server.payload.HeartbeatPayload;
import com.mineza.reactor.edge.server.payload.MetricsPayload;
import com.mineza.reactor.edge.server.payload.ShadowAiPayload;

import io.reactivex.rxjava3.core.Completable;
import io.vertx.core.http.HttpMethod;
import io.vertx.core.json.DecodeException;
import io.vertx.rxjava3.core.AbstractVerticle;
import io.vertx.rxjava3.core.http.HttpServerRequest;

import lombok.CustomLog;

/**
 * The HTTP server edge clients post to: each endpoint maps the JSON body onto its payload and
 * hands it to the EdgeReporter.
 */
@CustomLog
public class EdgeHttpVerticle extends AbstractVerticle {

    private static final String CLIENT_ID_HEADER = "X-Edge-Client-Id";

    private final int port;
    private final EdgeReporter edgeReporter;

    /**
     * The registry is not consulted here: EdgeReporter checks the payload before the deployed API,
     * so bad input is answered as such even when nothing is deployed.
     */
    public EdgeHttpVerticle(int port, EdgeConfigurationRegistry configurationRegistry, EdgeReporter edgeReporter) {
        this.port = port;
        this.edgeReporter = edgeReporter;
    }

    @Override
    public Completable rxStart() {
        return vertx.createHttpServer().requestHandler(this::route).rxListen(port).ignoreElement();
    }

    private void route(HttpServerRequest request) {
        String path = request.method() == HttpMethod.POST ? request.path() : "";
        switch (path) {
            case "/heartbeat" -> handle(request, HeartbeatPayload.class, edgeReporter::reportHeartbeat);
            case "/metrics" -> handle(request, MetricsPayload.class, edgeReporter::reportMetrics);
            case "/shadow-ai" -> handle(request, ShadowAiPayload.class, edgeReporter::reportShadowAi);
            default -> request.response().setStatusCode(404).end();
        }
    }

    /**
     * Every failure is answered here: an exception escaping the subscribe callback would leave the
     * client waiting.
     */
    private <T> void handle(HttpServerRequest request, Class<T> payloadType, Report<T> report) {
        request.body().subscribe(
            body -> {
                int status = 200;
                String message = "";
                try {
                    T payload = body.toJsonObject().mapTo(payloadType);
                    report.report(
                        request.getHeader(CLIENT_ID_HEADER),
                        request.remoteAddress().host(),
                        request.localAddress().host(),
                        payload
                    );
                } catch (IllegalArgumentException | DecodeException e) {
                    status = 400;
                    message = e.getMessage();
                } catch (IllegalStateException e) {
                    status = 503;
                    message = e.getMessage();
                } catch (Exception e) {
                    log.error("Unable to report {}", request.path(), e);
                    status = 500;
                    message = "Internal error";
                }
                request.response().setStatusCode(status).end(message);
            },
            error -> request.response().setStatusCode(500).end()
        );
    }

    @FunctionalInterface
    private interface Report<T> {
        void report(String clientId, String remoteAddress, String localAddress, T payload);
    }
}
