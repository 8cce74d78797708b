/*
 * Turns an image upload response into a toast for the user. On success it also reloads the chat's
 * messages through the activity.
 */
package com.example.chat_api

import android.widget.Toast
import com.example.chat_api.model.ApiResponse
import retrofit2.Response

fun uploadImageResponse(activity: ChatActivity, response: Response<ApiResponse>) {
    // Success needs both a 2xx HTTP code and a body whose status equals "success"; a null body
    // counts as failure.
    if (response.isSuccessful && response.body()?.status == "success") {
        Toast.makeText(activity, "Фото отправлено!", Toast.LENGTH_SHORT).show()
        activity.loadMessages()
    } else {
        // Prefers the server's message and falls back to the HTTP code, e.g. a 500 reply with no
        // body shows its code.
        val msg = response.body()?.message ?: "Ошибка ${response.code()}"
        Toast.makeText(activity, "Ошибка: $msg", Toast.LENGTH_LONG).show()
    }
}
