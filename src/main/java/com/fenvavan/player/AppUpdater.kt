/*
 * Checks a JSON update manifest on a background thread, offers a dialog when it lists a higher
 * versionCode, downloads the APK into the cache directory, checks that it has this app's package
 * name and signers, and hands it to the system installer through a FileProvider URI. Shared state
 * lives in a private SharedPreferences file. download stores the target version code and name, and
 * requestInstall stores the APK path when install permission is missing. On later resumes and
 * launches, resumePendingInstall and showCompletedUpdateIfNeeded read those keys and clear them.
 * Network and file work run on plain threads, and their results are posted back through
 * runOnUiThread.
 */
package com.fenvavan.player

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.widget.Toast
import androidx.core.content.FileProvider
import org.json.JSONObject
import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * The Activity is used to show dialogs and toasts, start intents, and reach its package manager,
 * cache directory and preferences; the public methods are meant to be called on the UI thread.
 */
class AppUpdater(private val activity: Activity) {
    companion object {
        /**
         * When the system property chiu.updateManifest is set, fetchLatest uses it in place of
         * this address.
         */
        private const val UPDATE_MANIFEST = "https://manifest-host.example/update.json"
        /**
         * The file name is fixed inside cacheDir, so each download overwrites the previous one.
         */
        private const val APK_NAME = "Chiu-Player.apk"
    }

    data class UpdateInfo(
        val versionCode: Int,
        val versionName: String,
        val apkUrl: String,
        val notes: String
    )

    /**
     * Holds the keys target_version_code, target_version_name and pending_apk; they survive
     * process restarts, which lets the completion notice and a deferred install work after the app
     * is relaunched.
     */
    private val prefs = activity.getSharedPreferences("chiu_updater", Context.MODE_PRIVATE)

    /**
     * showCurrentMessage decides whether the "already current" and failure toasts appear; with the
     * default false, the check stays silent unless an update is found.
     */
    fun checkForUpdates(showCurrentMessage: Boolean = false) {
        Thread {
            // runCatching turns connection, HTTP, JSON and validation errors into onFailure, so an
            // exception never escapes the worker thread.
            runCatching { fetchLatest() }
                .onSuccess { info ->
                    activity.runOnUiThread {
                        // An update is offered only when the manifest versionCode is above this
                        // build's. An equal or lower code counts as current.
                        if (info.versionCode > BuildConfig.VERSION_CODE) {
                            showUpdateDialog(info)
                        } else if (showCurrentMessage) {
                            Toast.makeText(activity, "O Chiu Player já está atualizado.", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
                .onFailure {
                    if (showCurrentMessage) {
                        activity.runOnUiThread {
                            Toast.makeText(activity, "Não foi possível verificar atualizações agora.", Toast.LENGTH_LONG).show()
                        }
                    }
                }
        }.start()
    }

    fun showCompletedUpdateIfNeeded() {
        // -1 is the missing-key default and is rejected by the check below. For example, with
        // target 42 stored, build 42 shows the notice and clears the keys, while build 41 returns
        // early.
        val targetCode = prefs.getInt("target_version_code", -1)
        val targetName = prefs.getString("target_version_name", null)
        // The notice shows only when the stored target is positive and not above this build's
        // code, meaning this build has reached the downloaded version. A higher target means the
        // install has not happened yet, so the keys are kept.
        if (targetCode <= 0 || BuildConfig.VERSION_CODE < targetCode) return
        // The keys are removed before the dialog is shown, so the notice appears only once;
        // pending_apk goes too, since that download is no longer needed.
        prefs.edit()
            .remove("target_version_code")
            .remove("target_version_name")
            .remove("pending_apk")
            .apply()
        AlertDialog.Builder(activity)
            .setTitle("Atualização concluída")
            .setMessage("Chiu Player ${targetName ?: BuildConfig.VERSION_NAME} foi instalado com sucesso.\n\nVersão atual: ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})")
            .setPositiveButton("OK", null)
            .show()
    }

    /**
     * Called from onResume, so it runs again when the user comes back from the unknown-sources
     * settings screen.
     */
    fun resumePendingInstall() {
        val path = prefs.getString("pending_apk", null) ?: return
        val apk = File(path)
        // The cached file may be gone; a path that no longer exists is dropped, and nothing is
        // installed.
        if (!apk.exists()) {
            prefs.edit().remove("pending_apk").apply()
            return
        }
        // If permission is still missing, the path is kept so the next resume retries.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !activity.packageManager.canRequestPackageInstalls()) return
        // The key is cleared before the installer starts, so coming back from the installer does
        // not launch it a second time.
        prefs.edit().remove("pending_apk").apply()
        installApk(apk)
    }

    private fun fetchLatest(): UpdateInfo {
        val connection = (URL(System.getProperty("chiu.updateManifest") ?: UPDATE_MANIFEST).openConnection() as HttpURLConnection).apply {
            connectTimeout = 8000
            readTimeout = 12000
            instanceFollowRedirects = true
            useCaches = false
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Cache-Control", "no-cache")
            setRequestProperty("User-Agent", "ChiuPlayer/${BuildConfig.VERSION_NAME}")
        }
        try {
            // A status outside 2xx throws, and the check ends in onFailure.
            if (connection.responseCode !in 200..299) error("HTTP ${connection.responseCode}")
            val json = connection.inputStream.bufferedReader().use(BufferedReader::readText)
            val root = JSONObject(json)
            // A missing, non-numeric or non-positive versionCode gives -1 or fails takeIf, so the
            // whole check fails instead of comparing against a meaningless code.
            val version = root.optInt("versionCode", -1).takeIf { it > 0 } ?: error("Versão não informada")
            val name = root.optString("versionName").takeIf { it.isNotBlank() } ?: "nova"
            // Only https URLs are accepted; any other value fails the check.
            val url = root.optString("apkUrl").takeIf { it.startsWith("https://") } ?: error("APK não encontrado")
            // The default applies only when the key is absent; an empty notes string stays empty,
            // and showUpdateDialog then leaves it out.
            val notes = root.optString("notes", "Atualização do Chiu Player.")
            return UpdateInfo(version, name, url, notes)
        } finally {
            // Runs on both success and exception, so the connection is always released.
            connection.disconnect()
        }
    }

    private fun showUpdateDialog(info: UpdateInfo) {
        AlertDialog.Builder(activity)
            .setTitle("Atualização disponível")
            .setMessage("Chiu Player ${info.versionName} está disponível. Deseja atualizar agora?\n\nA atualização mantém suas listas e configurações." + info.notes.takeIf { it.isNotBlank() }?.let { "\n\n$it" }.orEmpty())
            .setNegativeButton("Depois", null)
            .setPositiveButton("Atualizar agora") { _, _ -> download(info) }
            .show()
    }

    private fun download(info: UpdateInfo) {
        Toast.makeText(activity, "Baixando atualização…", Toast.LENGTH_LONG).show()
        // The target is stored before the download starts; onFailure removes it, so a failed
        // download leaves no completion notice pending.
        prefs.edit()
            .putInt("target_version_code", info.versionCode)
            .putString("target_version_name", info.versionName)
            .apply()
        Thread {
            runCatching {
                // The path is the same every time, and FileOutputStream truncates any earlier
                // copy.
                val apk = File(activity.cacheDir, APK_NAME)
                val connection = (URL(info.apkUrl).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 10000
                    readTimeout = 60000
                    instanceFollowRedirects = true
                    useCaches = false
                    setRequestProperty("Cache-Control", "no-cache")
                    setRequestProperty("User-Agent", "ChiuPlayer/${BuildConfig.VERSION_NAME}")
                }
                try {
                    if (connection.responseCode !in 200..299) error("HTTP ${connection.responseCode}")
                    // copyTo streams the body straight to disk instead of holding it in memory.
                    connection.inputStream.use { input -> FileOutputStream(apk).use { output -> input.copyTo(output) } }
                    // A file that fails the check is deleted before error(), so no unverified APK
                    // is left in the cache.
                    if (!isSignedLikeThisApp(apk)) {
                        apk.delete()
                        error("Assinatura do APK não corresponde")
                    }
                    // This File is the runCatching result passed to onSuccess.
                    apk
                } finally {
                    connection.disconnect()
                }
            }.onSuccess { apk ->
                activity.runOnUiThread { requestInstall(apk) }
            }.onFailure {
                activity.runOnUiThread {
                    prefs.edit().remove("target_version_code").remove("target_version_name").apply()
                    Toast.makeText(activity, "Falha ao baixar a atualização.", Toast.LENGTH_LONG).show()
                }
            }
        }.start()
    }

    @Suppress("DEPRECATION")
    private fun isSignedLikeThisApp(apk: File): Boolean {
        val pm = activity.packageManager
        // From API 28 the code reads signingInfo; older versions read the deprecated signatures
        // array, hence the Suppress on this method.
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES else PackageManager.GET_SIGNATURES
        val archive = pm.getPackageArchiveInfo(apk.absolutePath, flags) ?: return false
        // An APK for a different package is rejected even when it is signed with the same key.
        if (archive.packageName != activity.packageName) return false
        val installed = pm.getPackageInfo(activity.packageName, flags)
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val current = installed.signingInfo?.apkContentsSigners?.toSet().orEmpty()
            val signing = archive.signingInfo ?: return false
            // With multiple signers, the archive's current signers are used; with one signer, its
            // certificate history is used, so an APK signed with a rotated key whose history
            // includes the installed signer still passes. Every installed signer must be in the
            // accepted set, and an empty installed set never passes.
            val accepted: Array<Signature> = (if (signing.hasMultipleSigners()) signing.apkContentsSigners else signing.signingCertificateHistory) ?: return false
            current.isNotEmpty() && accepted.toSet().containsAll(current)
        } else {
            val current = signaturesOf(installed)
            // Before API 28 the two signature sets must be exactly equal, not just overlap.
            current.isNotEmpty() && current == signaturesOf(archive)
        }
    }

    @Suppress("DEPRECATION")
    private fun signaturesOf(info: PackageInfo): Set<Signature> = info.signatures?.toSet().orEmpty()

    private fun requestInstall(apk: File) {
        // From API 26 the user must allow this app to install packages; the saved path lets
        // resumePendingInstall continue after the user returns from settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !activity.packageManager.canRequestPackageInstalls()) {
            prefs.edit().putString("pending_apk", apk.absolutePath).apply()
            AlertDialog.Builder(activity)
                .setTitle("Permitir atualização")
                .setMessage("O Android precisa autorizar o Chiu Player a instalar sua própria atualização. Ative ‘Permitir desta fonte’ e volte ao aplicativo.")
                .setPositiveButton("Abrir configuração") { _, _ ->
                    activity.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${activity.packageName}")))
                }
                .setNegativeButton("Cancelar", null)
                .show()
        } else {
            installApk(apk)
        }
    }

    private fun installApk(apk: File) {
        // The authority is the package name plus ".updates"; getUriForFile throws if no
        // FileProvider with that authority covers the cache file.
        val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.updates", apk)
        activity.startActivity(Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // The read grant lets the installer open the content URI without any file-system
            // access of its own.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        })
    }
}
