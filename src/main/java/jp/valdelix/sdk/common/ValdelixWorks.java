/*
 * Holds SDK state that other classes read and write: a static request-code counter that cycles
 * within a range, and per-instance request settings (URL, parameters, HTTP method), banner expiry
 * times and display states keyed by int index, plus a wrapper around a SharedPreferences store.
 * The counter and its bounds are static, so every instance draws from one sequence. The preference
 * methods do nothing until setSharedPreferences supplies a store.
 */
package jp.valdelix.sdk.common;

import android.content.SharedPreferences;
import android.util.SparseArray;
import android.util.SparseIntArray;

import java.util.Date;
import java.util.HashMap;

import jp.valdelix.sdk.common.network.ValdelixHttpRequest;

public class ValdelixWorks {

    // リクエストコードの範囲
    protected static int requestCodeMin = 30519;         // リクエストコードの最小値
    /**
     * The defaults span 30519 to 65535. setRequestCodeRange changes both bounds but leaves the
     * counter where it is.
     */
    protected static int requestCodeMax = 0x0000FFFF;    // 65535 リクエストコードの最大値（変更可能）
    protected static int requestCode = requestCodeMin;   // requestCodeの内部カウンター

    // リクエストコードのゲッター(現在値を返してカウンターを進める)
    public static int getRequestCode() {
        // Returns the current value, then advances; when the counter leaves the range it restarts
        // at the minimum. With the defaults, a call returning 65535 makes the next call return
        // 30519.
        int code = requestCode++;
        if (requestCode < requestCodeMin) {
            requestCode = requestCodeMin;
        }
        if (requestCode > requestCodeMax) {
            requestCode = requestCodeMin;
        }
        return code;
    }

    // リクエストコードのカウンター
    public static void setRequestCode(int val) {
        // Not range-checked: after setRequestCode(10), the next getRequestCode returns 10 and then
        // resets the counter to the minimum.
        requestCode = val;
    }

    // リクエストコードの範囲設定
    public static void setRequestCodeRange(int min, int max) {
        // Both bounds are clamped to 0..65535 and swapped if reversed, e.g. (70000, -5) becomes
        // min 0 and max 65535.
        if (min < 0) min = 0;
        if (min > 0x0000FFFF) min = 0x0000FFFF;
        if (max < 0) max = 0;
        if (max > 0x0000FFFF) max = 0x0000FFFF;
        if (max < min) {
            int tmp = min;
            min = max;
            max = tmp;
        }
        requestCodeMin = min;
        requestCodeMax = max;
    }

    protected String appliURL = "";
    /**
     * setAppliParams replaces this map, while addAppliParams copies entries into it and overwrites
     * equal keys.
     */
    protected HashMap<String, String> appliParams = new HashMap<String, String>();
    protected ValdelixHttpRequest.HttpMethod appliMethod = ValdelixHttpRequest.HttpMethod.POST;
    protected SharedPreferences sharedPreferences = null;
    protected SparseArray<Date> bannerExpireDateTime = new SparseArray<Date>();
    protected SparseIntArray bannerDisplayStatus = new SparseIntArray();

    public String getAppliURL() {
        return appliURL;
    }

    public void setAppliURL(String appliURL) {
        this.appliURL = appliURL;
    }

    public ValdelixHttpRequest.HttpMethod getAppliMethod() {
        return appliMethod;
    }

    public void setAppliMethod(ValdelixHttpRequest.HttpMethod appliMethod) {
        this.appliMethod = appliMethod;
    }

    public HashMap<String, String> getAppliParams() {
        return appliParams;
    }

    public void setAppliParams(HashMap<String, String> appliParams) {
        this.appliParams = appliParams;
    }

    public void addAppliParams(HashMap<String, String> appliParams) {
        this.appliParams.putAll(appliParams);
    }

    public Date getBannerExpireDateTime(final int idx) {
        // Returns null for an index that has no expiry set.
        return bannerExpireDateTime.get(idx, null);
    }

    public void setBannerExpireDateTime(final int idx, final Date expireDate) {
        bannerExpireDateTime.put(idx, expireDate);
    }

    public void clearBannerExpireDateTime() {
        bannerExpireDateTime.clear();
    }

    public Integer getBannerDisplayStatus(final int idx) {
        // Returns 0 for an index that has no status set.
        return bannerDisplayStatus.get(idx, 0);
    }

    /**
     * 広告の表示状態を設定する
     * @param idx
     * @param status
     */
    public void setBannerDisplayStatus(final int idx, final int status) {
        bannerDisplayStatus.put(idx, status);
    }

    public void clearBannerDisplayStatus() {
        bannerDisplayStatus.clear();
    }

    public SharedPreferences getSharedPreferences() {
        return sharedPreferences;
    }

    public void setSharedPreferences(SharedPreferences sharedPreferences) {
        this.sharedPreferences = sharedPreferences;
    }

    public void putSharedPrefs(String key, String data) {
        // Every prefs method returns early while no store is set; getSharedPrefs then returns
        // null.
        if (sharedPreferences == null) {
            return;
        }
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, data);
        // commit writes synchronously, so the value is stored when this method returns.
        editor.commit();
    }

    public void putSharedPrefs(String key, Boolean data) {
        if (sharedPreferences == null) {
            return;
        }
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(key, data);
        editor.commit();
    }

    public void delSharedPrefs(String key) {
        if (sharedPreferences == null) {
            return;
        }
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove(key);
        editor.commit();
    }

    public String getSharedPrefs(String key) {
        if (sharedPreferences == null) {
            return null;
        }
        // Also null when the key is missing.
        return sharedPreferences.getString(key, null);
    }

    public void clearSharedPrefs() {
        if (sharedPreferences == null) {
            return;
        }
        // Removes every key in the given store, not only keys written through this class.
        sharedPreferences.edit().clear().commit();
    }
}
