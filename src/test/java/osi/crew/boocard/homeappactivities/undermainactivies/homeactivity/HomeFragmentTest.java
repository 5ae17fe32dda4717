/*
 * Logs in a new user whose account has a company name, a contact who follows back and a one-way
 * follower, then checks the home carousel: five cards, the company name on the profile card, a
 * follow-request count of "1" on card 3, and what tapping each card opens. tapCard acts as a user
 * does, first centring a side card and then opening it. The second test leaves home as soon as the
 * cards are set up and requires the profile page to stay selected once the count's reply has had
 * time to arrive.
 */
package osi.crew.boocard.homeappactivities.undermainactivies.homeactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import osi.crew.boocard.R;
import osi.crew.boocard.TestServer;
import osi.crew.boocard.homeappactivities.MainActivity;
import osi.crew.boocard.homeappactivities.otheractivities.menuactivity.MenuContainerFragment;
import osi.crew.boocard.homeappactivities.otheractivities.menuactivity.follownotificationlist.FollowerNotificationFragment;
import osi.crew.boocard.homeappactivities.profileactivities.ProfilesContainerFragment;

/** Home: the carousel's cards, the profile card's name, the follow-request count, each card's tap. */
@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {
    /**
     * Shared with tapCard and looked up again after each return to home, so taps always go to the
     * current carousel.
     */
    private RecyclerView carousel;

    /** Taps a card as a user does: a side card first comes to the centre, the centred one opens. */
    private void tapCard(int position) throws Exception {
        View card = carousel.findViewHolderForAdapterPosition(position).itemView;
        // A scale below 1 marks a side card; its first tap centres it, and 1000 ms lets that
        // finish before the opening tap.
        if (card.getScaleX() < 1f) {
            card.performClick();
            TestServer.advance(1000);
        }
        // The holder is looked up again because the view at that position may have changed during
        // centring.
        carousel.findViewHolderForAdapterPosition(position).itemView.performClick();
        TestServer.advance(500);
    }

    @Test
    public void homeShowsCardsCompanyAndRequestCountAndEachCardOpensItsPage() throws Exception {
        TestServer.ensureRunning();
        String email = TestServer.newEmail();
        JSONObject me = TestServer.createUser(email, "secret12", "Ada");
        String mine = TestServer.accountId(me);
        TestServer.post("/boocard/account-post", "_id", me.getString("_id"), "control", "c", "accId", mine, "companyName", "Acme");
        String bob = TestServer.accountId(TestServer.createUser(TestServer.newEmail(), "secret12", "Bob"));
        String cid = TestServer.accountId(TestServer.createUser(TestServer.newEmail(), "secret12", "Cid"));
        TestServer.post("/boocontact/contact-post", "_id", mine, "cid", bob);
        // A contact posted back to the user makes Bob a mutual contact, which the expected count
        // does not include; Cid's one-way contact is the single request.
        TestServer.post("/boocontact/contact-post", "_id", bob, "cid", mine); // contactFollower: no request
        TestServer.post("/boocontact/contact-post", "_id", cid, "cid", mine); // unkFollower: a request
        MainActivity main = TestServer.logIn(email, "secret12").get();
        TestServer.advance(500);
        carousel = main.findViewById(R.id.carousel);

        // Five cards: positions 0 to 4, with the request count on card 3.
        assertEquals(5, carousel.getAdapter().getItemCount());
        assertEquals("Acme", ((TextView) main.findViewById(R.id.card_name)).getText().toString());
        assertTrue(TestServer.idleUntil(() -> "1".contentEquals(((TextView) carousel.findViewHolderForAdapterPosition(3)
                .itemView.findViewById(R.id.notification_text_view)).getText()), 8000));

        // Card 4 must start an http VIEW intent, and card 1 must move the view pager to page 3.
        tapCard(4);
        Intent shop = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, shop.getAction());
        assertEquals("http", shop.getData().getScheme());
        tapCard(1);
        assertEquals(3, ((ViewPager) main.findViewById(R.id.view_pager)).getCurrentItem());

        // Each listed card is opened from a fresh home screen and must leave the matching page
        // selected.
        int[] cards = {3, 0, 2};
        Class<?>[] pages = {FollowerNotificationFragment.class, MenuContainerFragment.class, ProfilesContainerFragment.class};
        for (int i = 0; i < cards.length; i++) {
            main.findViewById(R.id.rb_bottom_nav_home).performClick();
            TestServer.advance(500);
            carousel = main.findViewById(R.id.carousel);
            tapCard(cards[i]);
            assertEquals(pages[i], main.getSelected().getClass());
        }
    }

    @Test
    public void requestCountArrivingAfterTheHomeScreenClosedIsDropped() throws Exception {
        TestServer.ensureRunning();
        String email = TestServer.newEmail();
        TestServer.createUser(email, "secret12", "Ada");
        MainActivity main = TestServer.logIn(email, "secret12").get();
        carousel = main.findViewById(R.id.carousel);
        while (carousel.getAdapter() == null) shadowOf(Looper.getMainLooper()).runOneTask(); // cards set up, count asked for
        main.findViewById(R.id.nav_my_profile_layout).performClick(); // the user leaves before the count comes
        // Committing the switch at once makes sure home is already gone when the reply arrives
        // during the idle.
        main.getSupportFragmentManager().executePendingTransactions();
        TestServer.idleFor(1000);
        assertEquals(ProfilesContainerFragment.class, main.getSelected().getClass());
    }
}
