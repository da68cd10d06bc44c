/*
 * Holds, as one shared instance, the LiveData that the download screens observe. setDownloadData
 * parses a course JSON, and loadVideoData and loadSoundData turn its classes into one video list
 * and one audio list of per-item LiveData. The stored download state of each item is read from
 * DataBase. The manager list and the info lists are built from rows in DataBase, keyed by the user
 * UUID held in DownloadManager. setDownloadData must run before either load method, because both
 * iterate courseModel.
 */
package com.lanvitec.metis.download;

import androidx.lifecycle.MutableLiveData;

import com.google.gson.Gson;
import com.lanvitec.metis.download.db.Bean.ClassBean;
import com.lanvitec.metis.download.db.Bean.CourseBean;
import com.lanvitec.metis.download.db.DataBase;
import com.lanvitec.metis.download.model.ClassModel;
import com.lanvitec.metis.download.model.CourseModel;
import com.lanvitec.metis.download.model.UIClassModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DownloadContentData {

    /**
     * Created eagerly when the class loads, so every caller shares the same LiveData holders.
     */
    private static DownloadContentData INSTANCE = new DownloadContentData();

    public static DownloadContentData getInstance() {
        return INSTANCE;
    }

    /**
     * Each item has its own MutableLiveData, so one row's value can change without a new list
     * being set.
     */
    private MutableLiveData<List<MutableLiveData<UIClassModel>>> selectVideoList = new MutableLiveData<>();

    public MutableLiveData<List<MutableLiveData<UIClassModel>>> getSelectVideoList() {
        return selectVideoList;
    }

    /**
     * This replaces the holder itself, so observers attached to the previous object receive no
     * further updates.
     */
    public void setSelectVideoList(MutableLiveData<List<MutableLiveData<UIClassModel>>> selectVideoList) {
        this.selectVideoList = selectVideoList;
    }

    private MutableLiveData<List<MutableLiveData<UIClassModel>>> selectSoundList = new MutableLiveData<>();

    public MutableLiveData<List<MutableLiveData<UIClassModel>>> getSelectSoundList() {
        return selectSoundList;
    }

    public void setSelectSoundList(MutableLiveData<List<MutableLiveData<UIClassModel>>> selectSoundList) {
        this.selectSoundList = selectSoundList;
    }

    private MutableLiveData<Integer> selectVideoType = new MutableLiveData<>();

    public MutableLiveData<Integer> getSelectVideoType() {
        return selectVideoType;
    }

    /**
     * Stores the preferred definition and rebuilds the video list immediately, which reads
     * courseModel.
     */
    public void setSelectVideoType(int selectVideoType) {
        this.selectVideoType.setValue(selectVideoType);
        loadVideoData();
    }

    Gson gson = new Gson();
    CourseModel courseModel;

    /**
     * Replaces the course, resets the preferred definition to 4 for each new course, and rebuilds
     * both lists.
     */
    public void setDownloadData(String data) {
        System.out.println(data);
        courseModel = gson.fromJson(data, CourseModel.class);
        setSelectVideoType(4);
        loadVideoData();
        loadSoundData();
    }

    /**
     * For each class, indexes its definitions by number, where a later duplicate overwrites an
     * earlier one. It then takes the selected number, falling back to 4, then 3, then 2; a class
     * that has none of these is left out. Example: with 3 selected and a class that offers 2 and
     * 4, the class uses 4.
     */
    public void loadVideoData() {

        List<MutableLiveData<UIClassModel>> lst = new ArrayList<>();

        for (ClassModel classModel : courseModel.getList()) {
            Map<Integer, ClassModel.Definition> m = new HashMap<>();
            for (ClassModel.Definition definition : classModel.getDefinitions()) {
                m.put(definition.getDefinition(), definition);
            }
            ClassModel.Definition definition = null;
            // If no type was ever set, getValue is null, the lookup finds nothing and the fallback
            // chain decides.
            if (m.containsKey(getSelectVideoType().getValue())) {
                definition = m.get(getSelectVideoType().getValue());
            } else if (m.containsKey(4)) {
                definition = m.get(4);
            } else if (m.containsKey(3)) {
                definition = m.get(3);
            } else if (m.containsKey(2)) {
                definition = m.get(2);
            }

            if (definition != null) {
                UIClassModel uiClassModel = new UIClassModel();

                uiClassModel.setClass_id(classModel.getClass_id());
                uiClassModel.setClass_name(classModel.getClass_name());
                uiClassModel.setCover_url(classModel.getCover_url());
                uiClassModel.setDuration(classModel.getDuration());
                uiClassModel.setDefinition(definition.getDefinition());
                uiClassModel.setSize(definition.getSize());
                uiClassModel.setUrl(definition.getUrl());
                // The state is looked up for each item at build time, so a rebuild picks up
                // changes saved since the last build.
                uiClassModel.setState(DataBase.getInstance().getClassState(uiClassModel));

                MutableLiveData<UIClassModel> item = new MutableLiveData<>();
                item.setValue(uiClassModel);
                lst.add(item);
            }
        }

        // A new list with new item holders is set on every call, so observers must bind to the new
        // items.
        selectVideoList.setValue(lst);
    }


    /**
     * Only definition 1010 is taken, with no fallback; classes without it are omitted.
     */
    public void loadSoundData() {
        List<MutableLiveData<UIClassModel>> lst = new ArrayList<>();
        for (ClassModel classModel : courseModel.getList()) {
            Map<Integer, ClassModel.Definition> m = new HashMap<>();
            for (ClassModel.Definition definition : classModel.getDefinitions()) {
                m.put(definition.getDefinition(), definition);
            }
            ClassModel.Definition definition = null;
            if (m.containsKey(1010)) {
                definition = m.get(1010);
            }
            if (definition != null) {
                UIClassModel uiClassModel = new UIClassModel();
                // The prefix keeps the audio id distinct from the video id of the same class, for
                // example "42" and "sound-42". DownloadManager hashes this id into the class UUID,
                // so the two downloads get separate tasks and files.
                uiClassModel.setClass_id("sound-" + classModel.getClass_id());
                uiClassModel.setClass_name(classModel.getClass_name());
                uiClassModel.setCover_url(classModel.getCover_url());
                uiClassModel.setDuration(classModel.getDuration());
                uiClassModel.setDefinition(definition.getDefinition());
                uiClassModel.setSize(definition.getSize());
                uiClassModel.setUrl(definition.getUrl());
                uiClassModel.setState(DataBase.getInstance().getClassState(uiClassModel));
                MutableLiveData<UIClassModel> item = new MutableLiveData<>();
                item.setValue(uiClassModel);
                lst.add(item);
            }
        }
        selectSoundList.setValue(lst);
    }

    public CourseModel getCourseModel() {
        return courseModel;
    }

    private MutableLiveData<List<MutableLiveData<CourseBean>>> managerCourseList = new MutableLiveData<>();

    /**
     * Loads from DataBase only on first access and then returns the cached list until
     * setManagerData reloads it. The query uses the DownloadManager UUID, so setKey must have run
     * first.
     */
    public MutableLiveData<List<MutableLiveData<CourseBean>>> getManagerCourseList() {
        if (managerCourseList.getValue() == null) {
            List<MutableLiveData<CourseBean>> lst = new ArrayList<>();
            List<CourseBean> courseBeans = DataBase.getInstance().getCourseList(DownloadManager.getInstance().getUUID());
            for (CourseBean courseBean : courseBeans) {
                MutableLiveData<CourseBean> mutableLiveData = new MutableLiveData<>();
                mutableLiveData.setValue(courseBean);
                lst.add(mutableLiveData);
            }
            managerCourseList.setValue(lst);
        }
        return managerCourseList;
    }

    public void setManagerCourseList(List<MutableLiveData<CourseBean>> managerCourseList) {
        this.managerCourseList.setValue(managerCourseList);
    }

    /**
     * Rereads the course rows from DataBase and sets a new list even if a list is already cached.
     */
    public void setManagerData() {
        List<MutableLiveData<CourseBean>> lst = new ArrayList<>();
        List<CourseBean> courseBeans = DataBase.getInstance().getCourseList(DownloadManager.getInstance().getUUID());
        for (CourseBean courseBean : courseBeans) {
            MutableLiveData<CourseBean> mutableLiveData = new MutableLiveData<>();
            mutableLiveData.setValue(courseBean);
            lst.add(mutableLiveData);
        }
        setManagerCourseList(lst);
    }

    private MutableLiveData<CourseBean> infoCourse = new MutableLiveData<>();

    public MutableLiveData<CourseBean> getInfoCourse() {
        return infoCourse;
    }

    public void setInfoCourse(CourseBean infoCourse) {
        this.infoCourse.setValue(infoCourse);
    }

    private MutableLiveData<List<MutableLiveData<ClassBean>>> infoVideoList = new MutableLiveData<>();

    public MutableLiveData<List<MutableLiveData<ClassBean>>> getInfoVideoList() {
        return infoVideoList;
    }

    public void setInfoVideoList(List<MutableLiveData<ClassBean>> infoVideoList) {
        this.infoVideoList.setValue(infoVideoList);
    }

    private MutableLiveData<List<MutableLiveData<ClassBean>>> infoSoundList = new MutableLiveData<>();

    public MutableLiveData<List<MutableLiveData<ClassBean>>> getInfoSoundList() {
        return infoSoundList;
    }

    public void setInfoSoundList(List<MutableLiveData<ClassBean>> infoSoundList) {
        this.infoSoundList.setValue(infoSoundList);
    }

    /**
     * Splits the stored classes of one course into a video list (type 4096) and an audio list
     * (type 8192), and sets the course's counts to their sizes.
     */
    public void infoLoadData(CourseBean courseBean) {

        List<MutableLiveData<ClassBean>> audioList = new ArrayList<>();
        List<MutableLiveData<ClassBean>> videoList = new ArrayList<>();


        // Rows come straight from DataBase, so each call rebuilds both lists from the stored
        // state.
        List<ClassBean> lst = DataBase.getInstance().getClassList(courseBean);
        for (ClassBean classBean : lst) {
            // unfinished download without a running task is shown as stopped
            if (classBean.getSeek() != classBean.getLength() && !DownloadManager.getInstance().isHaveTask(classBean)) {
                // This is the same value the paused callback writes. It is set on the bean only
                // and is not saved back to DataBase.
                classBean.setState(2004287490);
            }
            MutableLiveData<ClassBean> item = new MutableLiveData<>();
            item.setValue(classBean);
            // Classes of any other type are left out of both lists and the counts.
            if (classBean.getType() == 4096) {
                videoList.add(item);
            } else if (classBean.getType() == 8192) {
                audioList.add(item);
            }
        }
        // The counts are written to the passed bean only; nothing here saves it.
        courseBean.setVideoCount(videoList.size());
        courseBean.setSoundCount(audioList.size());
        setInfoVideoList(videoList);
        setInfoSoundList(audioList);
    }
}
