package com.zalvalor.eguide

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.core.view.children
import androidx.core.view.isVisible
import androidx.fragment.app.DialogFragment
import com.zalvalor.eguide.home.HomeActivity
import com.zalvalor.eguide.home.IntroDialogFragment
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** The start: opens a guide's home as its shortcut does, draws it to target/screen.png and prints what it shows. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val intent = HomeActivity.createIntent(RuntimeEnvironment.getApplication(), System.getProperty("slug", "city-library"))
        val activity = launch(HomeActivity::class.java, intent)
        waitFor { activity.title != activity.getString(R.string.app_name) }
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        root.draw(canvas)
        println("Home: ${activity.title}")
        (activity.supportFragmentManager.findFragmentByTag(IntroDialogFragment.TAG) as DialogFragment?)?.let {
            val dialog = it.dialog!!.window!!.decorView
            canvas.drawColor(0x80000000.toInt())
            canvas.translate((root.width - dialog.width) / 2f, (root.height - dialog.height) / 2f)
            dialog.draw(canvas)
            for (view in (it.view as ViewGroup).children.filter { view -> view.isVisible }) {
                val state = if (view is CheckBox) "[${if (view.isChecked) "x" else " "}] " else ""
                println("Dialog: $state${(view as TextView).text}${if (view.isEnabled) "" else " (disabled)"}")
            }
        }
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
