package osi.crew.boocard.homeappactivities.otheractivities.specialsforyouactivity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import osi.crew.boocard.R;

/**
 * The "Specials for you" page, opened from the home screen. It shows only its header: the specials
 * button, now with the back icon, and the title; the code defines no offers to list.
 */
public class SpecialsForYouFragment extends Fragment {

    public SpecialsForYouFragment() {
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_specials_for_you, container, false);
    }
}
