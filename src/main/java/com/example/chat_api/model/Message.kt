package com.example.chat_api.model

import com.google.gson.annotations.SerializedName

/**
 * Defaults apply only when built in Kotlin; Gson skips the constructor here, so a missing status
 * key leaves status null, which is shown as "sent".
 */
data class Message(
    val id: Int,
    val chat_id: Int,
    val sender_id: Int,
    @SerializedName("message_text") val message_text: String?,
    @SerializedName("media_url") val media_url: String?,
    @SerializedName("media_type") val media_type: String?,
    @SerializedName("file_name") val file_name: String? = null,
    @SerializedName("file_size") val file_size: Long = 0L,
    @SerializedName("created_at") val created_at: String,
    @SerializedName("sender_name") val sender_name: String?,
    @SerializedName("sender_avatar") val sender_avatar: String? = null,
    @SerializedName("is_deleted") val is_deleted: Int = 0,
    @SerializedName("deleted_at") val deleted_at: String? = null,
    @SerializedName("reactions") val reactions: List<ReactionItem>? = null,

    // Статус доставки/прочтения сообщения; по умолчанию (или null) — "sent".
    val status: String? = "sent"
)
