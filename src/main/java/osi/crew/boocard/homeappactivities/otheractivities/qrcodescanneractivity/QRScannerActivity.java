package osi.crew.boocard.homeappactivities.otheractivities.qrcodescanneractivity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.budiyev.android.codescanner.CodeScanner;
import com.budiyev.android.codescanner.CodeScannerView;
import com.budiyev.android.codescanner.DecodeCallback;
import com.google.zxing.Result;

import osi.crew.boocard.R;
import osi.crew.boocard.homeappactivities.MainActivity;
import osi.crew.boocard.homeappactivities.undermainactivies.contactsactivity.contact.Contact;
import osi.crew.boocard.models.ServerResponses;
import osi.crew.boocard.serverconnection.RetrofitClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class QRScannerActivity extends AppCompatActivity {
    private static final String TAG = "QRScannerActivity";
    public static final int RESULT_ALREADY_ADDED = 1322;
    private CodeScanner codeScanner;
    private final int CAMERA_REQUEST_CODE = 101;
    private CodeScannerView codeScannerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate: ");
        setContentView(R.layout.activity_q_r_scanner);

        codeScannerView = findViewById(R.id.scanner_view);
        codeScanner = new CodeScanner(this, codeScannerView);

        if (verifyPermission()) {
            codeScanner.startPreview();
        }

        // A tap re-checks the permission, which asks for it again if it is still missing, and
        // restarts the preview once it is granted.
        codeScannerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (verifyPermission()) {
                    codeScanner.startPreview();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(TAG, "onResume: ");
    }

    @Override
    protected void onPause() {
        // The camera is released before super.onPause so it is freed while the activity is hidden.
        // onResume does not restart the preview, so after returning the user taps the view to scan
        // again.
        codeScanner.releaseResources();
        super.onPause();
    }

    private boolean verifyPermission() {
        // Check if the Camera permission is already available.
        if (ContextCompat.checkSelfPermission(getApplicationContext(),
                Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 0);
            return false;
        } else {
            // Permission has already been granted
            // Set a Callback when the code is decoded
            codeScanner.setDecodeCallback(new DecodeCallback() {
                @Override
                public void onDecoded(@NonNull final Result result) {
                    /*
                    runOnUiThread used to make sure all the
                    processes would work on the main thread
                    */
                    QRScannerActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Keeps only the last 10 characters of the decoded text, so any prefix
                            // before the id is dropped; a 14 character text keeps characters 5 to
                            // 14. Text shorter than 10 is kept whole and then rejected below.
                            final String idFetchedFromQRCode = result.getText().length() >= 10
                                    ? result.getText().substring(result.getText().length() - 10)
                                    : result.getText();

                            if (idFetchedFromQRCode.length() == 10) {
                                /*
                                If the current read id has equal length with the user id
                                then it will be processed
                                */

                                // Add the requested user to the server.
                                RetrofitClient.getAPIService(getString(R.string.BASE_URL_SERVER)).booContactAdd(
                                        MainActivity.CURRENT_USER.getAccounts().get(MainActivity.CURRENT_USER.getActiveAccount()).getId(),
                                        idFetchedFromQRCode,
                                        null,
                                        null,
                                        null).enqueue(new Callback<ServerResponses>() {
                                    @Override
                                    public void onResponse(@Nullable Call<ServerResponses> call, @Nullable Response<ServerResponses> response) {
                                        Log.i(TAG, "onResponse: " + response.body());
                                        // A null body ends the handler with no toast and no
                                        // preview restart.
                                        if (response.body() != null) {
                                            Contact resultContact = response.body().getContact();
                                            Intent i;

                                            // The server reports the outcome as the strings
                                            // "true", "false" or "neutral"; any other value falls
                                            // to the default branch.
                                            switch (response.body().getResponseCode()) {
                                                case "true":
                                                    /*
                                                    If the Contact has added successfully then this part will
                                                    be processed.
                                                    */
                                                    MainActivity.CURRENT_USER.getCurrentAccount().addContacts(resultContact);
                                                    // The the contact added successfully then pass the contact's name to caller
                                                    // activity to notify the user on the resulted activity as a Toast.
                                                    i = new Intent();
                                                    // The caller reads the name under "contactName" to
                                                    // show its own message.
                                                    i.putExtra("contactName", resultContact.getName());
                                                    setResult(RESULT_OK, i);
                                                    finish();
                                                    break;

                                                case "false":
                                                    /*
                                                     Toast will show up when no user found with the given id
                                                     and the camera preview will be restarted to continue reading
                                                     ids
                                                     */
                                                    showQRScannerActivityToastMessage("\"" + result.getText() + "\" " + getString(R.string.user_id_not_found_str), 3000);
                                                    // The preview is restarted so another code can be
                                                    // scanned without leaving the screen.
                                                    codeScanner.startPreview();
                                                    break;

                                                case "neutral":
                                                    /*
                                                    When the requested contact is already in the user's contact list then
                                                    the contact's name is passed back to the caller activity
                                                     */
                                                    i = new Intent();
                                                    i.putExtra("contactName", resultContact.getName());
                                                    // RESULT_ALREADY_ADDED is 1322, which keeps it apart
                                                    // from RESULT_OK and RESULT_CANCELED so the caller
                                                    // can tell an existing contact from a new one.
                                                    setResult(RESULT_ALREADY_ADDED, i);
                                                    finish();
                                                    break;

                                                default:
                                                    /*
                                                    When one of the above code hasn't been called then toast a false Toast
                                                     */
                                                    showQRScannerActivityToastMessage(getString(R.string.user_could_not_added_str), 3000);
                                                    codeScanner.startPreview();
                                                    break;
                                            }
                                        }
                                    }

                                    @Override
                                    public void onFailure(@Nullable Call<ServerResponses> call, @Nullable Throwable t) {
                                        // A network or parsing failure shows a shorter message and
                                        // resumes scanning.
                                        showQRScannerActivityToastMessage(getString(R.string.server_issue_user_could_not_added_str), 2000);
                                        codeScanner.startPreview();
                                    }
                                });

                            } else {
                                /*
                                If this branch is called then it means the QR code
                                doesn't have a valid id, so a message will tell the user
                                that the just read QR code is not a valid id
                                */
                                showQRScannerActivityToastMessage(idFetchedFromQRCode + "\n" + getString(R.string.is_not_a_boo_id_str), 3000);
                                codeScanner.startPreview();

                            }
                        }
                    });
                }
            });
            return true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the camera is requested, so only the first result is read. An empty array, as from
        // a cancelled request, counts as denied.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Now that the permission is granted, verifyPermission sets the decode callback.
            if (verifyPermission()) codeScanner.startPreview();
        } else {
            showQRScannerActivityToastMessage(getString(R.string.camera_permission_issue_str), 3000);
        }
    }

    /**
     * Shows a fading message inside the scanner layout. Each call adds its own view, so several
     * messages can be on screen at once.
     */
    public void showQRScannerActivityToastMessage(String message, int msTime) {
        final RelativeLayout qrRl = findViewById(R.id.QR_SCANNER_RELATIVE_LAYOUT);
        // Inflated without attaching so the layout parameters of qrRl apply; the view is added by
        // hand on the next lines.
        final TextView toast = (TextView) getLayoutInflater().inflate(R.layout.boo_custom_toast, qrRl, false);
        toast.setText(message);
        qrRl.addView(toast);

        final AlphaAnimation alphaAnimIn = new AlphaAnimation(0, 1);
        final AlphaAnimation alphaAnimOut = new AlphaAnimation(1, 0);

        /*
        For the alpha animations their setFillAfter method needs to be set to true
        also the outgoing Animation's setStartOffset method should be set
        to the start offset of the incoming one + the display time
        */
        alphaAnimIn.setDuration(1200);
        alphaAnimOut.setDuration(1200);

        // Fill after keeps the final alpha. Without it the message would jump back to full opacity
        // when each fade ends.
        alphaAnimIn.setFillAfter(true);
        alphaAnimOut.setFillAfter(true);

        // The fade out waits msTime after it is set; with msTime 3000 the message fades in for
        // 1200 ms, holds about 3000 ms, then fades out for 1200 ms.
        alphaAnimOut.setStartOffset(alphaAnimIn.getStartOffset() + msTime);

        alphaAnimIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                toast.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The fade out is only attached once the fade in has ended, so the two never
                // overlap.
                toast.setAnimation(alphaAnimOut);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        alphaAnimOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The view is removed after fading out so finished messages do not pile up in the
                // layout.
                qrRl.removeView(toast);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        toast.startAnimation(alphaAnimIn);
    }
}
