package com.vallevio.retrofit

import android.os.Handler
import android.os.Looper
import com.google.gson.JsonObject
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.POST

interface ApiService {

    /**
     * Resolved relative to the base URL, which Retrofit requires to end in "/".
     */
    @POST("Addpoint_lastpointrequest_Api")
    fun Addpoint_lastpointrequest_Api(@Body body: JsonObject): Call<JsonObject>
}

/** The API server's base URL is the setting vallevio.api, by default the server on this machine. */
object RetrofitClient {

    /**
     * One service per base URL, so changing vallevio.api between tests yields a client for the new
     * host instead of reusing the old one.
     */
    private val services = HashMap<String, ApiService>()

    fun getService(): ApiService {
        // Read on every call, so a property set after startup still takes effect.
        val baseUrl = System.getProperty("vallevio.api", "http://localhost:8077/")
        return services.getOrPut(baseUrl) {
            Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                // Callbacks run on the main thread, as on a device
                .callbackExecutor { Handler(Looper.getMainLooper()).post(it) }
                .build()
                .create(ApiService::class.java)
        }
    }
}
