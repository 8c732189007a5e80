/*
 * Result of saving profile data; isChanged is true only for the value 1, so 0 or any other number
 * reads as unchanged.
 */
package com.rennonix.dating.loaders.vk_rest_service;

public class SaveProfileInfoResponse extends ErrorHandler {

    private Response response;

    public SaveProfileInfoResponse.Response getResponse() {
        return response;
    }

    public class Response {
        int changed;

        public boolean isChanged() {
            return changed == 1;
        }
    }
}
