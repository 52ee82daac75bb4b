/*
 * The login screen first checks that both fields are filled. It then calls AuthRepository.login in
 * the lifecycle coroutine scope and passes the Result to openMainOrShowError, which
 * RegisterActivity also uses. On success the whole task is replaced by MainActivity. On failure a
 * toast shows the exception message and the screen stays open.
 */
package com.zenlatra

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.zenlatra.api.RetrofitClient
import com.zenlatra.api.User
import com.zenlatra.data.AuthRepository
import kotlinx.coroutines.launch

class LoginActivity : AppCompatActivity() {

    private val authRepository = AuthRepository()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        // This must run before either button is used, because AuthRepository reaches the API
        // through RetrofitClient.getApi().
        RetrofitClient.init(this)

        val etUsername = findViewById<EditText>(R.id.etUsername)
        val etPassword = findViewById<EditText>(R.id.etPassword)

        findViewById<Button>(R.id.btnLogin).setOnClickListener {
            // Only the username is trimmed, so a blank username is refused while a password made
            // of spaces passes.
            val username = etUsername.text.toString().trim()
            val password = etPassword.text.toString()
            if (username.isEmpty() || password.isEmpty()) {
                Toast.makeText(this, "Въведи потребителско име и парола", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            lifecycleScope.launch {
                openMainOrShowError(authRepository.login(username, password))
            }
        }
        findViewById<Button>(R.id.btnGoToRegister).setOnClickListener {
            startActivity(Intent(this, RegisterActivity::class.java))
        }
    }
}

/**
 * After a login or registration: on success opens the main screen in place of the login screens,
 * otherwise shows the server's refusal.
 */
fun Activity.openMainOrShowError(result: Result<User>) {
    result.onSuccess { user ->
        Toast.makeText(this, "Здравей, ${user.displayName}", Toast.LENGTH_SHORT).show()
        // NEW_TASK together with CLEAR_TASK drops the login and registration screens from the back
        // stack, so Back from the main screen does not return to them.
        startActivity(
            Intent(this, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        )
        finish()
    }
    result.onFailure { e ->
        Toast.makeText(this, "Грешка: ${e.message}", Toast.LENGTH_LONG).show()
    }
}
