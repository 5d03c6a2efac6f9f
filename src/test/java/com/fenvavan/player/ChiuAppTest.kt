/*
 * Base class for the Robolectric UI tests. Before each test it resets the view model factory
 * singleton and starts a ChiuStub, whose addresses are published as system properties. After each
 * test it closes the activity, if one was launched, and then the server. Subclasses call launch()
 * to start MainActivity and drive the Compose screen by visible text with click and waitFor. They
 * reach the ChiuViewModel through viewModel() and use eventually for results that background
 * threads post to the main looper.
 */
package com.fenvavan.player

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import com.fenvavan.player.ui.ChiuViewModel
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import android.os.Looper
import org.robolectric.RobolectricTestRunner
import stubs.ChiuStub

/** Starts the stand-in of stubs/ for each test and drives MainActivity through its screen. */
@RunWith(RobolectricTestRunner::class)
abstract class ChiuAppTest {
    /**
     * An empty rule starts no activity itself, so Compose works on whichever activity launch()
     * starts through ActivityScenario.
     */
    @get:Rule val compose = createEmptyComposeRule()
    lateinit var stub: ChiuStub
    lateinit var scenario: ActivityScenario<MainActivity>

    @Before fun startStub() {
        // The view model factory is a static singleton holding the first test's Application.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        // The system properties are set here, so they are already in place when a test later calls
        // launch().
        stub = ChiuStub().pointAppHere()
    }
    @After fun stopStub() {
        // Tests that never call launch() leave scenario uninitialized, and reading a lateinit var
        // that was never set would throw, so the check comes first.
        if (::scenario.isInitialized) scenario.close()
        stub.close()
    }

    fun launch() { scenario = ActivityScenario.launch(MainActivity::class.java) }

    fun viewModel(): ChiuViewModel {
        var vm: ChiuViewModel? = null
        // onActivity runs the block on the main thread before returning, so vm is set by the time
        // of the return. A provider keyed on the activity gives the instance held in that
        // activity's ViewModelStore.
        scenario.onActivity { vm = ViewModelProvider(it)[ChiuViewModel::class.java] }
        return vm!!
    }

    /**
     * The match is by substring, so waiting for "Notícias" also succeeds on "Rede Notícias HD".
     * waitUntil throws once timeout ms have passed without a match.
     */
    fun waitFor(text: String, timeout: Long = 15_000) = compose.waitUntil(timeout) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /** Waits for work that other threads post to the main looper, outside Compose. */
    fun eventually(timeout: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeout
        // Each round sleeps 20 ms so other threads can post, then runs what is queued on
        // Robolectric's main looper. The check fails the test once the timeout has passed. A
        // condition that is already true returns at once without idling.
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "condition not met in $timeout ms" }
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    fun click(text: String) {
        waitFor(text)
        // onNodeWithText fails when several nodes match, so the label must be unique on screen
        // even as a substring.
        compose.onNodeWithText(text, substring = true).performClick()
        compose.waitForIdle()
    }
}
