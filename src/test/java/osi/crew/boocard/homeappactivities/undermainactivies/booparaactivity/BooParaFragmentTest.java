package osi.crew.boocard.homeappactivities.undermainactivies.booparaactivity;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import osi.crew.boocard.R;
import osi.crew.boocard.TestServer;
import osi.crew.boocard.homeappactivities.MainActivity;
import osi.crew.boocard.models.ServerResponses;

/** Boo Para page: name, gift balance, template notifications, the two circles. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h900dp")
public class BooParaFragmentTest {
    private MainActivity main;

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private static int color(View row) {
        return ((ColorDrawable) row.getBackground()).getColor();
    }

    /** Taps a circle: its card comes to the front at full size, the other one shrinks to 0.8. */
    private void tapCircle(int front, int behind) {
        ViewGroup card = main.findViewById(front);
        card.getChildAt(0).performClick();
        assertEquals(1f, card.getScaleX(), 0f);
        assertEquals(0.8f, main.findViewById(behind).getScaleX(), 0f);
        ViewGroup parent = (ViewGroup) card.getParent();
        assertEquals(card, parent.getChildAt(parent.getChildCount() - 1));
    }

    @Test
    public void pageShowsNameGiftAndNotificationsAndTheCirclesSwap() throws Exception {
        TestServer.ensureRunning();
        String email = TestServer.newEmail();
        TestServer.createUser(email, "secret12", "Ada Lovelace");
        ActivityController<MainActivity> controller = TestServer.logIn(email, "secret12");
        main = controller.get();
        TestServer.advance(500);
        main.findViewById(R.id.home_boo_para_row).performClick();
        TestServer.advance(500);
        assertEquals("Ada Lovelace", text(R.id.account_name));
        assertEquals("0/00", text(R.id.boo_gift_decimal_part) + "/" + text(R.id.boo_gift_fractional_part));

        ListView list = main.findViewById(R.id.notification_listview);
        assertEquals(4, list.getCount());
        int unread = main.getColor(R.color.boo_color_general_transparent_most);
        assertEquals(unread, color(list.getChildAt(1)));
        list.getChildAt(1).performClick();
        assertEquals(main.getColor(R.color.white), color(list.getChildAt(1)));
        assertEquals(unread, color(list.getChildAt(0)));
        controller.pause().resume(); // to the background and back: the list keeps its items
        TestServer.advance(500);
        assertEquals(4, list.getAdapter().getCount());

        tapCircle(R.id.boo_gift_container, R.id.boo_para_container);
        tapCircle(R.id.boo_para_container, R.id.boo_gift_container);

        // The stand-in server keeps balances at 0 and has no call to set one; other values come in through the
        // app's own parse of a login reply (plain Gson, as RetrofitClient), and the page is opened again.
        JSONObject reply = TestServer.post("/boocard/boouser-login", "email", email, "password", "secret12");
        double[] gifts = {0.05, 3.5, 0.29, 1.13}; // 0.29 * 100 and 1.13 * 100 are just under whole cents
        String[] shown = {"0/05", "3/50", "0/29", "1/13"};
        for (int i = 0; i < gifts.length; i++) {
            reply.getJSONObject("allData").put("booGift", gifts[i]);
            MainActivity.CURRENT_USER = new Gson().fromJson(reply.toString(), ServerResponses.class).getUserData();
            main.findViewById(R.id.rb_bottom_nav_home).performClick();
            TestServer.advance(500);
            main.findViewById(R.id.home_boo_para_row).performClick();
            TestServer.advance(500);
            assertEquals(shown[i], text(R.id.boo_gift_decimal_part) + "/" + text(R.id.boo_gift_fractional_part));
        }
    }
}
