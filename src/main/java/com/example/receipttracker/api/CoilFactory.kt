package com.example.receipttracker.api

import android.content.Context
import coil.ImageLoader
import coil.annotation.ExperimentalCoilApi

/**
 * Keeps one Coil image loader for the app, built on first use on ApiClient's OkHttp client, so
 * ApiClient.init must have run before the first get.
 */
object CoilFactory {
    private var loader: ImageLoader? = null

    /** The shared loader; its requests go through ApiClient's client, so they carry the session token. */
    fun get(ctx: Context): ImageLoader =
        loader ?: ImageLoader.Builder(ctx.applicationContext).okHttpClient(ApiClient.http).build().also { loader = it }

    /** Drops the cached images, in memory and on disk, with the loader that holds them. */
    @OptIn(ExperimentalCoilApi::class)
    fun invalidate() {
        loader?.memoryCache?.clear()
        loader?.diskCache?.clear()
        // With the loader set to null, the next get builds a new one with empty caches.
        loader = null
    }
}
