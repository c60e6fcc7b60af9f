/*
 * Turns incoming Cloud Messaging callbacks into device notifications. A rotated token is handed to
 * PushTokens.sync on a background coroutine. A received message is reduced to a title, a body, a
 * type, a sanitized link and an optional id, which show() posts. show() checks the permission,
 * makes sure both channels exist, wraps the link in an intent that reopens MainActivity, and posts
 * under an id derived from the message.
 */
package com.alnofen.app.push

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.alnofen.app.MainActivity
import com.alnofen.app.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Displays inbound messages, reading `data` first and the `notification`
 *  payload as a fallback. */
class TzMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        // Re-register a rotated token for the signed-in user.
        if (FirebaseAuth.getInstance().currentUser == null) return
        // Any failure inside sync, such as a network or Firestore error, is swallowed by
        // runCatching, so a failed registration never crashes the service.
        CoroutineScope(Dispatchers.IO).launch { runCatching { PushTokens.sync(applicationContext, token) } }
    }

    override fun onMessageReceived(msg: RemoteMessage) {
        val d = msg.data
        val title = d["title"] ?: msg.notification?.title ?: "AlnoFen"
        // A message with no body in either payload is dropped; a missing title falls back to
        // "AlnoFen".
        val body = d["body"] ?: msg.notification?.body ?: return
        // safeLink passes only routes that start with a single "/" and contain no backslash, cut
        // to 300 characters. Anything else becomes null, so the intent carries no link.
        show(this, title, body, d["type"], safeLink(d["link"]), d["nid"])
    }

    companion object {
        /** Idempotent — called on every show. */
        fun ensureChannels(c: Context) {
            val nm = c.getSystemService(NotificationManager::class.java) ?: return
            nm.createNotificationChannel(
                NotificationChannel(CH_ALERTS, "Price alerts", NotificationManager.IMPORTANCE_HIGH)
                    .apply { description = "Your chart price alerts" }
            )
            nm.createNotificationChannel(
                NotificationChannel(CH_GENERAL, "Account and community", NotificationManager.IMPORTANCE_DEFAULT)
            )
        }

        fun show(c: Context, title: String, body: String, type: String?, link: String?, nid: String?) {
            if (!PushTokens.canNotify(c)) return // OS would drop it anyway; save the work
            ensureChannels(c)
            val open = Intent(c, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra(EXTRA_LINK, link)
            // When nid is present, a repeat message with the same nid replaces the earlier
            // notification. Without it, the timestamp makes each id distinct. The same id is the
            // PendingIntent request code, so FLAG_UPDATE_CURRENT never overwrites another
            // notification's link extra.
            val id = (nid ?: (title + body + System.currentTimeMillis())).hashCode()
            val pi = PendingIntent.getActivity(
                c, id, open, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            // For example, "price_alert" or "test" lands in CH_ALERTS, while null or "follow"
            // lands in CH_GENERAL.
            val n = NotificationCompat.Builder(c, channelFor(type))
                .setSmallIcon(R.drawable.ic_stat_tz)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(NotificationCompat.BigTextStyle().bigText(body))
                .setAutoCancel(true)
                .setContentIntent(pi)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .build()
            try {
                NotificationManagerCompat.from(c).notify(id, n)
            } catch (_: SecurityException) {
                // Permission revoked between canNotify() and notify() — no crash.
            }
        }
    }
}
