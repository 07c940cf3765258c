/*
 * Base for the app's screens: it sends Volley requests through the queue held by MegApplication,
 * resolves which guide the screen shows, swaps a progress view with a form, and can serve as the
 * error listener for requests. A subclass that passes itself as errorListener, as HomeActivity
 * does, gets a 401 handed to LoginActivity and any other failure shown as a toast.
 */
package com.zalvalor.eguide

import android.view.View
import android.widget.Toast
import androidx.core.view.isVisible
import androidx.fragment.app.FragmentActivity
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.zalvalor.eguide.analytics.getEGuideSlugOrNull
import com.zalvalor.eguide.eguide.EGuideManager
import com.zalvalor.eguide.login.LoginActivity

open class BaseActivity : FragmentActivity(), Response.ErrorListener {

    fun getMegApplication() = application as MegApplication

    fun sendRequest(request: Request<*>) {
        getMegApplication().volley.requestQueue.add(request)
    }

    /**
     * The intent extra wins over the build-time slug; with neither, NoSelectedEGuide is thrown, so
     * code that must run without a guide calls getEGuideSlugOrNull instead.
     */
    fun getEGuideSlug(): String =
        intent.getStringExtra(EXTRA_EGUIDE_SLUG) ?: BuildConfig.EGUIDE_SLUG ?: throw EGuideManager.NoSelectedEGuide()

    /**
     * The layout needs a view with id progress and one with formId; afterwards exactly one of the
     * two is visible.
     */
    fun setProgressVisible(progressVisible: Boolean, formId: Int) {
        findViewById<View>(R.id.progress).isVisible = progressVisible
        findViewById<View>(formId).isVisible = !progressVisible
    }

    /** A 401 hands this screen over to the login, which starts it again after. */
    override fun onErrorResponse(error: VolleyError) {
        if (error.networkResponse?.statusCode == 401) {
            // getEGuideSlugOrNull keeps a screen without a guide from throwing here, so it still
            // reaches the login.
            startActivity(LoginActivity.createIntent(this, getEGuideSlugOrNull(), intent))
            finish()
        } else {
            // Every other failure, including one with no network response at all, ends in this
            // toast.
            Toast.makeText(this, R.string.request_failed, Toast.LENGTH_LONG).show()
        }
    }

    companion object {
        const val EXTRA_EGUIDE_SLUG = "eguide-slug"
    }
}
