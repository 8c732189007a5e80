/*
 * URL of a link attachment, exposed through one getter.
 */
package com.rennonix.dating.loaders.vk_rest_service;

public class Link {
    private String url;


    public String getUrl() {
        return url;
    }
}
