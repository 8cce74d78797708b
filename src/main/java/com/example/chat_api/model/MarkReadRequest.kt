package com.example.chat_api.model

import com.google.gson.annotations.SerializedName

/**
 * Запрос отметки сообщений прочитанными.
 */
data class MarkReadRequest(
    @SerializedName("chat_id")   val chat_id: Int,
    @SerializedName("user_id")   val user_id: Int,
    @SerializedName("timestamp") val timestamp: Long,
    @SerializedName("signature") val signature: String
)
