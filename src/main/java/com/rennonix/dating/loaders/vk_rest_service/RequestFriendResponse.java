/*
 * Result of a friend request: an int with no getter, plus the inherited error.
 */
package com.rennonix.dating.loaders.vk_rest_service;

public class RequestFriendResponse extends ErrorHandler {
    int response;
}
