/*
 * Chooses the concrete BaseAdProxy subclass for a placement from its network string, with one
 * method for banner views and one for interstitials. Both methods use the same mapping, so a
 * network always gets the same proxy class on both paths. Banner proxies receive the AdView's
 * context along with the view, while interstitial proxies receive the Activity directly.
 */
package com.cysario.adlib;

import android.app.Activity;

final class ProxyFactory {
	private static final String AERSERV = "aerserv";
	private static final String GOOGLE = "google";
	private static final String MILLENNIAL = "mmoath";
	private static final String AMAZON = "amazon";
	private static final String INMOBI = "inmobi";

	/**
	 * Unlike the other network keys, these two are package-visible, so other classes in the
	 * package can compare network strings against them.
	 */
	static final String ADMARVEL = "admarvel";
	static final String PSM = "psm";

	private ProxyFactory() {
	}

	static BaseAdProxy createViewProxy(AdView adView, AdPlacement placement) {
		BaseAdProxy proxy = null;
		// Matching is exact and case-sensitive: "amazon" gives ProxyAmazon, but "Amazon" falls
		// through to ProxyUnknown. A null network string throws NullPointerException, because a
		// switch on a String requires a non-null value.
		switch (placement.getNetwork()) {
		case AERSERV:
			proxy = new ProxyAerServ(adView.getContext(), placement, adView);
			break;
		case GOOGLE:
			proxy = new ProxyGoogle(adView.getContext(), placement, adView);
			break;
		case PSM:
			proxy = new ProxyPsmAdView(adView.getContext(), placement, adView);
			break;
		case MILLENNIAL:
			proxy = new ProxyMillennial(adView.getContext(), placement, adView);
			break;
		case AMAZON:
			proxy = new ProxyAmazon(adView.getContext(), placement, adView);
			break;
		case ADMARVEL:
			proxy = new ProxyAdMarvelView(adView.getContext(), placement, adView);
			break;
		case INMOBI:
			proxy = new ProxyInMobi(adView.getContext(), placement, adView);
			break;
		default:
			// The default branch means this method never returns null; an unrecognized network
			// still yields a proxy.
			proxy = new ProxyUnknown(adView.getContext(), placement, adView);
			break;
		}
		return proxy;
	}

	static BaseAdProxy createInterstitialProxy(Activity activity, AdPlacement placement) {
		BaseAdProxy proxy = null;
		switch (placement.getNetwork()) {
		case AERSERV:
			proxy = new ProxyAerServ(activity, placement);
			break;
		case GOOGLE:
			proxy = new ProxyGoogle(activity, placement);
			break;
		case PSM:
			proxy = new ProxyPsmAdView(activity, placement);
			break;
		case MILLENNIAL:
			proxy = new ProxyMillennial(activity, placement);
			break;
		case AMAZON:
			proxy = new ProxyAmazon(activity, placement);
			break;
		case ADMARVEL:
			proxy = new ProxyAdMarvelView(activity, placement);
			break;
		case INMOBI:
			proxy = new ProxyInMobi(activity, placement);
			break;
		default:
			// Same fallback as for views: an unknown network gets a ProxyUnknown interstitial
			// instead of null.
			proxy = new ProxyUnknown(activity, placement);
			break;
		}
		return proxy;
	}

}
