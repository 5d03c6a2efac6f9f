package com.fenvavan.player.ui

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Fetches the remote configuration on the IO dispatcher. */
internal fun ChiuViewModel.syncRemote() {
    viewModelScope.launch {
        // Any failure is discarded here; no state or error is set.
        runCatching {
            withContext(Dispatchers.IO) { fetchRemote() }
        }
    }
}
