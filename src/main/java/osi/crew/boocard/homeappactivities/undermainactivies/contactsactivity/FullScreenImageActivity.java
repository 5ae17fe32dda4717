package osi.crew.boocard.homeappactivities.undermainactivies.contactsactivity;

import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.transition.Transition;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.zolad.zoominimageview.ZoomInImageView;

import java.io.File;

import osi.crew.boocard.R;
import osi.crew.boocard.homeappactivities.undermainactivies.contactsactivity.contact.Contact;
import osi.crew.boocard.serverconnection.taskrunner.TaskRunner;

//This is the activity where the users profile image, the one which is an contact, will be shown fullscreen.
public class FullScreenImageActivity extends AppCompatActivity {

    /**
     * ---To load contact image------
     * If a cached image file of the contact exists, open it.
     * else, download the image from url.
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_screen_image);
        ZoomInImageView imageView = findViewById(R.id.iv_fullScreen);
        CardView cardView = findViewById(R.id.cv_fullScreen);
        // A one-element array so the listener can change it. It starts true for the enter
        // transition and is flipped at each transition end, so it is false during the return.
        final boolean[] enterFlag = {true};
        getWindow().getSharedElementEnterTransition().addListener(new Transition.TransitionListener() {
            @Override
            public void onTransitionStart(Transition transition) {
                //On the return transition, the radius calculation starts with an offset of 400.
                long finalTime = enterFlag[0] ? 0 : 400;
                // Runs for 400 ms with a tick every 25 ms, giving roughly 16 radius updates.
                new CountDownTimer(400, 25) {

                    public void onTick(long millisUntilFinished) {
                        //The corner radius of the card view follows the remaining time of the timer.
                        float filletRadius = Math.abs(Math.min((finalTime - millisUntilFinished) * 2, 800));
                        cardView.setRadius(filletRadius);
                        //Keep the scale of the image in sync with the card view.
                        imageView.setScaleX(cardView.getScaleX());
                        imageView.setScaleY(cardView.getScaleY());
                    }

                    public void onFinish() {
                        // Only the return resets the radius to 0 at the end. On enter the last
                        // tick leaves a small radius.
                        if (!enterFlag[0])
                            cardView.setRadius(0f);

                    }
                }.start();
            }

            @Override
            public void onTransitionEnd(Transition transition) {
                // The same listener serves both transitions, so flipping the flag here makes the
                // next start count as the return.
                enterFlag[0] = !enterFlag[0];

            }

            @Override
            public void onTransitionCancel(Transition transition) {

            }

            @Override
            public void onTransitionPause(Transition transition) {

            }

            @Override
            public void onTransitionResume(Transition transition) {

            }
        });
        // Callers must pass a Serializable Contact under "contact", since it is used without a
        // null check.
        Contact contact = (Contact) getIntent().getSerializableExtra("contact");

        //Check if contact has an file in files, else get url and download.
        TaskRunner taskRunner = new TaskRunner();
        File imageFile = new File(getFilesDir(), contact.getId() + ".jpeg");
        if (imageFile.exists()) {
            imageView.setImageURI(Uri.fromFile(imageFile));
        } else if (contact.getProfileImageUrl() != null) {
            //Download image.
            taskRunner.executeAsync(new TaskRunner.DownloadImage(contact.getProfileImageUrl(), null), bitmap -> {
                if (bitmap != null) {
                    imageView.setImageBitmap(bitmap);
                    if (imageView.getDrawable() != null) {
                        //Cache the image in the files dir.
                        taskRunner.executeAsync(new TaskRunner.SaveBitmap(bitmap, imageFile, 100),
                                saved -> {
                                });
                    }
                }
            });
        }
        // This runs right after the download starts. The placeholder therefore shows while the
        // download is pending and is replaced when a bitmap arrives. It also covers a cached file
        // that fails to decode.
        if (imageView.getDrawable() == null)
            imageView.setImageResource(R.drawable.ic_contact_profile_image);
    }

    public void onClickCancelIcon(View view) {
        this.setResult(RESULT_OK);
        // Both exits set RESULT_OK and finish after the transition, so the return transition the
        // timer listener expects actually runs.
        supportFinishAfterTransition();
    }

    @Override
    public void onBackPressed() {
        this.setResult(RESULT_OK);
        supportFinishAfterTransition();
    }
}
