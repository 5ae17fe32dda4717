/*
 * Stand-in for the com.theartofdev.edmodo.cropper library (CropImage), written from the app's
 * calls only.
 *
 * Does: CropImage.activity(uri)...start(activity) starts CropImageActivity for result with
 * CROP_IMAGE_ACTIVITY_REQUEST_CODE, passing the source Uri and the options as Intent extras;
 * getActivityResult(data) reads the returned Uri (RESULT_OK) or the error (result code
 * CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) back out of the result Intent.
 * Doesn't: offer the library's other builder options, request codes or camera/gallery pickers.
 */
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class CropImage {

    public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203;
    public static final int CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE = 204;

    static final String EXTRA_SOURCE = "CROP_IMAGE_EXTRA_SOURCE";
    static final String EXTRA_OPTIONS = "CROP_IMAGE_EXTRA_OPTIONS";
    static final String EXTRA_RESULT_URI = "CROP_IMAGE_EXTRA_RESULT_URI";
    static final String EXTRA_ERROR = "CROP_IMAGE_EXTRA_ERROR";

    static final String OPTION_CROP_SHAPE = "cropShape";
    static final String OPTION_BORDER_LINE_COLOR = "borderLineColor";
    static final String OPTION_BORDER_CORNER_COLOR = "borderCornerColor";
    static final String OPTION_FIX_ASPECT_RATIO = "fixAspectRatio";
    static final String OPTION_ACTIVITY_TITLE = "activityTitle";
    static final String OPTION_CROP_BUTTON_TITLE = "cropMenuCropButtonTitle";

    private CropImage() {
    }

    public static ActivityBuilder activity(@Nullable Uri uri) {
        return new ActivityBuilder(uri);
    }

    /**
     * The crop result in the Intent given to onActivityResult; null when there is no Intent
     * (the crop was cancelled).
     */
    @Nullable
    public static ActivityResult getActivityResult(@Nullable Intent data) {
        if (data == null) {
            return null;
        }
        Uri uri = data.getParcelableExtra(EXTRA_RESULT_URI);
        Exception error = (Exception) data.getSerializableExtra(EXTRA_ERROR);
        return new ActivityResult(uri, error);
    }

    public static final class ActivityBuilder {
        private final Uri source;
        private final Bundle options = new Bundle();

        private ActivityBuilder(Uri source) {
            this.source = source;
        }

        public ActivityBuilder setCropShape(@NonNull CropImageView.CropShape cropShape) {
            options.putSerializable(OPTION_CROP_SHAPE, cropShape);
            return this;
        }

        public ActivityBuilder setBorderLineColor(int borderLineColor) {
            options.putInt(OPTION_BORDER_LINE_COLOR, borderLineColor);
            return this;
        }

        public ActivityBuilder setBorderCornerColor(int borderCornerColor) {
            options.putInt(OPTION_BORDER_CORNER_COLOR, borderCornerColor);
            return this;
        }

        public ActivityBuilder setFixAspectRatio(boolean fixAspectRatio) {
            options.putBoolean(OPTION_FIX_ASPECT_RATIO, fixAspectRatio);
            return this;
        }

        public ActivityBuilder setActivityTitle(CharSequence activityTitle) {
            options.putCharSequence(OPTION_ACTIVITY_TITLE, activityTitle);
            return this;
        }

        public ActivityBuilder setCropMenuCropButtonTitle(CharSequence title) {
            options.putCharSequence(OPTION_CROP_BUTTON_TITLE, title);
            return this;
        }

        /**
         * Starts CropImageActivity for result with CROP_IMAGE_ACTIVITY_REQUEST_CODE.
         */
        public void start(@NonNull Activity activity) {
            activity.startActivityForResult(getIntent(activity), CROP_IMAGE_ACTIVITY_REQUEST_CODE);
        }

        private Intent getIntent(Context context) {
            Intent intent = new Intent(context, CropImageActivity.class);
            intent.putExtra(EXTRA_SOURCE, source);
            intent.putExtra(EXTRA_OPTIONS, new Bundle(options));
            return intent;
        }
    }

    public static final class ActivityResult {
        private final Uri uri;
        private final Exception error;

        ActivityResult(Uri uri, Exception error) {
            this.uri = uri;
            this.error = error;
        }

        /**
         * Uri (file://, in the cache dir) of the cropped JPEG; null on error.
         */
        public Uri getUri() {
            return uri;
        }

        /**
         * Why the crop failed; null on success.
         */
        public Exception getError() {
            return error;
        }
    }
}
