/*
 * Notification settings screen with three switches: pause all, reminders and notices. Each switch
 * is tied to a time text view at a fixed array index. Switching one on stores its index in
 * finalTextViewIndex and opens NotifBotSheetDialogFragment as a child; the sheet then calls
 * getTheTextView to fill in the chosen duration. Switching one off hides its text view. Each click
 * shows a toast through a cast to MainActivity, so the host activity must be a MainActivity.
 */
package osi.crew.boocard.homeappactivities.otheractivities.menuactivity.frg_notificationsettings;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import osi.crew.boocard.R;
import osi.crew.boocard.homeappactivities.MainActivity;

public class NotificationSettingsFragment extends Fragment
{
    private SwitchCompat notice;
    private SwitchCompat pauseNotifs;
    private SwitchCompat reminder;

    /**
     * These indices must match the assignments in onViewCreated and the finalTextViewIndex value each
     * switch sets.
     */
    private TextView[] textViews = new TextView[3];

    // index of the text view the bottom sheet writes into
    private int finalTextViewIndex = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_notification_settings, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        pauseNotifs = view.findViewById(R.id.pause_notif);
        reminder = view.findViewById(R.id.remainder_notif);
        notice = view.findViewById(R.id.notice_notif);

        // Index map: 0 is pause, 1 is reminders, 2 is notices. The click handlers below and
        // getTheTextView rely on it.
        textViews[0] = view.findViewById(R.id.time_for_pause_text_view);
        textViews[1] = view.findViewById(R.id.time_for_reminders_text_view);
        textViews[2] = view.findViewById(R.id.time_for_notice_text_view);

        this.pauseNotifs.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Set before the sheet opens, so the sheet's choice goes to this switch's text
                // view. For example, tapping reminders on sets 1, and choosing an hour in the
                // sheet fills time_for_reminders_text_view.
                finalTextViewIndex = 0;
                if (pauseNotifs.isChecked())
                {
                    // Shown with the child manager, so the sheet's getParentFragment returns this
                    // fragment.
                    new NotifBotSheetDialogFragment().show(getChildFragmentManager(),
                            "Accounts");
                    Log.i("TAG", "onClick: ");
                    ((MainActivity) getActivity()).showMainActivityToastMessage(
                            getString(R.string.all_notifs_disabled_str),
                            1000);
                }
                else
                {
                    // Only hides the view and leaves its old text, which the next choice in the
                    // sheet overwrites.
                    textViews[0].setVisibility(View.INVISIBLE);
                    ((MainActivity) getActivity()).showMainActivityToastMessage(
                            getString(R.string.notifs_are_enabled_str),
                            1000);
                }
            }
        });

        this.reminder.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Reminders use index 1, so the sheet writes into the reminders time view.
                finalTextViewIndex = 1;
                if (reminder.isChecked())
                {
                    new NotifBotSheetDialogFragment().show(getChildFragmentManager(),
                            "Accounts");
                    Log.i("TAG", "onClick: ");
                    ((MainActivity) getActivity()).showMainActivityToastMessage(
                            getString(R.string.remainder_notif_disabled_str),
                            1000);
                }
                else
                {
                    textViews[1].setVisibility(View.INVISIBLE);
                    ((MainActivity) getActivity()).showMainActivityToastMessage(
                            getString(R.string.notifs_are_enabled_str),
                            1000);
                }
            }
        });


        this.notice.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Notices use index 2, so the sheet writes into the notice time view.
                finalTextViewIndex = 2;
                if (notice.isChecked())
                {
                    new NotifBotSheetDialogFragment().show(getChildFragmentManager(),
                            "Accounts");
                    Log.i("TAG", "onClick: ");
                    ((MainActivity) getActivity()).showMainActivityToastMessage(
                            getString(R.string.announcement_notif_disabled_str),
                            1000);
                }
                else
                {
                    textViews[2].setVisibility(View.INVISIBLE);
                    ((MainActivity) getActivity()).showMainActivityToastMessage(
                            getString(R.string.notifs_are_enabled_str),
                            1000);
                }
            }
        });
    }

    /**
     * Returns the text view of the switch clicked last. It is null until onViewCreated has filled
     * the array.
     */
    public TextView getTheTextView()
    {
        return textViews[finalTextViewIndex];
    }
}
