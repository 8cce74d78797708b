/*
 * Reply to get_users: a status and the list of users.
 */
package com.example.chat_api.model

data class UsersResponse(
    val status: String,
    val users: List<UserItem>
)
