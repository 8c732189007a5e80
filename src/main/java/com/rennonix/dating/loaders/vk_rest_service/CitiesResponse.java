package com.rennonix.dating.loaders.vk_rest_service;

import java.util.List;

/**
 * Unwraps a city search: getResponse returns the nested items list and throws when the response
 * object is missing.
 */
public class CitiesResponse {
    private CitiesResponse.Response response;

    public List<City> getResponse() {
        return response.items;
    }

    private static class Response {
        private List<City> items;
    }
}
