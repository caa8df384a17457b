package com.mibefen.sdk.engine.mediators.adcolony.interstitial;

/** Stands for an AdColony interstitial handed to MibeFen before the AdColony ad object exists. */
public class AdColonyInterstitialWrapper {
}
