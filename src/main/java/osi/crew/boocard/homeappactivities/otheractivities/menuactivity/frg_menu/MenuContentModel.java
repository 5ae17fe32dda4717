/*
 * Immutable record for one menu row: the icon bitmap, the label text and the fragment the row
 * opens. toString returns the label, so plain ArrayAdapter text rendering would also show it.
 */
package osi.crew.boocard.homeappactivities.otheractivities.menuactivity.frg_menu;

import android.graphics.Bitmap;

import androidx.fragment.app.Fragment;

public class MenuContentModel
{
    private final Bitmap bitmap;
    private final String content;
    /**
     * May be null; the menu adapter treats a null fragment as the sign-out entry.
     */
    private final Fragment fragment;

    public MenuContentModel(Bitmap bitmap, String content, Fragment fragment)
    {
        this.bitmap = bitmap;
        this.content = content;
        this.fragment = fragment;
    }

    public Bitmap getBitmap()
    {
        return bitmap;
    }

    public String getContent()
    {
        return content;
    }

    @Override
    public String toString()
    {
        return content;
    }

    public Fragment getFragment()
    {
        return fragment;
    }
}
