/*
 * Carries an audio attachment's artist, title and url; each field is read only through its getter.
 */
package com.rennonix.dating.loaders.vk_rest_service;

public class Audio {
    private String artist;
    private String title;
    private String url;

    public String getArtist() {
        return artist;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }
}
