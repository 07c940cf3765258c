/*
 * Stand-in for the analytics service, which is not rebuilt here: each event is written to the log
 * with its guide's slug.
 */
package com.zalvalor.eguide.analytics

import android.app.Activity
import android.util.Log
import androidx.fragment.app.Fragment
import com.zalvalor.eguide.BaseActivity
import com.zalvalor.eguide.eguide.EGuideManager

fun Activity.getEGuideSlugOrNull(): String? = try {
    (this as? BaseActivity)?.getEGuideSlug()
} catch (e: EGuideManager.NoSelectedEGuide) {
    null
}

fun Activity.trackEvent(category: String, action: String, label: CharSequence? = null, extras: Map<String, String>? = null) {
    Log.i("Analytics", "eguide=${getEGuideSlugOrNull()} category=$category action=$action label=$label extras=$extras")
}

fun Fragment.trackEvent(category: String, action: String, label: CharSequence? = null, extras: Map<String, String>? = null) {
    activity?.trackEvent(category, action, label, extras)
}
