/*
 * Shows the typing indicator with the name from the messages response, or hides it when the body
 * or name is null or empty.
 */
package com.example.chat_api

import android.view.View
import com.example.chat_api.model.MessagesResponse
import retrofit2.Response

class TypingIndicatorUpdate(
    private val activity: ChatActivity,
    private val response: Response<MessagesResponse>
) {
    fun update() {
        val typingUser = response.body()?.typing_user
        if (!typingUser.isNullOrEmpty()) {
            activity.binding.typingIndicator.text      = "⌨️ $typingUser печатает..."
            activity.binding.typingIndicator.visibility = View.VISIBLE
        } else {
            // GONE also frees the indicator's layout space.
            activity.binding.typingIndicator.visibility = View.GONE
        }
    }
}
