/*
 * Wraps the items list of a messages response; getItems returns null when no list was filled in.
 */
package com.rennonix.dating.loaders.vk_rest_service;

import java.util.List;

public class ChatMessagesItems {
    private List<ChatMessage> items;

    public List<ChatMessage> getItems() {
        return items;
    }
}
