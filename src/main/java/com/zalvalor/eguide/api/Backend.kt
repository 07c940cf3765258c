/*
 * Pairs the backend's base URL with the account store whose token requests send, and adds an
 * ImageView helper that loads pictures through Volley's ImageLoader.
 */
package com.zalvalor.eguide.api

import android.widget.ImageView
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.ImageLoader
import com.zalvalor.eguide.AccountManager

class Backend(val baseUrl: String, val accountManager: AccountManager) {
    fun prependBaseUrl(path: String) = baseUrl + path
}

fun ImageView.setNetworkImage(imageLoader: ImageLoader, url: String, errorListener: Response.ErrorListener?, maxWidth: Int) {
    imageLoader.get(url, object : ImageLoader.ImageListener {
        override fun onResponse(response: ImageLoader.ImageContainer, isImmediate: Boolean) {
            // ImageLoader may first call back with a null bitmap while downloading; the view then
            // keeps its current drawable.
            response.bitmap?.let { setImageBitmap(it) }
        }

        override fun onErrorResponse(error: VolleyError) {
            errorListener?.onErrorResponse(error)
        }
    }, maxWidth, 0)
}
