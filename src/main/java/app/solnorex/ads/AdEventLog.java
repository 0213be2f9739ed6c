package app.solnorex.ads;

import android.util.Log;

/**
 * The app's ad-event sink: logs each event and keeps the last one with its detail.
 */
public final class AdEventLog {
    public final int kind;
    public volatile AdEvent lastEvent;
    public volatile String lastDetail;

    public AdEventLog(int kind) {
        this.kind = kind;
    }

    public final void report(AdEvent event, String detail) {
        lastEvent = event;
        lastDetail = detail;
        Log.i("SolnoRex", "ad event: " + event + (detail == null ? "" : " " + detail));
    }
}
