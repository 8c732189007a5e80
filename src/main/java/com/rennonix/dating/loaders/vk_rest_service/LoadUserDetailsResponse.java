/*
 * Parses a user-details result: online state, last-seen time and photos. The photos part is kept
 * as an untyped Object. getPhotos converts it to Photo objects by writing it back to JSON with
 * Gson and walking its items and sizes arrays with org.json.
 */
package com.rennonix.dating.loaders.vk_rest_service;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.google.gson.Gson;

public class LoadUserDetailsResponse extends ErrorHandler {
    Response response;

    public List<Photo> getPhotos() {
        if (response == null) {
            return null;
        }
        // the raw photos object is serialized back to JSON to read its sizes
        Gson gson = new Gson();
        // Re-serializing the untyped Object gives JSON text with the same keys, so items and sizes
        // can be read by name.
        String photosJson = gson.toJson(response.photos);

        try {
            JSONObject object = new JSONObject(photosJson);
            JSONArray items = object.getJSONArray("items");

            List<Photo> photos = new ArrayList<>();
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);

                JSONArray sizes = item.getJSONArray("sizes");
                List<Photo.Size> photoSizes = new ArrayList<>();
                for (int j = 0; j < sizes.length(); j++) {
                    JSONObject size = sizes.getJSONObject(j);
                    // Each size needs both height and url. A missing key throws JSONException, and
                    // the whole method then returns null rather than a partial list.
                    photoSizes.add(new Photo.Size(size.getInt("height"), size.getString("url")));
                }
                Photo.Urls urls = Photo.getUrls(photoSizes);
                // A photo with an empty sizes array yields null urls and is left out of the list.
                if(urls != null) {
                    photos.add(new Photo(urls.getPhotoUrl(), urls.getBigPhotoUrl()));
                }
            }

            return photos;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public Response getResponse() {
        return response;
    }


    public class Response {
        private int online;
        private Object photos;
        private LastSeen last_seen;

        public int getLastSeen() {
            // Returns 0 when last_seen is absent.
            return last_seen != null ? last_seen.getTime() : 0;
        }

        public boolean isOnline() {
            return online == 1;
        }

        class LastSeen {
            int time;

            public int getTime() {
                return time;
            }
        }

        class Photos {
            private List<Photo> items;
        }
    }
}
