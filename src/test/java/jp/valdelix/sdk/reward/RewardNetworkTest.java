/*
 * Checks that RewardNetwork's banner and status reads hit the server once per cache lifetime: two
 * rounds of two reads each, with clearAdStatusCache between rounds, should leave request counts of
 * 1 and then 2 on each endpoint. getAllInstallFlg is expected to equal the installed package
 * count.
 */
package jp.valdelix.sdk.reward;

import static org.junit.Assert.assertEquals;

import jp.valdelix.sdk.AdServerTestBase;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class RewardNetworkTest extends AdServerTestBase {

	@Test
	public void statusesComeFromTheServerThenFromTheCacheUntilCleared() throws Exception {
		initialize("app1");
		int installed = RuntimeEnvironment.getApplication().getPackageManager().getInstalledPackages(0).size();
		RewardNetwork.getAllInstallFlg(handler);
		assertEquals(installed, await());
		for (int round = 1; round <= 2; round++) {
			for (int i = 0; i < 2; i++) {
				RewardNetwork.getRewordDisplayStatus(handler);
				RewardNetwork.RewordDisplayStatus status = (RewardNetwork.RewordDisplayStatus) await();
				assertEquals("1 " + installed, status.getBannerStatus() + " " + status.getAllInstallFlg());
				RewardNetwork.getAdStatus(handler);
				assertEquals("REWARDVIEW", ((JSONObject) await()).getString("ad_model"));
			}
			// The counts are cumulative, so round 2 expects exactly one more request after the
			// cache was cleared.
			assertEquals(round, server.received("/reward/banner/detail.php").size());
			assertEquals(round, server.received("/reward/app/preInfoForDisplay.php").size());
			RewardNetwork.clearAdStatusCache();
		}
	}
}
