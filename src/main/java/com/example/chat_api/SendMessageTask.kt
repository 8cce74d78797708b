/*
 * Sends the message through the shared Retrofit service; a success status clears the input field
 * and reloads messages, anything else shows a short toast. As a suspend function it runs in a
 * coroutine whose context must allow view and toast access.
 */
package com.example.chat_api

import android.widget.Toast
import com.example.chat_api.model.MessageRequest
import com.example.chat_api.network.RetrofitClient

class SendMessageTask(
    private val request:  MessageRequest,
    private val activity: ChatActivity
) {
    suspend fun run() {
        try {
            val response = RetrofitClient.apiService.sendMessage(request)
            if (!response.isSuccessful) {
                // The error body is read and discarded.
                response.errorBody()?.string()
            }
            if (response.isSuccessful && response.body()?.status == "success") {
                activity.binding.messageInput.text?.clear()
                activity.loadMessages()
            } else {
                // An HTTP error leaves body null, so this shows the fallback text.
                Toast.makeText(activity, response.body()?.message ?: "Ошибка: null", Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            Toast.makeText(activity, "Ошибка сети: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }
}
