/*
 * Hashes a device identifier with HmacMD5 under the caller's key. On Android 8.0 and later the
 * identifier is ANDROID_ID; otherwise it is "MAC:" plus a network interface address. get picks the
 * source, getHashStr computes the MAC, and raw2str hex-encodes it. getMacString and
 * getMacAddressStringOS6 share one static StringBuilder, so the address map is built before the
 * outer reset.
 */
package jp.sylerex.dev.lib;

import android.os.Build;

import java.net.NetworkInterface;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class GetDeviceHash {

	private static final String ALGORITHM = "HmacMD5";
	private static StringBuilder mStringBuilder = new StringBuilder();

	private static String getMacAddressStringOS6() {

		Map<String, String> mac_address_info = getMacAddress();
		mStringBuilder.setLength(0);

		String wlan0 = "";
		String eth0 = "";
		Iterator<Map.Entry<String, String>> it = mac_address_info.entrySet().iterator();
		// Stops at wlan0. An eth0 value is kept only if the map yields it first, and it is used
		// only when wlan0 is absent or empty.
		while (it.hasNext()) {
			Map.Entry<String, String> pair = it.next();

			if (pair.getKey().equals("wlan0")) {
				wlan0 = pair.getValue();
				break;
			}

			if (pair.getKey().equals("eth0")) {
				eth0 = pair.getValue();
			}
		}

		//wlan0の方を優先して、登録する
		mStringBuilder.append("MAC:");
		if (!wlan0.isEmpty()) {
			mStringBuilder.append(wlan0);
		}
		else
		if (!eth0.isEmpty()) {
			mStringBuilder.append(eth0);
		}

		return mStringBuilder.toString();
	}

	private static Map<String, String> getMacAddress() {

		HashMap<String, String> mac_address_info = new HashMap<>();

		try {
			ArrayList<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
			for (NetworkInterface intf : interfaces) {
				String name = intf.getName();
				if (name != null) {
					byte[] mac = intf.getHardwareAddress();
					if (mac != null) {

						mac_address_info.put(name, getMacString(mac));
					} else {
						// Interfaces without a hardware address still get an entry, mapped to
						// null.
						mac_address_info.put(name, null);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return mac_address_info;
	}

	private static String getMacString(byte[] addr) {
		mStringBuilder.setLength(0);
		for (int i = 0; i < addr.length; i++) {
			// %02X on a byte gives two uppercase hex digits for its unsigned value, so bytes 0x0A
			// and 0xFF give "0A:FF".
			mStringBuilder.append(String.format("%02X", addr[i]));
			if (i < addr.length - 1) {
				mStringBuilder.append(":");
			}
		}
		return mStringBuilder.toString();
	}

	private static String raw2str(byte[] rawBytes) {
		String strRet = "";
		for (int nIdx=0; nIdx < rawBytes.length; ++nIdx)
		{ // HMACの各バイトを16進数の文字として出力する
			// Lowercase, two digits per byte, so HmacMD5's 16-byte output becomes 32 characters.
			strRet += String.format("%02x", rawBytes[nIdx]);
		}
		return strRet;
	}


	private static String getHashStr(String strTarget, String strKey) {

		final SecretKeySpec key = new SecretKeySpec(strKey.getBytes(), ALGORITHM);

		try {
			final Mac mac = Mac.getInstance(ALGORITHM);
			mac.init(key);

			return raw2str(mac.doFinal(strTarget.getBytes())); // HMACを算出
		}
		catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		}

		// Reached only when the algorithm or key is rejected; callers then get an empty string
		// instead of a hash.
		return "";
	}

	public static String get(final String hmac_key) {

		// OS8.0以降は、AndroidIDを取得する。それより前は、MacAddressを取得する。
		return getHashStr((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ? GetAndroidID.get() : getMacAddressStringOS6(), hmac_key);

	}
}
