package com.galreza.stumblr.net;

/**
 * A comment left on a blog, as the app's backend stores and lists it (JSON).
 */
public class ObjectCommentRecord {

    private String oid;
    private String name;
    private String comment;
    private String emailAddress;
    private long created;
    private int status;

    /** The blog the comment is on. */
    public String getOid() {
        return oid;
    }

    public void setOid(String oid) {
        this.oid = oid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    /** Holds the writer's country code, which names the flag shown beside the comment. */
    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public long getCreated() {
        return created;
    }

    public void setCreated(long created) {
        this.created = created;
    }

    /** 0 new, 1 sent, 2 refused by the server. */
    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
