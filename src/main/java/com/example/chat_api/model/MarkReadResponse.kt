package com.example.chat_api.model

/** Ответ на mark-read запрос. */
data class MarkReadResponse(
    val status: String,
    val updated: Int? = 0   // сколько сообщений обновлено (опционально)
)
