/*
 * Static entry points that forward analysis and ad-event calls to one AnalysisNetworkCore created
 * in the static initializer. The two browser-opening methods first run ValdelixSettings.init and
 * the Google Play services check, then delegate. The own-ad methods do no setup themselves.
 * Instead they return early when Utils.isSupportedAndroidVersion or Utils.initCheck fails, so
 * settings need to be initialized before they are called. The private constructor leaves the
 * single instance from getInstance as the only one.
 */
package jp.valdelix.sdk.analysis;

import android.app.Activity;

import java.io.Serializable;
import java.util.List;

import jp.valdelix.sdk.common.ValdelixConsts;
import jp.valdelix.sdk.common.ValdelixConstsForSDK;
import jp.valdelix.sdk.common.ValdelixSettings;
import jp.valdelix.sdk.common.network.ValdelixNetworkHandler;
import jp.valdelix.sdk.common.util.GoogleAdvertisingId;
import jp.valdelix.sdk.common.util.LogUtils;
import jp.valdelix.sdk.common.util.Utils;

public class AnalysisNetwork implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The only instance. getInstance returns it, and the private constructor blocks any other from
     * outside the class.
     */
    private static final AnalysisNetwork instance = new AnalysisNetwork();
    private static AnalysisNetworkCore coreInstance;

    static {
        // Class initialization runs this before any static method body, so coreInstance is set by
        // the time any public method uses it.
        coreInstance = new AnalysisNetworkCore();
    }

    public static AnalysisNetwork getInstance() {
        return instance;
    }

    private AnalysisNetwork() {

    }

    /**
     * 到達ポイントの計測を行います。
     */
    public static void postReachPointData(String reachArg,  ValdelixNetworkHandler handler) {
        // Unlike showOwnAd and touchOwnAd, this passes straight through with no Android-version or
        // initialization check.
        coreInstance.postReachPointData(reachArg, handler);
    }

    /**
     * 設定を初期化し、外部ブラウザを開く
     */
    public static void openExternalWebBrowser(Activity activity, String appId,
                                              ValdelixConsts.Environment env, ValdelixNetworkHandler networkHandler) {
        LogUtils.debug("appliId:" + appId + " env:" + env);
        // Settings are initialized with the caller's appId and env before the core is called, so
        // the core runs after this setup.
        ValdelixSettings.init(activity, appId, env);
        // Runs before the core call, so the browser is opened only after this check has been made.
        GoogleAdvertisingId.checkIsGooglePlayServiceAvailable(activity);
        coreInstance.openExternalWebBrowserCore(activity, networkHandler);
    }

    /**
     * 設定を初期化し、アプリIDを付けてブラウザを開く
     */
    public static void openWebBrowserWithAppliId(Activity activity, String appId,
                                                 ValdelixConsts.Environment env, ValdelixNetworkHandler networkHandler) {
        LogUtils.debug("appliId:" + appId + " env:" + env);
        ValdelixSettings.init(activity, appId, env);
        GoogleAdvertisingId.checkIsGooglePlayServiceAvailable(activity);
        // Same setup order as openExternalWebBrowser; only the core method called differs.
        coreInstance.openWebBrowserWithAppliIdCore(activity, networkHandler);
    }

    /**
     * 自社広告の表示を送信する
     */
    public static void showOwnAd(ValdelixConstsForSDK.SdkType sdkType, String appliId, int userScId, String appliSc, int adScId, String adSc,
                                 List<String> event, List<String> pos,
                                 List<String> countLabel, List<String> durationLabel, ValdelixNetworkHandler networkHandler) {
        // On an unsupported Android version the call ends here, the core is never reached and the
        // handler is not used at this step.
        if (!Utils.isSupportedAndroidVersion()) return;
        // initCheck receives the handler; a false result stops the call before any ad data reaches
        // the core.
        if (!Utils.initCheck(networkHandler)) return;
        coreInstance.showOwnAd(sdkType, appliId, userScId, appliSc, adScId, adSc, event, pos, countLabel, durationLabel, networkHandler);
    }

    /**
     * 自社広告のタッチを送信する
     */
    public static void touchOwnAd(ValdelixConstsForSDK.SdkType sdkType, String appliId, int userScId, String appliSc, int adScId, String adSc,
                                  int touchSc, String touchType, int contentScId, String contentType, int contentNum,
                                  ValdelixNetworkHandler networkHandler) {
        if (!Utils.isSupportedAndroidVersion()) return;
        if (!Utils.initCheck(networkHandler)) return;
        // All arguments are forwarded to the core in the same order they were received.
        coreInstance.touchOwnAd(sdkType, appliId, userScId, appliSc, adScId, adSc, touchSc, touchType, contentScId, contentType, contentNum, networkHandler);
    }



}
