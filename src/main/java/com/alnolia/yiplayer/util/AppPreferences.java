/*
 * Persists the app's user settings and flags in one private SharedPreferences file, reached
 * through a lazily created singleton. Each setting is a pair of methods over one key: setters go
 * through putInt, putLong, putString or putBoolean, which open an editor and commit at once, and
 * getters read directly with a default chosen per setting, so an absent key yields that default
 * rather than an error. The preferences handle is taken from PlayerSdk's context when the
 * singleton is first built, so that context must be available before the first getInstance call.
 * One flag, the session mark, lives only in a static field and is never written to the file.
 */
package com.alnolia.yiplayer.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Build;

import com.alnolia.xijing.app.PlayerSdk;
import com.alnolia.yiplayer.HardwareDecodeChecker;
import com.alnolia.yiplayer.config.AppInfo;

/**
 * 
 * 手机应用设置,使用SharePreference方式保存
 * 
 * 
 */
public class AppPreferences
{
	/**
	 * These string values are the names stored in the file; changing one leaves values saved under
	 * the old name unreadable through the new key.
	 */
	private static final String lastLocalVideoScanTimeValueKey = "last_local_video_scan_time_value";
	private static final String updateDialogDisplayStateKey = "update_dialog_display_state";
	private static final String channelGridItemOrderKey = "channel_grid_item_order";

	private static final String timeLastUpdateDialogNotAgainDisplayKey = "time_last_update_dialog_not_again_display";
	private static final String notDisplayUpdateDaysThresholdKey = "not_display_update_days_threshold";

	private static final String deviceCurrentSetKey = "device_current_set";

	private static final String localFragmentCurrentIndexKey = "local_fragment_current_index";

	private static final String imei24TimesMillisKey = "imei_24_times_millis";

	private static final String startAdvertisementImageUrlKey = "start_advertisement_image_url";

	private static final String isMarkChannelVipKey = "is_mark_channel_vip";

	private static final String netFlowTipNeverKey = "net_flow_tip_never";

	private static final String deviceVideoDecoderTipKey = "device_video_decoder_tip";

	private static final String exitAppKeepDownloadBackgroundKey = "exit_app_keep_download_background";

	private static final String deviceVideoUseHardwareDecoderStateKey = "device_video_use_hardware_decoder_state";

	private static final String danmuShowStatusKey = "danmu_show_status";

	private static final String usedVideoHardwareDecoderKey = "used_video_hardware_decorder";

	private static final String privacyLoginPswKey = "privacy_login_psw";
	private static final String privacyFolderDirKey = "privacy_folder_dir";

	private static final String priceDialogShowKey = "price_dialog_show";
	private static final String prize24TimesMillisKey = "prize_24_times_millis";

	private static final String prizeCheckCountKey = "prize_check_count";

	private static final String prizeShareAddCountKey = "prize_share_add_count";

	/**
	 * 值表示存储在内置SD卡
	 */
	public static final int storagePrimary = 47;

	/**
	 * 值表示存储在外置SD卡
	 */
	public static final int storageSecondary = 77;

	/**
	 * Static and in-memory only, so it starts false in each new process regardless of what the
	 * file holds.
	 */
	private static boolean sessionMarked = false;
	/**
	 * Assigned only when PlayerSdk had a context at construction; every accessor below reads it
	 * directly.
	 */
	private SharedPreferences preferences;

	private static final String firstLoginKey = "first_login";
	private static final String radarToggleKey = "radar_toggle";
	private static final String mobilePlayKey = "mobile_play";
	private static final String mobileDownloadKey = "mobile_download";
	private static final String playProfileKey = "play_profile";
	private static final String downloadProfileKey = "download_profile";
	private static final String dlnaDeviceKey = "dlna_device";

	private static final String firstOpenKey = "first_open";
	private static final String kankanVersionKey = "kankan_version";
	private static final String playRecordRequestUrlKey = "play_record_request_url";
	private static final String playRecordRequestIntervalKey = "play_record_request_interval";
	private static final String collectionRequestUrlKey = "collection_request_url";
	private static final String collectionRequestIntervalKey = "collection_request_interval";
	private static final String autoPlayKey = "auto_play";
	private static final String disableGestureKey = "disable_gesture";
	private static final String portraitExitPlayKey = "portrait_exit_play";

	private static final String lastNetworkTipTimeKey = "last_network_tip_time";
	private static final String disableReceiveJpushKey = "disable_receive_jpush";

	private static final String startUpImageUrlKey = "start_up_image_url";

	private static final String downloadPathKey = "download_path";

	private static final String advertisementMuteKey = "advertisement_mute";

	private static final String tipChoose1080PKey = "tip_choose_1080P";

	private static final String tipLocalVideoScanKey = "tip_local_video_scan";

	private static final String lastLocalVideoScanTimeKey = "last_local_video_scan_time";

	private static final String localRandomVideoSwitchKey = "local_random_video_switch";

	/**
	 * Cached by getInstance and never reset, so one object and one preferences handle serve the
	 * whole process.
	 */
	private static AppPreferences instance = null;

	/**
	 * Private so instances come only from getInstance; "Phone_Kankan_preferences" with
	 * MODE_PRIVATE names the single file that all keys share.
	 */
	private AppPreferences()
	{
		if (PlayerSdk.getInstance().getContext() != null)
		{
			this.preferences = PlayerSdk
					.getInstance()
					.getContext()
					.getSharedPreferences("Phone_Kankan_preferences", Context.MODE_PRIVATE);
		}
	}

	/**
	 * The first call builds and caches the instance; later calls return that same object, so the
	 * preferences handle is whatever the context gave at that first call.
	 */
	public static AppPreferences getInstance()
	{
		if (instance == null)
		{
			instance = new AppPreferences();
		}
		return instance;
	}
	
	/**
	 * commit() writes synchronously on the calling thread, unlike apply(), so the value is on disk
	 * when this returns unless the write fails.
	 */
	public void putInt(String key, int value) {
		Editor editor = preferences.edit();
		editor.putInt(key, value);
		editor.commit();
	}

	private void putLong(String key, long value) {
		Editor editor = preferences.edit();
		editor.putLong(key, value);
		editor.commit();
	}

	/**
	 * With a default of 0, an unset key and a stored 0 read the same; getDownloadPath treats 0 as
	 * unset for that reason.
	 */
	public int getInt(String key) {
		return preferences.getInt(key, 0);
	}

	public void putString(String key, String value) {
		Editor editor = preferences.edit();
		editor.putString(key, value);
		editor.commit();
	}

	/**
	 * Returns null, not "", for a missing key, unlike several typed getters below that default to
	 * "".
	 */
	public String getString(String key) {
		return preferences.getString(key, null);
	}

	public void setDlnaDevice(String device)
	{
		putString(dlnaDeviceKey, device);
	}
	
	public String getDlnaDevice()
	{
		return getString(dlnaDeviceKey);
	}
	
	public void setPlayProfile(int profile)
	{
		putInt(playProfileKey, profile);
	}

	public void setDownloadProfile(int profile)
	{
		putInt(downloadProfileKey, profile);
	}

	public int getPlayProfile() {
		return getInt(playProfileKey);
	}

	public void setDownloadPath(int path) {
		putInt(downloadPathKey, path);
	}

	/**
	 * Zero means nothing stored. Below API 11 it falls back to storageSecondary, from 11 on to
	 * storagePrimary; any stored nonzero value is returned unchanged, even one matching neither
	 * constant. Example: a fresh install on API 21 reads 0 and returns storagePrimary.
	 */
	public int getDownloadPath()
	{
		int i = getInt(downloadPathKey);

		if (Build.VERSION.SDK_INT < 11)
		{
			if (i == 0)
			{
				i = storageSecondary;
			}
		} else
		{
			if (i == 0)
			{
				i = storagePrimary;
			}
		}

		return i;
	}

	public int getDownloadProfile() {
		return getInt(downloadProfileKey);
	}
	
	public void setRadarToggle(boolean toggle)
	{
		putBoolean(radarToggleKey, toggle);
	}
	
	/**
	 * Shared by all boolean setters; it commits synchronously, the same way putInt does.
	 */
	private void putBoolean(String key, boolean value)
	{
		Editor editor = preferences.edit();
		editor.putBoolean(key, value);
		editor.commit();
	}
	
	public boolean getRadarToggle()
	{
		return preferences.getBoolean(radarToggleKey, false);
	}
	
	/**
	 * Defaults to true, so it reports a first login until setFirstLogin(false) is stored.
	 */
	public boolean isFirstLogin()
	{
		return preferences.getBoolean(firstLoginKey, true);
	}

	public boolean isKeepDownloadInBackground()
	{
		// Defaults to true until setExitAppKeepDownloadBackground stores false.
		return preferences.getBoolean(exitAppKeepDownloadBackgroundKey, true);
	}

	public void setExitAppKeepDownloadBackground(boolean value)
	{
		putBoolean(exitAppKeepDownloadBackgroundKey, value);
	}

	public void setFirstLogin(boolean flag)
	{
		putBoolean(firstLoginKey, flag);
	}
	
	public void setMobilePlay(boolean flag)
	{
		putBoolean(mobilePlayKey, flag);
	}
	
	public boolean isMobilePlay()
	{
		return preferences.getBoolean(mobilePlayKey, false);
	}
	
	public void setMobileDownload(boolean flag)
	{
		putBoolean(mobileDownloadKey, flag);
	}
	
	public boolean isMobileDownload()
	{
		return preferences.getBoolean(mobileDownloadKey, false);
	}

	public boolean isFirstOpen()
	{
		return preferences.getBoolean(firstOpenKey, true);
	}
	
	public void setFirstOpen(boolean value)
	{
		putBoolean(firstOpenKey, value);
	}

	public String getKankanVersion()
	{
		// Null until recordKankanVersion has run once, so null marks that no version was ever
		// recorded.
		return preferences.getString(kankanVersionKey, null);
	}

	public void recordKankanVersion()
	{
		// Stores whatever AppInfo.getVersionName() returns now, overwriting the previous value.
		putString(kankanVersionKey, AppInfo.getVersionName());
	}

	public String getPlayRecordRequestUrl(String defaultValue)
	{
		// The fallback comes from the caller, so this returns null only when nothing is stored and
		// null was passed.
		return preferences.getString(playRecordRequestUrlKey, defaultValue);
	}

	/**
	 * Private, so no outside caller can change this interval through this class.
	 */
	@SuppressWarnings("unused")
	private void setPlayRecordRequestInterval(int interval)
	{
		putInt(playRecordRequestIntervalKey, interval);
	}

	public int getPlayRecordRequestInterval()
	{
		// Defaults to 180 (3 * 60) when unset.
		return preferences.getInt(playRecordRequestIntervalKey, 3 * 60);
	}

	public String getCollectionRequestUrl(String defaultValue)
	{
		return preferences.getString(collectionRequestUrlKey, defaultValue);
	}

	@SuppressWarnings("unused")
	private void setCollectionRequestInterval(int interval)
	{
		putInt(collectionRequestIntervalKey, interval);
	}

	public int getCollectionRequestInterval()
	{
		// Defaults to 60 (1 * 60) when unset.
		return preferences.getInt(collectionRequestIntervalKey, 1 * 60);
	}

	public void setAutoPlay(boolean autoPlay)
	{
		putBoolean(autoPlayKey, autoPlay);
	}

	public boolean isAutoPlay()
	{
		// Defaults to true.
		return preferences.getBoolean(autoPlayKey, true);
	}

	public void setDisableGesture(boolean disable)
	{
		putBoolean(disableGestureKey, disable);
	}

	public boolean isDisableGesture()
	{
		return preferences.getBoolean(disableGestureKey, false);
	}

	public void setPortraitExitPlay(boolean portraitExitPlay)
	{
		putBoolean(portraitExitPlayKey, portraitExitPlay);
	}

	public boolean isPortraitExitPlay()
	{
		// Defaults to true.
		return preferences.getBoolean(portraitExitPlayKey, true);
	}

	public void setLastNetworkTipTime(long time)
	{
		putLong(lastNetworkTipTimeKey, time);
	}

	public long getLastNetworkTipTime()
	{
		// Zero when never set.
		return preferences.getLong(lastNetworkTipTimeKey, 0);
	}

	/**
	 * @param disable
	 *            false: 接收;true: 不接受
	 */
	public void setDisableReceiveJpush(boolean disable)
	{
		putBoolean(disableReceiveJpushKey, disable);
	}

	public boolean isDisableReceiveJpush()
	{
		// Defaults to true, which per the setter's doc means not receiving until false is stored.
		return preferences.getBoolean(disableReceiveJpushKey, true);
	}

	public String getStartUpImageUrl()
	{
		// Defaults to "" rather than null, so callers can test with isEmpty.
		return preferences.getString(startUpImageUrlKey, "");
	}

	public void setStartUpImageUrl(String startUpImageUrl)
	{
		putString(startUpImageUrlKey, startUpImageUrl);
	}

	public String getDeviceCurrentSet()
	{
		return preferences.getString(deviceCurrentSetKey, "");
	}

	public void setDeviceCurrentSet(String deviceCurrentSet)
	{
		putString(deviceCurrentSetKey, deviceCurrentSet);
	}

	public void setLocalFragmentCurrentIndex(int index)
	{
		putInt(localFragmentCurrentIndexKey, index);
	}

	public int getLocalFragmentCurrentIndex()
	{
		return preferences.getInt(localFragmentCurrentIndexKey, 0);
	}

	public void setAdvertisementMute(boolean mute)
	{
		putBoolean(advertisementMuteKey, mute);
	}

	public boolean isAdvertisementMute()
	{
		return preferences.getBoolean(advertisementMuteKey, false);
	}

	/**
	 * Removing the key, rather than writing 0, still makes the next getLocalFragmentCurrentIndex
	 * read 0 through its default.
	 */
	public void clearLocalFragmentCurrentIndex()
	{
		Editor editor = preferences.edit();
		editor.remove(localFragmentCurrentIndexKey);
		editor.commit();
	}

	public void setTipChoose1080P(boolean tip)
	{
		putBoolean(tipChoose1080PKey, tip);
	}

	public boolean isTipChoose1080P()
	{
		return preferences.getBoolean(tipChoose1080PKey, false);
	}

	public void setImei24TimesMillis(long time)
	{
		putLong(imei24TimesMillisKey, time);
	}

	public long getImei24TimesMillis()
	{
		// 0L when never set.
		return preferences.getLong(imei24TimesMillisKey, 0L);
	}

	public void setTipLocalVideoScan(boolean tip)
	{
		putBoolean(tipLocalVideoScanKey, tip);
	}

	public boolean isTipLocalVideoScan()
	{
		return preferences.getBoolean(tipLocalVideoScanKey, false);
	}

	public void setLastLocalVideoScanTime(String time)
	{
		putString(lastLocalVideoScanTimeKey, time);
	}

	public String getLastLocalVideoScanTime()
	{
		// This is the string form of the last scan time. The long form under
		// lastLocalVideoScanTimeValueKey is kept separately, and neither setter updates the other.
		return preferences.getString(lastLocalVideoScanTimeKey, "");
	}

	public boolean isUpdateDialogDisplayState()
	{
		// Defaults to true.
		return preferences.getBoolean(updateDialogDisplayStateKey, true);
	}

	public void setUpdateDialogDisplayState(boolean updateDialogDisplayState)
	{
		putBoolean(updateDialogDisplayStateKey, updateDialogDisplayState);
	}

	public void setTimeLastUpdateDialogNotAgainDisplay(long value)
	{
		putLong(timeLastUpdateDialogNotAgainDisplayKey, value);
	}

	public long getTimeLastUpdateDialogNotAgainDisplay()
	{
		return preferences.getLong(timeLastUpdateDialogNotAgainDisplayKey, 0L);
	}

	public void setNotDisplayUpdateDaysThreshold(long days)
	{
		putLong(notDisplayUpdateDaysThresholdKey, days);
	}

	public long getNotDisplayUpdateDaysThreshold()
	{
		// Defaults to 7 when no threshold has been stored.
		return preferences.getLong(notDisplayUpdateDaysThresholdKey, 7);
	}

	public void setLastLocalVideoScanTimeValue(long time)
	{
		putLong(lastLocalVideoScanTimeValueKey, time);
	}

	public long getLastLocalVideoScanTimeValue()
	{
		// Defaults to -1, so "never stored" is distinct from a stored 0.
		return preferences.getLong(lastLocalVideoScanTimeValueKey, -1);
	}
	
	public String getStartAdvertisementImageUrl()
	{
		return preferences.getString(startAdvertisementImageUrlKey, "");
	}
	
	public void setStartAdvertisementImageUrl(String path)
	{
		putString(startAdvertisementImageUrlKey, path);
	}
	
	/**
	 * 本次会话是否已标记（仅保存在内存中）
	 */
	public boolean isSessionMarked()
	{
		return sessionMarked;
	}

	/**
	 * 标记本次会话（仅保存在内存中）
	 */
	public void markSession()
	{
		// Nothing in this class resets it, so once marked it stays true until the process ends.
		sessionMarked = true;
	}

	public void setMarkChannelVip(boolean markChannel)
	{
		putBoolean(isMarkChannelVipKey, markChannel);
	}

	public boolean isMarkChannelVip()
	{
		return preferences.getBoolean(isMarkChannelVipKey, false);
	}

	public void setUsedVideoHardwareDecoder(boolean value)
	{
		putBoolean(usedVideoHardwareDecoderKey, value);
	}

	public boolean isUsedVideoHardwareDecoder()
	{
		// Java evaluates the argument before getBoolean runs, so HardwareDecodeChecker computes
		// the fallback on every call; once a value is stored, that stored value is returned
		// instead.
		return preferences.getBoolean(usedVideoHardwareDecoderKey,
				HardwareDecodeChecker.isHardwareDecodeSupported());
	}

	public boolean isNetFlowTipNever()
	{
		return preferences.getBoolean(netFlowTipNeverKey, false);
	}

	public void setNetFlowTipNever(boolean tip)
	{
		putBoolean(netFlowTipNeverKey, tip);
	}

	/**
	 * Reads the flag and, if it was false, stores true before returning false. So the first call
	 * on a fresh data file returns false and every later call returns true; only that first call
	 * pays for a synchronous commit.
	 */
	public boolean consumeDeviceVideoDecoderTip()
	{
		boolean result = preferences.getBoolean(deviceVideoDecoderTipKey, false);
		if (!result)
		{
			putBoolean(deviceVideoDecoderTipKey, true);
		}
		return result;
	}

	public void setDeviceVideoUseHardwareDecoderState(boolean state)
	{
		putBoolean(deviceVideoUseHardwareDecoderStateKey, state);
	}

	public boolean isDeviceVideoUseHardwareDecoderState()
	{
		// Defaults to true.
		return preferences.getBoolean(deviceVideoUseHardwareDecoderStateKey, true);
	}

    public void setPrivacyLoginPsw(String psw) {
        putString(privacyLoginPswKey, psw);
    }

    public String getPrivacyLoginPsw() {
        return preferences.getString(privacyLoginPswKey, "");
    }

    public void setPrivacyFolderDir(String psw) {
        putString(privacyFolderDirKey, psw);
    }

    public String getPrivacyFolderDir() {
        return preferences.getString(privacyFolderDirKey, "");
    }

	public void setPriceDialogShow(boolean show)
	{
		putBoolean(priceDialogShowKey, show);
	}

	public boolean isPriceDialogShow()
	{
		// Defaults to true.
		return preferences.getBoolean(priceDialogShowKey, true);
	}

	public void setPrize24TimesMillis(long prize24TimesMillis)
	{
		putLong(prize24TimesMillisKey, prize24TimesMillis);
	}

	public long getPrize24TimesMillis()
	{
		// 0L when never set.
		return preferences.getLong(prize24TimesMillisKey, 0L);
	}

	public void setPrizeCheckCount(int count)
	{
		putInt(prizeCheckCountKey, count);
	}

	public int getPrizeCheckCount()
	{
		return preferences.getInt(prizeCheckCountKey, 0);
	}

	public void setPrizeShareAdded(boolean shareAddCount)
	{
		putBoolean(prizeShareAddCountKey, shareAddCount);
	}
	
	public boolean isPrizeShareAdded()
	{
		// Defaults to true, so it reads as already added until false is stored.
		return preferences.getBoolean(prizeShareAddCountKey, true);
	}
	
	public void setLocalRandomVideoSwitch(boolean value)
	{
		putBoolean(localRandomVideoSwitchKey, value);
	}

	public boolean isLocalRandomVideoSwitch()
	{
		return preferences.getBoolean(localRandomVideoSwitchKey, false);
	}

	public void setChannelGridItemOrder(String channelGridItemOrder)
	{
		putString(channelGridItemOrderKey, channelGridItemOrder);
	}

	@SuppressWarnings("unused")
	public String getChannelGridItemOrder()
	{
		// Null when never set, like getString.
		return preferences.getString(channelGridItemOrderKey, null);
	}

	public void setDanmuShowStatus(boolean isDanmuShow)
	{
		putBoolean(danmuShowStatusKey, isDanmuShow);
	}

	public boolean isDanmuShowStatus()
	{
		// Defaults to true.
		return preferences.getBoolean(danmuShowStatusKey, true);
	}


}
