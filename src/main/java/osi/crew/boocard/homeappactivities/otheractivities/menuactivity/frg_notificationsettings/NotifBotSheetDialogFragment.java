/*
 * Bottom sheet that offers six durations. A tap on any of them writes that view's tag text into
 * the text view the parent NotificationSettingsFragment currently marks as active, makes it
 * visible and closes the sheet. The sheet finds that fragment through getParentFragment, so it
 * must be shown with that fragment's child fragment manager. Closing the sheet without choosing
 * changes nothing.
 */
package osi.crew.boocard.homeappactivities.otheractivities.menuactivity.frg_notificationsettings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import osi.crew.boocard.R;

public class NotifBotSheetDialogFragment extends BottomSheetDialogFragment
{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.layout_notification_bottom_sheet, container, false);
        TextView fifteenMin = v.findViewById(R.id.fifteen_min);
        TextView oneHour = v.findViewById(R.id.one_hour);
        TextView twoHour = v.findViewById(R.id.two_hour);
        TextView fourHour = v.findViewById(R.id.four_hour);
        TextView eightHour = v.findViewById(R.id.eight_hour);
        TextView oneDay = v.findViewById(R.id.one_day);

        // Shows the chosen duration (the clicked view's tag) in the parent's active text view
        View.OnClickListener listener = new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // getParentFragment is non-null only when the sheet was shown through a fragment's
                // child manager, as the settings screen does. With no parent, the tap just closes
                // the sheet.
                NotificationSettingsFragment nsf = (NotificationSettingsFragment) getParentFragment();
                if (nsf == null)
                {
                    dismiss();
                    return;
                }

                // The displayed text comes from each option's tag, which the layout sets; a view
                // without a tag would throw here on toString. The target view is chosen by the
                // parent's finalTextViewIndex at the moment of the tap.
                nsf.getTheTextView().setText(view.getTag().toString());
                nsf.getTheTextView().setVisibility(View.VISIBLE);
                dismiss();
            }
        };

        // All six options share one listener, because only their tags differ.
        fifteenMin.setOnClickListener(listener);
        oneHour.setOnClickListener(listener);
        twoHour.setOnClickListener(listener);
        fourHour.setOnClickListener(listener);
        eightHour.setOnClickListener(listener);
        oneDay.setOnClickListener(listener);

        return v;
    }

    /**
     * Runs after the sheet's view has been placed in its container, so getParent is available. It
     * paints that container transparent so only the inflated layout's own background shows.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        if (getView() != null && getActivity() != null)
            ((View) getView().getParent()).setBackgroundColor(getActivity().getColor(R.color.fullTransparent));
    }
}
