// Stand-in for the gateway that loads this module: it builds the Spring context with the host's
// beans, deploys the Edge API named by the arguments, and starts and stops EdgeVerticleService.
package gateway;

import com.mineza.reactor.edge.server.EdgeApiContext;
import com.mineza.reactor.edge.server.EdgeConfigurationRegistry;
import com.mineza.reactor.edge.server.EdgeVerticleService;
import com.mineza.reactor.edge.spring.EdgeReactorConfiguration;

import io.gravitee.gateway.report.ReporterService;
import io.gravitee.node.api.configuration.Configuration;
import io.vertx.core.json.JsonObject;
import io.vertx.rxjava3.core.Vertx;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

public class GatewayStandIn {

    /** Arguments: apiId apiName environmentId organizationId; none deploys no Edge API. */
    public static void main(String[] args) throws Exception {
        Vertx vertx = Vertx.vertx();
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        context.register(EdgeReactorConfiguration.class);
        context.registerBean(Vertx.class, () -> vertx);
        context.registerBean(ReporterService.class, () -> metrics -> System.out.println(JsonObject.mapFrom(metrics).encode()));
        context.registerBean(Configuration.class, () -> context.getEnvironment()::getProperty);
        context.refresh();

        if (args.length == 4) {
            context.getBean(EdgeConfigurationRegistry.class).register(new EdgeApiContext(args[0], args[1], args[2], args[3]));
        }
        EdgeVerticleService service = context.getBean(EdgeVerticleService.class);
        service.start();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                service.stop();
                // The undeploy runs asynchronously: closing Vert.x meanwhile would undeploy twice.
                while (!vertx.deploymentIDs().isEmpty()) {
                    Thread.sleep(10);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            vertx.close().blockingAwait();
        }));
    }
}
