package org.ralteno.v2

import android.app.Application
import androidx.work.Configuration

/** The application class the manifest declares: starts the core for the process. */
class RalteNoApp : Application(), Configuration.Provider {
    override fun onCreate() {
        super.onCreate()
        RalteNo.start(this)
    }

    /** Lets WorkManager start on demand where its start-up initializer has not run before onCreate. */
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()
}
