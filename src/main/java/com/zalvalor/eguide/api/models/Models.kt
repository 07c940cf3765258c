/*
 * Plain classes that Gson fills from the backend's JSON by matching field names to keys: guide
 * listings, one guide's content, and the login reply with its token and guide slugs.
 */
package com.zalvalor.eguide.api.models

class Institution(val logo: String?)

class EGuide(
    val slug: String, val name: String, val institution: Institution,
    val accessRequestEmailAddress: String?, val accessRequestEmailSubject: String?, val accessRequestEmailBody: String?
)

class EGuideContent(val slug: String, val name: String, val isPushEnabled: Boolean)

class EGuideList(val objects: List<EGuide>)

class LoginResponse(val token: String, val eguideSlugs: List<String>)
