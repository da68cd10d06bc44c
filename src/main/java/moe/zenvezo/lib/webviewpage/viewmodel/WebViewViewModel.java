/*
 * Holds the WebViewContentData this ViewModel exposes, starting from whatever
 * WebViewContentData.getInstance() returns, and lets callers read it or replace it with another
 * instance.
 */
package moe.zenvezo.lib.webviewpage.viewmodel;

import androidx.lifecycle.ViewModel;

import moe.zenvezo.lib.webviewpage.WebViewContentData;

public class WebViewViewModel extends ViewModel {
    private WebViewContentData contentData = WebViewContentData.getInstance();

    public WebViewContentData getContentData() {
        return contentData;
    }
    public void setContentData(WebViewContentData contentData) {
        this.contentData = contentData;
    }
}
