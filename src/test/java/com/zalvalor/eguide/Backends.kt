package com.zalvalor.eguide

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.StubBackend

private val backend by lazy {
    StubBackend(Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.backend_url)).port)
}

/** Starts an activity of the app, the backend stand-in (once) before it, where the backend_url setting points. */
fun <T : Activity> launch(type: Class<T>, intent: Intent): T {
    backend
    return Robolectric.buildActivity(type, intent).setup().get()
}

/** Runs the main looper until the app's requests have answered so that condition holds. */
fun waitFor(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "Timed out" }
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idle()
    }
}
