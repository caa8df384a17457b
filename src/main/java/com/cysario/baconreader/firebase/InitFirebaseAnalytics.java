/*
 * Creates the Dagger singleton whose construction obtains the FirebaseAnalytics instance for the
 * given context.
 */
package com.cysario.baconreader.firebase;

import android.content.Context;

import com.google.firebase.analytics.FirebaseAnalytics;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class InitFirebaseAnalytics {
    @Inject
    InitFirebaseAnalytics(Context context){
        FirebaseAnalytics.getInstance(context);
    }
}
