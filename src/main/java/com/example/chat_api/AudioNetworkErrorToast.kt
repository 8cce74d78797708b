/*
 * Shows a long network-error toast carrying the exception's message, printed as null when absent.
 */
package com.example.chat_api

import android.widget.Toast

class AudioNetworkErrorToast(
    private val activity: ChatActivity,
    private val e:        Exception
) {
    fun show() {
        Toast.makeText(activity, "Ошибка сети: ${e.message}", Toast.LENGTH_LONG).show()
    }
}
