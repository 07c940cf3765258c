/*
 * Handles the login screen for an eGuide backend. On creation it fetches the eGuide for the
 * current slug to show its name, logo and an optional access-request email button; if no eGuide is
 * selected, that fetch is skipped and the form still works. Submitting checks that both fields are
 * filled and sends a LoginRequest. A successful response can still count as a failure when a slug
 * is selected and the user's eguideSlugs do not contain it. On success the account is stored, the
 * eGuide cache is cleared, a forwarded next intent or the home screen is started, and the activity
 * finishes with RESULT_OK. A 401 error shows the same invalid-credentials state as a rejected
 * login; other errors go to the base class.
 */
package com.zalvalor.eguide.login

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.android.volley.VolleyError
import com.zalvalor.eguide.BaseActivity
import com.zalvalor.eguide.R
import com.zalvalor.eguide.analytics.getEGuideSlugOrNull
import com.zalvalor.eguide.analytics.trackEvent
import com.zalvalor.eguide.api.models.EGuide
import com.zalvalor.eguide.api.models.LoginResponse
import com.zalvalor.eguide.api.requests.EGuideListRequest
import com.zalvalor.eguide.api.requests.LoginRequest
import com.zalvalor.eguide.api.setNetworkImage
import com.zalvalor.eguide.eguide.EGuideManager
import com.zalvalor.eguide.home.HomeActivity
import com.zalvalor.eguide.utils.createEmailIntent
import com.zalvalor.eguide.utils.playAnimation
import io.sentry.Sentry

class LoginActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        /*
         * Directly submit form when the keyboard's "Done" key is pressed
         */
        val editPassword: EditText = findViewById(R.id.editPassword)
        // Returning true only for Done consumes that action; any other editor action returns false
        // and keeps its default handling.
        editPassword.setOnEditorActionListener { _, id, _ ->
            if (id == EditorInfo.IME_ACTION_DONE) {
                onLoginClicked()
                true
            } else {
                false
            }
        }
        val btnLogin: Button = findViewById(R.id.btnLogin)
        btnLogin.setOnClickListener {
            // The button's visible text is sent as the event label.
            val text = (it as TextView).text
            this.trackEvent("ui_action", "button_click", text)
            onLoginClicked()
        }

        // Load EGuide
        try {
            // getEGuideSlug() may throw NoSelectedEGuide before the request is built; the catch
            // below swallows it, leaving the title and logo as the layout defines them. Only the
            // first matching guide is used, and an empty result changes nothing.
            sendRequest(EGuideListRequest(
                backend = getMegApplication().eGuideManager.backend,
                context = this,
                errorListener = this,
                params = mapOf("slug" to getEGuideSlug())
            ) {
                it.objects.firstOrNull()?.let { eGuide -> onEGuideLoaded(eGuide) }
            })
        } catch (e: EGuideManager.NoSelectedEGuide) {}
    }

    fun animateShake() {
        val form = findViewById<View>(R.id.loginLayout)
        playAnimation(form, R.anim.shake)
    }

    fun onEGuideLoaded(eGuide: EGuide) {
        title = eGuide.name
        // Load logo image
        eGuide.institution.logo?.let {
            val logoImage = findViewById<ImageView>(R.id.imgLogo)
            // The logo path is resolved against the backend's base URL, and the decoded image is
            // capped at the logo_max_width dimension.
            logoImage.setNetworkImage(
                getMegApplication().volley.imageLoader,
                getMegApplication().eGuideManager.backend.prependBaseUrl(it),
                this,
                maxWidth = resources.getDimension(R.dimen.logo_max_width).toInt()
            )
        }

        // Show access request button if request email is available and send email
        if (!eGuide.accessRequestEmailAddress.isNullOrBlank()){
            val button = findViewById<View>(R.id.btnRequestLogin)
            button.visibility = View.VISIBLE
            button.setOnClickListener {
                val emailIntent = createEmailIntent(
                    eGuide.accessRequestEmailAddress,
                    eGuide.accessRequestEmailSubject,
                    eGuide.accessRequestEmailBody
                )
                // Starting the intent can throw when no app handles it; the exception is reported
                // to Sentry and its message shown as a toast instead of crashing.
                try {
                    startActivity(emailIntent)
                } catch (e: Exception) {
                    Sentry.capture(e)
                    Toast.makeText(this, e.message, Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    fun onLoginClicked() {
        val editUsername = findViewById<EditText>(R.id.editUsername)
        val editPassword = findViewById<EditText>(R.id.editPassword)

        // Reset errors
        editUsername.error = null
        editPassword.error = null

        // The checks run in order, so with both fields empty only the username gets an error and
        // focus; the password is checked on the next attempt.
        when {
            editUsername.text.isEmpty() -> {
                editUsername.error = getString(R.string.username_prompt)
                editUsername.requestFocus()
                animateShake()
            }
            editPassword.text.isEmpty() -> {
                editPassword.error = getString(R.string.password_prompt)
                editPassword.requestFocus()
                animateShake()
            }
            else -> {
                login(editUsername.text.toString(), editPassword.text.toString())
            }
        }
    }

    fun login(username: String, password: String) {
        // The progress state is cleared again by onLoginFail or onErrorResponse; the success path
        // finishes the activity instead.
        setProgressVisible(true)

        /**
         * Login listener that either reports a failed login or completes the login, depending on whether the
         * user belongs to the selected eguide.
         */
        val loginListener: (LoginResponse) -> Unit = {
            val eGuideSlug = getEGuideSlugOrNull()
            if (eGuideSlug != null && !it.eguideSlugs.contains(eGuideSlug)) {
                // If EGUIDE_SLUG is set (e.g. single eguide) user has to be part of the selected eguide
                onLoginFail()
            } else {
                // Also reached when no slug is selected; then any authenticated user succeeds and
                // eGuideSlug is passed on as null.
                onLoginSuccessful(it, eGuideSlug)
            }
        }

        val request = LoginRequest(
            getMegApplication().eGuideManager.backend,
            username,
            password,
            loginListener,
            errorListener = this)
        sendRequest(request)
    }

    private fun onLoginFail() {
        setProgressVisible(false)
        animateShake()
        val editPassword = findViewById<TextView>(R.id.editPassword)
        editPassword.error = getText(R.string.invalid_username_password)
        editPassword.requestFocus()
    }

    private fun onLoginSuccessful(loginResponse: LoginResponse, eGuideSlug: String?) {
        // The login response is stored before the cache is cleared and before any next screen is
        // started.
        getMegApplication().accountManager.setUserLoggedIn(loginResponse)

        // Evict caches after successful login
        getMegApplication().eGuideLoader.eGuideCache.evictAll()

        // Toast
        Toast.makeText(this, getString(R.string.logged_in_success), Toast.LENGTH_LONG).show()
        // Track login event
        this.trackEvent("ui_action", "login", "Login")

        // Start intent if contained in extra
        if (this.intent.hasExtra(EXTRA_NEXT_INTENT)) {
            val nextIntent = intent.getParcelableExtra<Intent>(EXTRA_NEXT_INTENT)
            nextIntent?.categories?.remove(Intent.CATEGORY_LAUNCHER)
            startActivity(nextIntent)
        } else if (eGuideSlug != null) {
            // Start home activity for eGuide if no extra available
            startActivity(HomeActivity.createIntent(this, eGuideSlug))
        }

        // If there is neither a next intent nor a slug, no activity is started, and only this
        // result tells the caller that the login succeeded.
        setResult(Activity.RESULT_OK)
        finish()
    }

    /**
     * Progress is hidden for every error; only status 401 is shown as invalid credentials, so a
     * request that fails without a network response goes to the base handler.
     */
    override fun onErrorResponse(error: VolleyError) {
        setProgressVisible(false)

        // Unauthorized responses count as a failed login
        if (error.networkResponse?.statusCode == 401) {
            onLoginFail()
        } else {
            super.onErrorResponse(error)
        }
    }

    fun setProgressVisible(progressVisible: Boolean) {
        setProgressVisible(progressVisible, R.id.loginForm)
    }

    companion object {
        const val EXTRA_NEXT_INTENT = "next-intent"

        /**
         * Forwards only the slug, with no next intent.
         */
        fun createIntent(context: Context, eGuide: EGuide): Intent {
            return createIntent(context, eGuide.slug)
        }

        /**
         * Both extras are optional and added only when non-null, so createIntent(context) gives an
         * intent with no extras and, after login, only RESULT_OK is returned.
         */
        fun createIntent(context: Context, eGuideSlug: String? = null, next: Intent? = null): Intent {
            val intent = Intent(context, LoginActivity::class.java)
            eGuideSlug?.let { intent.putExtra(EXTRA_EGUIDE_SLUG, eGuideSlug) }
            next?.let { intent.putExtra(EXTRA_NEXT_INTENT, next) } // Start next intent after login
            return intent
        }
    }
}
