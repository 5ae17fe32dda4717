/*
 * Runs the sign-up screen: it colours and links the privacy-policy and user-agreement texts, then
 * in onStart wires the form fields and keeps the register button enabled only while every field is
 * filled, the email matches EMAIL_PATTERN and the agreement box is ticked. Pressing register asks
 * the server to email a code for the address. A "true" reply opens a dialog, and typing a
 * 6-character code there sends the whole form. A successful sign-up, like the back button, hands
 * the typed email and password back to the caller as the activity result. Most view fields are
 * assigned only in onStart, so the back handler, button handler and dialog depend on onStart
 * having run.
 */
package osi.crew.boocard.loginregisteractivities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.transition.Fade;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputEditText;
import com.hbb20.CountryCodePicker;

import java.util.HashMap;
import java.util.regex.Pattern;

import osi.crew.boocard.R;
import osi.crew.boocard.models.ServerResponses;
import osi.crew.boocard.serverconnection.ConnectionChangeReceiver;
import osi.crew.boocard.serverconnection.RetrofitClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RegisterActivity extends AppCompatActivity {
    private static final String TAG = "RegisterActivity";

    private static final String EMAIL_PATTERN =
            "^[_A-Za-z0-9-+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";

    /**
     * Apart from the two checkboxes, these views are looked up in onStart rather than onCreate, so
     * they are null until the activity first becomes visible.
     */
    private CountryCodePicker ccp;
    private EditText nameEditText;
    private EditText emailEditText;
    private EditText passwordEditText;
    private EditText gsmEditText;
    private Spinner genderSpinner;
    private Button registerButton;
    private CheckBox userAgreementCheckBox;
    /**
     * Its checked state is sent as "isMarketingEmailAccepted" with the registration data, but it
     * plays no part in enabling the register button.
     */
    private CheckBox term_and_use_check_box3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        TextView privacyPolicyTv = findViewById(R.id.tv_privacy_policy);
        userAgreementCheckBox = findViewById(R.id.term_and_use_check_box);
        term_and_use_check_box3 = findViewById(R.id.term_and_use_check_box3);
        String privacyPolicyStr = getString(R.string.register_privacy_policy_text_str);
        SpannableString spannableString = new SpannableString(privacyPolicyStr);
        String booPrivacyPolicyStr = getString(R.string.boo_privacy_policy);
        // Get the start and end index of the color tagged part
        int selectedTextStartIndex = privacyPolicyStr.indexOf(booPrivacyPolicyStr);
        if(selectedTextStartIndex >= 0){
            ForegroundColorSpan selectedSpan =
                    new ForegroundColorSpan(getColor(R.color.boo_color_general));
            spannableString.setSpan(selectedSpan, selectedTextStartIndex,
                    (selectedTextStartIndex+booPrivacyPolicyStr.length()),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        privacyPolicyTv.setText(spannableString);
        // The listener is on the whole TextView, so a tap anywhere on it opens the policy URL in a
        // browser, not only a tap on the coloured words.
        privacyPolicyTv.setOnClickListener(tv -> {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(getString(R.string.privacy_policy_url)));
            startActivity(browserIntent);
        });

        TextView userAgreementTv = findViewById(R.id.user_agreement_text_view);
        String userAgreementStr = getString(R.string.register_user_agreement_str);
        // The same SpannableString variable is reused for the second text, with the same colouring
        // steps applied to the user-agreement string.
        spannableString = new SpannableString(userAgreementStr);
        String booUserAgreementStr = getString(R.string.user_agreement_str);
        // Get the start and end index of the color tagged part
        selectedTextStartIndex = userAgreementStr.indexOf(booUserAgreementStr);
        if(selectedTextStartIndex >= 0){
            ForegroundColorSpan selectedSpan =
                    new ForegroundColorSpan(getColor(R.color.boo_color_general));
            spannableString.setSpan(selectedSpan, selectedTextStartIndex,
                    (selectedTextStartIndex+booUserAgreementStr.length()),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        userAgreementTv.setText(spannableString);
        userAgreementTv.setOnClickListener(tv -> {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(getString(R.string.user_agreement_url)));
            startActivity(browserIntent);
        });


    }

    @Override
    public void onBackPressed() {
        // Non-empty email and password are put into the result so the calling screen can prefill
        // them. The result is still RESULT_OK with an empty Intent when both fields are blank.
        Intent intent = new Intent();
        if(emailEditText.getText() != null && !emailEditText.getText().toString().isEmpty()) {
            intent.putExtra("email", emailEditText.getText().toString());
        }
        if(passwordEditText.getText() != null && !passwordEditText.getText().toString().isEmpty()){
            intent.putExtra("password", passwordEditText.getText().toString());
        }
        // setResult has to come before the activity finishes, or the caller would not receive
        // these extras.
        setResult(RESULT_OK, intent);

        supportFinishAfterTransition();
        super.onBackPressed();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The status bar, action bar container and navigation bar are excluded so that only the
        // content fades in during the enter transition.
        Fade fade = new Fade();
        fade.excludeTarget(android.R.id.statusBarBackground, true);
        fade.excludeTarget(getWindow().getDecorView().findViewById(R.id.action_bar_container), true);
        fade.excludeTarget(android.R.id.navigationBarBackground, true);

        getWindow().setEnterTransition(fade);

        // These lookups and every listener below run on each onStart, that is, every time the
        // activity becomes visible again, not only the first time.
        nameEditText = findViewById(R.id.register_namesurname_edit_text);
        emailEditText = findViewById(R.id.register_email_edit_text);
        gsmEditText = findViewById(R.id.register_gsm_edit_text);
        ccp = findViewById(R.id.register_ccp);
        // Ties the picker to the phone field, so the chosen country applies to the number typed
        // there. Its "+code" is later sent separately as gsmCountryCode.
        ccp.registerCarrierNumberEditText(gsmEditText);


        genderSpinner = findViewById(R.id.register_gender_spinner);
        passwordEditText = findViewById(R.id.register_password_edit_text);
        registerButton = findViewById(R.id.register_button);
        nameEditText.requestFocus();

        // When the keyboard action on the email field fires, focus moves to the gender spinner and
        // its dropdown opens. Returning false lets the default editor-action handling still run.
        emailEditText.setOnEditorActionListener((v, actionId, event) -> {
            emailEditText.clearFocus();
            genderSpinner.requestFocus();
            genderSpinner.performClick();
            return false;
        });

        genderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // After a gender is picked, focus jumps to the first empty field in the order
                // name, phone, email, password. A field whose getText() is null is treated as
                // filled and skipped. When none is empty, the keyboard is hidden.
                if(nameEditText.getText() != null && nameEditText.getText().toString().isEmpty()) {
                    nameEditText.requestFocus();
                }else if(gsmEditText.getText() != null && gsmEditText.getText().toString().isEmpty()) {
                    gsmEditText.requestFocus();
                }else if(emailEditText.getText() != null && emailEditText.getText().toString().isEmpty()) {
                    emailEditText.requestFocus();
                }else if(passwordEditText.getText() != null && passwordEditText.getText().toString().isEmpty()) {
                    passwordEditText.requestFocus();
                }else {
                    // Hide the soft keyboard
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Same focus order as onItemSelected, but the keyboard is left as it is when every
                // field is filled.
                if(nameEditText.getText() != null && nameEditText.getText().toString().isEmpty()){
                    nameEditText.requestFocus();
                }else if(gsmEditText.getText() != null && gsmEditText.getText().toString().isEmpty()) {
                    gsmEditText.requestFocus();
                }else if(emailEditText.getText() != null && emailEditText.getText().toString().isEmpty()){
                    emailEditText.requestFocus();
                }else if(passwordEditText.getText() != null && passwordEditText.getText().toString().isEmpty()) {
                    passwordEditText.requestFocus();
                }
            }
        });

        // One 200 ms fade-in from fully transparent to opaque is shared by the password field,
        // phone field and spinner.
        Animation anim = new AlphaAnimation(0.00f, 1.00f);
        anim.setInterpolator(new DecelerateInterpolator());
        anim.setDuration(200);

        passwordEditText.setAnimation(anim);
        gsmEditText.setAnimation(anim);
        genderSpinner.setAnimation(anim);

        // Extras prefill the form only when the email field is still empty and the "email" extra
        // contains "@". The password extra is used only inside that branch, so an email extra of
        // "bob" prefills neither field.
        if (emailEditText.getText() != null) {
            if(emailEditText.getText().toString().equals("") &&  getIntent().getStringExtra("email") != null
                    && getIntent().getStringExtra("email").contains("@")) {
                emailEditText.setText(getIntent().getStringExtra("email"));
                if (passwordEditText.getText() != null && passwordEditText.getText().toString().equals("") &&
                        getIntent().getStringExtra("password") != null
                        && !getIntent().getStringExtra("password").isEmpty())
                    passwordEditText.setText(getIntent().getStringExtra("password"));
            }
        }


        // Compiled once per onStart and captured by both the text watcher and the checkbox
        // listener below.
        Pattern emailPattern = Pattern.compile(EMAIL_PATTERN);

        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                registerButton.setEnabled((nameEditText.getText() != null) && (gsmEditText.getText() != null) &&
                        (emailPattern.matcher(emailEditText.getText()).find()) && (passwordEditText.getText() != null) &&
                        !nameEditText.getText().toString().equals("") &&
                        !gsmEditText.getText().toString().equals("") &&
                        !emailEditText.getText().toString().equals("") &&
                        !passwordEditText.getText().toString().equals("") && userAgreementCheckBox.isChecked());
            }
        };

        // The same condition is recomputed when the agreement box changes, because ticking the box
        // does not trigger the text watcher.
        userAgreementCheckBox.setOnCheckedChangeListener((r, c) -> registerButton.setEnabled((nameEditText.getText() != null) && (gsmEditText.getText() != null) &&
                (emailPattern.matcher(emailEditText.getText()).find()) && (passwordEditText.getText() != null) &&
                !nameEditText.getText().toString().equals("") &&
                !gsmEditText.getText().toString().equals("") &&
                !emailEditText.getText().toString().equals("") &&
                !passwordEditText.getText().toString().equals("") && userAgreementCheckBox.isChecked()));


        // One watcher instance serves all four fields, so editing any of them re-evaluates the
        // whole condition.
        nameEditText.addTextChangedListener(textWatcher);
        emailEditText.addTextChangedListener(textWatcher);
        gsmEditText.addTextChangedListener(textWatcher);
        passwordEditText.addTextChangedListener(textWatcher);

    }


    /**Doesn't active until all edit text are not empty and tap register button
     * some situations may accord like wrong email address or user already sign up**/
    public void onClickRegisterButton(View view) {
        if (emailEditText.getText() == null)
            return;

        // first have to check if the user already exist
        findViewById(R.id.loading_bar).setVisibility(View.VISIBLE);
        // This is the first of two sign-up steps: only the email goes to the server, which is
        // expected to send a code. The button stays disabled while the request is in flight, so a
        // second request cannot be started.
        registerButton.setEnabled(false);

        RetrofitClient.getAPIService(getString(R.string.BASE_URL_SERVER)).postGetCodeForRegister(emailEditText.getText().toString())
        .enqueue(new Callback<ServerResponses>() {
            @Override
            public void onResponse(Call<ServerResponses> call, Response<ServerResponses> response) {
                findViewById(R.id.loading_bar).setVisibility(View.INVISIBLE);
                // The button is re-enabled whatever the reply is, and it stays enabled until the
                // next text or checkbox change re-evaluates the condition.
                registerButton.setEnabled(true);

                if(response.body() != null) {
                    // "true" means the code was sent and opens the verification dialog.
                    // "falseUser" shows the already-registered message and "falseEmail" shows the
                    // email-does-not-exist message. Any other code, or a null body, only clears
                    // the loading bar.
                    switch (response.body().getResponseCode()) {
                        case "true":
                            showAlertDialog();
                            break;
                        case "falseUser":
                            showToastMessage(getString(R.string.email_exist_signUp_str), 2000);
                            break;
                        case "falseEmail":
                            showToastMessage(getString(R.string.email_does_not_exist_signUp_str), 2000);
                            break;
                        default:
                            break;
                    }
                }
            }

            @Override
            public void onFailure(Call<ServerResponses> call, Throwable t) {
                // A receiver is built with this activity before the static isNetworkOff check and
                // is unregistered afterwards. The toast stays 1.5 s when the network is off and 3
                // s otherwise.
                ConnectionChangeReceiver connectionChangeReceiver =
                        new ConnectionChangeReceiver(RegisterActivity.this);
                if(ConnectionChangeReceiver.isNetworkOff())
                    showToastMessage(getString(R.string.check_your_network_conn_str), 1500);
                else
                    showToastMessage(getString(R.string.something_went_wrong2_str), 3000);

                connectionChangeReceiver.unRegisterNetworkCallback();
                findViewById(R.id.loading_bar).setVisibility(View.INVISIBLE);
                registerButton.setEnabled(true);
            }
        });


    }


    /** Show a dialog to user like sth email is sent and user need to write the code **/

    private void showAlertDialog() {

        // The dialog is not shown if any of the four fields has no text object, since every one of
        // them is read when the code is submitted.
        if(emailEditText.getText() == null || nameEditText.getText() == null ||
                passwordEditText.getText() == null || gsmEditText.getText() == null)
            return;

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CustomDialog);
        final View customLayout = getLayoutInflater()
                .inflate(R.layout.register_verification_layout, null);

        // The dialog shows the address the code was sent to, taken from the email field at the
        // moment the dialog opens.
        TextView alertTv = customLayout.findViewById(R.id.email_sent_textview);
        String alertEmailStr = emailEditText.getText().toString();
        alertTv.setText(alertEmailStr);

        TextInputEditText codeEditText = customLayout.findViewById(R.id.code_edit_text);

        builder.setView(customLayout);
        // A custom title view is used so the title can be white, 25sp and padded, instead of the
        // default dialog title.
        TextView titleView = new TextView(this);
        titleView.setText(getString(R.string.verify_str));
        titleView.setTextColor(getColor(R.color.white));
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25);
        titleView.setPadding(10, 0, 0, 10);
        builder.setCustomTitle(titleView);
        final AlertDialog dialog = builder.create();

        codeEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // The server checks the code with the sign-up
                if (s.length() == 6) {
                    // A request is sent whenever an edit leaves the code at exactly 6 characters.
                    // Deleting one character and typing another therefore sends a new request. The
                    // loading bar shows, and any earlier wrong-code message is hidden.
                    customLayout.findViewById(R.id.loading_bar).setVisibility(View.VISIBLE);
                    customLayout.findViewById(R.id.failure_message).setVisibility(View.GONE);

                    // The fields are read again at submit time, so edits made after the code was
                    // requested are what gets registered. Gender is the selected item's text, and
                    // the marketing flag becomes the string "true" or "false" through
                    // concatenation.
                    HashMap<String, String> data = new HashMap<>();
                    data.put("name", nameEditText.getText().toString());
                    data.put("gsmCountryCode", ccp.getSelectedCountryCodeWithPlus());
                    data.put("gsm", gsmEditText.getText().toString());
                    data.put("email", emailEditText.getText().toString());
                    data.put("password", passwordEditText.getText().toString());
                    data.put("gender", genderSpinner.getSelectedItem().toString());
                    data.put("isMarketingEmailAccepted", term_and_use_check_box3.isChecked() + "");
                    data.put("code", s.toString());

                    RetrofitClient.getAPIService(getString(R.string.BASE_URL_SERVER))
                            .postRegister(data).enqueue(new Callback<ServerResponses>() {
                        @Override
                        public void onResponse(Call<ServerResponses> call, Response<ServerResponses> response) {
                            customLayout.findViewById(R.id.loading_bar).setVisibility(View.GONE);
                            if (response.body() != null) {
                                // On success the email and password go into a RESULT_OK Intent so
                                // the caller can sign in, and then the dialog and the activity are
                                // closed.
                                if (response.body().getResponseCode().equals("true")) {
                                    showToastMessage(getString(R.string.created_successfully_signUp_str), 2000);
                                    Intent intent = new Intent();
                                    intent.putExtra("email", emailEditText.getText().toString());
                                    intent.putExtra("password", passwordEditText.getText().toString());
                                    setResult(RESULT_OK, intent);
                                    dialog.dismiss();
                                    finish();
                                } else if (response.body().getResponseCode().equals("falseCode")) {
                                    // A wrong code keeps the dialog open and shows the failure
                                    // message, so the user can edit the code and trigger a new
                                    // submission.
                                    customLayout.findViewById(R.id.failure_message).setVisibility(View.VISIBLE);
                                } else if( response.body().getResponseCode().equals("error")) {
                                    dialog.dismiss();
                                    showToastMessage(
                                            getString(R.string.error_signUp_try_again_later_str)
                                            , 2000);
                                }else {
                                    dialog.dismiss();
                                    showToastMessage(getString(R.string.error_try_again_later_str), 2000);
                                }
                            }else {
                                dialog.dismiss();
                                showToastMessage(getString(R.string.error_try_again_later_str), 2000);
                            }
                        }

                        @Override
                        public void onFailure(Call<ServerResponses> call, Throwable t) {
                            customLayout.findViewById(R.id.loading_bar).setVisibility(View.GONE);
                            dialog.dismiss();

                            // Unlike the first request's failure path, this one calls the static
                            // check directly without building a receiver, and the dialog is always
                            // dismissed first.
                            if(ConnectionChangeReceiver.isNetworkOff())
                                showToastMessage(getString(R.string.check_your_network_conn_str), 1500);
                            else
                                showToastMessage(getString(R.string.error_signUp_try_again_later_str), 3000);                            }
                    });

                } else {
                    // Any length other than 6 hides the wrong-code message, so it disappears as
                    // soon as the user starts correcting the code.
                    customLayout.findViewById(R.id.failure_message).setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // Only touches outside the dialog are blocked from closing it. Otherwise the dialog closes
        // through the server reply handling.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

    }

    /**Show a pop up window on the bottom edge of the screen showing a message (also fade anim)**/
    public void showToastMessage(String msg, int showTime) {
        // Each call inflates a new toast view into the register layout, so calls made close
        // together can show toasts that overlap.
        RelativeLayout registerRl = findViewById(R.id.REGISTER_RELATIVE_LAYOUT);
        final TextView toast = (TextView) getLayoutInflater().inflate(R.layout.boo_custom_toast, registerRl, false);
        toast.setText(msg);
        registerRl.addView(toast);
        // The toast fades in over 1200 ms. Then fadeOut, which is delayed by showTime, fades it
        // out over 1200 ms, and the view is removed. With showTime 2000 the toast is on screen for
        // roughly 1200 + 2000 + 1200 = 4400 ms.
        AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
        AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
        fadeIn.setDuration(1200);
        fadeOut.setDuration(1200);
        // fillAfter keeps the final alpha, so the toast stays opaque while fadeOut waits out its
        // offset and stays transparent until it is removed.
        fadeIn.setFillAfter(true);
        fadeOut.setFillAfter(true);
        fadeOut.setStartOffset(fadeIn.getStartOffset() + showTime);

        fadeIn.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {
                // fadeOut is attached only after the fade-in ends, which is why its start offset
                // alone sets how long the toast stays visible.
                toast.setAnimation(fadeOut);
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationStart(Animation animation) {
                toast.setVisibility(View.VISIBLE);
            }
        });

        fadeOut.setAnimationListener(new Animation.AnimationListener() {

            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                // Removing the view once it has faded out stops old toasts from piling up in the
                // layout.
                registerRl.removeView(toast);
            }
        });

        toast.startAnimation(fadeIn);
    }

}
