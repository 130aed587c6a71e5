package com.prirevo.music.data

import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray

/**
 * Shared HTTP helpers. A bad address, a network failure or a non-2xx answer gives null, never a
 * throw, so an unreachable source only drops out of the race.
 */
object Http {
    val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    /** Same client without following redirects, to read the Location chain by hand. */
    private val noRedirect: OkHttpClient by lazy { client.newBuilder().followRedirects(false).followSslRedirects(false).build() }

    @Throws(UnsupportedEncodingException::class)
    fun encode(s: String): String = URLEncoder.encode(s, "UTF-8")

    private fun request(url: String): Request? = runCatching { Request.Builder().url(url).build() }.getOrNull()

    fun get(url: String): String? {
        val req = request(url) ?: return null
        return runCatching {
            client.newCall(req).execute().use { if (it.isSuccessful) it.body?.string() else null }
        }.getOrNull()
    }

    fun getJsonArray(url: String): JSONArray? {
        val body = get(url) ?: return null
        return runCatching { JSONArray(body) }.getOrNull()
    }

    /** Follows up to 8 redirects and returns the final http(s) address, or null. */
    fun resolveRedirect(url: String): String? {
        var current = url
        repeat(8) {
            val req = request(current) ?: return null
            val resp = runCatching { noRedirect.newCall(req).execute() }.getOrNull() ?: return null
            resp.use {
                if (it.isRedirect) {
                    current = it.header("Location")?.let { loc -> req.url.resolve(loc)?.toString() } ?: return null
                } else {
                    return if (it.isSuccessful && current.startsWith("http")) current else null
                }
            }
        }
        return null
    }
}
