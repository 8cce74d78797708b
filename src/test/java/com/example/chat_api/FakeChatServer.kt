package com.example.chat_api

import android.os.Looper
import com.example.chat_api.network.RetrofitClient
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.robolectric.Shadows.shadowOf
import java.util.Collections

/**
 * MockWebServer that answers each request with the reply of the longest key its path starts with
 * (404 without one), records every request and is the app's BASE_URL.
 */
class FakeChatServer {
    val server = MockWebServer()
    val replies = mutableMapOf<String, String>()
    private val received = Collections.synchronizedList(mutableListOf<Pair<String, String>>())

    init {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.path.removePrefix("/")
                received += path to request.body.readUtf8()
                val key = replies.keys.filter { path.startsWith(it) }.maxByOrNull { it.length }
                return key?.let { MockResponse().setBody(replies.getValue(it)) } ?: MockResponse().setResponseCode(404)
            }
        }
        server.start()
        RetrofitClient.BASE_URL = server.url("/").toString()
    }

    /** Bodies of the requests whose path starts with prefix, in order. */
    fun bodies(prefix: String): List<String> = synchronized(received) { received.filter { it.first.startsWith(prefix) }.map { it.second } }

    fun paths(prefix: String): List<String> = synchronized(received) { received.map { it.first }.filter { it.startsWith(prefix) } }

    companion object {
        /** Runs the main looper until condition holds, while OkHttp answers on its own threads. */
        fun waitFor(condition: () -> Boolean) {
            repeat(1000) {
                shadowOf(Looper.getMainLooper()).idle()
                if (condition()) return
                Thread.sleep(10)
            }
            throw AssertionError("condition not met")
        }

        fun message(id: Int, sender: Int, status: String = "sent", type: String = "text", url: String? = null, file: String? = null) =
            """{"id":$id,"chat_id":5,"sender_id":$sender,"message_text":"text $id","media_url":${url?.let { "\"$it\"" }},
               "media_type":"$type","file_name":${file?.let { "\"$it\"" }},"file_size":2048,"created_at":"2026-12-18 10:15:00",
               "sender_name":"user $sender","is_deleted":0,"status":"$status"}"""

        fun messages(vararg items: String, typing: String? = null) =
            """{"status":"success","messages":[${items.joinToString(",")}],"typing_user":${typing?.let { "\"$it\"" }}}"""
    }
}
