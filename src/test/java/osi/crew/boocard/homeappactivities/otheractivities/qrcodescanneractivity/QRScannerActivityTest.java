/*
 * Robolectric tests of scanning a QR code from the home screen and of how MainActivity handles
 * what the scanner returns. openScanner creates and logs in a user, taps scan, and builds
 * QRScannerActivity from the intent MainActivity started for result. scan renders text as a QR
 * bitmap and feeds it to the activity's CodeScanner. scanShareLink hands the scanner's result back
 * to MainActivity. The fields main, started and qr are shared by these steps, so openScanner must
 * run before any scan.
 */
package osi.crew.boocard.homeappactivities.otheractivities.qrcodescanneractivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static osi.crew.boocard.TestServer.accountId;
import static osi.crew.boocard.TestServer.idleUntil;
import static osi.crew.boocard.TestServer.shows;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.budiyev.android.codescanner.CodeScanner;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.util.ReflectionHelpers;

import osi.crew.boocard.R;
import osi.crew.boocard.TestServer;
import osi.crew.boocard.homeappactivities.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class QRScannerActivityTest {

    /**
     * One password for every created user.
     */
    private static final String PW = "secret1";
    private MainActivity main;
    /**
     * The intent MainActivity started for result; scanShareLink delivers the scanner's result
     * against it.
     */
    private IntentForResult started;
    private QRScannerActivity qr;

    /** A new user (who has already added contactIds) taps "scan" on the home header. */
    private void openScanner(String... contactIds) throws Exception {
        String email = TestServer.newEmail();
        String mine = accountId(TestServer.createUser(email, PW, "Quinn Scanner"));
        // Each given id is added as a contact of the new user's account before login, so the app
        // starts with it already listed.
        for (String cid : contactIds) TestServer.post("/boocontact/contact-post", "_id", mine, "cid", cid);
        main = TestServer.logIn(email, PW).get();
        main.findViewById(R.id.home_scan_text_view).performClick();
        started = shadowOf(main).getNextStartedActivityForResult();
        // setup runs the scanner through its lifecycle up to resumed and visible.
        qr = Robolectric.buildActivity(QRScannerActivity.class, started.intent).setup().get();
    }

    /** Holds a QR code of text in front of the camera (the scanner stand-in takes the frame). */
    private boolean scan(String text) throws Exception {
        // Encodes a 240 by 240 matrix.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
        int[] pixels = new int[240 * 240];
        // Pixel i maps to column i % 240 and row i / 240; for example i = 481 is column 1 of row
        // 2, black when that matrix bit is set.
        for (int i = 0; i < pixels.length; i++) pixels[i] = matrix.get(i % 240, i / 240) ? Color.BLACK : Color.WHITE;
        // The private codeScanner field is read by reflection; decodeFrame reports whether the
        // frame was read.
        CodeScanner scanner = ReflectionHelpers.getField(qr, "codeScanner");
        return scanner.decodeFrame(Bitmap.createBitmap(pixels, 240, 240, Bitmap.Config.ARGB_8888));
    }

    /** Scans the share link of account id and hands the scanner's result back to MainActivity; returns the result code. */
    private int scanShareLink(String id) throws Exception {
        // A share link is the boocard_with_get_id_url string followed by the account id; the
        // scanner must then finish within 10000.
        assertTrue(scan(main.getString(R.string.boocard_with_get_id_url) + id));
        assertTrue(idleUntil(qr::isFinishing, 10000));
        // MainActivity receives the scanner's result code and intent as if the system had returned
        // them.
        shadowOf(main).receiveResult(started.intent, shadowOf(qr).getResultCode(), shadowOf(qr).getResultIntent());
        return shadowOf(qr).getResultCode();
    }

    @Test
    public void scannedShareLinkAddsContactAndHomeShowsIt() throws Exception {
        String otherId = accountId(TestServer.createUser(TestServer.newEmail(), PW, "Quentin Coded"));
        // The camera is granted before the scanner opens, unlike the other test, which grants it
        // through the permission callback.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        openScanner();

        // A new contact gives RESULT_OK, and home must show the name followed by
        // successfully_added_str.
        assertEquals(Activity.RESULT_OK, scanShareLink(otherId));
        assertTrue(idleUntil(() -> shows(main.getWindow().getDecorView(),
                "Quentin Coded " + main.getString(R.string.successfully_added_str)), 5000));
        // The contacts tab must list the added name.
        main.findViewById(R.id.rb_bottom_nav_contact).performClick();
        assertTrue(idleUntil(() -> shows(main.getWindow().getDecorView(), "Quentin Coded"), 5000));
    }

    @Test
    public void codeWithoutBooIdShowsMessageAndAddedAccountReturnsAlreadyAdded() throws Exception {
        String otherId = accountId(TestServer.createUser(TestServer.newEmail(), PW, "Quincy Known"));
        // The other account is already a contact, so its later scan is a repeat.
        openScanner(otherId);
        // the camera is allowed in the dialog the scanner asks with; the first scan then reads
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Delivers a granted CAMERA result for request code 0.
        qr.onRequestPermissionsResult(0, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});

        // Plain text decodes but is not a share link: the scanner shows the text and
        // is_not_a_boo_id_str and stays open.
        assertTrue(scan("hello"));
        assertTrue(shows(qr.getWindow().getDecorView(), "hello\n" + qr.getString(R.string.is_not_a_boo_id_str)));
        assertFalse(qr.isFinishing());

        qr.findViewById(R.id.scanner_view).performClick();   // a tap restarts the preview
        // Scanning a known contact returns RESULT_ALREADY_ADDED, and home shows the name followed
        // by already_on_contact_list_str.
        assertEquals(QRScannerActivity.RESULT_ALREADY_ADDED, scanShareLink(otherId));
        assertTrue(idleUntil(() -> shows(main.getWindow().getDecorView(),
                "Quincy Known " + main.getString(R.string.already_on_contact_list_str)), 5000));
    }
}
