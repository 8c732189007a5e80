/*
 * Error-aware envelope whose response holds the list of chat messages.
 */
package com.rennonix.dating.loaders.vk_rest_service;

public class LoadChatMessagesResponse extends ErrorHandler {
    private ChatMessagesItems response;

    public ChatMessagesItems getResponse() {
        return response;
    }
}
