package com.example.chat_api

import android.widget.Toast
import com.example.chat_api.model.ApiResponse
import retrofit2.Response

class FileUploadResultToast(
    private val response: Response<ApiResponse>,
    private val activity: ChatActivity
) {
    fun show() {
        if (response.isSuccessful && response.body()?.status == "success") {
            Toast.makeText(activity, "✅ Файл отправлен!", Toast.LENGTH_SHORT).show()
            activity.loadMessages()
        } else {
            // errorBody is null on 2xx, so a non-success status shows the body message. A 500 with
            // an empty or no error body shows "Ошибка 500".
            val err = response.errorBody()?.string()?.ifEmpty { null }
                ?: response.body()?.message
                ?: "Ошибка ${response.code()}"
            Toast.makeText(activity, "❌ $err", Toast.LENGTH_LONG).show()
        }
    }
}
