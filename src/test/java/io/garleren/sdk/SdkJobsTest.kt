/*
 * Robolectric tests of the SDK. They cover audience requests through GLAudienceManager against
 * StubServer, and the device facts that GLSystemInformation reports. Callback records whichever
 * GLEvent method fires, and getAudiences waits until one has. Other tests set Android state
 * through Robolectric shadows before calling the static GLSystemInformation methods: permissions,
 * connectivity, Build fields and secure settings.
 */
package io.garleren.sdk

import android.Manifest
import android.content.pm.PackageInfo
import android.location.Location
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.provider.Settings

import io.garleren.sdk.audience.GLAudienceManager
import io.garleren.sdk.engine.GLEvent
import io.garleren.sdk.utils.GLSharedPreferences
import io.garleren.sdk.utils.GLSystemInformation

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowNetworkInfo

import stubs.StubServer
import stubs.awaitMain

@RunWith(RobolectricTestRunner::class)
class SdkJobsTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun startServer() = StubServer.start()

    private class Callback : GLEvent {
        var tags: HashMap<String, ArrayList<String>>? = null
        // Each field stays null until its callback fires, and the error keeps only the status
        // code.
        var error: Int? = null
        override fun garlerenTagsUpdated(tags: HashMap<String, ArrayList<String>>) { this.tags = tags }
        override fun tagsUpdateError(statusCode: Int, statusMessage: String) { error = statusCode }
    }

    private fun getAudiences(apiToken: String, latitude: Double, longitude: Double): Callback {
        val location = Location("gps").apply { this.latitude = latitude; this.longitude = longitude }
        val callback = Callback()
        GLAudienceManager(apiToken, 60).getAudiences(app, location, callback, 2)
        // Waits for either outcome, so one helper serves both the success test and the error test.
        awaitMain { callback.tags != null || callback.error != null }
        return callback
    }

    @Test
    fun audienceTagsComeFromTheServerThenFromTheCache() {
        // The server receives the coordinates rounded to two decimals
        val tags = getAudiences("sdk-token", 59.334567, 18.071234).tags!!
        // The server builds this tag as "lat,lon" from the request body, so 59.334567 and
        // 18.071234 arrive as 59.33 and 18.07.
        assertEquals(listOf("59.33,18.07"), tags["location"])
        assertEquals(tags, GLSharedPreferences.getAudienceResponseMap(app))
        // The server sends its own scheme and host as serviceUrl, and that value ends up saved.
        assertEquals("https://api.garleren.io", GLSharedPreferences.getServiceURL(app))
        // Inside the cache window no request is made: the tags of the first place come back
        assertEquals(tags, getAudiences("sdk-token", 1.0, 2.0).tags)
    }

    @Test
    fun aRefusedRequestReachesTheErrorCallback() {
        // An empty token gets a 401 from the server, which arrives as the error code.
        assertEquals(401, getAudiences("", 59.3, 18.0).error)
    }

    @Test
    fun initSettingsTakesTheSavedIdElseTheTrackId() {
        GLSharedPreferences.saveAdvertId(app, "saved-id")
        GLSystemInformation.initSettings(app, null, true, true, true)
        // The saved id arrives through the main looper, while a track id that is passed in is set
        // at once, as the next assert shows without waiting.
        awaitMain { GLSystemInformation.advertId == "saved-id" }
        GLSystemInformation.initSettings(app, "track-id", true, true, true)
        assertEquals("track-id", GLSystemInformation.advertId)
    }

    @Test
    fun connectionTypeIsWifiThenMobileThenNoneAndNeedsThePermission() {
        val info: PackageInfo = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)
        // Declares ACCESS_NETWORK_STATE as requested and granted. getConnectionType depends on it,
        // and the last assert checks the case without it.
        info.requestedPermissions = arrayOf(Manifest.permission.ACCESS_NETWORK_STATE)
        info.requestedPermissionsFlags = intArrayOf(PackageInfo.REQUESTED_PERMISSION_GRANTED)
        val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        fun network(type: Int, state: NetworkInfo.State) = connectivity.setNetworkInfo(type,
            ShadowNetworkInfo.newInstance(null, type, 0, true, state))
        network(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.CONNECTED)
        network(ConnectivityManager.TYPE_MOBILE, NetworkInfo.State.CONNECTED)
        // With Wi-Fi and mobile both connected, Wi-Fi wins and gives 1.
        assertEquals(1, GLSystemInformation.getConnectionType(app))
        network(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.DISCONNECTED)
        // With Wi-Fi down and mobile up, the result is 2.
        assertEquals(2, GLSystemInformation.getConnectionType(app))
        network(ConnectivityManager.TYPE_MOBILE, NetworkInfo.State.DISCONNECTED)
        // With both networks down, the result is 0.
        assertEquals(0, GLSystemInformation.getConnectionType(app))
        info.requestedPermissions = arrayOf()
        // Without the declared permission the result is -1, whatever the network state.
        assertEquals(-1, GLSystemInformation.getConnectionType(app))
    }

    @Test
    fun forcedIpOnlyDeniesTheLocationPermission() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        assertTrue(GLSystemInformation.hasLocationPermission(app))
        GLSystemInformation.setHasForcedIpOnly(true)
        try {
            assertFalse(GLSystemInformation.hasLocationPermission(app))
        } finally {
            // The flag is static, so resetting it keeps it out of later tests.
            GLSystemInformation.setHasForcedIpOnly(false)
        }
    }

    @Test
    fun deviceNameNamesTheBrandOnceAndTheIdIsTheDevices() {
        // ANDROID_ID is written through Robolectric's settings, and getDeviceId returns it
        // unchanged.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "device-1")
        assertEquals("device-1", GLSystemInformation.getDeviceId(app))
        ShadowBuild.setManufacturer("Google")
        ShadowBuild.setModel("Google Pixel 8")
        // The model already starts with the manufacturer, so the name does not repeat it.
        assertEquals("Google Pixel 8", GLSystemInformation.getDeviceName())
        ShadowBuild.setManufacturer("samsung")
        ShadowBuild.setModel("SM-S921B")
        // Otherwise the manufacturer is capitalized and put in front: "samsung" with "SM-S921B"
        // gives "Samsung SM-S921B".
        assertEquals("Samsung SM-S921B", GLSystemInformation.getDeviceName())
    }
}
