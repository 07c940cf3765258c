/*
 * Holds the app-wide objects, each built lazily on first access: the token store, push settings,
 * the guide manager with its Backend, a Volley queue with an image loader, and the guide loader.
 * eGuideLoader reuses the manager's Backend and the queue's RequestQueue, so touching it builds
 * those as well.
 */
package com.zalvalor.eguide

import android.app.Application
import android.content.Context
import com.android.volley.toolbox.ImageLoader
import com.android.volley.toolbox.Volley
import com.zalvalor.eguide.analytics.PushManager
import com.zalvalor.eguide.api.Backend
import com.zalvalor.eguide.api.models.LoginResponse
import com.zalvalor.eguide.eguide.EGuideLoader
import com.zalvalor.eguide.eguide.EGuideManager
import com.zalvalor.eguide.utils.LruImageCache

class MegApplication : Application() {
    val accountManager by lazy { AccountManager(this) }
    val pushManager by lazy { PushManager(this) }
    val eGuideManager by lazy { EGuideManager(this, Backend(getString(R.string.backend_url), accountManager)) }
    val volley by lazy { VolleyQueue(this) }
    val eGuideLoader by lazy { EGuideLoader(eGuideManager.backend, volley.requestQueue) }
}

class VolleyQueue(context: Context) {
    val requestQueue = Volley.newRequestQueue(context)
    val imageLoader = ImageLoader(requestQueue, LruImageCache())
}

class AccountManager(context: Context) {
    private val prefs = context.getSharedPreferences("account", Context.MODE_PRIVATE)

    /**
     * A getter, so each read sees the latest stored value; it is null until setUserLoggedIn runs,
     * and ApiRequest sends it as the Authorization header.
     */
    val token get() = prefs.getString("token", null)

    fun setUserLoggedIn(loginResponse: LoginResponse) {
        // Only the token is kept; the response's guide slugs are not stored here.
        prefs.edit().putString("token", loginResponse.token).apply()
    }
}
