package com.zalvalor.eguide

/**
 * While null, every screen needs the slug in its intent.
 */
object BuildConfig {
    // Set by a single-guide build
    var EGUIDE_SLUG: String? = null
}
