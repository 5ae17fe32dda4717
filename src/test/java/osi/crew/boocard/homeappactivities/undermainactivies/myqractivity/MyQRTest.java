/*
 * Opens the My QR page for a new user, reads the ID text and decodes the QR drawable with ZXing,
 * checking that the code holds the link string followed by the ID. The first test switches to a
 * second account through the accounts bottom sheet and waits until the QR code and the ID follow
 * it. The second test checks copying the ID and sharing the link, with install() registering
 * activities in Robolectric's package manager so that each share button finds, or does not find,
 * an app to handle its intent.
 */
package osi.crew.boocard.homeappactivities.undermainactivies.myqractivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import osi.crew.boocard.R;
import osi.crew.boocard.TestServer;
import osi.crew.boocard.homeappactivities.MainActivity;

/** My QR page: the ID, its QR code, copy and share. */
@RunWith(RobolectricTestRunner.class)
public class MyQRTest {
    private static final String PW = "secret12";
    private MainActivity main;

    /** Logs in as a new user with the given number of accounts and opens the QR page; returns allData. */
    private JSONObject openQrPage(int accounts) throws Exception {
        TestServer.ensureRunning();
        String email = TestServer.newEmail();
        JSONObject user = TestServer.createUser(email, PW, "Me");
        // Each post with control "create" adds one account to the one the user starts with, so the
        // loop runs accounts - 1 times.
        for (int i = 1; i < accounts; i++) TestServer.post("/boocard/account-post", "_id", user.getString("_id"), "control", "create");
        main = TestServer.logIn(email, PW).get();
        main.findViewById(R.id.rb_bottom_nav_myqr).performClick();
        // Waiting until the code decodes, not only until the view exists, lets callers compare
        // qr() at once.
        assertTrue(TestServer.idleUntil(() -> main.findViewById(R.id.my_qr_code_iv) != null && qr() != null, 8000));
        // A second login reply gives the server's account ids in order, to compare with the page.
        return TestServer.post("/boocard/boouser-login", "email", email, "password", PW).getJSONObject("allData");
    }

    private String id() {
        return ((TextView) main.findViewById(R.id.my_id_tv)).getText().toString();
    }

    private String qr() {
        return decode(((ImageView) main.findViewById(R.id.my_qr_code_iv)).getDrawable());
    }

    private static String decode(Drawable drawable) {
        // Anything but a bitmap yields null, as does any decode failure below, so qr() can be
        // polled until an image is ready.
        if (!(drawable instanceof BitmapDrawable)) return null;
        Bitmap b = ((BitmapDrawable) drawable).getBitmap();
        int[] pixels = new int[b.getWidth() * b.getHeight()];
        // Pixels are copied row by row with a stride of the bitmap's width into the luminance
        // source, then binarised for the reader.
        b.getPixels(pixels, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        try {
            return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new RGBLuminanceSource(b.getWidth(), b.getHeight(), pixels)))).getText();
        } catch (Exception e) {
            return null;
        }
    }

    @Test
    public void qrPageShowsTheIdAndItsLinkAndFollowsAnAccountSwitch() throws Exception {
        JSONObject user = openQrPage(2);
        String link = main.getString(R.string.boocard_with_get_id_url);
        String first = user.getJSONArray("accounts").getJSONObject(0).getString("_id");
        String second = user.getJSONArray("accounts").getJSONObject(1).getString("_id");
        assertEquals(first, id());
        assertEquals(link + first, qr());

        // Subscription is set before the long click that opens the sheet tagged "Accounts";
        // tapping its second row selects the second account.
        main.setSubscribed(true);
        main.findViewById(R.id.nav_my_profile_layout).performLongClick();
        TestServer.idleFor(200);
        DialogFragment sheet = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("Accounts");
        ListView accounts = sheet.getDialog().findViewById(R.id.listview_bottom_sheet);
        accounts.getChildAt(1).performClick();
        assertTrue(TestServer.idleUntil(() -> (link + second).equals(qr()), 8000));
        assertEquals(second, id());
    }

    private static void install(String pkg, String action, String scheme, String type) {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName app = new ComponentName(pkg, pkg + ".Main");
        // The fake activity is named by the package plus ".Main" and answers only intents that
        // match the filter built next.
        pm.addActivityIfNotPresent(app);
        IntentFilter filter = new IntentFilter(action);
        // Implicit intents passed to startActivity resolve only against filters with
        // CATEGORY_DEFAULT, so without it the app would still count as absent.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (scheme != null) filter.addDataScheme(scheme);
        try {
            if (type != null) filter.addDataType(type);
        } catch (IntentFilter.MalformedMimeTypeException e) {
            // A bad MIME type is rethrown unchecked, so callers need no catch.
            throw new IllegalArgumentException(e);
        }
        pm.addIntentFilterForActivity(app, filter);
    }

    private Intent share(int button) {
        main.findViewById(button).performClick();
        // Returns null when the tap started nothing.
        return shadowOf(main).getNextStartedActivity();
    }

    private boolean says(int message) {
        return TestServer.shows(main.findViewById(R.id.MAIN_ACTIVITY_RELATIVE_LAYOUT), main.getString(message));
    }

    @Test
    public void copyAndShareCarryTheIdAndLink() throws Exception {
        openQrPage(1);
        String link = main.getString(R.string.boocard_with_get_id_url) + id();
        main.findViewById(R.id.copyCode).performClick();
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(id(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertTrue(says(R.string.id_coppied_str));

        // With activity checking on, starting an intent that nothing resolves fails, so the share
        // buttons behave as on a device without the app.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        install("com.android.vending", Intent.ACTION_VIEW, "market", null);
        // With only the store installed, each messaging share opens the store page for its package
        // and shows an install message.
        assertEquals("market://details?id=com.whatsapp", share(R.id.shareQRViaWhatsapp).getDataString());
        assertTrue(says(R.string.install_wp_str));
        assertEquals("market://details?id=com.facebook.orca", share(R.id.shareQRViaMessenger).getDataString());
        assertTrue(says(R.string.install_messenger_str));

        install("com.whatsapp", Intent.ACTION_SEND, null, "text/plain");
        install("com.facebook.orca", Intent.ACTION_SEND, null, "text/plain");
        install("com.android.mms", Intent.ACTION_SENDTO, "smsto", null);
        // Once the apps are installed, both buttons send the link as plain text with ACTION_SEND.
        for (int button : new int[]{R.id.shareQRViaWhatsapp, R.id.shareQRViaMessenger}) {
            Intent sent = share(button);
            assertEquals(Intent.ACTION_SEND, sent.getAction());
            assertEquals(link, sent.getStringExtra(Intent.EXTRA_TEXT));
        }
        Intent sms = share(R.id.shareQRViaSms);
        assertEquals("smsto:", sms.getDataString());
        // The SMS body is the ID label, the ID, a newline and the link.
        assertEquals(main.getString(R.string.my_boo_id_str) + id() + "\n" + link, sms.getStringExtra("sms_body"));
    }
}
