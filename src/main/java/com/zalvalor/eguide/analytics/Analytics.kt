/* Stand-ins for the analytics and push services, not rebuilt: events are logged, push choices kept. */
package com.zalvalor.eguide.analytics

import android.app.Activity
import android.content.Context
import android.util.Log
import androidx.core.app.NotificationManagerCompat
import androidx.fragment.app.Fragment
import com.zalvalor.eguide.BaseActivity
import com.zalvalor.eguide.eguide.EGuideManager

/**
 * Gives null both when the activity is no BaseActivity and when it names no guide, by catching
 * NoSelectedEGuide, so callers such as onErrorResponse and trackEvent cannot throw for a missing
 * guide.
 */
fun Activity.getEGuideSlugOrNull(): String? = try {
    (this as? BaseActivity)?.getEGuideSlug()
} catch (e: EGuideManager.NoSelectedEGuide) {
    null
}

fun Activity.trackEvent(category: String, action: String, label: CharSequence? = null, extras: Map<String, String>? = null) {
    // Events only reach logcat under tag Analytics, prefixed with the slug or "null".
    Log.i("Analytics", "${getEGuideSlugOrNull()}: $category $action $label $extras")
}

/**
 * A fragment that is not attached has no activity, so its event is dropped.
 */
fun Fragment.trackEvent(category: String, action: String, label: CharSequence?, extras: Map<String, String>?) {
    activity?.trackEvent(category, action, label, extras)
}

class PushManager(private val context: Context) {
    private val prefs = context.getSharedPreferences("push", Context.MODE_PRIVATE)

    /**
     * Reports this app's system notification setting, not the per-guide choice stored below.
     */
    fun areNotificationAllowed() = NotificationManagerCompat.from(context).areNotificationsEnabled()

    fun configurePush(eGuideSlug: String, pushEnabled: Boolean) {
        // One boolean per slug in the "push" preferences.
        prefs.edit().putBoolean(eGuideSlug, pushEnabled).apply()
    }
}
