/*
 * Robolectric tests of the delete and deactivate rows under Menu > User settings, checked on
 * CURRENT_USER and against raw server responses. logIn creates the user with one or two accounts
 * and stores the email that serverLogIn reuses, so each test calls it first. openSetting reaches
 * the settings page, prompt taps a button and returns the newest dialog, and confirm fills and
 * submits that dialog's password field. In-app messages are read from the list TestServer.messages
 * returns for the activity.
 */
package osi.crew.boocard.homeappactivities.otheractivities.menuactivity.usersettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static osi.crew.boocard.homeappactivities.MainActivity.CURRENT_USER;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import osi.crew.boocard.R;
import osi.crew.boocard.TestServer;
import osi.crew.boocard.homeappactivities.MainActivity;
import osi.crew.boocard.loginregisteractivities.LoginActivity;

/** Menu > User settings: deleting the active account, deleting and deactivating the main account. */
@RunWith(RobolectricTestRunner.class)
public class UserSettingsTest {
    /**
     * One password for every user created here, used both to log in and to confirm a deletion.
     */
    private static final String PW = "secret1";
    /**
     * Set by logIn and read by serverLogIn.
     */
    private String email;

    @Test
    public void deleteActiveAccountButNeverTheLast() throws Exception {
        MainActivity main = logIn(true);
        // Index 1 is the second account, which must become current once the active one is deleted;
        // this needs logIn(true).
        String second = CURRENT_USER.getAccounts().get(1).getId();
        // The test later clears this list and compares its contents, so messages shown after this
        // point are expected to land in it.
        List<String> messages = TestServer.messages(main);
        openSetting(main, R.id.ll_delete_my_active_account);
        Dialog prompt = prompt(main, R.id.tv_delete_my_active_account);
        assertEquals(main.getString(R.string.sure_to_delete_active_account_str),
                ((TextView) prompt.findViewById(R.id.prompt_ask_text_view)).getText().toString());
        prompt.findViewById(R.id.tv_positive_button).performClick();
        // Waits up to 5000 for the app to drop the deleted account from CURRENT_USER.
        assertTrue(TestServer.idleUntil(() -> CURRENT_USER.getAccounts().size() == 1, 5000));
        assertEquals(second, CURRENT_USER.getCurrentAccount().getId());
        assertTrue(messages.contains(main.getString(R.string.account_deleted_str)));
        // The server agrees: allData.accounts in a fresh login response has length 1.
        assertEquals(1, serverLogIn().getJSONObject("allData").getJSONArray("accounts").length());

        // The last account is refused, from the prompt and from the settings list.
        messages.clear();
        // With one account left, confirming the prompt must be refused; the row tapped again after
        // closing the prompt and going back must be refused too, giving two equal messages.
        prompt = prompt(main, R.id.tv_delete_my_active_account);
        prompt.findViewById(R.id.tv_positive_button).performClick();
        TestServer.idleFor(200);
        prompt.cancel(); // a touch outside closes it
        main.onBackPressed();
        TestServer.idleFor(300);
        main.findViewById(R.id.ll_delete_my_active_account).performClick();
        TestServer.idleFor(200);
        String refused = main.getString(R.string.last_account_cannot_be_deleted_str);
        // Exactly two refusals, nothing else, so neither attempt may produce another message.
        assertEquals(List.of(refused, refused), messages);
        assertEquals(1, CURRENT_USER.getAccounts().size());
    }

    @Test
    public void deleteMainAccountNeedsItsPassword() throws Exception {
        // One account is enough, since this deletes the whole main account.
        MainActivity main = logIn(false);
        List<String> messages = TestServer.messages(main);
        openSetting(main, R.id.ll_delete_main_account);
        Dialog prompt = prompt(main, R.id.tv_delete_my_main_account);
        // An empty password keeps the prompt open and adds please_enter_your_password_str;
        // "wrong1" adds wrong_password_str; both must appear in that order.
        confirm(prompt, "");
        assertTrue(prompt.isShowing());
        confirm(prompt, "wrong1");
        assertEquals(List.of(main.getString(R.string.please_enter_your_password_str), main.getString(R.string.wrong_password_str)), messages);

        // confirm with a non-empty password waits for the prompt to close, so a new prompt is
        // opened for the correct password.
        confirm(prompt(main, R.id.tv_delete_my_main_account), PW);
        assertLoginOpened(main);
        assertEquals(main.getString(R.string.account_deleted_str), ShadowToast.getTextOfLatestToast());
        // A raw server login now answers "falseEmail", showing the user no longer exists.
        assertEquals("falseEmail", serverLogIn().getString("responseCode"));
    }

    @Test
    public void deactivateMainAccountFreezesItsAccounts() throws Exception {
        MainActivity main = logIn(true);
        openSetting(main, R.id.ll_deactive_main_account);
        prompt(main, R.id.tv_deactivate_account).findViewById(R.id.tv_positive_button).performClick();
        assertLoginOpened(main);
        assertEquals(main.getString(R.string.account_deactivated_str), ShadowToast.getTextOfLatestToast());
        // A second user whose account id is used to look up the deactivated user's accounts as a
        // contact.
        String other = TestServer.accountId(TestServer.createUser(TestServer.newEmail(), PW, "Other"));
        for (int i = 0; i < 2; i++) {
            // CURRENT_USER still holds both account ids after the logout, and each is checked.
            String cid = CURRENT_USER.getAccounts().get(i).getId();
            // Each lookup must answer "freezeUser".
            assertEquals("freezeUser", TestServer.post("/boocontact/contact-get", "_id", other, "cid", cid).getString("responseCode"));
        }
    }

    private MainActivity logIn(boolean twoAccounts) throws Exception {
        TestServer.ensureRunning();
        email = TestServer.newEmail();
        String uid = TestServer.createUser(email, PW, "Ann").getString("_id");
        // The optional second account is created on the server before login, so the app loads
        // both.
        if (twoAccounts) TestServer.post("/boocard/account-post", "_id", uid, "control", "create");
        return TestServer.logIn(email, PW).get();
    }

    private JSONObject serverLogIn() throws Exception {
        // Raw login with the stored credentials, going straight to the server instead of through
        // the app.
        return TestServer.post("/boocard/boouser-login", "email", email, "password", PW);
    }

    /** Opens Menu > User settings from the home screen and taps the setting's row. */
    private static void openSetting(MainActivity main, int row) throws Exception {
        main.findViewById(R.id.home_menu_text_view).performClick();
        TestServer.idleFor(300);
        ListView menu = main.findViewById(R.id.list);
        // Selecting position 8 scrolls the list so the user settings row is laid out; the loop
        // then matches rows by text, because child indices no longer equal adapter positions.
        menu.setSelection(8);
        TestServer.idleFor(200);
        for (int i = 0; i < menu.getChildCount(); i++) {
            View item = menu.getChildAt(i);
            if (main.getString(R.string.user_settings_str).contentEquals(((TextView) item.findViewById(R.id.content)).getText())) item.performClick();
        }
        TestServer.idleFor(300);
        main.findViewById(row).performClick();
        TestServer.idleFor(300);
    }

    private static Dialog prompt(MainActivity main, int button) throws Exception {
        main.findViewById(button).performClick();
        TestServer.idleFor(200);
        // Returns the newest dialog, so the button must open one, or an earlier dialog comes back.
        return ShadowDialog.getLatestDialog();
    }

    /** Types the password into the prompt's field and confirms (an empty one keeps the prompt open). */
    private static void confirm(Dialog prompt, String password) throws Exception {
        // The password field has no id here; it is the last child of the question text's parent.
        ViewGroup root = (ViewGroup) prompt.findViewById(R.id.prompt_ask_text_view).getParent();
        ((EditText) root.getChildAt(root.getChildCount() - 1)).setText(password);
        prompt.findViewById(R.id.tv_positive_button).performClick();
        // For an empty password the condition holds at once, since the prompt stays open;
        // otherwise it waits up to 5000 for the prompt to close, then idles 100 more for the
        // message.
        TestServer.idleUntil(() -> password.isEmpty() || !prompt.isShowing(), 5000);
        TestServer.idleFor(100);
    }

    private static void assertLoginOpened(MainActivity main) throws Exception {
        // Success finishes MainActivity within 5000, and the next activity it started must be
        // LoginActivity.
        assertTrue(TestServer.idleUntil(main::isFinishing, 5000));
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
