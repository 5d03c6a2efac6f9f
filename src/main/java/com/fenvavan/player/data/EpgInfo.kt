/*
 * Holds the current and next programme's titles and epoch-millisecond bounds, each possibly null.
 */
package com.fenvavan.player.data

data class EpgInfo(
    val nowTitle: String? = null,
    val nowStart: Long? = null,
    val nowEnd: Long? = null,
    val nextTitle: String? = null,
    val nextStart: Long? = null,
    val nextEnd: Long? = null
)
