/*
 * Stand-in for the com.theartofdev.edmodo.cropper library (CropImageActivity), written from the
 * app's calls only. Must be declared in the app's manifest (with a theme that has an action bar;
 * without one a Toolbar built here is used).
 *
 * Does: shows the source picture (CropImageView, built in code, no resources) under the title set
 * with setActivityTitle, and an options-menu item (id CROP_MENU_ITEM_ID) titled with
 * setCropMenuCropButtonTitle. That item crops the picture to the centred square (when the aspect
 * ratio is fixed; otherwise the whole picture is kept), saves it as a JPEG in the cache dir and
 * finishes with RESULT_OK and the file's Uri. An unreadable source or a failed save finishes
 * with CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE and the exception. Back or Up finishes
 * with RESULT_CANCELED and no data.
 * Doesn't: let the user move/resize the crop area, rotate or flip, apply EXIF orientation, or
 * mask the oval shape (the output is the square, as JPEG has no transparency anyway). Pictures
 * are downsampled to at most 2048 px a side when read.
 */
package com.theartofdev.edmodo.cropper;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImageActivity extends AppCompatActivity {

    /**
     * Id of the options-menu item that crops and returns the picture.
     */
    public static final int CROP_MENU_ITEM_ID = 1;

    private static final int MAX_SIDE = 2048;

    private Bitmap bitmap;
    private boolean fixAspectRatio;
    private CharSequence cropButtonTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Uri source = intent.getParcelableExtra(CropImage.EXTRA_SOURCE);
        Bundle options = intent.getBundleExtra(CropImage.EXTRA_OPTIONS);
        if (options == null) {
            options = new Bundle();
        }
        fixAspectRatio = options.getBoolean(CropImage.OPTION_FIX_ASPECT_RATIO, false);
        cropButtonTitle = options.getCharSequence(CropImage.OPTION_CROP_BUTTON_TITLE, "Crop");

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        if (getSupportActionBar() == null) {
            Toolbar toolbar = new Toolbar(this);
            root.addView(toolbar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            setSupportActionBar(toolbar);
        }
        CropImageView cropImageView = new CropImageView(this);
        CropImageView.CropShape shape = (CropImageView.CropShape) options.getSerializable(CropImage.OPTION_CROP_SHAPE);
        if (shape != null) {
            cropImageView.setCropShape(shape);
        }
        if (options.containsKey(CropImage.OPTION_BORDER_LINE_COLOR)) {
            cropImageView.setBorderLineColor(options.getInt(CropImage.OPTION_BORDER_LINE_COLOR));
        }
        if (options.containsKey(CropImage.OPTION_BORDER_CORNER_COLOR)) {
            cropImageView.setBorderCornerColor(options.getInt(CropImage.OPTION_BORDER_CORNER_COLOR));
        }
        cropImageView.setFixAspectRatio(fixAspectRatio);
        root.addView(cropImageView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(root);

        CharSequence title = options.getCharSequence(CropImage.OPTION_ACTIVITY_TITLE);
        if (title != null) {
            setTitle(title);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        try {
            bitmap = loadBitmap(source);
        } catch (Exception e) {
            finishWithError(e);
            return;
        }
        cropImageView.setImageBitmap(bitmap);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem item = menu.add(Menu.NONE, CROP_MENU_ITEM_ID, Menu.NONE, cropButtonTitle);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == CROP_MENU_ITEM_ID) {
            cropAndFinish();
            return true;
        } else if (item.getItemId() == android.R.id.home) {
            setResult(RESULT_CANCELED);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private Bitmap loadBitmap(Uri source) throws IOException {
        if (source == null) {
            throw new IOException("No image to crop");
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream in = openSource(source)) {
            BitmapFactory.decodeStream(in, null, bounds);
        }
        int sampleSize = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / sampleSize > MAX_SIDE) {
            sampleSize *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        Bitmap result;
        try (InputStream in = openSource(source)) {
            result = BitmapFactory.decodeStream(in, null, options);
        }
        if (result == null) {
            throw new IOException("Cannot decode image: " + source);
        }
        return result;
    }

    private InputStream openSource(Uri source) throws IOException {
        InputStream in = getContentResolver().openInputStream(source);
        if (in == null) {
            throw new IOException("Cannot open image: " + source);
        }
        return in;
    }

    private void cropAndFinish() {
        if (bitmap == null) {
            // Already finished with an error in onCreate.
            return;
        }
        try {
            Bitmap cropped = bitmap;
            if (fixAspectRatio) {
                int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
                cropped = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - side) / 2,
                        (bitmap.getHeight() - side) / 2, side, side);
            }
            File file = File.createTempFile("cropped", ".jpg", getCacheDir());
            try (OutputStream out = new FileOutputStream(file)) {
                if (!cropped.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                    throw new IOException("Cannot write " + file);
                }
            }
            Intent data = new Intent();
            data.putExtra(CropImage.EXTRA_RESULT_URI, Uri.fromFile(file));
            setResult(RESULT_OK, data);
            finish();
        } catch (Exception e) {
            finishWithError(e);
        }
    }

    private void finishWithError(Exception error) {
        Intent data = new Intent();
        data.putExtra(CropImage.EXTRA_ERROR, error);
        setResult(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, data);
        finish();
    }
}
