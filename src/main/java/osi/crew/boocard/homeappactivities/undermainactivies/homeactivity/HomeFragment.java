/*
 * Builds the home screen's five-card carousel (settings, wallet, profile, follow requests, shop)
 * after a short delay and sends a tap on the centered card to another screen or page. The cards
 * list is shared by the delayed setup, the asynchronous profile image download, the notification
 * callback and onDestroyView, which clears it and drops the RecyclerView. Each callback checks for
 * those cleared states before touching views. The profile card uses an image cached in the app's
 * files directory under the account id, and downloads and saves it when the file is missing. The
 * follow-request count is fetched from the server and written into the view holder at adapter
 * position 3, and notifyAccountChanged refreshes the profile card and that count after the active
 * account changes.
 */
package osi.crew.boocard.homeappactivities.undermainactivies.homeactivity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.azoft.carousellayoutmanager.CarouselLayoutManager;
import com.azoft.carousellayoutmanager.CarouselZoomPostLayoutListener;
import com.azoft.carousellayoutmanager.CenterScrollListener;
import com.azoft.carousellayoutmanager.DefaultChildSelectionListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import osi.crew.boocard.R;
import osi.crew.boocard.homeappactivities.MainActivity;
import osi.crew.boocard.homeappactivities.otheractivities.menuactivity.MenuContainerFragment;
import osi.crew.boocard.homeappactivities.otheractivities.menuactivity.follownotificationlist.FollowerNotificationFragment;
import osi.crew.boocard.homeappactivities.otheractivities.menuactivity.follownotificationlist.FollowerNotificationModel;
import osi.crew.boocard.homeappactivities.profileactivities.ProfilesContainerFragment;
import osi.crew.boocard.homeappactivities.undermainactivies.HomeContainerFragment;
import osi.crew.boocard.homeappactivities.undermainactivies.homeactivity.card.Card;
import osi.crew.boocard.homeappactivities.undermainactivies.homeactivity.card.CarouselAdapter;
import osi.crew.boocard.homeappactivities.undermainactivies.homeactivity.card.CarouselViewHolder;
import osi.crew.boocard.models.Account;
import osi.crew.boocard.models.ServerResponses;
import osi.crew.boocard.serverconnection.RetrofitClient;
import osi.crew.boocard.serverconnection.taskrunner.TaskRunner;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class HomeFragment extends Fragment {
    private static final String TAG = "HomeFragment";

    private RecyclerView recyclerView;
    private CarouselAdapter adapter;
    private final List<Card> cards = new ArrayList<>();  //cards shown in the carousel layout
    private TextView cardName, booMoneyDec, booMoneyFrac;

    /**
     * Starts at 2 to match scrollToPosition(2), the profile card. The item selection listener
     * updates it, and notifyAccountChanged reads it to decide whether the label shows the new
     * company name.
     */
    private int carouselCenterItemPosition = 2;

    /**
     * Assigned only inside the delayed setup runnable, so it is null during the first 200 ms after
     * the view is created.
     */
    MainActivity ma;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The Handler is created on the main thread in onViewCreated, so the runnable and every
        // view access inside it run on the main thread.
        Handler h = new Handler();
        ProgressBar pb = view.findViewById(R.id.pb_home_fragment);
        // The whole setup runs 200 ms later while the progress bar spins. Until then adapter,
        // recyclerView and the TextViews stay null, which is why notifyAccountChanged returns
        // early when adapter is null.
        Runnable r = () -> {
            // Skip if the fragment is no longer attached when the delayed run starts
            if (getContext() != null) {
                recyclerView = view.findViewById(R.id.carousel);
                cardName = view.findViewById(R.id.card_name);
                booMoneyDec = view.findViewById(R.id.boo_money_decimal_part);
                booMoneyFrac = view.findViewById(R.id.boo_money_fractional_part);

                adapter = new CarouselAdapter(cards, view.getContext());
                ma = (MainActivity) getActivity();
                // The order of these adds fixes the adapter positions that later code relies on: 0
                // settings, 1 wallet, 2 profile, 3 follow requests, 4 shop. Inserting or
                // reordering cards breaks the click branches and the position-3 lookup in
                // getCurrentAccountNotifs.
                cards.add(new Card(getString(R.string.settings_str),
                        Uri.parse("android.resource://osi.crew.boocard/drawable/ic_settings_with_circle")));
                cards.add(new Card(getString(R.string.wallet_str),
                        Uri.parse("android.resource://osi.crew.boocard/drawable/ic_boo_para_with_circle")));

                String companyName;
                Uri personProfile;
                boolean is_profile_anonym = false;
                Account acc = MainActivity.CURRENT_USER.getCurrentAccount();
                // An image counts as set only when it is non-null and non-empty. The cached copy
                // is the file named with the account id plus ".jpeg".
                if (acc.getImage() != null && !acc.getImage().equals("")) {
                    File imgFile = new File(getContext().getFilesDir(), MainActivity.CURRENT_USER.getCurrentAccount().getId() + ".jpeg");
                    if (imgFile.exists()) {
                        personProfile = Uri.fromFile(imgFile);
                    } else {
                        // The download and save run asynchronously. Until they finish, the card
                        // shows the placeholder and is marked anonymous. The adapter is switched
                        // to the file only if the save succeeds and the cards were not cleared
                        // with the view in the meantime.
                        new TaskRunner().executeAsync(new TaskRunner.DownloadImage(acc.getImage(), null),
                                bitmap -> {
                                    if (bitmap != null) {
                                        new TaskRunner().executeAsync(new TaskRunner.SaveBitmap(bitmap, imgFile, 100), result -> {
                                            if (result && !cards.isEmpty()) {
                                                adapter.changeProfile(null, Uri.fromFile(imgFile), false);
                                            }
                                        });
                                    }
                                });
                        personProfile = Uri.parse("android.resource://osi.crew.boocard/drawable/ic_profile_with_boo_circle");
                        is_profile_anonym = true;
                    }
                } else {
                    personProfile = Uri.parse("android.resource://osi.crew.boocard/drawable/ic_profile_with_boo_circle");
                    is_profile_anonym = true;
                }
                // The profile card title is the company name when the account has a non-empty one.
                // Otherwise it falls back to the user's name.
                if (acc.getCompany() != null && !acc.getCompany().getCompanyName().equals("")) {
                    companyName = acc.getCompany().getCompanyName();
                    cards.add(new Card(companyName, personProfile, "profilePhoto", is_profile_anonym));
                } else {
                    cards.add(new Card(MainActivity.CURRENT_USER.getName(), personProfile, "profilePhoto", is_profile_anonym));
                }

                /*
                 *  Get number of follow requests to show on the
                 *  follow requests card of the carousel layout
                 * */
                getCurrentAccountNotifs();

                // The follow-request card is created with 0 as its third argument. The server
                // count is written later by getCurrentAccountNotifs, whose request was enqueued
                // just above, into this card's notification text view.
                cards.add(new Card(getString(R.string.follow_requests_str),
                        Uri.parse("android.resource://osi.crew.boocard/drawable/ic_follow_request_icon_with_circle"), 0));
                cards.add(new Card(getString(R.string.lets_shop_str),
                        Uri.parse("android.resource://osi.crew.boocard/drawable/ic_yaheyya_with_circle")));

                // Horizontal carousel. The true flag makes the library lay the items out as a
                // loop.
                CarouselLayoutManager manager = new CarouselLayoutManager(RecyclerView.HORIZONTAL, true);
                // Scales items by their distance from the center, so the centered card appears
                // largest.
                manager.setPostLayoutListener(new CarouselZoomPostLayoutListener());
                recyclerView.setLayoutManager(manager);
                recyclerView.setHasFixedSize(true);

                recyclerView.setAdapter(adapter);
                // After a scroll ends, snaps the nearest card to the center so exactly one card is
                // selected.
                recyclerView.addOnScrollListener(new CenterScrollListener());
                // Opens centered on the profile card, consistent with the initial
                // carouselCenterItemPosition of 2.
                recyclerView.scrollToPosition(2);

                // With the library's default selection listener, clicking a side card scrolls it
                // to the center. Only a click on the already centered card reaches this callback,
                // where position is that card's layout position.
                DefaultChildSelectionListener.initCenterItemListener((recyclerView, carouselLayoutManager, v) -> {
                    int position = recyclerView.getChildLayoutPosition(v);

                    //settings
                    if (position == 0) {
                        // Records the current selected fragment and page in MainActivity before
                        // swapping in the menu. The replace is added to the back stack.
                        ma.addPrevSelected(ma.getSelected());
                        ma.addPrevSelectedFragmentPage(ma.getSelectedFragmentPage());
                        ma.setSelected(new MenuContainerFragment());
                        ma.getSupportFragmentManager().beginTransaction().addToBackStack(null)
                                .replace(R.id.main_fragments_container, ma.getSelected()).commit();
                    } else if ((position == 1)) {
                        //wallet
                        HomeContainerFragment hcf = (HomeContainerFragment) getParentFragment();
                        // Wallet stays inside the home container: the parent is asked to show page
                        // 3. getParentFragment() is null when this fragment is not nested, and
                        // then nothing happens.
                        if (hcf != null) {
                            hcf.changePage(3);
                        }
                    } else if (position == 2) {
                        //profile
                        ma.addPrevSelected(ma.getSelected());
                        ma.addPrevSelectedFragmentPage(ma.getSelectedFragmentPage());
                        // Same history bookkeeping and back-stack replace as settings, opening the
                        // profiles container at page 0.
                        ma.setSelected(new ProfilesContainerFragment(0));
                        ma.getSupportFragmentManager().beginTransaction().addToBackStack(null)
                                .replace(R.id.main_fragments_container, ma.getSelected()).commit();
                    } else if (position == 3) {
                        //follow requests and notifications
                        ma.addPrevSelectedFragmentPage(ma.getSelectedFragmentPage());
                        ma.addPrevSelected(ma.getSelected());
                        ma.setSelected(new FollowerNotificationFragment(false));
                        // Also checks the wallet button in the bottom navigation. This replace is
                        // committed without addToBackStack, unlike the settings and profile
                        // branches.
                        RadioGroup rg = ma.findViewById(R.id.bottom_nav_radio_groups);
                        rg.check(R.id.rb_bottom_nav_wallet);
                        ma.getSupportFragmentManager().beginTransaction()
                                .replace(R.id.main_fragments_container, ma.getSelected()).commit();
                    } else if (position == 4) {
                        //shop
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://shop.example/"));
                        startActivity(intent);
                    }
                }, recyclerView, manager);

                // Keeps the label under the carousel in sync with the centered card and remembers
                // its position for notifyAccountChanged.
                manager.addOnItemSelectionListener(adapterPosition -> {
                    // Cards can be emptied by onDestroyView while the layout manager still reports
                    // selections.
                    if (cards.isEmpty()) return;
                    cardName.setText(cards.get(adapterPosition).getCardName());
                    carouselCenterItemPosition = adapterPosition;
                });
                // Hidden only when setup actually ran. If the fragment was detached, the view is
                // being discarded anyway.
                pb.setVisibility(View.GONE);
            }
        };

        pb.setVisibility(View.VISIBLE);
        h.postDelayed(r, 200);
    }


    /**
     * Fetches the current account's notifications, stores them on the account, then counts those
     * of type UNK_FOLLOWER or WANTS_TO_FOLLOW and writes the count on the follow-request card. For
     * example, notifications of types WANTS_TO_FOLLOW, UNK_FOLLOWER and any other type give "2".
     * On failure nothing is stored or shown.
     */
    private void getCurrentAccountNotifs() {
        RetrofitClient.getAPIService(getString(R.string.BASE_URL_SERVER))
                .getNotifications(MainActivity.CURRENT_USER.getCurrentAccount().getId())
                .enqueue(new Callback<ServerResponses>() {
                    @Override
                    public void onResponse(Call<ServerResponses> call, Response<ServerResponses> response) {
                        // A missing body or list is treated as no notifications: the account gets
                        // an empty list and the card shows "0".
                        if (response.body() == null || response.body().getFollowerNotifications() == null) {
                            MainActivity.CURRENT_USER.getCurrentAccount().setFollowerNotifs(new ArrayList<>());
                            // Adapter position 3 is the follow requests card. The holder is null
                            // when that card is not laid out, and then the count is simply not
                            // shown. recyclerView is null once onDestroyView has run.
                            if (recyclerView == null) return;
                            CarouselViewHolder holder = (CarouselViewHolder) recyclerView.findViewHolderForAdapterPosition(3);
                            if (holder == null) return;
                            TextView followReqTV = holder.getRootView().findViewById(R.id.notification_text_view);
                            followReqTV.setText("0");
                            followReqTV.clearAnimation();
                            return;
                        }
                        // Stored before the view update, so the account holds the new list even if
                        // the card can no longer be updated.
                        MainActivity.CURRENT_USER.getCurrentAccount().setFollowerNotifs(response.body().getFollowerNotifications());


                        Handler h = new Handler();
                        // A zero delay still defers the update until after work already queued on
                        // the main thread, instead of running it inside the response callback.
                        h.postDelayed(() -> {
                            ArrayList<FollowerNotificationModel> notifs = response.body().getFollowerNotifications();
                            String numberOfFollReqStr;
                            if (notifs != null) {
                                int numOfFollReq = 0;
                                for (FollowerNotificationModel item : notifs) {
                                    if (item.getType().equals(FollowerNotificationModel.NotifTypes.UNK_FOLLOWER) ||
                                            item.getType().equals(FollowerNotificationModel.NotifTypes.WANTS_TO_FOLLOW)) {
                                        numOfFollReq++;
                                    }
                                }
                                numberOfFollReqStr = String.valueOf(numOfFollReq);
                                // Same guards as the empty case: the view may have been destroyed,
                                // or card 3 may not be laid out right now.
                                if (recyclerView == null) return;
                                CarouselViewHolder holder = (CarouselViewHolder) recyclerView.findViewHolderForAdapterPosition(3);
                                if (holder == null) return;
                                TextView followReqTV = holder.getRootView().findViewById(R.id.notification_text_view);
                                followReqTV.setText(numberOfFollReqStr);

                            }
                        }, 0);
                    }

                    @Override
                    public void onFailure(Call<ServerResponses> call, Throwable t) {
                    }
                });
    }

    @Override
    public void onDestroyView() {
        Log.i(TAG, "onDestroyView: ");
        // Detaching the adapter and nulling recyclerView is what lets late callbacks detect that
        // the view is gone.
        if (recyclerView != null) {
            recyclerView.setAdapter(null);
            recyclerView = null;
        }
        // cards is a field that outlives the view. Without this clear, a recreated view would add
        // five more cards on top of the old ones and shift every position.
        cards.clear();
        super.onDestroyView();
    }

    /**
     * Updates the profile card and follow-request count after the active account changes. It is a
     * no-op before the delayed setup has created the adapter.
     */
    public void notifyAccountChanged() {
        String companyName;
        if (adapter == null) return;
        Account acc = MainActivity.CURRENT_USER.getAccounts().get(MainActivity.CURRENT_USER.getActiveAccount());
        if (acc.getCompany() != null && !acc.getCompany().getCompanyName().equals("")) {
            companyName = acc.getCompany().getCompanyName();
        } else {
            // Accounts without a non-empty company name are labelled with the anonymous-company
            // string.
            companyName = getString(R.string.anonymous_company_str);
        }
        // The label is only overwritten while the profile card is centered. Otherwise the label
        // belongs to another card.
        if (carouselCenterItemPosition == 2) {
            cardName.setText(companyName);
        }

        if (MainActivity.CURRENT_USER.getCurrentAccount().getImage() != null
                && !MainActivity.CURRENT_USER.getCurrentAccount().getImage().equals("")) {
            // With an image set, the profile card points at the account's cached file path and is
            // flagged non-anonymous. The placeholder branch below passes true.
            if (getContext() != null) {
                adapter.changeProfile(companyName, Uri.fromFile(new File(getContext().getFilesDir(),
                        MainActivity.CURRENT_USER.getCurrentAccount().getId() + ".jpeg")), false);
            }
        } else {
            adapter.changeProfile(companyName, Uri.parse("android.resource://osi.crew.boocard/drawable/ic_profile_with_boo_circle"),
                    true);
        }

        // The follow-request count is per account, so it is fetched again for the newly active
        // account.
        getCurrentAccountNotifs();
    }
}
