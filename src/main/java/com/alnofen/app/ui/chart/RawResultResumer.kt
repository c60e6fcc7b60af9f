package com.alnofen.app.ui.chart

import kotlinx.coroutines.CancellableContinuation

/** Adapter so a plain `(String) -> Unit` callback can resume a coroutine. */
private class RawResultResumer(
    private val k: CancellableContinuation<String?>,
) : (String?) -> Unit {
    /**
     * Invoke at most once: resuming this continuation a second time throws.
     */
    override fun invoke(raw: String?) = k.resumeWith(Result.success(raw))
}
