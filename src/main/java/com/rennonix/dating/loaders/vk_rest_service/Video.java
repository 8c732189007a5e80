/*
 * Carries a video attachment's id, owner_id, title and access_key; each field is read only through
 * its getter, with names kept as written.
 */
package com.rennonix.dating.loaders.vk_rest_service;

public class Video {
    private int id;
    private int owner_id;
    private String title;
    private String access_key;

    public String getAccess_key() {
        return access_key;
    }

    public int getId() {
        return id;
    }

    public int getOwner_id() {
        return owner_id;
    }

    public String getTitle() {
        return title;
    }
}
