package com.zalvalor.eguide.home

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.zalvalor.eguide.BaseActivity

/** A guide's home: loads the guide, shows its name, and the intro dialog until the guide is configured. */
class HomeActivity : BaseActivity(), IntroDialogFragment.IntroDialogListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val eGuideSlug = getEGuideSlug()
        getMegApplication().eGuideLoader.loadEGuideAsync(eGuideSlug, this) { eGuide, _ ->
            title = eGuide.name
            if (savedInstanceState == null) {
                IntroDialogFragment.createIfNeededForEGuide(eGuideSlug, getMegApplication().eGuideManager)
                    ?.show(supportFragmentManager)
            }
        }
    }

    // The guide is shown already: nothing waits for the dialog.
    override fun onIntroDialogClosed() {}

    companion object {
        fun createIntent(context: Context, eGuideSlug: String): Intent =
            Intent(context, HomeActivity::class.java).putExtra(EXTRA_EGUIDE_SLUG, eGuideSlug)
    }
}
