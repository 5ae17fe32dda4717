/*
 * Shows a bottom sheet listing the current user's accounts, read directly from the shared
 * CURRENT_USER, and lets the user switch between them. onCreateView sizes the list to fit every
 * row and hides the add-account row once five accounts exist. onViewCreated makes the sheet's
 * container transparent. The inner adapter fills each row with the company name, a shortened
 * follower count, a profile image loaded off the main thread from the app's files, and a tick on
 * the active account. Tapping a row hands the account to MainActivity, or starts billing for rows
 * after the first while the user is unsubscribed.
 */
package osi.crew.boocard.homeappactivities;

import static osi.crew.boocard.homeappactivities.MainActivity.CURRENT_USER;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.io.File;
import java.text.MessageFormat;

import osi.crew.boocard.R;
import osi.crew.boocard.models.Account;
import osi.crew.boocard.serverconnection.taskrunner.TaskRunner;

public class AccountBottomSheetFragment  extends BottomSheetDialogFragment {
    /**
     * Set in onViewCreated only when the host is a MainActivity; the adapter reads its
     * subscription state, and the ON_CREATE observer uses it to look up the transparent colour.
     */
    private MainActivity activity;


    /**
     * Host used by row clicks for toasts, billing and account switching.
     */
    private MainActivity callerMainActivity;

    public AccountBottomSheetFragment() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof MainActivity) {
            this.callerMainActivity = (MainActivity) context;
        }
        // Whatever the check above found, the field ends up as getActivity() cast to MainActivity.
        this.callerMainActivity = (MainActivity) getActivity();
    }

    @Nullable
    @Override
    public View onCreateView( LayoutInflater inflater,  ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.layout_account_bottom_sheet,container,false);
        if(this.getContext() == null ) this.dismiss();
        BottomSheetAdapter cardIdArrayAdapter = new BottomSheetAdapter(this.getContext(), R.layout.bottom_sheet_account_item);
        ListView listView = root.findViewById(R.id.listview_bottom_sheet);

        int heightInDpValue = 70;
        int extraHeight = 1;
        final float scale = this.getContext().getResources().getDisplayMetrics().density;
        // Converts 70 dp to pixels, rounding half up, and adds one pixel per row; at density 2.0
        // this is (int)(140 + 0.5) + 1 = 141 px.
        int heightInPx = (int) (heightInDpValue * scale + 0.5f) + extraHeight;
        // The list gets a fixed height of one row per account, so three accounts at density 2.0
        // give 3 × 141 = 423 px.
        listView.getLayoutParams().height = (MainActivity.CURRENT_USER.getAccounts().size()) * heightInPx;
        listView.setAdapter(cardIdArrayAdapter);

        // At a count of exactly five accounts, the add-new-account row is hidden.
        if(cardIdArrayAdapter.getCount() == 5)  root.findViewById(R.id.rl_addNewAccount).setVisibility(View.GONE);

        return root;
    }

    @SuppressLint("ResourceAsColor")
    @Override
    public void  onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);
        if(this.getActivity() instanceof MainActivity){
            this.activity = (MainActivity) this.getActivity();

            // The sheet's view lifecycle reaches ON_CREATE once its view is inside the dialog, and
            // the sheet's container is then made transparent.
            getViewLifecycleOwner().getLifecycle().addObserver(new LifecycleObserver() {
                @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
                public void onCreated() {
                    Log.i("AccountBottomSheetFragment", "onCreated: ");
                    if(getView()!= null)
                        ((View)getView().getParent()).setBackgroundColor(AccountBottomSheetFragment.this.activity.getColor(R.color.fullTransparent));

                }
            });
        }

    }

    /**
     * The adapter's own list is never filled. getItem and getCount are overridden to read
     * CURRENT_USER's accounts, so a row position is an index into that list and is compared with
     * getActiveAccount().
     */
    private class BottomSheetAdapter extends ArrayAdapter<Account> {

        private final Context context;

        private final int res;

        public BottomSheetAdapter(@NonNull Context context, int resource) {
            super(context, resource );
            this.context=context;
            this.res=resource;
        }
        @Override
        public Account getItem(int position) {
            return CURRENT_USER.getAccounts().get(position);
        }

        @Override
        public int getCount() {
            return CURRENT_USER.getAccounts().size();
        }
        @Override
        public View getView(int i, View view, ViewGroup viewGroup){

            LayoutInflater mInflater = LayoutInflater.from(this.context);
            // A recycled row view is reused as is, so every field below is set again on each call.
            if(view == null){
                view = mInflater.inflate(this.res, viewGroup, false);
            }

            TextView companyName = view.findViewById(R.id.name_bottom_sheet);
            Account account = getItem(i);
            if (account == null)
                return  null;

            String sub = "";
            if(account.getCompany() != null)
                sub = account.getCompany().getCompanyName();

            // Falls back to the anonymous label when the account has no company or its company
            // name is empty.
            if(sub.equals(""))
                sub = getString(R.string.anonymous_company_str);

            companyName.setText(sub);

            TextView followerCount = view.findViewById(R.id.follower_count_bottom_sheet);

            // Joins the shortened count, which ends in a space, with the followers label, e.g.
            // "12.3 K " followed by the label.
            followerCount.setText(MessageFormat.format("{0}{1}", followersFormatter(account.getFollowerCount()), getString(R.string.followers)));


            // The image field only decides whether to try the file. The picture is read from
            // "<account id>.jpeg" in the app's internal files directory and resized
            // asynchronously, with 100 passed to the resize task.
            if(account.getImage() != null && !account.getImage().equals("") ){
                final ImageView profileImg                      = view.findViewById(R.id.account_item_image);
                TaskRunner taskRunner = new TaskRunner();

                taskRunner.executeAsync(new TaskRunner.UriResizeToBitmap(
                        viewGroup.getContext(),
                        Uri.fromFile(new File(getContext().getFilesDir(), account.getId() + ".jpeg")),
                        100),
                  new TaskRunner.Callback<Bitmap>() {
                    @Override
                    public void onComplete(Bitmap result) {
                        profileImg.setImageBitmap(result);
                        // If the result leaves the view without a drawable, the default profile
                        // icon is shown instead.
                        if(profileImg.getDrawable() == null)
                            profileImg.setImageResource(R.drawable.ic_profile_action_icon);
                    }
                });

            }else{
                ((ImageView) view.findViewById(R.id.account_item_image)).setImageResource(R.drawable.ic_profile_action_icon);
            }

            ImageView isCurrentTickIcon = view.findViewById(R.id.is_current_tick_image_view);

            // Only the active account's row shows its follower count and the tick. Other rows drop
            // the count from layout but keep the tick's space.
            if(CURRENT_USER.getActiveAccount() == i){
                followerCount.setVisibility(View.VISIBLE);
                isCurrentTickIcon.setVisibility(View.VISIBLE);
            }else {
                followerCount.setVisibility(View.GONE);
                isCurrentTickIcon.setVisibility(View.INVISIBLE);
            }

            Log.i("TAG", "getView: i: " + i);

            // Rows after the first are greyed out while unsubscribed. Tapping one shows the
            // resubscribe toast, closes the sheet and starts billing with that row's index.
            if(i > 0 && !activity.isSubscribed()){
                view.findViewById(R.id.rl_account).setBackgroundColor(context.getColor(R.color.boo_grey_color_dark));
                view.setOnClickListener((v)->{
                    callerMainActivity.showMainActivityToastMessage(getString(R.string.need_resubscription_inform_str), 2000, RelativeLayout.ALIGN_PARENT_TOP);
                    dismiss();
                    callerMainActivity.billing.create(i,false);

                });

            }else{
                view.findViewById(R.id.rl_account).setBackgroundColor(context.getColor(R.color.boo_color_general));
                view.setOnClickListener((v)->{

                    // MainActivity switches to the tapped account. The list is then refreshed
                    // before the sheet closes.
                    callerMainActivity.onClickAccountSubscribed(account, i);
                    this.notifyDataSetChanged();
                    dismiss();

                });
            }

            return view;
        }

        /**
         * Shortens by digit count: 999 → "999 ", 1234 → "1.234 ", 12345 → "12.3 K ", 123456 → "123
         * K ", 1234567 → "1.2 M ", 12345678 → "12.3 M ", 123456789 → "123.4 M ". Ten or more
         * digits produce only the trailing space.
         */
        private String followersFormatter(int followerCount){
            String followers = followerCount+"";
            StringBuilder result = new StringBuilder();

            if(followers.length() < 4){
                result.append(followers);
            }else   if(followers.length() == 4){
                result.append(followers.charAt(0)).append('.').append(followers.substring(1));
            }else   if(followers.length() == 5){
                result.append(followers.substring(0,2)).append('.').append(followers.charAt(2)).append(" K");
            }else   if(followers.length() == 6){
                result.append(followers.substring(0,3)).append(" K");
            }else   if(followers.length() == 7){
                result.append(followers.charAt(0)).append('.').append(followers.charAt(1)).append(" M");
            }else   if(followers.length() == 8){
                result.append(followers.substring(0,2)).append('.').append(followers.charAt(2)).append(" M");
            }else   if(followers.length() == 9){
                result.append(followers.substring(0,3)).append('.').append(followers.charAt(3)).append(" M");
            }

            result.append(' ');

            return result.toString();
        }
    }

}
