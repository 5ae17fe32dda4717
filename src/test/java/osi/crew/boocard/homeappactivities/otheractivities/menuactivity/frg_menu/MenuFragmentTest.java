/*
 * Robolectric tests that drive the menu of a logged-in MainActivity on a screen with the h900dp
 * qualifier. Each test creates a new user through TestServer, logs in and opens the menu from the
 * home header. The first test runs one long sequence: six web-page rows, then notification
 * settings, then the menu icon. That sequence works only because each icon tap returns the pager
 * to its single menu page. The second test checks that the list survives the activity being
 * paused, stopped, restarted and resumed.
 */
package osi.crew.boocard.homeappactivities.otheractivities.menuactivity.frg_menu;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import osi.crew.boocard.R;
import osi.crew.boocard.TestServer;
import osi.crew.boocard.homeappactivities.MainActivity;
import osi.crew.boocard.homeappactivities.otheractivities.menuactivity.frg_notificationsettings.NotificationSettingsFragment;
import osi.crew.boocard.homeappactivities.otheractivities.menuactivity.frg_webview.WebViewFragment;
import osi.crew.boocard.homeappactivities.undermainactivies.HomeContainerFragment;

/** Menu: its items, the web pages, notification settings and the menu icon. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h900dp")
public class MenuFragmentTest {
    /**
     * Assigned by each test after login and read by click, text and open, so those helpers work
     * only after that assignment.
     */
    private MainActivity main;

    /**
     * Each click is followed by TestServer.advance(500), so pager moves, fragment changes and
     * sheets started by the click have happened before the caller inspects views.
     */
    private void click(View view) throws Exception {
        view.performClick();
        TestServer.advance(500);
    }

    private String text(View root, int id) {
        // A null root searches the whole activity, which is how the menu title outside any row is
        // read; otherwise the lookup is limited to the given row or page, and the id must name a
        // TextView.
        return ((TextView) (root == null ? main.findViewById(id) : root.findViewById(id))).getText().toString();
    }

    /** Taps menu row i: its page opens as page 1 of the menu pager, under the row's title. */
    private Fragment open(int row) throws Exception {
        // getChildAt indexes laid-out children, not adapter positions, so the row must currently
        // be on screen.
        View item = ((ListView) main.findViewById(R.id.list)).getChildAt(row);
        click(item);
        ViewPager pager = main.findViewById(R.id.menu_view_pager);
        // The menu is page 0, so an opened row must move the pager to page 1.
        assertEquals(1, pager.getCurrentItem());
        assertEquals(text(item, R.id.content), text(null, R.id.menu_title));
        // The fragment behind page 1 is returned so callers can check its class and view.
        return ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(1);
    }

    /** Turns a switch on and picks a duration in the sheet that opens. */
    private void pick(Fragment settings, int switchId, int durationId) throws Exception {
        // The switch click opens a sheet in the settings fragment's child fragment manager under
        // the tag "Accounts", and the duration is tapped inside that sheet's view.
        click(settings.getView().findViewById(switchId));
        click(((DialogFragment) settings.getChildFragmentManager().findFragmentByTag("Accounts")).getView().findViewById(durationId));
    }

    @Test
    public void menuListsItsItemsOpensEachPageAndTheIconGoesBack() throws Exception {
        // A fresh email keeps createUser from clashing with users made by other test runs.
        String email = TestServer.newEmail();
        TestServer.ensureRunning();
        TestServer.createUser(email, "secret12", "Ada");
        main = TestServer.logIn(email, "secret12").get();
        TestServer.advance(500);
        click(main.findViewById(R.id.home_menu_text_view));
        // The menu adapter must hold exactly 10 entries.
        assertEquals(10, ((ListView) main.findViewById(R.id.list)).getCount());
        // The icon has no id lookup here; it is taken as the first child of the title's parent.
        View menuIcon = ((ViewGroup) main.findViewById(R.id.menu_title).getParent()).getChildAt(0);

        // Rows 2 to 7 map in order onto these six strings: open(2 + i) pairs row 2 with
        // what_is_boo_card_url and row 7 with faq_url.
        int[] urls = {R.string.what_is_boo_card_url, R.string.what_is_boo_gift_url, R.string.point_gain_url,
                R.string.user_agreement_url, R.string.privacy_policy_url, R.string.faq_url};
        for (int i = 0; i < urls.length; i++) {
            Fragment page = open(2 + i);
            assertEquals(WebViewFragment.class, page.getClass());
            // The WebView shadow reports the last URL loaded, which must equal the resource
            // string.
            assertEquals(main.getString(urls[i]), shadowOf((WebView) page.getView()).getLastLoadedUrl());
            // From an open page the icon goes back to the menu, so the title reads "Menu" and the
            // pager has one page again, ready for the next open(2 + i).
            click(menuIcon);
            assertEquals("Menu", text(null, R.id.menu_title));
            assertEquals(1, ((ViewPager) main.findViewById(R.id.menu_view_pager)).getAdapter().getCount());
        }

        Fragment settings = open(0);
        assertEquals(NotificationSettingsFragment.class, settings.getClass());
        View view = settings.getView();
        // Pause is set to one hour and reminders to one day, and each label must then show the
        // matching string.
        pick(settings, R.id.pause_notif, R.id.one_hour);
        pick(settings, R.id.remainder_notif, R.id.one_day);
        assertEquals(main.getString(R.string.notif_one_hour_label_str), text(view, R.id.time_for_pause_text_view));
        assertEquals(main.getString(R.string.notif_one_day_label_str), text(view, R.id.time_for_reminders_text_view));
        // A second click on the pause switch turns it off, and its duration label becomes
        // INVISIBLE, not GONE.
        click(view.findViewById(R.id.pause_notif)); // off again
        assertEquals(View.INVISIBLE, view.findViewById(R.id.time_for_pause_text_view).getVisibility());

        // The first tap returns from settings to the menu and the second leaves the menu, after
        // which MainActivity's selected fragment is the home container.
        click(menuIcon);
        click(menuIcon);
        assertEquals(HomeContainerFragment.class, main.getSelected().getClass());
    }

    @Test
    public void menuKeepsItsItemsWhenTheAppIsLeftAndOpenedAgain() throws Exception {
        String email = TestServer.newEmail();
        TestServer.ensureRunning();
        TestServer.createUser(email, "secret12", "Ada");
        ActivityController<MainActivity> controller = TestServer.logIn(email, "secret12");
        main = controller.get();
        TestServer.advance(500);
        click(main.findViewById(R.id.home_menu_text_view));
        // After the lifecycle round trip the list must still report all 10 items from its adapter.
        controller.pause().stop().restart().resume();               // the home button, then back to the app
        TestServer.advance(500);
        assertEquals(10, ((ListView) main.findViewById(R.id.list)).getAdapter().getCount());
    }
}
