package osi.crew.boocard.serverconnection.taskrunner;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Runs a task off the main thread and hands its result to a callback on the main thread. The
 * nested tasks load, resize and save bitmaps and draw QR codes. One TaskRunner may run several
 * tasks, also from inside a callback.
 */
public class TaskRunner {

    private static final String TAG = "TaskRunner";

    /**
     * Shared by every TaskRunner. Idle threads end after a minute, so short-lived runners leave
     * no threads behind.
     */
    private static final Executor executor = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, TAG);
        thread.setDaemon(true);
        return thread;
    });
    private final Handler handler = new Handler(Looper.getMainLooper());

    public interface Callback<R> {
        void onComplete(R result);
    }

    public TaskRunner() {}

    /**
     * A task that throws hands null to the callback.
     */
    public <R> void executeAsync(Callable<R> callable, Callback<R> callback) {
        executor.execute(() -> {
            R result = null;
            try {
                result = callable.call();
            } catch (Exception e) {
                Log.e(TAG, "executeAsync: ", e);
            }
            final R finalResult = result;
            handler.post(() -> callback.onComplete(finalResult));
        });
    }

    /**
     * Downloads the image at url. Any failure, including an empty or bad url and a reply that is
     * not an image, gives fallback, which may be null.
     */
    public static class DownloadImage implements Callable<Bitmap> {
        private final String url;
        private final Bitmap fallback;

        public DownloadImage(String url, Bitmap fallback) {
            this.url = url;
            this.fallback = fallback;
        }

        @Override
        public Bitmap call() {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(15000);
                connection.setRequestMethod("GET");
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return fallback;
                try (InputStream in = connection.getInputStream()) {
                    Bitmap bitmap = BitmapFactory.decodeStream(in);
                    return bitmap != null ? bitmap : fallback;
                }
            } catch (Exception | OutOfMemoryError e) {
                Log.w(TAG, "DownloadImage: " + url + " " + e);
                return fallback;
            } finally {
                if (connection != null) connection.disconnect();
            }
        }
    }

    /**
     * Saves bitmap as JPEG at quality (0-100) into file. Returns false on any failure, also for a
     * null bitmap; never null.
     */
    public static class SaveBitmap implements Callable<Boolean> {
        private final Bitmap bitmap;
        private final File file;
        private final int quality;

        public SaveBitmap(Bitmap bitmap, File file, int quality) {
            this.bitmap = bitmap;
            this.file = file;
            this.quality = quality;
        }

        @Override
        public Boolean call() {
            if (bitmap == null || file == null) return false;
            try (FileOutputStream out = new FileOutputStream(file)) {
                return bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
            } catch (Exception e) {
                Log.w(TAG, "SaveBitmap: " + file + " " + e);
                return false;
            }
        }
    }

    /**
     * Reads the image at uri (file, content or android.resource) and scales it so that its
     * shorter side is size pixels. Null when the uri cannot be read or is not a bitmap.
     */
    public static class UriResizeToBitmap implements Callable<Bitmap> {
        private final Context context;
        private final Uri uri;
        private final int size;

        public UriResizeToBitmap(Context context, Uri uri, int size) {
            this.context = context;
            this.uri = uri;
            this.size = size;
        }

        @Override
        public Bitmap call() {
            if (context == null || uri == null || size <= 0) return null;
            try {
                // First only the dimensions, to decode no more pixels than needed.
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                    if (in == null) return null;
                    BitmapFactory.decodeStream(in, null, options);
                }
                if (options.outWidth <= 0 || options.outHeight <= 0) return null;

                int shorter = Math.min(options.outWidth, options.outHeight);
                int sampleSize = 1;
                while (shorter / (sampleSize * 2) >= size) sampleSize *= 2;
                options = new BitmapFactory.Options();
                options.inSampleSize = sampleSize;
                Bitmap bitmap;
                try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                    if (in == null) return null;
                    bitmap = BitmapFactory.decodeStream(in, null, options);
                }
                if (bitmap == null) return null;

                float scale = (float) size / Math.min(bitmap.getWidth(), bitmap.getHeight());
                int width = Math.max(1, Math.round(bitmap.getWidth() * scale));
                int height = Math.max(1, Math.round(bitmap.getHeight() * scale));
                return Bitmap.createScaledBitmap(bitmap, width, height, true);
            } catch (Exception | OutOfMemoryError e) {
                Log.w(TAG, "UriResizeToBitmap: " + uri + " " + e);
                return null;
            }
        }
    }

    /**
     * Draws text as a black-on-white QR code, 250dp wide. Null if the text cannot be encoded.
     */
    public static class QrBitmap implements Callable<Bitmap> {
        private final Context context;
        private final String text;

        public QrBitmap(Context context, String text) {
            this.context = context;
            this.text = text;
        }

        @Override
        public Bitmap call() {
            float density = context != null ? context.getResources().getDisplayMetrics().density : 1f;
            int size = Math.max(100, Math.round(250 * density));
            Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            hints.put(EncodeHintType.MARGIN, 1);
            try {
                BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size, hints);
                int width = matrix.getWidth();
                int height = matrix.getHeight();
                int[] pixels = new int[width * height];
                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                    }
                }
                Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
                return bitmap;
            } catch (WriterException | IllegalArgumentException e) {
                Log.w(TAG, "QrBitmap: " + e);
                return null;
            }
        }
    }
}
