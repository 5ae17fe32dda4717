/*
 * Builds the app menu as a list: onViewCreated fills a shared list of MenuContentModel entries,
 * and an inner ArrayAdapter renders them. Each entry has an icon rasterized from a drawable, a
 * label and the fragment it opens. Tapping an entry hands its fragment and label to the parent
 * MenuContainerFragment. The one entry without a fragment instead signs out of Google, deletes two
 * stored user files, clears MainActivity.CURRENT_USER and switches to LoginActivity. The fragment
 * must be a child of a MenuContainerFragment inside a MainActivity, because both are cast without
 * checks.
 */
package osi.crew.boocard.homeappactivities.otheractivities.menuactivity.frg_menu;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.io.File;
import java.util.ArrayList;

import osi.crew.boocard.R;
import osi.crew.boocard.homeappactivities.MainActivity;
import osi.crew.boocard.homeappactivities.otheractivities.menuactivity.MenuContainerFragment;
import osi.crew.boocard.homeappactivities.otheractivities.menuactivity.follownotificationlist.FollowerNotificationFragment;
import osi.crew.boocard.homeappactivities.otheractivities.menuactivity.frg_notificationsettings.NotificationSettingsFragment;
import osi.crew.boocard.homeappactivities.otheractivities.menuactivity.frg_webview.WebViewFragment;
import osi.crew.boocard.homeappactivities.otheractivities.menuactivity.usersettings.UserSettingsFragment;
import osi.crew.boocard.loginregisteractivities.LoginActivity;

public class MenuFragment extends Fragment
{
    /**
     * The adapter is given this same list instance, so what init adds and onDestroyView clears is
     * exactly what the ListView shows.
     */
    private final ArrayList<MenuContentModel> contents = new ArrayList<>();

    @Override
    public void onAttach(@NonNull Context context)
    {
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_menu, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // The parent must be a MenuContainerFragment, or this cast throws; the adapter keeps the
        // reference and calls it on every tap of an entry with a fragment.
        final MenuContainerFragment mcf = (MenuContainerFragment) getParentFragment();
        final ListView listView = view.findViewById(R.id.list);
        // Fills the shared list before the adapter wraps it. onDestroyView empties it again, so each
        // new view starts from the ten entries below instead of appending a second copy.
        init();

        // this is configuring ListView
        if(getContext() != null) listView.setAdapter(new MyListViewAdapter(getContext(),
                R.layout.fragment_menu_item , contents, mcf));
    }

    /**
     * Adds the ten entries in display order, so the order of these calls is the order of the rows.
     * Each target fragment is created once per view here, and every tap on that row reuses the
     * same instance. The exit entry comes last with a null fragment, which drives both its styling
     * and its sign-out behavior in the adapter.
     */
    private void init()
    {
        contents.add(new MenuContentModel(getBitmap(R.drawable.ic_notification_icon),
                getString(R.string.notifs_str), new NotificationSettingsFragment()));
        contents.add(new MenuContentModel(getBitmap(R.drawable.ic_notification_icon),
                getString(R.string.follow_requests_str), new FollowerNotificationFragment(true)));
        // The web entries each load the URL string resource that matches their label resource.
        contents.add(new MenuContentModel(getBitmap(R.drawable.ic_boopara_action_icon),
                getString(R.string.what_is_boo_card_str),
                new WebViewFragment(getString(R.string.what_is_boo_card_url))));
        contents.add(new MenuContentModel(getBitmap(R.drawable.ic_gift_icon),
                getString(R.string.what_is_boo_gift_str),
                new WebViewFragment(getString(R.string.what_is_boo_gift_url))));
        contents.add(new MenuContentModel(getBitmap(R.drawable.ic_point_gaining_logo),
                getString(R.string.point_gain_str),
                new WebViewFragment(getString(R.string.point_gain_url))));
        contents.add(new MenuContentModel(getBitmap(R.drawable.ic_license_agreement_icon),
                getString(R.string.user_agreement_str),
                new WebViewFragment(getString(R.string.user_agreement_url))));
        contents.add(new MenuContentModel(getBitmap(R.drawable.ic_privacy_policy_icon),
                getString(R.string.privacy_policy_str),
                new WebViewFragment(getString(R.string.privacy_policy_url))));
        contents.add(new MenuContentModel(getBitmap(R.drawable.ic_questionmark_icon),
                getString(R.string.faq_str),
                new WebViewFragment(getString(R.string.faq_url))));
        contents.add(new MenuContentModel(getBitmap(R.drawable.ic_baseline_settings_24),
                getString(R.string.user_settings_str),
                new UserSettingsFragment()));
        contents.add(new MenuContentModel(getBitmap(R.drawable.ic_baseline_exit_to_app_24),
                getString(R.string.exit_str), null));
    }

    /**
     * Draws a drawable resource (vector or bitmap) onto a new ARGB_8888 bitmap at the drawable's
     * intrinsic size, so the model can hold a plain Bitmap. It returns null when the fragment has
     * no activity or the resource gives no drawable, and the row then shows no icon.
     * Bitmap.createBitmap throws for a width or height of zero or less, so each drawable used here
     * needs a positive intrinsic size.
     */
    private Bitmap getBitmap(int res)
    {
        if(getActivity() == null) return null;
        Drawable drawable = ContextCompat.getDrawable(getActivity().getApplicationContext(), res);
        if(drawable != null)
        {
            final Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
                    drawable.getIntrinsicHeight(),
                    Bitmap.Config.ARGB_8888);
            final Canvas canvas = new Canvas(bitmap);
            // A drawable's bounds start empty, so without this call draw would paint nothing. Here
            // they are set to the whole canvas, for example 0,0,24,24 for a 24 by 24 icon.
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
            return bitmap;
        }
        else return null;
    }

    @Override
    public void onDestroyView()
    {
        // Empties the shared list when the view goes away, so it stays in step with the adapter
        // that wrapped it.
        contents.clear();
        super.onDestroyView();
    }

    // Adapter for the menu entries; the entry without a fragment signs the user out
    class MyListViewAdapter extends ArrayAdapter<MenuContentModel>
    {
        /**
         * The host context; the click handler casts it to MainActivity and uses it for sign-out,
         * file paths and starting LoginActivity.
         */
        final Context context;

        /**
         * Layout resource for each row; it must contain the content, item_image and go_image
         * views.
         */
        private final int res;
        private final MenuContainerFragment mcf;

        public MyListViewAdapter(@NonNull Context context, int resource,
                                 @NonNull ArrayList<MenuContentModel> objects, MenuContainerFragment mcf)
        {
            super(context, resource, objects);
            this.context = context;
            this.res = resource;
            this.mcf = mcf;
        }

        /**
         * Reuses convertView when the ListView passes a recycled row, otherwise inflates a new
         * one. A recycled row keeps its old color, arrow visibility and listener, so every branch
         * below resets them for the current item. For example, a row that last showed the red exit
         * entry with its arrow hidden, when rebound to the notifications entry, turns dark and
         * shows the arrow again.
         */
        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent)
        {
            final LayoutInflater inflater;
            View nv = convertView;
            inflater = LayoutInflater.from(context);

            if(convertView == null) nv = inflater.inflate(res, parent, false);
            TextView textView = nv.findViewById(R.id.content);
            MenuContentModel item = getItem(position);
            textView.setText(item.getContent());
            // A null fragment marks the exit row: red text and no forward arrow, since it opens no
            // screen.
            if (item.getFragment() == null)
            {
                textView.setTextColor(Color.RED);
                nv.findViewById(R.id.go_image).setVisibility(View.INVISIBLE);
            }
            else
            {
                textView.setTextColor(context.getColor(R.color.boo_text_dark));
                nv.findViewById(R.id.go_image).setVisibility(View.VISIBLE);
            }
            ImageView imageView = nv.findViewById(R.id.item_image);
            imageView.setImageBitmap(item.getBitmap());


            // Each bind replaces the listener, which captures this position's item, so a recycled
            // row always acts on the entry it currently shows.
            nv.setOnClickListener(v -> {
                if(item.getFragment() != null)
                {
                    // The container receives the entry's label with the fragment, along with a
                    // constant argument.
                    mcf.addAndChangeFragment(item.getFragment(), item.getContent(), 1);
                }
                else
                {
                    // A sign-in client is built only to call signOut. Its options request an ID
                    // token for the server client id from resources, plus the email.
                    GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                            .requestIdToken(getString(R.string.google_sign_in_server_client_id))
                            .requestEmail()
                            .build();
                    GoogleSignInClient googleSignInClient = GoogleSignIn.getClient(context, gso);
                    // signOut runs asynchronously and only the toast waits for it. The file
                    // deletions, user reset and activity switch below run straight away without
                    // waiting for it.
                    googleSignInClient.signOut().addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task)
                        {
                            ((MainActivity) context).showMainActivityToastMessage(context.getString(R.string.exit_str),
                                    1000);
                        }
                    });
                    // Deletes the stored user info and credentials files from internal storage.
                    // File.delete returns false rather than throwing when a file is absent, and
                    // the result is not checked.
                    new File(context.getFilesDir(), getString(R.string.app_user_info_object_file_name)).delete();
                    new File(context.getFilesDir(), getString(R.string.app_user_credentials_info_file_name)).delete();
                    // Clears the static current-user reference so nothing in MainActivity keeps
                    // using the signed-out user.
                    MainActivity.CURRENT_USER = null;
                    // Starts the login screen and then finishes MainActivity, so pressing back
                    // does not return to the menu.
                    context.startActivity(new Intent(context, LoginActivity.class));
                    ((MainActivity) context).finish();
                }
            });
            return nv;
        }
    }
}
