/*
 * Wraps the VK web API for the rest of the app through two request styles: a Retrofit service
 * built once in the static block on a shared OkHttp client, and query URLs assembled by hand and
 * fetched through NetworkUtils for countries, cities, users, search and device registration. API
 * requests read the access token from Prefs when they run rather than keeping a copy. Background
 * work runs on AsyncExecutor threads and reports back by posting events on the default EventBus.
 * Ban, report, city search and group calls instead go through Retrofit enqueue and a
 * ResultCallback. Raw users JSON becomes User objects in parseUser, and chat payloads become
 * ChatMessageItem objects in parseChatMessages.
 */
package app.loader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.Settings;
import android.text.TextUtils;

import app.adapters.ChatMessageItem;
import app.loader.UserSession.ResultCallback;
import app.media.LanguageUtils;
import app.media.NetworkUtils;
import app.media.Prefs;
import app.media.Strings;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;

import com.rennonix.dating.App;
import com.rennonix.dating.R;
import com.rennonix.dating.adapters.User;
import com.rennonix.dating.fragments.ChatFragment;
import com.rennonix.dating.fragments.ChatFragment.MessageResult;
import com.rennonix.dating.fragments.SearchListFragment;
import com.rennonix.dating.loaders.SearchParams;
import com.rennonix.dating.loaders.vk_rest_service.Attachment;
import com.rennonix.dating.loaders.vk_rest_service.ChatMessage;
import com.rennonix.dating.loaders.vk_rest_service.ChatMessagesItems;
import com.rennonix.dating.loaders.vk_rest_service.CitiesResponse;
import com.rennonix.dating.loaders.vk_rest_service.City;
import com.rennonix.dating.loaders.vk_rest_service.ErrorHandler;
import com.rennonix.dating.loaders.vk_rest_service.IntResponse;
import com.rennonix.dating.loaders.vk_rest_service.LoadChatMessagesResponse;
import com.rennonix.dating.loaders.vk_rest_service.LoadUserDetailsResponse;
import com.rennonix.dating.loaders.vk_rest_service.Photo;
import com.rennonix.dating.loaders.vk_rest_service.RequestFriendResponse;
import com.rennonix.dating.loaders.vk_rest_service.SaveMessagesPhotoResponse;
import com.rennonix.dating.loaders.vk_rest_service.SaveProfileInfoResponse;
import com.rennonix.dating.loaders.vk_rest_service.SendMessageResponse;
import com.rennonix.dating.loaders.vk_rest_service.UploadPhotoResponse;
import com.rennonix.dating.loaders.vk_rest_service.UploadServerResponse;
import com.rennonix.dating.loaders.vk_rest_service.VKService;
import com.rennonix.dating.loaders.vk_rest_service.Video;
import com.rennonix.dating.services.FcmListenerService;
import com.rennonix.dating.views.SmileEditText;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import okhttp3.logging.HttpLoggingInterceptor;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.util.AsyncExecutor;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Retrofit;

import com.vk.api.sdk.VK;

public class VkApi {
    /**
     * Set to BASIC in the static block, so request and response lines are logged but not headers
     * or bodies.
     */
    private static HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
    /**
     * Serves the Retrofit instance only; its interceptors run in the order they were added, so
     * ConnectivityInterceptor sees each request before the logging interceptor does.
     */
    private static OkHttpClient httpClient;
    /**
     * Created once from the Retrofit instance; chat, photo upload, ban, report, status, group and
     * unregister calls go through it, while users, search, countries, cities and device
     * registration build URLs by hand.
     */
    private static VKService vkService;
    private static Retrofit retrofit;
    /**
     * Base URL of the VK API methods, ending in "/method/"; read from the VK_API_URL setting.
     */
    private static String apiUrl = App.getInstance().getString(R.string.VK_API_URL);

    /**
     * Receives the outcome of handleAuthResult: onSuccess gets the new token after it has been
     * saved to Prefs, and onError gets a localized message.
     */
    interface AuthCallback {
        public void onSuccess(String accessToken);

        void onError(String message);
    }

    static {
        // Static field initializers and this block run in textual order, so apiUrl above is
        // already read when it becomes the Retrofit base URL, which Retrofit requires to end in a
        // slash.
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);

        httpClient = new OkHttpClient.Builder()
                .addInterceptor(new ConnectivityInterceptor())
                .addInterceptor(loggingInterceptor)
                .build();

        // Gson converts response bodies into the vk_rest_service response classes, so their field
        // names must match the JSON keys VK returns.
        retrofit = new Retrofit.Builder()
                .baseUrl(apiUrl)
                .client(httpClient)
                .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                .build();

        vkService = retrofit.create(VKService.class);
    }

    /**
     * Loads one page of up to 50 messages of the conversation with user, starting at offset, on a
     * background thread. Each path ends in exactly one MessagesLoadedEvent for that user, carrying
     * a message list, the server's error text or an exception, so the chat screen always gets an
     * answer. Callers page by raising offset, e.g. 0, then 50, then 100.
     */
    public static void loadChatMessages(final Context context, final User user, final int offset) {
        AsyncExecutor.create().execute(new AsyncExecutor.RunnableEx() {
            @Override
            public void run() {
                try {
                    List<ChatMessageItem> messages = new ArrayList<>();
                    String token = Prefs.getVkAccessToken(context);
                    // The blocking execute is fine here because this runs on the AsyncExecutor
                    // thread; a null body, as returned for an HTTP error, is handled just below.
                    LoadChatMessagesResponse response = vkService.loadChatMessages(token, user.getVkId(), 50, offset).execute().body();

                    if (response == null) { // Если вернулась пустота, то кидаем ошибку
                        RuntimeException exception = new RuntimeException(context.getString(R.string.no_server_response));
                        EventBus.getDefault().post(new ChatFragment.MessagesLoadedEvent(exception, user));
                        return;
                    }
                    if (response.hasError()) {
                        EventBus.getDefault().post(new ChatFragment.MessagesLoadedEvent(response.getError().getError_msg(), user));
                    } else {
                        // Smiley spans are built here, off the main thread, so each item arrives
                        // with display-ready text alongside its raw body.
                        messages.addAll(parseChatMessages(response.getResponse(), context));
                        for (ChatMessageItem message : messages) {
                            message.setSpannableText(SmileEditText.buildSmileText(context, message.getBody()));
                        }
                        EventBus.getDefault().post(new ChatFragment.MessagesLoadedEvent(messages, user));
                    }
                } catch (Exception e) {
                    // Network, conversion and parsing failures all end here, so a failed load
                    // still produces an event for the same user.
                    EventBus.getDefault().post(new ChatFragment.MessagesLoadedEvent(e, user));
                }
            }
        });
    }

    /**
     * Fetches the cities of countryId with a hand-built database.getCities URL and posts a
     * CitiesLoadedEvent holding either the server's error text or a KeyValueList of id and title
     * pairs.
     */
    static void loadCities(final Context context, final int countryId) {
        AsyncExecutor.create().execute(new AsyncExecutor.RunnableEx() {
            @Override
            public void run() {
                try {
                    // getLanguageParam appends the same lang code that getCountryLanguageCode
                    // picks from the device language.
                    String urlStr = apiUrl + "database.getCities?v=5.120" + getLanguageParam() + "&country_id=" + countryId +
                            "&access_token=" + Prefs.getVkAccessToken();
                    String str = NetworkUtils.fetchResponseBody(urlStr);
                    JSONObject jsonObject = new JSONObject(str);
                    if (jsonObject.has("error")) {
                        EventBus.getDefault().post(
                                new SearchListFragment.CitiesLoadedEvent(jsonObject.getJSONObject("error").
                                        getString("error_msg")));
                    } else {
                        JSONObject resultJsonObject = jsonObject.getJSONObject("response");
                        JSONArray jsonArray = resultJsonObject.getJSONArray("items");
                        ArrayList<ResultPair> citiesList = new ArrayList<>();
                        // The any_city entry with id 0 always comes first; the current user's own
                        // city goes second only when it is known and lies in the requested
                        // country, so it sits near the top of the list.
                        citiesList.add(new ResultPair(0, context.getString(R.string.any_city)));
                        User user = UserSession.getCurrentUser(context);
                        if (user.hasCity() && user.getCity() != null && countryId == user.getCountryId()) {
                            citiesList.add(new ResultPair(user.getCityId(), user.getCity()));
                        }
                        // Ids already in the list are skipped, so the user's city is not repeated
                        // when the server returns it again. Example: with ids 0 and 2 listed and
                        // the server sending 1, 2 and 3, only 1 and 3 are added, giving 0, 2, 1,
                        // 3.
                        for (int i = 0; i < jsonArray.length(); i++) {
                            List<Integer> idsList = new ArrayList<>();
                            for (ResultPair resultPair : citiesList) {
                                idsList.add(resultPair.getId());
                            }
                            if (!idsList.contains(jsonArray.getJSONObject(i).getInt("id"))) {
                                citiesList.add(new ResultPair(jsonArray.getJSONObject(i).getInt("id"), jsonArray.getJSONObject(i).getString("title")));
                            }
                        }
                        EventBus.getDefault().post(new SearchListFragment.CitiesLoadedEvent(new UserSession.KeyValueList(citiesList)));
                    }
                } catch (JSONException e) {
                    EventBus.getDefault().post(new SearchListFragment.CitiesLoadedEvent(e.getMessage()));
                }
            }
        });
    }

    /**
     * Same shape as loadCities but for the whole country list (need_all=1, count=1000):
     * any_country with id 0 first, then the user's own country when known, then the server's
     * countries with repeated ids dropped, all posted in a CountriesLoadedEvent.
     */
    public static void loadCountries(final Context context) {
        AsyncExecutor.create().execute(new AsyncExecutor.RunnableEx() {
            @Override
            public void run() {
                ArrayList<ResultPair> countriesList = new ArrayList<>();
                try {
                    String urlStr = apiUrl + "database.getCountries?v=5.120" + getLanguageParam() +
                            "&access_token=" + Prefs.getVkAccessToken() + "&need_all=1&count=1000";
                    String str = NetworkUtils.fetchResponseBody(urlStr);
                    JSONObject jsonObject = new JSONObject(str);
                    if (jsonObject.has("error")) {
                        EventBus.getDefault().post(
                                new SearchListFragment.CountriesLoadedEvent(jsonObject.getJSONObject("error").
                                        getString("error_msg")));
                    } else {
                        JSONObject resultJsonObject = jsonObject.getJSONObject("response");
                        JSONArray jsonArray = resultJsonObject.getJSONArray("items");
                        countriesList.add(new ResultPair(0, context.getString(R.string.any_country)));
                        User user = UserSession.getCurrentUser(context);
                        // Unlike loadCities there is no country to match against, so the user's
                        // country is offered second whenever it is set.
                        if (user.hasCountry() && user.getCountry() != null) {
                            countriesList.add(new ResultPair(user.getCountryId(), user.getCountry()));
                        }
                        for (int i = 0; i < jsonArray.length(); i++) {
                            List<Integer> idsList = new ArrayList<>();
                            for (ResultPair resultPair : countriesList) {
                                idsList.add(resultPair.getId());
                            }
                            if (!idsList.contains(jsonArray.getJSONObject(i).getInt("id"))) {
                                countriesList.add(new ResultPair(jsonArray.getJSONObject(i).getInt("id"), jsonArray.getJSONObject(i).getString("title")));
                            }
                        }
                        EventBus.getDefault().post(new SearchListFragment.CountriesLoadedEvent(new UserSession.KeyValueList(countriesList)));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    EventBus.getDefault().post(new SearchListFragment.CountriesLoadedEvent(e.getMessage()));
                }
            }
        });
    }


    /**
     * Blocking single-user lookup through users.get; returns null when the request fails, the
     * reply has no response array or the array is empty.
     */
    public static User getUserById(String vkId) {
        List<User> list = getUsers(Collections.singletonList(vkId));
        if (list != null && list.size() > 0) {
            return list.get(0);
        }
        return null;
    }

    /**
     * Returns the raw users.get JSON of one user for callers that need keys parseUser ignores. A
     * null vkId sends the request without user_ids, and the first element of whatever array comes
     * back is returned; parse failures give null.
     */
    static JSONObject getUserJsonById(String vkId) {
        JSONObject result = null;
        List<String> vkIds = null;
        if (vkId != null) {
            vkIds = Collections.singletonList(vkId);
        }
        JSONArray jsonArray = fetchUsersJson(vkIds);
        if (jsonArray != null && jsonArray.length() > 0) {
            try {
                result = jsonArray.getJSONObject(0);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Sends a script that calls photos.get on the profile album (rev 1, up to 120 photos) and
     * users.get for online and last_seen, so both arrive in one response instead of two requests.
     */
    static LoadUserDetailsResponse loadUserDetails(String userId, Context context) {
        LoadUserDetailsResponse response = new LoadUserDetailsResponse();
        try {
            // userId is inserted unquoted into the script text, so callers must pass a numeric id
            // for owner_id and user_ids to parse.
            String code = "var photos = API.photos.get({\"v\":5.107, " +
                    "\"owner_id\": " + userId + ", " +
                    "\"rev\": 1, " +
                    "\"album_id\": \"profile\", " +
                    "\"count\": 120});" +
                    "var users = API.users.get({" +
                    "\"user_ids\": " + userId + ", " +
                    "\"fields\": \"online, last_seen\"" +
                    "});\n" +
                    "var user = users[0];" +
                    "return {" +
                    "\"photos\": photos, " +
                    "\"online\": user.online, " +
                    "\"last_seen\": user.last_seen};";
            String token = Prefs.getVkAccessToken(context);
            response = vkService.loadUserDetails(code, token).execute().body();
        } catch (Exception e) {
            e.printStackTrace();
            response.setError(new ErrorHandler.Error(e.toString()));
        }
        return response;
    }

    /**
     * Returns null when the fetch failed and otherwise one User per array element, which may be an
     * empty list.
     */
    static ArrayList<User> getUsers(List<String> vkIds) {
        ArrayList<User> list = null;
        JSONArray jsonArray = fetchUsersJson(vkIds);
        if (jsonArray != null) {
            list = parseUsers(jsonArray);
        }
        return list;
    }

    /**
     * Joins the ids with commas, requests the full field list and returns the response array, or
     * null when the body is empty, lacks a response array or is not JSON. Example: ids 1 and 5
     * give user_ids=1,5.
     */
    private static JSONArray fetchUsersJson(List<String> vkIds) {
        JSONArray jsonArray = null;
        String str = null;
        if (vkIds != null) {
            for (String userId : vkIds) {
                // isEmpty covers the first id, when str is still null; an empty first id also
                // leaves str empty, so the next id replaces it without a leading comma.
                if (TextUtils.isEmpty(str)) {
                    str = userId;
                } else {
                    str = str + "," + userId;
                }
            }
        }
        String token = Prefs.getVkAccessToken();
        // These fields supply the keys parseUser reads; searchUsers requests the same list, so a
        // field added here for parsing should be added there too.
        String urlStr = apiUrl + "users.get?v=5.120" + getLanguageParam() + "&fields=" +
                "photo_200,photo_max_orig,country,city,interests,movies,music," +
                "books,education,universities,schools,bdate,activity,sex,occupation," +
                "is_friend,personal,can_write_private_message,can_send_friend_request,relation,online," +
                "last_seen,blacklisted_by_me";

        if (str != null) {
            urlStr += "&user_ids=" + str;
        }

        // A null token leaves the access_token parameter out of the URL entirely rather than
        // sending an empty value.
        if (token != null) {
            urlStr += "&access_token=" + token;
        }

        String response = NetworkUtils.fetchResponseBody(urlStr);
        try {
            if (!TextUtils.isEmpty(response)) {
                JSONObject root = new JSONObject(response);
                jsonArray = root.getJSONArray("response");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonArray;
    }

    /**
     * Starts VK SDK login from activity with the photos, status, messages, friends and groups
     * scopes; the result comes back through the activity's onActivityResult, which
     * handleAuthResult is written to process.
     */
    public static void requestLogin(final Activity activity) {
        List<com.vk.api.sdk.auth.VKScope> scopes = Arrays.asList(com.vk.api.sdk.auth.VKScope.PHOTOS, com.vk.api.sdk.auth.VKScope.STATUS, com.vk.api.sdk.auth.VKScope.MESSAGES, com.vk.api.sdk.auth.VKScope.FRIENDS, com.vk.api.sdk.auth.VKScope.GROUPS);
        VK.login(activity, scopes);
    }

    /**
     * Ends only the SDK session; the token saved in Prefs is not touched here.
     */
    static void logout() {
        VK.logout();
    }

    /**
     * Builds only the block to append, not the whole message: a blank-line separator when the
     * message already has text, the optional caption on its own line, then the URL or title.
     * Example: old text "hi", caption "Map" and url "u" give "\n\nMap\nu"; empty old text and null
     * caption give just "u".
     */
    private static String buildMessageText(String oldMessage, String text, String urlOrTitle) {
        StringBuilder sb = new StringBuilder()
                .append(TextUtils.isEmpty(oldMessage) ? "" : "\n\n")
                .append(!TextUtils.isEmpty(text) ? (text + "\n") : "")
                .append(urlOrTitle);
        return sb.toString();
    }

    /**
     * Hands the activity result to the VK SDK. On login the token is saved to Prefs before
     * callback.onSuccess runs, so code reacting to success can already read it from Prefs.
     */
    public static void handleAuthResult(int requestCode, int resultCode, Intent data, final Context context, final AuthCallback callback) {
        VK.onActivityResult(requestCode, resultCode, data, new com.vk.api.sdk.auth.VKAuthCallback() {
            @Override
            public void onLogin(com.vk.api.sdk.auth.VKAccessToken result) {
                String token = result.getAccessToken();
                Prefs.saveVkAccessToken(context, token);
                callback.onSuccess(token);
            }

            @Override
            public void onLoginFailed(int reason) {
                // A cancelled login produces no callback; any other reason reports a generic error.
                if (callback != null && reason != com.vk.api.sdk.auth.VKAuthCallback.AUTH_CANCELED) {
                    callback.onError(context.getString(R.string.unknown_error));
                }
            }
        });
    }

    /**
     * Fills a User from one users.get or users.search object, setting only the fields whose keys
     * are present. A JSONException, such as a key with an unexpected type, stops parsing at that
     * point, and the partly filled User is still returned.
     */
    private static User parseUser(JSONObject jsonObject) {
        User user = new User();
        try {
            // Ids arrive as JSON numbers and are stored as strings, matching how the rest of the
            // class passes vkId around.
            if (jsonObject.has("id")) user.setVkId(String.valueOf(jsonObject.getInt("id")));
            if (jsonObject.has("first_name")) user.setFirstName(jsonObject.getString("first_name"));
            if (jsonObject.has("last_name")) user.setLastName(jsonObject.getString("last_name"));
            if (jsonObject.has("country")) {
                user.setCountryId(jsonObject.getJSONObject("country").getInt("id"));
                user.setCountry(jsonObject.getJSONObject("country").getString("title"));
            }
            if (jsonObject.has("city")) {
                user.setCityId(jsonObject.getJSONObject("city").getInt("id"));
                user.setCity(jsonObject.getJSONObject("city").getString("title"));
            }
            if (jsonObject.has("sex")) user.setGender(jsonObject.getInt("sex"));
            if (jsonObject.has("photo_200")) user.setMainPhotoUrl(jsonObject.getString("photo_200"));
            if (jsonObject.has("photo_max_orig"))
                user.setMainPhotoOrigUrl(jsonObject.getString("photo_max_orig"));
            if (jsonObject.has("interests"))
                user.setInterests(jsonObject.getString("interests"));
            if (jsonObject.has("movies"))
                user.setFavoriteMovies(jsonObject.getString("movies"));
            if (jsonObject.has("music"))
                user.setFavoriteMusic(jsonObject.getString("music"));
            if (jsonObject.has("books"))
                user.setFavoriteBooks(jsonObject.getString("books"));
            // Education is built up in order from university_name, faculty_name and the first
            // school's name, comma-joined and skipping empty parts. Example: "A", "B" and no
            // school give "A, B"; an empty university name and faculty "B" give just "B".
            if (jsonObject.has("university_name")) {
                String text = jsonObject.getString("university_name");
                if (!TextUtils.isEmpty(text)) {
                    user.setEducation(text);
                }
            }
            if (jsonObject.has("faculty_name")) {
                String education = user.getEducation();
                String text = jsonObject.getString("faculty_name");
                if (!TextUtils.isEmpty(text)) {
                    user.setEducation(!TextUtils.isEmpty(education) ? education + ", " + text : text);
                }
            }
            // Only the first school counts, both for the education text and for schoolId, which
            // searchUsers sends when fromMySchool is set.
            if (jsonObject.has("schools")) {
                JSONArray jsonArray = jsonObject.getJSONArray("schools");
                if (jsonArray != null && jsonArray.length() > 0) {
                    JSONObject schoolJsonObject = jsonArray.getJSONObject(0);
                    if (schoolJsonObject.has("name")) {
                        String education = user.getEducation();
                        String text = schoolJsonObject.getString("name");
                        if (!TextUtils.isEmpty(text)) {
                            user.setEducation(!TextUtils.isEmpty(education) ? education + ", " + text : text);
                        }
                    }
                    if (schoolJsonObject.has("id")) {
                        user.setSchoolId(schoolJsonObject.getInt("id"));
                    }
                }
            }
            if (jsonObject.has("university"))
                user.setUniversityId(jsonObject.getInt("university"));
            // The raw bdate is always stored; age and birthday are derived only when it has
            // exactly two dots, meaning day, month and year. A value without a year keeps only the
            // text, and a non-numeric part is logged and skipped.
            if (jsonObject.has("bdate")) {
                String birthDate = jsonObject.getString("bdate");
                user.setBirthDate(birthDate);
                if (Strings.countOccurrences(birthDate, ".") == 2) {
                    String[] splitted = birthDate.split("\\.");
                    try {
                        int day = Integer.parseInt(splitted[0]);
                        int month = Integer.parseInt(splitted[1]);
                        int year = Integer.parseInt(splitted[2]);
                        Calendar now = Calendar.getInstance();
                        // Age is the difference in years, minus one when this year's birthday has
                        // not come yet. Example: born on day 15 of month 6 and checked on day 10
                        // of month 6 thirty-four years later gives 34 - 1 = 33.
                        int diff = now.get(Calendar.YEAR) - year;
                        // Calendar months are zero-based, the parsed month is not
                        if (now.get(Calendar.MONTH) < month - 1 || (now.get(Calendar.MONTH) == month - 1 && now.get(Calendar.DATE) < day)) {
                            diff--;
                        }
                        user.setAge(diff);
                        // The same Calendar is reused for the birthday, set to 01:00 on that date;
                        // seconds and milliseconds keep the values taken from the current time.
                        now.set(year, month - 1, day, 1, 0);
                        user.setBirthdayDate(now.getTime());
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
            }
            if (jsonObject.has("activity")) user.setActivity(jsonObject.getString("activity"));
            if (jsonObject.has("occupation")) {
                JSONObject occupationJsonObject = jsonObject.getJSONObject("occupation");
                user.setOccupationType(occupationJsonObject.getString("type"));
                user.setOccupationName(occupationJsonObject.getString("name"));
            }
            if (jsonObject.has("is_friend") && jsonObject.getInt("is_friend") == 1)
                user.setIsFriend(true);
            // A personal value that is a JSON array rather than an object is skipped, since
            // getJSONObject would throw and end parsing of every field after it.
            if (jsonObject.has("personal") && !(jsonObject.get("personal") instanceof JSONArray)) {
                JSONObject personalJsonObject = jsonObject.getJSONObject("personal");
                if (personalJsonObject.has("political")) {
                    user.setPolitical(personalJsonObject.getInt("political"));
                }
                if (personalJsonObject.has("religion")) {
                    user.setReligion(personalJsonObject.getString("religion"));
                }
                if (personalJsonObject.has("people_main")) {
                    user.setPeopleMain(personalJsonObject.getInt("people_main"));
                }
                if (personalJsonObject.has("life_main")) {
                    user.setLifeMain(personalJsonObject.getInt("life_main"));
                }
                if (personalJsonObject.has("smoking")) {
                    user.setSmoking(personalJsonObject.getInt("smoking"));
                }
                if (personalJsonObject.has("alcohol")) {
                    user.setAlcohol(personalJsonObject.getInt("alcohol"));
                }
            }
            if (jsonObject.has("can_write_private_message")) {
                user.setCanWritePrivateMessage(jsonObject.getInt("can_write_private_message") == 1);
            }
            if (jsonObject.has("can_send_friend_request")) {
                user.setCanSendFriendRequest(jsonObject.getInt("can_send_friend_request") == 1);
            }
            if (jsonObject.has("faculty")) {
                user.setUniversityFaculty(jsonObject.getInt("faculty"));
            }
            // The chair is matched from the universities array against the university id read
            // earlier, which is why the university key is handled above this block; it only runs
            // when hasUniversity reports one.
            if (jsonObject.has("universities")) {
                if (user.hasUniversity()) {
                    JSONArray jsonArray = jsonObject.getJSONArray("universities");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject universityJsonObject = jsonArray.getJSONObject(i);
                        if (universityJsonObject.has("chair") && universityJsonObject.getInt("id") == user.getUniversityId()) {
                            user.setUniversityChair(universityJsonObject.getInt("chair"));
                        }
                    }
                }
            }

            // A top-level chair key, when present, overrides any value taken from the universities
            // array.
            if (jsonObject.has("chair")) {
                user.setUniversityChair(jsonObject.getInt("chair"));
            }
            if (jsonObject.has("relation")) {
                user.setRelation(jsonObject.getInt("relation"));
            }
            if (jsonObject.has("online")) {
                user.setOnline(jsonObject.getInt("online") == 1);
            }
            // last_seen.time is in seconds; searchUsers multiplies it by 1000 to compare it with
            // the clock.
            if (jsonObject.has("last_seen")) {
                user.setLastSeen(jsonObject.getJSONObject("last_seen").getInt("time"));
            }
            if (jsonObject.has("blacklisted_by_me")) {
                user.setBlacklistedByCurrentUser(jsonObject.getInt("blacklisted_by_me") == 1);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return user;
    }

    /**
     * A JSONException on one element stops the loop and returns the users parsed before it; errors
     * inside a single user are already absorbed by parseUser.
     */
    private static ArrayList<User> parseUsers(JSONArray jsonArray) {
        ArrayList<User> users = new ArrayList<>();
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject userJsonObject = jsonArray.getJSONObject(i);
                User user = parseUser(userJsonObject);
                users.add(user);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return users;
    }

    /**
     * Asks FcmListenerService for the push token and, once it arrives, registers it with VK
     * through registerDevice.
     */
    public static void registerPushListener(final Context context) {
        FcmListenerService.fetchToken(s -> onPushTokenReceived(context, s));
    }

    /**
     * Skipped when no VK token is stored, since the registration request needs one; the request
     * itself runs on a background thread.
     */
    public static void registerDevice(final Context context, final String token) {
        final String accessToken = Prefs.getVkAccessToken(context);
        if (accessToken == null) return;
        AsyncExecutor.create().execute(() -> doRegisterDevice(context, token, accessToken));
    }

    /**
     * The reply reaches callback through errorHandlingCallback, so server errors arrive as
     * onFailure with their code.
     */
    static void reportUser(String vkId, String comment, ResultCallback<IntResponse> callback) {
        vkService.reportUser(vkId, comment, Prefs.getVkAccessToken())
                .enqueue(errorHandlingCallback(callback));
    }

    /**
     * Blocking call that returns the parsed body, or null on an HTTP error, and lets IOException
     * reach the caller, so it must run off the main thread.
     */
    public static RequestFriendResponse addFriend(Context context, String vkId, String message) throws IOException {
        String token = Prefs.getVkAccessToken(context);
        return vkService.addFriend(token, vkId, message).execute().body();
    }

    /**
     * Searches the cities of countryId matching query, sending the same language code that
     * getLanguageParam uses. Transport failures report error code 0, and only a reply with a body
     * reaches onSuccess, with the server's list passed on unchanged.
     */
    static void searchCities(int countryId, String query, Context context, final ResultCallback<List<City>> callback) {
        vkService.searchCities(Prefs.getVkAccessToken(context), countryId, query, getCountryLanguageCode())
                .enqueue(new retrofit2.Callback<CitiesResponse>() {
                    @Override
                    public void onFailure(retrofit2.Call<CitiesResponse> call, Throwable t) {
                        callback.onFailure(t.getLocalizedMessage(), 0);
                    }

                    @Override
                    public void onResponse(retrofit2.Call<CitiesResponse> call, retrofit2.Response<CitiesResponse> response) {
                        if (response.body() != null) {
                            callback.onSuccess(response.body().getResponse());
                        }
                    }
                });
    }

    /**
     * Blocking users.search for up to 100 people from offset, filtered by searchParams and by the
     * current user's gender interest, school and university ids. Returns null without a token or
     * on a failed or unparsable reply, otherwise a SearchResult pairing the count before filtering
     * with the users kept.
     */
    public static UserSession.SearchResult searchUsers(User user, Context context, int offset, SearchParams searchParams) {
        String token = Prefs.getVkAccessToken(context);
        if (token == null) return null;
        String urlText = apiUrl + "users.search?v=5.120" + getLanguageParam() + "&access_token=" + token +
                "&fields=photo_200,photo_max_orig,country,city,interests,movies,music," +
                "books,education,universities,schools,bdate,activity,sex,occupation," +
                "is_friend,personal,can_write_private_message,can_send_friend_request,relation,online," +
                "last_seen,blacklisted_by_me"
                + "&count=" + 100 + "&offset=" + offset;

        if (searchParams.isOnline()) {
            urlText += "&online=1";
        }
        if (searchParams.getSearchType().equals("newVK")) {
            urlText += "&sort=1";
        }

        urlText += "&status=";
        if (searchParams.inActiveSearch()) {
            urlText += 6;
        } else {
            urlText += 1;
        }

        if (searchParams.hasCountry()) {
            urlText += "&country=" + searchParams.getCountryId();
        }

        if (searchParams.hasCity()) {
            urlText += "&city=" + searchParams.getCityId();
        }

        // age_from is sent on every search with whatever getAgeFromToSearch returns, while age_to
        // is added only when one was chosen.
        urlText += "&age_from=" + searchParams.getAgeFromToSearch();

        if (searchParams.hasAgeTo()) {
            urlText += "&age_to=" + searchParams.getAgeTo();
        }

        // The gender filter comes from the user's own preference, not from searchParams.
        urlText += "&sex=" + user.getGenderInterest();

        if (searchParams.hasSearchQuery()) {
            try {
                // The free-text query is URL-encoded; if encoding fails the query is dropped and
                // the search still runs without it.
                urlText += "&q=" + NetworkUtils.urlEncode(searchParams.getSearchQuery());
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        if (searchParams.withPhoto()) {
            urlText += "&has_photo=1";
        }

        // These four filters send the current user's ids as parsed by parseUser, so they depend on
        // those fields having been loaded for that user.
        if (searchParams.fromMySchool()) {
            urlText += "&school=" + user.getSchoolId();
        }

        if (searchParams.fromMyUniversity()) {
            urlText += "&university=" + user.getUniversityId();
        }

        if (searchParams.fromMyUniversityFaculty()) {
            urlText += "&university_faculty=" + user.getUniversityFaculty();
        }

        if (searchParams.fromMyUniversityChair()) {
            urlText += "&university_chair=" + user.getUniversityChair();
        }

        String response = NetworkUtils.fetchResponseBody(urlText);
        if (response != null) {
            try {
                JSONObject root = new JSONObject(response);
                JSONObject resultObject = root.getJSONObject("response");
                JSONArray jsonArray = resultObject.getJSONArray("items");
                ArrayList<User> users = parseUsers(jsonArray);
                ArrayList<User> filteredUsers = new ArrayList<>();
                // A user is kept only when relation is none of 2, 3, 4 and 7, private messages are
                // allowed, last_seen passes the window below, and, with the online filter on, the
                // user is online.
                for (User u : users) {
                    // Only users seen within the last 30 days
                    boolean lastSeenValid = (u.getLastSeen() * 1000L) > (System.currentTimeMillis() - 2592000000L);
                    if (u.getRelation() != 2 &&
                            u.getRelation() != 3 &&
                            u.getRelation() != 4 &&
                            u.getRelation() != 7 &&
                            u.canWritePrivateMessage() &&
                            (!searchParams.isOnline() || (searchParams.isOnline() && u.isOnline())) &&
                            lastSeenValid) {
                        filteredUsers.add(u);
                    }
                }
                // The first value counts users before filtering, e.g. 100 returned and 37 kept
                // gives a result of 100 with those 37 users.
                return new UserSession.SearchResult(users.size(), filteredUsers);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Blocking send of text to peerId, optionally with a photo: get an upload server, upload the
     * compressed image, save it as a message photo, then send with the resulting attachment id.
     * The photo steps come first because the attachment id only exists after the save step, and
     * any failed step returns the MessageResult with its error set.
     */
    public static MessageResult sendMessage(String text, String peerId, Context context, String photoPath) {
        String token = Prefs.getVkAccessToken(context);
        MessageResult result = new MessageResult(text, photoPath);
        result.setPeerId(peerId);
        try {
            String attachmentId = null;
            if (!TextUtils.isEmpty(photoPath)) {
                UploadServerResponse uploadServerResponse = vkService.getUploadFileServer(token).execute().body();
                if (uploadServerResponse == null) {
                    result.setError(context.getString(R.string.no_server_response));
                    return result;
                } else if (!uploadServerResponse.hasError() && uploadServerResponse.getResponse() != null && uploadServerResponse.getResponse().getUpload_url() != null) {
                    // The extension picks the compression format: png and webp keep theirs and
                    // anything else becomes JPEG. Example: a path ending in a.webp gives webp; a
                    // path without a dot makes lastIndexOf return -1, so the whole path becomes
                    // the extension and JPEG is used.
                    String extension = photoPath.substring(photoPath.lastIndexOf(".") + 1);
                    Bitmap bitmap = BitmapFactory.decodeFile(photoPath);
                    if (bitmap == null) {
                        result.setError(context.getString(R.string.unknown_error));
                        return result;
                    }
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    // Quality 80 affects JPEG and WEBP; PNG compression is lossless and ignores
                    // it.
                    bitmap.compress(extension.equals("png") ? Bitmap.CompressFormat.PNG : extension.equals("webp") ? Bitmap.CompressFormat.WEBP : Bitmap.CompressFormat.JPEG, 80, stream);
                    RequestBody image = RequestBody.create(MediaType.parse("multipart/form-data"), stream.toByteArray());
                    MultipartBody.Part multipart = MultipartBody.Part.createFormData("photo", "photo." + extension, image);
                    UploadPhotoResponse uploadPhotoResponse = vkService.uploadPhoto(uploadServerResponse.getResponse().getUpload_url(), token, multipart).execute().body();
                    if (uploadPhotoResponse == null) {
                        result.setError(context.getString(R.string.no_server_response));
                        return result;
                    }
                    SaveMessagesPhotoResponse savePhotoResponse = vkService.saveMessagesPhoto(uploadPhotoResponse.getServer(), uploadPhotoResponse.getPhoto(), uploadPhotoResponse.getHash(), token).execute().body();
                    if (savePhotoResponse == null) {
                        result.setError(context.getString(R.string.no_server_response));
                        return result;
                    }
                    if (!savePhotoResponse.hasError() && savePhotoResponse.getResponse() != null && savePhotoResponse.getResponse().size() != 0) {
                        SaveMessagesPhotoResponse.Photo photo = savePhotoResponse.getResponse().get(0);
                        // Example: owner 5 and id 77 give the attachment photo5_77.
                        attachmentId = "photo" + photo.getOwner_id() + "_" + photo.getId();
                    } else {
                        result.setError(savePhotoResponse.getError().getError_msg());
                        return result;
                    }
                } else {
                    result.setError(uploadServerResponse.getError().getError_msg());
                    return result;
                }
            }
            // A new random int, taken from a UUID's hash and possibly negative, is passed as the
            // message's random id on every call.
            int randomId = UUID.randomUUID().hashCode();
            SendMessageResponse response = vkService.sendMessage(token, peerId, text, attachmentId, randomId).execute().body();
            if (response == null) {
                // A null body returns null instead of the result object, so callers must handle
                // both a null and a MessageResult with an error.
                return null;
            } else if (response.hasError()) {
                result.setError(response.getErrorMessage(context));
            } else {
                result.setMessageId(response.getResponse());
            }
        } catch (Error | IOException e) {
            result.setError(e.getMessage());
        }
        return result;
    }

    /**
     * On success the in-memory User is marked not blacklisted and a BlacklistEvent is posted
     * before callback.onSuccess, so listeners elsewhere learn of the change too; failures are
     * forwarded with the same message and code.
     */
    static void unbanUser(final User user, final ResultCallback<Void> callback) {
        vkService.unbanAccount(user.getVkId(), Prefs.getVkAccessToken())
                .enqueue(errorHandlingCallback(new ResultCallback<IntResponse>() {
                    @Override
                    public void onSuccess(IntResponse response) {
                        user.setBlacklistedByCurrentUser(false);
                        EventBus.getDefault().post(new VkApi.BlacklistEvent(user.getVkId(), false));
                        callback.onSuccess(null);
                    }

                    @Override
                    public void onFailure(String message, int errorCode) {
                        callback.onFailure(message, errorCode);
                    }
                }));
    }

    /**
     * The token is read before the task is queued, so a later change to Prefs does not affect this
     * request; doUnregisterDevice does nothing if it is null.
     */
    public static void unregisterDevice(final Context context) {
        final String accessToken = Prefs.getVkAccessToken(context);
        AsyncExecutor.create().execute(() -> doUnregisterDevice(accessToken, context));
    }

    /**
     * Mirror of unbanUser: marks the User blacklisted, posts a BlacklistEvent with true and then
     * calls onSuccess.
     */
    static void banUser(final User user, final ResultCallback<Void> callback) {
        vkService.banAccount(user.getVkId(), Prefs.getVkAccessToken())
                .enqueue(errorHandlingCallback(new ResultCallback<IntResponse>() {
                    @Override
                    public void onSuccess(IntResponse response) {
                        user.setBlacklistedByCurrentUser(true);
                        EventBus.getDefault().post(new VkApi.BlacklistEvent(user.getVkId(), true));
                        callback.onSuccess(null);
                    }

                    @Override
                    public void onFailure(String message, int errorCode) {
                        callback.onFailure(message, errorCode);
                    }
                }));
    }

    /**
     * Same as setStatusAndNotify with hidden null, so the hidden flag in UserSession is left as it
     * was.
     */
    public static void setStatus(int statusId, Context context) {
        setStatusAndNotify(statusId, null, context);
    }

    /**
     * Runs doSetStatus in the background; the outcome arrives as a StatusEvent, and an IOException
     * from it is left to AsyncExecutor's own failure handling.
     */
    public static void setStatusAndNotify(final int statusId, Boolean hidden, final Context context) {
        AsyncExecutor.create().execute(() -> doSetStatus(statusId, context, hidden));
    }

    /**
     * Transport failures and replies without a body (an HTTP error) report error code 0. A received
     * reply that carries an error passes on the server's message and code.
     */
    private static <T extends ErrorHandler> retrofit2.Callback<T> errorHandlingCallback(final ResultCallback<T> resultCallback) {
        // Each reply ends in exactly one onSuccess or onFailure call on the wrapped callback.
        return new retrofit2.Callback<T>() {
            @Override
            public void onFailure(retrofit2.Call<T> call, Throwable t) {
                resultCallback.onFailure(t.getLocalizedMessage(), 0);
            }

            @Override
            public void onResponse(retrofit2.Call<T> call, retrofit2.Response<T> response) {
                T r = response.body();
                if (r == null) {
                    resultCallback.onFailure(response.message(), 0);
                } else if (r.hasError()) {
                    resultCallback.onFailure(r.getError().getError_msg(), r.getError().getErrorCode());
                } else {
                    resultCallback.onSuccess(r);
                }
            }
        };
    }

    /**
     * Turns each ChatMessage into a ChatMessageItem, appending text blocks for a location and for
     * doc, video, audio and link attachments, and collecting photo URLs into the item's photo and
     * thumbnail lists. An empty or null item list gives an empty result.
     */
    private static List<ChatMessageItem> parseChatMessages(ChatMessagesItems result, Context context) {
        List<ChatMessageItem> list = new ArrayList<>();
        List<ChatMessage> messageList = result.getItems();
        if (messageList != null && messageList.size() > 0) {
            for (ChatMessage m : messageList) {
                // Incoming messages (out == 0) are attributed to the peer and outgoing ones to the
                // current user. The date arrives in seconds, and the long
                // multiplier keeps the millisecond value from overflowing int.
                ChatMessageItem message = new ChatMessageItem(String.valueOf(m.getId()), m.getText(), String.valueOf(m.getOut() == 0 ? m.getPeerId() : UserSession.getCurrentUser(context).getVkId()), new Date(m.getDate() * 1000L));

                if (m.getGeo() != null) {
                    // The location becomes a map link captioned with the map string; spaces in the
                    // whole block are then turned into commas, e.g. coordinates "1.5 2.5" become
                    // 1.5,2.5 in the link.
                    String newBody = buildMessageText(message.getBody(), context.getString(R.string.map), "http://www.google.com/maps/place/" + m.getGeo().getCoordinates());
                    message.appendText(newBody.replace(" ", ","));
                }

                if (m.getAttachments() != null && m.getAttachments().size() > 0) {
                    // photoUrls gets getPhotoUrl and thumbUrls gets getBigPhotoUrl for each photo
                    // whose urls are present, so the two lists grow together and stay
                    // index-aligned.
                    ArrayList<String> photoUrls = new ArrayList<>();
                    ArrayList<String> thumbUrls = new ArrayList<>();
                    String body = null;
                    for (Attachment a : m.getAttachments()) {
                        switch (a.getType()) {
                            case "photo":
                                Photo.Urls purls = a.getPhoto().getUrls();
                                if (purls != null) {
                                    photoUrls.add(purls.getPhotoUrl());
                                    thumbUrls.add(purls.getBigPhotoUrl());
                                }
                                break;
                            case "doc":
                                // Each text attachment builds its block against the current body,
                                // so the blank-line separator appears only when the message
                                // already has text; unknown attachment types are ignored.
                                body = message.getBody();
                                body = buildMessageText(body, a.getDoc().getTitle(), a.getDoc().getUrl());
                                message.appendText(body);

                                break;
                            case "video":
                                Video video = a.getVideo();
                                body = message.getBody();
                                // The link opens the conversation on that video, with the access
                                // key appended after an encoded slash (%2F) when there is one.
                                // Example: owner -1 and id 9 give z=video-1_9.
                                body = buildMessageText(body, video.getTitle(),
                                        "http://vk.com/im?sel=" + m.getPeerId() + "&z=video" + video.getOwner_id() +
                                                "_" + video.getId() + (video.getAccess_key() == null ? "" : ("%2F" + video.getAccess_key())));
                                message.appendText(body);
                                break;
                            case "audio":
                                body = message.getBody();
                                body = buildMessageText(body, a.getAudio().getArtist() + " " + a.getAudio().getTitle(), a.getAudio().getUrl());
                                message.appendText(body);
                                break;
                            case "link":
                                body = message.getBody();
                                body = buildMessageText(body, null, a.getLink().getUrl());
                                message.appendText(body);
                                break;
                        }
                    }
                    // Both lists are set, possibly empty, whenever the message has attachments of
                    // any type.
                    message.setPhotoUrls(photoUrls);
                    message.setThumbUrls(thumbUrls);
                }
                list.add(message);
            }
        }
        return list;
    }

    /**
     * Per-device id from Settings.Secure, sent as device_id when registering and unregistering
     * push.
     */
    private static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Ukrainian is checked first, so it gets 1 even if isCyrillicLanguage would also be true;
     * other Cyrillic languages get 0 and everything else 3. The same number goes into every lang
     * parameter and into searchCities.
     */
    private static int getCountryLanguageCode() {
        if (LanguageUtils.isUkrainian()) {
            return 1;
        } else if (LanguageUtils.isCyrillicLanguage()) {
            return 0;
        } else {
            return 3;
        }
    }

    private static String getLanguageParam() {
        int code = getCountryLanguageCode();
        return "&lang=" + code;
    }

    public static String getProfileUrl(String vkId) {
        return "https://vk.com/id" + vkId;
    }

    /**
     * Asks whether the current user belongs to the fixed group id; the IntResponse reaches
     * callback through errorHandlingCallback.
     */
    static void checkGroupMember(ResultCallback<IntResponse> callback) {
        vkService.isGroupMember(103034858, Prefs.getVkAccessToken())
                .enqueue(errorHandlingCallback(callback));
    }

    /**
     * Joins the same fixed group id that checkGroupMember asks about, reporting through
     * errorHandlingCallback.
     */
    static void joinGroup(ResultCallback<IntResponse> callback) {
        vkService.joinGroup(103034858, Prefs.getVkAccessToken())
                .enqueue(errorHandlingCallback(callback));
    }

    /**
     * Blocking status change that posts one StatusEvent: no body gives the no-response message, a
     * server error the VK error, a confirmed change the new statusId, and anything else the
     * generic error message. An IOException escapes before any event is posted.
     */
    private static void doSetStatus(final int statusId, final Context context, final Boolean hidden) throws IOException {
        SaveProfileInfoResponse response = vkService.changeUserStatus(statusId, Prefs.getVkAccessToken(context)).execute().body();
        StatusEvent event = new StatusEvent();
        if (response == null) {
            event.setMessage(context.getString(R.string.no_server_response));
        } else if (response.hasError()) {
            event.setVkError(response.getError());
        } else {
            if (response.getResponse() != null) {
                if (response.getResponse().isChanged()) {
                    event.setStatusId(statusId);
                    if (hidden != null) {
                        // hidden is stored only after VK confirms the change, so the local flag
                        // does not change when the request fails.
                        UserSession.setUserHidden(hidden, context);
                    }
                } else {
                    event.setMessage(context.getString(R.string.error_happen));
                }
            } else {
                event.setMessage(context.getString(R.string.error_happen));
            }
        }
        EventBus.getDefault().post(event);
    }

    /**
     * Drops the returned body; fetchLastMessage already posts the event and records the message.
     */
    private static void fetchLastMessageAndNotify(String messageId, String senderVkId, String peerVkId, Context context) {
        fetchLastMessage(messageId, senderVkId, peerVkId, context);
    }

    /**
     * Bridge from the FCM token callback to registerDevice.
     */
    private static void onPushTokenReceived(Context context, String token) {
        registerDevice(context, token);
    }

    /**
     * Registers the push token through account.registerDevice, describing the device by model,
     * Android id and API level and turning on the msg and friend_accepted settings. The reply body
     * is not read, and only an IOException from encoding or fetching is caught and logged.
     */
    private static void doRegisterDevice(Context context, String token, String accessToken) {
        String model = android.os.Build.MODEL;
        String uid = getAndroidId(context);
        String androidVersion = "Android API " + android.os.Build.VERSION.SDK_INT;
        try {
            String urlText = apiUrl + "account.registerDevice?v=5.120" +
                    "&token=" + token +
                    "&device_model=" + NetworkUtils.urlEncode(model) +
                    "&device_id=" + NetworkUtils.urlEncode(uid) +
                    "&system_version=" + NetworkUtils.urlEncode(androidVersion) +
                    "&access_token=" + accessToken +
                    "&settings=" + NetworkUtils.urlEncode("{\"msg\":\"on\", \"friend_accepted\":\"on\"}");
            NetworkUtils.fetchResponseBody(urlText);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing without a token; the reply is not inspected, and an IOException propagates to
     * AsyncExecutor.
     */
    private static void doUnregisterDevice(String token, Context context) throws IOException {
        if (token == null) return;
        String uid = getAndroidId(context);
        vkService.unregisterDevice(NetworkUtils.urlEncode(uid), token).execute();
    }

    /**
     * Blocking load of one message by id. On success it posts a SendMessageEvent with the first
     * parsed message and the sender and peer ids, records the message in UserSession and returns
     * its body. A network or server error posts a SendMessageEvent with the error text, and any
     * failure or an empty list returns null.
     */
    public static String fetchLastMessage(String messageId, String senderVkId, String peerVkId, Context context) {
        String lastMessageBody = null;
        String token = Prefs.getVkAccessToken(context);
        LoadChatMessagesResponse result = null;
        try {
            result = vkService.loadChatMessage(token, messageId).execute().body();
        } catch (IOException e) {
            EventBus.getDefault().post(new ChatFragment.SendMessageEvent(e.getLocalizedMessage()));
        }
        if (result == null) {
            return lastMessageBody;
        }
        if (result.hasError()) {
            EventBus.getDefault().post(new ChatFragment.SendMessageEvent(result.getError().getError_msg()));
        } else {
            List<ChatMessageItem> messages = parseChatMessages(result.getResponse(), context);
            if (!messages.isEmpty()) {
                ChatMessageItem lastMessage = messages.get(0);
                EventBus.getDefault().post(new ChatFragment.SendMessageEvent(lastMessage, senderVkId, peerVkId));
                UserSession.recordRequest(lastMessage, senderVkId, peerVkId);
                lastMessageBody = messages.get(0).getBody();
            }
        }
        return lastMessageBody;
    }

    /**
     * Background form of fetchLastMessage for callers that only need the posted events.
     */
    public static void fetchLastMessageAsync(String messageId, String senderVkId, String peerVkId, Context context) {
        AsyncExecutor.create().execute(() -> fetchLastMessageAndNotify(messageId, senderVkId, peerVkId, context));
    }

    /**
     * Posted by banUser and unbanUser once VK confirms, carrying the user's id and the new
     * blacklist state.
     */
    public static class BlacklistEvent extends UserSession.BaseResult {
        private String vkId;
        private boolean blacklisted;

        public BlacklistEvent(String vkId, boolean blacklisted) {
            this.vkId = vkId;
            this.blacklisted = blacklisted;
        }

        public String getVkId() {
            return vkId;
        }

        public boolean isBlacklisted() {
            return blacklisted;
        }
    }

    /**
     * Posted once per completed doSetStatus call; statusId is set only on a confirmed change and
     * stays 0 otherwise, while the inherited message or VK error fields carry failures.
     */
    public static class StatusEvent extends UserSession.BaseResult {
        private int statusId;

        public int getStatusId() {
            return statusId;
        }

        /**
         * Package-private, so only code in this package, such as doSetStatus, sets it.
         */
        void setStatusId(int statusId) {
            this.statusId = statusId;
        }
    }
}
