// Stand-in for the gateway's AbstractService: start() and stop() run the lifecycle hooks subclasses override.
package io.gravitee.common.service;

public abstract class AbstractService<T> {

    public void start() throws Exception {
        doStart();
    }

    public void stop() throws Exception {
        doStop();
    }

    protected void doStart() throws Exception {}

    protected void doStop() throws Exception {}
}
