/*
 * Walks a user through a three-step password reset on one screen by swapping the visibility of an
 * email section, a code section and a new-password section, with a loading bar shown while a
 * request is in flight. Sending the email or phone value asks the server for a code and, on
 * success, starts a two-minute countdown; typing six characters moves to the password step. The
 * password step sends the email, new password and stored code together, and the server's response
 * code decides whether the activity finishes with credentials or returns to an earlier section.
 * Network callbacks, text watchers and the timer share the fields for the code, the expiry flag
 * and the remaining trial count.
 */
package osi.crew.boocard.loginregisteractivities;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import osi.crew.boocard.R;
import osi.crew.boocard.models.ServerResponses;
import osi.crew.boocard.serverconnection.RetrofitClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ForgotPasswordActivity extends AppCompatActivity {

    private static final String TAG = "ForgotPasswordActivity";

    private EditText emailGsm, code, password, password2;
    private Button sendEmailButton, sendPasswordButton;
    private ProgressBar timerPB;
    private TextView timerTV;
    /**
     * Holds the six-character code once it is typed and is sent with the new password; the server,
     * not this screen, decides whether it is right.
     */
    private String codeStr = "a";
    /**
     * Set by the countdown's onFinish and cleared when a new code is sent; while true, edits to
     * the code field only show a toast.
     */
    private boolean isTimeUp = false;
    private CountDownTimer timer;
    /**
     * Static, so the count is shared by every instance of this activity in the process and is not
     * restored to 3 when the screen reopens, only when the server accepts an email.
     */
    private static int emailTrialCount = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);

        emailGsm = findViewById(R.id.fp_emailGsm_edit_text);
        emailGsm.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The send button stays disabled while the email or phone field is empty.
                sendEmailButton.setEnabled(emailGsm.getText() != null && !emailGsm.getText().toString().equals(""));
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        code = findViewById(R.id.code_edit_text);
        code.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // After the countdown ends, no further edit can advance to the password step until
                // a new code is requested.
                if(isTimeUp){
                    showToastMessage(getString(R.string.time_is_up_str), 3000);
                    return;
                }

                // The server checks the code when the new password is sent
                if(s.length() == 6){
                    codeStr = s.toString();
                    findViewById(R.id.code_section).setVisibility(View.GONE);
                    findViewById(R.id.new_password_section).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.failure_message).setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        timerTV = findViewById(R.id.timer_text_View);
        timerPB = findViewById(R.id.timer_progress_bar);
        password = findViewById(R.id.fp_password_edit_text);
        password2 = findViewById(R.id.fp_password2_edit_text);
        sendEmailButton = findViewById(R.id.fp_sendEmail_button);
        sendPasswordButton = findViewById(R.id.change_password_button);

        // A caller can pass a prefilled email; the watcher is not triggered before it exists, so
        // the button is enabled here directly.
        if(getIntent().getStringExtra("email") != null){
            emailGsm.setText(getIntent().getStringExtra("email"));
            sendEmailButton.setEnabled(true);
        }

        // Shared by both password fields so that editing either one re-checks them together.
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Enabled only when the first password is non-empty and both fields match exactly,
                // e.g. "abc1" and "abc1" enable it, while "abc1" and "abc" do not.
                sendPasswordButton.setEnabled(password.getText() != null && password2.getText() != null && !password.getText().toString().equals("") && password.getText().toString().equals(password2.getText().toString()));
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };
        password.addTextChangedListener(textWatcher);
        password2.addTextChangedListener(textWatcher);
    }

    public void onClickBackImageView(View view) {
        onBackPressed();
    }

    public void onClickSendPasswordButton(View view) {
        // The password section is hidden during the request so it cannot be sent twice; the
        // callbacks decide which section comes back.
        findViewById(R.id.loading_bar).setVisibility(View.VISIBLE);
        findViewById(R.id.new_password_section).setVisibility(View.GONE);

        RetrofitClient.getAPIService(getString(R.string.BASE_URL_SERVER))
                .putNewPassword(emailGsm.getText().toString(), password.getText().toString(), codeStr)
                .enqueue(new Callback<ServerResponses>() {
                    @Override
                    public void onResponse(Call<ServerResponses> call, Response<ServerResponses> response) {
                        Log.i(TAG, "onResponse: ");
                        // Every response first restores the email section, so even a null body
                        // leaves the user able to start again.
                        findViewById(R.id.loading_bar).setVisibility(View.GONE);
                        findViewById(R.id.email_section).setVisibility(View.VISIBLE);
                        if(response.body() == null){
                            return;
                        }
                        String responseCode = response.body().getResponseCode();
                        switch (responseCode){
                            // On success the email and new password go back to the caller as the
                            // result, then the activity closes.
                            case "true":
                                showToastMessage(getString(R.string.password_change_successful_str), 3000);
                                Intent intent = new Intent();
                                intent.putExtra("email", emailGsm.getText().toString());
                                intent.putExtra("password", password.getText().toString());
                                setResult(RESULT_OK, intent);
                                finish();
                                break;
                            case "false":
                                findViewById(R.id.email_section).setVisibility(View.VISIBLE);
                                break;
                            // A rejected code hides the email section again and reopens the code
                            // step with its failure message.
                            case "falseCode":
                                findViewById(R.id.email_section).setVisibility(View.GONE);
                                findViewById(R.id.code_section).setVisibility(View.VISIBLE);
                                findViewById(R.id.failure_message).setVisibility(View.VISIBLE);
                                break;
                        }
                    }

                    @Override
                    public void onFailure(Call<ServerResponses> call, Throwable t) {
                        showToastMessage(getString(R.string.check_your_network_conn_str), 3000);
                        // On a network failure the password section returns so the same password
                        // and code can be resent.
                        findViewById(R.id.new_password_section).setVisibility(View.VISIBLE);
                        findViewById(R.id.loading_bar).setVisibility(View.GONE);
                    }
                });
    }

    public void onClickSendEmailButton(View view) {
        // Once the count reaches 0 no request is made and only the limit message is shown.
        if(emailTrialCount>0) {
            findViewById(R.id.email_section).setVisibility(View.GONE);
            findViewById(R.id.loading_bar).setVisibility(View.VISIBLE);

            RetrofitClient.getAPIService(getString(R.string.BASE_URL_SERVER))
                    .postCodeToGetNewPassword(emailGsm.getText().toString())
                    .enqueue(new Callback<ServerResponses>() {
                        @Override
                        public void onResponse(Call<ServerResponses> call, Response<ServerResponses> response) {
                            findViewById(R.id.loading_bar).setVisibility(View.GONE);
                            if (response.body() == null) {
                                findViewById(R.id.email_section).setVisibility(View.VISIBLE);
                                showToastMessage(getString(R.string.please_try_again_str), 3000);
                                return;
                            }

                            String responseCode = response.body().getResponseCode();
                            switch (responseCode) {
                                case "true":
                                    // The email field stops taking focus so the address that
                                    // received the code stays fixed during the later steps.
                                    findViewById(R.id.code_section).setVisibility(View.VISIBLE);
                                    emailGsm.setFocusable(false);
                                    code.requestFocus();
                                    isTimeUp = false;
                                    // A successful request restores the full trial count.
                                    emailTrialCount = 3;
                                    // Counts down 120000 ms in 1000 ms ticks, each sent code
                                    // getting a fresh two-minute window.
                                    timer = new CountDownTimer(120000, 1000) {
                                        @Override
                                        public void onTick(long millisUntilFinished) {
                                            // Minutes and zero-padded seconds: e.g. 95000 ms gives
                                            // 95000/60000 = 1 and (95000/1000) % 60 = 35, shown as
                                            // "1:35".
                                            String timerText = String.format("%d:%02d", (int) (millisUntilFinished / 60000), (int) (millisUntilFinished / 1000) % 60);
                                            timerTV.setText(timerText);
                                            // Dividing by 1200 maps 120000..0 ms onto 100..0, e.g.
                                            // 60000 ms gives a progress of 50.
                                            timerPB.setProgress((int) (millisUntilFinished / 1200)); // time/1000 * 100/ 120
                                            timerPB.refreshDrawableState();
                                        }

                                        @Override
                                        public void onFinish() {
                                            // The countdown runs out without changing the visible
                                            // section; only the code watcher reacts to this flag.
                                            isTimeUp = true;
                                            timerTV.setText("0:00");
                                            timerPB.setProgress(0);
                                            timerPB.refreshDrawableState();
                                        }
                                    }.start();
                                    break;
                                case "errorMail":
                                    showToastMessage(getString(R.string.something_went_wrong_str), 3000);
                                    findViewById(R.id.email_section).setVisibility(View.VISIBLE);
                                    break;
                                case "falseEmail":
                                    // Post-decrement, so the toast shows the count before it
                                    // drops, e.g. 3 is shown and the count becomes 2.
                                    showToastMessage(getString(R.string.forgot_password_trial_chance_str) + (emailTrialCount--), 3000);
                                    findViewById(R.id.email_section).setVisibility(View.VISIBLE);
                                    break;
                                default:
                                    showToastMessage(getString(R.string.something_went_wrong2_str), 3000);
                                    findViewById(R.id.email_section).setVisibility(View.VISIBLE);
                                    break;
                            }
                        }

                        @Override
                        public void onFailure(Call<ServerResponses> call, Throwable t) {
                            showToastMessage(getString(R.string.check_your_network_conn_str), 3000);
                            findViewById(R.id.email_section).setVisibility(View.VISIBLE);
                            findViewById(R.id.loading_bar).setVisibility(View.GONE);
                        }
                    });
        } else {
            showToastMessage(getString(R.string.reached_max_trial_count_str), 3000);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the countdown so its ticks no longer update views of a destroyed activity.
        if (timer != null)
            timer.cancel();
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        // Whatever was typed is returned as the email extra so the caller can prefill it; an empty
        // field returns no extra but still RESULT_OK.
        if(!emailGsm.getText().toString().isEmpty()){
            intent.putExtra("email", emailGsm.getText().toString());
        }
        setResult(RESULT_OK, intent);
        sendEmailButton.setText(getString(R.string.log_in_button));

        supportFinishAfterTransition();
        super.onBackPressed();
    }

    /**
     * Shows msg as an inflated text view inside the root layout: it fades in over 1200 ms, stays
     * for duration ms, fades out over 1200 ms and is then removed, so several calls can stack
     * overlapping views.
     */
    public void showToastMessage(String msg, int duration){
        final RelativeLayout forgotPRl = findViewById(R.id.FORGOT_PASSWORD_RELATIVE_LAYOUT);
        final TextView toast = (TextView)getLayoutInflater().inflate(R.layout.boo_custom_toast, forgotPRl, false);
        toast.setText(msg);
        forgotPRl.addView(toast);
        final AlphaAnimation animation = new AlphaAnimation(0.0F, 1.0F);
        final AlphaAnimation fadeOut = new AlphaAnimation(1.0F, 0.0F);
        animation.setDuration(1200);
        fadeOut.setDuration(1200);
        animation.setFillAfter(true);
        fadeOut.setFillAfter(true);
        // The fade-in has no start offset by default, so the fade-out is delayed by duration
        // alone, e.g. 3000 ms of full visibility.
        fadeOut.setStartOffset(animation.getStartOffset() + duration);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                toast.setVisibility(View.VISIBLE);
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                // The fade-out is attached only after the fade-in ends, which keeps the two
                // animations in sequence.
                toast.setAnimation(fadeOut);
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                // Removing the view when the fade-out ends keeps finished toasts from piling up in
                // the layout.
                forgotPRl.removeView(toast);
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
            @Override
            public void onAnimationStart(Animation animation) {
            }
        });
        toast.startAnimation(animation);
    }
}
