/*
 * Tracks guide state: EGuideManager remembers in preferences which guides are set up, EGuideLoader
 * fetches guide content and keeps recent ones in memory, a helper pins a launcher shortcut to a
 * guide's home, and EGuideDownloaderService refreshes one guide in the background. The service
 * drops the loader's cached entry before loading, so the load goes to the network and refills the
 * cache that screens read from.
 */
package com.zalvalor.eguide.eguide

import android.app.AlertDialog
import android.app.Service
import android.content.Context
import android.content.Intent
import android.util.LruCache
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.zalvalor.eguide.BaseActivity
import com.zalvalor.eguide.MegApplication
import com.zalvalor.eguide.R
import com.zalvalor.eguide.api.Backend
import com.zalvalor.eguide.api.models.EGuideContent
import com.zalvalor.eguide.api.requests.ApiRequest
import com.zalvalor.eguide.home.HomeActivity

class EGuideManager(context: Context, val backend: Backend) {
    /**
     * One boolean per slug; a slug never set reads as false.
     */
    private val prefs = context.getSharedPreferences("configured-eguides", Context.MODE_PRIVATE)

    fun isEGuideConfigured(eGuideSlug: String) = prefs.getBoolean(eGuideSlug, false)

    fun setEGuideConfigured(eGuideSlug: String) {
        prefs.edit().putBoolean(eGuideSlug, true).apply()
    }

    /**
     * Thrown by BaseActivity.getEGuideSlug when neither the intent nor the build names a guide.
     */
    class NoSelectedEGuide : Exception()
}

class EGuideLoader(private val backend: Backend, private val requestQueue: RequestQueue) {
    /**
     * Holds at most 20 guides, counted per entry, dropping the least recently used; public so
     * others can clear entries, as the download service does.
     */
    val eGuideCache = LruCache<String, EGuideContent>(20)

    fun loadEGuideAsync(eGuideSlug: String, errorListener: Response.ErrorListener?, callback: (EGuideContent, Boolean) -> Unit) {
        // A hit calls back at once on the caller's thread with true; a miss queues a GET and calls
        // back later on the main thread with false.
        eGuideCache[eGuideSlug]?.let { return callback(it, true) }
        requestQueue.add(ApiRequest(Request.Method.GET, "/api/eguides/$eGuideSlug/", backend, EGuideContent::class.java, {
            // Only successes are cached, so a failed load is retried by the next call; two calls
            // before the first reply each send a request.
            eGuideCache.put(eGuideSlug, it)
            callback(it, false)
        }, errorListener))
    }
}

/** Pins a launcher shortcut to the guide's home. */
fun Context.addEGuideLauncherShortcut(eGuide: EGuideContent, askForUserConfirmation: Boolean) {
    // The shortcut id is the slug; launcher shortcuts require an intent with an action, hence
    // ACTION_VIEW.
    val shortcut = ShortcutInfoCompat.Builder(this, eGuide.slug).setShortLabel(eGuide.name)
        .setIcon(IconCompat.createWithResource(this, R.drawable.ic_launcher))
        .setIntent(HomeActivity.createIntent(this, eGuide.slug).setAction(Intent.ACTION_VIEW)).build()
    // No callback intent is passed and the returned flag is ignored.
    val pin = { ShortcutManagerCompat.requestPinShortcut(this, shortcut, null) }
    // With confirmation, nothing is pinned unless the user presses OK; showing the dialog needs an
    // activity context.
    if (!askForUserConfirmation) pin() else AlertDialog.Builder(this).setTitle(eGuide.name).setMessage(R.string.add_homescreen_shortcut)
        .setPositiveButton(android.R.string.ok) { _, _ -> pin() }.show()
}

class EGuideDownloaderService : Service() {

    override fun onBind(intent: Intent?) = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The start intent must carry the slug extra; START_NOT_STICKY means the system does not
        // restart the service with a null intent.
        val eGuideSlug = intent!!.getStringExtra(BaseActivity.EXTRA_EGUIDE_SLUG)!!
        val loader = (application as MegApplication).eGuideLoader
        // Dropping the cached copy makes loadEGuideAsync fetch from the backend instead of
        // answering from memory.
        loader.eGuideCache.remove(eGuideSlug)
        // stopSelf(startId) stops only if no later start arrived, so an earlier load finishing
        // does not cut off a newer one.
        loader.loadEGuideAsync(eGuideSlug, Response.ErrorListener { stopSelf(startId) }) { _, _ -> stopSelf(startId) }
        return START_NOT_STICKY
    }

    companion object {
        fun createIntent(context: Context, eGuideSlug: String): Intent =
            Intent(context, EGuideDownloaderService::class.java).putExtra(BaseActivity.EXTRA_EGUIDE_SLUG, eGuideSlug)
    }
}
