/*
 * Runs ChatActivity under Robolectric against FakeChatServer. The server becomes the app's base
 * URL when each test instance is created and is shut down after each test. launch sets the
 * get_messages reply before setup runs create, start and resume, so the first refresh already sees
 * it. Other replies are set before the actions that need them. Tests then wait with waitFor, which
 * idles the main looper while OkHttp answers on its own threads. Finally they check rendered rows,
 * toasts and the request bodies the server recorded.
 */
package com.example.chat_api

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.TextView
import com.example.chat_api.FakeChatServer.Companion.message
import com.example.chat_api.databinding.ActivityChatBinding
import com.example.chat_api.FakeChatServer.Companion.messages
import com.example.chat_api.FakeChatServer.Companion.waitFor
import com.example.chat_api.network.RetrofitClient
import com.example.chat_api.utils.SignatureHelper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.io.IOException
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ChatActivityTest {
    /**
     * JUnit makes a new instance for each test method, so each test gets a fresh server and an
     * empty record of requests.
     */
    private val server = FakeChatServer()
    private val success = """{"status":"success"}"""

    @After
    fun tearDown() = server.server.shutdown()

    /**
     * User 1 in chat 5 with partner bob. The reply is set inside also, before setup, so the
     * refresh started in onStart receives it.
     */
    private fun launch(reply: String = messages()) = Robolectric.buildActivity(
        ChatActivity::class.java,
        Intent().putExtra("user_id", 1).putExtra("chat_id", 5).putExtra("chat_type", "private")
            .putExtra("partner_id", 2).putExtra("partner_name", "bob")
    ).also { server.replies["get_messages"] = reply }.setup()

    private fun start(reply: String = messages()) = launch(reply).get()

    /**
     * Null until the row is laid out, which is why tests wait on it.
     */
    private fun row(activity: ChatActivity, position: Int) =
        activity.binding.recyclerView.findViewHolderForAdapterPosition(position)?.itemView

    private fun text(activity: ChatActivity, position: Int, id: Int) = row(activity, position)!!.findViewById<TextView>(id).text.toString()

    /**
     * Returns a text part's value from a multipart body: the line after the blank line that
     * follows the part's name header. Example: the chat_id part yields "5".
     */
    private fun part(body: String, name: String) = Regex("name=\"$name\"[\\s\\S]*?\r\n\r\n(.*?)\r\n").find(body)!!.groupValues[1]

    @Test
    fun showsTheMessagesAndTypingLineAndRefreshesWhileShown() {
        // Two read messages, one from user 1 and one from user 2, with bob typing.
        val controller = launch(messages(message(1, 1, "read"), message(2, 2, "read"), typing = "bob"))
        val activity = controller.get()
        waitFor { row(activity, 1) != null }

        assertEquals("bob", activity.binding.toolbar.title)
        // Row 0 is user 1's own read message, so it shows the read status icon.
        assertEquals("👁️", text(activity, 0, R.id.txtStatus))
        assertEquals("⌨️ bob печатает...", activity.binding.typingIndicator.text.toString())
        // Every message is read, so no mark_read is sent.
        assertTrue(server.bodies("mark_read").isEmpty())

        server.replies["get_messages"] = messages(message(1, 1, "read"), message(2, 2, "read"), message(3, 2, "read"))
        // Moving the clock by REFRESH_MS ends the loop's delay, so the next load runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        waitFor { activity.binding.recyclerView.adapter!!.itemCount == 3 }
        // The new reply has no typing_user, so the typing line hides.
        assertEquals(View.GONE, activity.binding.typingIndicator.visibility)

        // Stopping cancels the loop, so ten more seconds bring no new get_messages.
        controller.pause().stop()
        val loads = server.paths("get_messages").size
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        assertEquals(loads, server.paths("get_messages").size)
    }

    @Test
    fun marksThePartnersUnreadMessagesRead() {
        server.replies["mark_read"] = """{"status":"success","updated":1}"""
        // An unread message from user 2 makes the first refresh send mark_read.
        start(messages(message(1, 2, "delivered")))
        waitFor { server.bodies("mark_read").isNotEmpty() }
        // Checks the leading fields and their order; the timestamp and signature follow.
        assertTrue(server.bodies("mark_read").first().startsWith("{\"chat_id\":5,\"user_id\":1,"))
    }

    @Test
    fun sendsTheTypedTextThenClearsTheInputAndReportsTyping() {
        server.replies["send_message"] = success
        server.replies["typing"] = success
        val activity = start()
        // setText fires afterTextChanged, which sends one typing report.
        activity.binding.messageInput.setText("привет")
        waitFor { server.bodies("typing").isNotEmpty() }
        assertTrue(server.bodies("typing").first().startsWith("{\"user_id\":1,\"chat_id\":5,"))

        activity.binding.sendButton.performClick()
        waitFor { activity.binding.messageInput.text.isEmpty() }
        assertTrue(server.bodies("send_message").first().startsWith("{\"user_id\":1,\"chat_id\":5,\"message_text\":\"привет\","))
    }

    @Test
    fun showsTheServersRefusalOfASend() {
        server.replies["send_message"] = """{"status":"error","message":"Сообщение не может быть пустым"}"""
        // The server's refusal text is expected as the toast, unchanged.
        start().binding.sendButton.performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "Сообщение не может быть пустым" }
    }

    @Test
    fun scrollingToTheTopPrependsTheOlderPage() {
        // The key ends in before_id=21&, so only the older-page request matches it. The fake
        // server picks the longest key the path starts with, so the plain get_messages key still
        // answers refreshes.
        server.replies["get_messages?user_id=1&chat_id=5&before_id=21&"] = messages(*Array(20) { message(it + 1, 2, "read") })
        // Ids 21..40 form the latest page, so the oldest shown id is 21.
        val activity = start(messages(*Array(20) { message(it + 21, 2, "read") }))
        waitFor { row(activity, 19) != null }

        // A large upward scroll reaches the top with dy < 0, which starts loadOlderMessages.
        activity.binding.recyclerView.scrollBy(0, -100_000)
        waitFor { activity.binding.recyclerView.adapter!!.itemCount == 40 }
        // Brings row 0 into view so its holder exists and can be read.
        activity.binding.recyclerView.scrollToPosition(0)
        waitFor { row(activity, 0) != null }
        // Row 0 now holds id 1, the oldest message of the prepended page.
        assertEquals("text 1", text(activity, 0, R.id.textMessage))
    }

    /** Picks a file of the given name through the button's picker; returns the picker's type and the upload. */
    private fun pick(activity: ChatActivity, button: View, name: String, file: File = File(activity.filesDir, name)): Pair<String, String> {
        // Content is written only when the directory exists, so a path in a missing directory
        // stays unreadable.
        file.takeIf { it.parentFile!!.exists() }?.writeText("bytes of $name")
        button.performClick()
        // The intent the button launched; its type is the MIME filter passed to launch.
        val picker = shadowOf(activity).nextStartedActivityForResult
        // Answers the picker with a file Uri, which reaches the registered callback and so
        // sendMedia.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        // The first toast marks the end of the upload attempt.
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        // The upload body is empty when nothing was uploaded.
        return picker.intent.type!! to server.bodies("upload_media").lastOrNull().orEmpty()
    }

    /** Sends a picked file through the given button to a server that accepts it; checks the upload and the toast. */
    private fun assertUploaded(button: (ActivityChatBinding) -> View, name: String, mime: String, type: String, toast: String) {
        server.replies["upload_media"] = success
        val activity = start()
        val upload = pick(activity, button(activity.binding), name)
        assertEquals(mime, upload.first)
        // The text parts carry the test's user id 1, chat id 5 and the expected kind.
        assertEquals(listOf("1", "5", type), listOf("user_id", "chat_id", "media_type").map { part(upload.second, it) })
        // The file's name and bytes arrive as they were written.
        assertTrue(upload.second.contains("filename=\"$name\"") && upload.second.contains("bytes of $name"))
        assertEquals(toast, ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun sendsAPhoto() = assertUploaded({ it.photoButton }, "cat.png", "image/*", "image", "Фото отправлено!")

    @Test
    fun sendsAVideo() = assertUploaded({ it.videoButton }, "clip.mp4", "video/*", "video", "Видео отправлено!")

    /**
     * The Cyrillic name exercises the hand-built Content-Disposition header.
     */
    @Test
    fun sendsAFile() = assertUploaded({ it.fileButton }, "Отчёт.pdf", "*/*", "file", "✅ Файл отправлен!")

    @Test
    fun sendsAudio() = assertUploaded({ it.audioButton }, "voice.m4a", "audio/*", "audio", "Аудио отправлено!")

    @Test
    fun reportsAnUnreadablePhotoAndARefusedAudio() {
        server.replies["upload_media"] = """{"status":"error","message":"Неверный файл"}"""
        val activity = start()
        // The read fails, so nothing is uploaded and only the photo read toast shows.
        pick(activity, activity.binding.photoButton, "gone.png", File("/nonexistent/gone.png"))
        assertEquals("Не удалось загрузить фото", ShadowToast.getTextOfLatestToast())
        assertTrue(server.bodies("upload_media").isEmpty())

        // Clearing the toasts lets pick wait for the next one rather than return at once.
        ShadowToast.reset()
        pick(activity, activity.binding.audioButton, "voice.m4a")
        // The audio branch shows the refusal, which includes the server's message.
        assertEquals("Ошибка: Неверный файл", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aLongPressDeletesOnesOwnMessage() {
        server.replies["delete_message"] = success
        // Message 4 is from user 1, the viewer.
        val activity = start(messages(message(4, 1)))
        waitFor { row(activity, 0) != null }

        // The long press goes through the adapter's callback to deleteMessage.
        row(activity, 0)!!.performLongClick()
        waitFor { text(activity, 0, R.id.textMessage) == "🗑️ Сообщение удалено" }
        val body = server.bodies("delete_message").first()
        // Reads back the timestamp the activity used, so the expected signature can be recomputed.
        val timestamp = Regex("\"timestamp\":(\\d+)").find(body)!!.groupValues[1].toLong()
        // Compares the whole body, including the signature over user 1, message 4 and that
        // timestamp.
        assertEquals("{\"user_id\":1,\"chat_id\":5,\"message_id\":4,\"timestamp\":$timestamp,\"signature\":\"${SignatureHelper.generateSignature(1, 4, timestamp)}\"}", body)
    }

    @Test
    fun deletesOnesOwnMessageThatCameWithoutAStatus() {
        server.replies["delete_message"] = success
        // Drops the status field from the JSON, so the message arrives without one. The row still
        // shows a status icon and can be deleted.
        val activity = start(messages(message(4, 1).replace(",\"status\":\"sent\"", "")))
        waitFor { row(activity, 0) != null }
        assertEquals("🕒", text(activity, 0, R.id.txtStatus))

        row(activity, 0)!!.performLongClick()
        waitFor { text(activity, 0, R.id.textMessage) == "🗑️ Сообщение удалено" }
    }

    @Test
    fun playsAudioWithoutHoldingTheScreenAndFreesAPlayerThatFailed() {
        val players = mutableListOf<ShadowMediaPlayer>()
        // Collects each MediaPlayer shadow as players are created.
        ShadowMediaPlayer.setCreateListener { _, shadow -> players += shadow }
        // Setting this URL as a data source throws the given IOException.
        ShadowMediaPlayer.addException(DataSource.toDataSource(server.server.url("/uploads/gone.m4a").toString()), IOException("недоступно"))
        // The working file gets a 3000 ms duration and a 2000 ms preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(server.server.url("/uploads/voice.m4a").toString()), ShadowMediaPlayer.MediaInfo(3000, 2000))
        val activity = start(messages(message(1, 2, "read", "audio", "uploads/gone.m4a"), message(2, 2, "read", "audio", "uploads/voice.m4a")))
        waitFor { row(activity, 1) != null }

        row(activity, 0)!!.findViewById<View>(R.id.playButton).performClick()
        assertEquals("Ошибка воспроизведения: недоступно", ShadowToast.getTextOfLatestToast())
        // An unchanged clock across the click shows that starting playback does not block the main
        // thread.
        val clock = SystemClock.uptimeMillis()
        row(activity, 1)!!.findViewById<View>(R.id.playButton).performClick()
        assertEquals(clock, SystemClock.uptimeMillis())
        // END means the player that failed was released.
        assertEquals(ShadowMediaPlayer.State.END, players[0].state)
        // Two seconds cover the preparation delay, after which the player starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(ShadowMediaPlayer.State.STARTED, players[1].state)
        assertEquals("Воспроизведение...", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun showsTheReasonWhenADeleteIsRefused() {
        server.replies["delete_message"] = """{"status":"error","message":"Можно удалить только свои сообщения"}"""
        // Message 4 is from user 2, and the server refuses the delete.
        val activity = start(messages(message(4, 2)))
        waitFor { row(activity, 0) != null }

        row(activity, 0)!!.performLongClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "Не удалось удалить: Можно удалить только свои сообщения" }
        // The text is unchanged after the refusal.
        assertEquals("text 4", text(activity, 0, R.id.textMessage))
    }

    @Test
    fun loadsPhotosFromTheServerAndOpensFiles() {
        val activity = start(messages(message(1, 2, "read", "image", "uploads/cat.png"), message(2, 2, "read", "file", "uploads/doc.pdf", "doc.pdf")))
        // Also waits for the image request, which shows photos are fetched from the server.
        waitFor { row(activity, 1) != null && server.paths("uploads/cat.png").isNotEmpty() }

        // file_size 2048 shows as 2 KB.
        assertEquals("doc.pdf 2 KB", text(activity, 1, R.id.fileName) + " " + text(activity, 1, R.id.fileSize))
        row(activity, 1)!!.findViewById<View>(R.id.fileContainer).performClick()
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        // Files open through ACTION_VIEW on BASE_URL plus the media_url.
        assertEquals(RetrofitClient.BASE_URL + "uploads/doc.pdf", opened.dataString)
    }
}
