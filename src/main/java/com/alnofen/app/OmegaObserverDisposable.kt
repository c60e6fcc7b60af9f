package com.alnofen.app

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.alnofen.app.ui.m4.OmegaViewModel

/** Removes the lifecycle observer and stops Omega when the effect leaves composition. */
class OmegaObserverDisposable(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val model: OmegaViewModel,
) : DisposableEffectResult {
    /**
     * The observer is removed before stop(), so no later lifecycle event reaches it once the model
     * has stopped.
     */
    override fun dispose() {
        owner.lifecycle.removeObserver(observer)
        model.stop()
    }
}
