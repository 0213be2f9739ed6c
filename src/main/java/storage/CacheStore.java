package storage;

import android.content.Context;

import app.solnorex.ads.AppPrefs;

/** AppPrefs' companion: the one AppPrefs instance, built on first use. */
public final class CacheStore {
    public final int kind;

    public CacheStore(int kind) {
        this.kind = kind;
    }

    public AppPrefs instance(Context context) {
        AppPrefs prefs = AppPrefs.instance;
        if (prefs == null) {
            synchronized (this) {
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
