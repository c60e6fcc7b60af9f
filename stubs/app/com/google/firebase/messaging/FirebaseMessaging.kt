// Stand-in for FCM (its token needs Google's servers, which no machine here reaches): the members
// that the app calls. The token is made once and kept on the device; a message reaches the app's
// FirebaseMessagingService as an intent whose extras are its data.
package com.google.firebase.messaging

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import java.util.UUID

class FirebaseMessaging private constructor(private val ctx: Context) {
    /** This device's registration token, made on first use and kept. */
    val token: Task<String>
        get() {
            val prefs = ctx.getSharedPreferences("standin_fcm", Context.MODE_PRIVATE)
            val t = prefs.getString("token", null) ?: UUID.randomUUID().toString().also { prefs.edit().putString("token", it).apply() }
            return Tasks.forResult(t)
        }

    companion object {
        @JvmStatic
        fun getInstance() = FirebaseMessaging(FirebaseApp.getInstance().applicationContext)
    }
}

/** An Android Service, as the real one is; it hands each delivered intent on as a [RemoteMessage]. */
abstract class FirebaseMessagingService : Service() {
    open fun onNewToken(token: String) {}
    open fun onMessageReceived(message: RemoteMessage) {}

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val extras = intent?.extras
        if (extras != null) {
            onMessageReceived(RemoteMessage(extras.keySet().mapNotNull { k -> extras.getString(k)?.let { k to it } }.toMap()))
        }
        stopSelf(startId)
        return START_NOT_STICKY
    }
}

/** A message's data; `gcm.notification.title` and `.body` are its notification part, as FCM sends them. */
class RemoteMessage(allData: Map<String, String>) {
    val data: Map<String, String> = allData.filterKeys { !it.startsWith("gcm.") }
    val notification: Notification? =
        if (allData.keys.any { it.startsWith("gcm.notification.") }) {
            Notification(allData["gcm.notification.title"], allData["gcm.notification.body"])
        } else null

    class Notification(val title: String?, val body: String?)
}
