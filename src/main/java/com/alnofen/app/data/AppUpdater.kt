package com.alnofen.app.data

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Build
import android.provider.Settings
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/** The app-version manifest, beside the app's other site URLs. */
const val APP_MANIFEST_URL = "https://app.example/app/version.json"

/**
 * Checks the app-version manifest against the installed [versionCode], downloads a newer package
 * with progress and hands it to the package installer. A dismissed release stays hidden until a
 * newer one is published.
 */
class AppUpdater(
    private val ctx: Context,
    private val versionCode: Int,
    private val manifestUrl: String = APP_MANIFEST_URL,
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS).readTimeout(60, TimeUnit.SECONDS).build(),
) {
    private val prefs = ctx.getSharedPreferences("app_update", Context.MODE_PRIVATE)
    private val _state = MutableStateFlow(UpdateUiState())
    val state: StateFlow<UpdateUiState> = _state.asStateFlow()
    private var checkedAt = 0L

    /** Fetches the manifest, unless one was fetched less than [minIntervalMs] ago; failures keep the state. */
    suspend fun check(minIntervalMs: Long = 0L) {
        val now = System.currentTimeMillis()
        if (checkedAt != 0L && now - checkedAt < minIntervalMs) return
        checkedAt = now
        val text = runCatching { withContext(Dispatchers.IO) { get(manifestUrl) { it.body.string() } } }.getOrNull() ?: return
        val r = parseAppManifest(text)
        _state.update { it.copy(release = r, kind = updateKind(r, versionCode, prefs.getInt("dismissed", 0))) }
    }

    /** Hides the banner until a release newer than the current one. */
    fun dismiss() {
        val r = _state.value.release ?: return
        prefs.edit().putInt("dismissed", r.versionCode).apply()
        _state.update { it.copy(kind = updateKind(r, versionCode, r.versionCode)) }
    }

    /** Downloads the release's package (progress in [UpdateUiState.dl]) and installs it. */
    suspend fun update() {
        val r = _state.value.release ?: return
        if (_state.value.dl is Dl.Running) return
        _state.update { it.copy(dl = Dl.Running(0, -1)) }
        val file = File(ctx.cacheDir, "update-${r.versionCode}.apk")
        val dl = runCatching { withContext(Dispatchers.IO) { download(r.url, file) } }
            .getOrElse { Dl.Failed("Download failed: ${it.message ?: "no connection"}") }
        _state.update { it.copy(dl = dl) }
        if (dl is Dl.Ready) install(dl.file)
    }

    /** Installs a downloaded package once the user has allowed this app to install packages. */
    suspend fun resumeInstall() {
        val s = _state.value
        val ready = s.dl as? Dl.Ready ?: return
        if (s.needsPermission && canInstall()) install(ready.file)
    }

    private fun canInstall() = Build.VERSION.SDK_INT < 26 || ctx.packageManager.canRequestPackageInstalls()

    private fun download(url: String, file: File): Dl = get(url) { res ->
        val body = res.body
        val total = body.contentLength()
        file.outputStream().use { out ->
            body.byteStream().use { ins ->
                val buf = ByteArray(64 * 1024)
                var done = 0L
                while (true) {
                    val n = ins.read(buf)
                    if (n < 0) break
                    out.write(buf, 0, n)
                    done += n
                    _state.update { it.copy(dl = Dl.Running(done, total)) }
                }
            }
        }
        if (looksLikeApk(file)) Dl.Ready(file) else Dl.Failed("The download is not an app package.").also { file.delete() }
    }

    private fun <T> get(url: String, read: (okhttp3.Response) -> T): T =
        client.newCall(Request.Builder().url(url).build()).execute().use { res ->
            if (!res.isSuccessful) throw IOException("HTTP ${res.code}")
            read(res)
        }

    private suspend fun install(file: File) = withContext(Dispatchers.IO) {
        if (!canInstall()) {
            // The user allows installs in the settings; resumeInstall goes on when they are back.
            _state.update { it.copy(needsPermission = true) }
            ctx.startActivity(
                Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${ctx.packageName}"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
            return@withContext
        }
        _state.update { it.copy(needsPermission = false) }
        val installer = ctx.packageManager.packageInstaller
        val id = installer.createSession(PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL))
        installer.openSession(id).use { session ->
            session.openWrite("base.apk", 0, file.length()).use { out -> file.inputStream().use { it.copyTo(out) } }
            val done = PendingIntent.getBroadcast(ctx, id, Intent("com.alnofen.app.UPDATE_INSTALLED").setPackage(ctx.packageName), PendingIntent.FLAG_MUTABLE)
            session.commit(done.intentSender)
        }
    }
}
