/*
 * Robolectric tests for login, home and the intro dialog, run against a StubBackend HTTP server on
 * the port of the backend_url resource, plus StartApp, which renders the first screen to
 * target/screen.png. Requests really go over loopback on Volley's threads, so waitFor alternates
 * real sleeps with idling the main looper until replies are delivered. Preferences and the loader
 * cache belong to the application of the current test.
 */
package com.zalvalor.eguide

import android.app.*
import android.content.Intent
import android.content.pm.ShortcutManager
import android.graphics.*
import android.net.Uri
import android.os.Looper
import android.view.*
import android.view.inputmethod.EditorInfo
import android.widget.*
import androidx.core.view.*
import com.android.volley.VolleyError
import com.zalvalor.eguide.api.models.EGuideContent
import com.zalvalor.eguide.eguide.EGuideDownloaderService
import com.zalvalor.eguide.home.*
import com.zalvalor.eguide.login.LoginActivity
import com.zalvalor.eguide.utils.LruImageCache
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast.getTextOfLatestToast
import stubs.StubBackend
import java.io.File
import java.time.Duration

/**
 * Lazy, so the server starts once, on the first launch; only the port of backend_url is used, the
 * host is always loopback.
 */
private val backend by lazy { StubBackend(Uri.parse(app.getString(R.string.backend_url)).port) }

/**
 * A getter, so each use returns the application of the test now running.
 */
private val app get() = RuntimeEnvironment.getApplication() as MegApplication

/** Starts an activity, and once the backend stand-in. */
fun <T : Activity> launch(type: Class<T>, intent: Intent): T {
    // Touching the lazy property starts the server before the activity sends its first request.
    backend
    // setup() drives the activity through create, start and resume, so onCreate's requests are
    // queued on return.
    return Robolectric.buildActivity(type, intent).setup().get()
}

/** Idles the main looper until condition holds. */
fun waitFor(condition: () -> Boolean) {
    // Up to 1000 rounds of 10 ms real sleep plus 10 ms of looper time, about 10 seconds, before
    // failing; the sleep lets network threads finish, the idling delivers their results.
    repeat(1000) {
        if (condition()) return
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
    }
    fail("Timed out")
}

private fun home(slug: String, intent: Intent = HomeActivity.createIntent(app, slug)) = launch(HomeActivity::class.java, intent)

private val HomeActivity.intro get() = supportFragmentManager.findFragmentByTag(IntroDialogFragment.TAG) as IntroDialogFragment?

private fun View.text(id: Int) = findViewById<TextView>(id)

private fun Activity.text(id: Int) = findViewById<TextView>(id)

/**
 * isShown also requires every ancestor to be visible.
 */
private fun Activity.shown(id: Int) = findViewById<View>(id).isShown

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    /**
     * A null slug gives a login screen with no guide.
     */
    private fun open(slug: String?) = launch(LoginActivity::class.java, LoginActivity.createIntent(app, slug))

    private fun Activity.submit(username: String, password: String) {
        text(R.id.editUsername).text = username
        text(R.id.editPassword).text = password
        text(R.id.btnLogin).performClick()
    }

    @Test
    fun brandsTheScreenWithTheGuide() {
        val activity = open("city-library")
        val logo = activity.findViewById<ImageView>(R.id.imgLogo)
        // The placeholder drawable is the layout's; a change proves the logo was fetched.
        val placeholder = logo.drawable
        waitFor { logo.drawable != placeholder }
        assertEquals("City Library", activity.title)
        // Without a guide the title stays "eGuide".
        assertEquals("eGuide", open(null).title)
    }

    @Test
    fun requestAccessMailsTheGuideOrShowsTheError() {
        val button = open("city-library").text(R.id.btnRequestLogin)
        waitFor { button.isShown }
        button.performClick()
        assertEquals("mailto:access%40city-library.example", shadowOf(app).nextStartedActivity.dataString)
        // checkActivities(true) makes startActivity throw when nothing resolves the intent, so the
        // second click takes the failure path.
        shadowOf(app).checkActivities(true)
        button.performClick()
        assertEquals(Intent.ACTION_SENDTO, getTextOfLatestToast())
    }

    @Test
    fun emptyFieldsArePromptedAndDoneSubmits() {
        val activity = open(null)
        // Each empty field gets an error and an animation on the form, and no request starts.
        activity.submit("", "secret")
        assertEquals("Enter your username", activity.text(R.id.editUsername).error)
        activity.submit("anna", "")
        assertEquals("Enter your password", activity.text(R.id.editPassword).error)
        assertNotNull(activity.findViewById<View>(R.id.loginLayout).animation)
        assertFalse(activity.shown(R.id.progress))
        // IME_ACTION_DONE submits like the button, shown by the progress view appearing.
        activity.text(R.id.editPassword).apply { text = "secret" }.onEditorAction(EditorInfo.IME_ACTION_DONE)
        assertTrue(activity.shown(R.id.progress))
    }

    @Test
    fun loginRefusesOthersThenStoresTheUserAndOpensTheGuide() {
        // A cached guide seeded beforehand lets the test check that a successful login empties the
        // cache.
        app.eGuideLoader.eGuideCache.put("old", EGuideContent("old", "Old", true))
        val activity = open("city-library")
        // Both cases must give the same error, so the screen does not tell a bad password from a
        // user without this guide.
        for (password in listOf("wrong", "secret")) { // anna is no user of this guide
            activity.submit("anna", password)
            waitFor { activity.text(R.id.editPassword).error == "Invalid username or password" }
            assertFalse(activity.shown(R.id.progress))
        }
        activity.submit("ben", "reader")
        waitFor { activity.isFinishing }
        assertEquals(0, app.eGuideLoader.eGuideCache.size())
        assertEquals("Logged in", getTextOfLatestToast())
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // Compared via toUri because Intent has no value equality.
        assertEquals(HomeActivity.createIntent(app, "city-library").toUri(0), shadowOf(app).nextStartedActivity.toUri(0))
        // No network response, so this checks the non-401 branch of onErrorResponse.
        activity.onErrorResponse(VolleyError())
        assertEquals("Request failed", getTextOfLatestToast())
    }

    @Test
    fun guideThatNeedsLoginOpensAfterLogin() {
        // The launcher category is added to check that login leaves it out of the intent it starts
        // again.
        val home = home("staff-handbook", HomeActivity.createIntent(app, "staff-handbook").addCategory(Intent.CATEGORY_LAUNCHER))
        // The guide needs login and no token is stored, so the load gets a 401 and home finishes.
        waitFor { home.isFinishing }
        val login = launch(LoginActivity::class.java, shadowOf(app).nextStartedActivity)
        waitFor { login.title == "Staff Handbook" }
        assertFalse(login.shown(R.id.btnRequestLogin))
        login.submit("anna", "secret")
        waitFor { login.isFinishing }
        val next = shadowOf(app).nextStartedActivity
        assertFalse(next.hasCategory(Intent.CATEGORY_LAUNCHER))
        // Relaunching with the intent login started shows the guide now that a token is stored.
        val again = home("staff-handbook", next)
        waitFor { again.title == "Staff Handbook" }
    }

    @Test
    fun imageCacheWeighsBitmapsInBytes() {
        val cache = LruImageCache()
        // Max size is 30% of the heap limit, clamped to the Int range first; size counts bytes, so
        // 100 × 50 pixels × 4 bytes = 20000.
        assertEquals((minOf(Runtime.getRuntime().maxMemory(), Int.MAX_VALUE.toLong()) * 0.3f).toInt(), cache.cache.maxSize())
        cache.putBitmap("logo", Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888))
        assertEquals(20_000, cache.cache.size())
    }
}

@RunWith(RobolectricTestRunner::class)
class HomeActivityTest {
    private val shortcuts = app.getSystemService(ShortcutManager::class.java)
    /**
     * Mode 0 is MODE_PRIVATE, the same "push" file PushManager writes.
     */
    private val pushChoices = app.getSharedPreferences("push", 0)

    /**
     * Waits for the title, since the intro is only offered after the guide has loaded.
     */
    private fun intro(): IntroDialogFragment? = home("city-library").also { waitFor { it.title == "City Library" } }.intro

    private fun View.box(id: Int) = findViewById<CheckBox>(id)

    @Test
    fun firstUseShowsTheIntroDialogUntilConfigured() {
        val intro = intro()!!
        assertEquals("City Library", intro.requireView().text(R.id.tvInstitutionName).text)
        assertTrue(intro.requireView().text(R.id.btnContinue).isEnabled)
        // Back leaves the intro showing, so it is closed only through Continue.
        intro.requireDialog().onBackPressed()
        assertTrue(intro.requireDialog().isShowing)
        app.eGuideManager.setEGuideConfigured("city-library")
        assertNull(intro())
    }

    @Test
    fun boxesFollowTheBuildTheLauncherAndTheGuide() {
        val intro = intro()!!
        // Inflates and fills a fresh view each time, so each box rule is checked without reopening
        // home.
        fun setup(pushEnabled: Boolean = true) = intro.onCreateView(intro.layoutInflater, null, null)!!
            .also { intro.setupView(it, EGuideContent("city-library", "City Library", pushEnabled)) }
        // Without pin support the shortcut box stays visible but unchecked and disabled.
        shadowOf(shortcuts).setIsRequestPinShortcutSupported(false)
        val noPin = setup().box(R.id.checkHomescreenShortcut)
        assertTrue(noPin.isVisible && !noPin.isChecked && !noPin.isEnabled)
        // A single-guide build hides the shortcut box; reset to null so later checks see a normal
        // build.
        BuildConfig.EGUIDE_SLUG = "city-library"
        assertFalse(setup().box(R.id.checkHomescreenShortcut).isVisible)
        BuildConfig.EGUIDE_SLUG = null
        val pushOff = setup(pushEnabled = false).box(R.id.checkPushNotifications)
        assertFalse(pushOff.isVisible || pushOff.isChecked)
        // With system notifications off, the push box is hidden too.
        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        val unchecked = setup()
        assertFalse(unchecked.box(R.id.checkPushNotifications).isVisible)

        // Shortcut unsupported, push hidden and download unchecked: Continue pins nothing, stores
        // false for push (the default read is true) and starts no service.
        unchecked.box(R.id.checkDownloadContent).isChecked = false
        unchecked.text(R.id.btnContinue).performClick()
        assertTrue(shortcuts.pinnedShortcuts.isEmpty())
        assertFalse(pushChoices.getBoolean("city-library", true))
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun continueAppliesTheBoxes() {
        val intro = intro()!!
        // With defaults, Continue pins the home shortcut, stores push as true, marks the guide
        // configured and starts the download service.
        intro.requireView().text(R.id.btnContinue).performClick()
        val shortcut = HomeActivity.createIntent(app, "city-library").setAction(Intent.ACTION_VIEW)
        assertEquals(shortcut.toUri(0), shortcuts.pinnedShortcuts.single().intent!!.toUri(0))
        assertTrue(pushChoices.getBoolean("city-library", false))
        assertTrue(app.eGuideManager.isEGuideConfigured("city-library"))
        waitFor { !intro.isAdded }
        val download = shadowOf(app).nextStartedService
        // The started intent drives a real service instance with startId 1; the test waits for it
        // to stop itself and refill the cache.
        val service = Robolectric.buildService(EGuideDownloaderService::class.java, download).create().startCommand(0, 1).get()
        waitFor { shadowOf(service).isStoppedBySelf && app.eGuideLoader.eGuideCache["city-library"] != null }
    }
}

/** The start (see README.md) */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        // The guide can be chosen with -Dslug.
        val home = home(System.getProperty("slug", "city-library"))
        // Done when the guide title arrives, or when home finished to open login after a 401.
        waitFor { home.title != "eGuide" || home.isFinishing }
        val shown = if (home.isFinishing) launch(LoginActivity::class.java, shadowOf(app).nextStartedActivity) else home
        waitFor { shown.title != "eGuide" }
        println("${shown.localClassName}: ${shown.title}")
        val screen = shown.window.decorView
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        // NATIVE graphics mode makes this drawing produce real pixels.
        val canvas = Canvas(bitmap).apply(screen::draw)
        home.intro?.let {
            val dialog = it.requireDialog().window!!.decorView
            // The dialog has its own window, so it is drawn separately, centered over the screen.
            canvas.translate((screen.width - dialog.width) / 2f, (screen.height - dialog.height) / 2f)
            dialog.draw(canvas)
            for (view in (it.view as ViewGroup).children.filter(View::isShown)) {
                // Checkboxes get their state as a prefix; every shown child must be a TextView for
                // this cast.
                println("Dialog: " + (if (view is CheckBox) if (view.isChecked) "[x] " else "[ ] " else "") + (view as TextView).text)
            }
        }
        // Relative to the working directory; target must already exist.
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
