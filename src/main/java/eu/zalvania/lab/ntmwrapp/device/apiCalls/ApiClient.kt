/*
 * Declares the suspend HTTP endpoints for app settings, device registration, device token, login
 * and logout status, and push-read reporting. Each one returns a Retrofit Response, so callers
 * check isSuccessful and body themselves instead of catching HTTP errors.
 */
package eu.zalvania.lab.ntmwrapp.device.apiCalls

import com.google.gson.JsonObject

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path

interface ApiClient {
    /**
     * An absolute URL here overrides the adapter's base URL, so this request goes to another host.
     */
    @GET("https://iris-api.publisher.example/api/v1/iris/app/settings/android/www.newspaper.example/4.7.0")
    suspend fun getAppUrlFromIris(): Response<IrisObjectModel>

    @POST("api/v1/devices")
    suspend fun addNewDevice(@Body obj: JsonObject): Response<DeviceObjectModel>

    /**
     * The identifier fills the {identifier} path segment, and the JSON body is sent as the request
     * content.
     */
    @PUT("api/v1/devices/{identifier}")
    suspend fun updateDeviceToken(
        @Path("identifier") identifier: String,
        @Body obj: JsonObject
    ): Response<DeviceObjectModel>

    /**
     * The header value is sent exactly as passed; the caller adds the Bearer prefix.
     */
    @PUT("api/v1/devices/{identifier}/login")
    suspend fun updateUserLoginStatus(
        @Header("Authorization") userToken:String,
        @Path("identifier") identifier: String,
        @Body obj: JsonObject
    ): Response<DeviceObjectModel>

    @PUT("api/v1/devices/{identifier}/logout")
    suspend fun updateUserLogoutStatus(
        @Path("identifier") identifier: String,
        @Body obj: JsonObject
    ): Response<DeviceObjectModel>

    /**
     * Also absolute, so this call bypasses the base URL.
     */
    @POST("https://push-api.publisher.example/api/v1/message/read")
    suspend fun updatePushMessageClick(
        @Body obj: JsonObject
    ): Response<String>
}
