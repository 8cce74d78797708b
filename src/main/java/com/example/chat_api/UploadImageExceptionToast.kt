/*
 * Shows a short toast with the exception's message for image upload errors.
 */
package com.example.chat_api

import android.widget.Toast

fun uploadImageExceptionToast(activity: ChatActivity, e: Exception) {
    Toast.makeText(activity, "Ошибка: ${e.message}", Toast.LENGTH_SHORT).show()
}
