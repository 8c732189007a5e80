/*
 * Integer API result; getBoolValue reads any non-zero value, such as 1, as true.
 */
package com.rennonix.dating.loaders.vk_rest_service;

public class IntResponse extends ErrorHandler {
    int response;

    public boolean getBoolValue() {
        return response != 0;
    }
}
