package com.galreza.stumblr.mobile.db;

import java.io.Serializable;

/**
 * A published seed (a shared list of bookmarks) as the seeds server lists it in JSON: guid,
 * title, description, isadult and created (ms).
 */
public class FileRecord implements Serializable {

    private static final long serialVersionUID = 1L;

    private String guid;

    private String title;

    private String description;

    private boolean isadult;

    private long created;

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean getIsadult() {
        return isadult;
    }

    public void setIsadult(boolean isadult) {
        this.isadult = isadult;
    }

    public long getCreated() {
        return created;
    }

    public void setCreated(long created) {
        this.created = created;
    }
}
