/*
 * Inflates activity_chat and looks up the screen's views by id once, keeping them as fields for
 * the activity. The constructor is private, so inflate is the only way to get one, and the caller
 * passes root to setContentView.
 */
package com.example.chat_api.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.example.chat_api.R

/** Привязка к activity_chat.xml, как её создал бы view binding сборки Android. */
class ActivityChatBinding private constructor(
    val root: View,
    val toolbar: Toolbar,
    val recyclerView: RecyclerView,
    val typingIndicator: TextView,
    val messageInput: EditText,
    val sendButton: Button,
    val photoButton: Button,
    val videoButton: Button,
    val fileButton: Button,
    val audioButton: Button
) {
    companion object {
        /**
         * Inflated with no parent; the root gets its layout params only when it is attached by
         * setContentView.
         */
        fun inflate(inflater: LayoutInflater): ActivityChatBinding {
            val root = inflater.inflate(R.layout.activity_chat, null, false)
            // findViewById gives null for an id the layout lacks. The non-null constructor
            // parameters turn that into an exception here, at inflation, instead of at first use.
            return ActivityChatBinding(
                root,
                root.findViewById(R.id.toolbar),
                root.findViewById(R.id.recyclerView),
                root.findViewById(R.id.typingIndicator),
                root.findViewById(R.id.messageInput),
                root.findViewById(R.id.sendButton),
                root.findViewById(R.id.photoButton),
                root.findViewById(R.id.videoButton),
                root.findViewById(R.id.fileButton),
                root.findViewById(R.id.audioButton)
            )
        }
    }
}
