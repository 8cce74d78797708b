/*
 * Request body naming the user, the partner, a timestamp and a signature for creating a chat.
 */
package com.example.chat_api.model

data class CreateChatRequest(
    val user_id: Int,
    val partner_id: Int,
    val timestamp: Long,
    val signature: String
)
