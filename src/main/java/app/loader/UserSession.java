/*
 * Static session layer for the app: it configures Parse, keeps the signed-in user cached in memory
 * and in Prefs, and wraps Parse cloud functions, Parse config lookups and VK calls behind one set
 * of methods. Login enters through handleLoginResult, which hands a LoginCallback to VkApi; the
 * chain in this package ends by calling saveUser. Other methods read or update the cached user and
 * send cloud calls whose 401/403 failures handleParseError turns into an AuthRequiredEvent on
 * EventBus. Background results are delivered as EventBus events or callbacks. Config getters fall
 * back to fixed defaults while no config has been fetched.
 */
package app.loader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import com.rennonix.dating.App;
import com.rennonix.dating.R;
import com.rennonix.dating.TlsSocketFactory;
import com.rennonix.dating.activities.UserDetailsActivity;
import com.rennonix.dating.adapters.User;
import com.rennonix.dating.fragments.ChatFragment;
import com.rennonix.dating.loaders.SearchParams;
import com.rennonix.dating.loaders.vk_rest_service.City;
import com.rennonix.dating.loaders.vk_rest_service.ErrorHandler;
import com.rennonix.dating.loaders.vk_rest_service.IntResponse;
import com.rennonix.dating.loaders.vk_rest_service.LoadUserDetailsResponse;
import com.rennonix.dating.services.FcmListenerService;
import com.parse.ConfigCallback;
import com.parse.FunctionCallback;
import com.parse.Parse;
import com.parse.ParseCloud;
import com.parse.ParseConfig;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.fcm.ParseFCM;

import app.adapters.ChatMessageItem;
import app.adapters.RequestItem;
import app.media.BillingManager;
import app.media.Prefs;
import app.media.TimeAgo;

import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.util.AsyncExecutor;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.google.gson.Gson;

public class UserSession {

    /**
     * Cached signed-in user. getCurrentUser fills it lazily from Prefs, saveUser replaces it and
     * logout clears it. Several methods read it directly instead of through getCurrentUser, so
     * they see null until one of those has run; updateFromVk and searchUsers dereference it and
     * need it set.
     */
    private static User currentUser;
    /**
     * Lets ProfileFetchRunnable hand the login chain back to the main thread after its blocking VK
     * fetch.
     */
    final static Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Has one thread, so queued profile fetches run one after another in the order LoginCallback
     * submitted them.
     */
    final static Executor executor = Executors.newSingleThreadExecutor();

    /**
     * onTokenReceived comes first, when VK returns a token, followed by onAuthorized or onFailure
     * once Parse authorization answers; a VK error calls only onFailure. errorType is 0 for VK
     * errors and malformed replies, and the ParseException code otherwise.
     */
    public interface LoginListener {
        void onAuthorized();
        void onTokenReceived();
        void onFailure(String message, int errorType);
    }

    public static void initParse(Context context) {

        // Set before Parse starts, so any HttpsURLConnection opened from then on uses
        // TlsSocketFactory.
        HttpsURLConnection.setDefaultSSLSocketFactory(new TlsSocketFactory());

        Parse.Configuration configuration = new Parse.Configuration.Builder(context)
                .applicationId(context.getString(R.string.PARSE_APP_ID))
                .clientKey(context.getString(R.string.PARSE_CLIENT_KEY))
                .server(context.getString(R.string.SERVER_URL))
                .clientBuilder(new OkHttpClient.Builder().addNetworkInterceptor(chain -> {
                    // attaches the session token to every Parse request
                    Request request = chain.request();
                    // The token is read on every request rather than captured at init, so a token
                    // stored later by the login chain takes effect on the next call without
                    // rebuilding the client. When none is stored, the request goes out without the
                    // header.
                    String authToken = Prefs.getAuthToken();
                    if (authToken != null) {
                        request = request.newBuilder().header("auth-token", authToken).build();
                    }
                    return chain.proceed(request);
                }))
                .build();

        Parse.initialize(configuration);

        // Runs after initialize because registerPushToken reads the current installation.
        registerPushToken();
    }

    /**
     * Returns early when the installation already holds a device token, so repeated calls at
     * start-up and after each login save fetch an FCM token only while none is recorded. The
     * fetched token is passed to ParseFCM.register.
     */
    public static void registerPushToken() {
        if (ParseInstallation.getCurrentInstallation().getString("deviceToken") != null) {
            return;
        }
        FcmListenerService.fetchToken(ParseFCM::register);
    }

    public static void unregisterDevice(Context context) {
        VkApi.unregisterDevice(context);
    }

    public static void logoutWithCookies(Context context) {

        logout(context);

        // createInstance must come before CookieManager use on pre-Lollipop devices. On Lollipop
        // and later, removeAllCookies runs asynchronously, and the null callback means completion
        // is not awaited.
        CookieSyncManager.createInstance(context);
        CookieManager cookieManager = CookieManager.getInstance();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.removeAllCookies(null);
        } else {
            cookieManager.removeAllCookie();
        }
    }

    public static void unbanUser(User user, ResultCallback<Void> callback) {
        VkApi.unbanUser(user, callback);
    }

    public static void banUser(User user, ResultCallback<Void> callback) {
        VkApi.banUser(user, callback);
    }

    public static boolean shouldAskToJoinGroup() {
        ParseConfig config = ParseConfig.getCurrentConfig();
        // Returns false until a config has been fetched or cached.
        return config != null && config.getBoolean("shouldAskToJoinVKGroup");
    }

    public static void updateFromVk(User vkUser, Context context) {
        // Dereferences currentUser with no null check, so a user must already be loaded; the
        // merged result is then persisted.
        currentUser.updateFromVKUser(vkUser);
        Prefs.saveUser(currentUser, context);
    }

    public static boolean shouldAskToRateApp(Context context) {
        User user = getCurrentUser(context);
        ParseConfig config = ParseConfig.getCurrentConfig();
        // Asks only when a user is loaded, a config exists, the user has not rated yet and the
        // config flag is on. getCurrentUser may load the user from Prefs here.
        return user != null && config != null && !user.didRateApp() && config.getBoolean("askToRateApp");
    }

    public static void markAppRated(Context context) {
        User user = getCurrentUser(context);
        if (user != null) {
            // The server call is fire and forget; the local flag is set and persisted at once,
            // whatever the server answers.
            callCloudFunction("userRatedApp", null);
            user.setRatedApp(true);
            Prefs.saveUser(user, context);
        }
    }

    public static void unlockIncomeRequests() {
        if (currentUser == null) {
            return;
        }
        // Only the in-memory user changes here; the Prefs copy keeps its old value until the user
        // is saved again.
        currentUser.setUnlockedIncomeRequests(true);
        callCloudFunction("unlockIncomeRequests", null);
    }

    static void setUserHidden(boolean hidden, Context context) {
        final User user = getCurrentUser(context);
        if (user != null) {
            HashMap<String, Object> params = new HashMap<>();
            params.put("isUserHidden", hidden);
            callCloudFunction("setUserHidden", params);
            // getCurrentUser returns the cached instance, so the flag changes on it right away,
            // without waiting for the server and without a Prefs write.
            user.setHidden(hidden);
        }
    }

    public static void changeRelation(int relation) {
        if (currentUser == null) {
            return;
        }
        // The relation is applied locally before the server call, whatever that call returns.
        currentUser.setRelation(relation);
        HashMap<String, Object> params = new HashMap<>();
        params.put("relation", relation);
        callCloudFunction("changeUserRelation", params);
    }

    public static void disableAds() {
        if (currentUser == null) {
            return;
        }
        currentUser.setDisableAds(true);
        callCloudFunction("disableAds", null);
        // Once the flag flips, adsEnabled returns false; the Options event lets subscribers react
        // to the change.
        EventBus.getDefault().post(new BillingManager.Options());
    }

    /**
     * Blocking cloud call, so it must run off the main thread. The reply is unboxed to int, so the
     * function must return an integer.
     */
    public static int getRequestSource(String userVkId) throws ParseException {
        try {
            HashMap<String, Object> params = new HashMap<>();
            params.put("secondUserVkId", userVkId);
            return ParseCloud.callFunction("getUserRequestSource", params);
        } catch (ParseException e) {
            // handleParseError rethrows any non-null exception. A 401 or 403 becomes a
            // please_authorize message, and an AuthRequiredEvent is posted.
            handleParseError(e);
            throw unknownError();
        }
    }

    /**
     * Blocking. The reply map must hold an int under result and a boolean under isAppUser; both
     * are unboxed directly.
     */
    private static UserDetailsActivity.UserStateEvent fetchRequestStatus(final String userVkId) throws ParseException {
        HashMap<String, Object> params = new HashMap<>();
        params.put("secondUserVkId", userVkId);
        params.put("version", 3);

        try {
            HashMap response = ParseCloud.callFunction("isUserRequestSent", params);
            int result = (int) response.get("result");
            boolean isAppUser = (boolean) response.get("isAppUser");
            return new UserDetailsActivity.UserStateEvent(result, isAppUser);
        } catch (ParseException e) {
            handleParseError(e);
            throw unknownError();
        }
    }

    public static void fetchRequestStatusInBackground(final String userVkId) {
        // AsyncExecutor runs this on a background thread and posts a thrown ParseException to
        // EventBus as a failure event, in place of a UserStateEvent.
        AsyncExecutor.create().execute(new AsyncExecutor.RunnableEx() {
            @Override
            public void run() throws ParseException {
                UserDetailsActivity.UserStateEvent event = fetchRequestStatus(userVkId);
                if (event == null) {
                    return;
                }
                EventBus.getDefault().post(event);
            }
        });
    }

    /**
     * For requestType 0, the message first goes through VK: as a private message when the receiver
     * allows it, otherwise with a friend request. Any other type skips VK. The requestUser cloud
     * call follows only when no VK error was recorded. onPostExecute posts one UserRequestResult
     * carrying either an error message or the server's result and source type.
     */
    public static void sendRequest(final String message, final User receiver, final Context context, final int requestType) {
        HashMap<String, Object> params = new HashMap<>();
        // The sender is read on the calling thread and dereferenced in doInBackground, so a user
        // must be loaded.
        final User sender = getCurrentUser(context);
        params.put("receiverVkId", receiver.getVkId());
        params.put("requestType", requestType);
        // errorMessage and exception are written in doInBackground and read in onPostExecute;
        // AsyncTask makes the background writes visible to the main-thread step.
        new AsyncTask<Void, Void, HashMap<String, Integer>>() {
            String errorMessage;
            ParseException exception;
            @Override
            protected HashMap<String, Integer> doInBackground(Void... voids) {
                try {
                    String senderVkId = sender.getVkId();
                    boolean likeSuccess = false;
                    ChatFragment.MessageResult r = null;
                    if (requestType == 0) {
                        ErrorHandler.Error error = null;
                        // Only the direct-message branch can set likeSuccess. So recordRequest
                        // never runs after addFriend.
                        if (receiver.canWritePrivateMessage()) {
                            r = VkApi.sendMessage(message, receiver.getVkId(), context, null);
                            // errorMessage takes the VK error text here. A null result leaves
                            // likeSuccess false and errorMessage null, so the cloud call below
                            // still runs.
                            if (r != null && (errorMessage = r.getError()) == null) {
                                likeSuccess = true;
                            }
                        } else {
                            ErrorHandler responseWithError = null;
                            try {
                                // An IOException and a VK error response both end up in
                                // errorMessage, which blocks the cloud call below.
                                responseWithError = VkApi.addFriend(context, receiver.getVkId(), message);
                            } catch (IOException e) {
                                errorMessage = e.getLocalizedMessage();
                            }
                            if (responseWithError != null && responseWithError.getError() != null) {
                                error = responseWithError.getError();
                                errorMessage = error.getError_msg();
                            }
                        }
                    }
                    HashMap result = null;
                    // Any VK failure above skips requestUser and leaves result null.
                    if (errorMessage == null) {
                        result = ParseCloud.callFunction("requestUser", params);
                    }
                    // Example: VK returns a message with no error, so likeSuccess is true,
                    // requestUser runs, and recordRequest gets the sent message id and text.
                    if (likeSuccess) {
                        recordRequest(new ChatMessageItem(r.getMessageId(),
                                r.getText(),
                                senderVkId, new Date()), senderVkId, receiver.getVkId());
                    }
                    return result;
                } catch (ParseException e) {
                    exception = e;
                    e.printStackTrace();
                    // The raw message is kept; onPostExecute replaces it for auth errors.
                    errorMessage = e.getMessage();
                }
                return null;
            }

            @Override
            protected void onPostExecute(HashMap<String, Integer> result) {
                try {
                    // Rethrows the stored exception, so a 401 or 403 becomes the please_authorize
                    // text and an AuthRequiredEvent is posted. With no exception this does
                    // nothing.
                    handleParseError(exception);
                } catch (ParseException e) {
                    errorMessage = e.getMessage();
                }
                UserRequestResult event = new UserRequestResult(requestType);
                // Any recorded message means failure. Otherwise both values are unboxed from the
                // server reply, which must therefore contain result and requestSourceType.
                if (!TextUtils.isEmpty(errorMessage)) {
                    event.setMessage(errorMessage);
                } else {
                    event.setResult(result.get("result"));
                    event.setUser(receiver);
                    event.setRequestSourceType(result.get("requestSourceType"));
                }
                EventBus.getDefault().post(event);
            }
        }.execute();
    }

    public static void fetchUserInBackground(final Context context) {
        AsyncExecutor.create().execute(new AsyncExecutor.RunnableEx() {
            @Override
            public void run() throws ParseException {
                fetchUserFromVk(context);
            }
        });
    }

    /**
     * Blocking. Needs both a stored VK access token and a stored user. The user's VK id drives a
     * fresh VK profile fetch, that profile is sent to fetchUser, and the returned Parse user
     * replaces the session through saveUser.
     */
    public static void fetchUserFromVk(Context context) throws ParseException {
        final String vkAccessToken = Prefs.getVkAccessToken();
        final User user = Prefs.getUser(context);
        String userJson = null;
        if (user != null) {
            // The VK fetch runs whenever a user is stored, even if the token check below then
            // fails.
            final JSONObject result = VkApi.getUserJsonById(user.getVkId());
            userJson = result.toString();
        }
        if (vkAccessToken != null && userJson != null) {
            final HashMap<String, Object> params = new HashMap<>();
            final Gson converter = new Gson();
            // The profile is sent as a map rather than the string authorizeImplicit gets. Gson
            // stores JSON numbers in an Object map as Double, so an id of 5 sits in the map as
            // 5.0.
            final HashMap<String, Object> map = converter.fromJson(userJson, new TypeToken<HashMap<String, Object>>() {}.getType());
            params.put("vkUserJson", map);
            try {
                ParseObject parseUser = ParseCloud.callFunction("fetchUser", params);
                saveUser(toUser(parseUser), context);
            } catch (ParseException e) {
                // handleParseError rethrows, so errors reach the caller and the stored user stays
                // unchanged.
                handleParseError(e);
            }
        } else {
            // Reached when either the VK token or the stored user is missing.
            throw new RuntimeException(context.getString(R.string.please_authorize));
        }
    }

    /**
     * Loads lazily from Prefs. While Prefs has no user, this returns null and tries again on the
     * next call.
     */
    public static User getCurrentUser(Context context) {
        if (currentUser == null) {
            currentUser = Prefs.getUser(context);
        }
        return currentUser;
    }

    static void saveUser(User user, Context context) {
        if (user == null) {
            return;
        }
        // Caches the result of copy(), not the caller's instance, and persists it. A null user is
        // ignored and the current session kept.
        currentUser = user.copy();
        Prefs.saveUser(currentUser, context);
    }

    /**
     * Missing fields take the Parse SDK defaults: null for strings, dates and arrays, 0 for ints,
     * false for booleans. The two null checks below handle the date and the array.
     */
    static User toUser(ParseObject object) {
        User user = new User();
        user.setParseId(object.getObjectId());
        user.setVkId(object.getString("vkId"));
        user.setFirstName(object.getString("firstName"));
        user.setLastName(object.getString("lastName"));
        user.setCountryId(object.getInt("countryId"));
        user.setCityId(object.getInt("cityId"));
        user.setGender(object.getInt("gender"));
        user.setActivity(object.getString("activity"));
        user.setAlcohol(object.getInt("alcohol"));
        user.setSmoking(object.getInt("smoking"));
        user.setBirthDate(object.getString("birthday"));
        user.setBirthdayDate(object.getDate("birthdayDate"));
        Date birthdayDate = user.getBirthdayDate();
        if (birthdayDate != null) {
            // Age is derived only when a birthday date is present; otherwise it keeps User's
            // default.
            user.setAge(TimeAgo.getAge(birthdayDate));
        }
        user.setEducation(object.getString("education"));
        user.setSchoolId(object.getInt("school"));
        user.setUniversityId(object.getInt("university"));
        user.setFavoriteBooks(object.getString("favoriteBooks"));
        user.setFavoriteMovies(object.getString("favoriteMovies"));
        user.setFavoriteMusic(object.getString("favoriteMusic"));
        user.setInterests(object.getString("interests"));
        user.setLifeMain(object.getInt("lifeMain"));
        user.setOccupationType(object.getString("occupationType"));
        user.setOccupationName(object.getString("occupationName"));
        user.setPeopleMain(object.getInt("peopleMain"));
        user.setMainPhotoUrl(object.getString("mainPhotoUrl"));
        JSONArray photosUrls = object.getJSONArray("photosUrls");
        if (photosUrls != null) {
            ArrayList<String> photoUrls = new ArrayList<>();
            for (int i = 0; i < photosUrls.length(); i++) {
                try {
                    // A failing element is logged and skipped, so the list can be shorter than the
                    // array.
                    photoUrls.add((String) photosUrls.get(i));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            user.setPhotoUrls(photoUrls);
        }
        user.setPolitical(object.getInt("political"));
        user.setRelation(object.getInt("relation"));
        user.setReligion(object.getString("religion"));
        user.setRatedApp(object.getBoolean("ratedApp"));
        user.setDisableAds(object.getBoolean("disableAds"));
        user.setUnlockedIncomeRequests(object.getBoolean("unlockedIncomeRequests"));
        user.setHidden(object.getBoolean("hidden"));
        return user;
    }

    public static void logout(Context context) {
        // Clearing the cache makes later getCurrentUser calls go back to Prefs.
        currentUser = null;
        VkApi.unregisterDevice(context);
        VkApi.logout();
        Prefs.clearSession(context);
        ParseInstallation currentInstallation = ParseInstallation.getCurrentInstallation();
        if (currentInstallation != null) {
            // Detaches the user from this device's installation. saveEventually queues the save
            // and retries it when offline, so logout does not wait for the network.
            currentInstallation.remove("user");
            currentInstallation.saveEventually();
        }
    }

    public static void handleLoginResult(int requestCode, int resultCode, Intent data, Activity activity, LoginListener listener) {
        Context applicationContext = activity.getApplicationContext();
        // The application context goes down the chain for string lookups and the installation
        // task. The activity is used only for Prefs.saveAuthToken in AuthorizeCallback.
        VkApi.handleAuthResult(requestCode, resultCode, data, applicationContext,
                new LoginCallback(listener, applicationContext, activity));
    }

    public static void reportUser(String vkId, String reason, ResultCallback<IntResponse> callback) {
        VkApi.reportUser(vkId, reason, callback);
    }

    public static void checkGroupMember(ResultCallback<IntResponse> callback) {
        VkApi.checkGroupMember(callback);
    }

    public static void joinGroup(ResultCallback<IntResponse> callback) {
        VkApi.joinGroup(callback);
    }

    public static void loadChatMessages(Context context, User user, int offset) {
        VkApi.loadChatMessages(context, user, offset);
    }

    /**
     * Blocking. For requestType 0 the other party is the request's sender, otherwise its receiver.
     * Parse supplies the users and request types; VK supplies the profiles handed back, tagged
     * with the Parse id and app-user flag. Items follow Parse order and exist only for users VK
     * returned: if Parse lists vkIds A and B but VK returns only B, the list holds one item, for
     * B.
     */
    static List<RequestItem> loadRequestUsers(int requestType, int offset, int count) throws ParseException {
        HashMap<String, Object> params = new HashMap<>();
        List<ParseObject> requests;
        params.put("requestType", requestType);
        params.put("offset", offset);
        params.put("limit", count);
        try {
            requests = ParseCloud.callFunction("getRequestUserList", params);
        } catch (ParseException e) {
            requests = null;
            // handleParseError rethrows any non-null exception, so a failed cloud call leaves this
            // method by exception.
            handleParseError(e);
        }

        List<String> ids = new ArrayList<>();
        List<User> users = new ArrayList<>();
        // Keyed by vkId. If two requests share a vkId, the later request's RequestItem replaces
        // the earlier one.
        Map<String, RequestItem> requestCodes = new HashMap<>();
        if (requests != null) {
            for (ParseObject request: requests) {
                ParseObject userObj;
                if (requestType == 0) {
                    userObj = request.getParseObject("sender");
                } else {
                    userObj = request.getParseObject("receiver");
                }
                if (userObj != null) {
                    User user = toUser(userObj);
                    users.add(user);
                    final String vkId = userObj.getString("vkId");
                    ids.add(vkId);
                    requestCodes.put(vkId, new RequestItem(request.getInt("type")));
                }
            }
        }
        List<RequestItem> requestItems = new ArrayList<>();
        // Called even when ids is empty.
        List<User> vkUsers = VkApi.getUsers(ids);
        if (vkUsers != null && requests != null) {
            for (User user: users) {
                String vkId = user.getVkId();
                // Uses a linear scan per Parse user, so the cost grows with the product of the two
                // list sizes.
                for (User vkUser: vkUsers) {
                    if (vkId.equals(vkUser.getVkId())) {
                        vkUser.setParseId(user.getParseId());
                        vkUser.setAppUser(user.isAppUser());
                        if (requestCodes.get(vkId) != null) {
                            requestCodes.get(vkId).setUser(vkUser);
                            requestItems.add(requestCodes.get(vkId));
                        }
                    }
                }
            }
        }
        return requestItems;
    }

    static LoadUserDetailsResponse loadUserDetails(String vkId, Context context) {
        return VkApi.loadUserDetails(vkId, context);
    }

    /**
     * App-user searches go through the searchUsers cloud function, filtered by the cached user's
     * gender interest and, when asked for, the same school or university; other searches go to VK.
     * currentUser is read directly, so a user must be loaded. count is the number of Parse
     * results, not of VK profiles: 20 server matches with 18 VK profiles give count 20 and 18
     * users.
     */
    static SearchResult searchUsers(Context context, int offset, SearchParams searchParams) {
        if (searchParams.isAppUsersSearch()) {
            HashMap<String, Object> params = new HashMap<>();
            params.put("countryId", searchParams.getCountryId());
            params.put("cityId", searchParams.getCityId());
            params.put("ageFrom", searchParams.getAgeFromToSearch());
            params.put("ageTo", searchParams.getAgeTo());
            params.put("gender", currentUser.getGenderInterest());
            params.put("searchQuery", searchParams.getSearchQuery());
            params.put("searchType", searchParams.getSearchType());
            if (searchParams.fromMySchool()) {
                params.put("school", currentUser.getSchoolId());
            }
            if (searchParams.fromMyUniversity()) {
                params.put("university", currentUser.getUniversityId());
            }
            params.put("offset", offset);
            try {
                final List<ParseObject> result = ParseCloud.callFunction("searchUsers", params);
                List<String> vkIds = new ArrayList<>();
                for (ParseObject user: result) {
                    vkIds.add(user.getString("vkId"));
                }
                ArrayList<User> users = null;
                // VK is skipped when the server found nobody.
                if (!vkIds.isEmpty()) {
                    users = VkApi.getUsers(vkIds);
                }
                if (users == null) {
                    users = new ArrayList<>();
                }
                return new SearchResult(result.size(), users);
            } catch (ParseException e) {
                // Auth errors still post AuthRequiredEvent through handleParseError. Every error
                // is then logged, and the search returns an empty result with count 0.
                try {
                    handleParseError(e);
                } catch (ParseException e1) {
                    e1.printStackTrace();
                }
                ArrayList<User> list = new ArrayList<>();
                return new SearchResult(list.size(), list);
            }
        } else {
            return VkApi.searchUsers(currentUser, context, offset, searchParams);
        }
    }

    public static void loadCities(int countryId, String query, Context context, ResultCallback<List<City>> callback) {
        VkApi.searchCities(countryId, query, context, callback);
    }

    public static void loadCities(Context context, int countryId) {
        VkApi.loadCities(context, countryId);
    }

    public static void requireAuth() {
        // Only posts the event when no auth token is stored; it neither blocks nor throws.
        String token = Prefs.getAuthToken();
        if (token == null) {
            EventBus.getDefault().post(new AuthRequiredEvent());
        }
    }

    /**
     * Never returns normally for a non-null exception. A 401 or 403 posts AuthRequiredEvent and
     * throws a new exception with the same code and the localized please_authorize text; any other
     * code is rethrown as is. A null exception does nothing, which lets sendRequest pass its
     * possibly unset field.
     */
    private static void handleParseError(ParseException e) throws ParseException {
        if (e != null && (e.getCode() == 401 || e.getCode() == 403)) {
            EventBus.getDefault().post(new AuthRequiredEvent());
            throw new ParseException(e.getCode(), App.getInstance().getString(R.string.please_authorize));
        }
        if (e != null) {
            throw e;
        }
    }

    private static ParseException unknownError() {
        // Code 0, the same errorType AuthorizeCallback reports with unknown_error.
        return new ParseException(0, App.getInstance().getString(R.string.unknown_error));
    }

    private static void callCloudFunction(String functionName, HashMap<String, Object> params) {
        // Parse receives an empty map instead of null.
        if (params == null) {
            params = new HashMap<>();
        }
        // Fire and forget: the result is ignored and errors are only logged, after
        // handleParseError has posted AuthRequiredEvent for a 401 or 403.
        ParseCloud.callFunctionInBackground(functionName, params, new FunctionCallback<Object>() {
            @Override
            public void done(Object object, ParseException e) {
                try {
                    handleParseError(e);
                } catch (ParseException e1) {
                    e1.printStackTrace();
                }
            }
        });
    }

    public static void fetchConfig() {
        try {
            // Blocking fetch that updates the current config. On failure, the previously cached
            // config stays in use and the error is only logged.
            ParseConfig.get();
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    public static void fetchConfigInBackground(final VoidCallback callback) {
        ParseConfig.getInBackground(new ConfigCallback() {
            @Override
            public void done(ParseConfig parseConfig, ParseException e) {
                // The callback runs only on success and may be null. On failure it is never
                // called, so callers must not wait on it.
                if (e == null) {
                    if (callback != null) {
                        callback.onDone();
                    }
                }
            }
        });
    }

    public static void refreshConfig() {
        // Fire-and-forget refresh; later getCurrentConfig calls see the new config once it
        // arrives.
        ParseConfig.getInBackground();
    }

    public static boolean adsEnabled() {
        // Reads currentUser directly, so ads count as enabled until a user has been loaded into
        // the cache.
        return currentUser == null || !currentUser.isDisableAds();
    }

    public static boolean shouldShowSearchBanner() {
        ParseConfig config = ParseConfig.getCurrentConfig();
        // With no config the banner is shown, as long as ads are enabled.
        return adsEnabled() && (config == null || config.getBoolean("showSearchListBanner"));
    }

    public static Integer getSearchListBannerType() {
        ParseConfig config = ParseConfig.getCurrentConfig();
        // null when no config exists; a config lacking the key yields 0.
        return config != null? config.getInt("searchListBannerType") : null;
    }

    public static int getSearchListBannerInterval() {
        ParseConfig config = ParseConfig.getCurrentConfig();
        // 17 both when there is no config and when the key is missing.
        return config != null? config.getInt("searchListBannerInterval", 17) : 17;
    }

    public static int getPhotoBannerInterval() {
        ParseConfig config = ParseConfig.getCurrentConfig();
        // 4 applies only when there is no config; a config lacking the key gives 0.
        return config != null? config.getInt("photoBannerInterval") : 4;
    }

    public static int getInterstitialInterval() {
        ParseConfig config = ParseConfig.getCurrentConfig();
        // -1 when no config has been fetched.
        return config != null? config.getInt("interstitialInterval") : -1;
    }

    public static int getUserDetailsBannerInterval() {
        ParseConfig config = ParseConfig.getCurrentConfig();
        return config != null ? config.getInt("userDetailsBannerInterval") : -1;
    }

    public static boolean isIncomeRequestsLocked(Context context) {
        ParseConfig config = ParseConfig.getCurrentConfig();

        // All four conditions must hold. The user check runs only when a config exists and its
        // flag is on, and then getCurrentUser must return a user. A non-zero ads delay in Prefs
        // keeps requests unlocked.
        return config != null
                && config.getBoolean("incomeRequestsLocked")
                && !getCurrentUser(context).isUnlockedIncomeRequests()
                && Prefs.getIncomeRequestsAdsDelay(context) == 0;
    }

    public static int getIncomeRequestsAdInterval() {
        ParseConfig config = ParseConfig.getCurrentConfig();
        // 3 when there is no config, 0 if the key is missing.
        return config != null ? config.getInt("incomeRequestsAdInterval") : 3;
    }

    /**
     * count is the size of the server page and users holds the VK profiles matched to it, so count
     * can exceed users.size().
     */
    static class SearchResult {
        private int count;
        private ArrayList<User> users;

        SearchResult(int count, ArrayList<User> users) {
            this.count = count;
            this.users = users;
        }

        int getCount() {
            return count;
        }

        public ArrayList<User> getUsers() {
            return users;
        }
    }

    /**
     * Parallel lists: keys.get(i) is the title and values.get(i) the id of the i-th pair, in input
     * order.
     */
    public static class KeyValueList {
        private ArrayList<String> keys = new ArrayList<>();
        private ArrayList<Integer> values = new ArrayList<>();

        KeyValueList(ArrayList<ResultPair> pairs) {
            for(ResultPair pair: pairs) {
                keys.add(pair.getTitle());
                values.add(pair.getId());
            }
        }

        public ArrayList<Integer> getValues() {
            return values;
        }

        public ArrayList<String> getKeys() {
            return keys;
        }
    }

    /**
     * Marker event posted by handleParseError on a 401 or 403 and by requireAuth when no token is
     * stored.
     */
    public static class AuthRequiredEvent {

    }

    static void recordRequest(ChatMessageItem messageRequest, String sender, String receiver) {

    }

    public interface ResultCallback<T> {
        void onSuccess(T response);
        void onFailure(String errorMessage, int errorCode);
    }

    public interface VoidCallback {
        void onDone();
    }

    /**
     * Posted once per sendRequest. result and requestSourceType are set only on success and stay 0
     * otherwise, with the text held in BaseResult.
     */
    public static class UserRequestResult extends BaseResult {
        private int result;
        private User user;
        private int requestSourceType;

        UserRequestResult(int requestType) {
        }

        public int getRequestSourceType() {
            return requestSourceType;
        }

        public int getResult() {
            return result;
        }

        public User getUser() {
            return user;
        }

        void setRequestSourceType(int requestSourceType) {
            this.requestSourceType = requestSourceType;
        }

        void setResult(int result) {
            this.result = result;
        }

        public void setUser(User user) {
            this.user = user;
        }
    }

    /**
     * hasError depends only on the message text, so an exception with a null message counts as no
     * error.
     */
    public static abstract class BaseResult {
        private String errorMessage;
        private int errorType;

        public String getErrorMessage() {
            return errorMessage;
        }

        public boolean hasError() {
            return !TextUtils.isEmpty(errorMessage);
        }

        /**
         * errorType becomes 1 only when setException receives a NoConnectionException; setVkError
         * and other exceptions leave the earlier value.
         */
        public boolean isNoConnectionError() {
            return errorType == 1;
        }

        public void setVkError(ErrorHandler.Error error) {
            errorMessage = error.getError_msg();
        }

        public void setException(Exception e) {
            if (e instanceof NoConnectionException) {
                errorType = 1;
            }
            errorMessage = e.getMessage();
        }

        protected void setMessage(String message) {
            errorMessage = message;
        }
    }
}
