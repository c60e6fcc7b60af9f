package com.alnofen.app.data

import java.io.File
import java.io.FileInputStream
import kotlinx.serialization.json.Json

/** New → Banner, below the floor → Blocking, already dismissed → none. */
fun updateKind(r: AndroidRelease?, installed: Int, dismissed: Int): UpdateKind {
    if (r == null || r.url.isBlank()) return UpdateKind.NONE
    return when {
        installed < r.minVersionCode && r.versionCode > installed -> UpdateKind.BLOCKING
        r.versionCode > installed && r.versionCode > dismissed -> UpdateKind.BANNER
        else -> UpdateKind.NONE
    }
}

private val apJson = Json { ignoreUnknownKeys = true; isLenient = true }

/** Parse the whole app-version manifest and return the Android release, or null on any failure /
 *  missing-or-zero android.versionCode. */
fun parseAppManifest(text: String): AndroidRelease? {
    val m = runCatching { apJson.decodeFromString(AppVersionManifest.serializer(), text) }.getOrNull() ?: return null
    return m.android?.takeIf { it.versionCode > 0 }
}

/** True if [f] starts with the PK\x03\x04 zip magic (an APK is a zip). A file of 4 bytes or less
 *  is rejected. */
fun looksLikeApk(f: File): Boolean {
    if (f.length() <= 4L) return false
    return FileInputStream(f).use { ins ->
        val buf = ByteArray(4)
        (ins.read(buf) == 4) && buf[0] == 0x50.toByte() && buf[1] == 0x4b.toByte() &&
            buf[2] == 0x03.toByte() && buf[3] == 0x04.toByte()
    }
}
