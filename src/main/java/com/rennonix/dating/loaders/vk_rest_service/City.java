package com.rennonix.dating.loaders.vk_rest_service;

/**
 * A city from a city search. formatted adds the region after a comma when present, so title A with
 * region B gives "A, B" and title A alone gives "A".
 */
public class City {
    private int id;
    private String region;
    private String title;

    public City(int id, String title) {
        this.id = id;
        this.title = title;
    }

    public String formatted() {
        return title + (region != null ? ", " + region : "");
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }
}
