package app.solnorex.ads;

import app.solnorex.ProxyService;

import consent.ConsentFormResult;

public final class DelayedRetry implements Runnable {
    public final ProxyService service;
    public final int port;
    public final int attempt;
    public final ProxyStartTask task;

    public DelayedRetry(ProxyService service, int port, int attempt, ProxyStartTask task) {
        this.service = service;
        this.port = port;
        this.attempt = attempt;
        this.task = task;
    }

    /**
     * Retries the hotspot with the next attempt number, so attempt 2 runs as 3.
     */
    @Override
    public final void run() {
        ConsentFormResult consentFormResult = ProxyService.errorMessage;
        this.service.retryHotspot(this.port, this.attempt + 1, this.task);
    }
}
