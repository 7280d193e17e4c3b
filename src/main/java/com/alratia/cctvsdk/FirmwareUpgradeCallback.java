/*
 * Callback that receives firmware upgrade progress as an integer and a result string.
 */
package com.alratia.cctvsdk;

public interface FirmwareUpgradeCallback {
	void onProgress(int progress, String result);
}
