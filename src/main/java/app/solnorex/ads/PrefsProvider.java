/*
 * Lazily builds the AppPrefs kept in AppPrefs.instance from the application context, with a
 * double-checked lock on this provider so callers racing through it on first use create only one
 * instance.
 */
package app.solnorex.ads;

import android.content.Context;

/** AppPrefs' companion: the one AppPrefs instance, built on first use. */
public final class PrefsProvider {
    public final int kind;

    public PrefsProvider(int kind) {
        this.kind = kind;
    }

    public AppPrefs instance(Context context) {
        AppPrefs prefs = AppPrefs.instance;
        if (prefs == null) {
            synchronized (this) {
                // Read again inside the lock because another thread may have set it while this one
                // waited.
                prefs = AppPrefs.instance;
                if (prefs == null) {
                    prefs = new AppPrefs(context.getApplicationContext());
                    AppPrefs.instance = prefs;
                }
            }
        }
        return prefs;
    }
}
