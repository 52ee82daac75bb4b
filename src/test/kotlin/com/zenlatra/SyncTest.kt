/*
 * End-to-end tests of syncing saved spots with the local HTTP server from ServerStub. Each test
 * instance starts its own server, startServer points RetrofitClient at it, and tearDown stops it.
 * A test registers a user through AuthRepository, then drives the main screen's menu, the
 * long-press options or ServerRepository directly. It then compares the local SpotRepository, the
 * server's stored locations and the latest toast. The server refuses every call except register
 * and login until a token exists.
 */
package com.zenlatra

import androidx.appcompat.app.AlertDialog
import com.zenlatra.api.RetrofitClient
import com.zenlatra.data.AuthRepository
import com.zenlatra.data.ServerRepository
import com.zenlatra.data.SpotRepository
import com.zenlatra.data.ZenlaTra
import java.io.File
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SyncTest {

    private val server = startServer()
    private val spots = SpotRepository(app)
    private val repository = ServerRepository(app)
    private val photoBytes = byteArrayOf(1, 2, 3, 4, 5)

    @After
    fun tearDown() = server.stop()

    /**
     * Registering also logs in, and every later server call in a test relies on that; getOrThrow
     * makes a failed registration fail the test.
     */
    private fun login() = runBlocking { AuthRepository().register("ivan", "ivan@example.com", "secret", "Иван").getOrThrow() }

    private fun photo(name: String) = File(app.filesDir, name).apply { writeBytes(photoBytes) }

    private fun spotWithPhoto(id: Long) = ZenlaTra(id = id, photoPath = photo("$id.jpg").absolutePath, latitude = 42.0, longitude = 23.0, note = "връх")

    /** A location on the server only, as another phone of the same user would have left it. */
    private fun uploadFromElsewhere() = runBlocking {
        // The local object has no photo path, so the file passed separately supplies the upload.
        // The returned _id is what tests later look for among local spots.
        repository.uploadLocation(ZenlaTra(photoPath = "", latitude = 1.0, longitude = 2.0), photo("b.jpg")).getOrThrow()
    }

    /** The main screen, started logged out, with one spot that is then uploaded. */
    private fun launchWithSyncedSpot(): MainActivity {
        spots.saveSpot(spotWithPhoto(10))
        val activity = launchMain()
        login()
        runBlocking { repository.syncLocations().getOrThrow() }
        return activity
    }

    @Test
    fun syncFromMenuUploadsDownloadsAndPrunes() {
        val activity = launchMain() // logged out: no auto-sync
        login()
        val elsewhere = uploadFromElsewhere()
        spots.saveSpot(spotWithPhoto(10))
        // Spot 20 claims a server id that the server does not hold.
        spots.saveSpot(ZenlaTra(id = 20, photoPath = "http://localhost/uploads/gone.jpg", latitude = 3.0, longitude = 4.0, serverId = "gone"))

        shadowOf(activity).clickMenuItem(R.id.action_sync)
        waitFor("the merge") { spots.getAllSpots().map { it.serverId }.contains(elsewhere._id) }

        assertEquals("Качени 1 снимки, пропуснати 1", toast())
        val uploaded = spots.getAllSpots().single { it.id == 10L }
        val onServer = server.locationsOf("ivan").single { it.note == "връх" }
        assertEquals(onServer.id, uploaded.serverId)
        assertEquals(RetrofitClient.getBaseUrl().removeSuffix("/api/") + onServer.photoPath, uploaded.photoPath)
        // Fetching that URL returns the same five bytes, so the photo arrived intact.
        assertArrayEquals(photoBytes, URL(uploaded.photoPath).readBytes())
        // Only the two ids the server holds remain locally, so spot 20, whose id the server lacks,
        // was pruned.
        assertEquals(listOf(elsewhere._id, onServer.id).sorted(), spots.getAllSpots().map { it.serverId }.sorted())
        activity.card(1)
    }

    @Test
    fun syncWithoutLoginShowsTheErrorAndKeepsLocalSpots() {
        val activity = launchMain()
        spots.saveSpot(spotWithPhoto(10))
        val before = spots.getAllSpots()

        shadowOf(activity).clickMenuItem(R.id.action_sync)
        waitFor("the toast") { toast() != null }

        // The toast wraps the server's 401 text inside the upload error, and nothing local
        // changed.
        assertEquals("Грешка при качване на снимка: Грешка при качване: Нужен е вход", toast())
        assertEquals(before, spots.getAllSpots())
    }

    @Test
    fun startWhenLoggedInSyncsAutomatically() {
        login()
        val elsewhere = uploadFromElsewhere()

        launchMain().card(0)

        // Launching after login synced on its own: the only local spot is the one from the server.
        assertEquals(elsewhere._id, spots.getAllSpots().single().serverId)
    }

    @Test
    fun syncedSpotIsDeletedOnTheServerFirstAndKeptWhenRefused() {
        val activity = launchWithSyncedSpot()

        activity.chooseOption(0)
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor("the deletion") { spots.getAllSpots().isEmpty() }
        assertEquals("Локацията е изтрита", toast())
        assertEquals(emptyList<Any>(), server.locationsOf("ivan"))

        // The server has no location with this id for this user. It answers 404, and the local
        // spot must stay.
        spots.saveSpot(ZenlaTra(id = 20, photoPath = "http://localhost/uploads/x.jpg", latitude = 1.0, longitude = 1.0, serverId = "someone-elses"))
        activity.chooseOption(0)
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The earlier success toast stays the latest until the refusal's toast replaces it.
        waitFor("the refusal") { toast() != "Локацията е изтрита" }
        assertEquals("Грешка: Грешка при изтриване: Локацията не е намерена", toast())
        assertEquals(1, spots.getAllSpots().size)
    }

    @Test
    fun visibilityOfSyncedSpotChangesOnTheServerThenLocally() {
        val activity = launchWithSyncedSpot()

        activity.chooseOption(1)
        // This picks item 1 of the visibility list, which the wait below expects to set friends.
        latestDialog().listView.performItemClick(null, 1, 1)
        waitFor("the update") { spots.getAllSpots().single().privacy == "friends" }

        assertEquals("friends", server.locationsOf("ivan").single().privacy)
        assertEquals("Видимостта е обновена", toast())
    }

    @Test
    fun syncDeletedLocationsAsksOnlyWithIdsAndReturnsTheServersMessage() = runBlocking {
        // Not logged in yet: a request would be refused, so success means none was sent.
        assertEquals("Няма изтрити локации за синхронизиране", repository.syncDeletedLocations(emptyList()).getOrThrow())

        login()
        val id = uploadFromElsewhere()._id
        // Of one known id and one unknown, the server deletes only the first, so 1 of 2.
        assertEquals("Изтрити 1 от 2 локации", repository.syncDeletedLocations(listOf(id, "unknown")).getOrThrow())
        assertEquals(emptyList<Any>(), server.locationsOf("ivan"))
    }
}
