// Stand-in for the gateway node's Configuration: typed property lookup with a default.
package io.gravitee.node.api.configuration;

public interface Configuration {

    <T> T getProperty(String key, Class<T> type, T defaultValue);
}
