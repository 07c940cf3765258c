package com.zalvalor.eguide.eguide

import android.util.LruCache
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.zalvalor.eguide.api.Backend
import com.zalvalor.eguide.api.models.EGuideContent
import com.zalvalor.eguide.api.requests.ApiRequest

/** Loads a guide's content from the backend and keeps it in eGuideCache; the callback is told if it came from there. */
class EGuideLoader(private val backend: Backend, private val requestQueue: RequestQueue) {
    val eGuideCache = LruCache<String, EGuideContent>(20)

    fun loadEGuideAsync(eGuideSlug: String, errorListener: Response.ErrorListener?, callback: (EGuideContent, Boolean) -> Unit) {
        eGuideCache[eGuideSlug]?.let { return callback(it, true) }
        val url = backend.prependBaseUrl("/api/eguides/$eGuideSlug/")
        requestQueue.add(ApiRequest(Request.Method.GET, url, backend, EGuideContent::class.java, {
            eGuideCache.put(eGuideSlug, it)
            callback(it, false)
        }, errorListener))
    }
}
