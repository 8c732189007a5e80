package com.rennonix.dating.loaders.vk_rest_service;

/**
 * Title and URL of a document attachment, exposed through getters only.
 */
public class Doc {
    private String title;
    private String url;

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }
}
