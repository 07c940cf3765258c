/*
 * Runs the one-time setup dialog for an eGuide. It loads the guide named by the slug in its
 * arguments, fills in the guide's name, and adjusts the shortcut, push and download checkboxes to
 * what the build, the device and the guide allow. Pressing Continue applies the checked options,
 * marks the guide as configured and dismisses the dialog; onDismiss then calls the activity back
 * if it implements IntroDialogListener. createIfNeededForEGuide builds a dialog only while the
 * guide is unconfigured, so once Continue has run, the dialog is not offered again for that slug.
 */
package com.zalvalor.eguide.home

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.view.isVisible
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.zalvalor.eguide.BuildConfig
import com.zalvalor.eguide.MegApplication
import com.zalvalor.eguide.R
import com.zalvalor.eguide.analytics.trackEvent
import com.zalvalor.eguide.api.models.EGuideContent
import com.zalvalor.eguide.eguide.EGuideDownloaderService
import com.zalvalor.eguide.eguide.EGuideManager
import com.zalvalor.eguide.eguide.addEGuideLauncherShortcut

class IntroDialogFragment : DialogFragment() {

    interface IntroDialogListener {
        fun onIntroDialogClosed()
    }

    /**
     * Read once from the arguments on first access; the !! throws if the fragment was built
     * without ARG_EGUIDE_SLUG, so create it through newInstance.
     */
    val eGuideSlug by lazy {
        arguments?.getString(ARG_EGUIDE_SLUG)!!
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_eguide_intro, container, false)
    }

    fun show(manager: FragmentManager) {
        show(manager, TAG)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val application = requireActivity().application as MegApplication
        // The widgets are set up only when the loader calls back; the callback's second argument
        // is ignored.
        application.eGuideLoader.loadEGuideAsync(eGuideSlug, null) { eGuide, _ ->
            setupView(view, eGuide)
        }
    }

    fun setupView(view: View, eGuide: EGuideContent) {
        val application = requireActivity().application as MegApplication

        view.findViewById<TextView>(R.id.tvInstitutionName).text = eGuide.name

        val checkHomescreenShortcut = view.findViewById<CheckBox>(R.id.checkHomescreenShortcut)
        // Hide shortcut check button for single guide
        if (BuildConfig.EGUIDE_SLUG != null) {
            checkHomescreenShortcut.visibility = View.GONE
        }
        // On devices that cannot pin shortcuts the box stays visible but is forced unchecked and
        // disabled, so Continue never adds a shortcut there.
        if (!ShortcutManagerCompat.isRequestPinShortcutSupported(view.context)) {
            checkHomescreenShortcut.isChecked = false
            checkHomescreenShortcut.isEnabled = false
        }

        val checkEnablePush = view.findViewById<CheckBox>(R.id.checkPushNotifications)
        // Hiding alone is not enough: the box is also unchecked, so configurePush below receives
        // pushEnabled = false when notifications are disallowed or the guide has push turned off.
        if (!application.pushManager.areNotificationAllowed() || !eGuide.isPushEnabled) {
            checkEnablePush.isChecked = false
            checkEnablePush.visibility = View.GONE
        }

        val checkDownload = view.findViewById<CheckBox>(R.id.checkDownloadContent)

        view.findViewById<View>(R.id.btnContinue).apply {
            isEnabled = true
            setOnClickListener {
                // Add home screen shortcut if requested
                if (checkHomescreenShortcut.isChecked && checkHomescreenShortcut.isVisible) {
                    // The visibility check matters because single-guide builds hide the box
                    // without unchecking it, so a checked but hidden box adds no shortcut.
                    view.context.addEGuideLauncherShortcut(eGuide, askForUserConfirmation = false)
                }

                // Configure push notifications
                application.pushManager.configurePush(
                    eGuideSlug,
                    pushEnabled = checkEnablePush.isChecked
                )

                // Download content immediately
                if (checkDownload.isChecked) {
                    val downloaderIntent = EGuideDownloaderService.createIntent(
                        view.context,
                        eGuideSlug
                    )
                    // The download service starts only while the fragment is attached to an
                    // activity; otherwise the download request is dropped silently.
                    activity?.startService(downloaderIntent)
                }

                // Mark eguide as initially configured
                application.eGuideManager.setEGuideConfigured(eGuideSlug)
                // The extras log the raw checked states, so the shortcut entry can read true for a
                // hidden box even though no shortcut was added.
                this@IntroDialogFragment.trackEvent(
                    "ui_action",
                    "introduction-continue",
                    label = eGuideSlug,
                    extras = mutableMapOf(
                        "Add homescreen shortcut" to checkHomescreenShortcut.isChecked.toString(),
                        "Download content" to checkDownload.isChecked.toString(),
                        "Enable push notifications" to checkEnablePush.isChecked.toString()
                    )
                )

                // Close dialog; onDismiss notifies the activity
                dismiss()
            }
        }
    }

    /**
     * Any dismissal, including the dismiss() after Continue, notifies the listener here, once.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        (activity as? IntroDialogListener)?.onIntroDialogClosed()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)

        // Back presses and outside touches are both blocked, so the user leaves the dialog through
        // Continue, which also marks the guide as configured.
        isCancelable = false
        dialog.setCanceledOnTouchOutside(false)

        return dialog
    }

    companion object {
        const val ARG_EGUIDE_SLUG = "eguide-slug"
        const val TAG = "eguide-intro-dialog"

        fun newInstance(eGuideSlug: String) = IntroDialogFragment().apply {
            arguments = Bundle().apply {
                putString(ARG_EGUIDE_SLUG, eGuideSlug)
            }
        }

        /**
         * Returns null for a slug whose guide is already configured, for example one that has been
         * through Continue, so callers show the dialog only when a fragment comes back.
         */
        fun createIfNeededForEGuide(eGuideSlug: String, eGuideManager: EGuideManager): IntroDialogFragment? {
            return if (eGuideManager.isEGuideConfigured(eGuideSlug)) {
                null
            } else {
                IntroDialogFragment.newInstance(eGuideSlug)
            }
        }
    }

}
