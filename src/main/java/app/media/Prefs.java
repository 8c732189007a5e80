/*
 * Static accessors over one private SharedPreferences file, DATING_PREFS. It holds tokens, the
 * cached user and search params as JSON through JsonConverter, the chosen city, boolean flags, the
 * rate-prompt countdown, ad delays, and per-user lists of event ids. Overloads without a Context
 * go through App.getInstance() and reach the same file. Each event list is stored as a JSON array
 * under its list name followed by the current user's getVkId value. Lists are read in full,
 * changed in memory, and written back whole. Most writes use apply; the two delay setters use
 * commit.
 */
package app.media;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.text.TextUtils;

import com.google.gson.JsonParseException;
import com.rennonix.dating.App;
import com.rennonix.dating.adapters.User;
import com.rennonix.dating.loaders.SearchParams;
import com.rennonix.dating.loaders.vk_rest_service.City;

import json.JsonConverter;
import app.loader.UserSession;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class Prefs {

    /**
     * An absent flag reads as false.
     */
    public static boolean getFlag(Context context, String flag) {
        SharedPreferences sharedPreferences = getPrefs(context);
        return sharedPreferences.getBoolean(flag, false);
    }

    /**
     * Checks only that the key exists, not what its value is.
     */
    public static boolean hasVkAccessToken(Context context) {
        SharedPreferences sharedPreferences = getPrefs(context);
        return sharedPreferences.contains("VK_ACCESS_TOKEN");
    }

    /**
     * Reads the same file as the Context overload, through the application instance.
     */
    public static boolean getFlag(String flag) {
        SharedPreferences sharedPreferences = getDefaultPrefs();
        return sharedPreferences.getBoolean(flag, false);
    }

    /**
     * Returns null when nothing is saved or when the stored JSON fails to parse; a parse error is
     * swallowed.
     */
    public static SearchParams getSearchParams(Context context) {
        SharedPreferences sharedPreferences = getPrefs(context);
        String jsonString = sharedPreferences.getString("SEARCH_PARAMS", null);
        if (jsonString != null) {
            try {
                final JsonConverter converter = new JsonConverter();
                return converter.fromJson(jsonString, SearchParams.class);
            } catch (JsonParseException ignored) {}
        }
        return null;
    }

    /**
     * Removes the user, search params, current chat user, two dialog flags, both tokens and the
     * income-requests ads delay. It leaves the rate-prompt countdown and flags, the city, the
     * interstitial delay and the per-user event lists, so those survive a logout. Each helper
     * applies its own edit before the final batch is applied.
     */
    public static void clearSession(Context context) {
        clearUser(context);
        clearSearchParams(context);
        clearCurrentChatUser(context);
        removeFlag("JOIN_VK_GROUP_DIALOG_SHOWN");
        removeFlag("DISABLE_ADS_DIALOG_SHOWN");
        SharedPreferences sharedPreferences = getPrefs(context);
        Editor editor = sharedPreferences.edit();
        editor.remove("VK_ACCESS_TOKEN");
        editor.remove("AUTH_TOKEN");
        editor.remove("INCOME_REQUESTS_ADS_DELAY");
        editor.apply();
    }

    public static void clearCurrentChatUser(Context context) {
        getPrefs(context)
                .edit()
                .remove("CURRENT_CHAT_USER_ID")
                .apply();
    }

    public static void removeFlag(String flag) {
        SharedPreferences sharedPreferences = getDefaultPrefs();
        Editor editor = sharedPreferences.edit();
        editor.remove(flag).apply();
    }

    /**
     * Removes the first entry equal to id and rewrites the whole array, even when id was not
     * present. It returns the updated list; for example, stored ["7","9"] minus "7" saves and
     * returns ["9"].
     */
    private static List<String> removeFromEventList(String prefName, String id, Context context) {
        List<String> ids = getEventList(prefName, context);
        ids.remove(id);
        JSONArray jsonArray = new JSONArray();
        for (String userId : ids) {
            jsonArray.put(userId);
        }
        getPrefs(context)
                .edit()
                .putString(prefName + UserSession.getCurrentUser(context).getVkId(), jsonArray.toString())
                .apply();

        return ids;
    }

    public static List<String> removeNewIncomeEvent(String id, Context context) {
        return removeFromEventList("NEW_INCOME_EVENTS", id, context);
    }

    public static List<String> removeNewIncomeRequest(String id, Context context) {
        return removeFromEventList("NEW_INCOME_REQUESTS", id, context);
    }

    public static List<String> removeNewOutcomeEvent(String id, Context context) {
        return removeFromEventList("NEW_OUTCOME_EVENTS", id, context);
    }

    /**
     * The country is stored with the city so getCity can reject a city saved for another country.
     */
    public static void saveCity(int cityId, int countryId, String title, Context context) {
        SharedPreferences sharedPreferences = getPrefs(context);
        Editor editor = sharedPreferences.edit();
        editor.putInt("CITY_ID", cityId);
        editor.putInt("COUNTRY_OF_CITY_ID", countryId);
        editor.putString("CITY_TITLE", title);
        editor.apply();
    }

    public static void saveAuthToken(Context context, String authToken) {
        SharedPreferences sharedPreferences = getPrefs(context);
        Editor editor = sharedPreferences.edit();
        editor.putString("AUTH_TOKEN", authToken).apply();
    }

    public static void saveCurrentChatUserId(String userId, Context context) {
        SharedPreferences sharedPreferences = getPrefs(context);
        Editor editor = sharedPreferences.edit();
        editor.putString("CURRENT_CHAT_USER_ID", userId).apply();
    }

    /**
     * commit writes synchronously, unlike the apply used elsewhere; its boolean result is ignored.
     */
    private static void saveIncomeRequestsAdsDelay(int value, Context context) {
        SharedPreferences sharedPreferences = getPrefs(context);
        Editor editor = sharedPreferences.edit();
        editor
                .putInt("INCOME_REQUESTS_ADS_DELAY", value)
                .commit();
    }

    /**
     * Written synchronously with commit. A saved value overrides the UserSession interval that
     * getInterstitialShowDelay falls back to.
     */
    public static void saveInterstitialShowDelay(int value, Context context) {
        SharedPreferences sharedPreferences = getPrefs(context);
        Editor editor = sharedPreferences.edit();
        editor
                .putInt("INTERSTITIAL_SHOW_DELAY", value)
                .commit();
    }

    public static void saveSearchParams(Context context, SearchParams params) {
        SharedPreferences sharedPreferences = getPrefs(context);
        JsonConverter converter = new JsonConverter();
        String jsonString = converter.toJson(params);
        Editor editor = sharedPreferences.edit();
        editor.putString("SEARCH_PARAMS", jsonString)
                .apply();
    }

    public static void saveUser(User user, Context context) {
        SharedPreferences sharedPreferences = getPrefs(context);
        JsonConverter converter = new JsonConverter();
        String jsonString = converter.toJson(user);
        Editor editor = sharedPreferences.edit();
        editor.putString("USER", jsonString).apply();
    }

    public static void saveVkAccessToken(Context context, String vkAccessToken) {
        getPrefs(context).edit().putString("VK_ACCESS_TOKEN", vkAccessToken).apply();
    }

    /**
     * Restarts the countdown at 5, so shouldAskToRate can only pass again after five calls to
     * decrementAskToRateIndex.
     */
    public static void resetAskToRateIndex(Context context) {
        SharedPreferences sharedPreferences = getPrefs(context);
        Editor editor = sharedPreferences.edit();
        editor
                .putInt("ASK_TO_RATE_INDEX", 5)
                .apply();
    }

    public static void setIncomeRequestsAdsDelay(Context context, int count) {
        saveIncomeRequestsAdsDelay(count, context);
    }

    /**
     * Once set, this flag makes shouldAskToRate false; nothing in this class clears it.
     */
    public static void markUserDoesNotLikeApp(Context context) {
        SharedPreferences sharedPreferences = getPrefs(context);
        Editor editor = sharedPreferences.edit();
        editor
                .putBoolean("USER_DOES_NOT_LIKE_APP", true)
                .apply();
    }

    public static void markUserDontWantToRateApp(Context context) {
        SharedPreferences sharedPreferences = getPrefs(context);
        Editor editor = sharedPreferences.edit();
        editor
                .putBoolean("USER_DONT_WANT_TO_RATE_APP", true)
                .apply();
    }

    public static void markUserReceivedMessage(Context context) {
        SharedPreferences sharedPreferences = getPrefs(context);
        Editor editor = sharedPreferences.edit();
        editor
                .putBoolean("USER_RECEIVED_MESSAGE", true)
                .apply();
    }

    public static void markUserUnlockedIncomeRequests(Context context) {
        SharedPreferences sharedPreferences = getPrefs(context);
        Editor editor = sharedPreferences.edit();
        editor
                .putBoolean("USER_UNLOCKED_INCOME_REQUESTS", true)
                .apply();
    }

    /**
     * Sets the flag to true; removeFlag deletes it, so it reads false again.
     */
    public static void setFlag(Context context, String flag) {
        SharedPreferences sharedPreferences = getPrefs(context);
        Editor editor = sharedPreferences.edit();
        editor.putBoolean(flag, true).apply();
    }

    public static List<String> addNewIncomeEvent(String id, Context context) {
        return addToEventList("NEW_INCOME_EVENTS", id, context);
    }

    public static List<String> addNewIncomeRequest(String id, Context context) {
        return addToEventList("NEW_INCOME_REQUESTS", id, context);
    }

    public static List<String> addNewOutcomeEvent(String id, Context context) {
        return addToEventList("NEW_OUTCOME_EVENTS", id, context);
    }

    /**
     * Copies the stored ids into a new array and appends id only when it is absent, so the saved
     * list never gains a duplicate. For example, stored ["7","9"] plus "9" rewrites the same array
     * and returns [7,9], while plus "3" saves and returns ["7","9","3"].
     */
    public static List<String> addToEventList(String prefName, String id, Context context) {
        List<String> ids = getEventList(prefName, context);
        JSONArray jsonArray = new JSONArray();
        boolean hasId = false;
        for (String userId : ids) {
            if (userId.equals(id)) {
                hasId = true;
            }
            jsonArray.put(userId);
        }
        if (!hasId) {
            jsonArray.put(id);
            ids.add(id);
        }
        getPrefs(context)
                .edit()
                .putString(prefName + UserSession.getCurrentUser(context).getVkId(), jsonArray.toString())
                .apply();

        return ids;
    }

    /**
     * True only when the user has received a message or unlocked income requests, has set neither
     * refusal flag, and the countdown is 0. A countdown that was never stored reads as 0, so the
     * prompt can show before resetAskToRateIndex is ever called.
     */
    public static boolean shouldAskToRate(Context context) {
        SharedPreferences sharedPreferences = getPrefs(context);
        boolean userReceivedMessage = sharedPreferences.getBoolean("USER_RECEIVED_MESSAGE", false);
        boolean userUnlockedIncomeRequests = sharedPreferences.getBoolean("USER_UNLOCKED_INCOME_REQUESTS", false);
        boolean userLikeApp = !sharedPreferences.getBoolean("USER_DOES_NOT_LIKE_APP", false);
        boolean userWantToRateApp = !sharedPreferences.getBoolean("USER_DONT_WANT_TO_RATE_APP", false);
        int index = getAskToRateIndex(context);
        return (userReceivedMessage || userUnlockedIncomeRequests) && userLikeApp && userWantToRateApp && index == 0;
    }

    public static void decrementAskToRateIndex(Context context) {
        int askToRateIndex = getAskToRateIndex(context);
        // The countdown stops at 0: 5 becomes 4 and so on down to 0, after which no write happens.
        if (askToRateIndex > 0) {
            SharedPreferences sharedPreferences = getPrefs(context);
            Editor editor = sharedPreferences.edit();
            editor
                    .putInt("ASK_TO_RATE_INDEX", --askToRateIndex)
                    .apply();
        }
    }

    /**
     * Clamped at zero: a stored 0, or a missing value, becomes -1 and is saved as 0.
     */
    public static void decrementIncomeRequestsAdsDelay(Context context) {
        int delay = getIncomeRequestsAdsDelay(context);
        --delay;
        saveIncomeRequestsAdsDelay(delay < 0 ? 0 : delay, context);
    }

    public static void clearSearchParams(Context context) {
        SharedPreferences sharedPreferences = getPrefs(context);
        Editor editor = sharedPreferences.edit();
        editor.remove("SEARCH_PARAMS").apply();
    }

    public static void clearUser(Context context) {
        SharedPreferences sharedPreferences = getPrefs(context);
        Editor editor = sharedPreferences.edit();
        editor.remove("USER").apply();

    }

    public static void setFlag(String flag) {
        SharedPreferences sharedPreferences = getDefaultPrefs();
        Editor editor = sharedPreferences.edit();
        editor.putBoolean(flag, true).apply();
    }

    /**
     * Returns null when no title is stored or the saved country differs from countryId. For
     * example, a city saved with country 1 and requested for country 2 gives null. A stored title
     * with a missing id yields id -1.
     */
    public static City getCity(int countryId, Context context) {
        SharedPreferences sharedPreferences = getPrefs(context);
        String title = sharedPreferences.getString("CITY_TITLE", null);
        int id = sharedPreferences.getInt("CITY_ID", -1);
        int countryOfCityId = sharedPreferences.getInt("COUNTRY_OF_CITY_ID", -1);
        if (title != null && countryOfCityId == countryId) {
            return new City(id, title);
        }
        return null;
    }

    private static int getAskToRateIndex(Context context) {
        final SharedPreferences sharedPreferences = getPrefs(context);
        return sharedPreferences.getInt("ASK_TO_RATE_INDEX", 0);
    }

    public static String getAuthToken() {
        return getPrefs(App.getInstance()).getString("AUTH_TOKEN", null);
    }

    public static String getCurrentChatUserId(Context context) {
        return getPrefs(context).getString("CURRENT_CHAT_USER_ID", null);
    }

    /**
     * Builds the key from the list name and the current user's getVkId, so each user has separate
     * lists; for example, id 42 gives NEW_INCOME_EVENTS42. It returns a new mutable list on each
     * call. A missing or empty value gives an empty list, and a malformed array prints the stack
     * trace and also gives an empty list.
     */
    private static List<String> getEventList(String prefName, Context context) {
        String key = prefName + UserSession.getCurrentUser(context).getVkId();
        SharedPreferences sharedPreferences = getPrefs(context);
        List<String> ids = new ArrayList<>();
        final String json = sharedPreferences.getString(key, null);
        if (!TextUtils.isEmpty(json)) {
            try {
                JSONArray jsonArray = new JSONArray(json);
                for (int i = 0; i < jsonArray.length(); ++i) {
                    ids.add(jsonArray.getString(i));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return ids;
    }

    public static int getIncomeRequestsAdsDelay(Context context) {
        SharedPreferences sharedPreferences = getPrefs(context);
        return sharedPreferences.getInt("INCOME_REQUESTS_ADS_DELAY", 0);
    }

    /**
     * Falls back to UserSession's interval when no delay has been saved.
     */
    public static int getInterstitialShowDelay(Context context) {
        SharedPreferences sharedPreferences = getPrefs(context);
        return sharedPreferences.getInt("INTERSTITIAL_SHOW_DELAY", UserSession.getInterstitialInterval());
    }

    public static List<String> getNewIncomeEvents(Context context) {
        return getEventList("NEW_INCOME_EVENTS", context);
    }

    public static List<String> getNewIncomeRequests(Context context) {
        return getEventList("NEW_INCOME_REQUESTS", context);
    }

    public static List<String> getNewOutcomeEvents(Context context) {
        return getEventList("NEW_OUTCOME_EVENTS", context);
    }

    /**
     * Same file as getPrefs, reached through the application instance for callers without a
     * Context.
     */
    private static SharedPreferences getDefaultPrefs() {
        return getPrefs(App.getInstance());
    }

    private static SharedPreferences getPrefs(Context context) {
        // Every accessor reads and writes this one file name in MODE_PRIVATE.
        return context.getSharedPreferences("DATING_PREFS", Context.MODE_PRIVATE);
    }

    /**
     * Returns null when nothing is stored, when the JSON fails to parse, or when the parsed user
     * has no parse id.
     */
    public static User getUser(Context context) {
        SharedPreferences sharedPreferences = getPrefs(context);
        String jsonString = sharedPreferences.getString("USER", null);
        if (jsonString != null) {
            try {
                final JsonConverter converter = new JsonConverter();
                User user = converter.fromJson(jsonString, User.class);
                if (user != null && user.getParseId() != null) {
                    return user;
                }
            } catch (JsonParseException ignored) {}
        }
        return null;
    }

    public static String getVkAccessToken() {
        return getPrefs(App.getInstance()).getString("VK_ACCESS_TOKEN", null);
    }

    public static String getVkAccessToken(Context context) {
        return getPrefs(context).getString("VK_ACCESS_TOKEN", null);
    }

    /**
     * Checks only that the key exists, as hasVkAccessToken does.
     */
    public static boolean hasAuthToken(Context context) {
        SharedPreferences sharedPreferences = getPrefs(context);
        return sharedPreferences.contains("AUTH_TOKEN");
    }

}
