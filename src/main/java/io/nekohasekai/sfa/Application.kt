/*
 * Stores the running instance in a companion field at onCreate; because the field is lateinit,
 * reading it before then throws.
 */
package io.nekohasekai.sfa

/**
 * Keeps the application context for the parts that are called without one (BoxService.start(),
 * ProfileManager, Settings).
 */
class Application : android.app.Application() {
    override fun onCreate() {
        super.onCreate()
        application = this
    }

    companion object {
        lateinit var application: Application
    }
}
