/*
 * Describes one social media account of a user as a platform code plus a user name. Only the
 * integer code is stored, parcelled and sent as JSON. The nested enum turns that code into a
 * profile URL prefix, an icon drawable and a display name. fromValue maps a stored code back to
 * its platform, and fromRes finds a platform by its icon resource.
 */
package osi.crew.boocard.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import osi.crew.boocard.R;

public class SocialMediaModel implements Parcelable, Serializable{

    public SocialMediaModel() {}

    /**
     * Reads the int first and then the string, matching the write order in writeToParcel.
     */
    protected SocialMediaModel(Parcel in) {
        whichSocialMedia = in.readInt();
        userName = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(whichSocialMedia);
        dest.writeString(userName);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<SocialMediaModel> CREATOR = new Creator<SocialMediaModel>() {
        @Override
        public SocialMediaModel createFromParcel(Parcel in) {
            return new SocialMediaModel(in);
        }

        @Override
        public SocialMediaModel[] newArray(int size) {
            return new SocialMediaModel[size];
        }
    };

    /**
     * The JSON key "_id" carries the platform code, not an object id, and valid codes run from 0
     * to 10 as listed in the enum.
     */
    @Expose
    @SerializedName("_id")
    private int whichSocialMedia;
    @Expose
    @SerializedName("userName")
    private String userName;

    /**
     * Returns null when the stored code matches no constant, such as 11 or -1. A model built with
     * the no-argument constructor and never set holds 0, so it reports LINKED_IN.
     */
    public SocialMedia getWhichSocialMedia(){
        return SocialMedia.fromValue(whichSocialMedia);
    }

    public int getWhichSocialMediaInteger(){
        return whichSocialMedia;
    }

    /**
     * Passing null throws NullPointerException, because getVal is called on the argument.
     */
    public void setWhichSocialMedia(SocialMedia whichSocialMedia) {
        this.whichSocialMedia = whichSocialMedia.getVal();
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    @Override
    public String toString() {
        // Builds JSON-like text by hand. Code 1 with user "abc" gives {"_id":"1",
        // "userName":"abc"}, and a null user name appears as "null" inside the quotes.
        return "{" +
                "\"_id\":\"" + whichSocialMedia +
                "\", \"userName\":\"" + userName +
                "\"}";
    }

    /**
     * Lookups match on val, not on ordinal, so constants could be reordered without changing
     * stored codes. Duplicating a val would make fromValue return only the first match.
     */
    public enum SocialMedia {
        LINKED_IN(0, "https://www.linkedin.com/in/", R.drawable.ic_linkedin_icon, "LinkedIn"),
        INSTAGRAM(1, "https://www.instagram.com/", R.drawable.ic_instagram_icon, "Instagram"),
        FACEBOOK(2, "https://www.facebook.com/", R.drawable.ic_facebook_icon, "Facebook"),
        TWITTER(3, "https://twitter.com/", R.drawable.ic_twitter_icon, "Twitter"),
        YOUTUBE(4, "https://www.youtube.com/", R.drawable.ic_youtube_icon, "YouTube"),
        SPOTIFY(5, "https://open.spotify.com/user/", R.drawable.ic_spotify_icon, "Spotify"),
        SNAPCHAT(6, "https://www.snapchat.com/add/", R.drawable.ic_snapchat_icon, "SnapChat"),
        PINTEREST(7, "https://www.pinterest.com/", R.drawable.ic_pinterest_icon, "Pinterest"),
        TIKTOK(8, "https://www.tiktok.com/@", R.drawable.ic_tiktok_icon, "Tiktok"),
        BEHANCE(9, "https://www.behance.net/", R.drawable.ic_behance_icon, "Behance"),
        VIMEO(10, "https://vimeo.com/", R.drawable.ic_vimeo_icon, "Vimeo");
        private final String name;
        private final int val;
        private final String url;
        private final int imgRes;

        SocialMedia(int val, String url, int imgRes, String name) {
            this.name = name;
            this.val = val;
            this.url = url;
            this.imgRes = imgRes;
        }

        public int getVal() {
            return val;
        }

        public String getUrl() {
            return url;
        }

        /**
         * Scans all eleven constants linearly and returns null for an unknown code.
         */
        public static SocialMedia fromValue(int val){
            for (SocialMedia s : SocialMedia.values()) {
                if (s.getVal() == val) {
                    return s;
                }
            }
            return null;
        }

        /**
         * Matches on the drawable resource id, returning the first constant whose icon equals it,
         * or null when none does.
         */
        public static SocialMedia fromRes(int val){
            for (SocialMedia s : SocialMedia.values()) {
                if (s.getImgRes() == val) {
                    return s;
                }
            }
            return null;
        }

        public int getImgRes() {
            return imgRes;
        }

        public String getName() {
            return name;
        }
    }
}
