package app.solnorex.ads;

import java.util.concurrent.ThreadFactory;

public final class NamedThreadFactory implements ThreadFactory {

    public final int mode;

    public NamedThreadFactory(int mode) {
        this.mode = mode;
    }

    /**
     * Mode 0 names threads "solnorex-session" and all other modes "solnorex-relay". Both are daemon
     * threads, so they never keep the process alive.
     */
    @Override
    public final Thread newThread(Runnable r) {
        switch (this.mode) {
            case 0:
                Thread sessionThread = new Thread(r, "solnorex-session");
                sessionThread.setDaemon(true);
                return sessionThread;
            default:
                Thread relayThread = new Thread(r, "solnorex-relay");
                relayThread.setDaemon(true);
                return relayThread;
        }
    }
}
