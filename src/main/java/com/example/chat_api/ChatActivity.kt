/*
 * Runs the screen for one chat, with the user and chat ids taken from the intent extras. A loop
 * started in onStart and cancelled in onStop reloads the latest page every REFRESH_MS. Scrolling
 * to the top fetches the page before the oldest shown id. `shown` mirrors what the adapter
 * displays, so every load, prepend and delete updates both together. Every request here carries a
 * seconds timestamp and a signature from sign, and only deleteMessage puts a message id into that
 * signature. Sending text and reporting upload results are left to helper tasks and toasts, which
 * get the activity or the response.
 */
package com.example.chat_api

import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.text.Editable
import android.text.TextWatcher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.chat_api.adapter.MessageAdapter
import com.example.chat_api.databinding.ActivityChatBinding
import com.example.chat_api.model.ApiResponse
import com.example.chat_api.model.DeleteMessageRequest
import com.example.chat_api.model.MarkReadRequest
import com.example.chat_api.model.Message
import com.example.chat_api.model.MessageRequest
import com.example.chat_api.model.MessagesResponse
import com.example.chat_api.model.UserIdRequest
import com.example.chat_api.network.RetrofitClient
import com.example.chat_api.utils.SignatureHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Headers
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Response

/**
 * Chat screen: the messages (reloaded every few seconds while shown), sending text and media,
 * the typing line, read marks, older messages on scrolling up and deleting one's own messages.
 */
class ChatActivity : AppCompatActivity() {
    /**
     * Not private: the tests read the views through it. It is set in onCreate before anything else
     * touches it.
     */
    lateinit var binding: ActivityChatBinding

    /**
     * Built in onCreate from the user id, the server base URL and the chat type ("private" when
     * the extra is absent), with deleteMessage as its delete callback. onDestroy releases it.
     */
    private lateinit var adapter: MessageAdapter
    /**
     * Stays 0 when the intent lacks the extra, and is then sent and signed as 0.
     */
    private var userId = 0
    private var chatId = 0

    // What the adapter shows: older pages loaded by scrolling up, then the latest page.
    private var shown: List<Message> = emptyList()
    /**
     * Keeps older-page requests from overlapping while the list keeps reporting scrolls at the
     * top. It is cleared in finally, so a failed request does not block later tries.
     */
    private var loadingOlder = false
    /**
     * The polling loop of the current start. It is cancelled in onStop, so nothing polls while the
     * screen is hidden.
     */
    private var refreshJob: Job? = null

    /**
     * The pickers are registered as fields, which runs before the activity starts, as
     * registerForActivityResult requires. A null Uri comes back when the picker is dismissed, and
     * then nothing is sent.
     */
    private val pickPhoto = registerForActivityResult(ActivityResultContracts.GetContent()) { uri -> uri?.let { sendMedia(it, "image") } }
    private val pickVideo = registerForActivityResult(ActivityResultContracts.GetContent()) { uri -> uri?.let { sendMedia(it, "video") } }
    private val pickFile = registerForActivityResult(ActivityResultContracts.GetContent()) { uri -> uri?.let { sendMedia(it, "file") } }
    private val pickAudio = registerForActivityResult(ActivityResultContracts.GetContent()) { uri -> uri?.let { sendMedia(it, "audio") } }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityChatBinding.inflate(layoutInflater)
        setContentView(binding.root)

        userId = intent.getIntExtra("user_id", 0)
        chatId = intent.getIntExtra("chat_id", 0)
        binding.toolbar.title = intent.getStringExtra("partner_name")
        binding.toolbar.setNavigationOnClickListener { finish() }

        // The trailing lambda is the adapter's delete callback; the tests reach it by
        // long-pressing a row.
        adapter = MessageAdapter(userId, RetrofitClient.BASE_URL, intent.getStringExtra("chat_type") ?: "private") { deleteMessage(it) }
        binding.recyclerView.layoutManager = LinearLayoutManager(this)
        binding.recyclerView.adapter = adapter
        binding.recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // dy < 0 means an upward scroll, and canScrollVertically(-1) being false means the
                // top is reached. Only the two together ask for the older page.
                if (dy < 0 && !recyclerView.canScrollVertically(-1)) loadOlderMessages()
            }
        })

        binding.sendButton.setOnClickListener {
            // Seconds since the epoch, the unit every request in this class signs.
            val timestamp = System.currentTimeMillis() / 1000
            val request = MessageRequest(userId, chatId, binding.messageInput.text.toString(), timestamp, sign(null, timestamp))
            // The send and its outcome belong to SendMessageTask. The tests expect the input to
            // clear after a success and the server's message as a toast after a refusal.
            lifecycleScope.launch { SendMessageTask(request, this@ChatActivity).run() }
        }
        binding.messageInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Each non-empty edit sends its own typing report, so every keystroke is a
                // request. Clearing the field sends none.
                if (!s.isNullOrEmpty()) sendTyping()
            }
        })
        binding.photoButton.setOnClickListener { pickPhoto.launch("image/*") }
        binding.videoButton.setOnClickListener { pickVideo.launch("video/*") }
        binding.fileButton.setOnClickListener { pickFile.launch("*/*") }
        binding.audioButton.setOnClickListener { pickAudio.launch("audio/*") }
    }

    override fun onStart() {
        super.onStart()
        // The first load runs at once. loadMessages only launches another coroutine, so each 3 s
        // delay counts from when a load starts, not from when its reply arrives.
        refreshJob = lifecycleScope.launch {
            while (true) {
                loadMessages()
                delay(REFRESH_MS)
            }
        }
    }

    override fun onStop() {
        // Stops the loop. Loads it already launched are separate coroutines in lifecycleScope and
        // keep running.
        refreshJob?.cancel()
        super.onStop()
    }

    override fun onDestroy() {
        // Lets the adapter free what it holds before the activity goes away.
        adapter.release()
        super.onDestroy()
    }

    /** Reloads the latest page; older pages already shown stay in front of it. */
    fun loadMessages() {
        lifecycleScope.launch {
            try {
                // A null before_id asks for the latest page.
                val response = fetchMessages(null)
                val latest = response.body()?.messages
                if (response.isSuccessful && response.body()?.status == "success" && latest != null) {
                    // Compared below to decide whether to scroll.
                    val newestBefore = shown.lastOrNull()?.id
                    val first = latest.firstOrNull()?.id
                    // Keeps the shown messages older than the first id of the latest page, then
                    // appends that page, so older pages survive each refresh. Example: shown ids
                    // 1..40 and latest 22..41 give 1..21 followed by 22..41. An empty page makes
                    // first null, which empties the list.
                    shown = shown.filter { first != null && it.id < first } + latest
                    adapter.setMessages(shown)
                    // Scrolls to the end only when the last id changed. A refresh with nothing new
                    // therefore leaves the reader's position alone.
                    if (shown.lastOrNull()?.id != newestBefore) binding.recyclerView.scrollToPosition(shown.size - 1)
                    // Asks for read marks when any message from someone else in the latest page is
                    // not yet read. A failure here lands in the catch below.
                    if (latest.any { it.sender_id != userId && it.status != "read" }) markRead()
                }
                // Runs even when the status is not success, so the typing line follows every reply
                // that arrived.
                TypingIndicatorUpdate(this@ChatActivity, response).update()
            } catch (e: Exception) {
                // The next refresh tries again.
            }
        }
    }

    /**
     * Signed without a message id. beforeId selects the page before that message, and null selects
     * the latest one.
     */
    private suspend fun fetchMessages(beforeId: Int?): Response<MessagesResponse> {
        val timestamp = System.currentTimeMillis() / 1000
        return RetrofitClient.apiService.getMessages(userId, chatId, beforeId, timestamp, sign(null, timestamp))
    }

    private fun loadOlderMessages() {
        // With nothing shown there is no id to page back from.
        val oldest = shown.firstOrNull()?.id ?: return
        // The flag is read and written only on the main thread, which lifecycleScope uses, so
        // checking and setting it need no lock.
        if (loadingOlder) return
        loadingOlder = true
        lifecycleScope.launch {
            try {
                // A missing body or message list counts as an empty page.
                val older = fetchMessages(oldest).body()?.messages.orEmpty()
                // shown and the adapter get the same prepend, so the next refresh's filter keeps
                // these pages. Example: with 21..40 shown, before_id 21 returns 1..20, making 40
                // rows.
                shown = older + shown
                adapter.prependMessages(older)
            } catch (e: Exception) {
                // Scrolling up again tries again.
            } finally {
                loadingOlder = false
            }
        }
    }

    /**
     * Its exceptions go to the caller's catch, and the reply is not read.
     */
    private suspend fun markRead() {
        val timestamp = System.currentTimeMillis() / 1000
        RetrofitClient.apiService.markRead(MarkReadRequest(chatId, userId, timestamp, sign(null, timestamp)))
    }

    private fun sendTyping() {
        lifecycleScope.launch {
            try {
                val timestamp = System.currentTimeMillis() / 1000
                RetrofitClient.apiService.sendTyping(UserIdRequest(userId, chatId, timestamp, sign(null, timestamp)))
            } catch (e: Exception) {
                // Typing reports are best effort.
            }
        }
    }

    private fun deleteMessage(message: Message) {
        lifecycleScope.launch {
            try {
                val timestamp = System.currentTimeMillis() / 1000
                // The only signature here that covers a message id.
                val request = DeleteMessageRequest(userId, chatId, message.id, timestamp, sign(message.id, timestamp))
                val response = RetrofitClient.apiService.deleteMessage(request)
                if (response.isSuccessful && response.body()?.status == "success") {
                    // The message is marked rather than removed, so positions do not shift. shown
                    // gets the same flag, so a prepend before the next reply keeps it.
                    adapter.markMessageDeleted(message.id)
                    shown = shown.map { if (it.id == message.id) it.copy(is_deleted = 1) else it }
                } else {
                    // A failed HTTP reply has no parsed body, so this falls back to the status
                    // code, e.g. 404.
                    DeleteFailedToast(this@ChatActivity, response.body()?.message ?: "Ошибка ${response.code()}").show()
                }
            } catch (e: Exception) {
                DeleteExceptionToast(this@ChatActivity, e).show()
            }
        }
    }

    /** Uploads the picked content as mediaType (image, video, file or audio) and reports as that kind. */
    private fun sendMedia(uri: Uri, mediaType: String) {
        lifecycleScope.launch {
            val bytes = try {
                // Reads the whole content into memory on the IO dispatcher. openInputStream may
                // return null, and !! turns that into an exception caught below.
                withContext(Dispatchers.IO) { contentResolver.openInputStream(uri)!!.use { it.readBytes() } }
            } catch (e: Exception) {
                // A photo that cannot be read gets its own toast. Other kinds reuse the upload
                // exception toast.
                if (mediaType == "image") uploadImageFailureToast(this@ChatActivity) else showUploadException(mediaType, e)
                return@launch
            }
            try {
                val response = upload(bytes, fileName(uri), mediaType)
                // Each kind reports through its own helper. Only the audio branch checks the
                // status here, and it reloads the messages on success.
                when (mediaType) {
                    "image" -> uploadImageResponse(this@ChatActivity, response)
                    "video" -> uploadVideoResponse(this@ChatActivity, response)
                    "file" -> FileUploadResultToast(response, this@ChatActivity).show()
                    else -> if (response.isSuccessful && response.body()?.status == "success") {
                        AudioSentToast(this@ChatActivity).show()
                        loadMessages()
                    } else {
                        AudioErrorToast(this@ChatActivity, response).show()
                    }
                }
            } catch (e: Exception) {
                showUploadException(mediaType, e)
            }
        }
    }

    /**
     * Any kind other than image, video or file is treated as audio.
     */
    private fun showUploadException(mediaType: String, e: Exception) = when (mediaType) {
        "image" -> uploadImageExceptionToast(this, e)
        "video" -> uploadVideoExceptionToast(this, e)
        "file" -> FileUploadExceptionToast(this, e).show()
        else -> AudioNetworkErrorToast(this, e).show()
    }

    /**
     * Sends the user id, chat id, kind, timestamp and signature as text/plain parts, then the raw
     * bytes as the part named file.
     */
    private suspend fun upload(bytes: ByteArray, fileName: String, mediaType: String): Response<ApiResponse> {
        val timestamp = System.currentTimeMillis() / 1000
        // Each value goes out as its toString text.
        fun text(value: Any) = RequestBody.create(MediaType.parse("text/plain"), value.toString())
        // Built by hand: createFormData refuses names outside ASCII, such as Cyrillic ones.
        val disposition = Headers.Builder()
            .addUnsafeNonAscii("Content-Disposition", "form-data; name=\"file\"; filename=\"$fileName\"")
            .build()
        // The content type is always octet-stream; the kind travels in media_type instead.
        val file = MultipartBody.Part.create(disposition, RequestBody.create(MediaType.parse("application/octet-stream"), bytes))
        return RetrofitClient.apiService.uploadMedia(
            text(userId), text(chatId), text(mediaType), text(timestamp), text(sign(null, timestamp)), file
        )
    }

    /**
     * Uses the provider's display name first, then the Uri's last path segment, then "file". A
     * cursor with no row also falls through to the last segment.
     */
    private fun fileName(uri: Uri): String =
        contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
            if (it.moveToFirst()) it.getString(0) else null
        } ?: uri.lastPathSegment ?: "file"

    /**
     * Every signature covers this activity's userId.
     */
    private fun sign(messageId: Int?, timestamp: Long) = SignatureHelper.generateSignature(userId, messageId, timestamp)

    companion object {
        // Three seconds between the start of one refresh and the next.
        private const val REFRESH_MS = 3000L
    }
}
