package com.example.chat_api.model

/** Общий ответ сервера: status "success" или "error" с сообщением. */
data class ApiResponse(
    val status: String,
    val message: String?
)
