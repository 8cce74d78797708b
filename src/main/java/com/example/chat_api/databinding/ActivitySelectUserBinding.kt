/*
 * Inflates activity_select_user and keeps its toolbar, list and progress bar as fields. The
 * constructor is private, so inflate is the only way to get one. An id missing from the layout
 * fails here through the non-null constructor parameters.
 */
package com.example.chat_api.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.ProgressBar
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.example.chat_api.R

/** Привязка к activity_select_user.xml, как её создал бы view binding сборки Android. */
class ActivitySelectUserBinding private constructor(
    val root: View,
    val toolbar: Toolbar,
    val recyclerView: RecyclerView,
    val progressBar: ProgressBar
) {
    companion object {
        fun inflate(inflater: LayoutInflater): ActivitySelectUserBinding {
            val root = inflater.inflate(R.layout.activity_select_user, null, false)
            return ActivitySelectUserBinding(
                root,
                root.findViewById(R.id.toolbar),
                root.findViewById(R.id.recyclerView),
                root.findViewById(R.id.progressBar)
            )
        }
    }
}
