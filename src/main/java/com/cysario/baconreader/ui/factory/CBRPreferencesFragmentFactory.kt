/*
 * Builds FBRPreferencePage with the API client handed to this factory, because the default factory
 * can only call a no-argument constructor; every other class name falls through to the base
 * FragmentFactory.
 */
package com.cysario.baconreader.ui.factory

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentFactory
import com.cysario.baconreader.reddit.RedditRetrofitClientAPI
import com.cysario.baconreader.ui.fragment.FBRPreferencePage
import com.cysario.baconreader.utils.log

class CBRPreferencesFragmentFactory(
        private val redditRetrofitClientAPI : RedditRetrofitClientAPI
) : FragmentFactory() {
    override fun instantiate(classLoader: ClassLoader, className: String): Fragment {
        return if (className == FBRPreferencePage::class.java.name) {
            log("BR-1006", "CBRPreferencesFragmentFactory -> instantiate $className", true)
            FBRPreferencePage(redditRetrofitClientAPI)
        } else super.instantiate(classLoader, className)
    }
}
