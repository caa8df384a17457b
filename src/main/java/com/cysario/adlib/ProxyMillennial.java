/*
 * Adapts the MMSDK library's inline and interstitial ads to the BaseAdProxy contract. The banner
 * constructor sizes the ad, initializes the SDK and binds an InlineAd to a FrameLayout, which it
 * hands to the host as the proxied view. The interstitial constructor only initializes the SDK.
 * Each request first pushes targeting parameters to the SDK as user data, then asks the SDK for an
 * ad. SDK listener callbacks are turned into base-class notifications, and the interstitial field
 * holds the current interstitial from load until load failure or close.
 */
package com.cysario.adlib;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.location.Address;
import android.support.annotation.NonNull;
import android.support.v4.util.SimpleArrayMap;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;

import com.millennialmedia.AppInfo;
import com.millennialmedia.InlineAd;
import com.millennialmedia.InterstitialAd;
import com.millennialmedia.MMException;
import com.millennialmedia.MMSDK;
import com.millennialmedia.UserData;

@SuppressWarnings({"WeakerAccess", "SameParameterValue"})
class ProxyMillennial extends BaseAdProxy
                      implements InlineAd.InlineListener, InterstitialAd.InterstitialListener {
  // Width and height in dp, computed once by AdSizeDeterminer in the banner constructor and reused
  // for every inline request.
  private int adWidth;
  private int adHeight;
  // View returned by getProxiedView; the InlineAd is created against it.
  private FrameLayout container;
  // Stays null when createInstance throws, and onRequestAd then reports failure instead of
  // requesting.
  private InlineAd inlineAd;

  // Replaced on each interstitial request and nulled after a load failure or close, so
  // onDisplayInterstitial only shows one loaded since the last reset.
  private InterstitialAd interstitial;

  @Override
  protected String TAG() {
    return "ProxyMillennial";
  }

  // Returns defValue for any text Integer.parseInt rejects, including null, and logs it: "25"
  // gives 25, while "abc" gives the default.
  private int parseInt(String value, int defValue) {
    try {
      defValue = Integer.parseInt(value);
    } catch (NumberFormatException e) {
      AdsManager.log(TAG(), "failed parse int");
    }
    return defValue;
  }

  // Builds a new UserData per request from the device address plus the recognised keys, then
  // installs it through MMSDK.setUserData; keys not present leave the matching field unset.
  private void applyTargetParams(SimpleArrayMap<String, String> targetParams) {
    UserData userData = new UserData();
    AdsManager am = AdsManager.from(getContext());
    Address address = am.getAddress();
    if (address != null) {
      userData.setCountry(address.getCountryCode());
      userData.setPostalCode(address.getPostalCode());
    }

    // Only the first letter counts, case-insensitively: "Male" gives MALE, "f" gives FEMALE, and
    // any other value leaves gender unset.
    if (targetParams.containsKey("GENDER")) {
      String genderString = targetParams.get("GENDER");
      if (!TextUtils.isEmpty(genderString)) {
        char firstLetter = Character.toLowerCase(genderString.charAt(0));
        if (firstLetter == 'm') {
          userData.setGender(UserData.Gender.MALE);
        } else if (firstLetter == 'f') {
          userData.setGender(UserData.Gender.FEMALE);
        }
      }
    }

    if (targetParams.containsKey("AGE")) {
      // An unparsable age becomes 0 rather than skipping the field.
      userData.setAge(parseInt(targetParams.get("AGE"), 0));
    }

    // Set after the address, so an explicit POSTAL_CODE overrides the postal code taken from the
    // address.
    if (targetParams.containsKey("POSTAL_CODE")) {
      userData.setPostalCode(targetParams.get("POSTAL_CODE"));
    }

    if (targetParams.containsKey("ETHNICITY")) {
      // Codes "0" through "8" map to the listed values; any other code leaves ethnicity unset.
      switch (targetParams.get("ETHNICITY")) {
        case "0":
          userData.setEthnicity(UserData.Ethnicity.HISPANIC);
          break;
        case "1":
          userData.setEthnicity(UserData.Ethnicity.BLACK);
          break;
        case "2":
          userData.setEthnicity(UserData.Ethnicity.ASIAN);
          break;
        case "3":
          userData.setEthnicity(UserData.Ethnicity.INDIAN);
          break;
        case "4":
          userData.setEthnicity(UserData.Ethnicity.MIDDLE_EASTERN);
          break;
        case "5":
          userData.setEthnicity(UserData.Ethnicity.NATIVE_AMERICAN);
          break;
        case "6":
          userData.setEthnicity(UserData.Ethnicity.PACIFIC_ISLANDER);
          break;
        case "7":
          userData.setEthnicity(UserData.Ethnicity.WHITE);
          break;
        case "8":
          userData.setEthnicity(UserData.Ethnicity.OTHER);
          break;
      }
    }

    if (targetParams.containsKey("EDUCATION")) {
      // Codes "0" through "6" map to the listed levels; any other code leaves education unset.
      switch (targetParams.get("EDUCATION")) {
        case "0":
          userData.setEducation(UserData.Education.HIGH_SCHOOL);
          break;
        case "1":
          userData.setEducation(UserData.Education.SOME_COLLEGE);
          break;
        case "2":
          userData.setEducation(UserData.Education.ASSOCIATE);
          break;
        case "3":
          userData.setEducation(UserData.Education.BACHELOR);
          break;
        case "4":
          userData.setEducation(UserData.Education.MASTERS);
          break;
        case "5":
          userData.setEducation(UserData.Education.PHD);
          break;
        case "6":
          userData.setEducation(UserData.Education.PROFESSIONAL);
          break;
      }
    }

    if (targetParams.containsKey("INCOME")) {
      userData.setIncome(parseInt(targetParams.get("INCOME"), 0));
    }

    // A rejection is only printed, so the ad request still goes ahead without the targeting.
    try {
      MMSDK.setUserData(userData);
    } catch (MMException e) {
      e.printStackTrace();
    }
  }

  // Initializes the SDK once per process, guarded by isInitialized. setAppInfo runs on every call,
  // so the SDK keeps the siteId of the most recently built proxy.
  private void init(Context context, String siteId) {
    if (!MMSDK.isInitialized()) {
      try {
        MMSDK.initialize((Application) context.getApplicationContext());
      } catch (MMException e) {
        e.printStackTrace();
        AdsManager.log(TAG(), "init", e);
      }
    }

    try {
      MMSDK.setAppInfo(new AppInfo().setSiteId(siteId));
    } catch (MMException e) {
      e.printStackTrace();
      AdsManager.log(TAG(), "setAppInfo", e);
    }
  }

  // The placement's pubid is used as the SDK site id and its siteid as the inline placement id.
  ProxyMillennial(@NonNull Context context, @NonNull AdPlacement adPlacement, @NonNull AdView adView) {
    super(context, adPlacement, adView);

    adWidth = AdSizeDeterminer.determineWidth(adView, adPlacement.getType());
    adHeight = AdSizeDeterminer.determineHeight(adView, adPlacement.getType());

    String siteId = adPlacement.getPubid();
    String placementId = adPlacement.getSiteid();
    init(context, siteId);

    container = new FrameLayout(context);
    try {
      // On failure inlineAd stays null and the proxy still exists, so later requests fail through
      // onRequestAd.
      inlineAd = InlineAd.createInstance(placementId, container);
      inlineAd.setListener(this);
    } catch (MMException e) {
      e.printStackTrace();
      AdsManager.log(TAG(), "create inlineAd instance", e);
    }

    AdsManager.log(TAG(), "created " + siteId + " " + placementId + " " + adWidth + "x" + adHeight + "dp");
  }

  @Override
  public View getProxiedView() {
    return container;
  }

  @Override
  public void invalidate() {
    container.invalidate();
  }

  @Override
  void onPreRequest(RequestData requestData) {
  }

  @Override
  void onRequestAd(final RequestData requestData) {
    // A missing InlineAd is reported as error code -1 with no description.
    if (inlineAd == null) {
      onAdRequestFailed(-1, null);
      return;
    }
    // Targeting is applied just before each request so it reflects that request's parameters.
    applyTargetParams(requestData.targetParams);
    inlineAd.request(new InlineAd.InlineAdMetadata().setAdSize(new InlineAd.AdSize(adWidth, adHeight)));
  }

  @Override
  public void onRequestSucceeded(InlineAd ad) {
    // The notification goes through AdView's static handler, so onAdReceived runs from that
    // handler rather than inside the SDK callback.
    AdView.getStaticHandler().post(new Runnable() {
      @Override
      public void run() {
        AdsManager.log(TAG(), "InlineListener.onAdLoaded()");
        onAdReceived();
      }
    });
  }

  @Override
  public void onRequestFailed(InlineAd ad, InlineAd.InlineErrorStatus errorStatus) {
    AdsManager.log(TAG(), "InlineListener.onAdLoadFailed()");
    // A null status is reported as code -1 with no description, the same as a missing InlineAd.
    if (errorStatus != null) {
      onAdRequestFailed(errorStatus.getErrorCode(), errorStatus.getDescription());
    } else {
      onAdRequestFailed(-1, null);
    }
  }

  // This and the other inline events below are only logged and change no state.
  @Override
  public void onClicked(InlineAd ad) {
    AdsManager.log(TAG(), "InlineListener.onClicked()");
  }

  @Override
  public void onResize(InlineAd ad, int width, int height) {
    AdsManager.log(TAG(), "InlineListener.onResize()");
  }

  @Override
  public void onResized(InlineAd ad, int width, int height, boolean toOriginalSize) {
    AdsManager.log(TAG(), "InlineListener.onResized()");
  }

  @Override
  public void onExpanded(InlineAd ad) {
    AdsManager.log(TAG(), "InlineListener.onExpanded()");
  }

  @Override
  public void onCollapsed(InlineAd ad) {
    AdsManager.log(TAG(), "InlineListener.onCollapsed()");
  }

  @Override
  public void onAdLeftApplication(InlineAd ad) {
    AdsManager.log(TAG(), "InlineListener.onAdLeftApplication()");
  }

  // The interstitial constructor creates no container or InlineAd, so those fields stay null and
  // the size stays zero.
  ProxyMillennial(@NonNull Activity activity, @NonNull AdPlacement adPlacement) {
    super(activity, adPlacement);
    String siteId = adPlacement.getPubid();
    String placementId = adPlacement.getSiteid();
    init(activity, siteId);
    AdsManager.log(TAG(), "interstitial created " + siteId + " " + placementId);
  }

  @Override
  void onRequestInterstitial(@NonNull Activity activity, @NonNull RequestData requestData) {
    applyTargetParams(requestData.targetParams);
    try {
      // A new instance is created on every request from requestData.siteId, replacing any earlier
      // one.
      interstitial = InterstitialAd.createInstance(requestData.siteId);
      interstitial.setListener(this);
      interstitial.load(activity, null);
    } catch (MMException e) {
      e.printStackTrace();
      AdsManager.log(TAG(), "create interstitial", e);
    }
  }

  @Override
  boolean onDisplayInterstitial(@NonNull Activity activity) {
    // Computed before show, so the method returns true even if show then throws.
    boolean result = interstitial != null && interstitial.isReady();
    if (result) {
      try {
        interstitial.show(activity);
      } catch (MMException e) {
        e.printStackTrace();
        AdsManager.log(TAG(), "show interstitial", e);
      }
    }
    return result;
  }

  @Override
  public void onLoaded(InterstitialAd unused) {
    AdsManager.log(TAG(), "InterstitialListener.onAdLoadSucceeded");
    onInterstitialLoaded();
  }

  @Override
  public void onLoadFailed(InterstitialAd unused, InterstitialAd.InterstitialErrorStatus errorStatus) {
    AdsManager.log(TAG(), "InterstitialListener.onAdLoadFailed");
    onInterstitialLoadFailed(errorStatus.getErrorCode(), errorStatus.getDescription());
    // Cleared so that onDisplayInterstitial returns false until a new request loads an ad.
    interstitial = null;
  }

  @Override
  public void onShown(InterstitialAd unused) {
    AdsManager.log(TAG(), "InterstitialListener.onAdDisplayed");
    onInterstitialDisplayed();
  }

  // A show failure is only logged; the interstitial is kept, not cleared.
  @Override
  public void onShowFailed(InterstitialAd interstitialAd, InterstitialAd.InterstitialErrorStatus errorStatus) {
    AdsManager.log(TAG(), "InterstitialListener.onShowFailed");
  }

  @Override
  public void onClosed(InterstitialAd unused) {
    AdsManager.log(TAG(), "InterstitialListener.onAdDismissed");
    onInterstitialClosed();
    // Cleared after closing, so a shown ad can't be displayed again without a new request.
    interstitial = null;
  }

  // These remaining interstitial events are only logged.
  @Override
  public void onClicked(InterstitialAd unused) {
    AdsManager.log(TAG(), "InterstitialListener.onClicked");
  }

  @Override
  public void onAdLeftApplication(InterstitialAd interstitialAd) {
    AdsManager.log(TAG(), "InterstitialListener.onAdLeftApplication");
  }

  @Override
  public void onExpired(InterstitialAd interstitialAd) {
    AdsManager.log(TAG(), "InterstitialListener.onExpired");
  }
}
