/*
 * Turns a video upload response into a toast for the user, and reloads messages on success.
 */
package com.example.chat_api

import android.widget.Toast
import com.example.chat_api.model.ApiResponse
import retrofit2.Response

fun uploadVideoResponse(activity: ChatActivity, response: Response<ApiResponse>) {
    // Same success rule as for images: a 2xx code and a body status of exactly "success".
    if (response.isSuccessful && response.body()?.status == "success") {
        Toast.makeText(activity, "Видео отправлено!", Toast.LENGTH_SHORT).show()
        // Refreshes the message list so the new video is shown.
        activity.loadMessages()
    } else {
        // The error body is read and discarded
        response.errorBody()?.string()
        Toast.makeText(activity, "Ошибка: ${response.body()?.message}", Toast.LENGTH_LONG).show()
    }
}
