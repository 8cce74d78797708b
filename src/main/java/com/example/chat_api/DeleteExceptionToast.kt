/*
 * Shows a long error toast with the exception's message, null when absent.
 */
package com.example.chat_api

import android.widget.Toast

class DeleteExceptionToast(
    private val activity: ChatActivity,
    private val e:        Exception
) {
    fun show() {
        Toast.makeText(activity, "Ошибка: ${e.message}", Toast.LENGTH_LONG).show()
    }
}
