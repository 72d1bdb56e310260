/*
 * Connects a screen to BoxService by adding its callback to the service's companion set and
 * removing it again; no binding is involved.
 */
package io.nekohasekai.sfa.bg

import android.content.Context
import io.nekohasekai.sfa.constant.Alert
import io.nekohasekai.sfa.constant.Status

/**
 * Links a screen to BoxService. The service runs in the app's own process, so the link is a
 * registration with it rather than a binding; callbacks arrive on the main thread.
 */
class ServiceConnection(context: Context, private val callback: Callback) {
    interface Callback {
        fun onServiceStatusChanged(status: Status)
        fun onServiceAlert(type: Alert, message: String?)
    }

    /** Registers the callback; a service that is not stopped reports its status at once. */
    fun reconnect() {
        BoxService.callbacks.add(callback)
        // A stopped service gets no call here, so the screen's own starting state has to stand for
        // Stopped.
        if (BoxService.status != Status.Stopped) callback.onServiceStatusChanged(BoxService.status)
    }

    fun disconnect() {
        BoxService.callbacks.remove(callback)
    }
}
