package osi.crew.boocard.fileorganization;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static osi.crew.boocard.TestServer.accountId;
import static osi.crew.boocard.TestServer.idleUntil;
import static osi.crew.boocard.TestServer.shows;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowIsoDep;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import osi.crew.boocard.R;
import osi.crew.boocard.TestServer;
import osi.crew.boocard.homeappactivities.MainActivity;
import osi.crew.boocard.homeappactivities.undermainactivies.contactsactivity.contact.Contact;

/**
 * No NFC radio or card-emulating phone exists here: the tag is Android's mock tag and IsoDep's transceive is answered
 * by ShadowCard; CardReader and everything after it run as written.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CardReaderTest.ShadowCard.class)
public class CardReaderTest {

    /** SELECT of AID F0 "BOOCARD", as CardReader sends it. */
    private static final byte[] SELECT = {0, (byte) 0xA4, 4, 0, 8, (byte) 0xF0, 'B', 'O', 'O', 'C', 'A', 'R', 'D', 0};

    /** The other phone's card: records the APDU, answers with reply (null: the tag has left the field). */
    @Implements(IsoDep.class)
    public static class ShadowCard extends ShadowIsoDep {
        static byte[] reply;
        static byte[] received;

        @Implementation
        @Override
        protected byte[] transceive(byte[] data) throws IOException {
            received = data;
            if (reply == null) throw new IOException("Tag was lost.");
            return reply;
        }
    }

    private static Tag tag(int... techs) {
        return ReflectionHelpers.callStaticMethod(Tag.class, "createMockTag",
                ClassParameter.from(byte[].class, new byte[]{1, 2, 3, 4}), ClassParameter.from(int[].class, techs),
                ClassParameter.from(Bundle[].class, new Bundle[techs.length]), ClassParameter.from(long.class, 0L));
    }

    /** The card answers text and the status word sw (0x9000 = OK). */
    private static void card(String text, int sw) {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        ShadowCard.reply = new byte[body.length + 2];
        System.arraycopy(body, 0, ShadowCard.reply, 0, body.length);
        ShadowCard.reply[body.length] = (byte) (sw >> 8);
        ShadowCard.reply[body.length + 1] = (byte) sw;
        ShadowCard.received = null;
    }

    /** A new user on the home screen of a phone with NFC; in the foreground the card arrives as ACTION_TAG_DISCOVERED. */
    private static MainActivity holdCardToHome(Tag tag) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ShadowNfcAdapter.setNfcHardwareExists(true);
        String email = TestServer.newEmail();
        TestServer.createUser(email, "secret1", "Carl Reader");
        return TestServer.logIn(email, "secret1")
                .newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag)).get();
    }

    @Test
    public void cardHeldToPhoneAddsContact() throws Exception {
        String otherId = accountId(TestServer.createUser(TestServer.newEmail(), "secret1", "Cora Card"));
        card(otherId + "END", 0x9000);
        MainActivity main = holdCardToHome(tag(TagTechnology.NFC_A, TagTechnology.ISO_DEP));
        assertArrayEquals(SELECT, ShadowCard.received);
        assertTrue(idleUntil(() -> shows(main.getWindow().getDecorView(),
                "\"Cora Card\" " + main.getString(R.string.successfully_added_str)), 10000));
        assertTrue(MainActivity.CURRENT_USER.getCurrentAccount().getContacts().stream().map(Contact::getId).anyMatch(otherId::equals));
    }

    @Test
    public void onlyAnIsoDepCardAnsweringOkWithABooIdIsAdded() throws Exception {
        List<String> read = new ArrayList<>();
        CardReader reader = new CardReader(read::add);
        card("ABCDE12345", 0x9000);
        reader.onTagDiscovered(tag(TagTechnology.NFC_A));   // no ISO-DEP: nothing is sent
        assertNull(ShadowCard.received);
        card("ABCDE12345", 0x6A82);                          // the card has no such application
        reader.onTagDiscovered(tag(TagTechnology.ISO_DEP));
        ShadowCard.reply = null;
        reader.onTagDiscovered(tag(TagTechnology.ISO_DEP));
        card("ABCDE12345", 0x9000);
        reader.onTagDiscovered(tag(TagTechnology.ISO_DEP));
        assertEquals(List.of("ABCDE12345"), read);

        card("ABC123END", 0x9000);
        MainActivity main = holdCardToHome(tag(TagTechnology.ISO_DEP));
        assertTrue(shows(main.getWindow().getDecorView(), "ABC123 " + main.getString(R.string.is_not_a_boo_id_str)));
    }
}
