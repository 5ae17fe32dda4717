/*
 * Drives the login screen: typed credentials or a Google ID token are posted to the server through
 * Retrofit, and a "true" response code saves the returned user details to app files and opens
 * MainActivity with isApiCalled set. One shared TextWatcher keeps the login button enabled only
 * while both fields hold text. The register, forgot-password and Google sign-in screens are all
 * started for a result, and onActivityResult tells them apart by request code, copying any
 * returned email and password back into the fields. mCCReceiver is created once in onStart, its
 * network callback registered in onResume and unregistered in onStop, and failures are shown
 * through showToastMessage, a fading label added to the root layout.
 */
package osi.crew.boocard.loginregisteractivities;

import android.app.ActivityOptions;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.transition.Fade;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import osi.crew.boocard.R;
import osi.crew.boocard.fileorganization.FileOrganizer;
import osi.crew.boocard.homeappactivities.MainActivity;
import osi.crew.boocard.models.ServerResponses;
import osi.crew.boocard.models.UserDetails;
import osi.crew.boocard.serverconnection.APIService;
import osi.crew.boocard.serverconnection.ConnectionChangeReceiver;
import osi.crew.boocard.serverconnection.RetrofitClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoginActivity extends AppCompatActivity {

    private static final String TAG = "LoginActivity";
    /**
     * Request codes passed to startActivityForResult; each one must stay distinct, because
     * onActivityResult branches only on this number to know which screen answered.
     */
    private final int RC_FORGOT_PASSWORD = 1000, RC_REGISTER_ACTIVITY = 1001, RC_SIGN_IN_GOOGLE = 1002;
    private EditText emailEditText, passwordEditText;
    private Button loginButton;
    /**
     * Created lazily in onStart and reused, so the register call in onResume and the unregister
     * call in onStop always act on the same receiver.
     */
    ConnectionChangeReceiver mCCReceiver;
    TextView forgotPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        forgotPassword = findViewById(R.id.login_forgot_password);
        emailEditText = findViewById(R.id.login_id_edit_text);
        passwordEditText = findViewById(R.id.login_password_edit_text);
        loginButton = findViewById(R.id.login_button);
        // A short-lived receiver is built just to ask whether the network is off at launch, and
        // unRegisterNetworkCallback is called on it right after, leaving long-lived callbacks to
        // mCCReceiver.
        ConnectionChangeReceiver cR = new ConnectionChangeReceiver(this);
        if (cR.isNetworkOff()) {
            showToastMessage(getString(R.string.check_your_network_conn_str), 1500);
        }
        cR.unRegisterNetworkCallback();
        // One watcher is attached to both fields, so editing either one re-evaluates the button
        // from the current text of both.
        final TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Enabled only when neither field is null or empty; for example email "a@b" with
                // password "" gives false, so the button stays disabled until the password is
                // typed.
                loginButton.setEnabled(!(emailEditText.getText() == null) && !(passwordEditText.getText() == null) && !emailEditText.getText().toString().equals("") && !passwordEditText.getText().toString().equals(""));
            }
        };
        emailEditText.addTextChangedListener(textWatcher);
        passwordEditText.addTextChangedListener(textWatcher);
    }

    public void googleLogin() {
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.google_sign_in_server_client_id))
                .requestEmail()
                .build();

        GoogleSignInClient mGoogleSignInClient = GoogleSignIn.getClient(this, gso);
        // The sign-in intent is launched only after signOut completes, so a previously cached
        // Google account is cleared before the account picker is shown.
        mGoogleSignInClient.signOut()
                .addOnCompleteListener(task -> {
                    Intent signInIntent = mGoogleSignInClient.getSignInIntent();
                    startActivityForResult(signInIntent, RC_SIGN_IN_GOOGLE);
                });
    }

    public void onClickSignUpTextView(View view) {
        ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(this);
        // The current field contents go to the register screen, which can hand them back in its
        // result for onActivityResult to restore.
        Intent intent = new Intent(this, RegisterActivity.class);
        if (emailEditText.getText() != null)
            intent.putExtra("email", emailEditText.getText().toString());
        if (passwordEditText.getText() != null)
            intent.putExtra("password", passwordEditText.getText().toString());
        startActivityForResult(intent, RC_REGISTER_ACTIVITY, options.toBundle());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // The register branch checks intent for null itself, while the forgot-password branch
        // folds that check into its condition; either way a null result intent leaves the fields
        // unchanged.
        if (requestCode == RC_REGISTER_ACTIVITY) {
            if (intent != null && intent.getStringExtra("email") != null) {
                emailEditText.setText(intent.getStringExtra("email"));
            }
            if (intent != null && intent.getStringExtra("password") != null) {
                passwordEditText.setText(intent.getStringExtra("password"));
            }
        } else if (intent != null && requestCode == RC_FORGOT_PASSWORD) {
            if (intent.getStringExtra("email") != null) {
                emailEditText.setText(intent.getStringExtra("email"));
            }
            if (intent.getStringExtra("password") != null) {
                passwordEditText.setText(intent.getStringExtra("password"));
            }
        } else if (requestCode == RC_SIGN_IN_GOOGLE) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(intent);
            handleGoogleSignInResult(task);
        }
    }

    private void handleGoogleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            // getResult rethrows a sign-in failure as ApiException, which sends control to the
            // catch block below instead of the server call.
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            APIService apiService = RetrofitClient.getAPIService(getString(R.string.BASE_URL_SERVER));
            if (account == null) return;
            String idToken = account.getIdToken();
            Log.i(TAG, "handleSignInResult: id token received");
            // Send the ID token to the server for validation
            apiService.postGoogleLogin(idToken)
                    .enqueue(new Callback<ServerResponses>() {
                        @Override
                        public void onResponse(@NonNull Call<ServerResponses> call, @NonNull Response<ServerResponses> response) {
                            // The first line of each callback hides the loading bar and re-enables
                            // the button whatever the server answered.
                            findViewById(R.id.loading_bar).setVisibility(View.INVISIBLE);
                            loginButton.setEnabled(true);
                            // handling for when user have got an error
                            if (response.body() != null) {
                                Log.i(TAG, "onResponse: " + response.body());
                                switch (response.body().getResponseCode()) {
                                    case "err":
                                        showToastMessage(getString(R.string.something_went_wrong_str), 1500);
                                        break;
                                    case "true":
                                        UserDetails userDetails = response.body().getUserData();
                                        // For Google sign-in the saved email comes from the
                                        // server's user data, not from the email field, and
                                        // isGoogleSignIn is stored as true.
                                        saveUserDetails(userDetails.getEmail(),response.body().getResponse(),userDetails,true);
                                        Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                                        //When we called api and created user object and got a file and then we go to MainActivity, we should fill the objects with new file
                                        intent.putExtra("isApiCalled", true);
                                        startActivity(intent);
                                        finish();
                                        break;
                                    default:
                                        showToastMessage(getString(R.string.something_went_wrong2_str), 1500);
                                }
                            }
                            // Runs after the switch and replaces the unconditional enable above,
                            // so when the user stays on this screen the button again reflects
                            // whether both fields hold text.
                            loginButton.setEnabled(!(passwordEditText.getText() == null) && !(emailEditText.getText() == null) &&
                                    !passwordEditText.getText().toString().isEmpty() && !emailEditText.getText().toString().isEmpty());
                        }

                        @Override
                        public void onFailure(@NonNull Call<ServerResponses> call, @NonNull Throwable t) {
                            findViewById(R.id.loading_bar).setVisibility(View.INVISIBLE);
                            loginButton.setEnabled(!(passwordEditText.getText() == null) && !(emailEditText.getText() == null) &&
                                    !passwordEditText.getText().toString().isEmpty() && !emailEditText.getText().toString().isEmpty());
                            // A network-off check picks the toast: a connectivity hint for 1500
                            // ms, otherwise a generic error shown for 3000 ms.
                            if (ConnectionChangeReceiver.isNetworkOff()) {
                                showToastMessage(getString(R.string.check_your_network_conn_str), 1500);
                            } else {
                                showToastMessage(getString(R.string.something_went_wrong2_str), 3000);
                            }
                        }
                    });
        } catch (ApiException e) {
            // A cancelled sign-in needs no message
            if (e.getStatusCode() != GoogleSignInStatusCodes.SIGN_IN_CANCELLED)
                showToastMessage(getString(R.string.something_went_wrong2_str), 1500);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The fade skips the status bar, action bar container and navigation bar, so only the
        // screen content fades in during the enter transition.
        Fade fade = new Fade();
        fade.excludeTarget(android.R.id.statusBarBackground, true);
        fade.excludeTarget(getWindow().getDecorView().findViewById(R.id.action_bar_container), true);
        fade.excludeTarget(android.R.id.navigationBarBackground, true);
        getWindow().setEnterTransition(fade);
        if (mCCReceiver==null)
            mCCReceiver = new ConnectionChangeReceiver(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mCCReceiver!=null)
            mCCReceiver.registerNetworkCallback();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mCCReceiver!=null)
            mCCReceiver.unRegisterNetworkCallback();
    }

    public void onClickLogInButton(View view) {
        logIn();
    }

    private void logIn() {
        // The loading bar is shown and the button disabled before the request is sent, which
        // blocks a second submission while the call is pending.
        findViewById(R.id.loading_bar).setVisibility(View.VISIBLE);
        loginButton.setEnabled(false);
        APIService apiService = RetrofitClient.getAPIService(getString(R.string.BASE_URL_SERVER));
        HashMap<String, String> data = new HashMap<>();
        // Guard for null editable text: it shows a toast and restores the bar and button at once,
        // because no callback will run to do so.
        if (emailEditText.getText() == null || passwordEditText.getText() == null) {
            showToastMessage(getString(R.string.edit_texts_not_filled_str), 1500);
            findViewById(R.id.loading_bar).setVisibility(View.INVISIBLE);
            loginButton.setEnabled(true);
            return;
        }
        String emailText = emailEditText.getText().toString(), passwordText = passwordEditText.getText().toString();
        data.put("email", emailText);
        data.put("password", passwordText);
        // enqueue is asynchronous, so this method returns at once and the outcome is handled only
        // in onResponse or onFailure.
        apiService.postUserDataWithCredentials(data).
                enqueue(new Callback<ServerResponses>() {
                    @Override
                    public void onResponse(@NonNull Call<ServerResponses> call, @NonNull Response<ServerResponses> response) {
                        Log.i(TAG, "onResponse: " + response.body());
                        findViewById(R.id.loading_bar).setVisibility(View.INVISIBLE);
                        loginButton.setEnabled(true);
                        // handling for when user have got an error
                        if (response.body() != null) {
                            // Each server response code maps to one message; only "true" saves the
                            // user and leaves this screen, and an unknown code falls to the
                            // generic message.
                            switch (response.body().getResponseCode()) {
                                case "err":
                                    showToastMessage(getString(R.string.something_went_wrong_str), 1500);
                                    break;
                                case "falseEmail":
                                    showToastMessage(getString(R.string.user_is_not_exist_str), 1500);
                                    break;
                                case "falsePassword":
                                    showToastMessage(getString(R.string.wrong_password_str), 1500);
                                    break;
                                case "falseNotVerifyPhone":
                                    showToastMessage(getString(R.string.gsm_not_verified_str), 1500);
                                    break;
                                case "true":
                                    UserDetails userDetails = response.body().getUserData();
                                    // The server's token is stored, not the password, and logs in again as one
                                    saveUserDetails(data.get("email"),response.body().getResponse(),userDetails,false);
                                    Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                                    //When we called api and created user object and got a file and then we go to MainActivity, we should fill the objects with new file
                                    intent.putExtra("isApiCalled", true);
                                    startActivity(intent);
                                    finish();
                                    break;
                                default:
                                    showToastMessage(getString(R.string.something_went_wrong2_str), 1500);
                            }
                        }
                    }

                    @Override
                    public void onFailure(@NonNull Call<ServerResponses> call, @NonNull Throwable t) {
                        findViewById(R.id.loading_bar).setVisibility(View.INVISIBLE);
                        loginButton.setEnabled(true);
                        // Another throwaway receiver is used only to test the network state and is
                        // unregistered once the message is chosen.
                        ConnectionChangeReceiver cCReceiver = new ConnectionChangeReceiver(LoginActivity.this);
                        if (cCReceiver.isNetworkOff()) {
                            showToastMessage(getString(R.string.check_your_network_conn_str), 1500);
                        } else {
                            showToastMessage(getString(R.string.something_went_wrong2_str), 3000);
                        }
                        cCReceiver.unRegisterNetworkCallback();
                        Log.i(TAG, "onFailure: " + t.getMessage());
                    }
                });
    }

    /**
     * The password parameter is written under the "password" key exactly as received, so both
     * callers decide what is stored there.
     */
    private void saveUserDetails(String email,String password,UserDetails userDetails,boolean isGoogleSignIn){
        //Write user object to file
        FileOrganizer.writeFile(getFilesDir() + "/" + getString(R.string.app_user_info_object_file_name), userDetails);
        JSONObject userData = new JSONObject();
        try {
            userData.put("email", email);
            userData.put("password", password);
            userData.put("isGoogleSignIn",isGoogleSignIn);
            // The default account fields are filled from the active index and current account, so
            // later screens can start from them without another server call.
            userData.put("defAccIndex", userDetails.getActiveAccount());
            //Fill object with default values
            userData.put("defAcc", userDetails.getCurrentAccount().getId());
            // A current account without a company stores an empty name instead of null, so the key
            // is always present in the JSON.
            userData.put("defAccName", userDetails.getCurrentAccount().getCompany() != null ? userDetails.getCurrentAccount().getCompany().getCompanyName() : "");
            FileOrganizer.writeFile(getFilesDir() + "/" + getString(R.string.app_user_credentials_info_file_name), userData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void onClickForgotPassword(View view) {
        Intent intent = new Intent(this, ForgotPasswordActivity.class);
        // Only a non-empty email is forwarded, so the forgot-password screen gets no "email" extra
        // when the field is blank.
        if(emailEditText.getText()!=null && !emailEditText.getText().toString().isEmpty())
            intent.putExtra("email",emailEditText.getText().toString());
        ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(this);
        startActivityForResult(intent, RC_FORGOT_PASSWORD,options.toBundle());
    }

    public void onClickGoogleSignIn(View view) {
        googleLogin();
    }

    public void showToastMessage(String message,int duration) {
        // The toast is a view added into the login layout rather than a system toast, so it
        // appears only on this screen and is drawn over its content.
        RelativeLayout relativeLayout = findViewById(R.id.LOGIN_RELATIVE_LAYOUT);
        TextView text = (TextView) getLayoutInflater().inflate(R.layout.boo_custom_toast, relativeLayout, false);
        text.setText(message);
        relativeLayout.addView(text);
        AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
        AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
        fadeIn.setDuration(1200);
        fadeIn.setFillAfter(true);
        fadeOut.setDuration(1200);
        fadeOut.setFillAfter(true);
        // fadeIn has no start offset of its own, so the delay is just duration; with 1500 the
        // label fades in over 1200 ms, stays 1500 ms, then fades out over 1200 ms, about 3900 ms
        // in all.
        fadeOut.setStartOffset(fadeIn.getStartOffset() + duration);
        fadeIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                text.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The fade-out is attached only when the fade-in ends, chaining the two animations
                // on the same label.
                text.setAnimation(fadeOut);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Removing the label once it has faded keeps finished toasts from piling up in the
                // layout.
                relativeLayout.removeView(text);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        text.startAnimation(fadeIn);
    }
}
