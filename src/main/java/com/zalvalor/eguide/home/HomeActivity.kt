/*
 * Home screen of one guide: on creation it loads the guide, shows its name as title and, on a
 * fresh start, asks IntroDialogFragment whether an intro is due. A missing guide makes
 * getEGuideSlug throw, and a 401 on the load sends the user to login through
 * BaseActivity.onErrorResponse.
 */
package com.zalvalor.eguide.home

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.zalvalor.eguide.BaseActivity

class HomeActivity : BaseActivity(), IntroDialogFragment.IntroDialogListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val eGuideSlug = getEGuideSlug()
        getMegApplication().eGuideLoader.loadEGuideAsync(eGuideSlug, this) { eGuide, _ ->
            title = eGuide.name
            // Skipped after recreation, when the fragment manager restores a dialog already shown.
            if (savedInstanceState == null) {
                IntroDialogFragment.createIfNeededForEGuide(eGuideSlug, getMegApplication().eGuideManager)
                    ?.show(supportFragmentManager)
            }
        }
    }

    override fun onIntroDialogClosed() {}

    companion object {
        fun createIntent(context: Context, eGuideSlug: String): Intent =
            Intent(context, HomeActivity::class.java).putExtra(EXTRA_EGUIDE_SLUG, eGuideSlug)
    }
}
