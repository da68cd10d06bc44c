/*
 * Read-only shape of one class as Gson fills it from JSON: the fields have getters but no setters,
 * and the snake_case field names must match the incoming keys exactly.
 */
package com.lanvitec.metis.download.model;

import java.util.List;

/**
 * One class of a CourseModel, with the definitions it can be fetched in (1010 is the audio track).
 */
public class ClassModel {
    private String class_id;
    private String class_name;
    private String cover_url;
    private String duration;
    /**
     * Stays null when the JSON has no definitions key, so callers that loop over it must check for
     * that first.
     */
    private List<Definition> definitions;

    public String getClass_id() {
        return class_id;
    }

    public String getClass_name() {
        return class_name;
    }

    public String getCover_url() {
        return cover_url;
    }

    public String getDuration() {
        return duration;
    }

    public List<Definition> getDefinitions() {
        return definitions;
    }

    public static class Definition {
        private int definition;
        private int size;
        private String url;

        public int getDefinition() {
            return definition;
        }

        public int getSize() {
            return size;
        }

        public String getUrl() {
            return url;
        }
    }
}
