/*
 * Builds the single ApiClient instance lazily with the object, using a default OkHttpClient and
 * Gson conversion. Relative endpoint paths resolve against the base URL.
 */
package eu.zalvania.lab.ntmwrapp.device.apiCalls

import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiAdapter {
    val apiClient: ApiClient = Retrofit.Builder()
        .baseUrl("https://crm-api.publisher.example/")
        .client(OkHttpClient())
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(ApiClient::class.java)
}
