package com.zenlatra

import android.content.Context
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.zenlatra.api.RetrofitClient
import com.zenlatra.data.SpotRepository
import com.zenlatra.stubs.ServerStub
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * A getter, so each use reads the current test's application. Robolectric makes a new one per
 * test.
 */
val app get() = RuntimeEnvironment.getApplication()

fun idle() = shadowOf(Looper.getMainLooper()).idle()

fun toast(): String? = ShadowToast.getTextOfLatestToast()

fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

/** Runs the main looper until [done] holds: network calls and list diffs finish on other threads. */
fun waitFor(what: String, done: () -> Boolean) {
    // The deadline is 10 s of real time. Each round advances the looper 20 ms and then sleeps 20
    // ms so background threads can post.
    val deadline = System.currentTimeMillis() + 10_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        if (done()) return
        check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
        Thread.sleep(20)
    }
}

/** Starts the server stand-in and points the app's base-URL setting at it. */
fun startServer(): ServerStub {
    val server = ServerStub().start()
    // commit() writes synchronously, so init() below already reads the new URL.
    app.getSharedPreferences(RetrofitClient.PREFS_NAME, Context.MODE_PRIVATE).edit()
        .putString(RetrofitClient.KEY_BASE_URL, server.baseUrl).commit()
    RetrofitClient.init(app)
    return server
}

/**
 * Runs work posted during setup before returning.
 */
fun launchMain(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }

/** The card at [position] once the grid shows what is saved. */
fun MainActivity.card(position: Int): View {
    val grid = findViewById<RecyclerView>(R.id.recyclerView)
    // The adapter's diff runs off the main thread, so this waits until its list equals storage.
    waitFor("the grid") { (grid.adapter as SpotAdapter).currentList == SpotRepository(app).getAllSpots() }
    // Throws if the position has not been laid out.
    return grid.findViewHolderForAdapterPosition(position)!!.itemView
}

/** Long-presses the first card and picks an option: 0 delete, 1 visibility. */
fun MainActivity.chooseOption(option: Int) {
    // Reloads so spots saved after launch reach the grid.
    loadSpots()
    card(0).performLongClick()
    idle()
    latestDialog().listView.performItemClick(null, option, option.toLong())
    idle()
}
