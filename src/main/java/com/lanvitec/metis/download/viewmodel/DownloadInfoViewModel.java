package com.lanvitec.metis.download.viewmodel;

import androidx.lifecycle.ViewModel;

import com.lanvitec.metis.download.DownloadContentData;
import com.lanvitec.metis.download.DownloadManager;
import com.lanvitec.metis.download.db.Bean.ClassBean;
import com.lanvitec.metis.download.db.Bean.CourseBean;

public class DownloadInfoViewModel extends ViewModel {

    private DownloadContentData contentData = DownloadContentData.getInstance();


    public DownloadContentData getContentData() {
        return contentData;
    }

    /**
     * Toggles a class download: states 2004287489 and 2004287490 start it, 2004287491 stops it,
     * and any other state is ignored.
     */
    public void onItemClick(ClassBean classBean) {
        switch (classBean.getState()) {
            case 2004287489:
                DownloadManager.getInstance().startDownloadClass(classBean);
                break;
            case 2004287490:
                DownloadManager.getInstance().startDownloadClass(classBean);
                break;
            case 2004287491:
                DownloadManager.getInstance().stopDownloadClass(classBean);
                break;
        }

    }

    public void onItemRemove(ClassBean classBean) {
        // Removal comes first so the video and sound lists reloaded below, and the course counts
        // they recount, no longer include the removed class. The selection lists exist only once a
        // course was selected.
        DownloadManager.getInstance().removeDownloadClass(classBean);
        contentData.infoLoadData(contentData.getInfoCourse().getValue());
        contentData.setInfoCourse(contentData.getInfoCourse().getValue());
        if (contentData.getCourseModel() != null) {
            contentData.loadVideoData();
            contentData.loadSoundData();
        }
    }
}
