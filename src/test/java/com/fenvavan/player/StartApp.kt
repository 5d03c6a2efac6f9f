/*
 * Launches MainActivity against ChiuStub and waits up to 20 s for the first panel sync to settle
 * or for a message to appear. It then prints every text of the Compose tree, depth first, to
 * standard output.
 */
package com.fenvavan.player

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import org.junit.Test

/** The README's start command: MainActivity in Robolectric against the stand-in; prints its texts. */
class StartApp : ChiuAppTest() {
    @Test fun start() {
        launch()
        // && binds tighter than ||, so waiting ends when syncing is over with a known
        // authorization, or as soon as any message is set.
        compose.waitUntil(20_000) { viewModel().state.value.run { !isSyncing && authorized != null || message != null } }
        compose.waitForIdle()
        println("---- Chiu Player (stand-in em ${stub.base}) ----")
        fun print(node: androidx.compose.ui.semantics.SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { println(it.text) }
            node.children.forEach(::print)
        }
        compose.onAllNodes(isRoot()).fetchSemanticsNodes().forEach(::print)
    }
}
