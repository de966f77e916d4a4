package jp.valdelix.sdk.common;

import jp.valdelix.sdk.common.ValdelixConstsForSDK.SdkType;

public class ValdelixApiUrl {
	
	/**
	 * Each entry ties an endpoint to its SDK type, an API code and a path. The leading number in
	 * each entry comment matches the "code: n" of its group. DESTINATION_D1 belongs to
	 * SDK_VALDELIX, not to a type of its own.
	 */
	public enum URL {
		
		// SDK: REWARD NETWORK, code: 1
		// 1-01 ログイン
		REWARD_RA1_LOGIN(SdkType.SDK_REWARD, "RA-1", "/reward/auth/login.php"),
		// 1-02 登録済み状況取得
		REWARD_RA3_LOGIN_CHECK(SdkType.SDK_REWARD, "RA-3", "/reward/auth/checkLoginStatus.php"),
		// 1-21 インストール報告
		REWARD_R1_APP_INSTALL(SdkType.SDK_REWARD, "ValdelixR-1", "/reward/app/install/regist.php"),
		// 1-01 アドリスト取得
		REWARD_R3_APP_INDEX(SdkType.SDK_REWARD, "ValdelixR-3", "/reward/app/index.php"),
		// 1-03 ゲーム一覧取得
		REWARD_R7_APP_APPLIID_INDEX(SdkType.SDK_REWARD, "ValdelixR-7", "/reward/app/appliid/index.php"),
		// 1-22 リワード明細登録
		REWARD_R8_APP_INSTALL_REPORT_REGIST(SdkType.SDK_REWARD, "ValdelixR-8", "/reward/app/install/report/regist.php"),
		// 1-04 インストール済みゲーム一覧取得
		REWARD_R9_APP_INSTALLED_APPLIID_INDEX(SdkType.SDK_REWARD, "ValdelixR-9", "/reward/app/install/appliid/index.php"),
		// 1-06  アドネイティブパラメータ取得
		REWARD_R10_APP_BANNER_STATUS(SdkType.SDK_REWARD, "ValdelixR-10", "/reward/banner/detail.php"),
		// 1-05 オファーのインストール状況一括取得
		REWARD_R11_APP_CHECK_ALL_INSTALLED(SdkType.SDK_REWARD, "ValdelixR-11", "/reward/app/checkAllInstall.php"),
		// 1-07 オファーのIcon取得
		REWARD_R14_APP_GET_DISPLAYINFO(SdkType.SDK_REWARD, "ValdelixR-14", "/reward/app/preInfoForDisplay.php"),
		
		// SDK: RECOMMEND NETWORK, code: 2
		// 2-01 ログイン
		RECOMMEND_LA1_LOGIN(SdkType.SDK_RECOMMEND, "LA-1", "/ad/auth/login.php"),
		// 2-02 登録済み状況取得
		RECOMMEND_LA2_LOGIN_CHECK(SdkType.SDK_RECOMMEND, "LA-2", "/ad/auth/checkLoginStatus.php"),
		// 2-21 インストール報告
		RECOMMEND_L1_APP_INSTALL(SdkType.SDK_RECOMMEND, "L-1", "/ad/external/app/install/regist.php"),
		// 2-01 アドリスト取得
		RECOMMEND_L2_APP_INDEX(SdkType.SDK_RECOMMEND, "L-2", "/ad/external/index.php"),
		// 2-03 広告のリッチコンテント取得
		RECOMMEND_L3_APP_GET_DETAIL(SdkType.SDK_RECOMMEND, "L-3", "/ad/external/detail.php"),
		// 2-04 広告バナーリスト取得
		RECOMMEND_L4_APP_GET_BANNER_STATUS(SdkType.SDK_RECOMMEND, "L-4", "/ad/external/banner/detail.php"),
		// 2-05 クリック登録
		RECOMMEND_L5_APP_CLICK_REGIST(SdkType.SDK_RECOMMEND, "L-5", "/ad/external/click/regist.php"),
		// 2-06 起動通知
		RECOMMEND_L6_APP_START_APP(SdkType.SDK_RECOMMEND, "L-6", "/ad/external/app/start.php"),
		// 2-07 全アドリスト取得
		RECOMMEND_L7_APP_ADID_INDEX(SdkType.SDK_RECOMMEND, "L-7", "/ad/external/adid/index.php"),
		// 2-11 バナー状態情報
		RECOMMEND_L11_APP_READ_CHECKALLREAD(SdkType.SDK_RECOMMEND, "L-11", "/ad/external/app/read/checkAllRead.php"),
		// 2-12 バナー読み込み済み登録
		RECOMMEND_L12_APP_READ_REGUSTREAD(SdkType.SDK_RECOMMEND, "L-12", "/ad/external/app/read/regist.php"),
		// 2-13 ゲーム状態情報取得、 ゲームモードのオーバーレイに使用
		RECOMMEND_L13_APP_GET_DISPLAYINFO(SdkType.SDK_RECOMMEND, "L-13", "/ad/external/app/preInfoForDisplay.php"),
		// 2-14 全ゲーム状態情報取得
		RECOMMEND_L14_APP_DATA_FOR_DISPLAY(SdkType.SDK_RECOMMEND, "L-14", "/ad/external/app/allAdDataForDisplay.php"),
		// 2-15 広告のIndex数を取得
		RECOMMEND_L15_APP_GET_DISP_TEMPLATE(SdkType.SDK_RECOMMEND, "L-15", "/ad/external/layout/index.php"),
		// 2-16 動画再生完了報告
		RECOMMEND_L16_APP_MOVIE_END(SdkType.SDK_RECOMMEND, "L-16", "/ad/external/movie/end.php"),
		
		// SDK: APP, code: 3
		// 3-01 アプリ情報検索
		APP_A1_APP_INFO(SdkType.SDK_VALDELIX, "A-1", "/app/info/index.php"),
		// 3-02 アプリ設定情報取得
		APP_A2_APP_SETTING(SdkType.SDK_VALDELIX, "A-2", "/app/setting/index.php"),
		// 3-03 アプリ環境詳細情報
		APP_A3_APP_EVN_DETAIL(SdkType.SDK_VALDELIX, "A-3", "/app/env/detail.php"),
		
		// SDK: DESTINATION, code: 4
		// 4-01 送信先情報登録
		DESTINATION_D1_REGIST(SdkType.SDK_VALDELIX, "D-1", "/destination/regist.php"),
		
		// SDK: ANALYSIS, code: 5
		// 5-01 端末情報レポート
		ANALYSIS_AN1_REGIST(SdkType.SDK_ANALYSIS, "AN-1", "/analysis/regist.php"),
		// 5-04 アドリストのreadデータの登録(CDB)
		ANALYSIS_AN2_LIST_REGIST(SdkType.SDK_ANALYSIS, "AN-2", "/analysis/list/regist.php"),
		// 5-05 アドのクリック、表示、スキップ、バナー表示時間のデータの登録(CDB)
		ANALYSIS_AN3_CLICK_REGIST(SdkType.SDK_ANALYSIS, "AN-3", "/analysis/click/regist.php"),
		// 5-06 動画再生データの登録
		ANALYSIS_AN4_MOVIE_REGIST(SdkType.SDK_ANALYSIS, "AN-4", "/analysis/movie/regist.php"),
		// 5-07 AdBrowser開始
		ANALYSIS_AN5_BROWSER_URL(SdkType.SDK_ANALYSIS, "AN-5", "/analysis/app/getSyncUrl.php"),
		// 5-08 AdBrowser閉じる
		ANALYSIS_AN7_BROWSER_STATUS(SdkType.SDK_ANALYSIS, "AN-7", "/analysis/app/getSyncStatus.php");
		
		/**
		 * Assigned only in the constructor and never changed afterwards.
		 */
		private SdkType sdktype;
		private String apicode;
		private String url;
		
		
		URL(SdkType _sdktype, String _apicode, String _url) {
			this.sdktype = _sdktype;
			this.apicode = _apicode;
			this.url = _url;
		}
		
		/**
		 * Reports the owning module. Several entries share each value, for example SDK_REWARD
		 * covers all REWARD_* entries.
		 */
		public SdkType getSDKType() {
			return sdktype;
		}
		
		/**
		 * Returns the short identifier such as "RA-1" or "L-13", not the path.
		 */
		public String getApiCode() {
			return apicode;
		}
		
		/**
		 * The base URL is read on every call, so the result follows the environment current at
		 * call time. No separator is inserted, so every path must begin with "/". For example,
		 * base B gives B + "/app/info/index.php".
		 */
		public String getUrl() {
			return ValdelixSettings.getEnvironment().getURL() + this.url;
		}
		
	};
	
}
