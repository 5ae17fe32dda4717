/*
 * Drives the app's login side end to end under Robolectric against a running TestServer: splash
 * routing, e-mail and Google sign-in, network callbacks, the home screen's user refresh and the
 * exit item. Each test creates its own user with TestServer.newEmail and createUser. It then
 * checks the started activity intents, the messages shown, the credential and user files in the
 * files directory, and the static MainActivity.CURRENT_USER. Started intents are read through
 * startedBy, which takes them off the activity's queue, so each later check sees only what came
 * after.
 */
package osi.crew.boocard.loginregisteractivities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.function.BooleanSupplier;

import osi.crew.boocard.R;
import osi.crew.boocard.TestServer;
import osi.crew.boocard.fileorganization.FileOrganizer;
import osi.crew.boocard.homeappactivities.MainActivity;
import osi.crew.boocard.serverconnection.ConnectionChangeReceiver;

@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {

    /**
     * Password given to createUser and typed into the login form; the stored credentials must not
     * hold it as typed.
     */
    private static final String PW = "secret1";

    /**
     * Runs before each test so the app has a server to reach; tests share that server and stay
     * apart by using fresh e-mails from newEmail.
     */
    @Before
    public void setUp() throws Exception {
        TestServer.ensureRunning();
    }

    @Test
    public void splashGoesToLoginWithoutCredentialsAndHomeWithThem() throws Exception {
        // With no stored credentials the splash must open LoginActivity; startedBy waits up to ten
        // seconds for that intent.
        Intent next = startedBy(Robolectric.buildActivity(SplashActivity.class).setup().get());
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());

        String email = TestServer.newEmail();
        TestServer.createUser(email, PW, "Sam Splash");
        // Logging in once writes the credential files; the returned controller is driven through
        // pause, stop and destroy so only those files, not a live home screen, carry over to the
        // second splash.
        TestServer.logIn(email, PW).pause().stop().destroy();
        next = startedBy(Robolectric.buildActivity(SplashActivity.class).setup().get());
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The splash's intent is handed to MainActivity so the home screen starts as the app would
        // start it; its card must show the created user's name.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertEquals("Sam Splash", homeCardName(main));
    }

    @Test
    public void logInStoresUserFilesAndOpensHome() throws Exception {
        String email = TestServer.newEmail();
        TestServer.createUser(email, PW, "Lea Login");
        // TestServer.logIn returns the home activity's controller after a form login, and get
        // gives the MainActivity itself.
        MainActivity main = TestServer.logIn(email, PW).get();
        assertEquals("Lea Login", homeCardName(main));
        assertEquals(email, MainActivity.CURRENT_USER.getEmail());
        // The credentials file is named by a string resource and read back as JSON from the
        // activity's files directory.
        JSONObject credentials = FileOrganizer.readJsonObject(file(main, R.string.app_user_credentials_info_file_name).getPath());
        assertEquals(email, credentials.getString("email"));
        assertNotEquals(PW, credentials.getString("password")); // the server's token, which logs in as well
        // Proves the stored value by posting it straight to the login endpoint, which must answer
        // responseCode "true".
        assertEquals("true", TestServer.post("/boocard/boouser-login", "email", email, "password",
                credentials.getString("password")).getString("responseCode"));
        assertFalse(credentials.getBoolean("isGoogleSignIn"));
        assertEquals(email, FileOrganizer.readUserDetailsObject(file(main, R.string.app_user_info_object_file_name).getPath()).getEmail());
    }

    @Test
    public void logInNeedsBothFieldsAndNamesWrongPasswordAndUnknownEmail() throws Exception {
        String email = TestServer.newEmail();
        TestServer.createUser(email, PW, "Wes Wrong");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        View button = login.findViewById(R.id.login_button);
        // The login button stays disabled while either field is empty, checked once for each empty
        // field.
        type(login, email, "");
        assertFalse(button.isEnabled());
        type(login, "", PW);
        assertFalse(button.isEnabled());

        // With both fields filled the button enables, but a wrong password must produce the
        // wrong-password message rather than a login.
        type(login, email, "wrong-pw");
        assertTrue(button.isEnabled());
        button.performClick();
        // hasToast looks for the message as a TextView child of the login root layout, while
        // TestServer.idleUntil waits up to five seconds.
        assertTrue(TestServer.idleUntil(() -> hasToast(login, R.id.LOGIN_RELATIVE_LAYOUT, R.string.wrong_password_str), 5000));
        // An e-mail that was never registered must give the user-not-exist message instead.
        type(login, TestServer.newEmail(), PW);
        button.performClick();
        assertTrue(TestServer.idleUntil(() -> hasToast(login, R.id.LOGIN_RELATIVE_LAYOUT, R.string.user_is_not_exist_str), 5000));
        // Neither failed attempt may start another activity.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void networkIsOnWhileAnyNetworkIsLeft() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Two networks with distinct ids; only the second is lost, so one stays available.
        Network wifi = ShadowNetwork.newInstance(1), mobile = ShadowNetwork.newInstance(2);
        // Feeds the events to every callback the activity registered with ConnectivityManager, in
        // the order available, available, lost.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(login.getSystemService(ConnectivityManager.class)).getNetworkCallbacks()) {
            callback.onAvailable(wifi);
            callback.onAvailable(mobile);
            callback.onLost(mobile);
        }
        // The static off flag must stay false because wifi is still up after mobile is lost.
        assertFalse(ConnectionChangeReceiver.isNetworkOff());
    }

    @Test
    public void googleSignInResultGoesThroughServerToHomeAndCancelStaysOnLogin() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.login_google_button).performClick();
        // The Google button starts the sign-in intent; taking it here leaves the queue empty for
        // the checks after the cancel.
        Intent signIn = startedBy(login);
        // A cancelled result with no data; after a short idle the login screen must neither start
        // anything nor finish.
        shadowOf(login).receiveResult(signIn, Activity.RESULT_CANCELED, null);
        TestServer.idleFor(300);
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(login.isFinishing());

        login.findViewById(R.id.login_google_button).performClick();
        signIn = startedBy(login);
        String email = TestServer.newEmail();
        // The second attempt returns an account for an e-mail that was never registered, and the
        // flow must still reach the home screen.
        shadowOf(login).receiveResult(signIn, Activity.RESULT_OK,
                new Intent().putExtra("googleSignInAccount", googleAccount(email, "Gus Google")));
        Intent next = startedBy(login);
        // The home intent carries isApiCalled true, and a MainActivity built from it shows the
        // Google display name.
        assertTrue(next.getBooleanExtra("isApiCalled", false));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertEquals("Gus Google", homeCardName(main));
        JSONObject credentials = FileOrganizer.readJsonObject(file(main, R.string.app_user_credentials_info_file_name).getPath());
        assertEquals(email, credentials.getString("email"));
        // The credentials file marks this login as a Google sign-in, unlike the form login test.
        assertTrue(credentials.getBoolean("isGoogleSignIn"));
    }

    @Test
    public void mainActivityWithoutUserGoesToLoginElseRefreshesUserUntilPasswordChanged() throws Exception {
        // Started before any login in this test, the home screen shows the not-a-proper-login
        // toast, starts LoginActivity and finishes itself.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(main.getString(R.string.not_a_proper_login_str), ShadowToast.getTextOfLatestToast());
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());

        String email = TestServer.newEmail();
        // createUser returns the server's JSON for the new user; its _id addresses the account
        // update below.
        String id = TestServer.createUser(email, PW, "Pia Old").getString("_id");
        TestServer.logIn(email, PW).pause().stop().destroy();
        // Renames the user on the server only, after the stored login; the control value "p" is
        // sent as it stands.
        TestServer.post("/boocard/account-post", "_id", id, "control", "p", "name", "Pia New");
        Robolectric.buildActivity(MainActivity.class).setup();
        // A new home screen started from the stored files must fetch the user again, so
        // CURRENT_USER takes the server's new name within five seconds.
        assertTrue(TestServer.idleUntil(() -> "Pia New".equals(MainActivity.CURRENT_USER.getName()), 5000));

        // Requests a reset code, then sets another password with the code the server sent, so the
        // stored credentials go stale.
        TestServer.post("/boocard-password/boopasswordcode-post", "email", email);
        TestServer.post("/boocard-password/boopassword-put", "email", email, "password", "other-pw", "code", TestServer.sentCode(email));
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With stale credentials the refresh shows the password-changed message, opens login and
        // finishes the home screen.
        assertTrue(TestServer.idleUntil(() -> hasToast(again, R.id.MAIN_ACTIVITY_RELATIVE_LAYOUT, R.string.your_password_has_changed_str), 5000));
        assertEquals(LoginActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertTrue(again.isFinishing());
    }

    @Test
    public void exitItemSignsOutDeletesUserFilesAndOpensLogin() throws Exception {
        String email = TestServer.newEmail();
        TestServer.createUser(email, PW, "Eve Exit");
        MainActivity main = TestServer.logIn(email, PW).get();
        // Opens the home menu and lets it run for half a second on the main looper before the list
        // is read.
        main.findViewById(R.id.home_menu_text_view).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        ListView menu = main.findViewById(R.id.list);
        menu.setSelection(menu.getCount() - 1); // scrolls down to the last row
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // exitRow searches the whole decor view for the exit text and returns the row holding it;
        // clicking that row starts the sign-out.
        exitRow(main.getWindow().getDecorView(), main.getString(R.string.exit_str)).performClick();
        // The sign-out is awaited across every looper, not only the main one.
        assertTrue(idleAllUntil(() -> hasToast(main, R.id.MAIN_ACTIVITY_RELATIVE_LAYOUT, R.string.exit_str), 5000));
        // Exit must remove both user files, clear the static CURRENT_USER and route to login.
        assertFalse(file(main, R.string.app_user_info_object_file_name).exists());
        assertFalse(file(main, R.string.app_user_credentials_info_file_name).exists());
        assertNull(MainActivity.CURRENT_USER);
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    /** An account as Play services hands it back, with an ID token whose payload names the user. */
    private static GoogleSignInAccount googleAccount(String email, String name) throws Exception {
        String payload = new JSONObject().put("email", email).put("name", name).toString();
        // A three-part, dot-separated token whose middle part is the payload JSON in URL-safe
        // Base64 without padding; the first and last parts are fixed.
        String token = "e30." + Base64.getUrlEncoder().withoutPadding().encodeToString(payload.getBytes(StandardCharsets.UTF_8)) + ".sig";
        // The account is built from this JSON through GoogleSignInAccount.zab, carrying the token,
        // e-mail, display name and an empty grantedScopes array.
        return GoogleSignInAccount.zab(new JSONObject().put("id", "1").put("tokenId", token).put("email", email)
                .put("displayName", name).put("obfuscatedIdentifier", "1").put("expirationTime", String.valueOf(Long.MAX_VALUE / 2000))
                .put("grantedScopes", new org.json.JSONArray()).toString());
    }

    /**
     * Depth-first search from the given view for a TextView with the app's content id whose text
     * equals the given text; returns that TextView's parent, or null when nothing matches.
     */
    private static View exitRow(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.getId() == R.id.content) {
            return (View) view.getParent();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = exitRow(((ViewGroup) view).getChildAt(i), text);
                // The first match in child order wins, and later siblings are not searched.
                if (found != null) return found;
            }
        }
        return null;
    }

    private static String homeCardName(MainActivity main) {
        // Advances the main looper half a second so the card view is filled before its text is
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return ((TextView) main.findViewById(R.id.card_name)).getText().toString();
    }

    /**
     * Sets both fields; the button checks in the tests depend on these text changes alone, with no
     * other event sent.
     */
    private static void type(LoginActivity login, String email, String password) {
        ((EditText) login.findViewById(R.id.login_id_edit_text)).setText(email);
        ((EditText) login.findViewById(R.id.login_password_edit_text)).setText(password);
    }

    /**
     * A file in the activity's files directory named by the given string resource; it may not
     * exist.
     */
    private static File file(Activity activity, int name) {
        return new File(activity.getFilesDir(), activity.getString(name));
    }

    private static Intent startedBy(Activity activity) throws Exception {
        // A one-element array lets the lambda hand out the intent it took.
        Intent[] next = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so each started intent is seen
        // once; the test fails if none arrives within ten seconds.
        assertTrue(idleAllUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null, 10000));
        return next[0];
    }

    /** Google's tasks complete on their own handler thread: idle every looper until the condition holds. */
    private static boolean idleAllUntil(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        // The do-while checks the condition at least once, even with a zero timeout; each round
        // idles every looper, then sleeps 20 ms.
        long end = System.currentTimeMillis() + timeoutMs;
        do {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                shadowOf(looper).idle();
            }
            if (condition.getAsBoolean()) return true;
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        return false;
    }

    /**
     * Looks only at the root layout's direct children for a TextView whose text equals the message
     * resource; nested views are not searched.
     */
    private static boolean hasToast(Activity activity, int rootId, int message) {
        ViewGroup root = activity.findViewById(rootId);
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            if (child instanceof TextView && activity.getString(message).contentEquals(((TextView) child).getText())) return true;
        }
        return false;
    }
}
