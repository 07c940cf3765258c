/*
 * Small helpers: an email compose intent addressed through a mailto URI, and a one-shot view
 * animation loaded from resources.
 */
package com.zalvalor.eguide.utils

import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.animation.AnimationUtils

/**
 * Uri.fromParts encodes the address, so "@" becomes "%40", as LoginActivityTest expects.
 */
fun createEmailIntent(address: String?, subject: String?, body: String?): Intent =
    Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", address, null))
        .putExtra(Intent.EXTRA_SUBJECT, subject)
        .putExtra(Intent.EXTRA_TEXT, body)

fun playAnimation(view: View, animRes: Int) {
    view.startAnimation(AnimationUtils.loadAnimation(view.context, animRes))
}
