// Stand-in helper, not the real service: the Firebase stand-ins keep one instance per default
// FirebaseApp, so a new default app (a test's fresh start) gets a fresh one.
package standin

import com.google.firebase.FirebaseApp

class PerApp<T : Any>(private val make: () -> T) {
    // the one of the current default app (a FirebaseApp equals any other of the same name)
    private var current: Pair<FirebaseApp, T>? = null

    @Synchronized
    fun get(): T {
        val app = FirebaseApp.getInstance()
        current?.let { (a, i) -> if (a === app) return i }
        return make().also { current = app to it }
    }
}
