package jp.valdelix.sdk.reward;

import android.app.Activity;
import android.graphics.Rect;
import android.view.ViewGroup;

import java.io.Serializable;

import jp.valdelix.sdk.common.ValdelixConsts;
import jp.valdelix.sdk.common.ValdelixListenerContainer;
import jp.valdelix.sdk.common.ValdelixWebViewListener;
import jp.valdelix.sdk.common.ValdelixWebViewListener2;
import jp.valdelix.sdk.common.network.ValdelixNetworkHandler;
import jp.valdelix.sdk.common.util.Utils;

/**
 * アプリリンクSDK 報酬型ネットワーク広告API群.
 */
public class RewardNetwork implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Eager singleton; the private constructor keeps it the only instance. Every API method is
	 * static and delegates to coreInstance, so callers need not go through getInstance.
	 */
	private static final RewardNetwork instance = new RewardNetwork();
    /**
     * Shared by every static method and created when the class loads, so the core already exists
     * when the first initialization check runs.
     */
    private static RewardNetworkCore coreInstance = new RewardNetworkCore();

    public static RewardNetwork getInstance() {
        return instance;
    }

    private RewardNetwork() {
    }

    /***************************** getter/setter *****************************/

    public static String getInitializeFlg() {
        // Reads the core's flag directly, with no initialization check, so it can be called before
        // setup.
        return coreInstance.getInitializeFlg();
    }

    
    /***************************** 報酬型ネットワーク広告API *****************************/

    /**
     * 広告画面を開く.
     * 
     * @param activity アクティビティ
     * @param adKey 広告キー
     * @param listener リスナ
     * @deprecated
     */
    @Deprecated
    public static void openAdScreen(Activity activity, String adKey, ValdelixWebViewListener listener) {
        // 未初期化チェック
        ValdelixListenerContainer container = new ValdelixListenerContainer(null, null, adKey, listener);
        // The deprecated overload builds its container with a null app key. If initCheck fails,
        // the method returns and the core is never called.
        if (!Utils.initCheck(container)) {
            return;
        }
        coreInstance.openAdScreen(activity, adKey, container);
    }

    /**
     * 広告画面を開く.
     * 
     * @param activity アクティビティ
     * @param appKey アプリキー
     * @param adKey 広告キー
     * @param listener リスナ
     */
    public static void openAdScreen(Activity activity, String appKey, String adKey, ValdelixWebViewListener2 listener) {
        // 未初期化チェック
        ValdelixListenerContainer container = new ValdelixListenerContainer(appKey, null, adKey, listener);
        // The app key reaches the core only inside the container; adKey is passed both in the
        // container and on its own.
        if (!Utils.initCheck(container)) {
            return;
        }
        coreInstance.openAdScreen(activity, adKey, container);
    }

    /**
     * 広告枠を開く.
     * 
     * @param activity アクティビティ
     * @param rootView ルートビュー
     * @param initRect 広告枠に使用する領域
     * @param adKey 広告キー
     * @param listener リスナ
     * @deprecated
     */
    @Deprecated
    public static void openAdArea(Activity activity, ViewGroup rootView, Rect initRect, String adKey, ValdelixWebViewListener listener) {
        // 未初期化チェック
        ValdelixListenerContainer container = new ValdelixListenerContainer(null, null, adKey, listener);
        // Same gating as openAdScreen: no ad area is opened unless initCheck passes.
        if (!Utils.initCheck(container)) {
            return;
        }
        coreInstance.openAdArea(activity, rootView, initRect, adKey, container);
    }

    /**
     * 広告枠を開く.
     * 
     * @param activity アクティビティ
     * @param rootView ルートビュー
     * @param initRect 広告枠に使用する領域
     * @param appKey アプリキー
     * @param adKey 広告キー
     * @param listener リスナ
     */
    public static void openAdArea(Activity activity, ViewGroup rootView, String appKey, Rect initRect, String adKey, ValdelixWebViewListener2 listener) {
        // 未初期化チェック
        ValdelixListenerContainer container = new ValdelixListenerContainer(appKey, null, adKey, listener);
        // The parameter order differs from the deprecated overload: appKey comes before initRect
        // here.
        if (!Utils.initCheck(container)) {
            return;
        }
        coreInstance.openAdArea(activity, rootView, initRect, adKey, container);
    }

    /**
     * 広告枠を閉じる.
     * 
     * @param activity アクティビティ
     * @param rootView ルートビュー
     */
    public static void closeAdArea(Activity activity, ViewGroup rootView) {
        // 未初期化チェック
        if (!Utils.initCheck()) {
            return;
        }
        // These methods take no listener or handler, so a failed initCheck gives the caller no
        // callback from this method.
        coreInstance.closeAdArea(activity, rootView);
    }

    /**
     * 広告枠の表示・非表示を変える.
     * 
     * @param activity アクティビティ
     * @param rootView ルートビュー
     * @param isVisible true:表示,false:非表示
     */
    public static void setAdAreaVisible(Activity activity, ViewGroup rootView, boolean isVisible) {
        // 未初期化チェック
        if (!Utils.initCheck()) {
            return;
        }
        coreInstance.setAdAreaVisible(activity, rootView, isVisible);
    }

    /**
     * 報酬型iconend 全時間帯でのインストール回数.<br/>
     * 報酬型iconendの全時間帯でのインストール回数を返す.<br/>
     * 
     * @param handler ネットワークハンドラ
     */
    public static void getAllInstallFlg(ValdelixNetworkHandler handler) {
        // 未初期化チェック
        if (!Utils.initCheck(handler)) {
            return;
        }
        coreInstance.getAllInstallFlg(handler);
    }

    /**
     * 報酬型ネットワーク広告の広告状態を取得する.
     * 
     * @param handler ネットワークハンドラ
     */
    public static void getAdStatus(ValdelixNetworkHandler handler) {
        // 未初期化チェック
        if (!Utils.initCheck(handler)) {
            return;
        }
        // Always queries the REWARDVIEW model; no method in this class asks about any other model.
        coreInstance.getAdStatus(ValdelixConsts.AdModel.REWARDVIEW, handler);
    }

    /**
     * 広告枠未取得時に呼び出し.<br/>
     * 広告枠を設置しているが、常に広告枠ありと判定される場合はこの関数を最初に呼ぶ.<br/>
     * インストールカウント系のキャッシュをクリアして状態を再取得させます。<br/>
     * 基本的には getRewordDisplayStatus で問題ない.<br/>
     */
    public static void clearAdStatusCache() {
        // 未初期化チェック
        if (!Utils.initCheck()) {
            return;
        }
        // Clears only the REWARDVIEW cache, the same model getAdStatus queries.
        coreInstance.clearAdStatusCache(ValdelixConsts.AdModel.REWARDVIEW);
    }

    /**
     * 報酬型iconend 表示状態の確認.<br/>
     * 表示すべき報酬型ネットワーク広告があるか確認をする.<br/>
     * sdkで表示判断をしたい場合は取得.
     * 
     * @param handler ネットワークハンドラ
     */
    public static void getRewordDisplayStatus(ValdelixNetworkHandler handler) {
        // 未初期化チェック
        if (!Utils.initCheck(handler)) {
            return;
        }
        coreInstance.getRewordDisplayStatus(handler);
    }

    /**
     * 表示状態の結果保持用クラス.
     */
    public static class RewordDisplayStatus {
        /**
         * Accessors use different names from the fields: status is read and written through
         * BannerStatus, and expire through ExpireTime.
         */
        private int status;
        private int expire;
        private int all_install_flg;

        /**
         * Package-private, so only code in this package creates instances. All three values start
         * at 0, which the getter docs describe as no banner to show.
         */
        RewordDisplayStatus() {
            this.setBannerStatus(0);
            this.setExpireTime(0);
            this.setAllInstallFlg(0);
        }

        /**
         * 有効期限の取得.<br/>
         * サーバから返された現在のバナーを表示して良い期限を返す.<br/>
         * 有効期限が来た場合は状態を取得して状態を変える.
         * 
         * @return 有効期限
         */
        public int getExpireTime() {
            return expire;
        }

        /**
         * 有効期限の設定.
         * 
         * @param expire 有効期限(UNIX)
         */
        public void setExpireTime(int expire) {
            this.expire = expire;
        }

        /**
         * バナー状態の取得.<br/>
         * サーバから返された現在のバナーの状態を取得する.
         * 
         * @return バナー状態(0:表示なし,1:表示あり)
         */
        public int getBannerStatus() {
            return status;
        }

        /**
         * バナー状態の設定.
         * 
         * @param status バナー状態(0:表示なし,1:表示あり)
         */
        public void setBannerStatus(int status) {
            this.status = status;
        }

        /**
         * 報酬型iconend 全時間帯でのインストール回数.<br/>
         * 報酬型iconendの全時間帯でのインストール回数を返す.
         * 
         * @return 報酬型iconend 全時間帯でのインストール回数
         */
        public int getAllInstallFlg() {
            return all_install_flg;
        }

        /**
         * 報酬型iconend 全時間帯でのインストール回数の設定.<br/>
         * 報酬型iconend 全時間帯でのインストール回数の設定.
         * 
         * @param all_install_flg 報酬型iconend 全時間帯でのインストール回数
         */
        public void setAllInstallFlg(int all_install_flg) {
            this.all_install_flg = all_install_flg;
        }
    }
}
