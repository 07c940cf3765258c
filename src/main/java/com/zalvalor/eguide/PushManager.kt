/*
 * Stand-in for the push service, which is not rebuilt here: it only records each guide's choice.
 */
package com.zalvalor.eguide

import android.content.Context
import androidx.core.app.NotificationManagerCompat

class PushManager(private val context: Context) {
    private val prefs = context.getSharedPreferences("push", Context.MODE_PRIVATE)

    fun areNotificationAllowed() = NotificationManagerCompat.from(context).areNotificationsEnabled()

    fun configurePush(eGuideSlug: String, pushEnabled: Boolean) {
        prefs.edit().putBoolean(eGuideSlug, pushEnabled).apply()
    }
}
