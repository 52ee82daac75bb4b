/*
 * The registration screen requires all four fields, then calls AuthRepository.register. It passes
 * the Result to openMainOrShowError from LoginActivity.kt, so success replaces the task with
 * MainActivity and a refusal shows the server's message as a toast.
 */
package com.zenlatra

import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.zenlatra.data.AuthRepository
import kotlinx.coroutines.launch

class RegisterActivity : AppCompatActivity() {

    private val authRepository = AuthRepository()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // RetrofitClient.init is not called here. The request below needs it to have run earlier
        // in the process, as LoginActivity's onCreate does.
        setContentView(R.layout.activity_register)

        val etUsername = findViewById<EditText>(R.id.etUsername)
        val etEmail = findViewById<EditText>(R.id.etEmail)
        val etDisplayName = findViewById<EditText>(R.id.etDisplayName)
        val etPassword = findViewById<EditText>(R.id.etPassword)

        findViewById<Button>(R.id.btnRegister).setOnClickListener {
            val username = etUsername.text.toString().trim()
            val email = etEmail.text.toString().trim()
            val displayName = etDisplayName.text.toString().trim()
            val password = etPassword.text.toString()
            // Every field except the password is trimmed first, so a field holding only blanks
            // counts as empty.
            if (username.isEmpty() || email.isEmpty() || displayName.isEmpty() || password.isEmpty()) {
                Toast.makeText(this, "Попълни всички полета", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            lifecycleScope.launch {
                openMainOrShowError(authRepository.register(username, email, password, displayName))
            }
        }
        // Регистрацията се отваря от входа, затова затварянето ѝ връща там.
        findViewById<Button>(R.id.btnGoToLogin).setOnClickListener { finish() }
    }
}
