// Stand-in for the Custom Tabs helper that browsers' sample code ships (outside code): finds the
// package of a browser whose service answers the Custom Tabs connection action.
package org.chromium.customtabsclient.shared;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.customtabs.CustomTabsService;

public class CustomTabsHelper {
	/** The first browser that offers Custom Tabs, or null when none does. */
	public static String getPackageNameToUse(Context context) {
		PackageManager pm = context.getPackageManager();
		Intent browse = new Intent(Intent.ACTION_VIEW, Uri.fromParts("http", "", null));
		for (ResolveInfo browser : pm.queryIntentActivities(browse, 0)) {
			String packageName = browser.activityInfo.packageName;
			Intent service = new Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION).setPackage(packageName);
			if (!pm.queryIntentServices(service, 0).isEmpty()) {
				return packageName;
			}
		}
		return null;
	}
}
