/*
 * Lists the photos saved for a message, each with its id and owner id as strings. This nested
 * Photo is a separate type from the package's Photo class.
 */
package com.rennonix.dating.loaders.vk_rest_service;

import java.util.List;

public class SaveMessagesPhotoResponse extends ErrorHandler {
    private List<Photo> response;

    public List<Photo> getResponse() {
        return response;
    }

    public static class Photo {
        private String id;
        private String owner_id;

        public String getId() {
            return id;
        }

        public String getOwner_id() {
            return owner_id;
        }
    }
}
