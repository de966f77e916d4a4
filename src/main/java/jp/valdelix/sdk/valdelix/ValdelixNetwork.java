/*
 * Static entry point of the SDK. initialize returns at once with code 1012 on an unsupported
 * Android version; otherwise it waits through ValdelixMutex until no other initialization is
 * running and then runs the stages, each handler's onSuccess starting the next stage. Every stage
 * failure reports a message prefixed with the stage name and clears initProcessing. Full success
 * marks the SDK initialized, passes the UDID to the caller and calls resume(), which warms caches
 * and posts analytics once a UDID exists. The remaining methods hand off to ValdelixSettings,
 * ValdelixWorks, ValdelixCore or AnalysisNetworkCore.
 */
package jp.valdelix.sdk.valdelix;

import android.content.Context;
import android.content.Intent;

import jp.valdelix.sdk.analysis.AnalysisNetworkCore;
import jp.valdelix.sdk.common.ValdelixConsts;
import jp.valdelix.sdk.common.ValdelixConstsForSDK;
import jp.valdelix.sdk.common.ValdelixCore;
import jp.valdelix.sdk.common.ValdelixErrors;
import jp.valdelix.sdk.common.ValdelixException;
import jp.valdelix.sdk.common.ValdelixMutex;
import jp.valdelix.sdk.common.ValdelixMutexCheckHandler;
import jp.valdelix.sdk.common.ValdelixSettings;
import jp.valdelix.sdk.common.ValdelixWorks;
import jp.valdelix.sdk.common.adview.ValdelixAdViewUtils;
import jp.valdelix.sdk.common.network.ValdelixNetworkHandler;
import jp.valdelix.sdk.common.util.GoogleAdvertisingId;
import jp.valdelix.sdk.common.util.LogUtils;
import jp.valdelix.sdk.common.util.Udid;
import jp.valdelix.sdk.common.util.Utils;
import jp.valdelix.sdk.recommend.RecommendNetworkCore;
import jp.valdelix.sdk.reward.RewardNetworkCore;

/**
 * Static entry point. Initialization runs as a chain of steps: ValdelixCore, then Analysis, then
 * Recommend, then Reward.
 */
public class ValdelixNetwork {
	/**
	 * Set to true just before ValdelixCore.initialize and set back to false on every path that
	 * ends the chain. Its value is passed to WaitFor at call time, while check() reads the field
	 * anew each time it runs.
	 */
	private static Boolean initProcessing = false;

	public static void initialize(final Context _context, final String _appliId ,final ValdelixConsts.Environment _environment, final ValdelixNetworkHandler _handler) {

		// This return leaves initProcessing as it is and starts no stage.
		if (Utils.isSupportedAndroidVersion() == false) {

			if (_handler != null)
				_handler.onFailure( new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_SDK_VERSION_NOT_SUPPORTED)  );
			return;
		}

		// The handlers are declared from the last stage to the first because each anonymous class
		// captures the handler of the next stage, so the later ones must already exist.
		ValdelixNetworkHandler initRewardHandler = new ValdelixNetworkHandler() {

			@Override
			public void onSuccess(Object _response) {
				// The flag is set before the caller's onSuccess and before resume(), so both run
				// with the SDK already marked initialized.
				ValdelixSettings.setIsInitialized(true);

				if (_handler != null)
					_handler.onSuccess(ValdelixSettings.getUdid());

				// Cleared only after the caller's callback returns, so an initialize call made
				// inside that callback still finds initProcessing true in check().
				initProcessing = false;

				LogUtils.debug("########## initialize finished. ##########");

				resume();
			}

			@Override
			public void onFailure(Throwable _throwable) {
				if (_handler != null)
					_handler.onFailure( new ValdelixException("Reward: "+_throwable.getMessage()) );

				initProcessing = false;

				LogUtils.debug("########## initialize failed (Reward). ##########");
			}
		};

		ValdelixNetworkHandler initRecommendHandler = new ValdelixNetworkHandler() {

			@Override
			public void onSuccess(Object _response) {
				new RewardNetworkCore().initialize(initRewardHandler);
			}

			@Override
			public void onFailure(Throwable _throwable) {
				if (_handler != null)
					_handler.onFailure( new ValdelixException("Recommend: "+_throwable.getMessage()) );

				initProcessing = false;

				LogUtils.debug("########## initialize failed (Recommend). ##########");
			}
		};

		ValdelixNetworkHandler initAnalysisHandler = new ValdelixNetworkHandler() {

			@Override
			public void onSuccess(Object _response) {
				new RecommendNetworkCore().initialize(initRecommendHandler);
			}

			@Override
			public void onFailure(Throwable _throwable) {
				if (_handler != null)
					_handler.onFailure( new ValdelixException("Analysis: "+_throwable.getMessage()) );

				initProcessing = false;

				LogUtils.debug("########## initialize failed (Analysis). ##########");
			}
		};

		ValdelixNetworkHandler initCoreHandler = new ValdelixNetworkHandler() {

			@Override
			public void onSuccess(Object _response) {
				// Continues to Analysis only when no flag is stored (null) or it equals "1"; any
				// other stored value stops the chain with "Valdelix Not available." and clears
				// initProcessing.
				String initFlg = Utils.getSharedPreferenceDataString(ValdelixConstsForSDK.SdkType.SDK_VALDELIX, ValdelixConstsForSDK.getSharedPrefKeyInitFlg());

				if( initFlg == null || initFlg.equals("1")){
					new AnalysisNetworkCore().initialize(initAnalysisHandler);

				}else{
					if (_handler != null)
						_handler.onFailure( new ValdelixException("Valdelix Not available. " ) );
					initProcessing = false;

					LogUtils.debug("########## Valdelix Not available (ValdelixCore). ##########");
				}

			};


			@Override
			public void onFailure(Throwable _throwable) {
				if (_handler != null)
					_handler.onFailure( new ValdelixException("Valdelix: "+_throwable.getMessage()) );

				initProcessing = false;

				LogUtils.debug("########## initialize failed (ValdelixCore). ##########");
			}
		};

		// check() becomes true once no initialization is running, and onFinish gets whether that
		// was seen.
		ValdelixMutexCheckHandler checkhandler = new ValdelixMutexCheckHandler() {

			@Override
			public boolean check() {
				return initProcessing == false;
			}

			@Override
			public void onFinish(boolean _success) {
				if (_success == true) {

					LogUtils.debug("########## initialize started. ##########");

					// Set before the core call so that a concurrent request's check() stays false
					// while this chain runs.
					initProcessing = true;

					ValdelixCore.initialize(_context, _appliId, _environment , initCoreHandler);

				} else {
					// This path does not change initProcessing. It reports
					// VALDELIX_UNEXPECTED_ERROR (1000).
					if (_handler != null)
						_handler.onFailure( new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_UNEXPECTED_ERROR) );

					LogUtils.debug("########## initialize failed (timeout). ##########");
				}
			}
		};




		LogUtils.debug("########## initialize requested. ##########");

		ValdelixMutex.WaitFor(initProcessing, checkhandler);
	}


	public static void resume() {

		// Does nothing until Utils.initCheck passes, so a call made before initialization has
		// finished is ignored.
		if ( Utils.initCheck() == false ) return;

		GoogleAdvertisingId.checkIsGooglePlayServiceAvailable();

		// All of the work below waits for a UDID, and a failure to create one is dropped without a
		// callback.
		Udid.createUdid( new ValdelixNetworkHandler() {

			@Override
			public void onSuccess(Object _response) {

				// Runs in this order: installed-package caches for Reward and Recommend, then
				// first-boot and DAU posts, then the ad views are brought to front, and the native
				// ad cache is built last.
				new RewardNetworkCore().makeInstalledPackagesCache();

				RecommendNetworkCore recommendNetworkCore = new RecommendNetworkCore();
				recommendNetworkCore.makeInstalledPackagesCache();

				AnalysisNetworkCore analysisNetworkCore = new AnalysisNetworkCore();
				analysisNetworkCore.postFirstBootData();
				analysisNetworkCore.postDAUData();
				ValdelixAdViewUtils.bringAdViewToFront();
				recommendNetworkCore.makeNativeAdDataCache();
			}

			@Override
			public void onFailure(Throwable _throwable) {}
		});

	};


	public static void setUserId(String _userID) {

		// Before initialization the user ID is neither stored nor sent.
		if ( Utils.initCheck() == false) return;

		LogUtils.debug( "##### set userid = " + _userID );

		ValdelixSettings.setUserId(_userID);

		AnalysisNetworkCore analysisNetworkCore = new AnalysisNetworkCore();
		analysisNetworkCore.postUSERData( null );
	}


	public static void handleActivityResult(int _requestCode, int _resultCode, Intent _data) {

		ValdelixCore.handleActivityResult( _requestCode , _resultCode , _data );
	}



	public static void setDebug(boolean _debug) { ValdelixSettings.setDebug(_debug); }
	public static boolean isDebug() { return ValdelixSettings.isDebug(); }
	public static String getSdkVersion() { return ValdelixSettings.getSDKVersion(); }
	public static String getSdkRevision() { return ValdelixSettings.getSDKRevision(); }
	public static String getUdid() { return ValdelixSettings.getUdid(); }
	public static void setRequestCode(int _value) { ValdelixWorks.setRequestCode(_value); }
	public static void setRequestCodeRange(int _min, int _max) { ValdelixWorks.setRequestCodeRange( _min, _max); }

	/**
	 * Posts the same user data as setUserId but without the initCheck guard and without changing
	 * the stored user ID.
	 */
	public static void collectDeviceInfo()
	{
		AnalysisNetworkCore analysisNetworkCore = new AnalysisNetworkCore();
		analysisNetworkCore.postUSERData( null );
	}
}
