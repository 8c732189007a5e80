/*
 * Result of unregistering a device: an int with no getter, plus the inherited error.
 */
package com.rennonix.dating.loaders.vk_rest_service;

public class UnregisterDeviceResponse extends ErrorHandler {
    private int response;
}
