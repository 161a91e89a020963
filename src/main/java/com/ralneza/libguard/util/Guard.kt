/*
 * Holds the guard library's shared state: the application context, the Retrofit client for the
 * server's two POST endpoints, and the device id and preferences read through that context.
 * initGuard must run first; the lateinit appContext and mApi throw until it has.
 */
package com.ralneza.libguard.util

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.provider.Settings
import com.ralneza.libguard.data.FinishTaskData
import com.ralneza.libguard.data.GuardResponse
import com.ralneza.libguard.data.ServerAppData
import okhttp3.RequestBody
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.POST

/** The guard server's API. */
interface GuardApi {
    @POST("allowAppList")
    suspend fun allowAppList(@Body params: RequestBody): GuardResponse<ServerAppData>

    @POST("finishTask")
    suspend fun finishTask(@Body params: RequestBody): GuardResponse<FinishTaskData>
}

internal lateinit var appContext: Context

lateinit var mApi: GuardApi

var mLastEventPollingTime = 0L

/** The device id: the phone's ANDROID_ID. */
val uuid: String
    /**
     * The getter re-reads ANDROID_ID on every access and gives "" when the setting is absent.
     */
    @SuppressLint("HardwareIds")
    get() = Settings.Secure.getString(appContext.contentResolver, Settings.Secure.ANDROID_ID) ?: ""

/**
 * Fetches the "guard" preferences on every access; the other guard helpers write through it.
 */
internal val guardSp: SharedPreferences
    get() = appContext.getSharedPreferences("guard", Context.MODE_PRIVATE)

/**
 * The host hands its context to the library. The guard server's base URL is the JVM setting
 * "guard.baseUrl".
 */
fun initGuard(context: Context) {
    appContext = context.applicationContext
    // Retrofit needs the base URL to end in "/", or build throws.
    mApi = Retrofit.Builder()
        .baseUrl(System.getProperty("guard.baseUrl", "http://localhost:8080/"))
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(GuardApi::class.java)
}
