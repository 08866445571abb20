/*
 * Stand-in for a part of the Android host that Robolectric, the app's host here, lacks: it has no
 * WebView provider, so ServiceWorkerController.getInstance() throws there. This shadow answers one
 * controller per process that keeps the service-worker client the app sets. Registered for every
 * Robolectric run of the project in src/test/resources/robolectric.properties.
 */
package org.ralteno.v2.stubs

import android.webkit.ServiceWorkerClient
import android.webkit.ServiceWorkerController
import android.webkit.ServiceWorkerWebSettings
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(ServiceWorkerController::class)
class ShadowServiceWorkerController {
    /** The process's controller; the app sets its client and reads no settings from it. */
    class Controller : ServiceWorkerController() {
        @Volatile var client: ServiceWorkerClient? = null

        override fun setServiceWorkerClient(client: ServiceWorkerClient?) {
            this.client = client
        }

        override fun getServiceWorkerWebSettings(): ServiceWorkerWebSettings =
            throw UnsupportedOperationException("the app reads no service-worker settings")
    }

    companion object {
        private val controller by lazy { Controller() }

        @JvmStatic @Implementation
        fun getInstance(): ServiceWorkerController = controller
    }
}
