package com.alnofen.app.data

import com.google.firebase.FirebaseApp
import com.google.firebase.auth.FirebaseAuth

/** True when a default Firebase app is initialized. */
internal val firebaseOk: Boolean get() = runCatching { FirebaseApp.getInstance() }.isSuccess

/**
 * FirebaseAuth.getInstance() throws without a default app, so that case is checked first; null
 * also means signed out.
 */
internal fun uidOrNull(): String? = if (firebaseOk) FirebaseAuth.getInstance().currentUser?.uid else null
