/*
 * Reports the device's login and logout to the CRM service. Each extension function reads the
 * stored device identifier from the given SharedPreferences and builds a JSON body. It sends the
 * body through the shared ApiAdapter client. A successful response that has a body is passed to
 * ApiBaseClass, which saves it back into the same preferences. Any exception thrown inside is
 * caught and only logged, so the caller gets no result and no error.
 */
package eu.zalvania.lab.ntmwrapp.device

import android.content.SharedPreferences
import android.util.Log

import com.google.gson.JsonObject

import eu.zalvania.lab.ntmwrapp.device.apiCalls.ApiAdapter
import eu.zalvania.lab.ntmwrapp.device.apiCalls.ApiBaseClass

/**
 * Holds the log tag that the login and logout extension functions below use.
 */
class UserStatusUpdater {
    val logTag = "UserStatusUpdater"
}

/**
 *  Updates the user login status in crm (user is anonymous or user is logged in)
 * */
//User login status update
suspend fun UserStatusUpdater.userLoggedIn(sharedPreferences: SharedPreferences,userToken:String){

    try {
        // Value for the Authorization header of the login endpoint; the raw token gets the Bearer
        // prefix here.
        val bearerString="Bearer $userToken"
        val identifier=sharedPreferences.getString("identifier","")
        val jsonObject = JsonObject()
        jsonObject.addProperty("identifier",identifier)
        // getString with a default only yields null when null was stored, so a missing key still
        // reaches the request with the default value.
        if (identifier == null) return
        val response= ApiAdapter.apiClient.updateUserLoginStatus(
                bearerString,
                identifier,jsonObject
            )
        // The data is saved only when the status is successful and the body was parsed to a
        // non-null model.
        if(response.isSuccessful && response.body() !=null){
            val objectModel = response.body()!!
            Log.d(logTag, "Updated user login to crm $objectModel")
            //save response data in shared prefs
            ApiBaseClass(sharedPreferences).saveDataInSharedPreferences(objectModel)
        }else{
            Log.d(logTag, "Error in user login response"+ response.message())
        }
    }catch (e:Exception){
        Log.d(logTag, "Error in user login call"+ e.message.toString())
    }
}
//userLoggedOut
suspend fun UserStatusUpdater.userLoggedOut(sharedPreferences: SharedPreferences){

    try {
        val identifier=sharedPreferences.getString("identifier","")
        // Defaults to 0 when no userID has been stored.
        val userID = sharedPreferences.getInt("userID",0)
        val jsonObject = JsonObject()
        jsonObject.addProperty("identifier",identifier)
        jsonObject.addProperty("userID",userID)
        if (identifier == null) return
        // Unlike login, logout sends no Authorization header and puts the userID in the body.
        val response= ApiAdapter.apiClient.updateUserLogoutStatus(
                    identifier,jsonObject
                )
        if(response.isSuccessful && response.body() !=null){
            val objectModel = response.body()!!
            Log.d(logTag, "Updated user logout to crm $objectModel")
            //save response data in shared prefs
            ApiBaseClass(sharedPreferences).saveDataInSharedPreferences(objectModel)
        }else{
            Log.d(logTag, "Error in user logout response"+ response.message())
        }
    }catch (e:Exception){
        Log.d(logTag, "Error in user logout call"+ e.message.toString())
    }
}
