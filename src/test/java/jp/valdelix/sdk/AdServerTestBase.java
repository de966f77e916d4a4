/*
 * Tests that extend this call SDK methods with the shared handler and read the answers back in
 * order through await, or query what the server recorded through received. Both poll in rounds
 * made of a 10 ms sleep plus 100 ms of main-looper time, for at most 600 rounds, so background
 * threads and the main-thread callbacks they post can finish.
 */
package jp.valdelix.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import adserver.AdServerStandIn;
import jp.valdelix.sdk.common.ValdelixCache;
import jp.valdelix.sdk.common.ValdelixConsts;
import jp.valdelix.sdk.common.ValdelixSettings;
import jp.valdelix.sdk.common.network.ValdelixNetworkHandler;
import jp.valdelix.sdk.valdelix.ValdelixNetwork;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Each test gets its own ad-server stand-in, with the SDK's statics reset and the Environment pointed at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AdServerTestBase {
	/**
	 * An enum constant, so setURL changes it for the whole JVM; startServer sets it again before
	 * each test.
	 */
	protected static final ValdelixConsts.Environment ENV = ValdelixConsts.Environment.PRODUCTION;
	protected AdServerStandIn server;
	/**
	 * Successes and failures share one FIFO list, so await returns either a result or a Throwable,
	 * in arrival order.
	 */
	private final List<Object> results = new ArrayList<>();
	protected final ValdelixNetworkHandler handler = new ValdelixNetworkHandler() {
		public void onSuccess(Object r) { results.add(r); }
		public void onFailure(Throwable t) { results.add(t); }
	};

	@Before
	public void startServer() throws Exception {
		server = new AdServerStandIn();
		// Set before the SDK is initialized, so every SDK request goes to this test's server.
		ENV.setURL(server.getURL());
		ValdelixSettings.setIsInitialized(false);
		ValdelixCache.removeAllCache();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	protected void idle() {
		// The short real sleep gives other threads time to post before the looper runs.
		try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/** What the handler was told next (null if nothing within the bound). */
	protected Object await() {
		for (int i = 0; i < 600 && results.isEmpty(); i++) idle();
		// At most 600 rounds, about 6 seconds of real sleep; returns null when nothing arrived.
		return results.isEmpty() ? null : results.remove(0);
	}

	protected Object initialize(String appliId) {
		ValdelixNetwork.initialize(RuntimeEnvironment.getApplication(), appliId, ENV, handler);
		return await();
	}

	/** The requests on path whose field has value (waits, bounded, until count of them arrived). */
	protected List<Map<String, String>> received(String path, String field, String value, int count) {
		List<Map<String, String>> list = new ArrayList<>();
		for (int i = 0; i < 600; i++) {
			// server.received returns everything recorded so far, so the list is rebuilt each
			// round rather than added to.
			list.clear();
			for (Map<String, String> f : server.received(path)) if (value.equals(f.get(field))) list.add(f);
			if (list.size() >= count) break;
			idle();
		}
		// May hold fewer than count if the bound ran out, so callers assert on its size or its
		// first element.
		return list;
	}
}
