package com.zalvalor.eguide.eguide

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat
import com.zalvalor.eguide.R
import com.zalvalor.eguide.api.Backend
import com.zalvalor.eguide.api.models.EGuideContent
import com.zalvalor.eguide.home.HomeActivity

/** Holds the backend, and which guides the user has set up through the intro dialog. */
class EGuideManager(context: Context, val backend: Backend) {
    private val prefs = context.getSharedPreferences("configured-eguides", Context.MODE_PRIVATE)

    fun isEGuideConfigured(eGuideSlug: String) = prefs.getBoolean(eGuideSlug, false)

    fun setEGuideConfigured(eGuideSlug: String) {
        prefs.edit().putBoolean(eGuideSlug, true).apply()
    }

    class NoSelectedEGuide : Exception("No eGuide selected")
}

/** Pins a launcher shortcut that opens the guide's home, after asking the user when askForUserConfirmation. */
fun Context.addEGuideLauncherShortcut(eGuide: EGuideContent, askForUserConfirmation: Boolean = true) {
    val shortcut = ShortcutInfoCompat.Builder(this, eGuide.slug)
        .setShortLabel(eGuide.name)
        .setIcon(IconCompat.createWithResource(this, R.drawable.ic_launcher))
        .setIntent(HomeActivity.createIntent(this, eGuide.slug).setAction(Intent.ACTION_VIEW))
        .build()
    if (askForUserConfirmation) {
        AlertDialog.Builder(this)
            .setMessage(getString(R.string.add_shortcut_question, eGuide.name))
            .setPositiveButton(android.R.string.ok) { _, _ -> ShortcutManagerCompat.requestPinShortcut(this, shortcut, null) }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    } else {
        ShortcutManagerCompat.requestPinShortcut(this, shortcut, null)
    }
}
