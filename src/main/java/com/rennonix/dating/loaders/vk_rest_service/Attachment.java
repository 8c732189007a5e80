package com.rennonix.dating.loaders.vk_rest_service;

/**
 * One message attachment; only the object named by type is filled from the response.
 */
public class Attachment {
    private String type;
    private Photo photo;
    private Doc doc;
    private Video video;
    private Audio audio;
    private Link link;

    public Audio getAudio() {
        return audio;
    }

    public Doc getDoc() {
        return doc;
    }

    public Link getLink() {
        return link;
    }

    public Photo getPhoto() {
        return photo;
    }

    public String getType() {
        return type;
    }

    public Video getVideo() {
        return video;
    }
}
