/*
 * Runs class downloads with FileDownloader and persists their progress through DataBase. setup
 * must come first, then setKey, which derives the user UUID and folder. download then builds and
 * saves the course row and hands a class bean to startDownloadClass. Each task is tagged with its
 * class UUID, and every callback uses that tag to find the bean it updates and saves, and the
 * listener it notifies. The LiveData download count goes up on each start and down on each pause,
 * completion or error.
 */
package com.lanvitec.metis.download;

import android.content.Context;

import androidx.lifecycle.MutableLiveData;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadLargeFileListener;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.model.FileDownloadStatus;
import com.lanvitec.metis.download.db.Bean.ClassBean;
import com.lanvitec.metis.download.db.Bean.CourseBean;
import com.lanvitec.metis.download.db.DataBase;
import com.lanvitec.metis.download.model.CourseModel;
import com.lanvitec.metis.download.model.UIClassModel;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import moe.zenvezo.common.utils.NetworkUtils;

/**
 * Single instance that keeps one FileDownloader task per class UUID. Tasks, beans and listeners
 * are held in maps keyed by that UUID; removing a class takes its task out of the map.
 */
public class DownloadManager {

    private String mPath;
    private String mUUID;
    private Context mContext;
    /**
     * At most one listener per class UUID, notified from the task callbacks.
     */
    private Map<String, DownloadListener> mListenerMap = new HashMap<>();
    private Map<String, BaseDownloadTask> mTaskMap = new HashMap<>();
    /**
     * Holds the bean that the callbacks of each task mutate and save, keyed by the same UUID as
     * the task.
     */
    private Map<String, ClassBean> mClassMap = new HashMap<>();
    /**
     * Set to 0 lazily by getDownloadCount, so the arithmetic in the callbacks never reads null.
     */
    private MutableLiveData<Integer> mDownloadCount = new MutableLiveData<>();

    public static DownloadManager getInstance() {
        return INSTANCE;
    }

    private static DownloadManager INSTANCE = new DownloadManager();

    /**
     * Must run before setKey, which reads mContext to locate the download folder.
     */
    public void setup(Context context) {
        FileDownloader.setup(context);
        DataBase.init(context);
        mContext = context;
    }

    public MutableLiveData<Integer> getDownloadCount() {
        if (mDownloadCount.getValue() == null) {
            mDownloadCount.setValue(0);
        }
        return mDownloadCount;
    }

    /**
     * String.hashCode is fixed for a given string, so the same key always gives the same UUID and
     * the same folder across runs. mkdir creates only the last folder level under the app's
     * external files directory.
     */
    public void setKey(String USER_KEY) {
        mUUID = new UUID(USER_KEY.hashCode(), USER_KEY.hashCode()).toString();

        mPath = mContext.getExternalFilesDir("").getPath() + "/" + mUUID;
        File ff = new File(mPath);
        if (!ff.exists()) {
            ff.mkdir();
        }
    }

    public String getUUID() {
        return mUUID;
    }

    /**
     * Stays true for paused and failed tasks too, because only removeDownloadClass takes a task
     * out of the map.
     */
    public boolean isHaveTask(ClassBean classBean) {
        if (mTaskMap.containsKey(classBean.getUUID())) {
            return true;
        }
        return false;
    }

    /**
     * Replaces any listener already registered for the same class. The listener's bean becomes the
     * one the task's callbacks update, so the row that shows it reads the current state.
     */
    public void registerListener(ClassBean classBean, DownloadListener listener) {
        mListenerMap.put(classBean.getUUID(), listener);
        if (mClassMap.containsKey(classBean.getUUID())) {
            mClassMap.put(classBean.getUUID(), classBean);
        }
    }

    /**
     * Drops every listener. Only the info screen registers them, and one is open at a time, so it
     * calls this when it closes.
     */
    public void unregisterAllListeners() {
        mListenerMap.clear();
    }

    /**
     * Builds the course and class beans from the UI models. Their UUIDs come from hashing the slug
     * or class id together with the user UUID, so the same course or class for the same user
     * always maps to the same UUID and file path.
     */
    public void download(CourseModel courseModel, UIClassModel classModel) {

        CourseBean courseBean = new CourseBean();
        courseBean.setName(courseModel.getName());
        // Concatenating with an empty string turns the slug into text, and a null slug becomes the
        // string "null".
        courseBean.setSlug("" + courseModel.getSlug());
        courseBean.setImgUrl(courseModel.getCourse_image());
        // Count is the number of classes in the course list, not the number chosen for download.
        courseBean.setCount(courseModel.getList().size());
        courseBean.setUUID(new UUID(courseBean.getSlug().hashCode(), getUUID().hashCode()).toString());

        ClassBean classBean = new ClassBean();
        classBean.setName(classModel.getClass_name());
        classBean.setUrl(classModel.getUrl());
        classBean.setState(2004287489);
        classBean.setSlug(classModel.getClass_id());
        classBean.setSize(NetworkUtils.getDataSizeWithUnit(classModel.getSize()));
        classBean.setTime(classModel.getDuration());
        classBean.setImgUrl(classModel.getCover_url());

        classBean.setCourseUUID(courseBean.getUUID());

        // definition 1010 is the audio-only track
        if (classModel.getDefinition() == 1010) {
            classBean.setType(8192);
            classBean.setSlug(classModel.getClass_id());
        } else {
            classBean.setType(4096);
            classBean.setSlug(classModel.getClass_id());
        }

        classBean.setUUID(new UUID(classBean.getSlug().hashCode(), getUUID().hashCode()).toString());

        // The course row is saved before the class download starts.
        DataBase.getInstance().saveCourse(courseBean);
        startDownloadClass(classBean);
    }

    /**
     * Reuses the task already held for this class UUID, or creates one and records it with its
     * bean. It then starts the task only if it is new, idle, paused or failed.
     */
    public void startDownloadClass(ClassBean classBean) {
        // 找任务


        BaseDownloadTask task = null;

        if (mTaskMap.containsKey(classBean.getUUID())) {
            task = mTaskMap.get(classBean.getUUID());
        } else {
            // The tag carries the class UUID, which every callback uses to look up the bean and
            // the listener. The file is named by that UUID inside the user folder.
            task = FileDownloader
                    .getImpl()
                    .create(classBean.getUrl())
                    .setTag(classBean.getUUID())
                    .setPath(mPath + "/" + classBean.getUUID())
                    .setListener(new FileDownloadLargeFileListener() {
                        @Override
                        protected void pending(BaseDownloadTask task, long soFarBytes, long totalBytes) {

                            // Callbacks update the bean stored when the task was first created,
                            // or the one a listener was last registered with.
                            ClassBean bean = mClassMap.get(task.getTag());
                            bean.setFilePath(task.getTargetFilePath());
                            bean.setLength(totalBytes);
                            bean.setSeek(soFarBytes);
                            bean.setState(2004287489);
                            // The speed is multiplied by 1024 before formatting, which treats the
                            // task's value as kilobytes.
                            bean.setSpeed(NetworkUtils.getDataSizeWithUnit(task.getSpeed() * 1024) + "/s");

                            DataBase.getInstance().saveClass(bean);

                            if (mListenerMap.containsKey(task.getTag())) {
                                mListenerMap.get(task.getTag()).onStart();
                            }

                        }

                        @Override
                        protected void progress(BaseDownloadTask task, long soFarBytes, long totalBytes) {

                            ClassBean bean = mClassMap.get(task.getTag());
                            bean.setFilePath(task.getTargetFilePath());
                            bean.setLength(totalBytes);
                            bean.setSeek(soFarBytes);
                            bean.setState(2004287491);
                            bean.setSpeed(NetworkUtils.getDataSizeWithUnit(task.getSpeed() * 1024) + "/s");

                            // A removed class's task is out of the map, and its row stays deleted.
                            if (mTaskMap.get(task.getTag()) == task) {
                                DataBase.getInstance().saveClass(bean);
                            }


                            if (mListenerMap.containsKey(task.getTag())) {
                                mListenerMap.get(task.getTag()).onProgress((int) totalBytes, (int) soFarBytes, bean.getSpeed());
                            }
                        }

                        @Override
                        protected void paused(BaseDownloadTask task, long soFarBytes, long totalBytes) {

                            ClassBean bean = mClassMap.get(task.getTag());
                            bean.setFilePath(task.getTargetFilePath());
                            bean.setLength(totalBytes);
                            bean.setSeek(soFarBytes);
                            bean.setState(2004287490);
                            bean.setSpeed(NetworkUtils.getDataSizeWithUnit(task.getSpeed() * 1024) + "/s");

                            if (mTaskMap.get(task.getTag()) == task) {
                                DataBase.getInstance().saveClass(bean);
                            }


                            if (mListenerMap.containsKey(task.getTag())) {
                                mListenerMap.get(task.getTag()).onStop();
                            }

                            // Each pause lowers the count by one, matching the raise made when the
                            // task started.
                            setDownloadCount(getDownloadCount().getValue() - 1);
                        }

                        @Override
                        protected void completed(BaseDownloadTask task) {
                            // 完成

                            ClassBean bean = mClassMap.get(task.getTag());
                            bean.setFilePath(task.getTargetFilePath());
                            // Length and seek are both reset to 0, so seek equals length and
                            // infoLoadData never marks a finished class as stopped.
                            bean.setLength(0);
                            bean.setSeek(0);
                            bean.setState(2004287493);
                            bean.setSpeed(NetworkUtils.getDataSizeWithUnit(task.getSpeed() * 1024) + "/s");

                            DataBase.getInstance().saveClass(bean);

                            if (mListenerMap.containsKey(task.getTag())) {
                                mListenerMap.get(task.getTag()).onFinish();
                            }

                            setDownloadCount(getDownloadCount().getValue() - 1);
                        }

                        @Override
                        protected void error(BaseDownloadTask task, Throwable e) {

                            ClassBean bean = mClassMap.get(task.getTag());
                            bean.setFilePath(task.getTargetFilePath());
                            // Length and seek keep their last values. In a later session, when no
                            // task is held, infoLoadData therefore shows this class with the
                            // stopped state.
                            bean.setState(2004287492);
                            bean.setSpeed(NetworkUtils.getDataSizeWithUnit(task.getSpeed() * 1024) + "/s");

                            DataBase.getInstance().saveClass(bean);

                            if (mListenerMap.containsKey(task.getTag())) {
                                mListenerMap.get(task.getTag()).onError();
                            }

                            setDownloadCount(getDownloadCount().getValue() - 1);
                        }

                        @Override
                        protected void warn(BaseDownloadTask task) {
                        }
                    });
            // The task and bean are recorded only on creation, so later calls for the same UUID
            // reuse both.
            mTaskMap.put(classBean.getUUID(), task);
            mClassMap.put(classBean.getUUID(), classBean);
        }
        // A new or idle task is started and counted; a paused or failed one starts again.
        if (task != null && !task.isUsing()) {
            // The row is saved with the bean's current state before start, so the row exists
            // before the first callback.
            DataBase.getInstance().saveClass(classBean);
            task.start();
            setDownloadCount(getDownloadCount().getValue() + 1);
        } else if (task.isUsing() && (task.getStatus() == FileDownloadStatus.paused || task.getStatus() == FileDownloadStatus.error)) {
            DataBase.getInstance().saveClass(classBean);
            // FileDownloader requires reuse before a used task can be started again.
            task.reuse();
            task.start();
            setDownloadCount(getDownloadCount().getValue() + 1);
        }
    }

    public void setDownloadCount(int i) {
        getDownloadCount().setValue(i);
    }

    /**
     * Pausing leads to the paused callback, which saves the row, notifies the listener and lowers
     * the count. A class with no task, or a task not in use, is left unchanged.
     */
    public void stopDownloadClass(ClassBean classBean) {
        BaseDownloadTask task = null;
        if (mTaskMap.containsKey(classBean.getUUID())) {
            task = mTaskMap.get(classBean.getUUID());
        }
        if (task != null && task.isUsing()) {
            FileDownloader.getImpl().pause(task.getId());
        }
    }

    /**
     * Takes the task out of the map, pauses it and deletes its partial file, then deletes the file
     * and the database row. The paused callback still lowers the count but saves no row.
     */
    public void removeDownloadClass(ClassBean classBean) {
        BaseDownloadTask task = null;
        if (mTaskMap.containsKey(classBean.getUUID())) {
            task = mTaskMap.remove(classBean.getUUID());
        }
        if (task != null) {
            FileDownloader.getImpl().clear(task.getId(), task.getTargetFilePath());
        }
        // This deletes a finished file as well as a partial one, using the path the callbacks
        // stored on the bean.
        new File(classBean.getFilePath()).delete();
        DataBase.getInstance().deleteClass(classBean);
    }

}
