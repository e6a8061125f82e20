/*
 * Registers three Spring beans for the edge server. The configuration registry is created once,
 * and that same instance is passed to both the reporter and the verticle service, so they share
 * its state. The verticle service also receives the reporter, the Vert.x instance and the node
 * configuration.
 */
package com.mineza.reactor.edge.spring;

import com.mineza.reactor.edge.server.EdgeConfigurationRegistry;
import com.mineza.reactor.edge.server.EdgeReporter;
import com.mineza.reactor.edge.server.EdgeVerticleService;

import io.gravitee.gateway.report.ReporterService;
import io.vertx.rxjava3.core.Vertx;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class EdgeReactorConfiguration {

  @Bean
  public EdgeConfigurationRegistry edgeConfigurationRegistry() {
    return new EdgeConfigurationRegistry();
  }

  @Bean
  public EdgeReporter edgeReporter(
    ReporterService reporterService,
    EdgeConfigurationRegistry edgeConfigurationRegistry
  ) {
    return new EdgeReporter(reporterService, edgeConfigurationRegistry);
  }

  /**
   * The node configuration parameter is fully qualified because the simple name Configuration
   * already refers to the imported Spring annotation.
   */
  @Bean
  public EdgeVerticleService edgeVerticleService(
    Vertx vertx,
    io.gravitee.node.api.configuration.Configuration nodeConfiguration,
    EdgeConfigurationRegistry edgeConfigurationRegistry,
    EdgeReporter edgeReporter
  ) {
    return new EdgeVerticleService(vertx, nodeConfiguration, edgeConfigurationRegistry, edgeReporter);
  }
}
