/*
 * Process-wide cache and factory for config objects keyed by ad network and ad format, built from
 * the configuration that SdkManager holds. Construction and reset run the same four steps in
 * order: read the native_ad_support JSON, parse the adapters array into details keyed by format,
 * hand the native support JSON to AdapterVersionRegistry, then load the default ad sizes.
 * getAdapter and getWrapper return a cached entry for a network and format, or build one through
 * createAdapter or createWrapper, which store what they build. Adapter versions that the app
 * registers go to AdapterVersionRegistry, and together with the native support mappings they
 * decide isSdkSupported.
 */
package p.haeg.ads;

import android.text.TextUtils;

import com.mibefen.sdk.adapter.AdapterMismatchListener;
import com.mibefen.sdk.configuration.model.adapter.RefAdapterConfigDetails;
import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdapterManager {
    /**
     * Monitor for the guarded creation in getInstance.
     */
    public static final Object lock = new Object();
    /**
     * Marked volatile so a thread that skips the lock in getInstance sees a fully built manager.
     */
    public static volatile AdapterManager instance;
    public final Gson gson = new GsonBuilder().create();
    /**
     * Adapter configs by network, then by format. A network can map to null until createAdapter
     * stores its first format, and a cached value can itself be null.
     */
    public final Map<AdSdk, Map<AdFormat, Object>> adapterCache = new HashMap<>();
    /**
     * Same shape as adapterCache, holding the MediationConfig objects that createWrapper builds.
     */
    public final Map<AdSdk, Map<AdFormat, MediationConfig>> wrapperCache = new HashMap<>();
    /**
     * One details object per format. If the adapters array lists a format twice, the later entry
     * overwrites the earlier one.
     */
    public final Map<AdFormat, RefAdapterConfigDetails> adapterDetailsByFormat = new HashMap<>();
    /**
     * Set to an empty object when the read throws, so isSdkSupported can still call optJSONArray
     * on it.
     */
    public JSONObject nativeAdSupportConfig;
    public DefaultAdSizes updater;

    public AdapterManager() {
        // Order matters: applyNativeAdSupport passes nativeAdSupportConfig to the registry, so the
        // config must be loaded first.
        loadNativeAdSupport();
        loadAdapterDetails();
        applyNativeAdSupport();
        initUpdater();
    }

    public static AdapterManager getInstance() {
        // Double-checked locking. The outer check avoids the lock once the manager exists. The
        // inner check stops two threads that both saw null from each building a manager.
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new AdapterManager();
                }
            }
        }
        return instance;
    }

    public void addMismatchListener(AdapterMismatchListener listener) {
        AdapterVersionRegistry.INSTANCE.setMismatchListener(listener);
    }

    public final void initUpdater() {
        // The DefaultAdSizes object is built only once; later calls, as from reset, only reload
        // its sizes.
        if (this.updater == null) {
            this.updater = new DefaultAdSizes();
        }
        this.updater.loadSizes();
    }

    public final void loadAdapterDetails() {
        try {
            // A JSONException stops parsing at the entry that caused it. Entries already put in
            // adapterDetailsByFormat stay there, and the rest are skipped.
            JSONArray adapterArray = SdkManager.INSTANCE.getSdkConfigHolder().getJsonArray("adapters");
            for (int i = 0; i < adapterArray.length(); i++) {
                String adapterJson = adapterArray.get(i).toString();
                RefAdapterConfigDetails adapterConfig = gson.fromJson(adapterJson, RefAdapterConfigDetails.class);
                adapterDetailsByFormat.put(adapterConfig.getAdFormat(), adapterConfig);
            }
        } catch (JSONException e) {
            AdLogger.ignoreException(e);
        }
    }

    public final void loadNativeAdSupport() {
        try {
            nativeAdSupportConfig = SdkManager.INSTANCE.getSdkConfigHolder().getJsonObject("native_ad_support");
        } catch (Exception e) {
            nativeAdSupportConfig = new JSONObject();
            AdLogger.ignoreException(e);
        }
    }

    public void reset() {
        // With both caches emptied, the next getAdapter or getWrapper call for any pair rebuilds
        // from the current configuration.
        adapterCache.clear();
        wrapperCache.clear();
        loadNativeAdSupport();
        // adapterDetailsByFormat is not cleared first. A format missing from the new adapters
        // array keeps its earlier details, and formats that are present are overwritten.
        loadAdapterDetails();
        applyNativeAdSupport();
        initUpdater();
    }

    public final void applyNativeAdSupport() {
        AdapterVersionRegistry.INSTANCE.initialize(nativeAdSupportConfig);
    }

    public void registerAdapter(AdSdk network, String adapterVersion) {
        // A null or empty version is ignored, leaving any version registered before in place.
        if (TextUtils.isEmpty(adapterVersion)) return;
        AdapterVersionRegistry.INSTANCE.setIntegratedVersion(network, adapterVersion);
    }

    public Object getAdapter(AdSdk mediationId, AdFormat adFormat) {
        // A network seen for the first time gets a null placeholder, so the lookup below finds no
        // map and falls through to createAdapter, which replaces the null with a real map. For
        // example, the first getAdapter(ADMOB, BANNER) builds a JsonBannerConfig and stores it,
        // and the second call returns that same object.
        if (!adapterCache.containsKey(mediationId)) {
            adapterCache.put(mediationId, null);
        }
        Map<AdFormat, Object> formatsForAdapters = adapterCache.get(mediationId);
        // containsKey is used rather than a null check, so a null that createAdapter cached is
        // returned as it is, with no rebuild.
        if (formatsForAdapters != null && formatsForAdapters.containsKey(adFormat)) {
            return adapterCache.get(mediationId).get(adFormat);
        }
        return createAdapter(mediationId, adFormat);
    }

    public AdSdk getAdSdkByAdapterName(String adapterName, AdFormat af) {
        if (TextUtils.isEmpty(adapterName)) {
            return AdSdk.NONE;
        }
        // Without details for this format the answer is NONE, the same as for an empty name.
        if (adapterDetailsByFormat.containsKey(af)) {
            return adapterDetailsByFormat.get(af).getAdSdkByAdapterName(adapterName);
        }
        return AdSdk.NONE;
    }

    public String getAdapterVersion(AdSdk network) {
        return AdapterVersionRegistry.INSTANCE.getIntegratedVersion(network);
    }

    // Supported when some mapping allows this adapter version and this SDK version
    public boolean isSdkSupported(AdSdk sdk) {
        // Mappings are listed under the SDK's lower-case name. A network with no array listed is
        // never supported.
        JSONArray versionMappings = nativeAdSupportConfig.optJSONArray(sdk.getLowerCaseName());
        if (versionMappings == null) return false;

        // The SDK's own version is fixed here as the string 2.7.1 and parsed the same way as the
        // configured versions.
        Integer currentSdkVersion = AppUtils.parseVersion("2.7.1");
        int adapterVersion = AppUtils.parseVersion(getAdapterVersion(sdk));
        // A result of -1 from parseVersion counts as having no usable adapter version, so the
        // network is reported as unsupported.
        if (adapterVersion == -1) return false;

        for (int i = 0; i < versionMappings.length(); i++) {
            JSONObject mapping = versionMappings.optJSONObject(i);
            if (mapping == null) continue;

            // A mapping passes in two steps. First, its ad_ver must parse to at least the
            // integrated adapter version. Second, its sdk_ver must parse to no more than the
            // parsed SDK version. A missing key falls back to the string 99999 and is parsed like
            // any other value.
            int minAdapterVersion = AppUtils.parseVersion(mapping.optString("ad_ver", "99999"));
            if (minAdapterVersion >= adapterVersion) {
                int minSdkVersion = AppUtils.parseVersion(mapping.optString("sdk_ver", "99999"));
                // The first mapping that passes both tests returns true, and later mappings are
                // not read.
                if (minSdkVersion <= currentSdkVersion) return true;
            }
        }
        return false;
    }

    public final MediationConfig createWrapper(AdSdk mediationId, AdFormat adFormat) {
        // Any format outside the four cases leaves wrapper null, and that null is still cached
        // below.
        MediationConfig wrapper = null;
        switch (adFormat) {
            case BANNER:
                wrapper = new BannerMediationConfig(getSdkConfig(mediationId));
                break;
            case INTERSTITIAL:
                wrapper = new InterstitialAdConfig(getSdkConfig(mediationId));
                break;
            case REWARDED:
                wrapper = new RewardedConfig(getSdkConfig(mediationId));
                break;
            case NATIVE:
                wrapper = new NativeMediationConfig(getSdkConfig(mediationId));
                break;
        }
        // A get that returns null covers both a network never seen and the null placeholder that
        // getWrapper inserts.
        if (wrapperCache.get(mediationId) == null) {
            wrapperCache.put(mediationId, new HashMap<>());
        }
        wrapperCache.get(mediationId).put(adFormat, wrapper);
        return wrapper;
    }

    /**
     * Builds the adapter config for the network and format from that network's adapter settings.
     * Unsupported pairs return null without caching, so they run through this switch on every
     * call. BELLALIN NATIVE breaks out with a null adapter, which is cached.
     */
    public final Object createAdapter(AdSdk mediationId, AdFormat adFormat) {
        Object adapter = null;

        switch (mediationId) {
            case ADMOB:
                switch (adFormat) {

                    case BANNER:
                        adapter = new JsonBannerConfig(getAdapterSettings(AdSdk.ADMOB));
                        break;
                    case INTERSTITIAL:
                        adapter = new InterstitialTagConfig(getAdapterSettings(AdSdk.ADMOB));
                        break;
                    case REWARDED:
                        adapter = new RewardedTagConfig(getAdapterSettings(AdSdk.ADMOB));
                        break;
                    case NATIVE:
                        // ADMOB NATIVE is built from the GAM adapter settings, not the ADMOB ones.
                        adapter = new NativeAdNetworkConfig(getAdapterSettings(AdSdk.GAM));
                        break;
                    default:
                        return null;
                }
                break;
            case GAM:
                switch (adFormat) {
                    case BANNER:
                        adapter = new BannerConfigParser(getAdapterSettings(AdSdk.GAM));
                        break;
                    case INTERSTITIAL:
                        adapter = new GamInterstitialConfig(getAdapterSettings(AdSdk.GAM));
                        break;
                    case REWARDED:
                        adapter = new GamRewardedConfig(getAdapterSettings(AdSdk.GAM));
                        break;
                    case NATIVE:
                        adapter = new NativeAdNetworkConfig(getAdapterSettings(AdSdk.GAM));
                        break;
                    default:
                        return null;
                }
                break;
            case FYBER:
                switch (adFormat) {
                    case BANNER:
                        adapter = new BannerAdConfig(getAdapterSettings(AdSdk.FYBER));
                        break;
                    case INTERSTITIAL:
                        adapter = new FyberInterstitialConfig(getAdapterSettings(AdSdk.FYBER));
                        break;
                    case REWARDED:
                        adapter = new FyberRewardedConfig(getAdapterSettings(AdSdk.FYBER));
                        break;
                    default:
                        return null;
                }
                break;
            case BELLALIN:
                switch (adFormat) {
                    case BANNER:
                        adapter = new BellalinBannerConfig(getAdapterSettings(AdSdk.BELLALIN));
                        break;
                    case INTERSTITIAL:
                        adapter = new BellalinInterstitialConfig(getAdapterSettings(AdSdk.BELLALIN));
                        break;
                    case REWARDED:
                        adapter = new BellalinRewardedConfig(getAdapterSettings(AdSdk.BELLALIN));
                        break;
                    case NATIVE:
                        break;
                    default:
                        return null;
                }
                break;
            case FACEBOOK:
                switch (adFormat) {
                    case BANNER:
                        adapter = new AdDataConfig(getAdapterSettings(AdSdk.FACEBOOK));
                        break;
                    case INTERSTITIAL:
                        adapter = new FacebookInterstitialConfig(getAdapterSettings(AdSdk.FACEBOOK));
                        break;
                    case REWARDED:
                        adapter = new FacebookRewardedConfig(getAdapterSettings(AdSdk.FACEBOOK));
                        break;
                    case NATIVE:
                        adapter = new FacebookNativeConfig(getAdapterSettings(AdSdk.FACEBOOK));
                        break;
                    default:
                        return null;
                }
                break;
            case INMOBI:
                switch (adFormat) {
                    case BANNER:
                        adapter = new BannerConfig(getAdapterSettings(AdSdk.INMOBI));
                        break;

                    case INTERSTITIAL:
                        adapter = new InMobiInterstitialConfig(getAdapterSettings(AdSdk.INMOBI));
                        break;
                    case REWARDED:
                        adapter = new InMobiRewardedConfig(getAdapterSettings(AdSdk.INMOBI));
                        break;
                    case NATIVE:
                        adapter = new InMobiNativeConfig(getAdapterSettings(AdSdk.INMOBI));
                        break;
                    default:
                        return null;
                }
                break;
            case MINTEGRAL:
                switch (adFormat) {
                    case BANNER:
                        adapter = new MintegralBannerConfig(getAdapterSettings(AdSdk.MINTEGRAL));
                        break;
                    case INTERSTITIAL:
                        adapter = new MintegralInterstitialConfig(getAdapterSettings(AdSdk.MINTEGRAL));
                        break;
                    case REWARDED:
                        adapter = new MintegralRewardedConfig(getAdapterSettings(AdSdk.MINTEGRAL));
                        break;
                    case NATIVE:
                        adapter = new NativeConfig(getAdapterSettings(AdSdk.MINTEGRAL));
                        break;
                    default:
                        return null;
                }
                break;
            case ADCOLONY:
                switch (adFormat) {
                    case BANNER:
                        adapter = new AdConfig(getAdapterSettings(AdSdk.ADCOLONY));
                        break;
                    default:
                        return null;
                }
                break;
            case CHARTBOOST:
                switch (adFormat) {
                    case BANNER:
                        adapter = new BidConfig(getAdapterSettings(AdSdk.CHARTBOOST));
                        break;
                    case INTERSTITIAL:
                        adapter = new ChartboostInterstitialConfig(getAdapterSettings(AdSdk.CHARTBOOST));
                        break;
                    case REWARDED:
                        adapter = new RewardedVideoConfig(getAdapterSettings(AdSdk.CHARTBOOST));
                        break;
                    default:
                        return null;
                }
                break;
            case IRONSOURCE:
                switch (adFormat) {
                    case BANNER:
                        adapter = new IronSourceBannerConfig(getAdapterSettings(AdSdk.IRONSOURCE));
                        break;
                    case INTERSTITIAL:
                        adapter = new InterstitialConfig(getAdapterSettings(AdSdk.IRONSOURCE));
                        break;
                    case REWARDED:
                        adapter = new IronSourceRewardedConfig(getAdapterSettings(AdSdk.IRONSOURCE));
                        break;
                    default:
                        return null;
                }
                break;
            case APPLOVIN:
                switch (adFormat) {
                    case BANNER:
                        adapter = new AppLovinBannerConfig(getAdapterSettings(AdSdk.APPLOVIN));
                        break;
                    case INTERSTITIAL:
                        // APPLOVIN INTERSTITIAL builds a GenericAdNetworkConfig, the type that
                        // AppLovinStaticInterstitialAd casts its config to.
                        adapter = new GenericAdNetworkConfig(getAdapterSettings(AdSdk.APPLOVIN));
                        break;
                    case REWARDED:
                        adapter = new AppLovinRewardedConfig(getAdapterSettings(AdSdk.APPLOVIN));
                        break;
                    case NATIVE:
                        adapter = new AppLovinNativeConfig(getAdapterSettings(AdSdk.APPLOVIN));
                        break;
                    default:
                        return null;
                }
                break;
            case UNITY:
                switch (adFormat) {
                    case BANNER:
                        adapter = new UnityBannerConfig(getAdapterSettings(AdSdk.UNITY));
                        break;
                    case INTERSTITIAL:
                        adapter = new UnityInterstitialConfig(getAdapterSettings(AdSdk.UNITY));
                        break;
                    case REWARDED:
                        adapter = new UnityRewardedConfig(getAdapterSettings(AdSdk.UNITY));
                        break;
                    default:
                        return null;
                }
                break;
            case VUNGLE:
                switch (adFormat) {
                    case BANNER:
                        adapter = new VungleBannerConfig(getAdapterSettings(AdSdk.VUNGLE));
                        break;
                    case INTERSTITIAL:
                        adapter = new VungleInterstitialConfig(getAdapterSettings(AdSdk.VUNGLE));
                        break;
                    case REWARDED:
                        adapter = new VungleRewardedConfig(getAdapterSettings(AdSdk.VUNGLE));
                        break;
                    default:
                        return null;
                }
                break;
            default:
                return null;
        }
        // As in createWrapper, this handles both an absent network and the null placeholder that
        // getAdapter inserts, before the new entry is stored.
        if (adapterCache.get(mediationId) == null) {
            adapterCache.put(mediationId, new HashMap<>());
        }
        adapterCache.get(mediationId).put(adFormat, adapter);
        return adapter;
    }

    public final JSONObject getSdkConfig(AdSdk sdk) {
        // Mediation-level config for a network, read by createWrapper. getAdapterSettings reads
        // the per-network ad SDK config instead, for createAdapter.
        return SdkManager.INSTANCE.getSdkConfig().getMediationConfig(sdk);
    }

    public MediationConfig getWrapper(AdSdk mediationId, AdFormat adFormat) {
        if (!wrapperCache.containsKey(mediationId)) {
            wrapperCache.put(mediationId, null);
        }
        Map<AdFormat, MediationConfig> formatsForMediation = wrapperCache.get(mediationId);
        if (formatsForMediation != null && formatsForMediation.containsKey(adFormat)) {
            return wrapperCache.get(mediationId).get(adFormat);
        }
        return createWrapper(mediationId, adFormat);
    }

    public final JSONObject getAdapterSettings(AdSdk sdk) {
        return SdkManager.INSTANCE.getSdkConfig().getAdSdkConfig(sdk);
    }

    public DefaultAdSizes getUpdater() {
        // Returns the same DefaultAdSizes instance across reset calls.
        return updater;
    }

}
