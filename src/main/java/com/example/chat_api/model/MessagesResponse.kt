/*
 * Reply to get_messages: one page of messages and the typing user, or null.
 */
package com.example.chat_api.model

data class MessagesResponse(
    val status: String,
    val messages: List<Message>,
    val typing_user: String?
)
