/*
 * Runs the sign-up and password-reset screens against TestServer and reads the e-mailed codes back
 * with TestServer.sentCode. Registration goes from the login link through the code dialog and
 * hands its result back to LoginActivity, which fills its fields and logs in; the reset flow does
 * the same through ForgotPasswordActivity. Failure paths cover a wrong code, a taken e-mail, a
 * lost connection forced through the default ProxySelector, and the static limit on reset e-mails
 * to unknown addresses. Because that limit and RetrofitClient's retrofit field are static, the
 * tests set each of them where they depend on it.
 */
package osi.crew.boocard.loginregisteractivities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.time.Duration;

import osi.crew.boocard.R;
import osi.crew.boocard.TestServer;
import osi.crew.boocard.homeappactivities.MainActivity;
import osi.crew.boocard.serverconnection.RetrofitClient;

@RunWith(RobolectricTestRunner.class)
public class RegisterForgotPasswordTest {

    /**
     * Typed at registration and as the reset password; login must later fill it back into the
     * form.
     */
    private static final String PW = "secret1";

    /**
     * Before each test the server is made ready and the try count is set to 3, the value the
     * unknown-email loop counts down from.
     */
    @Before
    public void setUp() throws Exception {
        TestServer.ensureRunning();
        // The e-mail try counter is static and outlives each test's activities.
        ReflectionHelpers.setStaticField(ForgotPasswordActivity.class, "emailTrialCount", 3);
    }

    @Test
    public void registerWithEmailCodeThenLogInWithFilledFields() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.login_sign_up_text_view).performClick();
        // The sign-up link's intent is kept: it starts RegisterActivity and is also the request
        // that the result is returned against.
        Intent toRegister = shadowOf(login).getNextStartedActivity();
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, toRegister).setup().get();
        String email = TestServer.newEmail();
        // With all fields filled, the register button stays disabled until the terms box is
        // ticked.
        View button = fillRegister(register, "Rita Register", email);
        assertFalse(button.isEnabled());
        register.findViewById(R.id.term_and_use_check_box).performClick();
        assertTrue(button.isEnabled());

        button.performClick();
        // Registering sends a code and shows a dialog; setting the right code in its field is
        // enough, with no button pressed, and the activity finishes once verified.
        Dialog dialog = codeDialog();
        EditText code = dialog.findViewById(R.id.code_edit_text);
        code.setText(TestServer.sentCode(email));
        assertTrue(TestServer.idleUntil(register::isFinishing, 5000));

        // The register screen's result intent is delivered to login, which fills in the e-mail and
        // password just registered.
        shadowOf(login).receiveResult(toRegister, Activity.RESULT_OK, shadowOf(register).getResultIntent());
        assertEquals(email, text(login, R.id.login_id_edit_text));
        assertEquals(PW, text(login, R.id.login_password_edit_text));
        login.findViewById(R.id.login_button).performClick();
        // Because of the &&, the started intent is read only once login is finishing.
        assertTrue(TestServer.idleUntil(() -> login.isFinishing() && MainActivity.class.getName()
                .equals(shadowOf(login).getNextStartedActivity().getComponent().getClassName()), 5000));
    }

    @Test
    public void registerShowsWrongCodeAndTakenEmail() throws Exception {
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        String email = TestServer.newEmail();
        fillRegister(register, "Walt Wrong", email);
        register.findViewById(R.id.term_and_use_check_box).performClick();
        register.findViewById(R.id.register_button).performClick();
        Dialog dialog = codeDialog();
        EditText code = dialog.findViewById(R.id.code_edit_text);
        String right = TestServer.sentCode(email);
        // Builds a code of the same length that never equals the right one: drop the first digit
        // and append '2' if it was '1', else '1'; 123456 becomes 234562 and 987654 becomes 876541.
        code.setText(right.substring(1) + (right.charAt(0) == '1' ? '2' : '1'));
        // The dialog shows its failure message, the screen stays open, and the server still knows
        // no such user (responseCode falseEmail).
        assertTrue(TestServer.idleUntil(() -> dialog.findViewById(R.id.failure_message).getVisibility() == View.VISIBLE, 5000));
        assertFalse(register.isFinishing());
        assertEquals("falseEmail", TestServer.post("/boocard/boouser-login", "email", email, "password", PW).getString("responseCode"));

        // Second case: an e-mail that already has a user must give the e-mail-exists message once
        // register is pressed.
        String taken = TestServer.newEmail();
        TestServer.createUser(taken, PW, "Tia Taken");
        RegisterActivity again = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        fillRegister(again, "Tom Taken", taken);
        again.findViewById(R.id.term_and_use_check_box).performClick();
        again.findViewById(R.id.register_button).performClick();
        assertTrue(TestServer.idleUntil(() -> hasToast(again, R.id.REGISTER_RELATIVE_LAYOUT,
                again.getString(R.string.email_exist_signUp_str)), 5000));
    }

    @Test
    public void forgotPasswordSetsNewPasswordThatLogsIn() throws Exception {
        String email = TestServer.newEmail();
        // The user starts with old-pw so the test can show that the old password stops working.
        TestServer.createUser(email, "old-pw", "Fay Forgot");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_id_edit_text)).setText(email);
        login.findViewById(R.id.login_forgot_password).performClick();
        // Kept as the request that the reset result comes back against.
        Intent toForgot = shadowOf(login).getNextStartedActivity();
        ForgotPasswordActivity forgot = Robolectric.buildActivity(ForgotPasswordActivity.class, toForgot).setup().get();
        requestCode(forgot);
        // The countdown starts at 2:00 but may already show 1:59; ten simulated seconds later it
        // must read 1:50 or 1:49.
        assertTrue(text(forgot, R.id.timer_text_View).matches("2:00|1:59"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(text(forgot, R.id.timer_text_View).matches("1:50|1:49"));

        ((EditText) forgot.findViewById(R.id.code_edit_text)).setText(TestServer.sentCode(email));
        // The right code reveals the new-password section at once, without waiting on the looper.
        assertEquals(View.VISIBLE, forgot.findViewById(R.id.new_password_section).getVisibility());
        ((EditText) forgot.findViewById(R.id.fp_password_edit_text)).setText(PW);
        ((EditText) forgot.findViewById(R.id.fp_password2_edit_text)).setText(PW);
        forgot.findViewById(R.id.change_password_button).performClick();
        assertTrue(TestServer.idleUntil(forgot::isFinishing, 5000));

        // The reset screen's result fills login with the e-mail and the new password.
        shadowOf(login).receiveResult(toForgot, Activity.RESULT_OK, shadowOf(forgot).getResultIntent());
        assertEquals(email, text(login, R.id.login_id_edit_text));
        assertEquals(PW, text(login, R.id.login_password_edit_text));
        // The server now answers falsePassword for the old password.
        assertEquals("falsePassword", TestServer.post("/boocard/boouser-login", "email", email, "password", "old-pw")
                .getString("responseCode"));
        login.findViewById(R.id.login_button).performClick();
        assertTrue(TestServer.idleUntil(() -> login.isFinishing() && MainActivity.class.getName()
                .equals(shadowOf(login).getNextStartedActivity().getComponent().getClassName()), 5000));
    }

    @Test
    public void forgotPasswordShowsWrongCodeThenTriesLeftForUnknownEmailUpToTheLimit() throws Exception {
        String email = TestServer.newEmail();
        TestServer.createUser(email, PW, "Carl Code");
        // Started directly with the e-mail as an extra, skipping the login screen.
        ForgotPasswordActivity forgot = Robolectric.buildActivity(ForgotPasswordActivity.class,
                new Intent().putExtra("email", email)).setup().get();
        requestCode(forgot);
        String right = TestServer.sentCode(email);
        ((EditText) forgot.findViewById(R.id.code_edit_text)).setText(right.substring(1) + (right.charAt(0) == '1' ? '2' : '1'));
        ((EditText) forgot.findViewById(R.id.fp_password_edit_text)).setText("new-pw");
        ((EditText) forgot.findViewById(R.id.fp_password2_edit_text)).setText("new-pw");
        // Wrong code plus a new password: the failure message shows, the screen goes back to the
        // code section, and the server keeps the old password.
        forgot.findViewById(R.id.change_password_button).performClick();
        assertTrue(TestServer.idleUntil(() -> forgot.findViewById(R.id.failure_message).getVisibility() == View.VISIBLE, 5000));
        assertEquals(View.VISIBLE, forgot.findViewById(R.id.code_section).getVisibility());
        assertEquals(View.GONE, forgot.findViewById(R.id.new_password_section).getVisibility());
        assertEquals("falsePassword", TestServer.post("/boocard/boouser-login", "email", email, "password", "new-pw")
                .getString("responseCode"));

        // No connection: the new password section comes back with a message
        ReflectionHelpers.setStaticField(RetrofitClient.class, "retrofit", null);
        // The default proxy selector is swapped for one pointing at a local address so connections
        // fail; the original is restored in finally, and the retrofit field is cleared on both
        // sides of the swap.
        ProxySelector system = ProxySelector.getDefault();
        ProxySelector.setDefault(ProxySelector.of(new InetSocketAddress("127.0.0.1", 9)));
        try {
            ((EditText) forgot.findViewById(R.id.code_edit_text)).setText(right);
            forgot.findViewById(R.id.change_password_button).performClick();
            assertTrue(TestServer.idleUntil(() -> hasToast(forgot, R.id.FORGOT_PASSWORD_RELATIVE_LAYOUT,
                    forgot.getString(R.string.check_your_network_conn_str)), 5000));
        } finally {
            ProxySelector.setDefault(system);
            ReflectionHelpers.setStaticField(RetrofitClient.class, "retrofit", null);
        }
        // After the failure the new-password section is back and the loading bar is hidden, so the
        // change can be tried again.
        assertEquals(View.VISIBLE, forgot.findViewById(R.id.new_password_section).getVisibility());
        assertEquals(View.GONE, forgot.findViewById(R.id.loading_bar).getVisibility());

        // A reset screen with no e-mail extra; a fresh address is typed, so the server finds no
        // user.
        ForgotPasswordActivity unknown = Robolectric.buildActivity(ForgotPasswordActivity.class).setup().get();
        ((EditText) unknown.findViewById(R.id.fp_emailGsm_edit_text)).setText(TestServer.newEmail());
        // Each send to the unknown address shows the tries-left string with the count appended,
        // counting 3, then 2, then 1.
        for (int left = 3; left > 0; left--) {
            unknown.findViewById(R.id.fp_sendEmail_button).performClick();
            String message = unknown.getString(R.string.forgot_password_trial_chance_str) + left;
            assertTrue(TestServer.idleUntil(() -> hasToast(unknown, R.id.FORGOT_PASSWORD_RELATIVE_LAYOUT, message), 5000));
        }
        // A fourth send shows the max-trial message at once, with no wait on the server.
        unknown.findViewById(R.id.fp_sendEmail_button).performClick();
        assertTrue(hasToast(unknown, R.id.FORGOT_PASSWORD_RELATIVE_LAYOUT, unknown.getString(R.string.reached_max_trial_count_str)));
    }

    /** Types name, phone, e-mail and password; returns the register button. */
    private static View fillRegister(RegisterActivity register, String name, String email) {
        ((EditText) register.findViewById(R.id.register_namesurname_edit_text)).setText(name);
        ((EditText) register.findViewById(R.id.register_gsm_edit_text)).setText("5321234567");
        ((EditText) register.findViewById(R.id.register_email_edit_text)).setText(email);
        ((EditText) register.findViewById(R.id.register_password_edit_text)).setText(PW);
        // The terms box is left unticked, so the returned button is still disabled.
        return register.findViewById(R.id.register_button);
    }

    private static Dialog codeDialog() throws Exception {
        // Waits up to five seconds for the latest dialog to exist and be showing, then returns it.
        assertTrue(TestServer.idleUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing(), 5000));
        return ShadowDialog.getLatestDialog();
    }

    /** Sends the e-mail and waits for the code section. */
    private static void requestCode(ForgotPasswordActivity forgot) throws Exception {
        forgot.findViewById(R.id.fp_sendEmail_button).performClick();
        // The code section becoming visible marks that the send went through.
        assertTrue(TestServer.idleUntil(() -> forgot.findViewById(R.id.code_section).getVisibility() == View.VISIBLE, 5000));
    }

    private static String text(Activity activity, int id) {
        // Current text of a TextView or EditText, as a String.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Same scan of the root layout's direct children as in the login tests, but it takes a ready
     * string so that messages with a number appended can be matched.
     */
    private static boolean hasToast(Activity activity, int rootId, String message) {
        ViewGroup root = activity.findViewById(rootId);
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            if (child instanceof TextView && message.contentEquals(((TextView) child).getText())) return true;
        }
        return false;
    }
}
