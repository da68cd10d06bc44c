/*
 * Checks the download data rules without any screens: which definition each class row takes, how
 * stored states come back, how each user's key keeps data apart, and how removing a class cleans
 * up. Tests share the DownloadContentData, DataBase and DownloadManager singletons. So each test
 * sets its own key on DownloadManager and uses its own course ids before it touches the data.
 */
package com.lanvitec.metis.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.lifecycle.MutableLiveData;

import com.lanvitec.metis.download.db.Bean.ClassBean;
import com.lanvitec.metis.download.db.Bean.CourseBean;
import com.lanvitec.metis.download.db.DataBase;
import com.lanvitec.metis.download.model.UIClassModel;
import com.lanvitec.metis.download.viewmodel.DownloadInfoViewModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DownloadRulesTest {

    /**
     * State codes as the app stores them; the tests only compare the raw values.
     */
    static final int NONE = 2004287488, PAUSED = 2004287490, DOWNLOADING = 2004287491, DONE = 2004287493;

    private final DownloadContentData data = DownloadContentData.getInstance();

    /**
     * Builds a JSON array with one entry per definition, each of size 1024 and with url u followed
     * by the number. The comma is added only once the builder holds more than the opening bracket.
     * For example, (2, 3) gives two entries with urls u2 and u3.
     */
    private static String definitions(int... definitions) {
        StringBuilder out = new StringBuilder("[");
        for (int d : definitions) {
            out.append(out.length() > 1 ? "," : "").append("{\"definition\":").append(d).append(",\"size\":1024,\"url\":\"u").append(d).append("\"}");
        }
        return out.append("]").toString();
    }

    private static String classJson(String id, int... definitions) {
        return "{\"class_id\":\"" + id + "\",\"class_name\":\"n" + id + "\",\"duration\":\"1:00\",\"definitions\":" + definitions(definitions) + "}";
    }

    /**
     * Flattens each row to class_id@definition, so both the order and the chosen definition are
     * checked together.
     */
    private static List<String> rows(MutableLiveData<List<MutableLiveData<UIClassModel>>> list) {
        List<String> out = new ArrayList<>();
        for (MutableLiveData<UIClassModel> row : list.getValue()) {
            out.add(row.getValue().getClass_id() + "@" + row.getValue().getDefinition());
        }
        return out;
    }

    private static ClassBean classBean(String uuid, String courseUUID, int type, int state, long seek, long length) {
        ClassBean bean = new ClassBean();
        bean.setUUID(uuid);
        bean.setCourseUUID(courseUUID);
        bean.setName(uuid);
        bean.setType(type);
        bean.setState(state);
        bean.setSeek(seek);
        bean.setLength(length);
        return bean;
    }

    /**
     * Saves the course to the shared database; classes refer to it by its UUID.
     */
    private static CourseBean saveCourse(String uuid) {
        CourseBean course = new CourseBean();
        course.setUUID(uuid);
        course.setName(uuid);
        DataBase.getInstance().saveCourse(course);
        return course;
    }

    @Test
    public void videoListFallsBackToFourThreeTwoAndSoundListTakes1010() {
        DownloadManager.getInstance().setKey("fallback");
        // Class a offers definitions 2, 3, 4 and 1010; b offers 2 and 3; c offers only 2; d offers
        // only 1010.
        data.setDownloadData("{\"name\":\"c\",\"slug\":\"s\",\"list\":[" + classJson("a", 2, 3, 4, 1010) + ","
                + classJson("b", 2, 3) + "," + classJson("c", 2) + "," + classJson("d", 1010) + "]}");
        // By default each video row takes the highest of 4, 3 and 2 that its class has. Class d
        // has none of them and gets no video row.
        assertEquals(List.of("a@4", "b@3", "c@2"), rows(data.getSelectVideoList()));
        data.setSelectVideoType(2);
        assertEquals(List.of("a@2", "b@2", "c@2"), rows(data.getSelectVideoList()));
        data.setSelectVideoType(3);
        // With 3 selected, a and b take 3, and c, which lacks 3, drops to 2.
        assertEquals(List.of("a@3", "b@3", "c@2"), rows(data.getSelectVideoList()));
        // Sound rows take definition 1010, carry a sound- prefix on the class id, and start in
        // state NONE.
        assertEquals(List.of("sound-a@1010", "sound-d@1010"), rows(data.getSelectSoundList()));
        assertEquals(NONE, data.getSelectSoundList().getValue().get(0).getValue().getState());
    }

    @Test
    public void storedStatesComeBackAndAnUnfinishedClassWithoutTaskShowsPaused() {
        DownloadManager.getInstance().setKey("restart");
        CourseBean course = saveCourse("restart-course");
        // The video class is stored as DONE, and the sound class as DOWNLOADING with 10 of 100
        // bytes.
        DataBase.getInstance().saveClass(classBean("v", "restart-course", 4096, DONE, 0, 0));
        DataBase.getInstance().saveClass(classBean("s", "restart-course", 8192, DOWNLOADING, 10, 100));
        data.infoLoadData(course);
        assertEquals(DONE, data.getInfoVideoList().getValue().get(0).getValue().getState());
        // No download task runs after the load, so the stored DOWNLOADING comes back as PAUSED.
        assertEquals(PAUSED, data.getInfoSoundList().getValue().get(0).getValue().getState());

        // The course list counts one video class and one sound class for this course.
        CourseBean listed = DataBase.getInstance().getCourseList(DownloadManager.getInstance().getUUID()).get(0);
        assertEquals(1, listed.getVideoCount());
        assertEquals(1, listed.getSoundCount());
    }

    @Test
    public void usersKeysKeepTheirCoursesApartAndTheSelectionReadsTheUsersStates() {
        DownloadManager.getInstance().setKey("1");
        String firstUser = DownloadManager.getInstance().getUUID();
        saveCourse("first-course");
        UIClassModel model = new UIClassModel();
        model.setClass_id("k");
        // The row UUID is built from the hashes of the class id and the user's UUID. So the same
        // class id maps to another row under another user, and getClassState must derive the same
        // UUID from the model.
        ClassBean bean = classBean(new java.util.UUID("k".hashCode(), firstUser.hashCode()).toString(), "first-course", 4096, DONE, 0, 0);
        DataBase.getInstance().saveClass(bean);
        assertEquals(DONE, DataBase.getInstance().getClassState(model));
        // setKey also leaves a folder named by the user's UUID under the external files dir.
        assertTrue(new File(RuntimeEnvironment.getApplication().getExternalFilesDir(""), firstUser).isDirectory());

        DownloadManager.getInstance().setKey("2");
        data.setManagerData();
        // Under key 2, the first user's course is not listed and the same class reads as NONE.
        assertTrue(data.getManagerCourseList().getValue().isEmpty());
        assertEquals(NONE, DataBase.getInstance().getClassState(model));

        DownloadManager.getInstance().setKey("1");
        data.setManagerData();
        // Switching back to key 1 brings the first user's course back.
        assertEquals("first-course", data.getManagerCourseList().getValue().get(0).getValue().getName());
    }

    @Test
    public void removingAClassBeforeAnyCourseWasSelectedDeletesItsFileAndRowAndTheEmptyCourse() throws Exception {
        // Clears the shared selection, so removal runs as if no course had been chosen yet.
        ReflectionHelpers.setField(data, "courseModel", null);
        DownloadManager.getInstance().setKey("remove");
        CourseBean course = saveCourse("remove-course");
        File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(""), "remove.mp4");
        assertTrue(file.createNewFile());
        ClassBean bean = classBean("r", "remove-course", 4096, DONE, 0, 0);
        bean.setFilePath(file.getPath());
        DataBase.getInstance().saveClass(bean);
        assertEquals(1, DataBase.getInstance().getCourseList(DownloadManager.getInstance().getUUID()).size());

        data.setInfoCourse(course);
        data.infoLoadData(course);
        // Removing the course's only class must delete its file and its row. The course then has
        // no class left and is removed too.
        new DownloadInfoViewModel().onItemRemove(bean);
        assertFalse(file.exists());
        assertTrue(data.getInfoVideoList().getValue().isEmpty());
        assertTrue(DataBase.getInstance().getClassList(course).isEmpty());
        assertTrue(DataBase.getInstance().getCourseList(DownloadManager.getInstance().getUUID()).isEmpty());
    }
}
