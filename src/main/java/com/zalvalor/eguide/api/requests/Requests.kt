/*
 * Volley requests for the backend: ApiRequest builds the full URL from Backend, attaches the
 * stored token, decodes the JSON reply with Gson into the given class and hands it to a Kotlin
 * callback. The two subclasses fix method, path and parameters for the guide list and for login.
 */
package com.zalvalor.eguide.api.requests

import android.content.Context
import android.net.Uri
import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.Response
import com.google.gson.Gson
import com.zalvalor.eguide.api.Backend
import com.zalvalor.eguide.api.models.EGuideList
import com.zalvalor.eguide.api.models.LoginResponse

/** A backend call made as the logged-in user. */
open class ApiRequest<T>(
    method: Int, path: String, private val backend: Backend, private val type: Class<T>,
    private val listener: (T) -> Unit, errorListener: Response.ErrorListener?, private val params: Map<String, String>? = null
) : Request<T>(method, backend.prependBaseUrl(path), errorListener) {

    /**
     * Before login no Authorization header is sent at all; afterwards it is "Token <token>".
     */
    override fun getHeaders() = backend.accountManager.token?.let { mapOf("Authorization" to "Token $it") } ?: emptyMap()

    /**
     * Volley form-encodes these into the body only for POST and PUT, which is why
     * EGuideListRequest puts its parameters into the query string.
     */
    override fun getParams() = params

    /**
     * The body is read as text in the platform default charset; the null cache entry keeps replies
     * out of Volley's cache.
     */
    override fun parseNetworkResponse(response: NetworkResponse): Response<T> =
        Response.success(Gson().fromJson(String(response.data), type), null)

    override fun deliverResponse(response: T) = listener(response)
}

class EGuideListRequest(
    backend: Backend, context: Context, errorListener: Response.ErrorListener?, params: Map<String, String>, listener: (EGuideList) -> Unit
) : ApiRequest<EGuideList>(
    Method.GET, "/api/eguides/?" + params.map { it.key + "=" + Uri.encode(it.value) }.joinToString("&"),
    backend, EGuideList::class.java, listener, errorListener
)

class LoginRequest(
    backend: Backend, username: String, password: String, listener: (LoginResponse) -> Unit, errorListener: Response.ErrorListener?
) : ApiRequest<LoginResponse>(
    Method.POST, "/api/login/", backend, LoginResponse::class.java, listener, errorListener,
    mapOf("username" to username, "password" to password)
)
