/*
 * Callback pair for ValdelixMutex.WaitFor: a condition polled repeatedly, then one result.
 */
package jp.valdelix.sdk.common;

/**
 * ValdelixMutex.WaitFor の待ち条件と結果.
 */
public interface ValdelixMutexCheckHandler {
	boolean check();
	void onFinish(boolean _success);
}
