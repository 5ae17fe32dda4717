/*
 * Robolectric tests of the profile screens reached from the bottom navigation: personal, company
 * and bank pages in a pager inside ProfilesContainerFragment, plus the social media sheet, phone
 * verification and the profile photo. Most tests edit fields and save through the shared save
 * button. They then check the result through another login in the app, or through a raw server
 * login that returns allData. A message is found by recording the children of MainActivity's root
 * layout before an action and looking afterwards for a new child showing the expected text.
 */
package osi.crew.boocard.homeappactivities.profileactivities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.hbb20.CountryCodePicker;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import osi.crew.boocard.R;
import osi.crew.boocard.TestServer;
import osi.crew.boocard.homeappactivities.MainActivity;
import osi.crew.boocard.models.Account;

/** The profile jobs: personal, company and bank data, social media, phone verification and the profile photo. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestServer.FdImageDecoder.class)
public class ProfilesTest {

    /**
     * One password for every user created here.
     */
    private static final String PW = "secret1";

    @Test
    public void personalProfileIsSavedAndShownAfterNextLogin() throws Exception {
        String email = newUser();
        ActivityController<MainActivity> controller = TestServer.logIn(email, PW);
        View page = openPage(controller.get(), 0);
        text(page, R.id.p_profile_namesurname_edit_text, "Ann New");
        text(page, R.id.p_profile_gsm_edit_text, "5329876543");
        ((Spinner) page.findViewById(R.id.p_profile_gender_spinner)).setSelection(2);
        page.findViewById(R.id.p_profile_date_of_birth_edit_text).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from 0, so (1990, 4, 17) is 17 May 1990, read back later as
        // "17/05/1990".
        picker.updateDate(1990, 4, 17);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestServer.idleFor(100);
        save(controller.get(), R.string.info_saved_successfully_str);
        // Destroying this activity means the values checked next must come through the new login,
        // not from the old screens.
        controller.pause().stop().destroy();

        MainActivity again = TestServer.logIn(email, PW).get();
        page = openPage(again, 0);
        assertEquals("Ann New", text(page, R.id.p_profile_namesurname_edit_text));
        // Spaces are stripped before comparing, so any grouping the field applies to the number
        // does not matter.
        assertEquals("5329876543", text(page, R.id.p_profile_gsm_edit_text).replace(" ", ""));
        assertEquals(again.getString(R.string.woman_str), ((Spinner) page.findViewById(R.id.p_profile_gender_spinner)).getSelectedItem());
        assertEquals("17/05/1990", text(page, R.id.p_profile_date_of_birth_edit_text));
    }

    @Test
    public void companyAndBankAreShownOnReopeningAndAfterNextLogin() throws Exception {
        String email = newUser();
        ActivityController<MainActivity> controller = TestServer.logIn(email, PW);
        MainActivity main = controller.get();
        View company = openPage(main, 1);
        text(company, R.id.c_profile_firmName_edit_text, "Acme Ltd");
        text(company, R.id.c_profile_address_edit_text, "1 Main St");
        save(main, R.string.info_saved_successfully_str);
        // The bank page is saved on its own, after the company page.
        text(openPage(main, 2), R.id.b_profile_iban_edit_text, "TR330006100519786457841326");
        save(main, R.string.info_saved_successfully_str);

        // Going home and reopening the pages checks that this same activity shows the saved values
        // again, before the next login does.
        main.findViewById(R.id.rb_bottom_nav_home).performClick();
        TestServer.idleFor(200);
        assertEquals("1 Main St", text(openPage(main, 1), R.id.c_profile_address_edit_text));
        assertEquals("TR330006100519786457841326", text(openPage(main, 2), R.id.b_profile_iban_edit_text));
        controller.pause().stop().destroy();

        MainActivity again = TestServer.logIn(email, PW).get();
        assertEquals("Acme Ltd", text(openPage(again, 1), R.id.c_profile_firmName_edit_text));
        assertEquals("TR330006100519786457841326", text(openPage(again, 2), R.id.b_profile_iban_edit_text));
    }

    @Test
    public void socialMediaAddedFromTheSheetIsSavedWithThePersonalData() throws Exception {
        String email = newUser();
        MainActivity main = TestServer.logIn(email, PW).get();
        View page = openPage(main, 0);
        page.findViewById(R.id.add_social_media_layout).performClick();
        TestServer.idleFor(200);
        // The sheet lives in the personal page's child fragment manager under "SocialMedia"; the
        // Instagram row is found by its text, not by position.
        DialogFragment sheet = (DialogFragment) profiles(main).getPpf().getChildFragmentManager().findFragmentByTag("SocialMedia");
        ListView list = sheet.getView().findViewById(R.id.listview_bottom_sheet);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (TestServer.shows(list.getChildAt(i), "Instagram")) list.getChildAt(i).performClick();
        }
        TestServer.idleFor(200);
        // The added entry is the first row of the social media list, and its icon must come from
        // ic_instagram_icon.
        View row = ((ViewGroup) page.findViewById(R.id.social_media_list_view)).getChildAt(0);
        Drawable icon = ((ImageView) row.findViewById(R.id.social_media_icon)).getDrawable();
        assertEquals(R.drawable.ic_instagram_icon, shadowOf(icon).getCreatedFromResId());
        text(row, R.id.social_media_edit_text, "ann.insta");
        save(main, R.string.info_saved_successfully_str);

        // The server stores the entry with _id 1 and the typed user name.
        JSONObject social = login(email).getJSONArray("socialMedia").getJSONObject(0);
        assertEquals(1, social.getInt("_id"));
        assertEquals("ann.insta", social.getString("userName"));
    }

    @Test
    public void phoneIsVerifiedWithTheCodeFromTheServerAndAWrongCodeFails() throws Exception {
        String email = newUser();
        MainActivity main = TestServer.logIn(email, PW).get();
        View page = openPage(main, 0);
        View verify = page.findViewById(R.id.tv_verify);
        verify.performClick();
        // The verify tap opens an AlertDialog, possibly after a server round trip, so the test
        // waits up to 5000 for it.
        assertTrue(TestServer.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog, 5000));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText code = dialog.findViewById(R.id.code_edit_text);
        // A non-numeric code must make the failure message visible.
        code.setText("abcdef");
        assertTrue(TestServer.idleUntil(() -> dialog.findViewById(R.id.failure_message).getVisibility() == View.VISIBLE, 5000));

        List<View> old = messages(main);
        // The code TestServer recorded for this number is typed, which must succeed.
        code.setText(TestServer.sentCode("+905321234567"));
        assertTrue(TestServer.idleUntil(() -> shows(main, old, main.getString(R.string.gsm_verify_success_str)), 5000));
        // After verification the verify button is GONE and the server reports gsmVerified; editing
        // the number brings the button back.
        assertEquals(View.GONE, verify.getVisibility());
        assertTrue(login(email).getBoolean("gsmVerified"));
        text(page, R.id.p_profile_gsm_edit_text, "5320000000");
        assertEquals(View.VISIBLE, verify.getVisibility());
    }

    @Test
    public void photoIsCroppedUploadedShownAndDownloadedOnAnotherStart() throws Exception {
        String email = newUser();
        ActivityController<MainActivity> controller = TestServer.logIn(email, PW);
        MainActivity main = controller.get();
        openPage(main, 0);
        // A 64 by 48 red JPEG in the cache directory plays the picked image.
        File picked = new File(main.getCacheDir(), "picked.jpg");
        Bitmap red = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(picked)) {
            red.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        main.findViewById(R.id.profile_image).performClick();
        ListView options = ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Option 1 of the photo dialog starts an activity for result, which is answered with the
        // file's Uri.
        options.performItemClick(options.getChildAt(1), 1, 1);
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // The pick leads to the cropper, whose crop menu item is clicked and whose result is
        // handed back to MainActivity.
        ShadowActivity.IntentForResult crop = shadowOf(main).getNextStartedActivityForResult();
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup().get();
        shadowOf(cropper).clickMenuItem(CropImageActivity.CROP_MENU_ITEM_ID);
        shadowOf(main).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());

        Account account = MainActivity.CURRENT_USER.getCurrentAccount();
        // The image must become a URL under TestServer.URL, equal to the server's profileImage for
        // account 0, and both image views must turn red.
        assertTrue(TestServer.idleUntil(() -> account.getImage() != null && account.getImage().startsWith(TestServer.URL + "/"), 5000));
        assertEquals(account.getImage(), login(email).getJSONArray("accounts").getJSONObject(0).getString("profileImage"));
        assertTrue(TestServer.idleUntil(() -> isRed(main.findViewById(R.id.nav_my_profile)) && isRed(main.findViewById(R.id.profile_image)), 5000));
        controller.pause().stop().destroy();

        // The cached file, named by account id plus ".jpeg", is deleted so the next login must
        // download it again.
        File cached = new File(main.getFilesDir(), account.getId() + ".jpeg");
        assertTrue(cached.delete());
        MainActivity again = TestServer.logIn(email, PW).get();
        assertTrue(TestServer.idleUntil(() -> isRed(again.findViewById(R.id.nav_my_profile)), 5000));
        Bitmap downloaded = BitmapFactory.decodeFile(cached.getPath());
        // 48 is the shorter side of the 64 by 48 source.
        assertEquals(48, downloaded.getWidth()); // the cropped square, not the fallback icon
    }

    @Test
    public void unsavedEditsKeepThePageAndARejectedSaveShowsTheError() throws Exception {
        String email = newUser();
        MainActivity main = TestServer.logIn(email, PW).get();
        View company = openPage(main, 1);
        // An unsaved company edit must hold the pager on page 1 when the bank tab is tapped, with
        // a message joining the save and Company strings by a blank line.
        text(company, R.id.c_profile_firmName_edit_text, "Unsaved Ltd");
        List<View> old = messages(main);
        main.findViewById(R.id.text_View_bank).performClick();
        TestServer.idleFor(200);
        assertEquals(1, profiles(main).getViewPager().getCurrentItem());
        assertTrue(shows(main, old, main.getString(R.string.save) + "\n\n" + main.getString(R.string.Company)));

        // Deleting the user on the server makes the next save fail with error_while_save_info_str;
        // the edit stays unsaved, so the bank tab is still refused.
        TestServer.post("/boocard/boouser-delete", "_id", MainActivity.CURRENT_USER.getId(), "password", PW);
        save(main, R.string.error_while_save_info_str);
        main.findViewById(R.id.text_View_bank).performClick();
        TestServer.idleFor(200);
        assertEquals(1, profiles(main).getViewPager().getCurrentItem());
    }

    @Test
    public void personalEditsKeepThePageWhenOpenedFromTheHomeCard() throws Exception {
        MainActivity main = TestServer.logIn(newUser(), PW).get();
        TestServer.advance(500);
        ((RecyclerView) main.findViewById(R.id.carousel)).findViewHolderForAdapterPosition(2).itemView.performClick();
        TestServer.advance(500);
        text(profiles(main).getVpa().getItem(0).getView(), R.id.p_profile_namesurname_edit_text, "Ann Unsaved");
        main.findViewById(R.id.text_View_company).performClick();
        TestServer.idleFor(200);
        assertEquals(0, profiles(main).getViewPager().getCurrentItem());
    }

    @Test
    public void companyCountryCodeFollowsTheAccountSwitchedTo() throws Exception {
        String email = newUser();
        // A raw login before the app's gives the user id and the first account's id.
        JSONObject user = login(email);
        String uid = user.getString("_id");
        String acc1 = TestServer.post("/boocard/account-post", "_id", uid, "control", "create").getString("response");
        // Each pair is an account id and the company country code set on it through control "c".
        String[][] codes = {{TestServer.accountId(user), "+44"}, {acc1, "+49"}};
        for (String[] c : codes) {
            TestServer.post("/boocard/account-post", "_id", uid, "control", "c", "accId", c[0], "companyName", "Co", "companyGsmCountryCode", c[1]);
        }
        MainActivity main = TestServer.logIn(email, PW).get();
        CountryCodePicker ccp = openPage(main, 1).findViewById(R.id.c_prof_ccp);
        // The first account is current after login, so the picker shows +44.
        assertEquals("+44", ccp.getSelectedCountryCodeWithPlus());
        // Subscribed is set before the long press on the profile item that brings up the
        // "Accounts" sheet.
        main.setSubscribed(true);
        main.findViewById(R.id.nav_my_profile_layout).performLongClick();
        TestServer.idleFor(200);
        View sheet = main.getSupportFragmentManager().findFragmentByTag("Accounts").getView();
        ((ListView) sheet.findViewById(R.id.listview_bottom_sheet)).getChildAt(1).performClick();
        TestServer.idleFor(300);
        assertEquals("+49", ccp.getSelectedCountryCodeWithPlus());
        main.findViewById(R.id.text_View_bank).performClick();
        TestServer.idleFor(200);
        assertEquals(2, profiles(main).getViewPager().getCurrentItem()); // the unchanged form does not hold the page
    }

    private static String newUser() throws Exception {
        TestServer.ensureRunning();
        String email = TestServer.newEmail();
        TestServer.createUser(email, PW, "Ann Old");
        return email;
    }

    private static JSONObject login(String email) throws Exception {
        // Only the allData part of the server's login response is returned.
        return TestServer.post("/boocard/boouser-login", "email", email, "password", PW).getJSONObject("allData");
    }

    private static ProfilesContainerFragment profiles(MainActivity main) {
        Object shown = main.getSupportFragmentManager().findFragmentById(R.id.main_fragments_container);
        // Null while the container shows another fragment, which openPage uses to decide whether
        // to navigate.
        return shown instanceof ProfilesContainerFragment ? (ProfilesContainerFragment) shown : null;
    }

    /** Opens the profile from the bottom navigation if needed, then page 0/1/2 through its title. */
    private static View openPage(MainActivity main, int index) throws Exception {
        if (profiles(main) == null) {
            main.findViewById(R.id.nav_my_profile_layout).performClick();
            TestServer.idleFor(200);
        }
        // The index picks the tab: 0 personal, 1 company, 2 bank.
        main.findViewById(new int[]{R.id.text_View_personal, R.id.text_View_company, R.id.text_View_bank}[index]).performClick();
        TestServer.idleFor(200);
        return profiles(main).getVpa().getItem(index).getView();
    }

    private static void text(View root, int id, String value) { ((EditText) root.findViewById(id)).setText(value); }

    private static String text(View root, int id) { return ((EditText) root.findViewById(id)).getText().toString(); }

    private static void save(MainActivity main, int messageId) throws Exception {
        List<View> old = messages(main);
        main.findViewById(R.id.p_profile_save_button).performClick();
        // Waits up to 5000 for a message with the given string that was not there before the
        // click.
        assertTrue(TestServer.idleUntil(() -> shows(main, old, main.getString(messageId)), 5000));
    }

    /** The views over MainActivity's screen now; its fading messages are added there. */
    private static List<View> messages(MainActivity main) {
        ViewGroup host = main.findViewById(R.id.MAIN_ACTIVITY_RELATIVE_LAYOUT);
        List<View> views = new ArrayList<>();
        // Copies the children present now, so later additions can be told apart.
        for (int i = 0; i < host.getChildCount(); i++) views.add(host.getChildAt(i));
        return views;
    }

    /** Whether a message with text was added since old. */
    private static boolean shows(MainActivity main, List<View> old, String text) {
        for (View view : messages(main)) {
            if (!old.contains(view) && TestServer.shows(view, text)) return true;
        }
        return false;
    }

    private static boolean isRed(ImageView view) {
        // Any drawable that is not a BitmapDrawable counts as not red.
        if (!(view.getDrawable() instanceof BitmapDrawable)) return false;
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        int pixel = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        // Only the centre pixel is tested: red above 200, green and blue below 60, so pure red
        // (255, 0, 0) passes.
        return Color.red(pixel) > 200 && Color.green(pixel) < 60 && Color.blue(pixel) < 60;
    }
}
