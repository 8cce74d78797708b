/*
 * Shows a list of users fetched from the server and, when one is tapped, asks the server to create
 * a private chat with that user and then opens ChatActivity for it. The current user's id comes
 * from the launching intent; it signs every request and is passed to the adapter. Each request
 * carries a timestamp in seconds and a signature built from the uid and that timestamp. The list
 * is loaded in onCreate and again in every onResume, so a first launch fetches it twice.
 */
package com.example.chat_api

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.example.chat_api.adapter.UserListAdapter
import com.example.chat_api.databinding.ActivitySelectUserBinding
import com.example.chat_api.model.CreateChatRequest
import com.example.chat_api.model.UserIdRequest
import com.example.chat_api.model.UserItem
import com.example.chat_api.network.RetrofitClient
import com.example.chat_api.utils.SignatureHelper
import kotlinx.coroutines.launch

class SelectUserActivity : AppCompatActivity() {
    private lateinit var binding: ActivitySelectUserBinding
    
    private lateinit var adapter: UserListAdapter
    
    private val usersList = mutableListOf<UserItem>()
    
    @JvmField
    var currentUserId: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySelectUserBinding.inflate(layoutInflater)
        setContentView(binding.root)

        val windowInsetsController = WindowCompat.getInsetsController(window, window.decorView)
        // A non-zero result after masking is treated as dark mode, so light status bars (dark
        // icons) are requested only in day mode.
        val isDarkMode = (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_YES) != 0
        windowInsetsController.isAppearanceLightStatusBars = !isDarkMode

        // If the extra is missing this stays 0, and 0 is then sent as the uid in every request.
        currentUserId = intent.getIntExtra("current_user_id", 0)

        adapter = UserListAdapter(usersList, currentUserId) { selectedUser ->
            
            lifecycleScope.launch {
                try {
                    // The same seconds value is both signed and sent in the body, so the two must
                    // come from this one reading.
                    val timestamp = System.currentTimeMillis() / 1000
                    
                    val signature = SignatureHelper.generateSignature(
                        uid = currentUserId, 
                        messageId = null, 
                        timestamp = timestamp
                    )
                    
                    val body = CreateChatRequest(
                        user_id = currentUserId,
                        partner_id = selectedUser.id,
                        timestamp = timestamp,
                        signature = signature
                    )

                    val response = RetrofitClient.apiService.createChat(body)
                    
                    // A non-success reply does nothing visible; only thrown exceptions reach the
                    // toast below.
                    if (response.isSuccessful && response.body()?.status == "success") {
                        // A success reply without a chat_id ends the coroutine quietly, and no
                        // chat is opened.
                        val chatId = response.body()?.chat_id ?: return@launch
                        val intent = Intent(this@SelectUserActivity, ChatActivity::class.java)
                        intent.putExtra("user_id", currentUserId)
                        intent.putExtra("chat_id", chatId)
                        intent.putExtra("chat_type", "private") 
                        intent.putExtra("partner_id", selectedUser.id)
                        intent.putExtra("partner_name", selectedUser.username)
                        startActivity(intent)
                    }
                } catch (e: Exception) {
                    Toast.makeText(this@SelectUserActivity, "Ошибка: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }
        }

        binding.recyclerView.layoutManager = LinearLayoutManager(this)
        binding.recyclerView.adapter = adapter

        binding.toolbar.setNavigationOnClickListener { finish() }
        loadUsers()
    }
    
    override fun onResume() {
        super.onResume()
        loadUsers()
    }

    private fun loadUsers() {
        binding.progressBar.visibility = View.VISIBLE
        lifecycleScope.launch {
            try {
                val timestamp = System.currentTimeMillis() / 1000
                
                val body = UserIdRequest(currentUserId, null, timestamp, SignatureHelper.generateSignature(uid = currentUserId, messageId = null, timestamp = timestamp))
                
                val response = RetrofitClient.apiService.getUsers(body)
                if (response.isSuccessful && response.body()?.status == "success") {
                    // The !! cannot fail here, because the status check above only passes when
                    // body() is non-null.
                    adapter.update(response.body()!!.users)
                } else {
                    Toast.makeText(this@SelectUserActivity, "Ошибка загрузки", Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                // Every thrown exception ends here with the same message, whatever its cause.
                Toast.makeText(this@SelectUserActivity, "Нет сети", Toast.LENGTH_SHORT).show()
            } finally {
                // This runs on success, error or exception. Because onCreate and onResume can
                // start overlapping loads, the first one to finish hides the spinner.
                binding.progressBar.visibility = View.GONE
            }
        }
    }
}
