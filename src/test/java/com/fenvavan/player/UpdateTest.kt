/*
 * Checks the in-app updater against the manifest and APK served by ChiuStub, with its state kept
 * in the chiu_updater preferences. A newer version offers a dialog and a download; an APK of
 * another package is refused and leaves no file or target version. An up-to-date version shows
 * nothing. A pending APK waits for install permission before an installer is opened. A reached
 * target version shows a completion dialog and clears the target.
 */
package com.fenvavan.player

import android.content.Context
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

class UpdateTest : ChiuAppTest() {
    private val context: Context get() = ApplicationProvider.getApplicationContext()
    private val prefs get() = context.getSharedPreferences("chiu_updater", Context.MODE_PRIVATE)

    private fun dialogTitle(): String? = ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).title?.toString() }

    /** An APK holding only a manifest of the given package, packaged by aapt as the build does. */
    private fun apkOf(packageName: String): File {
        // createTempFile reserves a unique name; deleting that file and making a directory under
        // the name gives a fresh folder.
        val dir = File.createTempFile("apk", "").apply { delete(); mkdirs() }
        val manifest = File(dir, "AndroidManifest.xml")
        manifest.writeText("""<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="$packageName" android:versionCode="9003"/>""")
        val apk = File(dir, "app.apk")
        // This needs aapt on the PATH and framework resources at the given path; a non-zero exit
        // fails the test.
        val aapt = ProcessBuilder("aapt", "package", "-M", manifest.path, "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk.path).inheritIO().start()
        assertEquals(0, aapt.waitFor())
        return apk
    }

    @Test fun newerVersionOffersUpdateAndForeignApkIsRefused() {
        // The served APK declares a package other than the app's.
        stub.apk = apkOf("com.outro.aplicativo")
        launch()
        eventually { dialogTitle() == "Atualização disponível" }
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        eventually { ShadowToast.getTextOfLatestToast() == "Falha ao baixar a atualização." }
        // The refused download leaves neither the cached APK nor a stored target version.
        assertFalse(File(context.cacheDir, "Chiu-Player.apk").exists())
        assertEquals(-1, prefs.getInt("target_version_code", -1))
    }

    @Test fun currentVersionStaysSilent() {
        // The manifest's versionCode equals the running one.
        stub.update.put("versionCode", BuildConfig.VERSION_CODE)
        launch()
        // A fixed wait gives the update check time to run before checking that no dialog appeared.
        Thread.sleep(1500)
        compose.waitForIdle()
        assertNull(dialogTitle())
    }

    @Test fun pendingInstallWaitsForPermissionThenOpensInstaller() {
        // The APK is already in the cache and recorded as pending, as after a finished download.
        val apk = File(context.cacheDir, "Chiu-Player.apk").apply { writeText("apk") }
        prefs.edit().putString("pending_apk", apk.path).commit()
        launch()
        // Without install permission, no activity is started at launch.
        scenario.onActivity { assertNull(shadowOf(it).nextStartedActivity) }
        shadowOf(context.packageManager).setCanRequestPackageInstalls(true)
        // Once the permission is granted, moving the activity back through STARTED and RESUMED is
        // what leads to the installer intent checked below.
        scenario.moveToState(androidx.lifecycle.Lifecycle.State.STARTED)
        scenario.moveToState(androidx.lifecycle.Lifecycle.State.RESUMED)
        scenario.onActivity {
            val intent = shadowOf(it).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            // The APK is handed over through a content URI under the app's updates authority, not
            // as a file path.
            assertEquals("content://com.fenvavan.player.updates/updates/Chiu-Player.apk", intent.data.toString())
            assertEquals("application/vnd.android.package-archive", intent.type)
        }
        // The pending entry is cleared once the installer has been opened.
        assertNull(prefs.getString("pending_apk", null))
    }

    @Test fun installedTargetShowsCompletionOnce() {
        // The stored target equals the running version, as after a completed install.
        prefs.edit().putInt("target_version_code", BuildConfig.VERSION_CODE).putString("target_version_name", BuildConfig.VERSION_NAME).commit()
        stub.update.put("versionCode", BuildConfig.VERSION_CODE)
        launch()
        eventually { dialogTitle() == "Atualização concluída" }
        // The target is removed once the dialog shows, which keeps it from showing again.
        assertEquals(-1, prefs.getInt("target_version_code", -1))
    }
}
