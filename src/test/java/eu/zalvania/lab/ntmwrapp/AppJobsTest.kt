/*
 * Robolectric tests that run the app's push, WebView and device-registration paths end to end
 * against StubServer, and read the results from the preferences file the app writes. The app does
 * its network work on IO coroutines and posts back to the main thread, so each check waits with
 * awaitMain. register, notify and open drive PushMessageService and MainActivity as the system
 * would, and page fetches the JavaScript interface that MainActivity registered.
 */
package eu.zalvania.lab.ntmwrapp

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent

import com.google.firebase.messaging.RemoteMessage

import eu.zalvania.lab.ntmwrapp.activities.MainActivity
import eu.zalvania.lab.ntmwrapp.device.UserStatusUpdater
import eu.zalvania.lab.ntmwrapp.device.userLoggedIn
import eu.zalvania.lab.ntmwrapp.pushMessages.PushMessageService

import kotlinx.coroutines.runBlocking

import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

import stubs.StubServer
import stubs.awaitMain

@RunWith(RobolectricTestRunner::class)
class AppJobsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("teknomedia.ntm.ntmwrapper.preferences", Context.MODE_PRIVATE)

    @Before
    fun startServer() = StubServer.start()

    // FCM's part: it hands the service a token
    private fun register(token: String): String {
        Robolectric.setupService(PushMessageService::class.java).onNewToken(token)
        // Waits until the identifier now in preferences names a server device that holds this
        // token, since the update runs on a coroutine.
        awaitMain { StubServer.devices[prefs.getString("identifier", "")]?.token == token }
        return prefs.getString("identifier", null)!!
    }

    private fun notify(vararg data: Pair<String, String>): Notification {
        val manager = app.getSystemService(NotificationManager::class.java)!!
        // Clearing first lets single() below see only this message's notification; it throws on
        // none or on several.
        manager.cancelAll()
        Robolectric.setupService(PushMessageService::class.java)
            .onMessageReceived(RemoteMessage.Builder("app").setData(mapOf(*data)).build())
        return shadowOf(manager).allNotifications.single()
    }

    private fun open(intent: Intent): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        // The URL is loaded only after the IO coroutine posts back to the main looper.
        awaitMain { shadowOf(activity.webView).lastLoadedUrl != null }
        return activity
    }

    @Test
    fun newTokenRegistersTheDeviceAndTheNextUpdatesIt() {
        val identifier = register("token-1")
        // The second token takes the update path, so the identifier stays the same.
        assertEquals(identifier, register("token-2"))
        assertEquals(0, prefs.getInt("userID", -1))
    }

    @Test
    fun messagePostsANotificationThatOpensItsArticle() {
        prefs.edit().putString("baseUrl", "https://www.newspaper.example/").apply()
        val notification = notify("body" to "Breaking news", "url" to "nyheter/1", "messageID" to "m1")
        assertEquals("42", notification.channelId)
        assertEquals("Breaking news", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        val intent = shadowOf(notification.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        assertEquals("https://www.newspaper.example/nyheter/1", intent.getStringExtra("url"))
        assertEquals("m1", intent.getStringExtra("messageID"))
        // An absolute url is kept as it is
        val other = notify("body" to "Other", "url" to "https://other.example/a")
        assertEquals("https://other.example/a", shadowOf(other.contentIntent).savedIntent.getStringExtra("url"))
    }

    @Test
    fun appLoadsTheSiteThatIrisNames() {
        val activity = open(Intent(app, MainActivity::class.java))
        assertEquals("https://www.newspaper.example/", shadowOf(activity.webView).lastLoadedUrl)
        assertEquals("https://www.newspaper.example/", prefs.getString("baseUrl", null))
    }

    @Test
    fun tappedNotificationLoadsItsArticleAndReportsTheRead() {
        val tap = shadowOf(notify("body" to "News", "url" to "https://www.newspaper.example/a", "messageID" to "m7").contentIntent)
        // The notification's saved intent gives MainActivity both the url and the messageID
        // extras.
        val activity = open(tap.savedIntent)
        assertEquals("https://www.newspaper.example/a", shadowOf(activity.webView).lastLoadedUrl)
        // The read is reported after loadUrl on the same coroutine, so it needs a wait of its own.
        awaitMain { "m7" in StubServer.reads }
    }

    /**
     * Opens a fresh MainActivity and returns the object it registered as "Android", ready to call
     * as the page's script would.
     */
    private fun page() = shadowOf(open(Intent(app, MainActivity::class.java)).webView)
        .getJavascriptInterface("Android") as MainActivity.UserStatusInterface

    @Test
    fun loginOnThePageLinksTheDeviceToTheUser() {
        val identifier = register("token-4")
        page().userLoggedIn("reader-1")
        // The server gives logged-in users IDs counting up from 1, so a nonzero userID shows that
        // the answer was saved.
        awaitMain { prefs.getInt("userID", 0) != 0 }
        assertEquals(StubServer.devices[identifier]!!.userID, prefs.getInt("userID", 0))
    }

    @Test
    fun logoutOnThePageUnlinksTheDevice() {
        val identifier = register("token-5")
        StubServer.devices[identifier]!!.userID = 9
        // Server and preferences both start at 9, so a 0 on each side can only come from the
        // logout.
        prefs.edit().putInt("userID", 9).apply()
        page().userLoggedOut()
        awaitMain { prefs.getInt("userID", -1) == 0 }
        assertEquals(0, StubServer.devices[identifier]!!.userID)
    }

    @Test
    fun anErrorAnswerLeavesThePreferencesAsTheyWere() {
        // The server never created this identifier, so it holds no device under it.
        prefs.edit().putString("identifier", "unknown").putInt("userID", 3).apply()
        runBlocking { UserStatusUpdater().userLoggedIn(prefs, "reader-1") }
        assertEquals("unknown", prefs.getString("identifier", null))
        assertEquals(3, prefs.getInt("userID", 0))
    }
}
