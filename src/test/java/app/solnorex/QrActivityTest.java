/*
 * Tests QrActivity with native graphics, so each QR bitmap holds real pixels that QRCodeReader
 * from ZXing decodes back into text. sharingOn and sharingOff mark the proxy as running with page
 * token "tok" and drop the cached AppPrefs around every test, because the activity closes at once
 * when sharing is off. open() can store hotspot credentials before it sets up the activity. The
 * helpers read a QR image, a label and the clipboard, so each test compares decoded content rather
 * than pixels.
 */
package app.solnorex;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import app.solnorex.ads.AppPrefs;
import app.solnorex.ads.LinkCodec;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QrActivityTest {
    /**
     * Every expected address and URL is built from this value and the token "tok".
     */
    private static final String ADDR = "192.168.43.1:8181";

    @Before public void sharingOn() { AppPrefs.instance = null; ProxyService.running = true; ProxyService.pageToken = "tok"; }
    @After public void sharingOff() { AppPrefs.instance = null; ProxyService.running = false; ProxyService.pageToken = null; }

    private static AppPrefs prefs() { return AppPrefs.cache.instance(RuntimeEnvironment.getApplication()); }

    private static QrActivity open(String ssid, String pass) {
        if (ssid != null) prefs().saveP2pCredentials(ssid, pass);
        return Robolectric.buildActivity(QrActivity.class).setup().get();
    }

    private static String decode(Bitmap b) throws Exception {
        int w = b.getWidth(), h = b.getHeight();
        int[] px = new int[w * h];
        // The ARGB pixels are copied into an int array for RGBLuminanceSource; the UTF-8 hint
        // makes a payload with "é" decode back to the same string.
        b.getPixels(px, 0, w, 0, 0, w, h);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, px))),
                Map.of(DecodeHintType.CHARACTER_SET, "UTF-8")).getText();
    }

    static String decode(QrActivity a, int id) throws Exception {
        // Expects the ImageView to hold a BitmapDrawable.
        return decode(((BitmapDrawable) ((ImageView) a.findViewById(id)).getDrawable()).getBitmap());
    }

    private static String text(QrActivity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    private static String clip(Context c) {
        return ((ClipboardManager) c.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
    }

    @Test public void opensFromMainAndShowsBothQrCodesAndAddress() throws Exception {
        // The SSID and password contain ; : \ , and ", so the expected WIFI string shows each of
        // them escaped with a backslash.
        prefs().saveP2pCredentials("my;net:1", "p\\w,\"x");
        // The password is stored through LinkCodec.encrypt and must show up as "pw" in the
        // credentials text.
        prefs().prefs.edit().putBoolean("auth", true).putString("user", "bob").putString("pass", LinkCodec.encrypt("pw")).apply();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btnQr).performClick();
        QrActivity a = Robolectric.buildActivity(QrActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // The window must carry FLAG_SECURE, since the screen shows credentials.
        assertNotEquals(0, a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
        assertEquals("WIFI:T:WPA;S:my\\;net\\:1;P:p\\\\w\\,\\\"x;;", decode(a, R.id.qr_wifi));
        assertEquals("http://" + ADDR + "/?t=tok", decode(a, R.id.qr_url));
        // With authentication on, the address is followed by a user line and a password line.
        assertEquals(ADDR + "\nUser: bob\nPassword: pw", text(a, R.id.text_cred));
    }

    @Test public void copyButtonsFillTheClipboard() {
        QrActivity a = open("net", "secret");
        Button copy = a.findViewById(R.id.copy_cred);
        copy.performClick();
        assertEquals(ADDR, clip(a));
        assertEquals("Copied \u2713", copy.getText().toString());
        // The label flips to the check mark and returns to "Copy" once 1 600 ms of looper time
        // have passed.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1600));
        assertEquals("Copy", copy.getText().toString());
        a.findViewById(R.id.btnScanAgain).performClick();
        // The second copy puts the SSID and password on two lines.
        assertEquals("net\nsecret", clip(a));
        assertEquals(a.getString(R.string.copy_hint), ShadowToast.getTextOfLatestToast());
    }

    @Test public void shareWritesThePngThroughMediaStoreAndOffersIt() throws Exception {
        QrActivity a = open("net", "secret");
        ShadowContentResolver cr = shadowOf(a.getContentResolver());
        // The activity's first image insert gets id 1, so the output stream is registered there
        // before the click.
        Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1); // the first insert's
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        cr.registerOutputStream(uri, png);
        a.findViewById(R.id.copy_hotspot).performClick();
        // The saved PNG itself decodes to the hotspot payload.
        assertEquals("WIFI:T:WPA;S:net;P:secret;;", decode(BitmapFactory.decodeByteArray(png.toByteArray(), 0, png.size())));
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals("Share", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/png", send.getType());
        assertEquals(uri, send.getParcelableExtra(Intent.EXTRA_STREAM));
        // The send intent grants read access to the shared URI.
        assertNotEquals(0, send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    @Test public void resetAsksThenClearsCredentialsRestartsAndCloses() {
        QrActivity a = open("net", "secret");
        a.findViewById(R.id.btnCopyPassword).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // While the dialog is open, nothing has been cleared yet.
        assertEquals("net", prefs().prefs.getString("p2p_ssid", null));
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The clearing, the restart and the toast are all in place once the looper has been idled.
        shadowOf(getMainLooper()).idle();
        assertNull(prefs().prefs.getString("p2p_ssid", null));
        assertNull(prefs().getP2pPass());
        assertEquals("app.solnorex.RESTART", shadowOf(a).getNextStartedService().getAction());
        assertEquals(a.getString(R.string.hotspot_reset_done), ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
    }

    @Test public void withoutPasswordTheHotspotPartHides() throws Exception {
        // With no password the hotspot views are hidden, and only the address and the page URL
        // remain.
        QrActivity a = open("net", null);
        for (int id : new int[] {R.id.qr_wifi, R.id.wifi_label, R.id.copy_hotspot, R.id.hotspot_steps, R.id.btnScanAgain})
            assertEquals(View.GONE, a.findViewById(id).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.no_hotspot).getVisibility());
        assertEquals(ADDR, text(a, R.id.text_cred));
        assertEquals("http://" + ADDR + "/?t=tok", decode(a, R.id.qr_url));
    }

    @Test public void closesAtOnceWhenSharingIsOff() {
        // This overrides the running flag set in @Before, before the activity is opened.
        ProxyService.running = false;
        assertTrue(open(null, null).isFinishing());
    }

    @Test public void renderPicksTheSmallestVersionByUtf8Bytes() throws Exception {
        QrActivity a = open(null, null);
        String x = "x".repeat(105);
        // The byte lengths are 17, 18 (16 x plus the two-byte "é"), 32, 33, 53, 54, 78, 79 and
        // 106, each on one side of a version boundary.
        String[] payloads = {x.substring(0, 17), x.substring(0, 16) + "\u00e9", x.substring(0, 32), x.substring(0, 33),
                x.substring(0, 53), x.substring(0, 54), x.substring(0, 78), x.substring(0, 79), x + "x"};
        int[] versions = {1, 2, 2, 3, 3, 4, 4, 5, 5};
        for (int i = 0; i < payloads.length; i++) {
            Bitmap b = a.renderQrCode(new ImageView(a), payloads[i]);
            assertEquals(payloads[i], decode(b));
            int quiet = 0; // the top-left finder's corner sits 4 modules in
            while ((b.getPixel(quiet, quiet) & 0xFF) > 128) quiet++;
            // Worked through: version 3 is 29 modules wide, or 37 with a 4-module quiet zone on
            // each side, so width * 4 / quiet gives 37 and subtracting 8 gives 29.
            assertEquals(payloads[i], 17 + 4 * versions[i], b.getWidth() * 4 / quiet - 8);
        }
    }

    @Test public void tooLongPayloadHidesTheQrAndShareDoesNothing() {
        ImageView iv = new ImageView(RuntimeEnvironment.getApplication());
        // With a 90-character password the hotspot payload WIFI:T:WPA;S:net;P:…;; runs to 111
        // bytes.
        QrActivity a = open("net", "p".repeat(90));
        // 105 x plus "é" makes 107 UTF-8 bytes, one more than the 106 that still rendered above,
        // so the result is null and the given view is hidden.
        assertNull(a.renderQrCode(iv, "x".repeat(105) + "\u00e9"));
        assertEquals(View.GONE, iv.getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.qr_wifi).getVisibility());
        a.findViewById(R.id.copy_hotspot).performClick();
        // With no QR rendered, the share click starts no activity.
        assertNull(shadowOf(a).getNextStartedActivity());
    }
}
