package com.galreza.stumblr.mobile.db;

/**
 * This device's link to a backend account: the id and password the server gave it. Saved as JSON
 * in files/device.info by Session; its presence means the account is linked.
 */
public class DeviceRecord {

    private long id;

    private String password;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
