package com.example.chat_api.utils

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Подпись запросов: HMAC-SHA256 от "uid:messageId:timestamp" (messageId пуст, если его нет)
 * в шестнадцатеричном виде. Тот же секрет хранит сервер.
 */
object SignatureHelper {
    private const val SECRET = "chat_api_secret"

    fun generateSignature(uid: Int, messageId: Int?, timestamp: Long): String {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(SECRET.toByteArray(), "HmacSHA256"))
        val data = "$uid:${messageId ?: ""}:$timestamp"
        return mac.doFinal(data.toByteArray()).joinToString("") { "%02x".format(it) }
    }
}
