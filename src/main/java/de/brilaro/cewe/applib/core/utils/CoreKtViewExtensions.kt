/*
 * Kotlin shortcuts for views and trigger values. TriggerValue gets property syntax and chained
 * callbacks. ViewGroup gets layout inflation. The async variant inflates through UIController and
 * passes the new view to a block on the main thread.
 */
package de.brilaro.cewe.applib.core.utils

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.annotation.LayoutRes

import de.brilaro.android.core.concurrent.main
import de.brilaro.cewe.applib.core.ui.UIController
import de.brilaro.core.concurrent.TriggerValue

import std.Procedure

var <T> TriggerValue<T>.value: T
    /**
     * Reading may block until a value exists, hence InterruptedException.
     */
    @Throws(InterruptedException::class)
    get() = get()
    set(value) {
        set(value)
    }


inline infix fun <T> TriggerValue<T>.thenApply(crossinline block: (T) -> Unit): TriggerValue<T> {
    // Returns the receiver so calls chain: value thenApply a thenApply b registers both.
    then(Procedure<T> { block(it) })
    return this
}

/**
 * Only to convenience a [LayoutInflater.from] in applied contexts
 */
fun ViewGroup.inflate(@LayoutRes resource: Int): View {
    // attachToRoot is false, so the parent supplies only layout params and the caller must add the
    // view.
    return LayoutInflater.from(context).inflate(resource, this, false)
}

/**
 * Only to convenience a [UIController.asyncViewInitAtRuntime] in applied contexts
 */
fun ViewGroup.asyncInflate(threadGroup: ThreadGroup?, @LayoutRes resource: Int,
                           blockInMain: (View) -> Unit) {
    UIController.asyncViewInitAtRuntime(threadGroup, this, Runnable {
        val view = inflate(resource)
        // Inflation finishes first, so the block only ever receives a fully built view.
        main.runNow(Runnable {
            blockInMain(view)
        })
    })
}
