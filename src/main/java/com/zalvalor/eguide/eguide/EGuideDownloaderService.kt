package com.zalvalor.eguide.eguide

import android.app.Service
import android.content.Context
import android.content.Intent
import com.android.volley.Response
import com.zalvalor.eguide.MegApplication

/** Downloads a guide's content anew through the loader, then stops itself. */
class EGuideDownloaderService : Service() {

    override fun onBind(intent: Intent?) = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val eGuideSlug = intent!!.getStringExtra(EXTRA_EGUIDE_SLUG)!!
        val loader = (application as MegApplication).eGuideLoader
        loader.eGuideCache.remove(eGuideSlug)
        loader.loadEGuideAsync(eGuideSlug, Response.ErrorListener { stopSelf(startId) }) { _, _ -> stopSelf(startId) }
        return START_NOT_STICKY
    }

    companion object {
        private const val EXTRA_EGUIDE_SLUG = "eguide-slug"

        fun createIntent(context: Context, eGuideSlug: String): Intent =
            Intent(context, EGuideDownloaderService::class.java).putExtra(EXTRA_EGUIDE_SLUG, eGuideSlug)
    }
}
