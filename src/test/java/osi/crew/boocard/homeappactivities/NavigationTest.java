/*
 * Drives the main screen after a real log-in through TestServer. It taps the bottom-navigation and
 * specials buttons and presses Back, then checks either the fragment MainActivity reports as
 * selected or the current view-pager page and radio button. Every helper reads the main field, so
 * logIn runs first. tap and back advance time after each action before the next assertion. The
 * exit check installs a SecurityManager that turns System.exit into an exception, then restores
 * the previous manager.
 */
package osi.crew.boocard.homeappactivities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.Permission;

import osi.crew.boocard.R;
import osi.crew.boocard.TestServer;
import osi.crew.boocard.homeappactivities.otheractivities.menuactivity.follownotificationlist.FollowerNotificationFragment;
import osi.crew.boocard.homeappactivities.otheractivities.specialsforyouactivity.SpecialsForYouFragment;
import osi.crew.boocard.homeappactivities.profileactivities.ProfilesContainerFragment;

/** Bottom navigation, Back and the specials button. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
    /**
     * Set only by logIn and null until then, so each test calls logIn before tap, back or
     * assertPage.
     */
    private MainActivity main;

    private void logIn() throws Exception {
        // A new e-mail each time means no run reuses an account from an earlier one.
        String email = TestServer.newEmail();
        TestServer.ensureRunning();
        TestServer.createUser(email, "secret12", "Ada Lovelace");
        // The 500 ms advance after log-in gives the home screen time before the first tap.
        main = TestServer.logIn(email, "secret12").get();
        TestServer.advance(500);
    }

    private void tap(int id) throws Exception {
        // findViewById returns null for an id not in the activity's layout, which makes this throw
        // a NullPointerException.
        main.findViewById(id).performClick();
        TestServer.advance(500);
    }

    private void back() throws Exception {
        // Calls the activity's Back handling directly and advances only 100 ms, less than a tap.
        main.onBackPressed();
        TestServer.advance(100);
    }

    /** The home container shows this page, its button checked, and the carousel its five cards. */
    private void assertPage(int page, int button) {
        assertEquals(page, ((ViewPager) main.findViewById(R.id.view_pager)).getCurrentItem());
        assertEquals(button, ((RadioGroup) main.findViewById(R.id.bottom_nav_radio_groups)).getCheckedRadioButtonId());
        // Every page check also counts the carousel, so returning to the home container must keep
        // its five cards.
        assertEquals(5, ((RecyclerView) main.findViewById(R.id.carousel)).getAdapter().getItemCount());
    }

    @Test
    public void bottomNavigationOpensEachPageAndBackWalksThemBackThenExitsOnASecondPress() throws Exception {
        logIn();
        assertEquals("Ada Lovelace", ((TextView) main.findViewById(R.id.card_name)).getText().toString()); // no company
        tap(R.id.rb_bottom_nav_wallet);
        // The wallet button shows a fragment rather than a pager page, so the selected fragment's
        // class is checked instead of assertPage.
        assertEquals(FollowerNotificationFragment.class, main.getSelected().getClass());
        tap(R.id.rb_bottom_nav_home);
        // The asserts fix the pager order: contact is page 0, home page 1 and My QR page 2.
        assertPage(1, R.id.rb_bottom_nav_home);
        tap(R.id.rb_bottom_nav_contact);
        assertPage(0, R.id.rb_bottom_nav_contact);
        tap(R.id.rb_bottom_nav_myqr);
        assertPage(2, R.id.rb_bottom_nav_myqr);
        tap(R.id.nav_my_profile_layout);
        assertEquals(ProfilesContainerFragment.class, main.getSelected().getClass());

        // Back retraces the visits in reverse, profile to My QR and then to contact, and the home
        // and wallet visits are not revisited before the exit prompt.
        back();
        // An extra 500 ms on top of back's 100 ms before the return to My QR is checked.
        TestServer.advance(500);
        assertPage(2, R.id.rb_bottom_nav_myqr);
        back();
        assertPage(0, R.id.rb_bottom_nav_contact);
        back();
        // A third Back on the contact page only shows the press-again-to-exit message in the main
        // layout.
        assertTrue(TestServer.shows(main.findViewById(R.id.MAIN_ACTIVITY_RELATIVE_LAYOUT), main.getString(R.string.press_again_to_exit)));
        TestServer.advance(2100); // too late: only asks again
        back();
        // The second press came after 2100 ms, so the activity is still running.
        assertFalse(main.isFinishing());

        // In time: finish() and System.exit(0), which is stopped here (Java 17 still allows a SecurityManager).
        SecurityManager before = System.getSecurityManager();
        // Starts at -1, so the last assertion fails unless checkExit ran with status 0.
        int[] exit = {-1};
        System.setSecurityManager(new SecurityManager() {
            // Left empty so every other permission check passes, including restoring the previous
            // manager in the finally block.
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                // Records the status, then throws so System.exit cannot end the test JVM, and the
                // exception propagates out of back() to the catch below.
                exit[0] = status;
                throw new SecurityException();
            }
        });
        try {
            back();
        } catch (SecurityException stopped) {
            // finish() must already have run by the time System.exit was reached.
            assertTrue(main.isFinishing());
        } finally {
            // Restored whether or not back() threw, so later tests run without this manager.
            System.setSecurityManager(before);
        }
        // If back() returned without calling System.exit, the catch is skipped and this fails with
        // -1.
        assertEquals(0, exit[0]);
    }

    @Test
    public void specialsButtonOpensThePageAndAgainGoesBack() throws Exception {
        logIn();
        // The specials button toggles: the first tap opens the specials fragment, and the second
        // returns to home page 1 with the home button checked.
        tap(R.id.specials_for_you);
        assertEquals(SpecialsForYouFragment.class, main.getSelected().getClass());
        tap(R.id.specials_for_you);
        assertPage(1, R.id.rb_bottom_nav_home);
    }
}
