package com.example.chat_api.model

// Модель для отправки сообщения
data class MessageRequest(
    val user_id: Int,
    val chat_id: Int,
    val message_text: String,
    val timestamp: Long = System.currentTimeMillis() / 1000,
    val signature: String = ""
)
