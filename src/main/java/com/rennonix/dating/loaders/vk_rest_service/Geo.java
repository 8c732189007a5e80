/*
 * Holds a message's coordinates as one unparsed string.
 */
package com.rennonix.dating.loaders.vk_rest_service;

public class Geo {
    private String coordinates;

    public String getCoordinates() {
        return coordinates;
    }
}
