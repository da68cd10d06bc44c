/*
 * Configures a WebView that exposes itself to page scripts as avalon and relays calls both ways.
 * Page code calls runOnAndroid with a key and a JSON string, which is dispatched on the UI thread
 * to the Listener registered under that key through registListener. Java code sends script back
 * through runOnJavaScript. androidShareImageWithBase64 decodes a data-URL image into the external
 * cache, opens a share chooser, then notifies the page through window.appCbk.shareFinished.
 */
package com.lanvitec.metis.view.fullscreenplayer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.StrictMode;
import android.util.AttributeSet;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AvalonWebView extends WebView {
    public AvalonWebView(Context context) {
        super(context);
        init();
    }

    public AvalonWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AvalonWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public AvalonWebView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    public AvalonWebView(Context context, AttributeSet attrs, int defStyleAttr, boolean privateBrowsing) {
        super(context, attrs, defStyleAttr, privateBrowsing);
        init();
    }

    private void init() {
        getSettings().setJavaScriptEnabled(true);
        getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        addJavascriptInterface(this, "avalon");
        setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true stops the WebView from loading the URL itself, and that choice is
                // left to openOtherSite.
                return moe.zenvezo.common.widget.AvalonWebView.openOtherSite(view, url);
            }
        });
        getSettings().setDomStorageEnabled(true);
    }

    public void addUserAgent(String ua) {
        getSettings().setUserAgentString(getSettings().getUserAgentString()+" "+ua);
    }

    /**
     * getContext() must be an Activity or the cast fails. Loading a javascript: URL runs the
     * script in the current page.
     */
    public void runOnJavaScript(String s) {
        ((Activity) getContext()).runOnUiThread(()-> loadUrl("javascript:" + s));
    }

    /**
     * Bridge calls arrive off the UI thread, so dispatch is posted to it. Unknown keys are
     * ignored, empty data yields an empty JSONObject, and unparsable data is only logged.
     */
    @JavascriptInterface
    public void runOnAndroid(String s, String data) {
        System.out.println(s+", "+data);
        ((Activity) getContext()).runOnUiThread(()-> {
            if (mMethodList.containsKey(s)) {
                if (!data.isEmpty()) {
                    try {
                        mMethodList.get(s).run(new JSONObject(data));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    mMethodList.get(s).run(new JSONObject());
                }
            }
        });
    }

    Map<String, Listener> mMethodList = new HashMap<>();
    public void registListener(String key, Listener listener) {
        mMethodList.put(key, listener);
    }

    public interface Listener {
        void run(JSONObject obj);
    }

    @JavascriptInterface
    public void androidShareImageWithBase64(String url) {
        try {
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());
            builder.detectFileUriExposure();

            // For data:image/png;base64,AAAA this keeps AAAA. Without the marker, indexOf gives
            // -1, so only the first six characters are dropped.
            String base64 = url.substring(url.indexOf("base64,") + 7);

            byte[] b = Base64.decode(base64, Base64.DEFAULT);
            Bitmap bitmap = BitmapFactory.decodeByteArray(b, 0, b.length);
            // A null bitmap means the bytes were not an image, and throwing routes it to the same
            // catch as write errors, skipping the share.
            if (bitmap == null) {
                throw new IOException("not an image");
            }
            String path = getContext().getExternalCacheDir() + "/avalon/share.png";
            File f = new File(path);
            File dir = new File(getContext().getExternalCacheDir() + "/avalon/");
            if (!dir.exists()) {
                dir.mkdir();
            }
            if (f.exists()) {
                f.delete();
            }

            f.createNewFile();
            try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(f))) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, bos);
                bos.flush();
            }
            Intent share_intent = new Intent();
            share_intent.setAction(Intent.ACTION_SEND);
            share_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            share_intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
            share_intent.setType("image/*");
            getContext().startActivity(Intent.createChooser(share_intent, "分享图片"));
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        // Reached both after a started share and after a caught exception.
        runOnJavaScript("window.appCbk.shareFinished()");
    }
}
