/*
 * Shows the app's site in a full-screen WebView and ties the page's logins to the device record
 * kept in preferences. onCreate sets up the WebView with JavaScript and an "Android" interface. On
 * an IO coroutine it then asks getAppUrlFromIris for the site URL, saves it as baseUrl, loads the
 * intent's url or that baseUrl on the UI thread and, for an intent with a messageID, reports the
 * read. UserStatusInterface lets the page's script start login and logout updates through
 * UserStatusUpdater.
 */
package eu.zalvania.lab.ntmwrapp.activities

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient

import com.google.gson.JsonObject

import eu.zalvania.lab.ntmwrapp.device.UserStatusUpdater
import eu.zalvania.lab.ntmwrapp.device.apiCalls.ApiAdapter
import eu.zalvania.lab.ntmwrapp.device.userLoggedIn
import eu.zalvania.lab.ntmwrapp.device.userLoggedOut

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MainActivity : Activity() {
    private val logTag = "MainActivity"
    lateinit var webView: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The same preferences file that PushMessageService reads.
        val sharedPreferences = getSharedPreferences(
            "teknomedia.ntm.ntmwrapper.preferences",
            Context.MODE_PRIVATE
        )
        webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        // A plain WebViewClient keeps link navigation inside this WebView instead of passing the
        // URLs to another app.
        webView.webViewClient = WebViewClient()
        webView.addJavascriptInterface(UserStatusInterface(sharedPreferences), "Android")
        setContentView(webView)

        CoroutineScope(Dispatchers.IO).launch {
            try {
                val response = ApiAdapter.apiClient.getAppUrlFromIris()
                if (response.isSuccessful && response.body() != null) {
                    // createAbsoluteUrl reads baseUrl
                    sharedPreferences.edit().putString("baseUrl", response.body()!!.appUrl).apply()
                } else {
                    Log.d(logTag, "Error in iris response" + response.message())
                }
            } catch (e: Exception) {
                Log.d(logTag, "Error in iris call" + e.message.toString())
            }
            // A notification's url comes first. Otherwise it takes the baseUrl just saved, or the
            // one from an earlier run if the call failed, or the default when none was ever saved.
            val url = intent.getStringExtra("url") ?: sharedPreferences.getString("baseUrl", "")!!
            // WebView calls must run on the UI thread that created it, not on this IO coroutine.
            runOnUiThread { webView.loadUrl(url) }

            // Opened from a notification: report the read
            val messageID = intent.getStringExtra("messageID") ?: return@launch
            try {
                val jsonObject = JsonObject()
                jsonObject.addProperty("messageID", messageID)
                jsonObject.addProperty("identifier", sharedPreferences.getString("identifier", ""))
                val response = ApiAdapter.apiClient.updatePushMessageClick(jsonObject)
                Log.d(logTag, "Updated push message click " + response.code())
            } catch (e: Exception) {
                Log.d(logTag, "Error in push message click call" + e.message.toString())
            }
        }
    }

    /**
     *  The page tells the app of the reader's login and logout through this interface
     * */
    class UserStatusInterface(private val sharedPreferences: SharedPreferences) {
        @JavascriptInterface
        fun userLoggedIn(userToken: String) {
            // JavaScript calls arrive on a WebView thread and return to the page at once, while
            // the update runs afterwards on IO.
            CoroutineScope(Dispatchers.IO).launch { UserStatusUpdater().userLoggedIn(sharedPreferences, userToken) }
        }

        @JavascriptInterface
        fun userLoggedOut() {
            CoroutineScope(Dispatchers.IO).launch { UserStatusUpdater().userLoggedOut(sharedPreferences) }
        }
    }
}
