/*
 * Shows a short fixed toast when an image upload fails.
 */
package com.example.chat_api

import android.widget.Toast

fun uploadImageFailureToast(activity: ChatActivity) {
    Toast.makeText(activity, "Не удалось загрузить фото", Toast.LENGTH_SHORT).show()
}
