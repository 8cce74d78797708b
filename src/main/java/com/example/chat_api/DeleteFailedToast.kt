/*
 * Shows a long toast saying deletion failed, followed by the given error text.
 */
package com.example.chat_api

import android.widget.Toast

class DeleteFailedToast(
    private val activity: ChatActivity,
    private val err:      String
) {
    fun show() {
        Toast.makeText(activity, "Не удалось удалить: $err", Toast.LENGTH_LONG).show()
    }
}
