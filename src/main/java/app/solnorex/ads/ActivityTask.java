package app.solnorex.ads;

import app.solnorex.MainActivity;

import com.google.android.ump.UserMessagingPlatform;

import com.google.android.ump.ConsentInformation;

import kotlin.jvm.functions.Function0;

import kotlin.Unit;

/**
 * Kind 0 returns the ConsentInformation. Any other kind posts an ActivityRunnable of kind 3 to the UI
 * thread and returns the unit value.
 */
public final class ActivityTask implements Function0 {
    public final int kind;
    public final MainActivity activity;

    public ActivityTask(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        MainActivity mainActivity = this.activity;
        switch (this.kind) {
            case 0:
                return UserMessagingPlatform.getConsentInformation(mainActivity);
            default:
                // runOnUiThread runs the task immediately if this is already the UI thread, and
                // queues it otherwise.
                mainActivity.runOnUiThread(new ActivityRunnable(mainActivity, 3));
                return Unit.INSTANCE;
        }
    }
}
