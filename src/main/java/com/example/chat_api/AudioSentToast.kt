/*
 * Shows a short fixed toast confirming the audio was sent.
 */
package com.example.chat_api

import android.widget.Toast

class AudioSentToast(
    private val activity: ChatActivity
) {
    fun show() {
        Toast.makeText(activity, "Аудио отправлено!", Toast.LENGTH_SHORT).show()
    }
}
