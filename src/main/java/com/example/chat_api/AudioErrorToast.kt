/*
 * Shows a long toast of the response body's message; a null body or message prints as null.
 */
package com.example.chat_api

import android.widget.Toast
import com.example.chat_api.model.ApiResponse
import retrofit2.Response

class AudioErrorToast(
    private val activity: ChatActivity,
    private val response: Response<ApiResponse>
) {
    fun show() {
        Toast.makeText(activity, "Ошибка: ${response.body()?.message}", Toast.LENGTH_LONG).show()
    }
}
