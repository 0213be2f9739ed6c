/*
 * Runs one of two deferred UI-thread jobs, chosen by which constructor built it. An AdConfig
 * target is merged with AdManager's defaults through AdConfig.merge and then applied. A Button
 * target has its label reset to the copy text, and any error is dropped.
 */
package app.solnorex.ads;

import android.widget.Button;

import app.solnorex.QrActivity;
import app.solnorex.R;

import kotlin.ResultKt;

public final class DeferredAction implements Runnable {
    public final int kind; public final Object target;
    /**
     * The kind field records which constructor ran, and run casts target to match. Kind 0 holds an
     * AdConfig and kind 1 holds a Button.
     */
    public DeferredAction(AdConfig settings) { this.kind = 0; this.target = settings; }
    public DeferredAction(QrActivity self, Button btn) { this.kind = 1; this.target = btn; }
    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                AdManager.applySettings(((AdConfig) target).merge(AdManager.defaultSettings()));
                break;
            }
            default: {
                android.widget.Button btn = (Button) target;
                try { btn.setText(R.string.copy_label); } catch (Throwable t) { ResultKt.createFailure(t); }
                break;
            }
        }
    }
}
