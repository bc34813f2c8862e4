/*
 * Sends a push token to the CRM on an IO coroutine and stores the device record that comes back.
 * With no identifier stored, the token registers a new device. With one stored, it updates that
 * device, so later tokens keep the same identifier. On success ApiBaseClass writes identifier and
 * userID to preferences, while an error answer or an exception is only logged.
 */
package eu.zalvania.lab.ntmwrapp.device

import android.content.SharedPreferences
import android.util.Log

import com.google.gson.JsonObject

import eu.zalvania.lab.ntmwrapp.device.apiCalls.ApiAdapter
import eu.zalvania.lab.ntmwrapp.device.apiCalls.ApiBaseClass

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 *  Registers the device in crm, or updates its push token once it is registered
 * */
class TokenUpdater {
    private val logTag = "TokenUpdater"

    /**
     * Returns at once, so the caller can neither wait for the outcome nor learn it.
     */
    fun updateToken(sharedPreferences: SharedPreferences, token: String) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val identifier = sharedPreferences.getString("identifier", null)
                val jsonObject = JsonObject()
                jsonObject.addProperty("token", token)
                val response = if (identifier == null) {
                    ApiAdapter.apiClient.addNewDevice(jsonObject)
                } else {
                    ApiAdapter.apiClient.updateDeviceToken(identifier, jsonObject)
                }
                // An error status or an empty body leaves the preferences as they were.
                if (response.isSuccessful && response.body() != null) {
                    val objectModel = response.body()!!
                    Log.d(logTag, "Updated token to crm $objectModel")
                    //save response data in shared prefs
                    ApiBaseClass(sharedPreferences).saveDataInSharedPreferences(objectModel)
                } else {
                    Log.d(logTag, "Error in token update response" + response.message())
                }
            } catch (e: Exception) {
                Log.d(logTag, "Error in token update call" + e.message.toString())
            }
        }
    }
}
