/*
 * Runs LoginActivity and RegisterActivity against a server started for each test and stopped after
 * it, with the user maria already registered and no token stored. The tests cover the local
 * refusal of empty fields and the server's refusal of a wrong password and of a taken username.
 * They also cover a success that opens MainActivity with a token saved, and a logout that clears
 * that token and returns to the login screen.
 */
package com.zenlatra

import android.app.Activity
import android.widget.EditText
import com.zenlatra.api.RetrofitClient
import com.zenlatra.data.AuthRepository
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoginTest {

    private val server = startServer().also {
        runBlocking { AuthRepository().register("maria", "maria@example.com", "secret", "Мария").getOrThrow() }
        // Registering saved maria's token, so it is cleared to start every test logged out.
        RetrofitClient.clearToken()
    }

    @After
    fun tearDown() = server.stop()

    private fun Activity.fill(vararg fields: Pair<Int, String>) = fields.forEach { (id, text) -> findViewById<EditText>(id).setText(text) }

    /** Presses [button] and waits for the answer: a new toast or the main screen opening. */
    private fun Activity.press(button: Int) {
        // Read before the click, so the wait ends on a changed toast rather than on the one
        // already showing.
        val before = toast()
        findViewById<android.view.View>(button).performClick()
        waitFor("the answer") { toast() != before || isFinishing }
    }

    private fun Activity.assertOpenedMain() {
        assertTrue(isFinishing)
        assertEquals(MainActivity::class.java.name, shadowOf(this).nextStartedActivity.component!!.className)
        assertTrue(RetrofitClient.isLoggedIn())
    }

    @Test
    fun loginRefusesEmptyFieldsAndWrongPasswordThenLogsIn() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()

        // The password is still empty, so the screen refuses before sending any request.
        login.fill(R.id.etUsername to "maria")
        login.press(R.id.btnLogin)
        assertEquals("Въведи потребителско име и парола", toast())

        login.fill(R.id.etPassword to "wrong")
        login.press(R.id.btnLogin)
        assertEquals("Грешка: Грешно потребителско име или парола", toast())
        // A refused login must not leave a token behind.
        assertFalse(RetrofitClient.isLoggedIn())

        login.fill(R.id.etPassword to "secret")
        login.press(R.id.btnLogin)
        login.assertOpenedMain()
    }

    @Test
    fun registrationRefusesTakenNameThenLogsInAndCanGoBackToLogin() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<android.view.View>(R.id.btnGoToRegister).performClick()
        val intent = shadowOf(login).nextStartedActivity
        val register = Robolectric.buildActivity(RegisterActivity::class.java, intent).setup().get()

        register.fill(R.id.etUsername to "maria", R.id.etEmail to "p@example.com", R.id.etDisplayName to "Петър", R.id.etPassword to "pass")
        register.press(R.id.btnRegister)
        assertEquals("Грешка: Потребителското име е заето", toast())

        // Only the username changes; the other three fields keep their text from the refused
        // attempt.
        register.fill(R.id.etUsername to "petar")
        register.press(R.id.btnRegister)
        register.assertOpenedMain()

        // A second registration screen built from the same intent checks that the login link only
        // finishes it.
        val again = Robolectric.buildActivity(RegisterActivity::class.java, intent).setup().get()
        again.findViewById<android.view.View>(R.id.btnGoToLogin).performClick()
        assertTrue(again.isFinishing)
    }

    @Test
    fun logoutClearsTokenAndOpensLogin() {
        // Logs in through the repository so that the main screen starts with a token.
        runBlocking { AuthRepository().login("maria", "secret").getOrThrow() }
        val main = launchMain()

        shadowOf(main).clickMenuItem(R.id.action_logout)

        assertFalse(RetrofitClient.isLoggedIn())
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        assertTrue(main.isFinishing)
    }
}
