/*
 * Runs under Robolectric, with UserMessagingPlatform's privacy form replaced by a shadow that only
 * records the activity it was opened for. The ad state lives in static fields that outlast a
 * single test, so reset() puts MainActivity's and AdManager's fields back to one baseline before
 * each test. start() sets up a MainActivity and drains the main looper so the work posted by its
 * callbacks has run. The interstitial checks go through rule(), which places every limit exactly
 * at its edge, applies one change, calls showInterstitial and compares the recorded event and
 * detail.
 */
package app.solnorex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import app.solnorex.ads.*;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.UserMessagingPlatform;
import java.lang.reflect.Field;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Consent, the ads config, the interstitial's rules, the banner and the privacy form. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AdsTest.ShadowUmp.class, instrumentedPackages = "com.google.android.ump")
public class AdsTest {
    /** Records which activity the privacy options form was opened for. */
    @Implements(UserMessagingPlatform.class)
    public static class ShadowUmp {
        /**
         * Written by the shadowed method below and compared by identity in
         * privacyButtonOpensThePrivacyForm; reset() does not clear it.
         */
        static Activity privacyFormFor;

        /**
         * Stands in for the real form by storing the activity; the dismissal listener is never
         * called.
         */
        @Implementation
        public static void showPrivacyOptionsForm(Activity a, ConsentForm.OnConsentFormDismissedListener l) { privacyFormFor = a; }
    }

    /**
     * Left open on purpose: each use appends the max_interstitials_per_session value and the
     * closing brace, so CFG + "50}" is a whole object, while CFG + "51}" and CFG + "\"5\"}" give a
     * value that is too large and one that is a string, and parseAdConfig rejects both.
     */
    static final String CFG = "{\"ads_enabled\":true,\"interstitial_enabled\":true,\"banner_enabled\":true,"
        + "\"interstitial_cooldown_seconds\":900,\"minimum_actions_between_ads\":1,\"max_interstitials_per_session\":";

    // The static state lives as long as this class's class loader: each test starts from the same.
    // adsStarted stays true so that no test but the first one below starts the config fetch thread.
    @Before
    public void reset() throws Exception {
        // adsStarted is private in MainActivity, so it is set by reflection through the helper
        // below.
        adsStarted(true);
        MainActivity.consentRequested = false;
        // Settings, the configured flag, the listener and the last event go back to their
        // defaults, so a later assertion on lastEvent cannot see one left by an earlier test.
        AdManager.settings = AdConfig.DEFAULT;
        AdManager.configured = false;
        AdManager.listener = null;
        AdManager.adEvents.lastEvent = null;
        // The fields are reset in place on the shared AdManager.adState object rather than on a
        // new controller.
        AdController s = AdManager.adState;
        s.phase = AdPhase.IDLE;
        s.graceEnabled = false;
        s.showCount = 0;
        s.hasShown = false;
    }

    static void adsStarted(boolean v) throws Exception {
        Field f = MainActivity.class.getDeclaredField("adsStarted");
        f.setAccessible(true);
        // The null receiver works only because the field is static.
        f.setBoolean(null, v);
    }

    /**
     * Runs every task already due on the paused main looper; delayed tasks stay queued.
     */
    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    static MainActivity start() {
        // setup() takes the activity through create, start and resume, and the idle then runs
        // whatever those callbacks posted.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return a;
    }

    @Test
    public void consentFirstThenAdsStartAndTheConfigFetchFails() throws Exception {
        // Cleared here so that this test's activity asks for consent and then starts the ads and
        // the config fetch thread.
        adsStarted(false);
        // create() only, with no idle, so the consent answer has not been delivered yet.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).create().get();
        assertTrue(MainActivity.consentRequested);
        assertNull("ads wait for the consent answer", AdManager.listener);
        assertFalse(AdManager.adState.graceEnabled);
        // After idling, the consent result has arrived: the listener is bound to this activity and
        // the launch grace is on.
        idle();
        assertSame(a, AdManager.listener.activity);
        assertTrue(AdManager.adState.graceEnabled);
        // The two are equal because Robolectric's clock stands still unless a test advances it.
        assertEquals(SystemClock.elapsedRealtime(), AdManager.adState.sessionStart);
        // The failed fetch is reported, then the all-off fallback is posted and applied, as for a bad URL.
        for (long end = System.currentTimeMillis() + 30_000;
                !AdManager.configured && System.currentTimeMillis() < end; Thread.sleep(20)) idle();
        // The fetch runs on a real thread, so the loop above sleeps in 20 ms steps and idles the
        // looper until configured turns true or 30 s pass.
        assertEquals(AdEvent.CONFIG_REJECTED, AdManager.adEvents.lastEvent);
        assertEquals("FETCH_FAILED", AdManager.adEvents.lastDetail);
        assertTrue(AdManager.configured);
        assertEquals(AdManager.defaultSettings(), AdManager.settings);
        assertEquals(AdPhase.DISABLED, AdManager.adState.phase);
    }

    @Test
    public void handedConfigAppliesMergedAndShowsTheBanner() {
        MainActivity a = start();
        // The parsed config is handed to AdManager's handler inside a DeferredAction, and idle()
        // applies it.
        AdManager.mainHandler.post(new DeferredAction(LinkCodec.parseAdConfig(CFG + "50}")));
        idle();
        // The stricter of each limit against the defaults (3 a session, 2 actions, 600 s), their grace.
        assertEquals(new AdConfig(true, true, true, new AdLimits(3, 2, 900_000, 45_000)), AdManager.settings);
        assertEquals(View.VISIBLE, a.bannerFrame.getVisibility());
        // A failed load hides the banner, and a later load that succeeds shows it again.
        AdView banner = (AdView) a.bannerFrame.getChildAt(0);
        // Calling the banner's own listener directly has the same effect as a load that failed.
        banner.getAdListener().onAdFailedToLoad(new LoadAdError(3, "No fill"));
        assertEquals(View.GONE, a.bannerFrame.getVisibility());
        // No idle follows loadAd, so the success callback must arrive at once for the next
        // assertion to hold.
        banner.loadAd(new AdRequest.Builder().build());
        assertEquals(View.VISIBLE, a.bannerFrame.getVisibility());
        assertEquals(AdPhase.READY, AdManager.adState.phase);
        // A screen recreated after a theme or language change gets its banner too.
        assertTrue(start().bannerFrame.getChildAt(0) instanceof AdView);
        // Each bad input is also the assertion message, so a failure names the config that was
        // accepted.
        for (String bad : new String[] {CFG + "51}", CFG + "\"5\"}", "{}"})
            assertNull(bad, LinkCodec.parseAdConfig(bad));
    }

    @Test
    public void privacyButtonOpensThePrivacyForm() {
        MainActivity a = start();
        View b = a.findViewById(R.id.btnPrivacy);
        assertEquals(View.VISIBLE, b.getVisibility());
        // The click reaches the shadowed showPrivacyOptionsForm, which stores the activity
        // compared below.
        b.performClick();
        assertSame(a, ShadowUmp.privacyFormFor);
    }

    /** From a state that just shows (every limit at its edge), one change takes each branch. */
    static void rule(Activity a, AdTrigger t, String want, Runnable change) {
        AdController s = AdManager.adState;
        long now = SystemClock.elapsedRealtime();
        s.phase = AdPhase.READY;
        // A fresh AdLimits gives the default limits that the offsets below are measured against.
        s.policy = new AdLimits();
        s.graceEnabled = true;
        // A session start 45 000 ms back equals the grace, and a last show 600 000 ms back equals
        // the cooldown, so both checks pass only because the boundary counts as elapsed.
        s.sessionStart = now - 45_000;
        // Two shows sit one below the cap of 3, and two actions meet the minimum of 2.
        s.showCount = 2;
        s.hasShown = true;
        s.lastShown = now - 600_000;
        s.actionCount = 2;
        s.triggerTimes.clear();
        // A previous LINK_CONNECTED 3 000 ms back just clears the duplicate check.
        s.triggerTimes.put(AdTrigger.LINK_CONNECTED, now - 3_000);
        // With a loaded ad and configured set, only the phase and the limits decide the outcome.
        AdManager.interstitialAd = new InterstitialAd();
        AdManager.configured = true;
        change.run();
        AdManager.instance.showInterstitial(a, t);
        // Event and detail are joined with a space, so a null detail reads "null", as in
        // "REQUESTED null".
        assertEquals(want, AdManager.adEvents.lastEvent + " " + AdManager.adEvents.lastDetail);
    }

    @Test
    public void interstitialRules() {
        MainActivity a = start();
        AdController s = AdManager.adState;
        long now = SystemClock.elapsedRealtime();
        AdTrigger t = AdTrigger.LINK_CONNECTED;
        // Each call starts from a fresh baseline that would show, so the single change is the only
        // check that fails.
        rule(a, t, "SUPPRESSED DISABLED", () -> s.phase = AdPhase.DISABLED);
        rule(a, AdTrigger.LINK_DISCONNECTED, "SUPPRESSED INELIGIBLE_TRIGGER", () -> {});
        // A trigger that is not eligible is refused before its time is recorded.
        assertFalse(s.triggerTimes.containsKey(AdTrigger.LINK_DISCONNECTED));
        rule(a, t, "SUPPRESSED ALREADY_SHOWING", () -> s.phase = AdPhase.SHOWING);
        // Each change moves one value a single step past its edge: 2 999 ms since the last
        // trigger, 44 999 ms since launch, a third show already made, 599 999 ms since the last
        // show, and one action.
        rule(a, t, "SUPPRESSED DUPLICATE_TRIGGER", () -> s.triggerTimes.put(t, now - 2_999));
        rule(a, t, "SUPPRESSED LAUNCH_GRACE", () -> s.sessionStart = now - 44_999);
        rule(a, t, "SUPPRESSED SESSION_CAP", () -> s.showCount = 3);
        rule(a, t, "SUPPRESSED COOLDOWN", () -> s.lastShown = now - 599_999);
        rule(a, t, "SUPPRESSED TOO_FEW_ACTIONS", () -> s.actionCount = 1);
        // Not ready: the suppression starts a load.
        rule(a, t, "REQUESTED null", () -> s.phase = AdPhase.IDLE);
        // Along with the REQUESTED event, the phase has moved on to LOADING.
        assertEquals(AdPhase.LOADING, s.phase);
        // With nothing changed every check passes, and the trigger becomes the detail.
        rule(a, t, "SHOWN LINK_CONNECTED", () -> {});
        assertEquals(AdPhase.SHOWING, s.phase);
        // A show raises the count from 2 to 3, clears the action count and stamps lastShown with
        // the unmoved clock.
        assertEquals(3, s.showCount);
        assertEquals(0, s.actionCount);
        assertEquals(now, s.lastShown);
        // The shown ad is used up, so the next show needs a new load.
        assertNull(AdManager.interstitialAd);
        idle();
        assertEquals(AdEvent.DISMISSED, AdManager.adEvents.lastEvent);
        // After the idle the dismissal is recorded and the phase is back to IDLE.
        assertEquals(AdPhase.IDLE, s.phase);
    }
}
