/*
 * Builds a WebView that fills its container as the fragment's whole view, then loads the
 * constructor's url once onViewCreated runs. A null url leaves the view blank.
 */
package osi.crew.boocard.homeappactivities.otheractivities.menuactivity.frg_webview;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

/**
 * Shows the web page at url inside the menu. Links on the page open in the same view.
 */
public class WebViewFragment extends Fragment {

    private final String url;

    public WebViewFragment(String url) {
        this.url = url;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        WebView webView = new WebView(inflater.getContext());
        webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // Without a WebViewClient, tapped links would be handed to another app rather than loaded
        // here.
        webView.setWebViewClient(new WebViewClient());
        return webView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The cast holds because onCreateView returns the WebView itself as the root view.
        if (url != null) ((WebView) view).loadUrl(url);
    }
}
