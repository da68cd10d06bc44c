/*
 * Holds the fields of one downloaded class, with a getter and a setter for each and no logic of
 * its own, so checking any value is left to whoever fills or reads it. Gson reads and writes it
 * through the fields themselves, so each field name is also its JSON key.
 */
package com.lanvitec.metis.download.db.Bean;

/**
 * One downloaded class as DataBase stores it (Gson JSON). State codes: 2004287489 waiting,
 * 2004287490 paused, 2004287491 downloading, 2004287492 error, 2004287493 done. Type 4096 is
 * video, 8192 audio.
 */
public class ClassBean {
    /**
     * Renaming this or any other field changes the JSON key it is stored under, and records
     * written under the old key would then read back as null or zero.
     */
    private String UUID;
    private String courseUUID;
    private String name;
    private String slug;
    private String url;
    private String imgUrl;
    private String size;
    private String time;
    private String speed;
    private String filePath;
    /**
     * A record whose JSON lacks the state key reads back as 0, which matches none of the listed
     * state codes; the same holds for type.
     */
    private int state;
    private int type;
    /**
     * length and seek are kept as numbers while size, time and speed are kept as strings, and
     * nothing here converts between them.
     */
    private long length;
    private long seek;

    public String getUUID() {
        return UUID;
    }

    public void setUUID(String UUID) {
        this.UUID = UUID;
    }

    public String getCourseUUID() {
        return courseUUID;
    }

    public void setCourseUUID(String courseUUID) {
        this.courseUUID = courseUUID;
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

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getSpeed() {
        return speed;
    }

    public void setSpeed(String speed) {
        this.speed = speed;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getLength() {
        return length;
    }

    public void setLength(long length) {
        this.length = length;
    }

    public long getSeek() {
        return seek;
    }

    public void setSeek(long seek) {
        this.seek = seek;
    }
}
