// The start: launches the app as the launcher does, against the stand-in servers, and prints what it
// loaded. Run with: mvn -B test -Dtest=AppStart
package stubs

import android.os.Looper

import eu.zalvania.lab.ntmwrapp.activities.MainActivity

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        StubServer.start()
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        awaitMain { shadowOf(activity.webView).lastLoadedUrl != null }
        println("WebView loaded: " + shadowOf(activity.webView).lastLoadedUrl)
        println("Preferences: " + app.getSharedPreferences("teknomedia.ntm.ntmwrapper.preferences", 0).all)
    }
}

/** Lets the main looper run until the condition holds, for work that the app does off it. */
fun awaitMain(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}
