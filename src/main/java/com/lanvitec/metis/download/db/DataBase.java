/*
 * Stores downloaded courses and their classes in a local SQLite file, one row per bean. Each row
 * is keyed by a unique uuid and holds the whole bean as Gson JSON beside one lookup column: the
 * manager's current UUID for a course, or the owning course's uuid for a class. getInstance
 * returns null until init has run. Saves insert first and update by uuid when the insert throws,
 * so saving the same uuid twice replaces its JSON. Reads turn the json column back into beans, and
 * getCourseList also derives video and sound counts from each course's classes.
 */
package com.lanvitec.metis.download.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.Gson;
import com.lanvitec.metis.download.DownloadManager;
import com.lanvitec.metis.download.db.Bean.ClassBean;
import com.lanvitec.metis.download.db.Bean.CourseBean;
import com.lanvitec.metis.download.model.UIClassModel;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class DataBase extends SQLiteOpenHelper {
    /**
     * Set only by init; getInstance hands it out as it is and creates nothing.
     */
    private static DataBase mDataBase;
    private Context mContext;
    private static final int DB_VERSION = 1;
    private static final String DB_NAME = "DownloadManager.db";
    private Gson gson = new Gson();

    public DataBase(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
        mContext = context;
    }

    public static void init(Context context) {
        mDataBase = new DataBase(context, DB_NAME, null, DB_VERSION);
    }

    public static DataBase getInstance() {
        return mDataBase;
    }

    /**
     * SQLiteOpenHelper calls this once, when it first opens a database file that has no schema;
     * the UNIQUE uuid columns are what make the inserts in saveCourse and saveClass throw for an
     * existing row.
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        String course_table_sql = "CREATE TABLE IF NOT EXISTS course (id integer PRIMARY KEY AUTOINCREMENT, " +
                "uuid text NOT NULL UNIQUE, " +
                "user_uuid text NOT NULL, " +
                "json text NOT NULL" +
                ");";

        String class_table_sql = "CREATE TABLE IF NOT EXISTS class (id integer PRIMARY KEY AUTOINCREMENT, " +
                "uuid text NOT NULL UNIQUE, " +
                "course_uuid text NOT NULL, " +
                "json text NOT NULL" +
                ");";

        sqLiteDatabase.execSQL(course_table_sql);
        sqLiteDatabase.execSQL(class_table_sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

    }

    /**
     * A null bean is ignored. user_uuid comes from the manager, not the bean, and the update path
     * writes it too, so saving a course again under another manager UUID moves it into that user's
     * list.
     */
    public void saveCourse(CourseBean bean) {
        if (bean != null) {
            String json = gson.toJson(bean);
            ContentValues values = new ContentValues();
            values.put("uuid", bean.getUUID());
            values.put("user_uuid", DownloadManager.getInstance().getUUID());
            values.put("json", json);
            try {
                // insertOrThrow throws SQLException on a constraint failure such as a duplicate
                // uuid; the catch then updates that row in place, keeping its id.
                getWritableDatabase().insertOrThrow("course", null, values);
            } catch (SQLException e) {
                getWritableDatabase().update("course", values, "uuid=?", new String[]{bean.getUUID()});
            }
        }
    }

    /**
     * Same insert-then-update as saveCourse; course_uuid is the column getClassList later matches.
     */
    public void saveClass(ClassBean bean) {
        if (bean != null) {
            String json = gson.toJson(bean);
            ContentValues values = new ContentValues();
            values.put("uuid", bean.getUUID());
            values.put("course_uuid", bean.getCourseUUID());
            values.put("json", json);
            try {
                getWritableDatabase().insertOrThrow("class", null, values);
            } catch (SQLException e) {
                getWritableDatabase().update("class", values, "uuid=?", new String[]{bean.getUUID()});
            }
        }
    }

    /**
     * Runs one class query per course row. Example: classes of type 4096, 4096 and any other type
     * give videoCount 2 and soundCount 1; these counts are set on the returned beans only, not
     * written back.
     */
    public List<CourseBean> getCourseList(String userUUID) {
        List<CourseBean> beanList = new ArrayList<>();
        Cursor cursor = getReadableDatabase().rawQuery("select * from course where user_uuid=?", new String[]{userUUID});
        CourseBean courseBean;
        while (cursor.moveToNext()) {
            courseBean = gson.fromJson(cursor.getString(cursor.getColumnIndex("json")), CourseBean.class);
            int sound = 0, video = 0;
            for (ClassBean classBean : getClassList(courseBean)) {
                // 4096 为视频类型
                if (classBean.getType() == 4096) {
                    video++;
                } else {
                    sound++;
                }
            }
            courseBean.setVideoCount(video);
            courseBean.setSoundCount(sound);
            // Both counts are zero only when the course has no class rows, and such a course is
            // left out.
            if (video > 0 || sound > 0) {
                beanList.add(courseBean);
            }
        }
        cursor.close();
        return beanList;
    }

    public List<ClassBean> getClassList(CourseBean courseBean) {
        List<ClassBean> beanList = new ArrayList<>();
        Cursor cursor = getReadableDatabase().rawQuery("select * from class where course_uuid=?", new String[]{courseBean.getUUID()});
        while (cursor.moveToNext()) {
            beanList.add(gson.fromJson(cursor.getString(cursor.getColumnIndex("json")), ClassBean.class));
        }
        cursor.close();
        return beanList;
    }

    /**
     * Only the class row goes; its course row stays, but getCourseList hides the course once its
     * last class is deleted.
     */
    public void deleteClass(ClassBean bean) {
        getWritableDatabase().delete("class", "uuid=?", new String[]{bean.getUUID()});
    }

    public int getClassState(UIClassModel model) {
        // 未找到记录时的状态
        int state = 2004287488;
        // The key is new UUID(high, low) with both int hash codes sign-extended to long: hash
        // codes 1 and 2 give 00000000-0000-0001-0000-000000000002, and only a class saved under
        // that exact uuid is found.
        Cursor cursor = getReadableDatabase().rawQuery("select * from class where uuid=?", new String[]{new UUID(model.getClass_id().hashCode(), DownloadManager.getInstance().getUUID().hashCode()).toString()});
        // uuid is UNIQUE, so at most one row matches; its JSON is parsed only to read the state.
        if (cursor.moveToNext()) {
            ClassBean bean = gson.fromJson(cursor.getString(cursor.getColumnIndex("json")), ClassBean.class);
            state = bean.getState();
        }
        cursor.close();
        return state;
    }
}
