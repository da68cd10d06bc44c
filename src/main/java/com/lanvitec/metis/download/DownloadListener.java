/*
 * Callbacks one download row implements to follow its class's task.
 */
package com.lanvitec.metis.download;

public interface DownloadListener {
    void onStart();
    void onStop();
    void onProgress(int size, int seek, String speed);
    void onFinish();
    void onError();
}
