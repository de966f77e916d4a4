/*
 * Callback receiving one boolean when billing setup ends: true only if setup succeeded.
 */
package jp.obririx.android.common.iab;

public interface KonamiIabInitializationFinishedListener
{
    /**
     * IABの初期化処理が完了したときに呼ばれるContextのメソッド
     * @param isInitialized IABの初期化処理が成功したかどうか
     */
    void onInitializationFinished(boolean isInitialized);


}
