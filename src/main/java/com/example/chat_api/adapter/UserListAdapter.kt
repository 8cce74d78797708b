/*
 * Shows usernames in rows that are a single TextView each, and passes the tapped user to onClick.
 * The list given to the constructor is the adapter's own storage. update empties it, refills it
 * without the current user and redraws every row, so the current user is dropped only by update.
 */
package com.example.chat_api.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.chat_api.R
import com.example.chat_api.model.UserItem

/**
 * Список пользователей, кроме текущего; нажатие на строку передаёт пользователя в onClick.
 */
class UserListAdapter(
    private val users: MutableList<UserItem>,
    private val currentUserId: Int,
    private val onClick: (UserItem) -> Unit
) : RecyclerView.Adapter<UserListAdapter.UserViewHolder>() {

    class UserViewHolder(val userName: TextView) : RecyclerView.ViewHolder(userName)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): UserViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_user, parent, false)
        /**
         * The root of item_user must itself be a TextView, or this cast throws.
         */
        return UserViewHolder(view as TextView)
    }

    override fun onBindViewHolder(holder: UserViewHolder, position: Int) {
        val user = users[position]
        holder.userName.text = user.username
        // The listener is set again on each bind, so a reused row reports the user it now shows.
        holder.userName.setOnClickListener { onClick(user) }
    }

    override fun getItemCount(): Int = users.size

    fun update(newUsers: List<UserItem>) {
        users.clear()
        users.addAll(newUsers.filter { it.id != currentUserId })
        notifyDataSetChanged()
    }
}
