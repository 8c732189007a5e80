/*
 * Retrofit declarations for VK API methods. Each method names an API method as a relative path and
 * passes its arguments as query parameters. Each returns a Call, and the request runs only when
 * the caller executes or enqueues it. Most response types derive from ErrorHandler, so callers
 * check hasError before reading the result. The base URL and converter come from where the
 * Retrofit instance is built.
 */
package com.rennonix.dating.loaders.vk_rest_service;

import okhttp3.MultipartBody;

import retrofit2.Call;

import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;
import retrofit2.http.Url;

public interface VKService {

    /**
     * relation is sent as an int code; the result's isChanged reports whether the profile changed.
     */
    @GET("account.saveProfileInfo")
    Call<SaveProfileInfoResponse> changeUserStatus(@Query("relation") int relation, @Query("access_token") String token);

    /**
     * The optional message goes in the text parameter. Retrofit omits a query parameter whose
     * value is null, so a null message sends no text.
     */
    @GET("friends.add")
    Call<RequestFriendResponse> addFriend(@Query("access_token") String token, @Query("user_id") String receiverId, @Query("text") String message);

    /**
     * Both group calls return IntResponse, whose getBoolValue turns the integer result into a
     * boolean.
     */
    @GET("groups.join")
    Call<IntResponse> joinGroup(@Query("group_id") int groupId, @Query("access_token") String token);

    @GET("groups.isMember")
    Call<IntResponse> isGroupMember(@Query("group_id") int groupId, @Query("access_token") String token);

    @GET("users.report")
    Call<IntResponse> reportUser(@Query("user_id") String userId,
                                @Query("type") String reportType,
                                @Query("access_token") String token);

    /**
     * owner_id is the account to ban or unban; both calls return an IntResponse.
     */
    @GET("account.ban")
    Call<IntResponse> banAccount(@Query("owner_id") String userId, @Query("access_token") String token);

    @GET("account.unban")
    Call<IntResponse> unbanAccount(@Query("owner_id") String userId, @Query("access_token") String token);

    @GET("account.unregisterDevice")
    Call<UnregisterDeviceResponse> unregisterDevice(@Query("device_id") String deviceId, @Query("access_token") String token);

    @Multipart
    @POST
    Call<UploadPhotoResponse> uploadPhoto(@Url String uploadUrl, @Query("access_token") String accessToken, @Part MultipartBody.Part photo);

    @GET("photos.getMessagesUploadServer")
    Call<UploadServerResponse> getUploadFileServer(@Query("access_token") String accessToken);

    /**
     * server, photo and hash are passed through as strings; the result lists the saved photos with
     * their id and owner_id.
     */
    @GET("photos.saveMessagesPhoto")
    Call<SaveMessagesPhotoResponse> saveMessagesPhoto(@Query("server") String server,
                                    @Query("photo") String photo,
                                    @Query("hash") String hash,
                                    @Query("access_token") String accessToken);

    /**
     * A failure reason is read through
     * SendMessageResponse.getErrorMessage.
     */
    @GET("messages.send")
    Call<SendMessageResponse> sendMessage(@Query("access_token") String token,
                                         @Query("user_id") String receiverId,
                                         @Query("message") String text,
                                         @Query("attachment") String attachment,
                                         @Query("random_id") int randomId);

    /**
     * lang is sent as an int; CitiesResponse.getResponse unwraps the result into a list of City.
     */
    @GET("database.getCities")
    Call<CitiesResponse> searchCities(@Query("access_token") String token,
                                     @Query("country_id") int countryId,
                                     @Query("q") String query,
                                     @Query("lang") int lang);

    /**
     * count and offset page through the history; count 20 with offset 40 skips the first 40
     * messages and asks for the next 20.
     */
    @GET("messages.getHistory")
    Call<LoadChatMessagesResponse> loadChatMessages(@Query("access_token") String token,
                                         @Query("user_id") String receiverId,
                                         @Query("count") int count,
                                         @Query("offset") int offset);

    /**
     * Takes the message ids as one string and reuses the same envelope as loadChatMessages.
     */
    @GET("messages.getById")
    Call<LoadChatMessagesResponse> loadChatMessage(@Query("access_token") String token,
                                                   @Query("message_ids") String msgId);

    /**
     * Runs the given code through the execute method. The reply is parsed as
     * LoadUserDetailsResponse, so only the online, photos and last_seen fields of its result are
     * read.
     */
    @GET("execute")
    Call<LoadUserDetailsResponse> loadUserDetails(@Query("code") String code,
                                              @Query("access_token") String token);


}
