/*
 * Shows the current user's name, the Boo Gift balance split into a whole part and a two-digit cent
 * part, and a list of template notifications. onViewCreated posts a runnable to the main looper.
 * It reads MainActivity.CURRENT_USER, formats the balances, fills nots through init and binds the
 * list adapter. nots is shared by init, the adapter and onDestroyView, which empties it so a
 * rebuilt view does not show each item twice. The adapter highlights unread items and marks an
 * item read when it is tapped.
 */
package osi.crew.boocard.homeappactivities.undermainactivies.booparaactivity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import osi.crew.boocard.R;
import osi.crew.boocard.homeappactivities.MainActivity;

public class BooParaFragment extends Fragment {
    /**
     * These fields are looked up inside the posted runnable, so they are null until it runs.
     */
    private TextView booMoneyDec, booMoneyFrac, booGiftDec, booGiftFrac, accName;
    private static final String TAG = "BooParaFragment";

    public BooParaFragment() {
    }

    /**
     * init appends four items each time the view is set up. onDestroyView empties the list.
     */
    private final ArrayList<NotificationObject> nots = new ArrayList<>();
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getArguments();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_boo_para, container, false);
    }




    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Handler h = new Handler();
        // The runnable captures view and reads CURRENT_USER, which must be non-null when it runs.
        Runnable r = () -> {
            booMoneyDec = view.findViewById(R.id.boo_money_decimal_part);
            booMoneyFrac = view.findViewById(R.id.boo_money_fractional_part);
            booGiftDec = view.findViewById(R.id.boo_gift_decimal_part);
            booGiftFrac = view.findViewById(R.id.boo_gift_fractional_part);
            accName = view.findViewById(R.id.account_name);
            // dec stays "0" for gift values below 1.0. For example, 0.5 shows as "0" and "50".
            String dec = "0", frac;
            String moneyDec = "0";

            accName.setText(MainActivity.CURRENT_USER.getName());

            //BooMoney is only logged, not shown
            if(MainActivity.CURRENT_USER.getBooMoney() >= 1.0){
                // 12.34 gives "1234", so moneyDec is "12". Rounding to whole cents keeps a value
                // like 1.13, whose times 100 is just under 113, at 113.
                String data = "" + Math.round(MainActivity.CURRENT_USER.getBooMoney() * 100);
                moneyDec = data.substring(0, data.length() - 2);
            }
            Log.i(TAG, "onViewCreated: " + moneyDec);



            if(MainActivity.CURRENT_USER.getBooGift() < 1.0){
                if(MainActivity.CURRENT_USER.getBooGift() == 0){
                    // An exact zero gives "00", so the display reads 0 and 00.
                    frac = "00";
                }
                else{
                    // 0.05 gives 5 cents, and the padding below turns that into "05".
                    int cents = (int) Math.round(MainActivity.CURRENT_USER.getBooGift()*100);
                    //Keeps the fractional part two digits long
                    frac = (cents >= 0 && cents < 10 ? "0" : "") + cents;
                }
            }
            else {
                // A value of at least 1.0 gives at least three digits, so both substrings are
                // valid. For example, 3.5 gives "350", so dec is "3" and frac is "50".
                String data = "" + Math.round(MainActivity.CURRENT_USER.getBooGift() * 100);
                // The last two digits are always the cents, however long the whole part is.
                frac = data.substring(data.length() - 2);
                dec = data.substring(0, data.length() - 2);
            }
            booGiftDec.setText(dec);
            booGiftFrac.setText(frac);

            // init appends to nots. The clear in onDestroyView keeps a second setup from doubling
            // the list.
            init();
            // When detached, nots is still filled but no adapter is bound.
            if(getActivity() != null){
                ListView listView = view.findViewById(R.id.notification_listview);
                // The adapter holds the same list object, so clearing nots in onDestroyView also
                // empties what it shows.
                listView.setAdapter(new NotificationAdapter(getActivity().getApplicationContext(), R.layout.notification_list_item, nots));
            }

        };
        h.postDelayed(r, 0);
    }
    private static class NotificationAdapter extends ArrayAdapter<NotificationObject>{
        private final Context context;
        private final int res;

        public NotificationAdapter(@NonNull Context context, int resource, ArrayList<NotificationObject> objects) {
            super(context, resource, objects);
            this.context = context;
            this.res = resource;
        }

        @NonNull
        @Override
        public View getView(final int position, @Nullable View convertView, @NonNull ViewGroup parent) {

            LayoutInflater mInflater = LayoutInflater.from(context);
            // A recycled row is reused and only its texts and state are rebound.
            if(convertView == null)
                convertView = mInflater.inflate(res, parent, false);

            TextView not, date;
            not = convertView.findViewById(R.id.notification_string);
            date = convertView.findViewById(R.id.notification_date);

            NotificationObject no = getItem(position);

            not.setText(no.getNotificationMessage());
            date.setText(no.getNotificationDate());

            // Both branches set a color because a recycled row keeps the previous item's
            // background.
            if(no.isNew())
                convertView.setBackgroundColor(ContextCompat.getColor(context, R.color.boo_color_general_transparent_most));
            else
                convertView.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
            // Each bind attaches a new listener for this position. Clearing the flag makes later
            // binds also show the item as read.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    v.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
                    getItem(position).setNew(false);
                }
            });
            return convertView;
        }
    }

    //Fills the list with template notifications
    private void init(){
        // The first two entries pass true for the new flag, so they start highlighted.
        nots.add(new NotificationObject(getString(R.string.template_notification_first), "31/12", true));
        nots.add(new NotificationObject(getString(R.string.tamplate_notification_second), "22/12", true));
        nots.add(new NotificationObject(getString(R.string.tamplate_notification_third), "15/11"));
        nots.add(new NotificationObject(getString(R.string.tamplate_notification_fourth), "22/10"));
    }

    @Override
    public void onDestroyView() {
        // Empties the shared list before the view goes, so the next onViewCreated starts again
        // from four items.
        nots.clear();
        super.onDestroyView();
    }
}
