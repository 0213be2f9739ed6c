// Stands in for hev-socks5-tunnel's JNI part (class hev.htproxy.TProxyService, whose natives come from a
// shared library built with the NDK). It checks what it is handed and keeps the running state; it moves
// no packets between the VPN interface and the SOCKS5 server.
package hev.htproxy;

import java.io.File;

public final class TProxyService {
    private static volatile boolean running;

    private TProxyService() {
    }

    /** Starts the tunnel with the YAML config at configPath over the VPN interface's file descriptor. */
    public static boolean TProxyStartService(String configPath, int fd) {
        if (running || fd < 0 || !new File(configPath).isFile()) return false;
        running = true;
        return true;
    }

    public static boolean TProxyStopService() {
        boolean wasRunning = running;
        running = false;
        return wasRunning;
    }

    public static boolean TProxyIsRunning() {
        return running;
    }
}
