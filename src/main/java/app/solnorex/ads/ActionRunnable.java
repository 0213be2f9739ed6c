/*
 * Runs one of two deferred actions picked by the int passed to the constructor. Action 0 resets
 * the ad config to the all-off defaults, and any other value calls LinkCodec with the command name
 * "stopXray".
 */
package app.solnorex.ads;

import kotlin.ResultKt;

public final class ActionRunnable implements Runnable {
    public final int action;
    public ActionRunnable(int action) {
        this.action = action;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0: {
                // Applying the defaults turns the phase to DISABLED, because every flag in them is
                // false.
                AdManager.applySettings(AdManager.defaultSettings());
                break;
            }
            default: {
                try {
                    LinkCodec.invokeXray("stopXray", null);
                } catch (Throwable t) {
                    // Wrapping the throwable and discarding the result means a failed call ends
                    // the run quietly.
                    ResultKt.createFailure(t);
                }
                break;
            }
        }
    }
}
