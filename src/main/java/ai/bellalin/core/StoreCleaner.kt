package ai.bellalin.core

import android.content.Context

object StoreCleaner {
    /**
     * Empties the named preference files and returns their names.
     */
    fun clearPrefs(context: Context?, prefNames: List<String>): Set<String> {
        context ?: return emptySet()
        prefNames.forEach { context.getSharedPreferences(it, Context.MODE_PRIVATE).edit().clear().apply() }
        return prefNames.toSet()
    }
}
