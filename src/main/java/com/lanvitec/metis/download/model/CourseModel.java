package com.lanvitec.metis.download.model;

import java.util.List;

/**
 * A course as the page sends it to the bridge call "download" (read by Gson).
 */
public class CourseModel {
    private String name;
    private String slug;
    private String course_image;
    private List<ClassModel> list;

    public String getName() {
        return name;
    }

    public String getSlug() {
        return slug;
    }

    public String getCourse_image() {
        return course_image;
    }

    public List<ClassModel> getList() {
        return list;
    }
}
