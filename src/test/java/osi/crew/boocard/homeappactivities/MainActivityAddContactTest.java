package osi.crew.boocard.homeappactivities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static osi.crew.boocard.TestServer.accountId;
import static osi.crew.boocard.TestServer.idleUntil;
import static osi.crew.boocard.TestServer.shows;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Parcelable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;

import io.socket.client.Socket;
import osi.crew.boocard.R;
import osi.crew.boocard.TestServer;

/** Contacts added from outside the app (NFC tag with an NDEF message, shared link) and the notice the added user gets. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityAddContactTest {

    private static final String PW = "secret1";

    /** The share link of account id, as the app writes it. */
    private static String link(String id) {
        return RuntimeEnvironment.getApplication().getString(R.string.boocard_with_get_id_url) + id;
    }

    /** A tag as another phone writes it: the app's record and the share link (or other text) as text/plain. */
    private static Intent ndefIntent(String text) {
        NdefMessage message = new NdefMessage(NdefRecord.createApplicationRecord("osi.crew.boocard"),
                NdefRecord.createMime("text/plain", text.getBytes(StandardCharsets.UTF_8)));
        return new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).setType("text/plain")
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new Parcelable[]{message});
    }

    /** A logged-in user's phone (with NFC) starts MainActivity for intent, as Android does for a tag or a link. */
    private static MainActivity startWith(Intent intent) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ShadowNfcAdapter.setNfcHardwareExists(true);
        String email = TestServer.newEmail();
        TestServer.createUser(email, PW, "Nina Reader");
        TestServer.logIn(email, PW);
        // resumed, not yet drawn: Robolectric's first frame runs the fade of a message shown at launch to its end
        return Robolectric.buildActivity(MainActivity.class, intent).create().start().postCreate(null).resume().get();
    }

    /**
     * The success message shows and the server holds the contact ("neutral": already added). The local list is left
     * out: a launch from outside also reloads the user from the server at the same time.
     */
    private static void assertAdded(MainActivity main, String name, String id) throws Exception {
        assertTrue(idleUntil(() -> shows(main.getWindow().getDecorView(),
                "\"" + name + "\" " + main.getString(R.string.successfully_added_str)), 10000));
        assertEquals("neutral", TestServer.post("/boocontact/contact-post",
                "_id", MainActivity.CURRENT_USER.getCurrentAccount().getId(), "cid", id).getString("responseCode"));
    }

    @Test
    public void ndefMessageWithShareLinkAddsContact() throws Exception {
        String otherId = accountId(TestServer.createUser(TestServer.newEmail(), PW, "Ned Tag"));
        assertAdded(startWith(ndefIntent(link(otherId))), "Ned Tag", otherId);
    }

    @Test
    public void deepLinkAddsContact() throws Exception {
        String otherId = accountId(TestServer.createUser(TestServer.newEmail(), PW, "Lena Link"));
        assertAdded(startWith(new Intent(Intent.ACTION_VIEW, Uri.parse(link(otherId)))), "Lena Link", otherId);
    }

    @Test
    public void tagOrLinkWithoutBooIdShowsMessage() throws Exception {
        MainActivity main = startWith(ndefIntent("hello tag"));
        assertTrue(shows(main.getWindow().getDecorView(), main.getString(R.string.not_a_valid_tag_str)));
        MainActivity linked = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link("abc"))))
                .create().get();
        assertTrue(shows(linked.getWindow().getDecorView(), link("abc") + " - " + main.getString(R.string.not_a_valid_tag_str)));
    }

    @Test
    public void addedUserGetsCardNoticeWithAddersName() throws Exception {
        String email = TestServer.newEmail();
        String mine = accountId(TestServer.createUser(email, PW, "Rita Realtime"));
        String adder = accountId(TestServer.createUser(TestServer.newEmail(), PW, "Adam Adder"));
        MainActivity main = TestServer.logIn(email, PW).get();
        Socket socket = ReflectionHelpers.getField(main, "mSocket");
        assertTrue(idleUntil(socket::connected, 10000));

        TestServer.post("/boocontact/contact-post", "_id", adder, "cid", mine);   // added on another phone
        assertTrue(idleUntil(() -> shows(main.getWindow().getDecorView(),
                main.getString(R.string.user_get_your_card_notification_str) + " Adam Adder"), 10000));
    }
}
