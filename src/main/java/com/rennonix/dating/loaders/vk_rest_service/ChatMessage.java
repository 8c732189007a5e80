/*
 * Holds a chat message read from a messages response. It has no setters or constructor, so its
 * fields are filled only by deserialization that matches field names such as peer_id.
 */
package com.rennonix.dating.loaders.vk_rest_service;

import java.util.List;

public class ChatMessage {
    private int id;
    private int out;
    private int peer_id;
    private long date;
    private String text;
    private Geo geo;
    private List<Attachment> attachments;

    public List<Attachment> getAttachments() {
        return attachments;
    }

    public long getDate() {
        return date;
    }

    public Geo getGeo() {
        return geo;
    }

    public int getId() {
        return id;
    }

    public int getOut() {
        return out;
    }

    public int getPeerId() {
        return peer_id;
    }

    public String getText() {
        return text;
    }
}
