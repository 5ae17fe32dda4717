package osi.crew.boocard.homeappactivities.otheractivities.menuactivity.usersettings;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import osi.crew.boocard.R;
import osi.crew.boocard.TestServer;
import osi.crew.boocard.homeappactivities.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class UserSettingsTest {
    private static final String PW = "secret1";

    @Test
    public void probe() throws Exception {
        TestServer.ensureRunning();
        String email = TestServer.newEmail();
        JSONObject all = TestServer.createUser(email, PW, "Ann");
        String uid = all.getString("_id");
        TestServer.post("/boocard/account-post", "_id", uid, "control", "create");
        MainActivity main = TestServer.logIn(email, PW).get();
        String first = MainActivity.CURRENT_USER.getCurrentAccount().getId();
        main.findViewById(R.id.home_menu_text_view).performClick();
        TestServer.idleFor(300);
        ListView menu = main.findViewById(R.id.list);
        System.out.println("MENU children " + menu.getChildCount() + " count " + menu.getCount());
        for (int i = 0; i < menu.getChildCount(); i++)
            System.out.println(" " + ((TextView) menu.getChildAt(i).findViewById(R.id.content)).getText());
        int pos = 8;
        menu.getAdapter().getView(pos, null, menu).performClick();
        TestServer.idleFor(300);
        View settings = main.findViewById(R.id.ll_delete_my_active_account);
        System.out.println("settings " + settings);
        settings.performClick();
        TestServer.idleFor(300);
        main.findViewById(R.id.tv_delete_my_active_account).performClick();
        TestServer.idleFor(300);
        Dialog d = ShadowDialog.getLatestDialog();
        System.out.println("dialog " + d + " text " + ((TextView) d.findViewById(R.id.prompt_ask_text_view)).getText());
        for (androidx.fragment.app.Fragment f : main.getSelected().getChildFragmentManager().getFragments()) System.out.println("FRAG " + f + " added " + f.isAdded() + " act " + f.getActivity());
        System.out.println("CLOCK0 " + android.os.SystemClock.uptimeMillis());
        d.findViewById(R.id.tv_positive_button).performClick();
        System.out.println("CLOCK1 " + android.os.SystemClock.uptimeMillis());
        TestServer.idleUntil(() -> { android.view.ViewGroup t = main.findViewById(R.id.MAIN_ACTIVITY_RELATIVE_LAYOUT); System.out.println("LOOP clock " + android.os.SystemClock.uptimeMillis() + " kids " + t.getChildCount() + " n " + MainActivity.CURRENT_USER.getAccounts().size()); return MainActivity.CURRENT_USER.getAccounts().size() == 1; }, 5000);
        TestServer.idleUntil(() -> MainActivity.CURRENT_USER.getAccounts().size() == 1, 5000);
        System.out.println("after delete " + MainActivity.CURRENT_USER.getAccounts().size() + " active " + MainActivity.CURRENT_USER.getActiveAccount()
                + " cur " + MainActivity.CURRENT_USER.getCurrentAccount().getId() + " first " + first
                + " toast " + TestServer.shows(main.getWindow().getDecorView(), main.getString(R.string.account_deleted_str)));
        main.showMainActivityToastMessage("XYZ", 1000);
        System.out.println("xyz " + TestServer.shows(main.getWindow().getDecorView(), "XYZ"));
        android.view.ViewGroup tc = main.findViewById(R.id.MAIN_ACTIVITY_RELATIVE_LAYOUT);
        for (int i = 0; i < tc.getChildCount(); i++) System.out.println("TC " + tc.getChildAt(i) + (tc.getChildAt(i) instanceof TextView ? ((TextView) tc.getChildAt(i)).getText() : ""));
        TestServer.idleFor(300);
        System.out.println("toast later " + TestServer.shows(main.getWindow().getDecorView(), main.getString(R.string.account_deleted_str)));
        System.out.println("server " + TestServer.post("/boocard/boouser-login", "email", email, "password", PW).getJSONObject("allData").getJSONArray("accounts").length());
        main.onBackPressed();
        TestServer.idleFor(300);
        System.out.println("sel " + main.getSelected() + " title " + ((TextView) main.findViewById(R.id.menu_title)).getText());
        View s2 = main.findViewById(R.id.ll_delete_my_active_account);
        System.out.println("s2 " + s2 + " shown " + (s2 != null && s2.isShown()));
        s2.performClick();
        TestServer.idleFor(300);
        System.out.println("last toast " + TestServer.shows(main.getWindow().getDecorView(), main.getString(R.string.last_account_cannot_be_deleted_str)));
        main.findViewById(R.id.ll_delete_main_account).performClick();
        TestServer.idleFor(300);
        main.findViewById(R.id.tv_delete_my_main_account).performClick();
        TestServer.idleFor(300);
        d = ShadowDialog.getLatestDialog();
        System.out.println("dialog2 " + ((TextView) d.findViewById(R.id.prompt_ask_text_view)).getText());
    }
}
