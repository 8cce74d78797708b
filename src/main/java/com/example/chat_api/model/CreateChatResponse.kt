/*
 * Reply to create_chat; chat_id may be null.
 */
package com.example.chat_api.model

data class CreateChatResponse(
    val status: String,
    val chat_id: Int?
)
