/*
 * Represents a photo by a normal and a big URL chosen from its list of sizes. getUrls picks both
 * from a height-sorted list. For example, heights 130, 604 and 807 sort to 807, 604, 130, so the
 * normal URL is the 604 one and the big URL is the 807 one. With only heights 807 and 1280, both
 * URLs are the 1280 one.
 */
package com.rennonix.dating.loaders.vk_rest_service;

import java.util.Collections;
import java.util.List;

public class Photo {
    private List<Size> sizes;

    private String photoUrl;
    private String bigPhotoUrl;

    public Photo(String photoUrl, String bigPhotoUrl) {
        this.photoUrl = photoUrl;
        this.bigPhotoUrl = bigPhotoUrl;
    }

    public String getBigPhotoUrl() {
        return bigPhotoUrl;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public Urls getUrls() {
        // sizes is never assigned in this class, so this only works once deserialization has
        // filled it.
        return getUrls(sizes);
    }

    public static Urls getUrls(List<Size> sizes) {
        // An empty list returns null; a null list throws here.
        if (sizes.isEmpty()) {
            return null;
        }
        // largest first
        Collections.sort(sizes, (Size o1, Size o2) -> {
            if (o1.getHeight() == o2.getHeight()) {
                return 0;
            }
            return o1.getHeight() > o2.getHeight() ? -1 : 1;
        });

        // largest size not taller than 604, else the largest one
        String url = null;
        for (Size size : sizes) {
            if (size.getHeight() <= 604) {
                url = size.getUrl();
                break;
            }
        }

        if (url == null) {
            url = sizes.get(0).getUrl();
        }

        // The big URL is always the first entry after sorting, which is the tallest size.
        return new Urls(url, sizes.get(0).getUrl());
    }

    public boolean isHidden() {
        return false;
    }

    static class Size {
        private int height;
        private String url;

        public Size(int height, String url) {
            this.height = height;
            this.url = url;
        }

        public int getHeight() {
            return height;
        }

        public String getUrl() {
            return url;
        }
    }

    public static class Urls {
        private String photoUrl;
        private String bigPhotoUrl;

        public Urls(String photoUrl, String bigPhotoUrl) {
            this.photoUrl = photoUrl;
            this.bigPhotoUrl = bigPhotoUrl;
        }

        public String getBigPhotoUrl() {
            return bigPhotoUrl;
        }

        public String getPhotoUrl() {
            return photoUrl;
        }
    }
}
