/*
 * Builds ad requests and sends them to an ad server as HTTP POSTs. Each instance holds settings
 * for one placement: tag, ad type, reward flags, creative id and keywords. Device and app facts
 * are looked up lazily and cached in static fields that every instance shares. The constructor
 * starts a background lookup of the advertising ID, which is stored statically when it finishes.
 * getAd checks connectivity first, then fillParams gathers every value into one reusable parameter
 * set, which the shared async client posts to the base URL plus a fixed path.
 */
package com.belvabex.sdk.adserver;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belvabex.sdk.util.VersionCode;
import com.belvabex.sdk.view.AdView;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

public class EbzAdServerClient {

    /**
     * Selectable server base URLs; setBaseUrl accepts any of these or any other string, and the
     * production one is the default held in mCurrentBaseUrl.
     */
    public static final String EBZ_BASE_URL_FIXING = "http://as.ebzfixing.io";
    public static final String EBZ_BASE_URL_STAGING = "http://as.ebzstaging.io";
    public static final String EBZ_BASE_URL_TESTING = "http://as.ebztesting.io";
    public static final String EBZ_BASE_URL_QA = "http://as.ebzqa.io";
    public static final String EBZ_BASE_URL_PROD = "http://as.ebz.io";
    private static final String EBZ_URL_PATH = "/mobile/api/getAd.htm";

    private static String LOG_TAG = "EbzAdServerClient"; // Log tag
    /**
     * Static, so setBaseUrl changes the endpoint for every instance, including requests later
     * built by clients created earlier.
     */
    private static String mCurrentBaseUrl = EBZ_BASE_URL_PROD;

    /**
     * One async HTTP client is shared by all instances; each getAd call posts through it, and the
     * response reaches the handler the caller passed in.
     */
    private static AsyncHttpClient httpClient = new AsyncHttpClient();
    /**
     * These device and app values are filled by their getters on first use and then reused for the
     * life of the process, so later changes, such as a new carrier, are not picked up.
     */
    private static DisplayMetrics mDisplayMetrics;
    private static String mSupportedOrientations;
    private static String mCountry;
    private static String mCarrier;
    private static String mLocation;
    private static String[] mInstalledApps;
    private static String mDeviceType = "Android";
    private static String mDeviceModel;
    private static String mPlatformVersion;
    private static String mDeviceLocale;
    private static String mAppId;
    private static String mAppVersion;
    private static String mAdvertisingId;

    private static String mAppDeviceFamily = "mobile";
    private static String mSDKVersion;

    /**
     * Per instance; recomputed on each getNetwork call while permission is granted, otherwise left
     * at its previous value, which is null before the first successful check.
     */
    private String mNetwork;
    private String mCreativeId = null;
    private boolean mRewarded = false;
    private EbzRewardInfo mEbzRewardInfo = null;
    private String[] mKeywords;

    private Context mContext;
    private AdView.PlacementAdType mPlacementAdType;
    private String mPlacementAdTag;

    /**
     * Looks up the advertising ID off the main thread; Play services failures are printed and give
     * an empty string instead of failing the task.
     */
    protected class RetrieveAdvertisingId extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            String advertisingId = "";
            AdvertisingIdClient.Info adInfo = null;
            try {
                adInfo = AdvertisingIdClient.getAdvertisingIdInfo(mContext);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (GooglePlayServicesNotAvailableException e) {
                e.printStackTrace();
            } catch (GooglePlayServicesRepairableException e) {
                e.printStackTrace();
            }
            // adInfo stays null when any of the three exceptions was caught, so the empty default
            // is returned.
            if (adInfo != null) {
                advertisingId = adInfo.getId();
            }
            Log.d(LOG_TAG, "Advertising ID retrieved: " + advertisingId);
            return advertisingId;
        }

        /**
         * Runs on the main thread after the lookup and writes the static field, so the ID is
         * shared by all instances; until the first lookup finishes, fillParams sends null, or a
         * value from an earlier instance, as userId.
         */
        @Override
        protected void onPostExecute(String advertisingId) {
            super.onPostExecute(advertisingId);
            EbzAdServerClient.mAdvertisingId = advertisingId;
        }

    }

    /**
     * Every instance starts a fresh advertising ID lookup, and the constructor returns before that
     * lookup completes.
     */
    public EbzAdServerClient(Context context, String placementAdTag, AdView.PlacementAdType placementAdType) {

        mContext = context;
        mPlacementAdType = placementAdType;
        mPlacementAdTag = placementAdTag;
        mCreativeId = null;
        new RetrieveAdvertisingId().execute();
    }

    public void setPlacementTag(String placementTag){
        mPlacementAdTag = placementTag;
    }
    /**
     * Forces getAd to send the given creative id.
     * @param creativeId the creative id to send
     */
    public void forceCreativeId(String creativeId){
        mCreativeId = creativeId;
    }

    public static void setBaseUrl(String baseUrl){
        mCurrentBaseUrl = baseUrl;
    }

    public static String getBaseUrl(){
        return mCurrentBaseUrl;
    }
    /**
     * Overrides the package-name default that getAppId would otherwise use; passing null makes the
     * next getAppId fall back to the package name again.
     */
    public static void forceAppId(String appId){
        mAppId = appId;
    }

    public void setRewarded(boolean rewarded) {
        mRewarded = rewarded;
    }

    /**
     * Defaults autoComplete to false; the reward info is only sent when setRewarded(true) was also
     * called.
     */
    public void setRewardInfo(String name) {
        setRewardInfo(name, false); // set default
    }

    public void setRewardInfo(String name, boolean autoComplete) {
        mEbzRewardInfo = new EbzRewardInfo(name, autoComplete);
    }

    public void setKeywords(String[] keywords){
        mKeywords = keywords;
    }
    /**
     * Ads Server URL
     */
    private String getServerUrl() {
        // Joins base and path with no separator added, so a base that ends with a slash yields a
        // double slash.
        return mCurrentBaseUrl + EBZ_URL_PATH;
    }

    /**
     * Reused across getAd calls: each fillParams replaces the values it puts, but nothing here
     * removes a key, so a cid or rewardInfo sent once stays in later requests from this instance.
     */
    private RequestParams mParams = new RequestParams();

    private void fillParams(){
        // mPlacementAdType must be non-null here or toString throws.
        mParams.put("tagType", mPlacementAdType.toString());
        mParams.put("tag", mPlacementAdTag);

        // incentivized is always sent as the text true or false; rewardInfo is the reward info
        // serialized as JSON text and is added only for rewarded requests that have one.
        if(mRewarded) {
            mParams.put("incentivized", "true");
            if(mEbzRewardInfo!=null) {
                mParams.put("rewardInfo", mEbzRewardInfo.toJson().toString());
            }
        } else {
            mParams.put("incentivized", "false");
        }

        if(mCreativeId != null){
            mParams.put("cid", mCreativeId);
        }
        mParams.put("appId", getAppId(mContext));
        mParams.put("userId", mAdvertisingId);
        // Screen values come from the cached DisplayMetrics: pixel height and width, plus
        // densityDpi sent as screenScale, e.g. 160 on a medium-density screen.
        mParams.put("screenHeight", String.valueOf(getDisplayMetrics(mContext).heightPixels));
        mParams.put("screenWidth", String.valueOf(getDisplayMetrics(mContext).widthPixels));
        mParams.put("screenScale", String.valueOf(getDisplayMetrics(mContext).densityDpi));
        mParams.put("sdkVersion", getSDKVersion());
        mParams.put("appVersion", getAppVersion(mContext));
        mParams.put("locale", getDeviceLocale(mContext));
        mParams.put("deviceModel", getDeviceModel());
        mParams.put("applicationDeviceFamily", mAppDeviceFamily);
        mParams.put("deviceType", mDeviceType);
        mParams.put("osVersion", getPlatformVersion());
        mParams.put("network", getNetwork(mContext));
        mParams.put("supportedOrientations", getSupportedOrientations(mContext));
        mParams.put("country", getCountry(mContext));
        mParams.put("carrier", getCarrier(mContext));
        mParams.put("location", getLocation(mContext));
        mParams.put("keywords", getKeywords(mContext, mKeywords));
    }

    /**
     * Method to make http call
     * @param onResponseHandler
     * @return true if connection could be initiated or false if the network is not available
     */
    public boolean getAd(AsyncHttpResponseHandler onResponseHandler)   {
        // check Internet connectivity
        ConnectivityManager cm = (ConnectivityManager)
                mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Returns false without ever calling the handler when no network is active or it is not
        // connected, so callers must handle that case themselves.
        NetworkInfo info = cm.getActiveNetworkInfo();
        if ((info == null || !info.isConnected())) {
            Log.e(LOG_TAG, "No network connection");
            return false;
        }
        else {
            // Parameters are refreshed right before each request, so any tag, reward flag or
            // keywords set since the last call are included.
            fillParams();
            Log.d(LOG_TAG, "getAd : endpoint=" + getServerUrl() + " params=" + mParams.toString());
            httpClient.post(getServerUrl(), mParams, onResponseHandler);
            return true;
        }
    }

    //
    // HTTP REQUEST PARAMETERS
    //

    public static String getAppId(Context context) {
        // A null mAppId means not yet set, so the package name is used and cached.
        if(mAppId == null){
            mAppId = context.getPackageName();
        }
        return mAppId;
    }

    private static DisplayMetrics getDisplayMetrics(Context context){
        // Only the first Context passed in is used; later contexts are ignored once the metrics
        // are cached.
        if(mDisplayMetrics == null){
            Resources resources = context.getResources();
            mDisplayMetrics = resources.getDisplayMetrics();
        }
        return mDisplayMetrics;
    }

    /**
     * Get BelvabexSDK version
     * @return The current version of the SDK
     */
    private static String getSDKVersion() {
        if(mSDKVersion == null){
            mSDKVersion = EbzConstants.BELVABEX_SDK_VERSION;
        }
        return mSDKVersion;
    }

    private static String getAppVersion(Context context){
        // A missing package yields an empty version that is cached like a real one, so the lookup
        // is not retried.
        if(mAppVersion == null){
            String appVersion;
            try {
                appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                appVersion = "";
                Log.e(LOG_TAG, e.toString());
            }
            mAppVersion = appVersion;
        }
        return mAppVersion;
    }

    /**
     * @return  the mRewarded
     */
    public boolean isRewarded() {
        return mRewarded;
    }

    public EbzRewardInfo getRewardInfo() {
        return mEbzRewardInfo;
    }

    /** Device locale **/
    private static String getDeviceLocale(Context context){
        // Gives a locale string such as en_US; it stays null when the configuration has no locale,
        // and since null marks not yet cached, the lookup then runs again on the next call.
        if(mDeviceLocale == null){
            String locale = null;
            if(context.getResources().getConfiguration().locale != null) {
                locale = context.getResources().getConfiguration().locale.toString();
            }
            mDeviceLocale = locale;
        }
        return mDeviceLocale;
    }

    private static String getDeviceModel() {
        if(mDeviceModel == null){
            String manufacturer = Build.MANUFACTURER;
            String model = Build.MODEL;
            // Manufacturer and model separated by one space, e.g. manufacturer X and model Y give
            // X Y.
            mDeviceModel = manufacturer + " " + model;
        }
        return mDeviceModel;
    }

    private static String getPlatformVersion() {
        if(mPlatformVersion == null){
            // Turns the API level number into text by concatenating it with an empty string.
            mPlatformVersion = "" + VersionCode.currentApiLevel().getApiLevel();
        }
        return mPlatformVersion;
    }

    private String getNetwork(Context context) {
        PackageManager packageManager = context.getPackageManager();

        // Without ACCESS_NETWORK_STATE the state cannot be read, so the previous mNetwork is
        // returned unchanged.
        if (packageManager == null
                || packageManager.checkPermission(
                "android.permission.ACCESS_NETWORK_STATE",
                context.getPackageName()) != PackageManager.PERMISSION_GRANTED) {
            Log.e(LOG_TAG, "checkPermission ACCESS_NETWORK_STATE : Permission denied");
        } else {
            try {
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                cm.getActiveNetworkInfo();
                // Mobile is checked before Wi-Fi, so when both report connected or connecting the
                // result is mobile; any exception gives unknown.
                if (cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null
                        && cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isConnectedOrConnecting()) {
                    mNetwork = "mobile";
                } else if (cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null
                        && cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnectedOrConnecting()) {
                    mNetwork = "wifi";
                } else {
                    mNetwork = "unknown";
                }
            } catch (Exception e) {
                e.printStackTrace();
                mNetwork = "unknown";
            }
        }

        return mNetwork;
    }

    private static String getSupportedOrientations(Context context) {
        if(mSupportedOrientations == null){
            // Fixed value, cached the same way as the computed ones.
            mSupportedOrientations = "30";
        }
        return mSupportedOrientations;
    }

    private static String getCountry(Context context){
        if(mCountry == null){
            // Country part of the locale, e.g. US from en_US, or an empty string when the locale
            // has none.
            mCountry = context.getResources().getConfiguration().locale.getCountry();
        }
        return mCountry;
    }

    private static String getCarrier(Context context){
        if(mCarrier == null){
            TelephonyManager telManager= (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Operator name as reported by TelephonyManager; read only once, so a later network
            // change is not reflected.
            mCarrier = telManager.getNetworkOperatorName();
        }
        return mCarrier;

    }

    private static String getLocation(Context context){
        if(mLocation == null){
            PackageManager manager = context.getPackageManager();
            // Sends whether fine location permission is granted, as true or false, not an actual
            // position.
            if(manager.checkPermission("android.permission.ACCESS_FINE_LOCATION", context.getPackageName()) == PackageManager.PERMISSION_GRANTED){
                mLocation = "true";
            } else {
                mLocation = "false";
            }
        }
        return mLocation;
    }

    private static String[] getInstalledApps(Context context){
        if(mInstalledApps == null){
            // A single empty-string entry, cached on first call.
            mInstalledApps= new String[]{""};
        }
        return mInstalledApps;
    }

    private static String getKeywords(Context context, String[] keywords){
        String concatenated = "";
        // Null keywords give an empty string; otherwise entries are joined with commas, e.g. {a,
        // b, c} gives a,b,c. A comma is added only once the builder holds text, so {"", b} gives
        // b.
        if(null == keywords){
            return concatenated;
        }
        StringBuilder builtKeywords = new StringBuilder();
        for(String keyword : keywords){
            if(builtKeywords.length() > 0)
            {
                builtKeywords.append(',');
            }
            builtKeywords.append(keyword);
        }

        concatenated = builtKeywords.toString();
        return concatenated;
    }

}
