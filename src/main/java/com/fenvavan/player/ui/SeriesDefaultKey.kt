package com.fenvavan.player.ui

// Default item key: no explicit key for any item.
val SeriesDefaultKey = object : (Any?) -> Any? { override fun invoke(ep: Any?): Any? = null }
