/*
 * Turns actions on the download selection screen into DownloadManager.download calls, each passing
 * the course model held in the content data together with one class model. onItemClick sends a
 * single row, while the two bulk methods walk the video or sound list held at call time. The bulk
 * methods reload that list after each download.
 */
package com.lanvitec.metis.download.viewmodel;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.lanvitec.metis.download.DownloadContentData;
import com.lanvitec.metis.download.DownloadManager;
import com.lanvitec.metis.download.model.UIClassModel;

import java.util.List;

public class DownloadSelectViewModel extends ViewModel {

    private DownloadContentData contentData = DownloadContentData.getInstance();


    public DownloadContentData getContentData() {
        return contentData;
    }

    public void onItemClick(UIClassModel classModel) {
        DownloadManager.getInstance().download(contentData.getCourseModel(),classModel);
    }

    /**
     * Prepares content data for the manager screen; the selection activity calls this just before
     * starting that screen.
     */
    public void onButtonRightClick() {
        contentData.setManagerData();
    }

    public void downloadAllVideo() {
        List<MutableLiveData<UIClassModel>> list = contentData.getSelectVideoList().getValue();
        // Sends each element's current value, not the LiveData itself.
        for (MutableLiveData<UIClassModel> e : list) {
            DownloadManager.getInstance().download(contentData.getCourseModel(),e.getValue());
            contentData.loadVideoData();
        }
    }

    public void downloadAllSound() {
        List<MutableLiveData<UIClassModel>> list = contentData.getSelectSoundList().getValue();
        for (MutableLiveData<UIClassModel> e : list) {
            DownloadManager.getInstance().download(contentData.getCourseModel(),e.getValue());
            contentData.loadSoundData();
        }
    }

}
