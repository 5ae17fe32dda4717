/*
 * Stand-in for the com.budiyev.android.codescanner library (DecodeCallback), written from the
 * app's calls only. Called by CodeScanner with each decoded code.
 */
package com.budiyev.android.codescanner;

import androidx.annotation.NonNull;

import com.google.zxing.Result;

public interface DecodeCallback {
    void onDecoded(@NonNull Result result);
}
