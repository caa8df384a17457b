package psm.advertising.androidsdk;

import android.support.v4.util.SimpleArrayMap;
import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds common parameters used by library.
 */
public final class PsmAdParameters {

    /**
     * Query parameter names appended to the request URL by PsmAdDownloader. Most fields below are
     * sent in the OpenRTB JSON body instead, and some go in both places.
     */
    public static final String SPACE_ID_PARAM_NAME = "as";
    
    public static final String REQUEST_ID_PARAM_NAME = "requestID";
    
    public static final String OLA_ID_PARAM_NAME = "olaID";
    
    /**
     * The type of the native sdk.
     */
    public static final String SDK_PLATFORM_PARAM_NAME = "sdk_platform";
    
    /**
     * The version of the native sdk.
     */
    public static final String SDK_VERSION_PARAM_NAME = "sdk_version";
    
    /**
     * Browser user agent string.
     */
    public static final String UA_PARAM_NAME = "ua";
    
    /**
     * ID sanctioned for advertiser use.
     */
    public static final String GPID_PARAM_NAME = "gpid";
    
    /**
     * Inverse of the limit ad tracking flag: 1 = tracking enabled, 0 = tracking limited.
     */
    public static final String ATE_PARAM_NAME = "ate";
    
    /**
     * Latitude from -90.0 to +90.0, where negative is south.
     */
    public static final String LAT_PARAM_NAME = "lat";
    
    /**
     * Longitude from -180.0 to +180.0, where negative is west.
     */
    public static final String LONG_PARAM_NAME = "long";
    
    /**
     * Appended to the request URL with no emptiness check.
     */
    public String spaceId = null;
    
    public String olaId = null;
    
    // Structure specification
    
    public final SimpleArrayMap<String, String> otherParams = new SimpleArrayMap<>();
    
    /*
     * Unique ID of this request.
     */
    public String requestId = null;
    
    /*
     * 0 = live, 1 = test.
     */
    public Integer requestTest = null;
    
    /*
     * Name of display manager used to render creatives.
     */
    public String impDisplayManager = null;
    
    /*
     * Version of impDisplayManager.
     */
    public String impDisplayManagerVersion = null;
    
    /*
     * Array of IAB content categories of the current section of the app.
     */
    public final ArrayList<String> appSectionCategories = new ArrayList<>();
    
    /*
     * Array of IAB content categories that describe the current page within the app.
     */
    public final ArrayList<String> appPageCategories = new ArrayList<>();
    
    /*
     * Application version.
     */
    public String appVersion = null;
    
    /*
     * Comma separated list of keywords about the app.
     */
    public String appKeywords = null;
    
    /*
     * ID uniquely identifying the content.
     */
    public String contentId = null;
    
    /*
     * Content episode number (typically applies to video content).
     */
    public Integer contentEpisode = null;
    
    /*
     * Content title.
     * Video examples: "Search Committee" (television) or "A New Hope" (movie) or "Endgame" (made for web).
     */
    public String contentTitle = null;
    
    /*
     * Content series.
     * Video examples: "The Office" (television) or "Star Wars" (movie) or "Arby ‘N’ the Chief" (made for web).
     */
    public String contentSeries = null;
    
    /*
     * Content season (e.g., "Season 3").
     */
    public String contentSeason = null;
    
    /*
     * Original URL of the content for which impression is available.
     */
    public String contentUrl = null;
    
    /*
     * Array of IAB content categories that describe the content.
     */
    public final ArrayList<String> contentCategories = new ArrayList<>();
    
    /*
     * Video quality per IAB’s classification. Null means unknown.
     * The supported values are:
     * 1=Professionally Produced
     * 2=Prosumer
     * 3=User Generated (UGC)
     */
    public Integer contentVideoQuality = null;
    
    /*
     * Type of content.
     * 1.Video
     * 2.Game
     * 3.Music
     * 4.Application
     * 5.Text
     * 6.Other
     */
    public Integer contentContext = null;
    
    /*
     * Content rating (e.g., "MPAA").
     */
    public String contentRating = null;
    
    /*
     * User rating of the content (e.g., number of stars, likes, etc.).
     */
    public String contentUserRating = null;
    
    /*
     * Media rating per QAG guidelines.
     */
    public Integer contentQagMediaRating = null;
    
    /*
     * Comma separated list of keywords describing the content.
     */
    public String contentKeywords = null;
    
    /*
     * 0 = not live, 1 = content is live (e.g., stream, live blog). Null means unknown.
     */
    public Integer contentLiveStream = null;
    
    /*
     * Relationship of the content source.
     */
    public Integer contentSourceRelationship = null;
    
    /*
     * Length of content (appropriate for video or audio) in seconds.
     */
    public Integer contentLength = null;
    
    /*
     * Content language using ISO-639-1-alpha-2.
     */
    public String contentLanguage = null;
    
    /*
     * 0 = content is not embeddable, 1 = content is embeddable. Null means unknown.
     */
    public Integer contentEmbeddable = null;
    
    /*
     * Content producer or originator ID. Useful if content is syndicated and may be posted on a site using embed tags.
     */
    public String contentProducerId = null;
    
    /*
     * Content producer or originator name (e.g., "Warner Bros", "NBC", "CNN").
     */
    public String contentProducerName = null;
    
    /*
     * Array of IAB content categories that describe the content producer.
     */
    public final ArrayList<String> contentProducerCategories = new ArrayList<>();
    
    /*
     * Highest level domain of the content producer (e.g., "producer.example").
     */
    public String contentProducerDomain = null;
    
    /*
     * Browser user agent string.
     */
    public String deviceUserAgent = null;

    /*
     * 0 = tracking is unrestricted, 1 = tracking must be limited per commercial guidelines.
     */
    public Integer deviceLimitAdTracking = null;

    /*
     * The general type of device.
     * 1=Mobile/Tablet
     * 2=PC
     * 3=Connected TV
     * 4=Phone
     * 5=Tablet
     * 6=Connected Device
     * 7=Set Top Box
     */
    public Integer deviceType = null;

    /*
     * Device make (e.g., "Apple").
     */
    public String deviceMake = null;
    
    /*
     * Device model (e.g., "iPhone").
     */
    public String deviceModel = null;
    
    /*
     * Device operating system (e.g., "iOS").
     */
    public String deviceOs = null;
    
    /*
     * Device operating system version (e.g., "3.1.2").
     */
    public String deviceOsVersion = null;
    
    /*
     * Hardware version of the device (e.g., "5S" for iPhone 5S).
     */
    public String deviceHardwareVersion = null;
    
    /*
     * Physical height of the screen in pixels.
     */
    public Integer devicePixelsHeight = null;
    
    /*
     * Physical width of the screen in pixels.
     */
    public Integer devicePixelsWidth = null;

    /*
     * Screen size as pixels per linear inch.
     */
    public Integer devicePpi = null;

    /*
     * The ratio of physical pixels to device independent pixels.
     */
    public Float devicePxRatio = null;
    
    /*
     * Language using ISO-639-1-alpha-2.
     */
    public String deviceLanguage = null;
    
    /*
     * Carrier or ISP.
     */
    public String deviceCarrier = null;
    
    /*
     * Network connection type.
     */
    public Integer deviceConnectionType = null;
    /*
     * ID sanctioned for advertiser use in the clear (i.e., not hashed).
     */
    public String deviceIfa = null;

    /*
     * 0 = no javascript, 1 = javascript
     */
    public Integer deviceJs = null;
    
    /*
     * Latitude from -90.0 to +90.0, where negative is south.
     */
    public Double geoLatitude = null;
    
    /*
     * Longitude from -180.0 to +180.0, where negative is west.
     */
    public Double geoLongitude = null;
    
    /*
     * Source of location data; recommended when lat/lon is provided.
     * 1=IP address
     * 2=Device Geography (e.g., GPS)
     * 3=User provided (e.g., registration data)
     */
    public Integer geoType = null;
    
    /*
     * Country using ISO-3166-1-alpha-3.
     */
    public String geoCountry = null;
    
    /*
     * Region using ISO-3166-2; recommended for country = USA.
     */
    public String geoRegion = null;
    
    /*
     * City using United Nations Code for Trade and Transport Locations.
     */
    public String geoCity = null;
    
    /*
     * Zip/postal code.
     */
    public String geoZip = null;
    
    /*
     * Unique customer id.
     */
    public String userId = null;
    
    /*
     * Year of birth as a 4-digit integer.
     */
    public Integer userYearOfBirth = null;
    
    /*
     * Gender, where “M” = male, “F” = female, “O” = known to be other (i.e., omitted is unknown).
     */
    public String userGender = null;
    
    /*
     * Comma separated list of keywords of consumer interests or intent.
     */
    public String userKeywords = null;
    
    /*
     * Indicator of whether or not this request came from a COPPA subject (where 1 = COPPA applies).
     */
    public Integer regsCoppa = null;
    
    /**
     * Gives the URL value for ate. A stored 1 gives 0, any other value (0, 2, -1) gives 1, and
     * null gives null so that the parameter is left out.
     */
    public Integer invertDeviceLimitAdTracking() {
        if (null != deviceLimitAdTracking) {
            int tempAte = (deviceLimitAdTracking.intValue() == 1) ? 0 : 1;
            return tempAte;
        }
        return null;
    }
    
    /**
     * Builds the OpenRTB request body. Null numbers and null or empty strings are left out, while
     * a set number, even 0, is kept. Each nested object or array is added only if it ends up
     * non-empty, so an instance with nothing set yields "{}".
     */
    String constructRequestJsonString() {
        JSONObject requestJsonObj = new JSONObject();
        try {
            if (!TextUtils.isEmpty(requestId)) {
                requestJsonObj.put("id", requestId);
            }
            // Sent for any non-null value, not only 0 or 1.
            if (null != requestTest) {
                requestJsonObj.put("test", requestTest);
            }
            
            // imp holds at most one entry, built only from the display manager fields.
            JSONArray impJsonObj = new JSONArray();
            JSONObject tmpImpJsonObj = new JSONObject();
            if (!TextUtils.isEmpty(impDisplayManager)) {
                tmpImpJsonObj.put("displaymanager", impDisplayManager);
            }
            if (!TextUtils.isEmpty(impDisplayManagerVersion)) {
                tmpImpJsonObj.put("displaymanagerver", impDisplayManagerVersion);
            }
            // An empty imp entry is not added, so the array stays empty and "imp" is left out
            // below.
            if (tmpImpJsonObj.length() > 0) {
                impJsonObj.put(tmpImpJsonObj);
            }
            if (impJsonObj.length() > 0) {
                requestJsonObj.put("imp", impJsonObj);
            }
            
            JSONObject appJsonObj = new JSONObject();
            if (appSectionCategories.size() > 0) {
                // Empty category lists are left out rather than sent as [].
                JSONArray appSectionCategoriesJsonArray = new JSONArray(appSectionCategories);
                appJsonObj.put("sectioncat", appSectionCategoriesJsonArray);
            }
            if (appPageCategories.size() > 0) {
                JSONArray pageCategoriesJsonArray = new JSONArray(appPageCategories);
                appJsonObj.put("pagecat", pageCategoriesJsonArray);
            }
            if (!TextUtils.isEmpty(appVersion)) {
                appJsonObj.put("ver", appVersion);
            }
            if (!TextUtils.isEmpty(appKeywords)) {
                appJsonObj.put("keywords", appKeywords);
            }
            // content is nested inside app, and producer is nested inside content.
            JSONObject contentJsonObj = new JSONObject();
            if (!TextUtils.isEmpty(contentId)) {
                contentJsonObj.put("id", contentId);
            }
            if (null != contentEpisode) {
                contentJsonObj.put("episode", contentEpisode);
            }
            if (!TextUtils.isEmpty(contentTitle)) {
                contentJsonObj.put("title", contentTitle);
            }
            if (!TextUtils.isEmpty(contentSeries)) {
                contentJsonObj.put("series", contentSeries);
            }
            if (!TextUtils.isEmpty(contentSeason)) {
                contentJsonObj.put("season", contentSeason);
            }
            JSONObject contentProducerJsonObj = new JSONObject();
            if (!TextUtils.isEmpty(contentProducerId)) {
                contentProducerJsonObj.put("id", contentProducerId);
            }
            if (!TextUtils.isEmpty(contentProducerName)) {
                contentProducerJsonObj.put("name", contentProducerName);
            }
            if (contentProducerCategories.size() > 0) {
                JSONArray contentProducerCategoriesJsonArray = new JSONArray(contentProducerCategories);
                contentProducerJsonObj.put("cat", contentProducerCategoriesJsonArray);
            }
            if (!TextUtils.isEmpty(contentProducerDomain)) {
                contentProducerJsonObj.put("domain", contentProducerDomain);
            }
            // Added only if at least one producer field is set. A producer alone is enough to make
            // content non-empty.
            if (contentProducerJsonObj.length() > 0) {
                contentJsonObj.put("producer", contentProducerJsonObj);
            }
            
            if (!TextUtils.isEmpty(contentUrl)) {
                contentJsonObj.put("url", contentUrl);
            }
            if (contentCategories.size() > 0) {
                JSONArray contentCategoriesJsonArray = new JSONArray(contentCategories);
                contentJsonObj.put("cat", contentCategoriesJsonArray);
            }
            if (null != contentVideoQuality) {
                contentJsonObj.put("videoquality", contentVideoQuality);
            }
            if (null != contentContext) {
                contentJsonObj.put("context", contentContext);
            }
            if (!TextUtils.isEmpty(contentRating)) {
                contentJsonObj.put("contentrating", contentRating);
            }
            if (!TextUtils.isEmpty(contentUserRating)) {
                contentJsonObj.put("userrating", contentUserRating);
            }
            if (null != contentQagMediaRating) {
                contentJsonObj.put("qagmediarating", contentQagMediaRating);
            }
            if (!TextUtils.isEmpty(contentKeywords)) {
                contentJsonObj.put("keywords", contentKeywords);
            }
            if (null != contentLiveStream) {
                contentJsonObj.put("livestream", contentLiveStream);
            }
            if (null != contentSourceRelationship) {
                contentJsonObj.put("sourcerelationship", contentSourceRelationship);
            }
            if (null != contentLength) {
                contentJsonObj.put("len", contentLength);
            }
            if (!TextUtils.isEmpty(contentLanguage)) {
                contentJsonObj.put("language", contentLanguage);
            }
            if (null != contentEmbeddable) {
                contentJsonObj.put("embeddable", contentEmbeddable);
            }
            // Attached before the emptiness check on app, so content alone is enough to emit
            // "app".
            if (contentJsonObj.length() > 0) {
                appJsonObj.put("content", contentJsonObj);
            }
            if (appJsonObj.length() > 0) {
                requestJsonObj.put("app", appJsonObj);
            }
            
            JSONObject deviceJsonObj = new JSONObject();
            if (!TextUtils.isEmpty(deviceUserAgent)) {
                deviceJsonObj.put("ua", deviceUserAgent);
            }
            // lmt is sent here as given, while the URL carries its inverse as ate.
            if (null != deviceLimitAdTracking) {
                deviceJsonObj.put("lmt", deviceLimitAdTracking);
            }
            if (null != deviceType) {
                deviceJsonObj.put("devicetype", deviceType);
            }
            if (!TextUtils.isEmpty(deviceMake)) {
                deviceJsonObj.put("make", deviceMake);
            }
            if (!TextUtils.isEmpty(deviceModel)) {
                deviceJsonObj.put("model", deviceModel);
            }
            if (!TextUtils.isEmpty(deviceOs)) {
                deviceJsonObj.put("os", deviceOs);
            }
            if (!TextUtils.isEmpty(deviceOsVersion)) {
                deviceJsonObj.put("osv", deviceOsVersion);
            }
            if (!TextUtils.isEmpty(deviceHardwareVersion)) {
                deviceJsonObj.put("hwv", deviceHardwareVersion);
            }
            if (null != devicePixelsHeight) {
                deviceJsonObj.put("h", devicePixelsHeight);
            }
            if (null != devicePixelsWidth) {
                deviceJsonObj.put("w", devicePixelsWidth);
            }
            if (null != devicePpi) {
                deviceJsonObj.put("ppi", devicePpi);
            }
            if (null != devicePxRatio) {
                deviceJsonObj.put("pxratio", devicePxRatio);
            }
            if (!TextUtils.isEmpty(deviceLanguage)) {
                deviceJsonObj.put("language", deviceLanguage);
            }
            if (!TextUtils.isEmpty(deviceCarrier)) {
                deviceJsonObj.put("carrier", deviceCarrier);
            }
            if (null != deviceConnectionType) {
                deviceJsonObj.put("connectiontype", deviceConnectionType);
            }
            if (!TextUtils.isEmpty(deviceIfa)) {
                deviceJsonObj.put("ifa", deviceIfa);
            }
            if (null != deviceJs) {
                deviceJsonObj.put("js", deviceJs);
            }
            // geo is nested inside device, so geo alone is enough to emit "device".
            JSONObject deviceGeoJsonObj = new JSONObject();
            if (null != geoLatitude) {
                deviceGeoJsonObj.put("lat", geoLatitude);
            }
            if (null != geoLongitude) {
                deviceGeoJsonObj.put("lon", geoLongitude);
            }
            if (null != geoType) {
                deviceGeoJsonObj.put("type", geoType);
            }
            if (!TextUtils.isEmpty(geoCountry)) {
                deviceGeoJsonObj.put("country", geoCountry);
            }
            if (!TextUtils.isEmpty(geoRegion)) {
                deviceGeoJsonObj.put("region", geoRegion);
            }
            if (!TextUtils.isEmpty(geoCity)) {
                deviceGeoJsonObj.put("city", geoCity);
            }
            if (!TextUtils.isEmpty(geoZip)) {
                deviceGeoJsonObj.put("zip", geoZip);
            }
            // Latitude and longitude are sent independently, so either one may appear without the
            // other.
            if (deviceGeoJsonObj.length() > 0) {
                deviceJsonObj.put("geo", deviceGeoJsonObj);
            }
            if (deviceJsonObj.length() > 0) {
                requestJsonObj.put("device", deviceJsonObj);
            }
            
            JSONObject userJsonObj = new JSONObject();
            if (!TextUtils.isEmpty(userId)) {
                userJsonObj.put("id", userId);
            }
            if (null != userYearOfBirth) {
                userJsonObj.put("yob", userYearOfBirth);
            }
            if (!TextUtils.isEmpty(userGender)) {
                userJsonObj.put("gender", userGender);
            }
            if (!TextUtils.isEmpty(userKeywords)) {
                userJsonObj.put("keywords", userKeywords);
            }
            if (userJsonObj.length() > 0) {
                requestJsonObj.put("user", userJsonObj);
            }
            // regs carries only coppa and is left out when coppa is null.
            JSONObject regsJsonObj = new JSONObject();
            if (null != regsCoppa) {
                regsJsonObj.put("coppa", regsCoppa);
            }
            if (regsJsonObj.length() > 0) {
                requestJsonObj.put("regs", regsJsonObj);
            }
            
        } catch (JSONException e) {
            // put throws here only for a non-finite number, such as a NaN latitude or pixel ratio.
            // The request is then returned as built up to that point, without the object that was
            // being filled.
            e.printStackTrace();
        }
        // Never null. The result is at least "{}".
        return requestJsonObj.toString();
    }

}
