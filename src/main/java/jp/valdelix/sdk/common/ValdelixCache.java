/*
 * Keeps API responses in RAM with a lifetime per key, using two static maps with the same keys:
 * cache holds the values and expire holds each deadline in whole seconds since the epoch. Expiry
 * is checked only when getCache reads a key, so an expired entry stays in memory until it is read
 * or removed.
 */
package jp.valdelix.sdk.common;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

// APIのレスポンスをキャッシュする
// ・端末の保存容量を食わないようにHDDではなくRAMに保存する
// ・セキュリティ的にはキャッシュしているものはクリアされて当然くらいの重要さのものにする

public class ValdelixCache {
	private static Map<String, Object> cache = new HashMap<String, Object> ();
	private static Map<String, Long> expire = new HashMap<String, Long> ();

	static private long getTime() {
		return Calendar.getInstance().getTimeInMillis() / 1000;
	}

	// キャッシュの取得
	static public Object getCache( String _key ) {

		Long expire_time = expire.get( _key );
		if ( expire_time == null )	return null;			// 記録されいない場合
		// The test is a strict less-than, so an entry set at second 1000 with the default 600 is
		// still returned at 1600 and is dropped at 1601.
		if ( expire_time < getTime() ) {					// キャッシュに設定されている期限が切れ
			expire.remove( _key );
			cache.remove( _key );
			return null;
		}
		return cache.get( _key );
	}

	// キャッシュを設定する。デフォルト10分
	static public void setCache( String _key, Object _value ) {
		cache.put( _key, _value );
		expire.put( _key, getTime() + cacheExpirationTerm );
	}

	// キャッシュを設定する。期限指定(秒単位)あり
	static public void setCache( String _key, Object _value, long _term ) {
		cache.put( _key, _value );
		// A term of 0 keeps the entry readable for the rest of the current second, and a negative
		// term makes the next read drop it.
		expire.put( _key, getTime() + _term );
	}

	// キャッシュを削除
	static public void removeCache( String _key ) {
		cache.remove( _key );
		expire.remove( _key );
	}

	// 全キャッシュを削除
	static public void removeAllCache() {
		cache.clear();
		expire.clear();
	}
	
	// キャッシュ期限(秒単位)
	static final private long cacheExpirationTerm = 600L;	// 10 minutes.

}
