package ai.bellalin.core

import android.content.Context

/**
 * Holds the application context the config components work with.
 */
object ConfigHolder {
    var context: Context? = null
        private set

    fun init(context: Context) {
        this.context = context.applicationContext ?: context
    }
}
