/*
 * Builds the screen that tells a user how to reach the running proxy. It shows a Wi-Fi join QR
 * built from the stored hotspot SSID and password, a QR of the LAN URL with the optional page
 * token, and the plain address with optional login details. onCreate reads settings from AppPrefs
 * and the first interface address from NetworkUtils, closes the activity when ProxyService is not
 * running or no address exists, and wires the copy and rescan buttons. renderQrCode is a
 * self-contained encoder: it picks the smallest version from 1 to 5 that fits, adds Reed-Solomon
 * codewords, tries all eight masks, keeps the lowest-penalty matrix and draws it.
 */
package app.solnorex;

import android.util.Pair;

import app.solnorex.ads.CopyClickListener;
import app.solnorex.ads.AppPrefs;
import app.solnorex.ads.ClickActions;
import app.solnorex.ads.LinkCodec;
import app.solnorex.ads.ClickAction;
import app.solnorex.ads.IfaceAddr;
import app.solnorex.ads.NetworkUtils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Shows the hotspot and web server QR codes together with the connection details.
 */
public final class QrActivity extends Activity {

    public static final int ZERO = 0;

    /**
     * Wraps the base context in LinkCodec.applyLocaleAndTheme before the activity attaches to it,
     * so every resource and string lookup on this screen uses the adjusted context.
     */
    @Override public final void attachBaseContext(Context base) {
        super.attachBaseContext(LinkCodec.applyLocaleAndTheme(base));
    }

    @Override
    public final void onCreate(Bundle s) {
        super.onCreate(s);
        // The window shows the hotspot password and possibly the login password, so FLAG_SECURE
        // keeps its content out of screenshots and the recent-apps preview.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_qr);
        ((TextView) findViewById(R.id.back)).setOnClickListener(v -> finish());

        AppPrefs prefs = AppPrefs.cache.instance(this);
        int port = prefs.prefs.getInt("port", 8181);
        // Only the first address for the detected transport is used; an empty list leaves ip null,
        // which closes the screen below.
        List<IfaceAddr> addresses = NetworkUtils.getInterfacesForMode(this, AppPrefs.detectTransport(this));
        IfaceAddr firstAddress = addresses.isEmpty() ? null : addresses.get(0);
        String ip = firstAddress != null ? firstAddress.addr : null;

        // Nothing here is useful without a live server and a reachable address, so the activity
        // closes before any view is filled in.
        if (!ProxyService.running || ip == null) {
            finish();
            return;
        }

        // ── Hotspot QR ──
        String ssid = prefs.prefs.getString("p2p_ssid", null);
        String pass = prefs.getP2pPass();
        ImageView wifiQr = findViewById(R.id.qr_wifi);
        TextView wifiLabel = findViewById(R.id.wifi_label);
        TextView noHs = findViewById(R.id.no_hotspot);
        Bitmap qrBmp = null;
        if (ssid != null && pass != null) {
            // Uses the standard Wi-Fi QR payload, with SSID and password escaped so that a ';' or
            // ':' in them cannot end a field early.
            String wifiPayload = "WIFI:T:WPA;S:" + escapeWifiField(ssid) + ";P:" + escapeWifiField(pass) + ";;";
            qrBmp = renderQrCode(wifiQr, wifiPayload); // may be null if payload too large
            wifiLabel.setText(getString(R.string.wifi_qr_label, ssid));
            ((TextView) findViewById(R.id.hotspot_steps)).setText(getString(R.string.join_wifi_subtitle, ssid, pass));
            ((Button) findViewById(R.id.btnScanAgain)).setOnClickListener(new ClickAction(this, ssid, pass));
        } else {
            // no hotspot credentials stored
            wifiQr.setVisibility(View.GONE);
            wifiLabel.setVisibility(View.GONE);
            noHs.setVisibility(View.VISIBLE);
            ((Button) findViewById(R.id.copy_hotspot)).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.hotspot_steps)).setVisibility(View.GONE);
            ((Button) findViewById(R.id.btnScanAgain)).setVisibility(View.GONE);
        }
        ((Button) findViewById(R.id.copy_hotspot)).setOnClickListener(new ClickActions(1, qrBmp, this));
        ((Button) findViewById(R.id.btnCopyPassword)).setOnClickListener(new ClickActions(2, this, prefs));

        // ── Web server QR ──
        String n = ProxyService.pageToken;
        String lanUrl = "http://" + ip + ":" + port + "/" + (n != null ? "?t=".concat(n) : "");
        ImageView urlQr = findViewById(R.id.qr_url);
        renderQrCode(urlQr, lanUrl);

        // ── Server address ──
        TextView reqUrl = findViewById(R.id.request_url);
        // The visible address leaves out the token, so it appears only inside the QR.
        reqUrl.setText("http://" + ip + ":" + port + "/");

        // ── Address and credentials ──
        StringBuilder credText = new StringBuilder();
        // Login details are appended only when auth is enabled, each on its own line below the
        // ip:port line.
        if (prefs.prefs.getBoolean("auth", false)) {
            String userLabel = getString(R.string.username);
            String username = prefs.prefs.getString("user", "");
            // Guards against a stored null so that the text never reads 'null'.
            if (username == null) username = "";
            String pwLabel = getString(R.string.password);
            String pw = prefs.readSecret("pass");
            credText.append("\n").append(userLabel).append(": ").append(username).append("\n");
            credText.append(pwLabel).append(": ").append(pw);
        }
        String cnlPayload = ip + ":" + port + credText;
        TextView textCred = findViewById(R.id.text_cred);
        textCred.setText(cnlPayload);
        Button copyCred = findViewById(R.id.copy_cred);
        copyCred.setOnClickListener(new CopyClickListener(this, ip, port, copyCred));
    }

    /**
     * Backslash is escaped first so that the backslashes added by the later replacements are not
     * doubled; for example, a;b becomes a\;b.
     */
    public static String escapeWifiField(String s) { return s
            .replace("\\", "\\\\").replace("\"", "\\\"")
            .replace(";", "\\;").replace(",", "\\,").replace(":", "\\:"); }

    // Minimal QR encoder — byte mode, version 1-5, error correction L
    public final Bitmap renderQrCode(ImageView imageView, String text) {
        // The byte-mode length is written in 8 bits, so data.length is a count of UTF-8 bytes, not
        // characters.
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        int version = 1;
        for (int v = 1; v < 6; v++) {
            // Two codewords are held back for the 4-bit mode, 8-bit length and up to 4 terminator
            // bits. The first version whose capacity covers the rest is chosen; if none up to 5
            // fits, the view is hidden and null is returned.
            if (data.length <= LinkCodec.DATA_CODEWORDS[v - 1] - 2) { version = v; break; }
            if (v == 5) { imageView.setVisibility(View.GONE); return null; }
        }

        BitBuffer bb = new BitBuffer(10);
        // 0b0100 is the byte-mode indicator, followed by the byte count and the raw bytes, most
        // significant bit first.
        bb.putBits(0b0100, 4);
        bb.putBits(data.length, 8);
        for (byte b : data) bb.putBits(b & 0xFF, 8);
        int totalBits = LinkCodec.DATA_CODEWORDS[version - 1] * 8;
        ArrayList<?> buffer = (ArrayList<?>) bb.bits;
        // The terminator is up to four zero bits, cut short when the capacity is already nearly
        // full; zero bits are then added until the stream ends on a byte boundary.
        bb.putBits(0, Math.min(4, totalBits - buffer.size()));
        while (buffer.size() % 8 != 0) bb.putBits(0, 1);
        List<Integer> dataCw = new ArrayList<>();
        int cwCount = buffer.size() / 8;
        for (int i = 0; i < cwCount; i++) {
            int val = 0;
            // Packs each group of eight Boolean bits into one codeword, with the first bit as the
            // most significant.
            for (int j = 0; j < 8; j++) val = (val << 1) | (((Boolean) buffer.get(i * 8 + j)) ? 1 : 0);
            dataCw.add(val);
        }
        int[] pad = {0xEC, 0x11}; int pi = 0;
        while (dataCw.size() < LinkCodec.DATA_CODEWORDS[version - 1]) dataCw.add(pad[pi++ % 2]);

        byte[] dataBytes = new byte[dataCw.size()];
        for (int i = 0; i < dataBytes.length; i++) dataBytes[i] = (byte) (int) dataCw.get(i);

        // Reed-Solomon error correction codewords
        int ecLen = LinkCodec.EC_CODEWORDS[version - 1];
        // Builds the generator polynomial by multiplying in one factor per EC codeword, with alpha
        // doubled via gfMultiply each round; gen ends with ecLen+1 coefficients and gen[0] stays
        // 1.
        int[] gen = {1};
        int alpha = 1;
        for (int i = 0; i < ecLen; i++) {
            int[] ng = new int[gen.length + 1];
            for (int j = 0; j < gen.length; j++) { ng[j] ^= gen[j]; ng[j + 1] ^= LinkCodec.gfMultiply(gen[j], alpha); }
            alpha = LinkCodec.gfMultiply(alpha, 2);
            gen = ng;
        }
        int[] ecc = new int[ecLen];
        // Polynomial long division as a shift register: ecc ends up holding the remainder of the
        // data times x^ecLen divided by gen. All data forms a single block, so no interleaving
        // follows.
        for (byte d : dataBytes) {
            int coef = (d & 0xFF) ^ ecc[0];
            for (int j = 0; j < ecLen - 1; j++) ecc[j] = ecc[j + 1] ^ LinkCodec.gfMultiply(gen[j + 1], coef);
            ecc[ecLen - 1] = LinkCodec.gfMultiply(gen[ecLen], coef);
        }
        byte[] codewords = Arrays.copyOf(dataBytes, dataBytes.length + ecLen);
        for (int i = 0; i < ecLen; i++) codewords[dataBytes.length + i] = (byte) ecc[i];

        // Side length grows by 4 modules per version; version 1 is 21x21 and version 5 is 37x37.
        int size = version * 4 + 17;
        boolean[][] best = null;
        long bestScore = Long.MAX_VALUE;

        for (int mask = 0; mask < 8; mask++) {
            // m holds module colours and r marks function modules. Data placement and masking skip
            // cells marked in r, so r must be complete before the data loop.
            boolean[][] m = new boolean[size][size];
            boolean[][] r = new boolean[size][size];
            // finder patterns with their separators
            for (Pair<Integer, Integer> pos : Arrays.asList(new Pair<>(0, 0), new Pair<>(0, size - 7), new Pair<>(size - 7, 0))) {
                int ox = pos.first, oy = pos.second;
                // The range from -1 to 7 covers the 7x7 finder plus its one-module light
                // separator. Only the separator ring is reserved and left light, and cells outside
                // the grid are skipped.
                int square = 7; for (int dx = -1; dx <= square; dx++) for (int dy = -1; dy <= square; dy++) {
                    int x = ox + dx, y = oy + dy; if (x < 0 || x >= size || y < 0 || y >= size) continue;
                    r[x][y] = true; if (dx < 0 || dx >= square || dy < 0 || dy >= square) continue;
                    m[x][y] = (dx == 0 || dx == square - 1 || dy == 0 || dy == square - 1) || (dx >= 2 && dx < square - 2 && dy >= 2 && dy < square - 2);
                }
            }
            // Timing lines on row 6 and column 6 alternate, dark at even indices, between the
            // finders.
            for (int i = 8; i < size - 8; i++) { m[6][i] = i % 2 == 0; m[i][6] = i % 2 == 0;
                r[6][i] = true; r[i][6] = true; }
            for (int p : LinkCodec.ALIGNMENT_POSITIONS[version - 1]) for (int q : LinkCodec.ALIGNMENT_POSITIONS[version - 1])
                if (!r[p][q]) for (int i = -2; i < 3; i++) for (int j = -2; j < 3; j++) {
                    int ax = p + i, ay = q + j;
                    m[ax][ay] = Math.abs(i) == 2 || Math.abs(j) == 2 || (i == 0 && j == 0); r[ax][ay] = true;
                }
            // The single dark module beside the lower-left finder is always set and reserved.
            m[size - 8][8] = true; r[size - 8][8] = true;
            // Fifteen format-bit positions around the top-left finder, skipping the timing row and
            // column, come first. The next 15 are split as 7 below the top-left and 8 beside the
            // top-right, and they hold a second copy.
            List<Pair<Integer, Integer>> fmt = new ArrayList<>(Arrays.asList(
                    new Pair<>(8, 0), new Pair<>(8, 1), new Pair<>(8, 2), new Pair<>(8, 3),
                    new Pair<>(8, 4), new Pair<>(8, 5), new Pair<>(8, 7), new Pair<>(8, 8),
                    new Pair<>(7, 8), new Pair<>(5, 8), new Pair<>(4, 8), new Pair<>(3, 8),
                    new Pair<>(2, 8), new Pair<>(1, 8), new Pair<>(0, 8)));
            for (int i = 0; i < 7; i++) fmt.add(new Pair<>(size - 1 - i, 8));
            for (int i = 0; i < 8; i++) fmt.add(new Pair<>(8, size - 8 + i));
            for (Pair<Integer, Integer> pos : fmt) r[pos.first][pos.second] = true;

            int bitIdx = 0; boolean[] bits = new boolean[codewords.length * 8];
            for (byte b : codewords) for (int i = 7; i >= 0; i--) bits[bitIdx++] = ((b >> i) & 1) == 1;
            int ptr = 0;
            int dataIdx = 0;
            // Data fills two-column strips from right to left, alternating up and down, with the
            // right cell before the left one. Column 6 is skipped because of the timing line, and
            // leftover cells stay light.
            for (int right = size - 1; right > 0; right -= 2) {
                if (right == 6) right--;
                boolean upward = ptr++ % 2 == 0;
                for (int k = 0; k < size; k++) {
                    int vert = upward ? size - 1 - k : k;
                    for (int j : new int[]{right, right - 1})
                        if (!r[vert][j]) { if (dataIdx < bits.length) m[vert][j] = bits[dataIdx]; dataIdx++; }
                }
            }
            // The mask is applied only to non-reserved cells, so function patterns and format bits
            // keep their values.
            for (int row = 0; row < size; row++) for (int col = 0; col < size; col++) {
                if (r[row][col]) continue;
                boolean apply;
                switch (mask) {
                    case 0: apply = (row + col) % 2 == 0; break;
                    case 1: apply = row % 2 == 0; break;
                    case 2: apply = col % 3 == 0; break;
                    case 3: apply = (row + col) % 3 == 0; break;
                    case 4: apply = ((row / 2 + col / 3) % 2) == 0; break;
                    case 5: apply = ((row * col) % 2 + (row * col) % 3) == 0; break;
                    case 6: apply = ((row * col) % 2 + (row * col) % 3) % 2 == 0; break;
                    default: apply = ((row + col) % 2 + (row * col) % 3) % 2 == 0; break;
                }
                if (apply) m[row][col] = !m[row][col];
            }
            int fmtBits = mask | 8; // error correction level L plus the mask pattern
            int rem = fmtBits << 10;
            // Divides by 0x537 as a polynomial over GF(2) to get 10 check bits. These are appended
            // to the 5 format bits, and the result is XORed with 0x5412.
            for (int i = 4; i >= 0; i--) if (((rem >> (i + 10)) & 1) == 1) rem ^= 0x537 << i;
            rem = (fmtBits << 10) | (rem & 0x3FF);
            int fmtVal = rem ^ 0x5412;
            for (List<Pair<Integer, Integer>> group : Arrays.asList(fmt.subList(0, 15), fmt.subList(15, fmt.size())))
                for (int i = 0; i < group.size(); i++) m[group.get(i).first][group.get(i).second] = ((fmtVal >> (14 - i)) & 1) == 1;
            long score = 0;
            // Run penalty: a row run of five equal modules adds 3 and each further module adds 1,
            // so a run of seven scores 5. The next loop does the same for columns.
            for (int row = 0; row < size; row++) { int run = 1; for (int col = 1; col < size; col++)
                if (m[row][col] == m[row][col - 1]) { run++; if (run == 5) score += 3; if (run > 5) score++; } else run = 1; }
            for (int col = 0; col < size; col++) { int run = 1; for (int row = 1; row < size; row++)
                if (m[row][col] == m[row - 1][col]) { run++; if (run == 5) score += 3; if (run > 5) score++; } else run = 1; }
            // Each 2x2 block of one colour adds 3, and overlapping blocks are counted separately.
            for (int row = 0; row < size - 1; row++) for (int col = 0; col < size - 1; col++)
                if (m[row][col] == m[row][col + 1] && m[row][col] == m[row + 1][col] && m[row][col] == m[row + 1][col + 1])
                    score += 3;
            String pat1 = "10111010000", pat2 = "00001011101";
            for (int row = 0; row < size; row++) {
                StringBuilder sb = new StringBuilder();
                for (boolean v : m[row]) sb.append(v ? '1' : '0');
                String line = sb.toString();
                int idx = 0;
                // Finder-like sequences add 40 each; idx++ lets overlapping matches count.
                while ((idx = line.indexOf(pat1, idx)) >= 0) { score += 40; idx++; }
                idx = 0;
                while ((idx = line.indexOf(pat2, idx)) >= 0) { score += 40; idx++; }
            }
            for (int col = 0; col < size; col++) {
                StringBuilder sb = new StringBuilder();
                for (boolean[] row : m) sb.append(row[col] ? '1' : '0');
                String line = sb.toString();
                int idx = 0;
                while ((idx = line.indexOf(pat1, idx)) >= 0) { score += 40; idx++; }
                idx = 0;
                while ((idx = line.indexOf(pat2, idx)) >= 0) { score += 40; idx++; }
            }
            long darks = 0; for (boolean[] row : m) for (boolean cell : row) if (cell) darks++;
            // The dark share is taken as a whole percent. For example, 250 dark modules out of 441
            // gives 56%, which is 6 away from 50, 6/5 = 1, so 10 is added.
            score += Math.abs((darks * 100 / (size * size)) - 50) / 5 * 10;
            // The strict comparison keeps the lowest-numbered mask when scores tie.
            if (score < bestScore) { bestScore = score; best = m; }
        }
        if (best == null) { imageView.setVisibility(View.GONE); return null; }

        int quiet = 4;
        // Fits the code plus a 4-module quiet zone on each side into 80% of the screen width. For
        // example, a width of 1080 with version 1 gives 864/29 = 29 px per module and a 841 px
        // image.
        int scale = (int) (getResources().getDisplayMetrics().widthPixels * 0.8 / (best.length + quiet * 2));
        if (scale < 4) scale = 4;
        int imgSize = (best.length + quiet * 2) * scale;
        Bitmap bmp = Bitmap.createBitmap(imgSize, imgSize, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bmp);
        canvas.drawColor(Color.WHITE);
        Paint dark = new Paint(); dark.setColor(Color.BLACK);
        for (int r = 0; r < best.length; r++)
            for (int c = 0; c < best.length; c++)
                if (best[r][c]) canvas.drawRect((c + quiet) * scale, (r + quiet) * scale,
                        (c + quiet + 1) * scale, (r + quiet + 1) * scale, dark);
        imageView.setImageBitmap(bmp);
        return bmp;
    }
}
