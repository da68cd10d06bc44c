/*
 * Holds one process‑wide set of LiveData for a web page screen: the URL to load, a custom title
 * and whether that title is used. The setters call setValue, so they must run on the main thread.
 * Because the instance is static and LiveData keeps its latest value, values set before a screen
 * starts observing are delivered to it once it does.
 */
package moe.zenvezo.lib.webviewpage;

import androidx.lifecycle.MutableLiveData;

public class WebViewContentData {

    private static WebViewContentData INSTANCE = new WebViewContentData();

    MutableLiveData<String> webViewUrl = new MutableLiveData<>();
    MutableLiveData<String> customTitle = new MutableLiveData<>();
    MutableLiveData<Boolean> enableCustomTitie = new MutableLiveData<>();

    public static WebViewContentData getInstance() {
        return INSTANCE;
    }

    public MutableLiveData<String> getWebViewUrl() {
        return webViewUrl;
    }

    public void setWebViewUrl(String webViewUrl) {
        this.webViewUrl.setValue(webViewUrl);
    }

    public MutableLiveData<String> getCustomTitle() {
        return customTitle;
    }

    public void setCustomTitle(String customTitle) {
        this.customTitle.setValue(customTitle);
    }

    public MutableLiveData<Boolean> getEnableCustomTitie() {
        return enableCustomTitie;
    }

    public void setEnableCustomTitie(boolean enableCustomTitie) {
        this.enableCustomTitie.setValue(enableCustomTitie);
    }
}
