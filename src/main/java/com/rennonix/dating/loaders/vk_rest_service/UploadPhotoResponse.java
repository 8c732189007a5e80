package com.rennonix.dating.loaders.vk_rest_service;

/**
 * Reply of the upload server; its three values are passed on to photos.saveMessagesPhoto.
 */
public class UploadPhotoResponse {
    private String server;
    private String photo;
    private String hash;

    public String getHash() {
        return hash;
    }

    public String getPhoto() {
        return photo;
    }

    public String getServer() {
        return server;
    }
}
