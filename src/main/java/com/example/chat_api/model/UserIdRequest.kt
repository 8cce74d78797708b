package com.example.chat_api.model

/**
 * Подписанный запрос от имени пользователя; chat_id нужен только запросам о чате.
 */
data class UserIdRequest(
    val user_id: Int,
    val chat_id: Int?,
    val timestamp: Long,
    val signature: String
)
