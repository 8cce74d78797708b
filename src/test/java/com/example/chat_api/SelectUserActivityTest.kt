/*
 * Drives SelectUserActivity under Robolectric against FakeChatServer, which answers each action
 * with the JSON placed in replies and records request bodies. Each test fills replies before
 * start(), since the activity requests get_users during setup. Each test then uses waitFor until
 * the asynchronous result shows in the list, a toast or a started activity.
 */
package com.example.chat_api

import android.content.Intent
import androidx.recyclerview.widget.RecyclerView
import com.example.chat_api.FakeChatServer.Companion.waitFor
import com.example.chat_api.utils.SignatureHelper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import android.widget.TextView

@RunWith(RobolectricTestRunner::class)
class SelectUserActivityTest {
    /**
     * Each test instance gets its own server, and tearDown shuts it down after each test.
     */
    private val server = FakeChatServer()

    @After
    fun tearDown() = server.server.shutdown()

    /**
     * Starts the activity as user 1, so the expected bodies and the filtered list assume that id.
     */
    private fun start() = Robolectric.buildActivity(
        SelectUserActivity::class.java,
        Intent().putExtra("current_user_id", 1)
    ).setup().get()

    private fun list(activity: SelectUserActivity) = activity.findViewById<RecyclerView>(R.id.recyclerView)

    @Test
    fun listsTheOtherUsersWithASignedRequest() {
        server.replies["get_users"] = """{"status":"success","users":[{"id":1,"username":"alice"},{"id":2,"username":"bob"},{"id":3,"username":"carol"}]}"""
        val activity = start()
        // Position 1 only gets a view holder once both remaining rows are bound.
        waitFor { list(activity).findViewHolderForAdapterPosition(1) != null }

        val row = list(activity).findViewHolderForAdapterPosition(0)!!.itemView as TextView
        assertEquals("bob", row.text.toString())
        // Three users arrive but user 1 is the caller, so only bob and carol remain.
        assertEquals(2, list(activity).adapter!!.itemCount)
        val body = server.bodies("get_users").first()
        // The timestamp is read back from the sent body so the expected signature can be
        // recomputed from the same inputs.
        val timestamp = Regex("\"timestamp\":(\\d+)").find(body)!!.groupValues[1].toLong()
        assertTrue(body, body.contains("\"user_id\":1") && body.contains(SignatureHelper.generateSignature(1, null, timestamp)))
    }

    @Test
    fun tellsARefusalFromANetworkFailure() {
        server.replies["get_users"] = """{"status":"error","message":"Неверная подпись"}"""
        start()
        waitFor { ShadowToast.getTextOfLatestToast() == "Ошибка загрузки" }

        // With the server down, the request fails at the network level, so the second activity
        // must show the other toast.
        server.server.shutdown()
        start()
        waitFor { ShadowToast.getTextOfLatestToast() == "Нет сети" }
    }

    @Test
    fun aTapOpensThePrivateChatThatTheServerGives() {
        server.replies["get_users"] = """{"status":"success","users":[{"id":2,"username":"bob"}]}"""
        server.replies["create_chat"] = """{"status":"success","chat_id":7}"""
        val activity = start()
        waitFor { list(activity).findViewHolderForAdapterPosition(0) != null }

        list(activity).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }

        // Both ids must appear adjacent and in this order, as one substring.
        assertTrue(server.bodies("create_chat").first().contains("\"user_id\":1,\"partner_id\":2"))
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(ChatActivity::class.java.name, intent.component!!.className)
        // A missing extra reads as 0 and fails the comparison.
        assertEquals(listOf(1, 7, 2), listOf("user_id", "chat_id", "partner_id").map { intent.getIntExtra(it, 0) })
        assertEquals("private", intent.getStringExtra("chat_type"))
        assertEquals("bob", intent.getStringExtra("partner_name"))
    }
}
