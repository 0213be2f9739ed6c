/*
 * Deferred retry that calls retryHotspot for the same generation with the attempt number one
 * higher and passes the start task along unchanged.
 */
package app.solnorex.ads;

import app.solnorex.ProxyService;


public final class DelayedRetry implements Runnable {
    public final ProxyService service;
    public final int generation;
    public final int attempt;
    public final ProxyStartTask task;

    public DelayedRetry(ProxyService service, int generation, int attempt, ProxyStartTask task) {
        this.service = service;
        this.generation = generation;
        this.attempt = attempt;
        this.task = task;
    }

    @Override
    public final void run() {
        this.service.retryHotspot(this.generation, this.attempt + 1, this.task);
    }
}
