/*
 * Builds the account avatar from a signed-in user. It shows the uppercased initials at once and
 * adds the photo when a background fetch succeeds. The photo lives in remembered state keyed on
 * photoUrl. A LaunchedEffect with the same key runs fetchAvatarBitmap on the IO dispatcher and
 * writes the result back, which triggers a recomposition. A missing, non-https or failed photo
 * leaves only the initials.
 */
package com.alnofen.app

import android.graphics.BitmapFactory
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.alnofen.app.auth.TzUser
import com.alnofen.app.ui.nav.Avatar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/** Initials plus the profile photo, which is loaded only from https URLs. */
@Composable
internal fun rememberAvatar(user: TzUser?): Avatar? {
    if (user == null) return null
    // The state is keyed on the URL, so a changed photoUrl starts again from null instead of
    // keeping the old photo.
    val photo = remember(user.photoUrl) { mutableStateOf<ImageBitmap?>(null) }
    LaunchedEffect(user.photoUrl) {
        val url = user.photoUrl
        // A null or non-https URL is never fetched, so photo stays null and the avatar shows
        // initials.
        if (url != null && url.startsWith("https://")) {
            photo.value = withContext(Dispatchers.IO) { fetchAvatarBitmap(url) }
        }
    }
    // This runs again once the effect sets photo.value, and the Avatar then carries the bitmap.
    return Avatar(user.initials.uppercase(), photo.value)
}

/** The profile photo at [url], or null when it cannot be fetched or decoded. */
private fun fetchAvatarBitmap(url: String): ImageBitmap? = runCatching {
    // A non-success status returns null from the whole function; any thrown error (bad URL,
    // network) is caught by runCatching and also becomes null.
    OkHttpClient().newCall(Request.Builder().url(url).build()).execute().use { r ->
        if (!r.isSuccessful) return null
        val bytes = r.body.bytes()
        // decodeByteArray gives null for bytes it cannot decode, so undecodable content yields
        // null too.
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
    }
}.getOrNull()
