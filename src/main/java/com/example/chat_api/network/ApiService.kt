/*
 * Declares the chat server's endpoints for Retrofit; RetrofitClient builds the implementation.
 * Every call suspends and returns the whole Response, so callers check isSuccessful and the body's
 * status themselves. Request classes go as JSON bodies. get_messages instead takes query
 * parameters, which Retrofit writes in declaration order and leaves out when null, so the
 * latest-page URL has no before_id. upload_media is multipart.
 */
package com.example.chat_api.network

import com.example.chat_api.model.ApiResponse
import com.example.chat_api.model.CreateChatRequest
import com.example.chat_api.model.CreateChatResponse
import com.example.chat_api.model.DeleteMessageRequest
import com.example.chat_api.model.MarkReadRequest
import com.example.chat_api.model.MarkReadResponse
import com.example.chat_api.model.MessageRequest
import com.example.chat_api.model.MessagesResponse
import com.example.chat_api.model.UserIdRequest
import com.example.chat_api.model.UsersResponse
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query

interface ApiService {
    /**
     * Paths have no leading slash, so they resolve under the path of BASE_URL.
     */
    @POST("get_users")
    suspend fun getUsers(@Body request: UserIdRequest): Response<UsersResponse>

    @POST("create_chat")
    suspend fun createChat(@Body request: CreateChatRequest): Response<CreateChatResponse>

    /** Последняя страница сообщений чата или, с before_id, страница перед этим сообщением. */
    @GET("get_messages")
    suspend fun getMessages(
        @Query("user_id") userId: Int,
        @Query("chat_id") chatId: Int,
        @Query("before_id") beforeId: Int?,
        @Query("timestamp") timestamp: Long,
        @Query("signature") signature: String
    ): Response<MessagesResponse>

    @POST("send_message")
    suspend fun sendMessage(@Body request: MessageRequest): Response<ApiResponse>

    /**
     * ChatActivity sends this on every non-empty edit of the input.
     */
    @POST("typing")
    suspend fun sendTyping(@Body request: UserIdRequest): Response<ApiResponse>

    /**
     * The only call with its own reply type; ChatActivity does not read the reply.
     */
    @POST("mark_read")
    suspend fun markRead(@Body request: MarkReadRequest): Response<MarkReadResponse>

    /** Фото, видео, файл или аудио: media_type говорит, что именно. */
    @Multipart
    @POST("upload_media")
    suspend fun uploadMedia(
        @Part("user_id") userId: RequestBody,
        @Part("chat_id") chatId: RequestBody,
        @Part("media_type") mediaType: RequestBody,
        @Part("timestamp") timestamp: RequestBody,
        @Part("signature") signature: RequestBody,
        @Part file: MultipartBody.Part
    ): Response<ApiResponse>

    /**
     * ChatActivity shows the body's message when the status is not success.
     */
    @POST("delete_message")
    suspend fun deleteMessage(@Body request: DeleteMessageRequest): Response<ApiResponse>
}
