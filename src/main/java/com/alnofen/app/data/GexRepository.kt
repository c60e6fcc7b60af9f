package com.alnofen.app.data

import com.google.firebase.auth.FirebaseAuth
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.tasks.await
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Fetches the server's key gamma levels from `/api/gex/levels/…?dte=1`.
 *
 * That endpoint is login-gated, so this bearer-authenticates each call
 * with a fresh Firebase ID token.
 */
class GexRepository(
  private val client: OkHttpClient = OkHttpClient.Builder()
    .connectTimeout(10, TimeUnit.SECONDS)
    .readTimeout(20, TimeUnit.SECONDS)
    .build(),
  private val base: String = "https://levels.example",
) {
  /** Latest levels for [m]. */
  suspend fun levels(m: GexMarket): GexView {
    // Anonymous and missing users are rejected here, before any token fetch or network call.
    val user = if (firebaseOk) FirebaseAuth.getInstance().currentUser else null
    if (user == null || user.isAnonymous) throw SignInRequired()
    // Passing false reuses Firebase's cached ID token and refreshes it only when expired; a null
    // token is treated as signed out.
    val token = user.getIdToken(false).await().token ?: throw SignInRequired()

    // execute() blocks, so the call runs on the IO dispatcher instead of the caller's thread.
    val body = withContext(Dispatchers.IO) {
      client.newCall(
        Request.Builder()
          .url("$base/api/gex/levels/${m.api}?dte=1")
          .header("authorization", "Bearer $token")
          .header("accept", "application/json")
          .build()
      ).execute().use { r ->
        // The endpoint 403s when the bearer token is rejected — a sign-in
        // problem, not a transient failure.
        if (r.code == 403) throw SignInRequired()
        // Other non-2xx codes surface as IOException, so callers can tell them from sign-in
        // failures.
        if (!r.isSuccessful) throw IOException("HTTP ${r.code}")
        r.body?.string() ?: throw IOException("empty body")
      }
    }

    // A body that parses to nothing is reported as an error, never an empty view.
    return parseGex(body, m) ?: throw IOException("no levels for ${m.fut}")
  }
}
