package com.zalvalor.eguide

object BuildConfig {
    /** The one guide that a single-guide build serves; null serves every guide. */
    var EGUIDE_SLUG: String? = null
}
