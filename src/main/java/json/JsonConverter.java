package json;

import com.google.gson.Gson;

/**
 * Gson-backed converter for the objects kept in Prefs. fromJson throws Gson's unchecked
 * JsonParseException on malformed text.
 */
public class JsonConverter {
    private final Gson gson = new Gson();

    public <T> T fromJson(String json, Class<T> classOfT) {
        return gson.fromJson(json, classOfT);
    }

    public String toJson(Object object) {
        return gson.toJson(object);
    }
}
