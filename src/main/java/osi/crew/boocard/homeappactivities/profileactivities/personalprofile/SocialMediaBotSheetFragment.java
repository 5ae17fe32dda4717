/*
 * Bottom sheet that lists the social media types its parent PersonalProfileFragment still offers.
 * Tapping one removes that type from the parent's map and this list, appends an empty row to the
 * parent's container, and adds a new model for it to CURRENT_USER. The parent's add button is
 * hidden when no types remain, and the sheet then closes. It must be shown as a child of
 * PersonalProfileFragment, since getParentFragment is cast to that class.
 */
package osi.crew.boocard.homeappactivities.profileactivities.personalprofile;

import static osi.crew.boocard.homeappactivities.MainActivity.CURRENT_USER;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;

import osi.crew.boocard.R;
import osi.crew.boocard.models.SocialMediaModel;

public class SocialMediaBotSheetFragment extends BottomSheetDialogFragment {
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.layout_social_media_bottom_sheet, container, false);
        BottomSheetAdapter bottomSheetAdapter = new BottomSheetAdapter(getContext(),
                R.layout.bottom_sheet_social_media_item,
                new ArrayList<>(((PersonalProfileFragment) getParentFragment()).getAllSocialMedia().values()));
        ListView listView = root.findViewById(R.id.listview_bottom_sheet);
        listView.setAdapter(bottomSheetAdapter);
        return root;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    /**
     * Once the activity exists, the container holding the sheet's view is given the
     * fullTransparent colour.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((View) getView().getParent()).setBackgroundColor(getActivity().getColor(R.color.fullTransparent));
    }

    /**
     * The models list is the one passed to super, so removing from it changes what the adapter
     * shows after notifyDataSetChanged.
     */
    private class BottomSheetAdapter extends ArrayAdapter<SocialMediaModel.SocialMedia> {
        private final Context context;
        private final int res;
        private ArrayList<SocialMediaModel.SocialMedia> models;

        public BottomSheetAdapter(@NonNull Context context, int resource, @NonNull ArrayList<SocialMediaModel.SocialMedia> models) {
            super(context, resource, models);
            this.context = context;
            this.res = resource;
            this.models = models;
        }


        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(context);
            View cv = convertView;
            // Recycled rows are reused, and the click listener is replaced on every bind, so the
            // captured cur and position always match the row's current item.
            if (convertView == null) {
                cv = inflater.inflate(res, parent, false);
            }
            TextView tv = cv.findViewById(R.id.social_media_name_bs_tv);

            SocialMediaModel.SocialMedia cur = getItem(position);
            cv.setTag(cur.getVal());
            tv.setText(cur.getName());
            // Picking an entry adds an empty field for it to the profile and closes the sheet
            cv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PersonalProfileFragment p = ((PersonalProfileFragment) getParentFragment());
                    // The type is removed from both places, the parent's map by its getVal() key
                    // and this list by the position captured at bind time, so it cannot be offered
                    // again.
                    p.getAllSocialMedia().remove(cur.getVal());
                    models.remove(position);
                    BottomSheetAdapter.this.notifyDataSetChanged();
                    View item = LayoutInflater.from(getContext()).inflate(R.layout.social_media_item, p.getSocialMediaLL(), false);
                    TextInputLayout textInputLayout = item.findViewById(R.id.social_media_edit_text_container);
                    TextInputEditText textInputEditText = item.findViewById(R.id.social_media_edit_text);
                    ImageView imageView = item.findViewById(R.id.social_media_icon);
                    imageView.setImageResource(cur.getImgRes());
                    textInputEditText.setText("");
                    textInputLayout.setHint(cur.getUrl());
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) item.getLayoutParams();
                    params.topMargin = 5;
                    item.setLayoutParams(params);
                    item.setTag(cur.getVal());
                    p.getSocialMediaLL().addView(item);
                    // The new model carries only its type, and the row's text is not copied into
                    // it here.
                    SocialMediaModel socialMediaModel = new SocialMediaModel();
                    socialMediaModel.setWhichSocialMedia(cur);
                    if (CURRENT_USER.getSocialMedia() == null)
                        CURRENT_USER.setSocialMedia(new ArrayList<>());
                    CURRENT_USER.getSocialMedia().add(socialMediaModel);
                    // This mirrors the parent's own check and hides the add button once the last
                    // type has been picked.
                    if (p.getAllSocialMedia().size() <= 0) {
                        p.getAddSocialMediaAccount().setVisibility(View.GONE);
                    }
                    dismiss();
                }
            });
            return cv;
        }
    }
}
