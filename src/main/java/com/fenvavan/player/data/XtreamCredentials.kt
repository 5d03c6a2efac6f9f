/*
 * Holds Xtream login details and pulls them from a get.php playlist URL, reducing the address to
 * scheme, host and any non-default port.
 */
package com.fenvavan.player.data

import java.net.URL
import java.net.URLDecoder

data class XtreamCredentials(val baseUrl: String, val username: String, val password: String) {
    companion object {
        /** Parse credentials from a `…/get.php?username=..&password=..` Xtream playlist URL.
         *  Returns null when the URL isn't such a playlist or can't be parsed. */
        fun fromPlaylistUrl(address: String): XtreamCredentials? = runCatching {
            val u = URL(address)
            // Other paths give null; this return leaves fromPlaylistUrl itself, since runCatching
            // is inline.
            if (!u.path.endsWith("/get.php", ignoreCase = true)) return null
            val params = (u.query ?: "").split('&').mapNotNull { part ->
                val i = part.indexOf('=')
                // Parts without '=' or with an empty name are dropped; with repeated names, toMap
                // keeps the last.
                if (i <= 0) null else URLDecoder.decode(part.substring(0, i), "UTF-8") to
                    URLDecoder.decode(part.substring(i + 1), "UTF-8")
            }.toMap()
            val user = params["username"] ?: return null
            val pass = params["password"] ?: return null
            val base = "${u.protocol}://${u.host}" + if (u.port > 0 && u.port != u.defaultPort) ":${u.port}" else ""
            XtreamCredentials(base, user, pass)
        }.getOrNull()
    }
}
