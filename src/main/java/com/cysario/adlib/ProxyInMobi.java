/*
 * Adapts the InMobi SDK to the library's ad proxy model, serving either a banner inside a
 * FrameLayout or an interstitial, depending on which constructor built the instance. Before a
 * request, onPreRequest copies gender and age enhancements into the request, but only those that
 * the target params don't already supply. onRequestAd or onRequestInterstitial then pushes
 * location, language, enhancements and target params into InMobiSdk's static setters and starts a
 * load. SDK listener callbacks are relayed to base-class hooks such as onAdReceived,
 * onAdRequestFailed, onInterstitialLoaded and onInterstitialClosed. The interstitial field is
 * rebuilt on each request and cleared on load failure or dismissal.
 */
package com.cysario.adlib;

import android.app.Activity;
import android.content.Context;
import android.location.Address;
import android.location.Location;
import android.support.v4.util.SimpleArrayMap;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiBanner;
import com.inmobi.ads.InMobiInterstitial;
import com.inmobi.sdk.InMobiSdk;
import com.milelix.enhancements.EnhancementsProvider;

import java.util.Map;

/**
 * One object listens for both banner and interstitial events, so each pair of same-named callbacks
 * is told apart by the type of its first parameter.
 */
class ProxyInMobi extends BaseAdProxy
	implements InMobiBanner.BannerAdListener,
		InMobiInterstitial.InterstitialAdListener2 {

	@Override
	protected String TAG() { return "ProxyInMobi"; }

	// INSTANCE MEMBERS
	private FrameLayout container;
	/**
	 * Created only by the banner constructor, as is container; instances built by the interstitial
	 * constructor leave both null.
	 */
	private InMobiBanner adView;
	/**
	 * Built anew in onRequestInterstitial and set back to null when loading fails or the ad is
	 * dismissed.
	 */
	private InMobiInterstitial interstitial;

	/**
	 * Returns the parsed value or def; a non-numeric, null or out-of-range string makes parseLong
	 * throw, so e.g. "abc" with def 0 returns 0 and logs the failure.
	 */
	private long parseLong(String s, long def) {
		try {
			def = Long.parseLong(s);
		} catch (NumberFormatException e) {
			AdsManager.log(TAG(), "failed parse long");
		}
		return def;
	}

	/**
	 * Same fallback as parseLong; e.g. "2147483648" overflows int, so def is returned.
	 */
	private int parseInt(String s, int def) {
		try {
			def = Integer.parseInt(s);
		} catch (NumberFormatException e) {
			AdsManager.log(TAG(), "failed parse int");
		}
		return def;
	}

	/**
	 * Uses the parent's explicit width when positive; MATCH_PARENT (-1) and WRAP_CONTENT (-2) are
	 * not positive, so then "banner" gets Utils.getDIP(320), "square" Utils.getDIP(300), and any
	 * other type 0.
	 */
	private int determineWidth(View parent, String adType) {
		final int width = parent.getLayoutParams().width > 0 ? parent.getLayoutParams().width
			: "banner".equals(adType) ? Utils.getDIP(320) // 320x50
			: "square".equals(adType) ? Utils.getDIP(300) // 300x250
			: 0;
		return width;
	}

	/**
	 * Mirrors determineWidth: a positive explicit height wins, else 50 for "banner", 250 for
	 * "square", otherwise 0.
	 */
	private int determineHeight(View parent, String adType) {
		final int height = parent.getLayoutParams().height > 0 ? parent.getLayoutParams().height
			: "banner".equals(adType) ? Utils.getDIP(50) // 320x50
			: "square".equals(adType) ? Utils.getDIP(250) // 300x250
			: 0;
		return height;
	}

	/**
	 * All targeting goes through InMobiSdk's static setters, and steps run in order, so a later
	 * call for the same setting overrides an earlier one within this method.
	 */
	private void applyTargetParams(SimpleArrayMap<String, String> targetParams, SimpleArrayMap<String, EnhancementsProvider.Enhancement> enhancements) {
		// first global params
		AdsManager ads = AdsManager.from(getContext());
		Location location = ads.getLocation();
		if (location != null) {
			InMobiSdk.setLocation(location);
		}
		Address address = ads.getAddress();
		if (address != null) {
			InMobiSdk.setLocationWithCityStateCountry(address.getLocality(), address.getAdminArea(), address.getCountryCode());
			InMobiSdk.setPostalCode(address.getPostalCode());
		}
		String myLang = ads.getDeviceLanguage();
		InMobiSdk.setLanguage(myLang);

		// enhancements
		if (enhancements != null) {
			// Only present when onPreRequest found no GENDER target param.
			if (enhancements.containsKey("gender")) {
				applyGenderParam(enhancements.get("gender").value);
			}
			if (enhancements.containsKey("age")) {
				// A non-numeric age enhancement is sent as 0.
				InMobiSdk.setAge(parseInt(enhancements.get("age").value, 0));
			}
		}

		// target params
		if (targetParams.containsKey("psm_user_keywords")) {
			InMobiSdk.setInterests(targetParams.get("psm_user_keywords"));
		}
		if (targetParams.containsKey("psm_year_of_birth")) {
			InMobiSdk.setYearOfBirth(parseInt(targetParams.get("psm_year_of_birth"), 0));
		}
		if (targetParams.containsKey("GENDER")) {
			applyGenderParam(targetParams.get("GENDER"));
		}
		if (targetParams.containsKey("AGE")) {
			// Unparseable AGE becomes 0 and lands in BELOW_18; e.g. "40" sets age 40 and passes
			// the >= 35 check, giving BETWEEN_35_AND_44.
			int age = parseInt(targetParams.get("AGE"), 0);
			InMobiSdk.setAge(age);
			if (age >= 65)
				InMobiSdk.setAgeGroup(InMobiSdk.AgeGroup.ABOVE_65);
			else if (age >= 55)
				InMobiSdk.setAgeGroup(InMobiSdk.AgeGroup.BETWEEN_55_AND_65);
			else if (age >= 45)
				InMobiSdk.setAgeGroup(InMobiSdk.AgeGroup.BETWEEN_45_AND_54);
			else if (age >= 35)
				InMobiSdk.setAgeGroup(InMobiSdk.AgeGroup.BETWEEN_35_AND_44);
			else if (age >= 30)
				InMobiSdk.setAgeGroup(InMobiSdk.AgeGroup.BETWEEN_30_AND_34);
			else if (age >= 25)
				InMobiSdk.setAgeGroup(InMobiSdk.AgeGroup.BETWEEN_25_AND_29);
			else if (age >= 18)
				InMobiSdk.setAgeGroup(InMobiSdk.AgeGroup.BETWEEN_18_AND_24);
			else
				InMobiSdk.setAgeGroup(InMobiSdk.AgeGroup.BELOW_18);
		}
		if (targetParams.containsKey("AREA_CODE")) {
			InMobiSdk.setAreaCode(targetParams.get("AREA_CODE"));
		}
		if (targetParams.containsKey("POSTAL_CODE")) {
			// Runs after the postal code taken from the address, so an explicit POSTAL_CODE
			// replaces it.
			InMobiSdk.setPostalCode(targetParams.get("POSTAL_CODE"));
		}
		if (targetParams.containsKey("ETHNICITY")) {
			// Only the codes "0" to "4" are mapped; any other string leaves ethnicity unchanged.
			switch (targetParams.get("ETHNICITY")) {
				case "0":
					InMobiSdk.setEthnicity(InMobiSdk.Ethnicity.AFRICAN_AMERICAN);
					break;
				case "1":
					InMobiSdk.setEthnicity(InMobiSdk.Ethnicity.ASIAN);
					break;
				case "2":
					InMobiSdk.setEthnicity(InMobiSdk.Ethnicity.HISPANIC);
					break;
				case "3":
					InMobiSdk.setEthnicity(InMobiSdk.Ethnicity.CAUCASIAN);
					break;
				case "4":
					InMobiSdk.setEthnicity(InMobiSdk.Ethnicity.OTHER);
					break;
			}
		}
		if (targetParams.containsKey("EDUCATION")) {
			// Only "0", "1" and "2" are mapped; other values set no education.
			switch (targetParams.get("EDUCATION")) {
				case "0":
					InMobiSdk.setEducation(InMobiSdk.Education.HIGH_SCHOOL_OR_LESS);
					break;
				case "1":
					InMobiSdk.setEducation(InMobiSdk.Education.COLLEGE_OR_GRADUATE);
					break;
				case "2":
					InMobiSdk.setEducation(InMobiSdk.Education.POST_GRADUATE_OR_ABOVE);
					break;
			}
		}
		if (targetParams.containsKey("INCOME")) {
			// Checks run from the top band down; e.g. 60000 fails >= 75000 and passes >= 50000,
			// giving BETWEEN_USD_50K_AND_75K, while unparseable input becomes 0 and BELOW_USD_5K.
			int income = parseInt(targetParams.get("INCOME"), 0);
			InMobiSdk.setIncome(income);
			if (income >= 150000)
				InMobiSdk.setHouseHoldIncome(InMobiSdk.HouseHoldIncome.ABOVE_USD_150K);
			else if (income >= 100000)
				InMobiSdk.setHouseHoldIncome(InMobiSdk.HouseHoldIncome.BETWEEN_USD_100K_AND_150K);
			else if (income >= 75000)
				InMobiSdk.setHouseHoldIncome(InMobiSdk.HouseHoldIncome.BETWEEN_USD_75K_AND_100K);
			else if (income >= 50000)
				InMobiSdk.setHouseHoldIncome(InMobiSdk.HouseHoldIncome.BETWEEN_USD_50K_AND_75K);
			else if (income >= 25000)
				InMobiSdk.setHouseHoldIncome(InMobiSdk.HouseHoldIncome.BETWEEN_USD_25K_AND_50K);
			else if (income >= 20000)
				InMobiSdk.setHouseHoldIncome(InMobiSdk.HouseHoldIncome.BETWEEN_USD_20K_AND_25K);
			else if (income >= 15000)
				InMobiSdk.setHouseHoldIncome(InMobiSdk.HouseHoldIncome.BETWEEN_USD_15K_AND_20K);
			else if (income >= 10000)
				InMobiSdk.setHouseHoldIncome(InMobiSdk.HouseHoldIncome.BETWEEN_USD_10K_AND_15K);
			else if (income >= 5000)
				InMobiSdk.setHouseHoldIncome(InMobiSdk.HouseHoldIncome.BETWEEN_USD_5K_AND_10K);
			else
				InMobiSdk.setHouseHoldIncome(InMobiSdk.HouseHoldIncome.BELOW_USD_5K);
		}

	}

	/**
	 * Looks only at the first character, ignoring case: "Male" or "m" sets MALE, "F" sets FEMALE,
	 * and null, empty or other values leave gender as it was.
	 */
	private void applyGenderParam(String value) {
		if (!TextUtils.isEmpty(value)) {
			if (Character.toLowerCase(value.charAt(0)) == 'm') {
				InMobiSdk.setGender(InMobiSdk.Gender.MALE);
			} else if (Character.toLowerCase(value.charAt(0)) == 'f') {
				InMobiSdk.setGender(InMobiSdk.Gender.FEMALE);
			}
		}
	}

	ProxyInMobi(Context context, AdPlacement placement, AdView definingView) { // constructor for the banner ad
		super(context, placement, definingView);

		final AdView parent = definingView;
		final int width = determineWidth(parent, placement.getType());
		final int height = determineHeight(parent, placement.getType());
		final String appID = placement.getPubid();
		// A site id that is not a number yields placement id 0.
		final long placementID = parseLong(placement.getSiteid(), 0);

		// The SDK is initialised with the publisher id before the banner is created from it.
		InMobiSdk.init(context, appID);
		adView = new InMobiBanner(context, placementID);
		// With auto refresh off, a new banner ad loads only when onRequestAd calls load.
		adView.setEnableAutoRefresh(false);
		adView.setListener(this);

		container = new FrameLayout(context);
		// The banner is sized to the computed width and height; a type with no default and no
		// explicit size gets 0.
		final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
		container.addView(adView, params);

		AdsManager.log(TAG(), "created " + appID + " " + placementID + " " + width + "x" + height + "px");
	}

	@Override
	public View getProxiedView() {
		return container;
	}

	@Override
	public void invalidate() {
		container.invalidate(); // invalidate the container holding the banner
	}


	// #################################### CONFIGURATION ############################################
	/** Here we prepare the additional request parameters and if they are provided we add them to
	 * the request data. */
	@Override
	void onPreRequest(BaseAdProxy.RequestData request) {
		// When no enhancements come back, request.enhancements is left untouched.
		SimpleArrayMap<String, EnhancementsProvider.Enhancement> enhancements = AdsManager.from(getContext()).fetchEnhancements("inmobi");
		if (enhancements != null) {
			request.enhancements = new SimpleArrayMap<>();
			// Explicit GENDER and AGE target params take precedence; e.g. with AGE in targetParams
			// only the gender enhancement can be copied.
			if (enhancements.containsKey("gender") && !request.targetParams.containsKey("GENDER")) {
				request.enhancements.put("gender", enhancements.get("gender"));
			}
			if (enhancements.containsKey("age") && !request.targetParams.containsKey("AGE")) {
				request.enhancements.put("age", enhancements.get("age"));
			}
		}
	}

	// BANNER ADLIB METHODS ############################################################
	@Override
	void onRequestAd(RequestData request) {
		// Targeting must be set before load so the request carries it.
		applyTargetParams(request.targetParams, request.enhancements);
		adView.load();
	}

	@Override
	public void onAdLoadSucceeded(InMobiBanner inMobiBanner) {
		AdsManager.log(TAG(), "BannerAdListener.onAdLoaded()");
		onAdReceived();
	}

	@Override
	public void onAdLoadFailed(InMobiBanner inMobiBanner, InMobiAdRequestStatus inMobiAdRequestStatus) {
		AdsManager.log(TAG(), "BannerAdListener.onAdLoadFailed()");
		if (inMobiAdRequestStatus != null) {
			// The status code's enum ordinal serves as the numeric error code; a null status
			// reports -1 with no message.
			onAdRequestFailed(inMobiAdRequestStatus.getStatusCode().ordinal(), inMobiAdRequestStatus.getMessage());
		} else {
			onAdRequestFailed(-1, null);
		}
	}

	@Override
	public void onAdDisplayed(InMobiBanner inMobiBanner) {
		AdsManager.log(TAG(), "BannerAdListener.onAdDisplayed()");
	}

	@Override
	public void onAdDismissed(InMobiBanner inMobiBanner) {
		AdsManager.log(TAG(), "BannerAdListener.onAdDismissed()");
	}

	@Override
	public void onAdInteraction(InMobiBanner inMobiBanner, Map<Object, Object> map) {
		AdsManager.log(TAG(), "BannerAdListener.onAdInteraction()");
	}

	@Override
	public void onUserLeftApplication(InMobiBanner inMobiBanner) {
		AdsManager.log(TAG(), "BannerAdListener.onUserLeftApplication()");
	}

	@Override
	public void onAdRewardActionCompleted(InMobiBanner inMobiBanner, Map<Object, Object> map) {
		AdsManager.log(TAG(), "BannerAdListener.onAdRewardActionCompleted()");
	}

	////////////////////////////////////////////////////////////////////////////////////
	//
	// INTERSTITIAL
	//
	////////////////////////////////////////////////////////////////////////////////////

	ProxyInMobi(Activity activity, AdPlacement placement) { // constructor for the interstitial
		super(activity, placement);

		final String appID = adPlacement.getPubid();
		// Used here only for the log line; the interstitial itself is built from request.siteId in
		// onRequestInterstitial.
		final long placementID = parseLong(adPlacement.getSiteid(), 0);
		InMobiSdk.init(activity, appID);

		AdsManager.log(TAG(), "interstitial created " + appID + " " + placementID);
	}

	@Override
	void onRequestInterstitial(Activity activity, RequestData request) {
		applyTargetParams(request.targetParams, request.enhancements);
		// A new interstitial per request, with this proxy as listener, replaces any previous one.
		interstitial = new InMobiInterstitial(activity, parseLong(request.siteId, 0), this);
		interstitial.load();
	}

	@Override
	boolean onDisplayInterstitial(Activity activity) {
		// Reports false without showing when no interstitial exists or the SDK says it isn't
		// ready, so the caller knows nothing was displayed.
		if (interstitial != null && interstitial.isReady()) {
			interstitial.show();
			return true;
		} else {
			return false;
		}
	}

	// INTERSTITIAL LISTENER METHODS ###################################################

	@Override
	public void onAdLoadFailed(InMobiInterstitial inMobiInterstitial, InMobiAdRequestStatus inMobiAdRequestStatus) {
		AdsManager.log(TAG(), "InterstitialAdListener.onAdLoadFailed");
		// As with the banner, the status enum ordinal becomes the error code.
		onInterstitialLoadFailed(inMobiAdRequestStatus.getStatusCode().ordinal(), inMobiAdRequestStatus.getMessage());
		// Cleared so onDisplayInterstitial returns false for the failed ad.
		interstitial = null;
	}

	/**
	 * Only logged; the library is told the ad is ready in onAdLoadSucceeded.
	 */
	@Override
	public void onAdReceived(InMobiInterstitial inMobiInterstitial) {
		AdsManager.log(TAG(), "InterstitialAdListener.onAdReceived");
	}

	@Override
	public void onAdLoadSucceeded(InMobiInterstitial inMobiInterstitial) {
		AdsManager.log(TAG(), "InterstitialAdListener.onAdLoadSucceeded");
		onInterstitialLoaded();
	}

	@Override
	public void onAdRewardActionCompleted(InMobiInterstitial inMobiInterstitial, Map<Object, Object> map) {
		AdsManager.log(TAG(), "InterstitialAdListener.onAdRewardActionCompleted");
	}

	@Override
	public void onAdDisplayFailed(InMobiInterstitial inMobiInterstitial) {
		AdsManager.log(TAG(), "InterstitialAdListener.onAdDisplayFailed");
	}

	@Override
	public void onAdWillDisplay(InMobiInterstitial inMobiInterstitial) {
		AdsManager.log(TAG(), "InterstitialAdListener.onAdWillDisplay");
	}

	@Override
	public void onAdDisplayed(InMobiInterstitial inMobiInterstitial) {
		AdsManager.log(TAG(), "InterstitialAdListener.onAdDisplayed");
		// Relayed only once the SDK confirms display, not on onAdWillDisplay.
		onInterstitialDisplayed();
	}

	@Override
	public void onAdInteraction(InMobiInterstitial inMobiInterstitial, Map<Object, Object> map) {
		AdsManager.log(TAG(), "InterstitialAdListener.onAdInteraction");
	}

	@Override
	public void onAdDismissed(InMobiInterstitial inMobiInterstitial) {
		AdsManager.log(TAG(), "InterstitialAdListener.onAdDismissed");
		onInterstitialClosed();
		// Cleared after closing so the dismissed ad can't be shown again; the next
		// onRequestInterstitial builds a fresh one.
		interstitial = null;
	}

	@Override
	public void onUserLeftApplication(InMobiInterstitial inMobiInterstitial) {
		AdsManager.log(TAG(), "InterstitialAdListener.onUserLeftApplication");
	}

}
