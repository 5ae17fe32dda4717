/*
 * Hosts a swipeable pager of four child fragments (contacts, home, QR, Boo Para) and keeps it in
 * step with the activity's bottom radio-group navigation. The pager is built in a runnable posted
 * to the main looper once the view exists, with a progress bar shown until that runnable finishes.
 * The runnable adds the fragments to the adapter, checks the matching radio button, selects the
 * starting page and hides the bar. whichPage is shared state: the constructors, changePage and
 * swipes all write it, and it picks both the radio button and the pager position.
 */
package osi.crew.boocard.homeappactivities.undermainactivies;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

import osi.crew.boocard.R;
import osi.crew.boocard.homeappactivities.undermainactivies.booparaactivity.BooParaFragment;
import osi.crew.boocard.homeappactivities.undermainactivies.contactsactivity.ContactsFragment;
import osi.crew.boocard.homeappactivities.undermainactivies.homeactivity.HomeFragment;
import osi.crew.boocard.homeappactivities.undermainactivies.myqractivity.MyQRFragment;

public class HomeContainerFragment extends Fragment {
    private static final String TAG = "HomeContainerFragment";
    /**
     * The child fragments are created once with this container and reused by every adapter built
     * for it.
     */
    private final ContactsFragment cf = new ContactsFragment();
    private final HomeFragment hf = new HomeFragment();
    private final MyQRFragment qrf = new MyQRFragment();
    private final BooParaFragment bpf = new BooParaFragment();
    private ProgressBar pb;
    /**
     * Pager index: 0 contacts, 1 home, 2 my QR, 3 Boo Para. It also indexes the five radio ids, so
     * it must stay within 0 to 4.
     */
    int whichPage;

    public int getWhichPage() {
        return whichPage;
    }

    private CustomViewPager viewPager;
    private ViewPagerAdapter vpa;
    public HomeContainerFragment() {
        // The default opens on page 1, the home page.
        whichPage = 1;
    }

    public HomeContainerFragment(int whichPage) {
        this.whichPage = whichPage;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        // A new adapter is made each time the view is created, on the child fragment manager, so
        // the pages belong to this fragment. The legacy behavior lets off-screen pages be resumed
        // and report visibility through setUserVisibleHint.
        vpa = new ViewPagerAdapter(getChildFragmentManager(), ViewPagerAdapter.BEHAVIOR_SET_USER_VISIBLE_HINT);
        return inflater.inflate(R.layout.fragment_home_container, container, false);
    }

    public ContactsFragment getCf(){
        return cf;
    }

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Posting with zero delay runs the setup after the current main-thread work, so the
        // progress bar can be shown first.
        Handler h = new Handler();

        Runnable r = () -> {
            // If the fragment is detached before this runs, nothing is built and the progress bar
            // stays visible.
            if(getActivity() == null)
                return;
            // Indices match pager positions, so whichPage 1 checks rb_bottom_nav_home. The fifth
            // id has no pager page.
            final int [] pages = {R.id.rb_bottom_nav_contact, R.id.rb_bottom_nav_home, R.id.rb_bottom_nav_myqr, R.id.rb_bottom_nav_wallet, R.id.rb_bottom_nav_myprofile};
            RadioGroup radioGroup = getActivity().findViewById(R.id.bottom_nav_radio_groups);
            radioGroup.check(pages[whichPage]);
            viewPager = view.findViewById(R.id.view_pager);
            // Insertion order fixes the pager positions and must match the order of the radio ids
            // above.
            vpa.addFragment(cf, "Contacts");
            vpa.addFragment(hf, "Home");
            vpa.addFragment(qrf, "My QR");
            vpa.addFragment(bpf, "Boo Para");

            viewPager.setAdapter(vpa);
            viewPager.setPagingEnabled(true);
            // A one-element array lets the anonymous listener update the value, since captured
            // locals must be effectively final.
            final int[] prevPos = {whichPage};
            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    // This callback fires many times during a swipe, so the icon is only swapped
                    // when the position changes. Moves between pages 0 and 1 are ignored without
                    // updating prevPos, because both show the specials icon.
                    if((prevPos[0] == position) || (prevPos[0] == 0 && position == 1) || (prevPos[0] == 1 && position == 0)){

                        // While resting on page 2, the back icon is set again on each callback.
                        if((prevPos[0] == position) && position == 2)
                            ((ImageView)view.findViewById(R.id.specials_for_you)).setImageResource(R.drawable.ic_grey_back_button_icon);
                        return;
                    }
                    // Records the new position. Page 2 then gets the back icon and every other
                    // page gets the specials icon.
                    prevPos[0] = position;


                    ((ImageView)view.findViewById(R.id.specials_for_you)).setImageResource(position == 2 ? R.drawable.ic_grey_back_button_icon : R.drawable.ic_action_specials_for_you);
                }

                @Override
                public void onPageSelected(int position) {
                    // Keeps whichPage in step with swipes, so a recreated view reopens on the last
                    // page.
                    whichPage = position;
                    // Page 3 leaves the radio group unchanged and keeps the previous button
                    // checked.
                    if(position != 3)
                        radioGroup.check(pages[position]);

                    if(getActivity() == null)
                        return;

                    // Hides the soft keyboard on each page change, using the container view's
                    // window token.
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });
            viewPager.setCurrentItem(whichPage);
            // This is the only place the progress bar is hidden.
            pb.setVisibility(View.GONE);
        };
        // pb is assigned before the runnable is posted, so the runnable sees it.
        pb = view.findViewById(R.id.main_activity_progress_bar);
        // The icon is set right away, so it is correct before the pager exists.
        if(whichPage == 2)
            ((ImageView)view.findViewById(R.id.specials_for_you)).setImageResource(R.drawable.ic_grey_back_button_icon);
        else
            ((ImageView)view.findViewById(R.id.specials_for_you)).setImageResource(R.drawable.ic_action_specials_for_you);
        pb.setVisibility(View.VISIBLE);
        h.postDelayed(r, 0);
    }

    /**
     * Storing the target first means a view whose pager is not built yet still opens on it. When
     * the pager exists, the page-change listener runs as usual.
     */
    public void changePage(int changeToPage){
        whichPage = changeToPage;
        if(viewPager != null)
            viewPager.setCurrentItem(changeToPage);
    }

    /**
     * Only the contacts, home and QR pages are told. The Boo Para page is not.
     */
    public void notifyAccountChanged(){
        hf.notifyAccountChanged();
        cf.notifyAccountChanged();
        qrf.notifyAccountChanged();
    }

    /**
     * A new contact only refreshes the contacts page, through its account-changed path.
     */
    public void notifyContactAdded(){
        cf.notifyAccountChanged();
    }

    /**
     * Keeps fragments and titles in parallel lists, so position n gives the nth fragment added and
     * its title.
     */
    private static class ViewPagerAdapter extends FragmentStatePagerAdapter {
        private final ArrayList<Fragment> fragments;
        private final ArrayList<String> fragmentsTitle;

        public ViewPagerAdapter(@NonNull FragmentManager fm, int behavior) {
            super(fm, behavior);
            fragments = new ArrayList<>();
            fragmentsTitle = new ArrayList<>();
        }

        public void addFragment(Fragment fragment, String title){
            fragments.add(fragment);
            fragmentsTitle.add(title);
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return fragmentsTitle.get(position);
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            // POSITION_NONE makes notifyDataSetChanged treat every page as gone and rebuild it.
            return POSITION_NONE;
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the adapter and pager references. The child fragments stay in their final fields.
        vpa = null;
        viewPager = null;
    }
}
