package jp.valdelix.sdk.common;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Iterator;

import jp.valdelix.sdk.common.adview.ValdelixAdViewCore;
import jp.valdelix.sdk.common.adview.ValdelixAdViewInterstitial;
import jp.valdelix.sdk.common.adview.ValdelixAdViewOwn;
import jp.valdelix.sdk.common.adview.ValdelixAdViewScreen;
import jp.valdelix.sdk.common.adview.ValdelixAdViewUtils;
import jp.valdelix.sdk.common.network.ValdelixHttpClient;
import jp.valdelix.sdk.common.network.ValdelixHttpJsonResponseHandler;
import jp.valdelix.sdk.common.network.ValdelixNetworkHandler;
import jp.valdelix.sdk.common.util.Adid;
import jp.valdelix.sdk.common.util.LogUtils;
import jp.valdelix.sdk.common.util.Utils;
import jp.valdelix.sdk.recommend.RecommendNetwork;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * applilink拡張プロトコルを実装 リダイレクト先の画面遷移通知を受信
 */
public class ValdelixWebViewClient extends WebViewClient {

	/**
	 * _activity starts outside activities, posts work to the UI thread and hosts the activity-mode
	 * progress bar. _container receives every callback and may be null, which each callBack method
	 * checks.
	 */
	private Activity _activity;
	private ValdelixListenerContainer _container;

	/**
	 * Set by setIsActivityView; when true, onPageStarted creates the overlay progress bar and
	 * onPageFinished hides it.
	 */
	private boolean isactivity = false; 
	/**
	 * Set by onReceivedError and cleared by the next onPageFinished, which then sends a failure
	 * callback instead of a success callback.
	 */
	private boolean mIsFailure = false;	// エラーが発生したかどうか
	private int mErrorCode;				// エラーコード
	private String mErrorDescription;	// エラー内容の説明
	/**
	 * Holds only the first bar passed to setProgressBar; later calls keep the existing one.
	 */
	private ProgressBar pbar = null;
	/**
	 * コンストラクタ
	 * 
	 * @param activity
	 *            WebViewを表示するActivity
	 * @param container
	 *            コールバック先のリスナー
	 */
	public ValdelixWebViewClient(Activity activity,
			ValdelixListenerContainer container) {
		this._activity = activity;
		this._container = container;
	}

	// 以下、UIスレッドから呼び出されます。コールバックを用いるときにはUIスレッドから呼び出していることにご注意ください
	// ロード完了
	protected void callBackOnOpened() {
		if (_container != null) {
			LogUtils.debug("### ValdelixWebViewClient: call OnOpened()");
			_container.OnOpened();
		}
	}

	// ロード失敗
	protected void callBackOnFailedOpen(Throwable e) {
		if (_container != null) {
			LogUtils.debug("### ValdelixWebViewClient: call OnFailedOpen()");
			_container.OnFailedOpen(e);
		}
	}

	// 広告視聴時のクローズ
	protected void callBackOnClosed() {
		if (_container != null) {
			LogUtils.debug("### ValdelixWebViewClient: call OnClosed()");
			_container.OnClosed();
		}
	}

	// 広告視聴時のクローズ(インセンティブ用)
	protected void callBackOnClosedWithError(
			int error_code, String description) {
		if (_container != null) {
			LogUtils.debug("### ValdelixWebViewClient: call OnClosedWithError()");
			_container.OnClosedWithError(error_code, description);
		}
	}

	// ロード時(フルスクリーン)
	protected void callBackOnLoaded() {
		if (_container != null) {
			LogUtils.debug("### ValdelixWebViewClient: call OnLoaded()");
			_container.OnLoaded();
		}
	}

	/**
	 * WebViewのイベントリスナ
	 * 
	 * @param view
	 *            WebView
	 * @param url
	 *            url
	 * @return TRUE: WebViewでは新しいウェブページに遷移しない FALSE: WebViewで新しいウェブページに遷移する
	 * 
	 */
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// Returning false lets the WebView load the URL itself, while true means the client
		// handled it. A URL that cannot be parsed is left to the WebView.
		LogUtils.debug("### webview client: shouldOverrideUrlLoading: " + url);

		URI uri = null;
		try {
			uri = new URI(url);
		} catch (URISyntaxException e) {
			LogUtils.printStackTrace(e);
			return false;
		}
		String scheme = uri.getScheme();
		String host = uri.getHost();
		String query = uri.getQuery();
		String path = uri.getPath();
		// The leading slash is removed so the path compares directly, e.g. "/close" becomes
		// "close".
		if (path != null && path.startsWith("/")) {
			path = path.substring(1, path.length());
		}
		int port = uri.getPort();
		LogUtils.debug("### webview client: scheme: " + scheme);
		LogUtils.debug("### webview client: host: " + host);
		LogUtils.debug("### webview client: query: " + query);
		LogUtils.debug("### webview client: path: " + path);
		LogUtils.debug("### webview client: port: " + port);

		// country_codeを含む広告リダイレクトURLはSDKでロードしない。
		// queryに含まれている国コードと現在の国コードが異なる場合には、キャッシュを削除して再ロードする。
		if (ValdelixAdViewOwn.IsInitialize() == true && url.indexOf(ValdelixApiUrl.URL.RECOMMEND_L2_APP_INDEX.getUrl()) >= 0) {
			String countryCode = null;
			if (query != null) {
				String[] queryArray = query.split("&");
				for (String operator : queryArray) {
					if (operator.indexOf("country_code") >= 0) {
						// The offset is the key length plus one for '=', e.g. "country_code=JP"
						// yields "JP".
						countryCode = operator.substring(operator.indexOf("country_code") + 13);
					}
				}
				// An absent or empty code, or one equal to the stored setting, loads without
				// clearing the caches.
				if (countryCode != null && countryCode.length() >= 1) {
					if (countryCode.equals(ValdelixSettings.getCountryCode()) == false) {
						// 国コードが異なるので、キャッシュ削除後、再ロード。
						changeDest();
						return false;
					}
				}
			}
			return false;
		}
		
		if ("valdelix".equals(scheme) && "ext-app".equals(host) && port == 80) {
			// 「valdelix://ext-app/close」をキャッチして、クローズ処理を実装します。
			if ("close".equals(path) || path.startsWith("close/")) {
				LogUtils.debug("### webview client: ext-app/close に"
						+ "より閉じられます");

				// Ad views close through their own close; any other WebView only reports OnClosed.
				if (view instanceof ValdelixAdViewCore) {
					ValdelixAdViewCore adViewCore = (ValdelixAdViewCore) view;
					adViewCore.close();
				} else {
					callBackOnClosed();
				}
				return true;
			} else if ("send".equals(path) && query != null) {
				String open_url = null;
				String suburl = null;
				String ad_id_from = null;
				String ad_id_to = null;
				String ad_location = null;
				String is_sdk = null;
				String ad_type = null;
				String ad_model = null;
				String impression_id = null;
				String appli_id_to = null;
				String creative_id = null;
				String system = null;
				String display_number = null;
				String incentive_type = null;
				String install_flg = null;

				String[] queryArray = query.split("&");
				for (String operator : queryArray) {
					// The index bound keeps suburl from matching: in "suburl=..." the text "url"
					// sits at index 3, while in "url=..." it sits at 0.
					if (operator.indexOf("url") >= 0 && operator.indexOf("url") < 3) {
						open_url = operator.substring(operator.indexOf("url") + 4);
					}
					if (operator.indexOf("suburl") >= 0) {
						suburl = operator.substring(operator.indexOf("suburl") + 7);
					}
					if (operator.indexOf("ad_id_from") >= 0) {
						ad_id_from = operator.substring(operator.indexOf("ad_id_from") + 11);
					}
					if (operator.indexOf("ad_id_to") >= 0) {
						ad_id_to = operator.substring(operator.indexOf("ad_id_to") + 9);
					}
					if (operator.indexOf("is_sdk") >= 0) {
						is_sdk = operator.substring(operator.indexOf("is_sdk") + 7);
					}
					if (operator.indexOf("ad_type") >= 0) {
						ad_type = operator.substring(operator.indexOf("ad_type") + 8);
					}
					if (operator.indexOf("ad_model") >= 0) {
						ad_model = operator.substring(operator.indexOf("ad_model") + 9);
					}
					if (operator.indexOf("system") >= 0) {
						system = operator.substring(operator.indexOf("system") + 7);
					}
					if (operator.indexOf("impression_id") >= 0) {
						impression_id = operator.substring(operator.indexOf("impression_id") + 14);
					}
					if (operator.indexOf("ad_location") >= 0) {
						ad_location = operator.substring(operator.indexOf("ad_location") + 12);
					}
					if (operator.indexOf("appli_id_to") >= 0) {
						appli_id_to = operator.substring(operator.indexOf("appli_id_to") + 12);
					}
					if (operator.indexOf("creative_id") >= 0) {
						creative_id = operator.substring(operator.indexOf("creative_id") + 12);
					}
					if (operator.indexOf("display_number") >= 0) {
						display_number = operator.substring(operator.indexOf("display_number") + 15);
					}
					if (operator.indexOf("incentive_type") >= 0) {
						incentive_type = operator.substring(operator.indexOf("incentive_type") + 15);
					}
					if (operator.indexOf("install_flg") >= 0) {
						install_flg = operator.substring(operator.indexOf("install_flg") + 12);
					}
				}

				// Keys missing from the query appear as the text "null" in this URL, since Java
				// string concatenation prints null that way.
				final String _sendUrl = open_url + "?ad_id_from=" + ad_id_from + "&ad_id_to=" + ad_id_to
						+ "&is_sdk=" + is_sdk + "&ad_type=" + ad_type + "&ad_model=" + ad_model;
				// 自社広告ビーコン送信
				final HashMap<String, String> _params = new HashMap<String, String>();
				// Missing parameters are put into the map as null values.
				_params.put("system", system);
				_params.put("ad_type", ad_type);
				_params.put("impression_id", impression_id);
				_params.put("ad_model", ad_model);
				_params.put("ad_location", ad_location);
				_params.put("appli_id_to", appli_id_to);
				_params.put("creative_id", creative_id);
				_params.put("display_number", display_number);
				_params.put("incentive_type", incentive_type);
				_params.put("install_flg", install_flg);
				// Every outcome ends by loading _sendUrl: success, an error_code that does not
				// match, a JSON parse failure, or a failed request. The beacon result therefore
				// affects only logging.
				ValdelixHttpJsonResponseHandler handler = new ValdelixHttpJsonResponseHandler(){

					@Override
					protected void onSuccess(JSONObject jsonObj) {
						try {
							if("100000000".equals(jsonObj.getString("error_code"))) {
								LogUtils.debug("########## Success : AN-3 Success. ##########");
								LogUtils.debug(jsonObj.toString(4));
							} else {
								LogUtils.debug("########## Error 1 : AN-3 Error. ##########");
								LogUtils.debug(jsonObj.toString(4));
							}
							view.loadUrl(_sendUrl);
						} catch (JSONException e) {
							LogUtils.debug("########## Error 2 : AN-3 Error. ##########");
							LogUtils.printStackTrace(e);
							view.loadUrl(_sendUrl);
						}
					}

					@Override
					protected void onFailure(Throwable error, JSONObject jsonObj) {
						LogUtils.debug("########## Error 3 : AN-3 Error. ##########");
						if (jsonObj != null) {
							LogUtils.debug(jsonObj.toString());
							LogUtils.printStackTrace(error);
						}
						view.loadUrl(_sendUrl);
					}
				};
				ValdelixHttpClient client = ValdelixHttpClient.getValdelixHttpClientInstance(ValdelixConstsForSDK.SdkType.SDK_RECOMMEND);
				// The beacon is posted to the suburl taken from the query. This method returns
				// true at once, and the page load happens later in the handler.
				client.post(suburl, _params, handler);
				LogUtils.debug("### webview client: ext-app/send open URL : " + _sendUrl);
				return true;
			}

			// 前回と国が変わった場合
			if (url.indexOf("#changeDest") > 0) {
				changeDest();
				try {
					String open_url = URLDecoder.decode(path, "utf-8");
					LogUtils.debug("### webview client: changeDest open URL : " + open_url);
					view.loadUrl(open_url);
					return true;
				} catch (UnsupportedEncodingException e) {
				}	
			}

			// For movie, the raw query and the container's second listener go to the video player.
			if (path.equals("movie") && query != null) {
				// 動画広告プレイヤー呼び出し
				RecommendNetwork.openVideoActivty(_activity, query, _container.getwebViewListener2());
				return true;
			} else if (query != null) {
				String default_package = null;
				String ad_id_from = null;
				String country_code = null;
				String category_id = null;
				String ad_type = null;
				String launch_class = null;
				boolean install = false;

				String[] queryArray = query.split("&");
				for (String operator : queryArray) {
					// Installation is checked as each default_package is read, so install reflects
					// whichever default_package entries the query contains.
					if (operator.indexOf("default_package") >= 0) {
						default_package = operator.substring(operator.indexOf("default_package") + 16);
						// インストール済みかどうかを判定する
						if (Utils.isInstalledAppli(default_package)) {
							install = true;
						}
					}
					if (operator.indexOf("ad_id_from") >= 0) {
						ad_id_from = operator.substring(operator.indexOf("ad_id_from") + 11);
					}	
					if (operator.indexOf("country_code") >= 0) {
						country_code = operator.substring(operator.indexOf("country_code") + 13);
					}
					if (operator.indexOf("category_id") >= 0) {
						category_id = operator.substring(operator.indexOf("category_id") + 12);
					}
					if (operator.indexOf("ad_type") >= 0) {
						ad_type = operator.substring(operator.indexOf("ad_type") + 8);
					}
					if (operator.indexOf("launch_class") >= 0) {
						launch_class = operator.substring(operator.indexOf("launch_class") + 13);
					}
				}

				// インストール済の場合はアプリ立ちあげ
				if (!TextUtils.isEmpty(default_package) && !TextUtils.isEmpty(launch_class) && install) {
					try {
						LogUtils.debug("### webview client: インストール済なので起動します : " + launch_class);
						Intent prev_it = new Intent(Intent.ACTION_MAIN);
						prev_it.setClassName(default_package, launch_class);
						// NEW_TASK starts the other app in its own task rather than on top of this
						// activity.
						prev_it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						_activity.startActivity(prev_it);

						if (view instanceof ValdelixAdViewScreen) {
							ValdelixAdViewScreen adViewScreen = (ValdelixAdViewScreen) view;
							adViewScreen.close();
						} else if (view instanceof ValdelixAdViewCore) {
							ValdelixAdViewCore adViewCore = (ValdelixAdViewCore) view;
							adViewCore.close();
						}
						// Every path in this branch returns true, so a failed launch neither loads
						// the link nor opens the store.
						return true;
					} catch (ActivityNotFoundException e) {
						LogUtils.printStackTrace(e);
						return true;
					} catch (Exception e) {
						LogUtils.printStackTrace(e);
						return true;
					}
				} else {	// 広告きっかけ作成
					try {
						// The origin is written only when both ad_id_from and category_id are
						// present; country_code and ad_type may still be null.
						if (!TextUtils.isEmpty(ad_id_from) && !TextUtils.isEmpty(category_id)) {
							Adid adid = new Adid(ValdelixConstsForSDK.SdkType.SDK_RECOMMEND);
							adid.writeAdId(ad_id_from, country_code, category_id, ad_type);
						}
					} catch (Exception e) {
						LogUtils.printStackTrace(e);
					}
				}
			}

			try {
				LogUtils.debug("### webview client: ストアに移動します" + path);
				Intent dtl_it = new Intent(Intent.ACTION_VIEW, Uri.parse(URLDecoder.decode(path, "utf-8")));
				_activity.startActivity(dtl_it);
				if (view instanceof ValdelixAdViewScreen) {
					ValdelixAdViewScreen adViewScreen = (ValdelixAdViewScreen) view;
					adViewScreen.close();
				} else if (view instanceof ValdelixAdViewCore) {
					ValdelixAdViewCore adViewCore = (ValdelixAdViewCore) view;
					adViewCore.close();
				}
			} catch (Exception e) {
				LogUtils.printStackTrace(e);
			}
			// True even when the store intent fails, so the WebView never loads ext-app links
			// itself.
			return true;
		}
		// Any other scheme or host, or valdelix links on another host or port, load in the
		// WebView.
		return false;
	}
	

	// 前回と国が変わった場合, キャッシュを削除して、再ロード
	private void changeDest() {
		// Clears own-ad data and the JSON cache, then starts rebuilding the native ad cache. The
		// handler ignores both success and failure, so callers continue without waiting for the
		// rebuild.
		LogUtils.debug("### webview client: change country_code");
        ValdelixAdViewOwn.clearAllData();
        ValdelixAdViewOwn.removeJsonCache();
        RecommendNetwork.makeNativeAdDataCache(new ValdelixNetworkHandler(){
			@Override
			public void onFailure(Throwable error) {}
			@Override
			public void onSuccess(Object result) {}
        });
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
		// Marks the ad view as loading before the page arrives; the progress bar change is posted
		// to the UI thread.
		if (view instanceof ValdelixAdViewCore) {
			final ValdelixAdViewCore adViewCore = (ValdelixAdViewCore) view;
			adViewCore.setLoadComplete(false);
	            _activity.runOnUiThread(new Runnable() {
					public void run() {
						adViewCore.setProgressBarVisible();
					}
	            });
			
		}
		// On later pages initprogressbar returns at once because a bar is already set.
		if(isactivity){
			initprogressbar();
		}
		LogUtils.debug("# onPageStarted: " + url);
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		if(isactivity){
			setProgressBarInvisible();
		}
		// The flag is cleared before the callback so that a following good page is reported
		// normally. closeWithoutCallback leaves OnFailedOpen as the only notice of the failure.
		if (mIsFailure) {
			LogUtils.debug("### webview client: onPageFinished: エラーページ処理をします: "
					+ url);
			mIsFailure = false;
			callBackOnFailedOpen(new ValdelixException(mErrorDescription));
			
			LogUtils.debug("### onPageFinished: View を閉じます");
			
			// WebView を閉じる
			if (view instanceof ValdelixAdViewCore)
				((ValdelixAdViewCore) view).closeWithoutCallback();

		} else {
			// valdelix: pages are never reported as opened. OnOpened is skipped only when a second
			// listener exists and the container is canceled; with no container, callBackOnOpened
			// itself does nothing.
			if(!url.startsWith("valdelix:")) {
				if(_container != null && _container.getwebViewListener2() != null) {
					if( ! _container.isCanceled())
						callBackOnOpened();				
				}else{
					callBackOnOpened();
				}
			}
			
			if (view instanceof ValdelixAdViewCore) {
				final ValdelixAdViewCore adViewCore = (ValdelixAdViewCore) view;
	            _activity.runOnUiThread(new Runnable() {
					public void run() {
						adViewCore.setLoadComplete(true);

						// adViewCoreを可視化する
						adViewCore.setNowVisibility();
						//ProgressBar非表示
						adViewCore.setProgressBarInvisible();

						// Interstitials always come to the front. Another full-screen view comes
						// forward only if no stacked full-screen view is focused, and a Screen
						// also stays behind any stacked full-screen Interstitial.
						if(adViewCore instanceof ValdelixAdViewInterstitial == true){
							adViewCore.bringAdViewToFront();
						}else if(adViewCore.isFullScreen()){
							// 全画面の他の広告Viewが前面にある場合は前面に出さない
							boolean isOtherViewInFront = false;
							Iterator<ValdelixAdViewCore> iterator = ValdelixAdViewUtils.getAllAdViewStack().iterator();
							while(iterator.hasNext()){
								ValdelixAdViewCore stackedAdView = iterator.next();
								if(stackedAdView.isFullScreen()
										&&(stackedAdView.isFocused() == true
										||adViewCore instanceof ValdelixAdViewScreen == true
										&&stackedAdView instanceof ValdelixAdViewInterstitial == true
										)	/*ScreenがInterstitialと同階層にあるので対応*/
										){
									isOtherViewInFront = true;
									break;
								}
							}
							if(isOtherViewInFront == false){
								adViewCore.bringAdViewToFront();
							}
						}

						// Unlike OnOpened, OnLoaded needs both a second listener and a container
						// that is not canceled.
						if (_container != null && _container.getwebViewListener2() != null && ! _container.isCanceled()) {
							callBackOnLoaded();
						}
					}
	            });
			}
		}

		LogUtils.debug("### webview client: onPageFinished: " + url);
	}

	/*
	 * エラーの発生を記録します。
	 */
	@Override
	public void onReceivedError(WebView view, int errorCode, String description,
			String failingUrl) {
		super.onReceivedError(view, errorCode, description, failingUrl);
		// Only recorded here; onPageFinished reports it. A later error overwrites the stored code
		// and description.
		mIsFailure = true;
		mErrorCode = errorCode;
		mErrorDescription = description;
		LogUtils.debug("### webview client: onReceivedError: " + description);
	}

	public void setProgressBar(ProgressBar prog) {

		// A later bar is ignored, so neither initprogressbar nor outside callers can replace the
		// first one.
		if(this.pbar != null) return;
		
		this.pbar = prog;
		
	}
	public void setProgressBarVisible(){
		setProgressBarVisibility(View.VISIBLE);
	}
	public void setProgressBarInvisible(){
		setProgressBarVisibility(View.INVISIBLE);
	}
	private void setProgressBarVisibility(int visibility){
		// With no bar set, visibility changes do nothing.
		if(this.pbar == null) return;
		
		this.pbar.setVisibility(visibility);
	}

	/**
	 * Must be called before the first page starts, or onPageStarted adds no overlay bar for that
	 * page.
	 */
	public void setIsActivityView() {
		this.isactivity = true;
	}
	
	public void initprogressbar() {
		if(this.pbar != null) return;
		
		// Without a content view nothing is added, and pbar stays null so the next page start
		// tries again.
		ViewGroup content = (ViewGroup) this._activity.findViewById(android.R.id.content);
		if(content == null) return;

		// A full-size RelativeLayout is laid over the activity content so the spinner can be
		// centered above the WebView.
		final RelativeLayout progressBarContainer = new RelativeLayout( this._activity );
		RelativeLayout.LayoutParams containerLayoutParams =  new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.FILL_PARENT,
                RelativeLayout.LayoutParams.FILL_PARENT );
		content.addView(progressBarContainer, containerLayoutParams);
		
		final ProgressBar progressBarView = new ProgressBar(this._activity, null, android.R.attr.progressBarStyle);
		progressBarView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));

		RelativeLayout.LayoutParams progressBarLayoutParams =  new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT );
		progressBarLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		progressBarContainer.addView(progressBarView,progressBarLayoutParams);
		
		progressBarView.bringToFront();
		// Registering through setProgressBar makes later show and hide calls target this spinner.
		setProgressBar(progressBarView);
		setProgressBarVisible();
	}
	
}
