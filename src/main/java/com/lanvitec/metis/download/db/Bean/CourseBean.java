/*
 * Holds the fields of one downloaded course, with a getter and a setter each and no logic; as with
 * ClassBean, Gson maps each field name to a JSON key of the same spelling.
 */
package com.lanvitec.metis.download.db.Bean;

/**
 * One downloaded course as DataBase stores it (Gson JSON); the video and sound counts are
 * recounted from its classes when the list is read.
 */
public class CourseBean {
    private String UUID;
    private String name;
    private String slug;
    private String imgUrl;
    private int count;
    /**
     * Nothing in this class ties videoCount and soundCount to count, so their sum need not equal
     * it.
     */
    private int videoCount;
    private int soundCount;

    public String getUUID() {
        return UUID;
    }

    public void setUUID(String UUID) {
        this.UUID = UUID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSlug() {
        return slug;
    }

    public void setSlug(String slug) {
        this.slug = slug;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getVideoCount() {
        return videoCount;
    }

    public void setVideoCount(int videoCount) {
        this.videoCount = videoCount;
    }

    public int getSoundCount() {
        return soundCount;
    }

    public void setSoundCount(int soundCount) {
        this.soundCount = soundCount;
    }
}
