/*
 * Builds follow-notification states on the server through its HTTP endpoints, logs one user in,
 * and checks the follower list's rows and buttons along with the server's notifications after taps
 * and swipes. account creates a user with a company name, add posts a contact, and sendRequest and
 * accept move notifications between types. notif finds a notification by the account that caused
 * it, and sendRequest, accept and gone rely on it. openList, waitRows and row locate rows in the
 * RecyclerView, polling because the list fills only after a server reply. Each String[] account is
 * {email, account id}, and the helpers use index 1 as the id.
 */
package osi.crew.boocard.homeappactivities.otheractivities.menuactivity.follownotificationlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import osi.crew.boocard.R;
import osi.crew.boocard.TestServer;
import osi.crew.boocard.homeappactivities.MainActivity;
import osi.crew.boocard.homeappactivities.otheractivities.menuactivity.MenuContainerFragment;

/** Follow notifications: the list of each type, follow back and accept, and swipe to delete, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class FollowerNotificationFragmentTest {

    /**
     * Password for every user these tests create.
     */
    private static final String PW = "secret12";

    /** A new user whose account shows the given company name; returns {email, account id}. */
    private static String[] account(String company) throws Exception {
        String email = TestServer.newEmail();
        JSONObject all = TestServer.createUser(email, PW, company);
        // Only the first account of the new user is used, and its _id is what the notification and
        // contact endpoints take.
        String accId = all.getJSONArray("accounts").getJSONObject(0).getString("_id");
        // Setting companyName matters because rows show it; a user without one is listed under the
        // person name, as Una Known in the first test.
        TestServer.post("/boocard/account-post", "_id", all.getString("_id"), "control", "c", "accId", accId,
                "companyName", company);
        return new String[]{email, accId};
    }

    private static void add(String[] adder, String[] added) throws Exception {
        // adder adds added as a contact, which, as the tests rely on, gives added a notification
        // caused by adder.
        TestServer.post("/boocontact/contact-post", "_id", adder[1], "cid", added[1]);
    }

    /** The server's (newest) notification of account `of` caused by account `from`, or null. */
    private static JSONObject notif(String[] of, String[] from) throws Exception {
        // Walks the returned notifications in order and returns the first whose contact _id equals
        // from's account id.
        JSONArray list = TestServer.post("/boonotification/notification-get", "accId", of[1]).getJSONArray("notifications");
        for (int i = 0; i < list.length(); i++) {
            if (list.getJSONObject(i).getJSONObject("contact").getString("_id").equals(from[1])) return list.getJSONObject(i);
        }
        return null;
    }

    /** `me` follows back `other`, who added me: me -> requestSent, other -> wantsToFollow. */
    private static void sendRequest(String[] me, String[] other) throws Exception {
        // The notifId sent is the one other caused on me, so other must have added me first;
        // otherwise notif returns null and this throws.
        TestServer.post("/boonotification/send-request", "accId", me[1], "cid", other[1],
                "notifId", notif(me, other).getString("_id"));
    }

    /** `me` accepts the follow request of `other` as the app does. */
    private static void accept(String[] me, String[] other) throws Exception {
        // Posted as other adding me, with controlNotif set and both ids: the notification me
        // caused on other and the one other caused on me.
        TestServer.post("/boocontact/contact-post", "_id", other[1], "cid", me[1], "controlNotif", "trueControl",
                "contactNotifId", notif(other, me).getString("_id"), "myNotifId", notif(me, other).getString("_id"));
    }

    /** Opens the list from the bottom navigation and waits for `rows` rows. */
    private static RecyclerView openList(MainActivity main, int rows) throws Exception {
        TestServer.advance(300);     // the home page's delayed setup and its fetch run first, as before a person can tap
        TestServer.idleFor(300);
        // The wallet button opens the list, whose fragment is then the one MainActivity reports as
        // selected.
        main.findViewById(R.id.rb_bottom_nav_wallet).performClick();
        TestServer.idleFor(200);
        return waitRows(main.getSelected().getView(), rows);
    }

    private static RecyclerView waitRows(View fragmentView, int rows) throws Exception {
        RecyclerView rv = fragmentView.findViewById(R.id.follower_rc_view);
        // Waits up to 5000 ms for exactly rows items whose last one has a view holder, meaning
        // every row is laid out; for 0 an empty adapter is enough. Six laid-out rows depend on the
        // class's 1000dp-tall screen.
        assertTrue(TestServer.idleUntil(() -> rv.getAdapter().getItemCount() == rows
                && (rows == 0 || rv.findViewHolderForAdapterPosition(rows - 1) != null), 5000));
        return rv;
    }

    private static FollowerNotifViewHolder row(RecyclerView rv, String company) {
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            FollowerNotifViewHolder h = (FollowerNotifViewHolder) rv.findViewHolderForAdapterPosition(i);
            // Matches on the name text, so it returns null when no laid-out holder shows the
            // company, for example after that row was removed.
            if (h != null && company.equals(h.getName().getText().toString())) return h;
        }
        return null;
    }

    /** Swipes the row at `position` across the list as a finger would, left (-1) or right (+1), for ItemTouchHelper. */
    private static void swipe(RecyclerView rv, int position, int direction) {
        View item = rv.findViewHolderForAdapterPosition(position).itemView;
        // Starts at the row's centre, moves a tenth of the width every 10 ms for ten steps, then
        // lifts a full width away. For a 1000 px list swiped left: 500, 400, 300 down to -500.
        float x = rv.getWidth() / 2f, y = item.getTop() + item.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        rv.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int step = 1; step <= 10; step++) {
            rv.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 10, MotionEvent.ACTION_MOVE,
                    x + direction * step * rv.getWidth() / 10f, y, 0));
        }
        rv.dispatchTouchEvent(MotionEvent.obtain(down, down + 110, MotionEvent.ACTION_UP,
                x + direction * rv.getWidth(), y, 0));
        // Runs the main looper for 600 ms so the swipe's settling and its callback can finish
        // before the caller checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    private static boolean gone(String[] of, String[] from) {
        try {
            return notif(of, from) == null;
        } catch (Exception e) {
            // A failed request counts as not gone, so idleUntil keeps polling instead of taking an
            // error as a deletion.
            return false;
        }
    }

    @Test
    public void listShowsEachTypeFromBottomNavigationAndMenu() throws Exception {
        // a gets no email because it never logs in, and no company, so its row shows the person
        // name.
        String[] me = account("Me Ltd"), a = {null, TestServer.accountId(TestServer.createUser(TestServer.newEmail(), PW, "Una Known"))},
                c = account("Back Ltd"), d = account("Sent Ltd"),
                e = account("Wants Ltd"), f = account("Approved Ltd"), g = account("Mine Ltd");
        add(a, me);                                                  // unkFollower
        add(me, c); add(c, me);                                      // contactFollower
        add(d, me); sendRequest(me, d);                              // requestSent
        add(me, e); sendRequest(e, me);                              // wantsToFollow
        add(f, me); sendRequest(me, f); accept(f, me);               // requestApprovedContact
        add(me, g); sendRequest(g, me); accept(me, g);               // requestApprovedMe
        // All six notifications exist before me logs in, so the first fetch already includes every
        // one of them.
        MainActivity main = TestServer.logIn(me[0], PW).get();

        RecyclerView rv = openList(main, 6);
        assertEquals(View.VISIBLE, main.getSelected().getView().findViewById(R.id.title).getVisibility());
        // Each entry gives the name, message, first-button text, and second-button text or null.
        // Null also means the first button is disabled and the second is gone.
        String[][] expected = {
                {"Una Known", main.getString(R.string.started_to_follow_you_follow_back_str), "Follow", "Delete"},  // no company
                {"Back Ltd", main.getString(R.string.started_to_follow_you_back_str), "Following", null},
                {"Sent Ltd", main.getString(R.string.request_sent_msg_str), "Sent", null},
                {"Wants Ltd", main.getString(R.string.wants_to_follow_you_str), "Accept", "Reject"},
                {"Approved Ltd", main.getString(R.string.request_approved_by_contact_str), "Following", null},
                {"Mine Ltd", main.getString(R.string.after_request_approved_by_me_str), "Following", null}};
        for (String[] x : expected) {
            // row returns null for a missing name, so a missing row fails here with a
            // NullPointerException.
            FollowerNotifViewHolder h = row(rv, x[0]);
            assertEquals(x[0], x[1], h.getMsg().getText().toString());
            assertEquals(x[0], x[2], h.getFirstButton().getText().toString());
            assertEquals(x[0], x[3] != null, h.getFirstButton().isEnabled());
            assertEquals(x[0], x[3] != null ? View.VISIBLE : View.GONE, h.getSecondButton().getVisibility());
            if (x[3] != null) assertEquals(x[0], x[3], h.getSecondButton().getText().toString());
        }

        // From the menu: the same list, under the menu's own title.
        main.findViewById(R.id.rb_bottom_nav_home).performClick();
        TestServer.idleFor(200);
        main.findViewById(R.id.home_menu_text_view).performClick();
        TestServer.idleFor(300);
        ListView menu = main.findViewById(R.id.list);
        // Clicks the menu row whose content text is the follow-requests label.
        for (int i = 0; i < menu.getChildCount(); i++) {
            TextView content = menu.getChildAt(i).findViewById(R.id.content);
            if (content.getText().toString().equals(main.getString(R.string.follow_requests_str))) menu.getChildAt(i).performClick();
        }
        Fragment list = null;
        TestServer.idleFor(300);
        // Opened from the menu, the list is a child fragment of the menu container, so it is
        // searched for there rather than taken from getSelected.
        for (Fragment fr : ((MenuContainerFragment) main.getSelected()).getChildFragmentManager().getFragments()) {
            if (fr instanceof FollowerNotificationFragment) list = fr;
        }
        waitRows(list.getView(), 6);
        // Inside the menu the list hides its own title, the menu title shows the follow-requests
        // label, and the wallet button is checked.
        assertEquals(View.GONE, list.getView().findViewById(R.id.title).getVisibility());
        assertEquals(main.getString(R.string.follow_requests_str), ((TextView) main.findViewById(R.id.menu_title)).getText().toString());
        assertTrue(((RadioButton) main.findViewById(R.id.rb_bottom_nav_wallet)).isChecked());
    }

    @Test
    public void followBackThenAcceptAddsTheFollower() throws Exception {
        String[] me = account("Me Ltd"), a = account("Asker Ltd"), x = account("Known Ltd");
        add(me, x); sendRequest(x, me); add(x, me);                  // x asks, then adds me itself: accept says "neutral"
        // me adds a, which gives a a notification from me that a can follow back.
        add(me, a);
        MainActivity asker = TestServer.logIn(a[0], PW).get();
        RecyclerView rv = openList(asker, 1);
        List<String> askerMessages = TestServer.messages(asker);
        row(rv, "Me Ltd").getFirstButton().performClick();           // Follow (back)
        assertTrue(TestServer.idleUntil(() -> askerMessages.contains(asker.getString(R.string.request_sent_msg_str)), 5000));
        // After Follow, the button reads the sent label and the server type of a's notification
        // from me becomes requestSent.
        assertEquals(asker.getString(R.string.request_sent_btn_str), row(rv, "Me Ltd").getFirstButton().getText().toString());
        assertEquals("requestSent", notif(a, me).getString("type"));

        MainActivity main = TestServer.logIn(me[0], PW).get();
        // me now has three notifications: a's request, plus two from x, namely its request and the
        // one from x adding me.
        rv = openList(main, 3);
        List<String> shown = TestServer.messages(main);
        FollowerNotifViewHolder h = row(rv, "Asker Ltd");
        assertEquals(main.getString(R.string.wants_to_follow_you_str), h.getMsg().getText().toString());
        h.getFirstButton().performClick();                           // Accept
        assertTrue(TestServer.idleUntil(() -> shown.contains(main.getString(R.string.successfully_added_str)), 5000));
        TestServer.idleFor(100);
        assertEquals(main.getString(R.string.after_request_approved_by_me_str), row(rv, "Asker Ltd").getMsg().getText().toString());
        assertEquals("requestApprovedMe", notif(me, a).getString("type"));
        assertEquals("requestApprovedContact", notif(a, me).getString("type"));
        JSONObject askerAcc = TestServer.post("/boocard/boouser-login", "email", a[0], "password", PW)
                .getJSONObject("allData").getJSONArray("accounts").getJSONObject(0);
        // a's first contact is now me, read back through a fresh server log-in.
        assertEquals(me[1], askerAcc.getJSONArray("contacts").getJSONObject(0).getString("_id"));

        // Accepting one who already has me: the notification goes, on the server and in the list.
        for (int i = 0; i < 3; i++) {
            // Only x's request still shows Accept, because a's row and x's contactFollower row
            // both show Following.
            TextView button = ((FollowerNotifViewHolder) rv.findViewHolderForAdapterPosition(i)).getFirstButton();
            if (button.getText().toString().equals("Accept")) button.performClick();
        }
        // rv was reassigned above, so the lambda needs this effectively final copy.
        RecyclerView rows = rv;
        assertTrue(TestServer.idleUntil(() -> rows.getAdapter().getItemCount() == 2, 5000));
        assertTrue(shown.contains(main.getString(R.string.already_on_contact_list_str)));
        assertEquals("contactFollower", notif(me, x).getString("type"));
        // The server keeps two: a's approved notification and x's contactFollower one.
        assertEquals(2, TestServer.post("/boonotification/notification-get", "accId", me[1]).getJSONArray("notifications").length());
    }

    @Test
    public void afterANeutralAcceptTheRowsBelowAcceptAndRejectTheirOwnRequest() throws Exception {
        String[] me = account("Me Ltd"), x = account("Known Ltd"), p = account("Pat Ltd"), q = account("Quinn Ltd");
        add(me, q); sendRequest(q, me); add(me, p); sendRequest(p, me);
        add(me, x); sendRequest(x, me); add(x, me);                  // newest first: Known twice, Pat, Quinn
        MainActivity main = TestServer.logIn(me[0], PW).get();
        RecyclerView rv = openList(main, 4);
        List<String> shown = TestServer.messages(main);
        ((FollowerNotifViewHolder) rv.findViewHolderForAdapterPosition(1)).getFirstButton().performClick();  // "neutral"
        // The neutral accept removes that row, leaving three, and the taps below must still act on
        // Pat's and Quinn's own notifications.
        assertTrue(TestServer.idleUntil(() -> rv.getAdapter().getItemCount() == 3, 5000));
        TestServer.advance(500);
        row(rv, "Pat Ltd").getFirstButton().performClick();
        assertTrue(TestServer.idleUntil(() -> shown.contains(main.getString(R.string.successfully_added_str)), 5000));
        TestServer.advance(500);
        assertEquals(main.getString(R.string.after_request_approved_by_me_str), row(rv, "Pat Ltd").getMsg().getText().toString());
        row(rv, "Quinn Ltd").getSecondButton().performClick();        // Reject
        TestServer.advance(500);
        // Reject removes Quinn's row, leaving Pat's and x's remaining row.
        assertEquals(2, rv.getAdapter().getItemCount());
        assertNull(row(rv, "Quinn Ltd"));
    }

    @Test
    public void rejectAndDeleteAreKeptWhenTheListOpensAgain() throws Exception {
        String[] me = account("Me Ltd"), a = account("Unk Ltd"), e = account("Wants Ltd");
        add(a, me); add(me, e); sendRequest(e, me);                  // unkFollower, wantsToFollow
        MainActivity main = TestServer.logIn(me[0], PW).get();
        RecyclerView rv = openList(main, 2);
        row(rv, "Wants Ltd").getSecondButton().performClick();        // Reject
        TestServer.advance(500);
        row(rv, "Unk Ltd").getSecondButton().performClick();          // Delete
        TestServer.advance(500);
        // Both actions must remove the notifications on the server, not only from the list.
        assertTrue(TestServer.idleUntil(() -> gone(me, a) && gone(me, e), 5000));
        main.findViewById(R.id.rb_bottom_nav_home).performClick();
        TestServer.idleFor(200);
        // Reopening waits for an empty list, which times out if either row came back.
        openList(main, 0);
    }

    @Test
    public void swipeLeftOrRightDeletesOnServerAndAFailedDeleteRestoresTheRow() throws Exception {
        String[] me = account("Me Ltd"), a = account("One Ltd"), b = account("Two Ltd"), c = account("Three Ltd");
        add(a, me); add(b, me); add(c, me);
        MainActivity main = TestServer.logIn(me[0], PW).get();
        RecyclerView rv = openList(main, 3);
        // From here on, this counts every removed and inserted item the adapter reports.
        int[] removedInserted = new int[2];
        rv.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeRemoved(int start, int count) {
                removedInserted[0] += count;
            }

            @Override
            public void onItemRangeInserted(int start, int count) {
                removedInserted[1] += count;
            }
        });

        swipe(rv, 0, -1);                                            // newest first: Three Ltd
        assertTrue(TestServer.idleUntil(() -> gone(me, c), 5000));
        swipe(rv, 1, 1);                                             // One Ltd
        assertTrue(TestServer.idleUntil(() -> gone(me, a), 5000));
        // Only Two Ltd is left.
        assertEquals(1, rv.getAdapter().getItemCount());

        // Already gone on the server: the delete answers "false" and the row comes back.
        TestServer.post("/boonotification/notif-delete", "accId", notif(me, b).getString("_id"));
        swipe(rv, 0, -1);
        // The swipe removes the row at once and inserts it again when the delete answers false, so
        // this waits for one insertion and a laid-out row 0.
        assertTrue(TestServer.idleUntil(() -> removedInserted[1] == 1 && rv.findViewHolderForAdapterPosition(0) != null, 5000));
        // Three removals, one per swipe, including the one undone.
        assertEquals(3, removedInserted[0]);
        assertEquals(1, rv.getAdapter().getItemCount());
        assertEquals("Two Ltd", ((FollowerNotifViewHolder) rv.findViewHolderForAdapterPosition(0)).getName().getText().toString());
    }

    @Test
    public void aFailedFollowBackLeavesTheRowAFollowerToFollowBack() throws Exception {
        String[] me = account("Me Ltd"), a = account("Unk Ltd");
        add(a, me);                                                  // unkFollower
        MainActivity main = TestServer.logIn(me[0], PW).get();
        RecyclerView rv = openList(main, 1);
        TestServer.post("/boonotification/notif-delete", "accId", notif(me, a).getString("_id"));  // follow back answers "false"
        row(rv, "Unk Ltd").getFirstButton().performClick();
        TestServer.idleFor(1000);
        TestServer.advance(500);
        // After the failure the row keeps its follow-back message and its Follow label.
        assertEquals(main.getString(R.string.started_to_follow_you_follow_back_str), row(rv, "Unk Ltd").getMsg().getText().toString());
        assertEquals("Follow", row(rv, "Unk Ltd").getFirstButton().getText().toString());
    }

    @Test
    public void theListIsCreatedAgainAfterTheActivityIs() throws Exception {
        // A fresh user with no notifications, so the list waits for zero rows.
        ActivityController<MainActivity> controller = TestServer.logIn(account("Me Ltd")[0], PW);
        openList(controller.get(), 0);
        controller.recreate();                                       // e.g. turned to landscape
        // No assertion follows: the test passes if recreating the activity and idling throw
        // nothing.
        TestServer.idleFor(300);
    }
}
