/*
 * Runs the app interactively under Robolectric from one JUnit test. run() builds the launch
 * activity, then loops: it drains commands that a daemon thread reads from stdin, feeds queued
 * service starts and stops into ServiceControllers, pushes started activities onto a back stack,
 * and advances the main looper by 20 ms per pass. After each pass it prints a text dump of the
 * visible views, the showing dialog and the latest toast, but only when that dump differs from the
 * last one. command() acts on the top of the screens stack, and view() and labelled() find its
 * targets by id name or by shown text. The services map and the screens deque are touched only on
 * the test thread; the stdin thread only adds to the command queue.
 */
package app.solnorex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

/**
 * Not a test (surefire's patterns skip the name): starts the app under Robolectric, the Android
 * host. It keeps the main looper going in real time, runs the services the app starts and stops,
 * opens the activities it starts, grants VPN consent as the user would, prints the screen when it
 * changes and reads commands from stdin: click ID|LABEL, type ID TEXT, clip TEXT, pick FILE,
 * app PACKAGE LABEL, shot FILE.png, quit. -Dapp.seconds=N stops after N seconds (0 = until quit).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "h1000dp") // tall enough that a shot shows the QR screen whole: the launcher cannot scroll
public class RunApp {
    /**
     * Runs the test through JUnitCore so the class can be started with a plain java command. The
     * exit code is 0 only when the run succeeded, which includes returning after quit or after the
     * time limit.
     */
    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(RunApp.class).wasSuccessful() ? 0 : 1);
    }

    /**
     * Keyed by service class name, so a second start of the same class reuses its controller and
     * delivers a new start command instead of building another instance.
     */
    private final Map<String, ServiceController<?>> services = new HashMap<>();
    /**
     * Back stack of activity controllers, with the current screen on top. runActivities never pops
     * the last one, so peek() always has a screen to return.
     */
    private final Deque<ActivityController<?>> screens = new ArrayDeque<>();
    /**
     * Pre-incremented before each startCommand, so the first delivery gets start id 1 and each
     * later one gets the next number.
     */
    private int startId = 0;

    @Test
    public void run() throws Exception {
        // A value of 0 or less means run until quit, because the loop tests seconds <= 0 first;
        // for example, 5 puts end 5000 ms after now.
        long seconds = Long.getLong("app.seconds", 0);
        // A null prepare result makes VpnService.prepare report that consent is already given, so
        // the app never needs a consent activity.
        ShadowVpnService.setPrepareResult(null);
        // Granted before the activity is built, so permission checks made while it is created
        // already pass.
        for (String p : new String[] {"android.permission.NEARBY_WIFI_DEVICES", "android.permission.POST_NOTIFICATIONS"}) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(p);
        }
        screens.push(Robolectric.buildActivity(MainActivity.class).setup());
        // Concurrent queue because the stdin thread adds while the test thread polls.
        ConcurrentLinkedQueue<String> commands = new ConcurrentLinkedQueue<>();
        Thread stdin = new Thread(() -> {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(System.in))) {
                // Trimming stops a trailing space or carriage return from defeating equals("quit")
                // or the switch. At end of input the reader thread just ends, and the loop keeps
                // running until its time is up.
                for (String l; (l = r.readLine()) != null; ) commands.add(l.trim());
            } catch (Exception ignored) { }
        }, "stdin");
        // Daemon so that a thread blocked in readLine cannot keep the JVM alive after the test
        // returns.
        stdin.setDaemon(true);
        stdin.start();

        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + seconds * 1000;
        String last = "";
        while (seconds <= 0 || System.currentTimeMillis() < end) {
            // Every queued line is handled before the looper advances, so several commands sent at
            // once run in order within one pass.
            for (String c; (c = commands.poll()) != null; ) {
                if (c.equals("quit")) return;
                try {
                    command(c);
                } catch (Exception e) {
                    // A failing command is only reported; the session goes on.
                    System.out.println("failed: " + c + ": " + e);
                }
            }
            runServices();
            runActivities();
            // idleFor moves the paused main looper's clock 20 ms ahead and runs what falls due.
            // The real sleep keeps that clock roughly in step with wall time for background
            // threads that post to the main looper.
            main.idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
            // The dialog and toast are part of the compared text, so a change in either one
            // reprints the screen even when the views stay the same.
            String screen = dump(current().getWindow().getDecorView(), "") + dialog();
            CharSequence toast = ShadowToast.getTextOfLatestToast();
            if (toast != null) {
                screen += "toast \"" + toast + "\"\n";
            }
            // Comparing with the last dump limits output to one block per visible change instead
            // of one every pass.
            if (!screen.equals(last)) {
                System.out.println("---- " + current().getClass().getSimpleName() + " ----\n" + screen + "----------------");
                last = screen;
            }
        }
    }

    private Activity current() {
        return (Activity) screens.peek().get();
    }

    private void command(String c) throws Exception {
        Activity a = current();
        // The split limit of 3 keeps the spaces inside the third part. For "type etUser hello
        // world", w[1] is "etUser", w[2] is "hello world", and arg is "etUser hello world".
        String[] w = c.split(" ", 3);
        String arg = c.indexOf(' ') < 0 ? "" : c.substring(c.indexOf(' ') + 1);
        switch (w[0]) {
            case "click": {
                // A showing dialog is tried first, by list item and then by positive or negative
                // button label. Only if nothing there matches does the click go to a view of the
                // activity, and view() throws if that also fails.
                AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
                if (d != null && d.isShowing()) {
                    CharSequence[] items = items(d);
                    for (int i = 0; items != null && i < items.length; i++) {
                        if (items[i].toString().equals(arg)) { shadowOf(d).clickOnItem(i); return; }
                    }
                    for (int b : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
                        Button button = d.getButton(b);
                        if (button != null && button.getText().toString().equals(arg)) { button.performClick(); return; }
                    }
                }
                view(a, arg).performClick();
                return;
            }
            case "type":
                ((TextView) view(a, w[1])).setText(w.length > 2 ? w[2] : "");
                return;
            case "clip":
                ((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("", arg));
                return;
            case "pick": {
                // Answers the next queued startActivityForResult request with RESULT_OK and a
                // file: URI for the given path, as a file picker would.
                Intent request = shadowOf(a).getNextStartedActivityForResult().intent;
                shadowOf(a).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(arg))));
                return;
            }
            case "app":
                // Without a LABEL the package name is used as the label.
                install(a.getPackageManager(), w[1], w.length > 2 ? w[2] : w[1]);
                return;
            case "shot": {
                View v = a.getWindow().getDecorView();
                // Clamped to at least 1 because createBitmap rejects a zero width or height, which
                // a view reports before layout.
                Bitmap bmp = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888);
                v.draw(new Canvas(bmp));
                try (FileOutputStream out = new FileOutputStream(arg)) {
                    bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("saved " + arg);
                return;
            }
            default:
                // An unknown verb only prints the usage line.
                System.out.println("commands: click ID|LABEL, type ID TEXT, clip TEXT, pick FILE, app PACKAGE LABEL, shot FILE.png, quit");
        }
    }

    /** The view with this id name, else a shown one with this text (the app list's buttons have no id). */
    private static View view(Activity a, String name) {
        // getIdentifier returns 0 when no id resource has this name, and findViewById is skipped
        // in that case.
        int id = a.getResources().getIdentifier(name, "id", a.getPackageName());
        View v = id == 0 ? null : a.findViewById(id);
        if (v == null) v = labelled(a.getWindow().getDecorView(), name);
        if (v == null) throw new IllegalArgumentException("no view " + name);
        return v;
    }

    private static View labelled(View v, String text) {
        // A view that is not VISIBLE cuts off its whole subtree. The search is depth-first in
        // child order, so the first matching TextView wins.
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return v;
        for (int k = 0; v instanceof ViewGroup && k < ((ViewGroup) v).getChildCount(); k++) {
            View found = labelled(((ViewGroup) v).getChildAt(k), text);
            if (found != null) return found;
        }
        return null;
    }

    /** Installs a launchable app, as a phone has them. */
    static void install(PackageManager pm, String pkg, String label) {
        // addActivityIfNotPresent returns the existing entry when there is one, so installing the
        // same package again only relabels it. The MAIN/LAUNCHER filter makes the activity appear
        // in queries for launchable apps.
        ShadowPackageManager spm = shadowOf(pm);
        ComponentName c = new ComponentName(pkg, pkg + ".Main");
        ActivityInfo info = spm.addActivityIfNotPresent(c);
        info.nonLocalizedLabel = label;
        spm.addOrUpdateActivity(info);
        IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
        f.addCategory(Intent.CATEGORY_LAUNCHER);
        spm.addIntentFilterForActivity(c, f);
    }

    /** Opens the app's own activities that the current one starts; goes back when one finishes. */
    private void runActivities() throws Exception {
        Activity a = current();
        // Only one started intent is taken per pass; any others stay queued for later passes. The
        // activity class is loaded by name and built with the intent, so the new screen sees its
        // extras.
        Intent next = shadowOf(a).getNextStartedActivity();
        if (next != null && next.getComponent() != null && next.getComponent().getPackageName().equals(a.getPackageName())) {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> k = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            screens.push(Robolectric.buildActivity(k, next).setup());
        } else if (next != null) {
            System.out.println("started outside the app: " + next);
        }
        // Finished activities are popped and destroyed, and the one below is resumed, until a live
        // one is on top. The bottom screen is kept even if it is finishing.
        while (screens.size() > 1 && current().isFinishing()) {
            screens.pop().pause().stop().destroy();
            screens.peek().resume();
        }
    }

    /** Creates and starts the services the app starts; destroys those stopped or stopping themselves. */
    private void runServices() throws Exception {
        // Each start intent is consumed once. A first start creates the service; a repeat start
        // swaps in the new intent and delivers another start command to the same instance.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            String cls = i.getComponent().getClassName();
            ServiceController<?> sc = services.get(cls);
            if (sc == null) {
                @SuppressWarnings("unchecked")
                Class<? extends Service> k = (Class<? extends Service>) Class.forName(cls);
                sc = Robolectric.buildService(k, i).create();
                services.put(cls, sc);
                System.out.println("service created: " + cls);
            } else {
                sc.withIntent(i);
            }
            sc.startCommand(0, ++startId);
        }
        // Stops requested through stopService are handled first, then services that stopped
        // themselves.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService()) != null; ) {
            stop(i.getComponent().getClassName());
        }
        // Keys are copied to an array first because stop() removes from the map during the loop.
        for (String cls : services.keySet().toArray(new String[0])) {
            if (shadowOf((Service) services.get(cls).get()).isStoppedBySelf()) stop(cls);
        }
    }

    private void stop(String cls) {
        // A stop for a class that is not running is ignored, so a duplicate stop does nothing.
        ServiceController<?> sc = services.remove(cls);
        if (sc != null) {
            sc.destroy();
            System.out.println("service destroyed: " + cls);
        }
    }

    private static String dialog() {
        // Returns "" unless the latest dialog is still showing. Otherwise it lists the title, the
        // message, each list item and the positive and negative buttons while they are visible.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        if (d == null || !d.isShowing()) return "";
        StringBuilder sb = new StringBuilder("dialog \"" + shadowOf(d).getTitle() + "\" \"" + shadowOf(d).getMessage() + "\"\n");
        CharSequence[] items = items(d);
        for (int i = 0; items != null && i < items.length; i++) sb.append("  item \"").append(items[i]).append("\"\n");
        for (int b : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
            if (d.getButton(b) != null && d.getButton(b).getVisibility() == View.VISIBLE) {
                sb.append("  button \"").append(d.getButton(b).getText()).append("\"\n");
            }
        }
        return sb.toString();
    }

    /** The dialog's list, or null: Robolectric's getItems throws on a dialog without one. */
    private static CharSequence[] items(AlertDialog d) {
        // Returns null instead of an array when there is no list; both callers test for null
        // before indexing.
        try {
            return shadowOf(d).getItems();
        } catch (NullPointerException noList) {
            return null;
        }
    }

    /**
     * Only TextViews, including subclasses such as buttons and edit fields, produce lines; other
     * containers add only their children's lines. The indent is passed to children unchanged, so
     * every line starts with the same prefix.
     */
    static String dump(View v, String indent) {
        StringBuilder sb = new StringBuilder();
        if (v.getVisibility() != View.VISIBLE) return "";
        if (v instanceof TextView) {
            String id = "";
            // Inside a try because getResourceEntryName throws for ids that have no resource
            // entry, and such views then print without an id.
            try { if (v.getId() != View.NO_ID) id = "#" + v.getResources().getResourceEntryName(v.getId()) + " "; } catch (Exception ignored) { }
            sb.append(indent).append(v.getClass().getSimpleName()).append(' ').append(id)
              .append('"').append(((TextView) v).getText()).append("\"\n");
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int k = 0; k < g.getChildCount(); k++) sb.append(dump(g.getChildAt(k), indent));
        }
        return sb.toString();
    }
}
