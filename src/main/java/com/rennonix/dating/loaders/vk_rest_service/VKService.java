package com.rennonix.dating.loaders.vk_rest_service;

import b5.c0_2;

import q5.a_2;

import s5.f_2;
import s5.l_2;
import s5.o_2;
import s5.q_2;
import s5.t_2;
import s5.y_2;

/**
 * Each call passes the access token explicitly, and every reply type extends ErrorHandler, so
 * callers must check hasError before reading the response.
 */
public interface VKService {

    /**
     * The reply's isChanged is true only for changed equal to 1.
     */
    @f_2("account.saveProfileInfo")
    a_2<SaveProfileInfoResponse> changeUserStatus(@t_2("relation") int relation, @t_2("access_token") String token);

    @f_2("friends.add")
    a_2<RequestFriendResponse> addFriend(@t_2("access_token") String token, @t_2("user_id") String receiverId, @t_2("text") String message);

    /**
     * joinGroup and isGroupMember both reply with IntResponse, where any nonzero value reads as
     * true.
     */
    @f_2("groups.join")
    a_2<IntResponse> joinGroup(@t_2("group_id") int groupId, @t_2("access_token") String token);

    @f_2("groups.isMember")
    a_2<IntResponse> isGroupMember(@t_2("group_id") int groupId, @t_2("access_token") String token);

    @f_2("users.report")
    a_2<IntResponse> reportUser(@t_2("user_id") String userId,
                                @t_2("type") String reportType,
                                @t_2("access_token") String token);

    @f_2("account.ban")
    a_2<IntResponse> banAccount(@t_2("owner_id") String userId, @t_2("access_token") String token);

    @f_2("account.unban")
    a_2<IntResponse> unbanAccount(@t_2("owner_id") String userId, @t_2("access_token") String token);

    @f_2("account.unregisterDevice")
    a_2<UnregisterDeviceResponse> unregisterDevice(@t_2("device_id") String registrationToken, @t_2("access_token") String token);

    /**
     * This is the only call without a method-name string; its address comes from the uploadUrl
     * argument.
     */
    @l_2
    @o_2
    a_2<UploadPhotoResponse> uploadPhoto(@y_2 String uploadUrl, @t_2("access_token") String accessToken, @q_2 c0_2.c_2 photo);

    @f_2("photos.getMessagesUploadServer")
    a_2<UploadServerResponse> getUploadFileServer(@t_2("access_token") String accessToken);

    /**
     * The parameter names differ from their keys: photoHash is sent as "server" and photoXYZ as
     * "photo".
     */
    @f_2("photos.saveMessagesPhoto")
    a_2<SaveMessagesPhotoResponse> saveMessagesPhoto(@t_2("server") String photoHash,
                                    @t_2("photo") String photoXYZ,
                                    @t_2("hash") String hash,
                                    @t_2("access_token") String accessToken);

    /**
     * msgId is sent as "random_id". A failure reason is read through
     * SendMessageResponse.getErrorMessage.
     */
    @f_2("messages.send")
    a_2<SendMessageResponse> sendMessage(@t_2("access_token") String token,
                                         @t_2("user_id") String receiverId,
                                         @t_2("message") String text,
                                         @t_2("attachment") String attachment,
                                         @t_2("random_id") int msgId);

    @f_2("database.getCities")
    a_2<CitiesResponse> searchCities(@t_2("access_token") String token,
                                     @t_2("country_id") int countryId,
                                     @t_2("q") String query,
                                     @t_2("lang") int lang);

    /**
     * loadChatMessages and loadChatMessage share LoadChatMessagesResponse. The single-message form
     * takes its ids as one string.
     */
    @f_2("messages.getHistory")
    a_2<LoadChatMessagesResponse> loadChatMessages(@t_2("access_token") String token,
                                         @t_2("user_id") String receiverId,
                                         @t_2("count") int count,
                                         @t_2("offset") int offset);

    @f_2("messages.getById")
    a_2<LoadChatMessagesResponse> loadChatMessage(@t_2("access_token") String token,
                                                   @t_2("message_ids") String msgId);

    /**
     * The "code" string is sent as given, and its reply is parsed by
     * LoadUserDetailsResponse.getPhotos.
     */
    @f_2("execute")
    a_2<LoadUserDetailsResponse> loadUserDetails(@t_2("code") String code,
                                              @t_2("access_token") String token);


}
