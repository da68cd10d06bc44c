/*
 * A WebView with JavaScript and DOM storage turned on that exposes itself to page scripts under
 * the name avalon. A page calls runOnAndroid with a name and a JSON string; the call moves to the
 * UI thread and goes to the Listener registered under that name with registListener, and Java
 * answers by running script through runOnJavaScript. Links to a different scheme or host go to
 * another app through openOtherSite. The bridge also shares a base64 image from the page and
 * forwards picture selection to the main activity.
 */
package moe.zenvezo.common.widget;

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

import com.lanvitec.intelligenceplus.MainActiviy;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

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

    private void init() {
        getSettings().setJavaScriptEnabled(true);
        getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        // Registering this object makes every @JavascriptInterface method below callable from any
        // page loaded in this view.
        addJavascriptInterface(this, "avalon");
        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return openOtherSite(view, url);
            }
        });
        getSettings().setDomStorageEnabled(true);
    }

    /**
     * Only the shown page's own site loads in a view with the avalon bridge; a link to another
     * site opens in the browser. Returns true when the link was handed on.
     */
    public static boolean openOtherSite(WebView view, String url) {
        Uri target = Uri.parse(url);
        // String.valueOf turns a null current URL into the text "null", which parses with no
        // scheme or authority, so a link followed before any page is shown is treated as another
        // site.
        Uri current = Uri.parse(String.valueOf(view.getUrl()));
        if (Objects.equals(target.getScheme(), current.getScheme()) && Objects.equals(target.getAuthority(), current.getAuthority())) {
            return false;
        }
        try {
            // If no activity can open the link, the failure is only logged and the method still
            // returns true, so the view doesn't load it either.
            view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, target));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    public void addUserAgent(String useragent) {
        // Appends to the current string, so calling this twice adds the token twice.
        getSettings().setUserAgentString(getSettings().getUserAgentString() + " " + useragent);
    }

    public void runOnJavaScript(String script) {
        ((Activity) getContext()).runOnUiThread(() -> {
            loadUrl("javascript:" + script);
        });
    }

    @JavascriptInterface
    public void runOnAndroid(String name, String data) {
        System.out.println(name + ", " + data);
        ((Activity) getContext()).runOnUiThread(() -> {
            if (mMethodList.containsKey(name)) {
                if (!data.isEmpty()) {
                    try {
                        mMethodList.get(name).run(new JSONObject(data));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    mMethodList.get(name).run(new JSONObject());
                }
            }
        });
    }

    public void registListener(String name, Listener listener) {
        mMethodList.put(name, listener);
    }

    /**
     * One listener per name; registering the same name again replaces the earlier listener.
     */
    Map<String, Listener> mMethodList = new HashMap<>();

    public interface Listener {
        void run(JSONObject data);
    }

    @JavascriptInterface
    public void androidShareImageWithBase64(String data) {
        try {
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());
            builder.detectFileUriExposure();
            // Decodes only the text after "base64,", as in "data:image/png;base64,..."; without
            // that marker, indexOf gives -1 and substring(6) drops just the first six characters.
            // Bad base64 throws IllegalArgumentException, which is caught below.
            byte[] bytes = Base64.decode(data.substring(data.indexOf("base64,") + 7), Base64.DEFAULT);
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            if (bitmap == null) {
                throw new IOException("not an image");
            }

            // Every share uses this one fixed path in the external cache, so each share overwrites
            // the previous file.
            String savePath = getContext().getExternalCacheDir() + "/avalon/share.png";

            File file = new File(savePath);
            File fileParent = new File(getContext().getExternalCacheDir() + "/avalon/");
            if (!fileParent.exists()) {
                fileParent.mkdir();
            }
            if (file.exists()) {
                file.delete();
            }
            file.createNewFile();
            try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file))) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, bos);//80是图片质量
                bos.flush();
            }

            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            Uri uri = Uri.fromFile(new File(savePath));
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.setType("image/*");

            Intent chooser = Intent.createChooser(intent, "分享图片");
            getContext().startActivity(chooser);
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
        }

        // Runs after a successful share and after a caught IOException or
        // IllegalArgumentException, so the page hears shareFinished in those cases; any other
        // exception skips it.
        runOnJavaScript("window.appCbk.shareFinished()");
    }

    @JavascriptInterface
    public void androidSelectPicture() {
        // Only forwards to the main activity through its static accessor; nothing is returned to
        // the page from here.
        MainActiviy.getActivity().getImage();
    }
}
