/*
 * Shows the current account's follower notifications as a swipeable list and lets the user answer
 * each one. The fragment builds a FollowerNotificationAdapter over the list held in
 * MainActivity.CURRENT_USER, then asks the server for fresh notifications and replaces that list
 * when they arrive. The adapter keeps no copy of its own: every bind, count and removal reads or
 * changes that same shared list, so the rows on screen, the list and the server calls must stay in
 * step. Button taps and swipes change a row at once and then send a request, and many of the
 * failure paths set the row's type back or put a deleted row back.
 */
package osi.crew.boocard.homeappactivities.otheractivities.menuactivity.follownotificationlist;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tsuryo.swipeablerv.SwipeLeftRightCallback;
import com.tsuryo.swipeablerv.SwipeableRecyclerView;

import java.io.File;

import osi.crew.boocard.R;
import osi.crew.boocard.homeappactivities.MainActivity;
import osi.crew.boocard.models.ServerResponses;
import osi.crew.boocard.serverconnection.APIService;
import osi.crew.boocard.serverconnection.ConnectionChangeReceiver;
import osi.crew.boocard.serverconnection.RetrofitClient;
import osi.crew.boocard.serverconnection.taskrunner.TaskRunner;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Lifecycle order matters here: onCreate reads the header flag, onViewCreated finds the list view,
 * and only after that can notifyAccountChanged run.
 */
public class FollowerNotificationFragment extends Fragment {
    /**
     * Assigned in onViewCreated; notifyAccountChanged dereferences it, so calling that method
     * before the view exists fails on a null reference.
     */
    SwipeableRecyclerView recyclerView;
    /**
     * False when the fragment has no arguments, as with the no-argument constructor, so the header
     * is then shown.
     */
    private boolean shouldHideHeader;

    /**
     * Used when the system recreates the fragment; the flag then comes back from the saved
     * arguments, or is false when there were none.
     */
    public FollowerNotificationFragment() {
    }

    /**
     * The header is hidden in onViewCreated when the fragment is embedded under another title. The
     * choice is kept in the arguments, so a fragment created again by the system keeps it.
     */
    public FollowerNotificationFragment(boolean shouldHideHeader) {
        Bundle arguments = new Bundle();
        arguments.putBoolean("shouldHideHeader", shouldHideHeader);
        setArguments(arguments);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Missing arguments count as false, so the header stays visible.
        shouldHideHeader = getArguments() != null && getArguments().getBoolean("shouldHideHeader");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_follower_notification, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (shouldHideHeader) {
            view.findViewById(R.id.title).setVisibility(View.GONE);
        }
        recyclerView = view.findViewById(R.id.follower_rc_view);
        // The adapter later casts this context to MainActivity to show toasts, so the view must be
        // inflated with that activity as its context.
        notifyAccountChanged(view.getContext());
    }

    /**
     * Rebuilds the list for the current account: a new adapter and layout manager, swipe handling,
     * and one server fetch. Until the response arrives the rows show whatever the shared account
     * already holds; calling it again drops the old adapter and starts another fetch.
     */
    public void notifyAccountChanged(Context context) {
        FollowerNotificationAdapter adapter = new FollowerNotificationAdapter(context);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        // Both swipe directions do the same thing: remove the row at once and delete it on the
        // server, with deleteNotif putting it back if that delete fails.
        recyclerView.setListener(new SwipeLeftRightCallback.Listener() {
            @Override
            public void onSwipedLeft(int position) {
                adapter.deleteNotif(position);
            }

            @Override
            public void onSwipedRight(int position) {
                adapter.deleteNotif(position);
            }
        });

        // The account id is read when the call is made, while the response below is written into
        // whichever account is current when it arrives.
        RetrofitClient.
                getAPIService(context.getString(R.string.BASE_URL_SERVER)).getNotifications(MainActivity.CURRENT_USER.getCurrentAccount().getId()).enqueue(new Callback<ServerResponses>() {
                    @Override
                    public void onResponse(Call<ServerResponses> call, Response<ServerResponses> response) {
                        // A response without a body keeps the old list on screen and shows no
                        // message.
                        if(response.body() == null){
                            return;
                        }
                        if(response.body().getFollowerNotifications() != null){
                            // Replaces the whole list, so rows removed or changed locally while
                            // the request was pending are overwritten by the server's copy.
                            MainActivity.CURRENT_USER.getCurrentAccount().setFollowerNotifs(response.body().getFollowerNotifications());
                            // A full redraw is needed because the adapter reads the shared list
                            // afresh and the number of rows may have changed.
                            adapter.notifyDataSetChanged();
                        }
                    }

                    @Override
                    public void onFailure(Call<ServerResponses> call, Throwable t) {
                        // The fragment may already be detached when the failure arrives;
                        // getActivity then returns null and no message is shown.
                        MainActivity mainActivity = ((MainActivity) getActivity());
                        if(mainActivity == null){
                            return;
                        }
                        // The receiver is created before the static isNetworkOff check and
                        // unregistered right after the toast, so it lives only for this one check.
                        ConnectionChangeReceiver connectionChangeReceiver = new ConnectionChangeReceiver(mainActivity);
                        if(ConnectionChangeReceiver.isNetworkOff()){
                                mainActivity.showMainActivityToastMessage(getString(R.string.check_your_network_conn_str), 1500);
                    }else{
                                mainActivity.showMainActivityToastMessage(getString(R.string.something_went_wrong_str), 1000);
                        }
                        connectionChangeReceiver.unRegisterNetworkCallback();
                    }
                });
    }


    /**
     * Adapter over the shared follower notification list; besides the context it holds only the
     * row most recently taken out and its index.
     */
    public static class FollowerNotificationAdapter extends RecyclerView.Adapter<FollowerNotifViewHolder> {

        /**
         * Overwritten by every removal: a swipe through deleteNotif or a slide-out after a delete
         * or reject button.
         */
        FollowerNotificationModel mRecentlyDeletedItem;
        int mRecentlyDeletedItemPosition;

        /**
         * Used for strings, the files directory and, cast to MainActivity, for toasts, so it must
         * be that activity.
         */
        private final Context context;

        public Context getContext() {
            return context;
        }

        public FollowerNotificationAdapter(Context context) {
            this.context = context;
        }

        @Override
        public FollowerNotifViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View singleView = LayoutInflater.from(parent.getContext()).inflate(R.layout.follower_requests_list_item, parent, false);
            return new FollowerNotifViewHolder(singleView);
        }

        @Override
        public void onBindViewHolder(FollowerNotifViewHolder holder, int position) {

            // Looked up by adapter position; the click handlers below capture this same position
            // and later use it as a list index.
            FollowerNotificationModel notif =MainActivity.CURRENT_USER.getCurrentAccount().getFollowerNotifs().get(position);

            //init company/name
            if(notif.getContact().getCompany()!=null && notif.getContact().getCompany().getCompanyName() != null && !notif.getContact().getCompany().getCompanyName().isEmpty()){
                // The company name wins when it is set and non-empty; a contact with an empty
                // company name but a non-empty name shows the name instead, and with neither the
                // fixed anonymous label is shown.
                holder.getName().setText(notif.getContact().getCompany().getCompanyName());
            }else if(notif.getContact().getName()!=null && !notif.getContact().getName().isEmpty()){
                holder.getName().setText(notif.getContact().getName());
            }else{
                holder.getName().setText(context.getString(R.string.anonymous_company_str));
            }


            // A type matching none of the cases leaves the message blank and the buttons as the
            // recycled holder last had them.
            String text = "";
            // The cases are the raw strings that FollowerNotificationModel.NotifTypes holds, so
            // changing a constant's value without changing its case here stops that type from
            // matching.
            switch (MainActivity.CURRENT_USER.getCurrentAccount().getFollowerNotifs().get(position).getType()) {
                // A pending follow request: the first button accepts it, the second rejects it by
                // deleting the notification.
                case "wantsToFollow":
                    text = context.getString(R.string.wants_to_follow_you_str);
                    holder.getFirstButton().setText(context.getString(R.string.accept_str));
                    holder.getSecondButton().setText(context.getString(R.string.reject_str));
                    holder.getFirstButton().setVisibility(View.VISIBLE);
                    holder.getSecondButton().setVisibility(View.VISIBLE);
                    holder.getFirstButton().setEnabled(true);
                    holder.getSecondButton().setEnabled(true);
                    // Accept shows the approved state before the server answers;
                    // wantsToFollowPositiveButton sets WANTS_TO_FOLLOW back when the server
                    // refuses or cannot be reached.
                    holder.getFirstButton().setOnClickListener((View v) -> {
                        //ui adjust
                        notif.setType(FollowerNotificationModel.NotifTypes.REQUEST_APPROVED_ME);
                        notifyItemChanged(position);
                        //server request
                        wantsToFollowPositiveButton(notif, position);
                    });
                    // Reject sends the delete and does not wait for its answer; the delete call
                    // ignores both outcomes, so the row is not put back if it fails.
                    holder.getSecondButton().setOnClickListener((View v) -> {
                        wantsToFollowNegativeButton(notif);
                        // Slides the row right by its own full width, from 0 to 1 times its width,
                        // over 400 ms.
                        Animation aniSlide = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f);
                        aniSlide.setDuration(400);
                        aniSlide.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                                // The list is changed as the slide starts, using the position
                                // captured at bind time, and the rows from there to the end are
                                // rebound so their captured positions match the shorter list.
                                notifyItemRemoved(position);
                                notifyItemRangeChanged(position, MainActivity.CURRENT_USER.getCurrentAccount().getFollowerNotifs().size());
                                mRecentlyDeletedItem = MainActivity.CURRENT_USER.getCurrentAccount().getFollowerNotifs().remove(position);
                                mRecentlyDeletedItemPosition = position;
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }
                        });
                        holder.getRootView().startAnimation(aniSlide);
                    });
                    break;
                // Display-only state: a disabled first button and a hidden second button, with no
                // click handlers set.
                case "requestApprovedContact":
                    text = context.getString(R.string.request_approved_by_contact_str);
                    holder.getFirstButton().setText(context.getString(R.string.followed_str));
                    holder.getFirstButton().setVisibility(View.VISIBLE);
                    holder.getFirstButton().setEnabled(false);
                    holder.getSecondButton().setVisibility(View.GONE);
                    break;
                // A follower who is not yet followed back: the first button sends a follow
                // request, the second deletes the notification.
                case "unkFollower":
                    text = context.getString(R.string.started_to_follow_you_follow_back_str);
                    holder.getFirstButton().setText(context.getString(R.string.follow_str));
                    holder.getSecondButton().setText(context.getString(R.string.delete_str));
                    holder.getFirstButton().setVisibility(View.VISIBLE);
                    holder.getSecondButton().setVisibility(View.VISIBLE);
                    holder.getFirstButton().setEnabled(true);
                    holder.getSecondButton().setEnabled(true);
                    // enqueue returns at once, so the row is marked REQUEST_SENT before any
                    // answer; unkFollowerPositiveButton sets UNK_FOLLOWER back on refusal or
                    // failure.
                    holder.getFirstButton().setOnClickListener((View v) -> {
                        //server request
                        unkFollowerPositiveButton(notif, position);
                        MainActivity.CURRENT_USER.getCurrentAccount().getFollowerNotifs().get(position).setType(FollowerNotificationModel.NotifTypes.REQUEST_SENT);
                        notifyItemChanged(position);
                    });
                    // Same slide-out removal as for a rejected request, with the same unanswered
                    // delete call.
                    holder.getSecondButton().setOnClickListener((View v) -> {
                        unkFollowerNegativeButton(notif);
                        Animation aniSlide = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f);
                        aniSlide.setDuration(400);
                        aniSlide.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                                notifyItemRemoved(position);
                                notifyItemRangeChanged(position, MainActivity.CURRENT_USER.getCurrentAccount().getFollowerNotifs().size());
                                mRecentlyDeletedItem = MainActivity.CURRENT_USER.getCurrentAccount().getFollowerNotifs().remove(position);
                                mRecentlyDeletedItemPosition = position;
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {

                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });
                        holder.getRootView().startAnimation(aniSlide);
                    });
                    break;
                // Display-only state like requestApprovedContact, showing the followed label on a
                // disabled button.
                case "contactFollower":
                    text = context.getString(R.string.started_to_follow_you_back_str);
                    holder.getFirstButton().setText(context.getString(R.string.followed_str));
                    holder.getFirstButton().setVisibility(View.VISIBLE);
                    holder.getSecondButton().setVisibility(View.GONE);
                    holder.getFirstButton().setEnabled(false);
                    break;
                // Shown after a follow request is sent, either from the server's list or after the
                // follow button.
                case "requestSent":
                    text = context.getString(R.string.request_sent_msg_str);
                    holder.getFirstButton().setText(context.getString(R.string.request_sent_btn_str));
                    holder.getFirstButton().setVisibility(View.VISIBLE);
                    holder.getFirstButton().setEnabled(false);
                    holder.getSecondButton().setVisibility(View.GONE);
                    break;
                // Shown after the user accepts a request, including the optimistic state set by
                // the accept button.
                case "requestApprovedMe":
                    text = context.getString(R.string.after_request_approved_by_me_str);
                    holder.getFirstButton().setText(context.getString(R.string.followed_str));
                    holder.getFirstButton().setVisibility(View.VISIBLE);
                    holder.getFirstButton().setEnabled(false);
                    holder.getSecondButton().setVisibility(View.GONE);
                    break;
            }
            // Set after the switch so every row writes its message, even when no case matched and
            // text stays empty.
            holder.getMsg().setText(text);

            // Pictures are cached in the app's files directory under the contact id, so a
            // contact's picture is downloaded once and later bound from disk.
            File picFile = new File(context.getFilesDir(), notif.getContact().getId() + ".jpeg");
            // A late picture for a holder that was bound to another row since is not shown.
            holder.getFollowerIcon().setTag(notif);
            // With a cached file the picture is scaled in the background; a null bitmap leaves the
            // drawable empty, which then triggers the default icon.
            if (picFile.exists()) {
                TaskRunner taskRunner = new TaskRunner();
                taskRunner.executeAsync(new TaskRunner.UriResizeToBitmap(context, Uri.fromFile(picFile), 100), (result) -> {
                    if (holder.getFollowerIcon().getTag() != notif) {
                        return;
                    }
                    holder.getFollowerIcon().setImageBitmap(result);
                    if (holder.getFollowerIcon().getDrawable() == null) {
                        holder.getFollowerIcon().setImageResource(R.drawable.ic_user_default_image);
                    }
                });
            } else if (notif.getContact().getProfileImageUrl() != null) {
                // An empty URL starts no download and sets no image, so the holder keeps the icon
                // it showed before.
                if(!notif.getContact().getProfileImageUrl().equals("")){
                    TaskRunner taskRunner = new TaskRunner();
                    taskRunner.executeAsync(new TaskRunner.DownloadImage(notif.getContact().getProfileImageUrl(), BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_user_default_image)), (result) -> {
                        // A null result, or a holder rebound to another notification meanwhile,
                        // leaves the icon untouched and saves nothing.
                        if (result != null && holder.getFollowerIcon().getTag() == notif) {
                            holder.getFollowerIcon().setImageBitmap(result);
                            if (holder.getFollowerIcon().getDrawable() != null) {
                                // The save's result is ignored; a failed save only means the
                                // picture is downloaded again on a later bind.
                                taskRunner.executeAsync(new TaskRunner.SaveBitmap(result, picFile, 100), (result2) -> {
                                });
                            } else {
                                holder.getFollowerIcon().setImageResource(R.drawable.ic_user_default_image);
                            }
                        }
                    });
                }
            } else {
                // No cached file and no URL: the default icon.
                holder.getFollowerIcon().setImageResource(R.drawable.ic_user_default_image);
            }
        }

        /**
         * Approves an unknown follower back; by the time this runs the click has already marked
         * the row REQUEST_SENT.
         */
        public void unkFollowerPositiveButton(FollowerNotificationModel notif, int position) {
            RetrofitClient.getAPIService(context.getString(R.string.BASE_URL_SERVER))
                    .postNotificationApproveContact(MainActivity.CURRENT_USER.getCurrentAccount().getId(), notif.getContact().getId(), notif.get_id()).enqueue(new Callback<ServerResponses>() {
                @Override
                public void onResponse(Call<ServerResponses> call, Response<ServerResponses> response) {
                    // A response without a body leaves the row marked REQUEST_SENT.
                    if(response.body() == null){
                        return;
                    }
                    // Only the exact response code "true" counts as success. Any other code, or a
                    // network failure, sets the row's type back to UNK_FOLLOWER.
                    if(response.body().getResponseCode().equals("true")){
                        ((MainActivity) context).showMainActivityToastMessage(context.getString(R.string.request_sent_msg_str), 1000);
                    }else{
                        // Uses the position captured at bind time to find the row to set back.
                        MainActivity.CURRENT_USER.getCurrentAccount().getFollowerNotifs().get(position).setType(FollowerNotificationModel.NotifTypes.UNK_FOLLOWER);
                        notifyItemChanged(position);
                    }
                }

                @Override
                public void onFailure(Call<ServerResponses> call, Throwable t) {
                    MainActivity.CURRENT_USER.getCurrentAccount().getFollowerNotifs().get(position).setType(FollowerNotificationModel.NotifTypes.UNK_FOLLOWER);
                    notifyItemChanged(position);
                }
            });
        }

        /**
         * Deletes one notification on the server by its _id; both outcomes are ignored, so callers
         * must remove the row themselves.
         */
        private void unkFollowerNegativeButton(FollowerNotificationModel notif) {
            RetrofitClient.getAPIService(context.getString(R.string.BASE_URL_SERVER)).deleteOneNotif(notif.get_id()).enqueue(new Callback<ServerResponses>() {
                @Override
                public void onResponse(Call<ServerResponses> call, Response<ServerResponses> response) {
                }

                @Override
                public void onFailure(Call<ServerResponses> call, Throwable t) {
                }
            });
        }

        /**
         * Accepts a follow request. A "true" answer keeps the approved state and shows a success
         * toast; "neutral" leads to deleting the notification and a toast saying the contact is
         * already on the list; any other answer, or a failure, sets WANTS_TO_FOLLOW back.
         */
        private void wantsToFollowPositiveButton(FollowerNotificationModel notif, int position) {
            APIService apiService = RetrofitClient.getAPIService(context.getString(R.string.BASE_URL_SERVER));
            apiService.booContactAdd(notif.getContact().getId(), MainActivity.CURRENT_USER.getCurrentAccount().getId(), "trueControl", notif.getContactNotifId(), notif.get_id()).enqueue(new Callback<ServerResponses>() {
                @Override
                public void onResponse(Call<ServerResponses> call, Response<ServerResponses> response) {
                    // A response without a body leaves the row in the approved state.
                    if(response.body() == null){
                        return;
                    }
                    if(response.body().getResponseCode().equals("true")){
                        ((MainActivity) context).showMainActivityToastMessage(context.getString(R.string.successfully_added_str), 1000);
                        Log.i("TAG", "onResponse: added");
                    }else if(response.body().getResponseCode().equals("neutral")){
                        // The row is removed only after the server confirms the delete; if that
                        // call fails the row stays in the approved state.
                        apiService.deleteOneNotif(notif.get_id()).enqueue(new Callback<ServerResponses>() {
                            @Override
                            public void onResponse(Call<ServerResponses> call, Response<ServerResponses> response) {
                                // The row is looked up again: rows removed meanwhile shift its position.
                                int index = MainActivity.CURRENT_USER.getCurrentAccount().getFollowerNotifs().indexOf(notif);
                                if (index == -1) {
                                    return;
                                }
                                MainActivity.CURRENT_USER.getCurrentAccount().getFollowerNotifs().remove(index);
                                notifyItemRemoved(index);
                                notifyItemRangeChanged(index, MainActivity.CURRENT_USER.getCurrentAccount().getFollowerNotifs().size());
                            }

                            @Override
                            public void onFailure(Call<ServerResponses> call, Throwable t) {
                            }
                        });
                        ((MainActivity) context).showMainActivityToastMessage(context.getString(R.string.already_on_contact_list_str), 1000);
                    }else{
                        MainActivity.CURRENT_USER.getCurrentAccount().getFollowerNotifs().get(position).setType(FollowerNotificationModel.NotifTypes.WANTS_TO_FOLLOW);
                        notifyItemChanged(position);
                    }
                }

                @Override
                public void onFailure(Call<ServerResponses> call, Throwable t) {
                    //revert back
                    ((MainActivity) context).showMainActivityToastMessage(context.getString(R.string.check_your_network_conn_str), 1000);
                    MainActivity.CURRENT_USER.getCurrentAccount().getFollowerNotifs().get(position).setType(FollowerNotificationModel.NotifTypes.WANTS_TO_FOLLOW);
                    notifyItemChanged(position);
                }
            });
        }

        /**
         * Rejecting a request uses the same server delete as removing an unknown follower's
         * notification.
         */
        private void wantsToFollowNegativeButton(FollowerNotificationModel notif) {
            unkFollowerNegativeButton(notif);
        }

        /**
         * Removes a swiped row at once and deletes it on the server. NO_POSITION (-1) and an index
         * at or past the end of the list, for example from a swipe on a row already gone, are
         * ignored.
         */
        public void deleteNotif(int position) {
            if (position != RecyclerView.NO_POSITION && position < MainActivity.CURRENT_USER.getCurrentAccount().getFollowerNotifs().size()) {
                // Copy the item that you are about to delete so that you can undo the deletion
                mRecentlyDeletedItem = MainActivity.CURRENT_USER.getCurrentAccount().getFollowerNotifs().remove(position);
                mRecentlyDeletedItemPosition = position;
                notifyItemRemoved(position);
                // Rebinds every row from the removed index to the end so the positions their click
                // handlers captured match the shorter list.
                notifyItemRangeChanged(position, MainActivity.CURRENT_USER.getCurrentAccount().getFollowerNotifs().size());
                APIService apiService = RetrofitClient.getAPIService(context.getString(R.string.BASE_URL_SERVER));
                // Held in a final local because mRecentlyDeletedItem can be overwritten by another
                // removal before this call answers.
                final FollowerNotificationModel deletedItem = mRecentlyDeletedItem;
                apiService.deleteOneNotif(mRecentlyDeletedItem.get_id()).enqueue(new Callback<ServerResponses>() {
                    @Override
                    public void onResponse(Call<ServerResponses> call, Response<ServerResponses> response) {
                        // Anything other than "true", including a response without a body, counts
                        // as failure and puts the row back.
                        if(response.body() == null || !response.body().getResponseCode().equals("true")){
                            undoDelete(deletedItem, position);
                        }
                    }

                    @Override
                    public void onFailure(Call<ServerResponses> call, Throwable t) {
                        undoDelete(deletedItem, position);
                    }
                });
            }
        }

        /**
         * Puts the item of the failed delete back at its old index, or at the end when the list
         * has become shorter than that meanwhile.
         */
        private void undoDelete(FollowerNotificationModel item, int position) {
            // For example, a row removed at index 5 while the list now has 3 rows gives min(5, 3)
            // = 3, so it is appended as the last row.
            int index = Math.min(position, MainActivity.CURRENT_USER.getCurrentAccount().getFollowerNotifs().size());
            MainActivity.CURRENT_USER.getCurrentAccount().getFollowerNotifs().add(
                    index,
                    item);
            notifyItemInserted(index);
        }

        @Override
        public long getItemId(final int position) {
            // The id is the row's index, so one notification gets a different id once a row above
            // it is removed.
            return position;
        }

        @Override
        public int getItemCount() {
            // A null list counts as empty, so nothing is shown before any notifications have been
            // set on the account.
            return MainActivity.CURRENT_USER.getCurrentAccount().getFollowerNotifs() != null ? MainActivity.CURRENT_USER.getCurrentAccount().getFollowerNotifs().size() : 0;
        }
    }
}
