package osi.crew.boocard.homeappactivities.otheractivities.specialsforyouactivity;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

/**
 * The "Specials for you" page, opened from the home screen. It shows only its title; the code
 * defines no offers to list.
 */
public class SpecialsForYouFragment extends Fragment {

    private static final String TITLE = "Specials for you";

    public SpecialsForYouFragment() {
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        TextView title = new TextView(inflater.getContext());
        title.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        title.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24,
                inflater.getContext().getResources().getDisplayMetrics());
        title.setPadding(padding, padding, padding, padding);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        title.setText(TITLE);
        return title;
    }
}
