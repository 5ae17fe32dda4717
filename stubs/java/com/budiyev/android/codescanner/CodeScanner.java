/*
 * Stand-in for the com.budiyev.android.codescanner library (CodeScanner), written from the app's
 * calls only.
 *
 * The camera is a device and is not rebuilt here. This class keeps the preview state
 * (startPreview / releaseResources) and decodes frames handed to decodeFrame(Bitmap) in place of
 * camera frames, with zxing core (QR codes only). While the preview runs, a frame holding a code
 * stops the preview and the DecodeCallback gets the Result on the calling thread; without a
 * running preview (or without the CAMERA permission, which the camera would need) frames are
 * ignored.
 * Doesn't: open a camera, show a preview, scan barcode formats other than QR, or offer the
 * library's other settings (error callback, autofocus, flash, scan modes).
 */
package com.budiyev.android.codescanner;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

public class CodeScanner {

    private final Context context;
    private final MultiFormatReader reader = new MultiFormatReader();
    private volatile DecodeCallback decodeCallback;
    private volatile boolean previewActive = false;

    public CodeScanner(@NonNull Context context, @NonNull CodeScannerView view) {
        this.context = context;
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        reader.setHints(hints);
    }

    public void setDecodeCallback(@Nullable DecodeCallback decodeCallback) {
        this.decodeCallback = decodeCallback;
    }

    /**
     * Starts the (simulated) camera preview; frames are decoded only while it runs. Needs the
     * CAMERA permission, as a real camera would.
     */
    public void startPreview() {
        previewActive = ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED;
    }

    public void releaseResources() {
        previewActive = false;
    }

    /**
     * Hands the scanner one camera frame. While the preview runs and the frame holds a QR code,
     * the preview stops and the decode callback (if set) is called with the result.
     *
     * @return true when a code was decoded (the preview has then stopped)
     */
    public boolean decodeFrame(@Nullable Bitmap frame) {
        if (!previewActive || frame == null) {
            return false;
        }
        Result result;
        synchronized (reader) {
            int width = frame.getWidth();
            int height = frame.getHeight();
            int[] pixels = new int[width * height];
            frame.getPixels(pixels, 0, width, 0, 0, width, height);
            LuminanceSource source = new RGBLuminanceSource(width, height, pixels);
            try {
                result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
            } catch (ReaderException e) {
                return false;
            } finally {
                reader.reset();
            }
        }
        if (!previewActive) {
            return false;
        }
        previewActive = false;
        DecodeCallback callback = decodeCallback;
        if (callback != null) {
            callback.onDecoded(result);
        }
        return true;
    }
}
