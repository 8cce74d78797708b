/*
 * Shows a long toast with the exception's message for video upload errors.
 */
package com.example.chat_api

import android.widget.Toast

fun uploadVideoExceptionToast(activity: ChatActivity, e: Exception) {
    Toast.makeText(activity, "Ошибка сети: ${e.message}", Toast.LENGTH_LONG).show()
}
