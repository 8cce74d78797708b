/*
 * Request body naming the user, the chat and the message to delete, plus a timestamp and a
 * signature.
 */
package com.example.chat_api.model

import com.google.gson.annotations.SerializedName

/**
 * Each SerializedName sets the JSON key to the same name as its property.
 */
data class DeleteMessageRequest(
    @SerializedName("user_id")
    val user_id: Int,

    @SerializedName("chat_id")
    val chat_id: Int,

    @SerializedName("message_id")
    val message_id: Int,

    @SerializedName("timestamp")
    val timestamp: Long,

    @SerializedName("signature")
    val signature: String
)
