/*
 * Shows a chat conversation in a RecyclerView, one inflated row per message, turning on only the
 * sections of that row (text, image, audio, video, file, reactions, status) that fit the message.
 * setMessages, prependMessages and markMessageDeleted change the private messages list and then
 * notify the adapter; onBindViewHolder reads that list by position. Each bind first clears the
 * row, then picks one content branch (deleted first, then by media_type), then applies bubble,
 * alignment, avatar, long press, reactions and status. Media paths are made absolute by prefixing
 * baseUrl. One MediaPlayer field is shared by all rows, and release() frees it from outside.
 */
package com.example.chat_api.adapter

import android.content.Context
import android.graphics.Color
import android.media.MediaPlayer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.example.chat_api.R
import com.example.chat_api.model.Message

/**
 * Rows whose sender_id equals currentUserId count as the user's own: they get the outgoing bubble,
 * the left spacer and the status mark, and no avatar. When onMessageLongClick is null, long
 * presses are still consumed but do nothing.
 */
class MessageAdapter(
    private val currentUserId: Int,
    private val baseUrl: String,
    private val chatType: String,
    private val onMessageLongClick: ((Message) -> Unit)? = null
) : RecyclerView.Adapter<MessageAdapter.MessageViewHolder>() {
    /**
     * The batch keeps its own order and goes above every existing row, so positions shift: with 20
     * rows and 10 prepended, the old first row moves to position 10, and
     * notifyItemRangeInserted(0, 10) tells RecyclerView exactly that.
     */
    fun prependMessages(newMessages: List<Message>) {
        messages.addAll(0, newMessages)  // Добавляем в НАЧАЛО списка
        notifyItemRangeInserted(0, newMessages.size)
    }
    /**
     * Each media type has a pair of view types, odd for the user's own messages and even for
     * others. They are returned by getItemViewType, so RecyclerView keeps holders of different
     * types in separate recycle pools.
     */
    companion object {
        private const val VIEW_TYPE_TEXT_ME = 1
        private const val VIEW_TYPE_TEXT_OTHER = 2
        private const val VIEW_TYPE_IMAGE_ME = 3
        private const val VIEW_TYPE_IMAGE_OTHER = 4
        private const val VIEW_TYPE_AUDIO_ME = 5
        private const val VIEW_TYPE_AUDIO_OTHER = 6
        private const val VIEW_TYPE_VIDEO_ME = 7
        private const val VIEW_TYPE_VIDEO_OTHER = 8
        private const val VIEW_TYPE_FILE_ME = 9
        private const val VIEW_TYPE_FILE_OTHER = 10
    }

    /**
     * Every section of item_message is looked up once per holder. Each field has a non-null type,
     * so the layout must contain all these ids or building the holder throws.
     */
    class MessageViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val leftSpacer: View = view.findViewById(R.id.leftSpacer)
        val rightSpacer: View = view.findViewById(R.id.rightSpacer)
        val messageContainer: LinearLayout = view.findViewById(R.id.messageContainer)
        val textMessage: TextView = view.findViewById(R.id.textMessage)
        val imageMessage: ImageView = view.findViewById(R.id.imageMessage)
        val audioContainer: View = view.findViewById(R.id.audioContainer)
        val playButton: ImageButton = view.findViewById(R.id.playButton)
        val audioDuration: TextView = view.findViewById(R.id.audioDuration)
        val textTime: TextView = view.findViewById(R.id.textTime)
        val txtStatus: TextView = view.findViewById(R.id.txtStatus)
        val senderAvatar: ImageView = view.findViewById(R.id.senderAvatar)
        val videoContainer: View = view.findViewById(R.id.videoContainer)
        val videoThumbnail: ImageView = view.findViewById(R.id.videoThumbnail)
        val fileContainer: View = view.findViewById(R.id.fileContainer)
        val fileIcon: ImageView = view.findViewById(R.id.fileIcon)
        val fileName: TextView = view.findViewById(R.id.fileName)
        val fileSize: TextView = view.findViewById(R.id.fileSize)
        val downloadButton: ImageButton = view.findViewById(R.id.downloadButton)
        val reactionsContainer: LinearLayout = view.findViewById(R.id.reactionsContainer)
    }

    /**
     * Only the methods of this class change this list, and each change is followed by a notify
     * call so the rows stay in step with it.
     */
    private val messages = mutableListOf<Message>()
    /**
     * Holds at most one player at a time. It is null before any play, after playback completes and
     * after release().
     */
    private var mediaPlayer: MediaPlayer? = null
    /**
     * media_type is matched exactly as stored, without the trim and lowercase that
     * onBindViewHolder applies. Null or any other value falls back to the text types, and deleted
     * messages still get the type of their media.
     */
    override fun getItemViewType(position: Int): Int {
        val msg = messages[position]
        val isMe = msg.sender_id == currentUserId
        return when (msg.media_type) {
            "image" -> if (isMe) VIEW_TYPE_IMAGE_ME else VIEW_TYPE_IMAGE_OTHER
            "audio" -> if (isMe) VIEW_TYPE_AUDIO_ME else VIEW_TYPE_AUDIO_OTHER
            "video" -> if (isMe) VIEW_TYPE_VIDEO_ME else VIEW_TYPE_VIDEO_OTHER
            "file" -> if (isMe) VIEW_TYPE_FILE_ME else VIEW_TYPE_FILE_OTHER
            "text" -> if (isMe) VIEW_TYPE_TEXT_ME else VIEW_TYPE_TEXT_OTHER
            else -> if (isMe) VIEW_TYPE_TEXT_ME else VIEW_TYPE_TEXT_OTHER
        }
    }

    /**
     * Every view type inflates the same layout, and onBindViewHolder chooses which section shows.
     * attachToRoot is false because RecyclerView adds the row to the parent itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MessageViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_message, parent, false)
        return MessageViewHolder(view)
    }

    /**
     * Holders are reused, so every visibility, text, listener and alpha that any branch sets is
     * either reset at the top or set again on every path below.
     */
    override fun onBindViewHolder(holder: MessageViewHolder, position: Int) {
        val msg = messages[position]

        // 1. Нормализуем тип медиа (убираем пробелы, приводим к нижнему регистру)
        val mediaType = msg.media_type?.trim()?.lowercase() ?: ""

        // 2. Сбрасываем ВСЕ элементы перед применением логики (чтобы не было "наложения")
        holder.textMessage.visibility = View.GONE
        holder.imageMessage.visibility = View.GONE
        holder.audioContainer.visibility = View.GONE
        holder.videoContainer.visibility = View.GONE
        holder.fileContainer.visibility = View.GONE

        // Очищаем текст и фон (важно для переиспользуемых ViewHolder'ов в RecyclerView!)
        holder.textMessage.text = ""
        holder.textMessage.setBackgroundResource(0) // снимаем старый фон, если был

        holder.reactionsContainer.removeAllViews()  // ← Очищаем реакции
        holder.reactionsContainer.visibility = View.GONE

        // Characters 11 to 15 of a timestamp shaped like yyyy-MM-ddTHH:mm:ss are the HH:mm part.
        // Any string shorter than 16 characters gives an empty time.
        val time = if (msg.created_at.length >= 16) msg.created_at.substring(11, 16) else ""
        holder.textTime.text = time
        holder.textTime.visibility = View.VISIBLE

        // ═════════════════════════════════════════════════════════════════════
        // 🗑️ ОБРАБОТКА УДАЛЁННЫХ СООБЩЕНИЙ (ПРИОРИТЕТНЫЙ БЛОК)
        // ═════════════════════════════════════════════════════════════════════
        if (msg.is_deleted == 1) {
            // This check comes before every media branch, so a deleted message shows only the
            // placeholder even when it still has a media_url.
            holder.textMessage.visibility = View.VISIBLE
            holder.textMessage.text = "🗑️ Сообщение удалено"

            // Стилизация в зависимости от темы
            val isDarkMode = (holder.itemView.context.resources.configuration.uiMode and
                    android.content.res.Configuration.UI_MODE_NIGHT_YES) != 0
            // Night mode is read from the row's configuration on each bind, so the grey picked
            // here follows the theme whenever rows are bound again.
            holder.textMessage.setTextColor(if (isDarkMode) Color.parseColor("#B0B0B0") else Color.parseColor("#9E9E9E"))
            holder.textMessage.setBackgroundResource(R.drawable.message_deleted_bg)

            // ✅ ВАЖНО: Скрываем служебные элементы для удалённых сообщений
            holder.textTime.visibility = View.GONE  // Время не показываем
            holder.txtStatus.visibility = View.GONE  // Статус не показываем
            holder.reactionsContainer.visibility = View.GONE  // Реакции не показываем
            holder.reactionsContainer.removeAllViews()

        } else if (mediaType == "image" && !msg.media_url.isNullOrEmpty()) {
            // Each media branch also needs a non-empty media_url. An image message without one
            // falls through to the final branch and shows message_text. Glide shows the gallery
            // icon while loading and the report icon if the load fails.
            holder.imageMessage.visibility = View.VISIBLE
            Glide.with(holder.itemView.context)
                .load(baseUrl + msg.media_url)
                .placeholder(android.R.drawable.ic_menu_gallery)
                .error(android.R.drawable.ic_menu_report_image)
                .into(holder.imageMessage)

        } else if (mediaType == "audio" && !msg.media_url.isNullOrEmpty()) {
            holder.audioContainer.visibility = View.VISIBLE
            holder.audioDuration.text = "🎤 Аудио"
            // The listener is replaced on every bind and captures this msg, so a reused holder
            // plays the URL of the message it now shows.
            holder.playButton.setOnClickListener {
                val audioUrl = baseUrl + msg.media_url
                playAudio(audioUrl, holder.playButton, holder.itemView.context)
            }

        } else if (mediaType == "video" && !msg.media_url.isNullOrEmpty()) {
            holder.videoContainer.visibility = View.VISIBLE
            holder.audioContainer.visibility = View.GONE
            holder.fileContainer.visibility = View.GONE
            holder.imageMessage.visibility = View.GONE
            holder.textMessage.visibility = View.GONE
            // Glide is given the video URL itself and draws the result into videoThumbnail, with
            // the same placeholder and error icons as images.
            Glide.with(holder.itemView.context)
                .load(baseUrl + msg.media_url)
                .placeholder(android.R.drawable.ic_menu_gallery)
                .error(android.R.drawable.ic_menu_report_image)
                .into(holder.videoThumbnail)
            holder.videoContainer.setOnClickListener {
                try {
                    val intent = android.content.Intent(android.content.Intent.ACTION_VIEW)
                    // Every video is offered to other apps as video/mp4. FLAG_ACTIVITY_NEW_TASK
                    // lets startActivity work from a context that is not an Activity.
                    intent.setDataAndType(android.net.Uri.parse(baseUrl + msg.media_url), "video/mp4")
                    intent.flags = android.content.Intent.FLAG_ACTIVITY_NEW_TASK
                    holder.itemView.context.startActivity(intent)
                } catch (e: Exception) {
                    // When no app can handle the intent, startActivity throws
                    // ActivityNotFoundException, which lands here as a toast.
                    Toast.makeText(holder.itemView.context, "Нет приложения для видео", Toast.LENGTH_SHORT).show()
                }
            }
        } else if (mediaType == "file" && !msg.media_url.isNullOrEmpty()) {
            holder.fileContainer.visibility = View.VISIBLE
            holder.fileName.text = msg.file_name ?: "Файл"
            // For example, a file_size of 1536 is shown as "1 KB".
            holder.fileSize.text = formatFileSize(msg.file_size)

            // Иконка файла по расширению
            // For "Report.PDF" this gives "pdf". A name with no dot gives "" and a null name
            // gives null, and both get the default icon.
            val extension = msg.file_name?.substringAfterLast(".", "")?.lowercase()
            holder.fileIcon.setImageResource(getFileIcon(extension))

            // Нажатие — скачать/открыть файл
            holder.fileContainer.setOnClickListener {
                // The URL is built when the row is tapped, from the msg captured in this bind.
                val url = baseUrl + msg.media_url
                downloadFile(url, msg.file_name, holder.itemView.context)
            }
        } else {
            // 📝 ТЕКСТОВОЕ СООБЩЕНИЕ (и любой тип без медиа)
            holder.textMessage.visibility = View.VISIBLE
            // This branch also takes unknown media types and media messages without a URL. A null
            // message_text shows as empty.
            holder.textMessage.text = msg.message_text ?: ""

            // Цвет текста в зависимости от темы
            val isDarkMode = (holder.itemView.context.resources.configuration.uiMode and
                    android.content.res.Configuration.UI_MODE_NIGHT_YES) != 0
            holder.textMessage.setTextColor(if (isDarkMode) Color.parseColor("#F0F0F0") else Color.BLACK)

        }

        // ═════════════════════════════════════════════════════════════════════
        // 🎨 ЕДИНОЕ ОФОРМЛЕНИЕ (ФОН, ВЫРАВНИВАНИЕ, АВАТАР)
        // ═════════════════════════════════════════════════════════════════════
        val isMe = msg.sender_id == currentUserId
        val bubbleBg = if (isMe) R.drawable.message_out_bg else R.drawable.message_in_bg


        // Every section gets the bubble even when it is hidden, so the background is correct
        // whichever section is visible. textMessage keeps the deleted background for deleted
        // messages.
        holder.messageContainer.setBackgroundResource(bubbleBg)
        holder.textMessage.setBackgroundResource(if (msg.is_deleted == 1) R.drawable.message_deleted_bg else bubbleBg)
        holder.imageMessage.setBackgroundResource(bubbleBg)
        holder.audioContainer.setBackgroundResource(bubbleBg)
        holder.videoContainer.setBackgroundResource(bubbleBg)
        holder.fileContainer.setBackgroundResource(bubbleBg)


        // Exactly one spacer is visible: the left one for the user's own messages and the right
        // one for others.
        holder.leftSpacer.visibility = if (isMe) View.VISIBLE else View.GONE
        holder.rightSpacer.visibility = if (isMe) View.GONE else View.VISIBLE

        // Аватар
        if (!isMe) {
            // The avatar shows only for other senders. It is cropped to a circle, and
            // avatar_circle stands in while loading, on error and when there is no avatar path.
            holder.senderAvatar.visibility = View.VISIBLE
            if (!msg.sender_avatar.isNullOrEmpty()) {
                Glide.with(holder.itemView.context)
                    .load(baseUrl + msg.sender_avatar)
                    .circleCrop()
                    .placeholder(R.drawable.avatar_circle)
                    .error(R.drawable.avatar_circle)
                    .into(holder.senderAvatar)
            } else {
                holder.senderAvatar.setImageResource(R.drawable.avatar_circle)
            }
        } else {
            holder.senderAvatar.visibility = View.GONE
        }

        // is_deleted is tested against 1 above and against 0 here. Any other value shows normal
        // content but takes the else branch below: no long press, alpha 0.9, no reactions, and the
        // status is hidden by the posted block.
        if (msg.is_deleted == 0) {
            // 👈 Привязываем долгое нажатие к fileContainer (или itemView — зависит от типа)
            val longPressTarget = if (mediaType == "file" && !msg.media_url.isNullOrEmpty()) {
                holder.fileContainer  // Для файлов
            } else {
                holder.itemView  // Для текста, фото, аудио, видео
            }

            longPressTarget.setOnLongClickListener {
                // Returning true even when the callback is null stops the long press from going on
                // to any other handler.
                onMessageLongClick?.invoke(msg)  // 👈 Вызываем колбэк
                true  // 👈 Возвращаем true = событие обработано
            }


            longPressTarget.isLongClickable = true

            // Сбрасываем прозрачность для нормальных сообщений
            holder.itemView.alpha = 1.0f
        } else {
            // Для удалённых сообщений — отключаем долгое нажатие
            holder.itemView.setOnLongClickListener(null)
            // Both possible targets are cleared, because a reused holder may carry a listener on
            // either one from an earlier bind.
            holder.fileContainer.setOnLongClickListener(null)

            holder.itemView.alpha = 0.9f
        }

        // 😀 ОТОБРАЖЕНИЕ РЕАКЦИЙ (показываем только для НЕ удалённых)
        if (msg.is_deleted == 0 && !msg.reactions.isNullOrEmpty()) {
            holder.reactionsContainer.visibility = View.VISIBLE
            holder.reactionsContainer.removeAllViews()
            // Each reaction becomes one chip whose text is the emoji, a space and the count, for
            // example "👍 3". The chips are built fresh on every bind.
            for (r in msg.reactions) {
                val tv = TextView(holder.itemView.context).apply {
                    text = "${r.emoji} ${r.count}"
                    textSize = 12f
                    // The padding and the margin below are raw pixels. Only the corner radius is
                    // scaled by density: 12 times a density of 2.0 gives 24 px.
                    setPadding(12, 4, 12, 4)
                    gravity = android.view.Gravity.CENTER
                    background = android.graphics.drawable.GradientDrawable().apply {
                        shape = android.graphics.drawable.GradientDrawable.RECTANGLE
                        cornerRadius = 12f * resources.displayMetrics.density
                        setColor(Color.parseColor("#E8EAF6"))
                        setStroke(1, Color.parseColor("#9FA8DA"))
                    }
                    setTextColor(Color.parseColor("#3F51B5"))
                }
                val params = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { marginEnd = 8 }
                holder.reactionsContainer.addView(tv, params)
            }
        }

        // ✅ СТАТУС (только для НЕ удалённых)
        if (msg.is_deleted == 0) {  // 👈 Показываем статус ТОЛЬКО для НЕ удалённых
            // Status marks show only on the user's own messages. A null or unknown status looks
            // the same as sent.
            if (msg.sender_id == currentUserId) {
                holder.txtStatus.visibility = View.VISIBLE
                holder.txtStatus.text = when (msg.status) {
                    "sent" -> "🕒"
                    "delivered" -> "✅"
                    "read" -> "👁️"
                    else -> "🕒"
                }
                holder.txtStatus.setTextColor(
                    when (msg.status) {
                        "sent" -> Color.DKGRAY
                        "delivered" -> Color.GREEN
                        "read" -> Color.BLUE
                        else -> Color.DKGRAY
                    }
                )
            } else {
                holder.txtStatus.visibility = View.GONE
            }
        }

        // Повторно применяем статус после раскладки
        holder.itemView.post {
            // The posted block runs after the current bind and layout pass and sets the status
            // again. It is skipped when the row is no longer attached, and it hides the status for
            // other senders and for anything not marked 0 in is_deleted.
            if (!holder.itemView.isAttachedToWindow) return@post
            if (isMe && msg.is_deleted == 0) {
                holder.txtStatus.visibility = View.VISIBLE
                holder.txtStatus.text = when (msg.status) {
                    "sent" -> "🕒"
                    "delivered" -> "✅"
                    "read" -> "👁️"
                    else -> "🕒"
                }
                holder.txtStatus.setTextColor(
                    when (msg.status) {
                        "sent" -> Color.DKGRAY
                        "delivered" -> Color.GREEN
                        "read" -> Color.BLUE
                        else -> Color.DKGRAY
                    }
                )
            } else {
                holder.txtStatus.visibility = View.GONE
            }
        }
    }

    override fun getItemCount(): Int = messages.size

    /**
     * addAll copies the element references into the adapter's own list, so later changes to the
     * caller's list do not reach the adapter. notifyDataSetChanged rebinds every visible row.
     */
    fun setMessages(newMessages: List<Message>) {
        messages.clear()
        messages.addAll(newMessages)
        notifyDataSetChanged()
    }

    /**
     * Releasing the old player first means only one clip plays at a time. Starting audio in
     * another row stops the current one.
     */
    private fun playAudio(url: String, button: ImageButton, context: Context) {
        try {
            mediaPlayer?.release()
            MediaPlayer().apply {
                // The field holds the player before setDataSource, so one that fails there is still
                // freed by the next play or release().
                mediaPlayer = this
                // setDataSource can throw for a malformed URL. The catch below reports it, and the
                // player stays in the field until the next play or release().
                setDataSource(url)
                // prepareAsync() returns at once, so the UI thread never waits on the network;
                // playback starts once the source at the URL is ready.
                setOnPreparedListener {
                    start()
                    button.setImageResource(android.R.drawable.ic_media_pause)
                    Toast.makeText(context, "Воспроизведение...", Toast.LENGTH_SHORT).show()
                }
                // Returning false hands an error on to the completion listener below.
                setOnErrorListener { _, what, extra ->
                    Toast.makeText(context, "Ошибка воспроизведения: $what/$extra", Toast.LENGTH_SHORT).show()
                    false
                }
                setOnCompletionListener {
                    // Because the error listener returns false, this also runs after an error,
                    // which resets the icon and frees the player there too.
                    button.setImageResource(android.R.drawable.ic_media_play)
                    release()
                    mediaPlayer = null
                }
                prepareAsync()
            }
        } catch (e: Exception) {
            // This catches only synchronous failures from setup. Network or decoding errors after
            // prepareAsync reach the error listener instead.
            Toast.makeText(context, "Ошибка воспроизведения: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Does nothing when no player is held. After it, the next playAudio creates a new player.
     */
    fun release() {
        mediaPlayer?.release()
        mediaPlayer = null
    }

    /**
     * The thresholds are powers of 1024, and integer division truncates, so 5000000 bytes shows as
     * "4 MB" (about 4.77). Values below 1024, including negative ones, are shown as plain bytes.
     */
    private fun formatFileSize(bytes: Long): String {
        return when {
            bytes < 1024 -> "$bytes B"
            bytes < 1024 * 1024 -> "${bytes / 1024} KB"
            bytes < 1024 * 1024 * 1024 -> "${bytes / (1024 * 1024)} MB"
            else -> "${bytes / (1024 * 1024 * 1024)} GB"
        }
    }

    /**
     * Archives and any unlisted or null extension share the same save icon.
     */
    private fun getFileIcon(extension: String?): Int {
        return when (extension) {
            "pdf" -> android.R.drawable.ic_menu_agenda
            "doc", "docx" -> android.R.drawable.ic_menu_edit
            "xls", "xlsx" -> android.R.drawable.ic_menu_sort_by_size
            "txt" -> android.R.drawable.ic_menu_view
            "zip", "rar", "7z" -> android.R.drawable.ic_menu_save
            else -> android.R.drawable.ic_menu_save
        }
    }

    private fun downloadFile(url: String, fileName: String?, context: Context) {
        try {
            val intent = android.content.Intent(android.content.Intent.ACTION_VIEW)
            intent.setDataAndType(android.net.Uri.parse(url), "*/*")
            intent.flags = android.content.Intent.FLAG_ACTIVITY_NEW_TASK
            context.startActivity(intent)
            Toast.makeText(context, "Открываем: $fileName", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            Toast.makeText(context, "Не удалось открыть файл", Toast.LENGTH_SHORT).show()
        }
    }

    fun markMessageDeleted(messageId: Int) {
        // Only the first message with a matching id is changed. An unknown id leaves the list
        // alone and sends no notification. copy keeps every other field, and notifyItemChanged
        // rebinds that single row so it takes the deleted branch.
        val index = messages.indexOfFirst { it.id == messageId }
        if (index != -1) {
            // Создаём копию с is_deleted = 1 (Message — data-класс, т.е. иммутабельный)
            val updatedMsg = messages[index].copy(is_deleted = 1)

            // Заменяем в списке
            messages[index] = updatedMsg

            // Уведомляем адаптер об изменении конкретного элемента
            notifyItemChanged(index)
        }
    }
}
