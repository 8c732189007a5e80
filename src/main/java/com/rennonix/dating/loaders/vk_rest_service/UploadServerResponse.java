/*
 * Carries the upload_url returned when asking for a message-photo upload server. That value fits
 * the @Url argument of VKService.uploadPhoto.
 */
package com.rennonix.dating.loaders.vk_rest_service;

public class UploadServerResponse extends ErrorHandler {

    private Response response;

    public UploadServerResponse.Response getResponse() {
        return response;
    }

    public static class Response {
        private String upload_url;

        public String getUpload_url() {
            return upload_url;
        }
    }
}
