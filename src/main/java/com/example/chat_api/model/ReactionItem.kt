/*
 * An emoji string paired with an integer count.
 */
package com.example.chat_api.model

data class ReactionItem(
    val emoji: String,
    val count: Int
)
