package osi.crew.boocard.homeappactivities;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import osi.crew.boocard.R;
import osi.crew.boocard.TestServer;

@RunWith(RobolectricTestRunner.class)
public class AccountsTest {
    private static final String PW = "secret1";

    @Test
    public void probe() throws Exception {
        TestServer.ensureRunning();
        String email = TestServer.newEmail();
        JSONObject all = TestServer.createUser(email, PW, "Ann");
        String uid = all.getString("_id");
        String second = TestServer.post("/boocard/account-post", "_id", uid, "control", "create").getString("response");
        MainActivity main = TestServer.logIn(email, PW).get();
        System.out.println("SUB " + main.isSubscribed() + " logs " + ShadowLog.getLogsForTag("BooBillingClient.class"));
        main.findViewById(R.id.nav_my_profile_layout).performLongClick();
        TestServer.idleFor(300);
        AccountBottomSheetFragment sheet = (AccountBottomSheetFragment) main.getSupportFragmentManager().findFragmentByTag("Accounts");
        ListView list = sheet.getView().findViewById(R.id.listview_bottom_sheet);
        System.out.println("ROWS " + list.getChildCount() + " count " + list.getCount());
        for (int i = 0; i < list.getChildCount(); i++) {
            View r = list.getChildAt(i);
            System.out.println(" row " + ((TextView) r.findViewById(R.id.name_bottom_sheet)).getText() + " | " + ((TextView) r.findViewById(R.id.follower_count_bottom_sheet)).getText()
                    + " tick " + r.findViewById(R.id.is_current_tick_image_view).getVisibility());
        }
        list.getChildAt(1).performClick();
        TestServer.idleFor(300);
        System.out.println("after grey tap active " + MainActivity.CURRENT_USER.getActiveAccount() + " toast " + TestServer.shows(main.getWindow().getDecorView(), main.getString(R.string.need_resubscription_inform_str))
                + " logs " + ShadowLog.getLogsForTag("BooBillingClient.class"));
        main.setSubscribed(true);
        main.findViewById(R.id.nav_my_profile_layout).performLongClick();
        TestServer.idleFor(300);
        sheet = (AccountBottomSheetFragment) main.getSupportFragmentManager().findFragmentByTag("Accounts");
        list = sheet.getView().findViewById(R.id.listview_bottom_sheet);
        list.getChildAt(1).performClick();
        TestServer.idleFor(500);
        System.out.println("after switch active " + MainActivity.CURRENT_USER.getActiveAccount() + " id " + MainActivity.CURRENT_USER.getCurrentAccount().getId() + " want " + second);
        System.out.println("QR " + ((TextView) main.findViewById(R.id.my_id_tv)).getText());
        main.findViewById(R.id.nav_my_profile_layout).performLongClick();
        TestServer.idleFor(300);
        sheet = (AccountBottomSheetFragment) main.getSupportFragmentManager().findFragmentByTag("Accounts");
        sheet.getView().findViewById(R.id.rl_addNewAccount).performClick();
        TestServer.idleUntil(() -> MainActivity.CURRENT_USER.getAccounts().size() == 3, 5000);
        TestServer.idleFor(500);
        System.out.println("after add " + MainActivity.CURRENT_USER.getAccounts() + " active " + MainActivity.CURRENT_USER.getActiveAccount() + " sel " + main.getSelected());
    }
}
