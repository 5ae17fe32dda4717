/*
 * Decides where the app goes after the splash screen. onCreate reads the stored credentials file
 * and sets shouldLogin for a saved password login; onStart then tries a silent Google sign-in, so
 * shouldLogin is already known when the sign-in result arrives. A successful sign-in sends the
 * Google ID token to the server through Retrofit, and an answer of true saves the user details and
 * opens MainActivity. A failed sign-in, any other answer or an empty body falls to
 * finishSplashScreen, which opens MainActivity or LoginActivity by shouldLogin. A network failure
 * first shows an in-layout message and finishes 3000 ms later.
 */
package osi.crew.boocard.loginregisteractivities;

import android.app.ActivityOptions;
import android.content.Intent;
import android.os.Bundle;
import android.transition.Fade;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityOptionsCompat;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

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

public class SplashActivity extends AppCompatActivity {

    private static final String TAG = "SplashActivity";
    /**
     * Set only in onCreate, and true only for credentials from a password login;
     * finishSplashScreen reads it to pick MainActivity over LoginActivity.
     */
    private boolean shouldLogin = false;
    /**
     * Its network callback is unregistered in onStop and registered again in onRestart, while the
     * static isNetworkOff check in onFailure picks which message text to show.
     */
    private ConnectionChangeReceiver mCCReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

            setContentView(R.layout.activity_splash);

            mCCReceiver = new ConnectionChangeReceiver(this, null, null);

            // Stored credentials from a password login let the user go straight to the main screen
            JSONObject credentials = FileOrganizer.readJsonObject(getFilesDir() + "/" + getString(R.string.app_user_credentials_info_file_name));

            // When no credentials file can be read, shouldLogin stays false and the splash ends on
            // the login screen.
            if (credentials != null) {

                try {
                    if (credentials.has("password")) {
                        // getBoolean throws when isGoogleSignIn is absent or not a boolean, and
                        // the catch below then leaves shouldLogin false. Credentials written by
                        // saveUserDetails carry isGoogleSignIn true, so Google users skip this
                        // branch and go through the silent sign-in instead.
                        if (!credentials.getBoolean("isGoogleSignIn")) {
                            shouldLogin = true;
                        }

                    }
                } catch (JSONException ignored) {
                }
            }
        }

    private void finishSplashScreen(){
        ActivityOptionsCompat activityOptionsCompat;
        Intent intent;
        ImageView imageView = findViewById(R.id.splash_boo_logo_white);

        if (shouldLogin){

            activityOptionsCompat = ActivityOptionsCompat.makeBasic();
            intent = new Intent(SplashActivity.this, MainActivity.class);

            startActivity(intent, activityOptionsCompat.toBundle());

        }else {

            // Shares the splash logo with LoginActivity under the transition name
            // login_boo_logo_dark; the target view there must carry that same name for the logo to
            // animate across.
            ActivityOptions activityOptions = ActivityOptions.makeSceneTransitionAnimation(SplashActivity.this, imageView, "login_boo_logo_dark");
            intent = new Intent(SplashActivity.this, LoginActivity.class);

            startActivity(intent, activityOptions.toBundle());
        }

        // Finishing after the transition, rather than with finish(), lets the shared-element and
        // enter animations play before this activity goes away.
        supportFinishAfterTransition();
    }

    private void signInSilently(){

        // Requests an ID token bound to the server client ID, plus the email, so that
        // handleSignInResult has a token to post to the backend.
        GoogleSignInClient googleSignInClient = GoogleSignIn.getClient(this,
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestIdToken(getString(R.string.google_sign_in_server_client_id))
                        .requestEmail().build());

        Task<GoogleSignInAccount> task = googleSignInClient.silentSignIn();
        task.addOnCompleteListener(this, new OnCompleteListener<GoogleSignInAccount>() {
            @Override
            public void onComplete(@NonNull Task<GoogleSignInAccount> task) {
                if (task.isSuccessful()) {
                    // The signed in account is stored in the task's result.
                    handleSignInResult(task);

                } else {
                    // Not signed in with Google; continue to the next screen.
                    finishSplashScreen();

                }
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Because this runs in onStart, the silent sign-in and any server call repeat each time
        // the activity returns to the foreground.
        signInSilently();

        // Keep the system bars out of the enter fade
        Fade fade = new Fade();
        View decor = getWindow().getDecorView();
        fade.excludeTarget(android.R.id.statusBarBackground, true);
        fade.excludeTarget(decor.findViewById(R.id.action_bar_container), true);
        fade.excludeTarget(android.R.id.navigationBarBackground, true);

        getWindow().setEnterTransition(fade);

    }

    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            // getResult rethrows a failed sign-in as ApiException, which the catch at the bottom
            // logs.
            GoogleSignInAccount acc = completedTask.getResult(ApiException.class);


            APIService apiService = RetrofitClient.getAPIService(getString(R.string.BASE_URL_SERVER));

            if (acc != null) {

                String idToken = acc.getIdToken();

                Log.i(TAG, "handleSignInResult: id token received");


                retrofit2.Call<ServerResponses> serverResponsesCall = apiService.postGoogleLogin(idToken);
                // enqueue runs the call off the main thread, and Retrofit on Android delivers
                // onResponse and onFailure back on the main thread, so starting activities and
                // touching views inside them is allowed.
                serverResponsesCall.enqueue(new Callback<ServerResponses>() {
                    @Override
                    public void onResponse(Call<ServerResponses> call, retrofit2.Response<ServerResponses> response) {
                        if (response.body() != null) {
                            Log.i(TAG, "onResponse: " + response.body());
                            // The code is compared as a string, so only the exact text true logs
                            // the user in.
                            switch (response.body().getResponseCode()) {


                                case "true":

                                    UserDetails userDetails = response.body().getUserData();

                                    // The server's response text is what gets stored in the
                                    // password slot of the credentials file.
                                    saveUserDetails(userDetails.getEmail(), response.body().getResponse(), userDetails);

                                    Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                                    // Only this path passes isApiCalled; the shouldLogin path in
                                    // finishSplashScreen opens MainActivity with no extras.
                                    intent.putExtra("isApiCalled", true);

                                    final ActivityOptionsCompat activityOptionsCompat = ActivityOptionsCompat.makeBasic();

                                    startActivity(intent, activityOptionsCompat.toBundle());

                                    supportFinishAfterTransition();

                                    break;

                                // Rejected credentials and any other answer end the splash
                                // screen.
                                default:
                                    finishSplashScreen();
                                    break;
                            }
                        } else {
                            finishSplashScreen();
                        }
                    }

                    @Override
                    public void onFailure(Call<ServerResponses> call, Throwable t) {
                        // The message stays 1500 ms when the network is off and 3000 ms otherwise.
                        // finishSplashScreen runs once it has been seen.
                        if (ConnectionChangeReceiver.isNetworkOff()) {
                            showToastMessage(getString(R.string.check_your_network_conn_str), 1500);
                        } else {
                            showToastMessage(getString(R.string.something_went_wrong2_str), 3000);
                        }
                        // Posting on the logo view runs finishSplashScreen on the main thread 3000
                        // ms later, whatever duration was passed to showToastMessage above.
                        findViewById(R.id.splash_boo_logo_white).postDelayed(SplashActivity.this::finishSplashScreen, 3000);

                    }

                });
            }

        } catch (ApiException e) {
            // The ApiException status code indicates the detailed failure reason.
            Log.w(TAG, "signInResult:failed code=" + e);
        }

    }

    /**
     * Writes the user object to one file and a credentials JSON to another. getCurrentAccount()
     * must be non-null, since its id is read without a check; on a JSONException the trace is
     * printed and the credentials file is not written.
     */
    private void saveUserDetails(String email, String password, UserDetails userDetails) {

        FileOrganizer.writeFile(getFilesDir() + "/" + getString(R.string.app_user_info_object_file_name), userDetails);

        try {
            JSONObject accountInfo = new JSONObject();
            accountInfo.put("email", email);
            accountInfo.put("password", password);
            accountInfo.put("isGoogleSignIn", true);
            accountInfo.put("defAccIndex", userDetails.getActiveAccount());
            accountInfo.put("defAcc", userDetails.getCurrentAccount().getId());
            // defAccName falls back to an empty string when the current account has no company.
            accountInfo.put("defAccName", userDetails.getCurrentAccount().getCompany() != null ? userDetails.getCurrentAccount().getCompany().getCompanyName() : "");

            FileOrganizer.writeFile(getFilesDir() + "/" + getString(R.string.app_user_credentials_info_file_name), accountInfo);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Together with onRestart, this keeps the network callback active only while the activity
        // is visible.
        if (mCCReceiver != null)
            mCCReceiver.unRegisterNetworkCallback();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (mCCReceiver != null)
            mCCReceiver.registerNetworkCallback();
    }

    /**
     * Shows a toast-like TextView inside the splash layout. It fades in over 1200 ms, stays for
     * duration ms, fades out over 1200 ms and then removes itself.
     */
    public void showToastMessage(String toastMessage, int duration) {

        ConstraintLayout splashCl = findViewById(R.id.splash_container);

        final TextView viewToAdd = (TextView) getLayoutInflater().inflate(R.layout.boo_custom_toast, splashCl, false);

        viewToAdd.setText(toastMessage);
        splashCl.addView(viewToAdd);
        AlphaAnimation animFadeIn = new AlphaAnimation(0.0f, 1.0f);
        AlphaAnimation animFadeOut = new AlphaAnimation(1.0f, 0.0f);
        animFadeIn.setDuration(1200);
        animFadeOut.setDuration(1200);
        // fillAfter keeps the final alpha, so the view does not snap back to full opacity between
        // or after the two fades.
        animFadeIn.setFillAfter(true);
        animFadeOut.setFillAfter(true);
        // A fresh animation has a start offset of 0, so the fade-out waits exactly duration. For
        // example, 1500 gives 1200 ms in, a 1500 ms hold and 1200 ms out.
        animFadeOut.setStartOffset(animFadeIn.getStartOffset() + duration);

        animFadeIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                viewToAdd.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The fade-out is attached only once the fade-in ends, which chains the two
                // animations without an AnimationSet.
                viewToAdd.setAnimation(animFadeOut);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        animFadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Removing the view at the end keeps repeated messages from piling up in the
                // container.
                splashCl.removeView(viewToAdd);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        viewToAdd.startAnimation(animFadeIn);
    }
}
