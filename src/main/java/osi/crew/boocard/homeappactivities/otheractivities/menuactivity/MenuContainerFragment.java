/*
 * Hosts a ViewPager that works as a stack of menu screens, with the title text kept in step with
 * the page shown. The pager starts with a single MenuFragment page titled "Menu".
 * addAndChangeFragment pushes a new page, records the host MainActivity's previous selection and
 * jumps to the new page. Swiping back to a lower page pops the last page off the adapter.
 * changePage jumps to an existing page.
 */
package osi.crew.boocard.homeappactivities.otheractivities.menuactivity;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

import osi.crew.boocard.R;
import osi.crew.boocard.homeappactivities.MainActivity;
import osi.crew.boocard.homeappactivities.otheractivities.menuactivity.follownotificationlist.FollowerNotificationFragment;
import osi.crew.boocard.homeappactivities.otheractivities.menuactivity.frg_menu.MenuFragment;

public class MenuContainerFragment extends Fragment {
    /**
     * Created once per fragment instance and re-added as page 0 each time the view is rebuilt.
     */
    private final MenuFragment mf = new MenuFragment();
    private TextView menuTitle;
    private ViewPager menuViewPager;
    private ViewPagerAdapter vpa;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The adapter is rebuilt with every view, so its page lists start empty and onViewCreated
        // must run before addAndChangeFragment or changePage are called.
        vpa = new ViewPagerAdapter(getChildFragmentManager(), 0);
        return inflater.inflate(R.layout.fragment_menu_container, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        menuTitle = view.findViewById(R.id.menu_title);
        menuViewPager = view.findViewById(R.id.menu_view_pager);

        vpa.addFragment(mf, "Menu");
        menuViewPager.setAdapter(vpa);
        // A one-element array lets the anonymous listener update the last selected position, since
        // a captured local must be effectively final.
        final int[] prePos = {0};
        menuViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Only backward moves pop a page: with pages [Menu, X] on page 1, selecting 0 sets
                // the title to "Menu", removes X and leaves a count of 1, while forward moves
                // leave the pages as they are.
                if (position < prePos[0]) {
                    menuTitle.setText(vpa.getPageTitle(position));
                    vpa.deleteFinalFragment();
                    vpa.notifyDataSetChanged();
                }
                prePos[0] = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * Appends f as a new page and sets the title first, then pushes MainActivity's current
     * selection onto its history before making this fragment and page current, and finally moves
     * the pager to page, the index the caller wants shown.
     */
    public void addAndChangeFragment(Fragment f, String title, int page) {
        menuTitle.setText(title);
        vpa.addFragment(f, title);
        vpa.notifyDataSetChanged();
        MainActivity activity = ((MainActivity) getActivity());
        // When the fragment is detached, the page stays added but neither the history nor the
        // current pager position changes.
        if (activity == null) return;

        activity.addPrevSelected(activity.getSelected());
        activity.addPrevSelectedFragmentPage(activity.getSelectedFragmentPage());

        activity.setSelected(this);
        activity.setSelectedFragmentPage(page);


        // Opening the follower notification list also checks the wallet button in the activity's
        // bottom navigation group.
        if (f instanceof FollowerNotificationFragment){
            RadioGroup rg = activity.findViewById(R.id.bottom_nav_radio_groups);
            rg.check(R.id.rb_bottom_nav_wallet);
        }

        menuViewPager.setCurrentItem(page);
    }


    /**
     * whichPage must be a valid page index, since the title is read from the adapter's list, and a
     * null value fails when it is unboxed.
     */
    public void changePage(Integer whichPage) {
        Log.i("TAG", "changePage: " + whichPage);
        menuViewPager.setCurrentItem(whichPage);
        menuTitle.setText(vpa.getPageTitle(whichPage).toString());
    }

    /**
     * Keeps two parallel lists in which index i holds both the fragment and the title of page i,
     * so every add or remove changes both lists together.
     */
    private static class ViewPagerAdapter extends FragmentStatePagerAdapter {
        private final ArrayList<Fragment> fragments = new ArrayList<Fragment>();
        private final ArrayList<String> fragmentsTitle = new ArrayList<String>();

        public ViewPagerAdapter(@NonNull FragmentManager fm, int behavior) {
            super(fm, behavior);
        }

        public void addFragment(Fragment fragment, String title) {
            fragments.add(fragment);
            fragmentsTitle.add(title);
        }

        /**
         * Removes the newest page, which is the top of the stack, and throws on an empty adapter.
         */
        public void deleteFinalFragment() {
            fragments.remove(fragments.size() - 1);
            fragmentsTitle.remove(fragmentsTitle.size() - 1);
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

        @Nullable
        @Override
        public CharSequence getPageTitle(int position) {
            return fragmentsTitle.get(position);
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            //this is done so that the viewPagerAdapter could be refresh after an item is removed from its source
            //note super.getItemPosition(object) won't work and will reproduce the last view kept in the ViewPager
            return POSITION_NONE;
        }
    }
}
