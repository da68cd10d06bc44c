/*
 * Mutable row that combines a ClassModel's fields with those of one of its Definitions and adds a
 * stored state. Every field has a setter, so a row can be filled and changed in place.
 */
package com.lanvitec.metis.download.model;

/**
 * A row of the download selection lists: a class at the chosen definition with its stored state.
 */
public class UIClassModel {
    private String class_id;
    private String class_name;
    private String cover_url;
    private String duration;
    /**
     * definition, size and url carry the values of a single Definition, so one row stands for one
     * definition of its class.
     */
    private int definition;
    private int size;
    private String url;
    private int state;

    public String getClass_id() {
        return class_id;
    }

    public void setClass_id(String class_id) {
        this.class_id = class_id;
    }

    public String getClass_name() {
        return class_name;
    }

    public void setClass_name(String class_name) {
        this.class_name = class_name;
    }

    public String getCover_url() {
        return cover_url;
    }

    public void setCover_url(String cover_url) {
        this.cover_url = cover_url;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public int getDefinition() {
        return definition;
    }

    public void setDefinition(int definition) {
        this.definition = definition;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }
}
