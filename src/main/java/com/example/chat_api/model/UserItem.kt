/*
 * A user's id and name; UserListAdapter rows show the name.
 */
package com.example.chat_api.model

data class UserItem(
    val id: Int,
    val username: String
)
