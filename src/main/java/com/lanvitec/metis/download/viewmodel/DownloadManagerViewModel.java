/*
 * Serves the download manager screen from DownloadContentData.getInstance(); startDownloadInfo
 * sets the given course as the info course and then loads its info data.
 */
package com.lanvitec.metis.download.viewmodel;

import androidx.lifecycle.ViewModel;

import com.lanvitec.metis.download.DownloadContentData;
import com.lanvitec.metis.download.db.Bean.CourseBean;

public class DownloadManagerViewModel extends ViewModel {

    private DownloadContentData contentData = DownloadContentData.getInstance();

    public DownloadContentData getContentData() {
        return contentData;
    }

    public void startDownloadInfo(CourseBean courseBean) {
        contentData.setInfoCourse(courseBean);
        contentData.infoLoadData(courseBean);
    }
}
