/*
 * Shows the current account's id and a QR code for a link made of a URL resource followed by that
 * id. It offers sharing the link through WhatsApp, Messenger or SMS, and copying the id. The view
 * lookup and the first account load are posted to run after view creation. notifyAccountChanged
 * stores the id that every share and copy action reads. The host activity is captured on attach
 * and used for toast messages.
 */
package osi.crew.boocard.homeappactivities.undermainactivies.myqractivity;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import osi.crew.boocard.R;
import osi.crew.boocard.homeappactivities.MainActivity;
import osi.crew.boocard.serverconnection.taskrunner.TaskRunner;

public class MyQRFragment extends Fragment {
    private String myId;
    private String urlBoo;
    private TextView myIdTv;
    private ImageView qrImage;

    // Caller activity
    MainActivity callerActivity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof MainActivity) {
            // The reference is set only when the host is a MainActivity. It stays null otherwise,
            // and the toast calls below go through it.
            callerActivity = (MainActivity) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_my_q_r, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The URL prefix is read before the post so it is ready when notifyAccountChanged builds
        // the link.
        urlBoo = getString(R.string.boocard_with_get_id_url);
        // With a delay of 0, the lookup and first load still run on a later pass of the main loop.
        // Until then myIdTv and qrImage are null, so notifyAccountChanged must not be called
        // before it.
        new Handler().postDelayed(()-> {
            this.myIdTv = view.findViewById(R.id.my_id_tv);
            this.qrImage = view.findViewById(R.id.my_qr_code_iv);
            notifyAccountChanged();

            view.findViewById(R.id.shareQRViaWhatsapp)
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            onClickShareWhatsapp();
                        }
                    });
            view.findViewById(R.id.shareQRViaMessenger)
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            onClickShareMessenger();
                        }
                    });
            view.findViewById(R.id.shareQRViaSms)
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            onClickShareSms();
                        }
                    });
            view.findViewById(R.id.copyCode)
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            onClickCopyId();
                        }
                    });
        }, 0);
    }

    public void onClickShareWhatsapp() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        // The link is the prefix with the id appended directly, with no separator.
        intent.putExtra(Intent.EXTRA_TEXT, urlBoo + myId);
        intent.setType("text/plain");
        intent.setPackage("com.whatsapp");

        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            callerActivity.showMainActivityToastMessage(getString(R.string.install_wp_str), 3000);
            Uri uri = Uri.parse("market://details?id=com.whatsapp");
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        }
    }
    public void onClickShareMessenger() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, urlBoo + myId);
        intent.setType("text/plain");
        intent.setPackage("com.facebook.orca");

        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            callerActivity.showMainActivityToastMessage(getString(R.string.install_messenger_str), 3000);
            Uri uri = Uri.parse("market://details?id=com.facebook.orca");
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        }
    }
    public void onClickShareSms() {
        Intent smsIntent = new Intent(Intent.ACTION_SENDTO);
        // An smsto: Uri with no number lets the user pick the recipient. The body holds a labelled
        // id, then a newline, then the same link used by the other shares.
        smsIntent.setData(Uri.parse("smsto:"));
        smsIntent.putExtra("sms_body",
                getString(R.string.my_boo_id_str) + myId + "\n" + urlBoo + myId);
        startActivity(smsIntent);
    }
    public void onClickCopyId() {
        // When the fragment is not attached to an activity, there is no clipboard service to
        // reach.
        if (getActivity() == null) return;

        ClipboardManager clipboard = (ClipboardManager)
                getActivity().getSystemService(Context.CLIPBOARD_SERVICE);

        // Only the bare id is copied, not the link.
        ClipData clip = ClipData.newPlainText("text", myId);
        clipboard.setPrimaryClip(clip);

        callerActivity.showMainActivityToastMessage(getString(R.string.id_coppied_str), 3000);
    }
    public void notifyAccountChanged() {
        // With no context the fragment is detached, so the views and the QR task are skipped.
        if (getContext() == null) return;

        // The id comes from the account of MainActivity's static current user. Calling this again
        // after an account switch refreshes the text and the QR code.
        this.myId = MainActivity.CURRENT_USER.getCurrentAccount().getId();
        myIdTv.setText(myId);

        TaskRunner executor = new TaskRunner();
        // The QR bitmap for the full link is built asynchronously, and the callback places it in
        // the image view.
        executor.executeAsync(new TaskRunner.QrBitmap(this.getContext(), urlBoo + myId),
                (dataBitmap) -> {
                    qrImage.setImageBitmap(dataBitmap);
                });
    }
}
