/*
 * Builds, once per process, the OkHttp client and the Retrofit service that every screen uses,
 * with the server address read from the app's string resources. init must run before service, http
 * or imageUrl is used. Later calls only refresh the stored application context.
 */
package com.example.receipttracker.api

import android.content.Context
import com.example.receipttracker.R
import com.example.receipttracker.util.SessionManager
import com.google.gson.GsonBuilder
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiClient {
    private lateinit var appContext: Context
    private lateinit var baseUrl: String
    /** Sends the stored session token with every call; CoilFactory's images go through it too. */
    lateinit var http: OkHttpClient
    lateinit var service: ApiService

    fun init(ctx: Context) {
        appContext = ctx.applicationContext
        if (::service.isInitialized) return
        baseUrl = ctx.getString(R.string.api_base_url)
        http = OkHttpClient.Builder().addInterceptor { chain ->
            val request = chain.request().newBuilder()
            // The token is read for each request, so a login or logout takes effect without
            // rebuilding the client; with no token, the header is left off.
            SessionManager.getToken(appContext)?.let { request.header("Authorization", "Bearer $it") }
            chain.proceed(request.build())
        }.build()
        // Nulls are sent, so a field cleared in a form is cleared on the server.
        service = Retrofit.Builder().baseUrl(baseUrl).client(http)
            .addConverterFactory(GsonConverterFactory.create(GsonBuilder().serializeNulls().create()))
            .build().create(ApiService::class.java)
    }

    /**
     * For id 7, this gives the base URL followed by receipts/7/image; fetching it through http
     * sends the token.
     */
    fun imageUrl(id: Long) = "${baseUrl}receipts/$id/image"
}
