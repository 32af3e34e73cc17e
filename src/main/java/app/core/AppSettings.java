/*
 * Keeps the app's persisted settings in one SharedPreferences file and exposes each one as a typed
 * getter and, for most, a setter. Each setting is a delegate object built in the constructor from
 * that file, a key string and a starting value. Each accessor forwards to its delegate along with
 * the property reference at a fixed position in $$delegatedProperties. The field order, the array
 * order and the position each accessor passes must line up, so a new setting is appended to all
 * three. The string and string-list delegates read SharedPreferences on every call and write with
 * apply. The last methods are extra names that return flags already exposed by other getters.
 */
package app.core;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.List;

import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty;

/**
 * Holds no setting values in its own fields. Every value lives in a delegate and, through it, in
 * the preferences file, so the object itself carries only the handle and the 52 delegates.
 */
public final class AppSettings {
   /**
    * The single preferences handle that every delegate is built on. It is assigned first in the
    * constructor because each delegate receives it as its first argument.
    */
   private final SharedPreferences prefs;
   /**
    * Boolean delegates take positions 0 through 26 of $$delegatedProperties, in the same order as
    * they are declared here.
    */
   private final BooleanPref telegramEnabled$delegate;
   private final BooleanPref telegramLocationEnabled$delegate;
   private final BooleanPref autoStartEnabled$delegate;
   private final BooleanPref changeModeEnabled$delegate;
   private final BooleanPref saveToGalleryEnabled$delegate;
   private final BooleanPref fewPhotosEnabled$delegate;
   private final BooleanPref videoRecordEnabled$delegate;
   private final BooleanPref recognitionEnabled$delegate;
   private final BooleanPref noAuthEnabled$delegate;
   private final BooleanPref blockDirEnabled$delegate;
   private final BooleanPref apiEnabled$delegate;
   private final BooleanPref apiSleepEnabled$delegate;
   private final BooleanPref syncTimeEnabled$delegate;
   private final BooleanPref verticalMirrorEnabled$delegate;
   private final BooleanPref blockerEnabled$delegate;
   private final BooleanPref blockerLockEnabled$delegate;
   private final BooleanPref ta500Enabled$delegate;
   private final BooleanPref autoSyncEnabled$delegate;
   private final BooleanPref autoSkudResendEnabled$delegate;
   private final BooleanPref autoTelegramResendEnabled$delegate;
   private final BooleanPref hideStatusBarsEnabled$delegate;
   private final BooleanPref excessCheckEnabled$delegate;
   private final BooleanPref livenessActive$delegate;
   private final BooleanPref faceControlInFrameEnabled$delegate;
   private final BooleanPref faceControlSpoofEnabled$delegate;
   private final BooleanPref faceControlCountEnabled$delegate;
   private final BooleanPref faceControlPhotoEnabled$delegate;
   /**
    * String delegates take positions 27 through 35. licenseUri is also a string, but it sits apart
    * at the end at position 51.
    */
   private final StringPref skudUri$delegate;
   private final StringPref apiUri$delegate;
   private final StringPref testerMac$delegate;
   private final StringPref additInfo$delegate;
   private final StringPref relayMode$delegate;
   private final StringPref skudDir$delegate;
   private final StringPref language$delegate;
   private final StringPref pinCode$delegate;
   private final StringPref ta500Pin$delegate;
   /**
    * Float delegates take positions 36 through 43.
    */
   private final FloatPref apiScore$delegate;
   private final FloatPref faceDist$delegate;
   private final FloatPref markSize$delegate;
   private final FloatPref autoStartTime$delegate;
   private final FloatPref resetTime$delegate;
   private final FloatPref excessValue$delegate;
   private final FloatPref temperatureLimit$delegate;
   private final FloatPref faceControlCoefficient$delegate;
   /**
    * The only int delegate, at position 44.
    */
   private final IntPref minBlockerTemp$delegate;
   /**
    * Long delegates take positions 45 through 48.
    */
   private final LongPref pageCount$delegate;
   private final LongPref sleepTime$delegate;
   private final LongPref blockEntranceTime$delegate;
   private final LongPref relayPulseMs$delegate;
   /**
    * String-list delegates take positions 49 and 50.
    */
   private final StringListPref telegramChatIds$delegate;
   private final StringListPref blockerMacs$delegate;
   /**
    * Declared last, so its property reference is the last array entry, position 51.
    */
   private final StringPref licenseUri$delegate;
   // Property references handed to the preference delegates, in declaration order.
   static final KProperty<Object>[] $$delegatedProperties = new KProperty[]{Reflection.property1(new PropertyReference1Impl(AppSettings.class, "telegramEnabled", "getTelegramEnabled()Z", 0)), Reflection.property1(new PropertyReference1Impl(AppSettings.class, "telegramLocationEnabled", "getTelegramLocationEnabled()Z", 0)), Reflection.property1(new PropertyReference1Impl(AppSettings.class, "autoStartEnabled", "getAutoStartEnabled()Z", 0)), Reflection.property1(new PropertyReference1Impl(AppSettings.class, "changeModeEnabled", "getChangeModeEnabled()Z", 0)), Reflection.property1(new PropertyReference1Impl(AppSettings.class, "saveToGalleryEnabled", "getSaveToGalleryEnabled()Z", 0)), Reflection.property1(new PropertyReference1Impl(AppSettings.class, "fewPhotosEnabled", "getFewPhotosEnabled()Z", 0)), Reflection.property1(new PropertyReference1Impl(AppSettings.class, "videoRecordEnabled", "getVideoRecordEnabled()Z", 0)), Reflection.property1(new PropertyReference1Impl(AppSettings.class, "recognitionEnabled", "getRecognitionEnabled()Z", 0)), Reflection.property1(new PropertyReference1Impl(AppSettings.class, "noAuthEnabled", "getNoAuthEnabled()Z", 0)), Reflection.property1(new PropertyReference1Impl(AppSettings.class, "blockDirEnabled", "getBlockDirEnabled()Z", 0)), Reflection.property1(new PropertyReference1Impl(AppSettings.class, "apiEnabled", "getApiEnabled()Z", 0)), Reflection.property1(new PropertyReference1Impl(AppSettings.class, "apiSleepEnabled", "getApiSleepEnabled()Z", 0)), Reflection.property1(new PropertyReference1Impl(AppSettings.class, "syncTimeEnabled", "getSyncTimeEnabled()Z", 0)), Reflection.property1(new PropertyReference1Impl(AppSettings.class, "verticalMirrorEnabled", "getVerticalMirrorEnabled()Z", 0)), Reflection.property1(new PropertyReference1Impl(AppSettings.class, "blockerEnabled", "getBlockerEnabled()Z", 0)), Reflection.property1(new PropertyReference1Impl(AppSettings.class, "blockerLockEnabled", "getBlockerLockEnabled()Z", 0)), Reflection.property1(new PropertyReference1Impl(AppSettings.class, "ta500Enabled", "getTa500Enabled()Z", 0)), Reflection.property1(new PropertyReference1Impl(AppSettings.class, "autoSyncEnabled", "getAutoSyncEnabled()Z", 0)), Reflection.property1(new PropertyReference1Impl(AppSettings.class, "autoSkudResendEnabled", "getAutoSkudResendEnabled()Z", 0)), Reflection.property1(new PropertyReference1Impl(AppSettings.class, "autoTelegramResendEnabled", "getAutoTelegramResendEnabled()Z", 0)), Reflection.property1(new PropertyReference1Impl(AppSettings.class, "hideStatusBarsEnabled", "getHideStatusBarsEnabled()Z", 0)), Reflection.property1(new PropertyReference1Impl(AppSettings.class, "excessCheckEnabled", "getExcessCheckEnabled()Z", 0)), Reflection.property1(new PropertyReference1Impl(AppSettings.class, "livenessActive", "getLivenessActive()Z", 0)), Reflection.property1(new PropertyReference1Impl(AppSettings.class, "faceControlInFrameEnabled", "getFaceControlInFrameEnabled()Z", 0)), Reflection.property1(new PropertyReference1Impl(AppSettings.class, "faceControlSpoofEnabled", "getFaceControlSpoofEnabled()Z", 0)), Reflection.property1(new PropertyReference1Impl(AppSettings.class, "faceControlCountEnabled", "getFaceControlCountEnabled()Z", 0)), Reflection.property1(new PropertyReference1Impl(AppSettings.class, "faceControlPhotoEnabled", "getFaceControlPhotoEnabled()Z", 0)), Reflection.property1(new PropertyReference1Impl(AppSettings.class, "skudUri", "getSkudUri()Ljava/lang/String;", 0)), Reflection.property1(new PropertyReference1Impl(AppSettings.class, "apiUri", "getApiUri()Ljava/lang/String;", 0)), Reflection.property1(new PropertyReference1Impl(AppSettings.class, "testerMac", "getTesterMac()Ljava/lang/String;", 0)), Reflection.property1(new PropertyReference1Impl(AppSettings.class, "additInfo", "getAdditInfo()Ljava/lang/String;", 0)), Reflection.property1(new PropertyReference1Impl(AppSettings.class, "relayMode", "getRelayMode()Ljava/lang/String;", 0)), Reflection.property1(new PropertyReference1Impl(AppSettings.class, "skudDir", "getSkudDir()Ljava/lang/String;", 0)), Reflection.property1(new PropertyReference1Impl(AppSettings.class, "language", "getLanguage()Ljava/lang/String;", 0)), Reflection.property1(new PropertyReference1Impl(AppSettings.class, "pinCode", "getPinCode()Ljava/lang/String;", 0)), Reflection.property1(new PropertyReference1Impl(AppSettings.class, "ta500Pin", "getTa500Pin()Ljava/lang/String;", 0)), Reflection.property1(new PropertyReference1Impl(AppSettings.class, "apiScore", "getApiScore()F", 0)), Reflection.property1(new PropertyReference1Impl(AppSettings.class, "faceDist", "getFaceDist()F", 0)), Reflection.property1(new PropertyReference1Impl(AppSettings.class, "markSize", "getMarkSize()F", 0)), Reflection.property1(new PropertyReference1Impl(AppSettings.class, "autoStartTime", "getAutoStartTime()F", 0)), Reflection.property1(new PropertyReference1Impl(AppSettings.class, "resetTime", "getResetTime()F", 0)), Reflection.property1(new PropertyReference1Impl(AppSettings.class, "excessValue", "getExcessValue()F", 0)), Reflection.property1(new PropertyReference1Impl(AppSettings.class, "temperatureLimit", "getTemperatureLimit()F", 0)), Reflection.property1(new PropertyReference1Impl(AppSettings.class, "faceControlCoefficient", "getFaceControlCoefficient()F", 0)), Reflection.property1(new PropertyReference1Impl(AppSettings.class, "minBlockerTemp", "getMinBlockerTemp()I", 0)), Reflection.property1(new PropertyReference1Impl(AppSettings.class, "pageCount", "getPageCount()J", 0)), Reflection.property1(new PropertyReference1Impl(AppSettings.class, "sleepTime", "getSleepTime()J", 0)), Reflection.property1(new PropertyReference1Impl(AppSettings.class, "blockEntranceTime", "getBlockEntranceTime()J", 0)), Reflection.property1(new PropertyReference1Impl(AppSettings.class, "relayPulseMs", "getRelayPulseMs()J", 0)), Reflection.property1(new PropertyReference1Impl(AppSettings.class, "telegramChatIds", "getTelegramChatIds()Ljava/util/List;", 0)), Reflection.property1(new PropertyReference1Impl(AppSettings.class, "blockerMacs", "getBlockerMacs()Ljava/util/List;", 0)), Reflection.property1(new PropertyReference1Impl(AppSettings.class, "licenseUri", "getLicenseUri()Ljava/lang/String;", 0))};

   /**
    * Builds all 52 delegates eagerly, each bound to a key string that names its entry in the file.
    * Changing a key string means the setting no longer sees the value stored under the old key.
    * Keys must also stay unique across types, because SharedPreferences throws ClassCastException
    * when, for example, a string getter meets a boolean entry.
    */
   public AppSettings(Context context) {
      // Every AppSettings opened from the same app reaches the
      // same named file, so separate instances share stored values.
      this.prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
      // Each boolean delegate receives the prefs, its key and false, except livenessActive, which
      // receives true.
      this.telegramEnabled$delegate = new BooleanPref(this.prefs, "telegram_switch", false);
      this.telegramLocationEnabled$delegate = new BooleanPref(this.prefs, "telegram_location_switch", false);
      this.autoStartEnabled$delegate = new BooleanPref(this.prefs, "auto_start_switch", false);
      this.changeModeEnabled$delegate = new BooleanPref(this.prefs, "change_mode_switch", false);
      this.saveToGalleryEnabled$delegate = new BooleanPref(this.prefs, "save_to_gallery_switch", false);
      this.fewPhotosEnabled$delegate = new BooleanPref(this.prefs, "few_photos_switch", false);
      this.videoRecordEnabled$delegate = new BooleanPref(this.prefs, "video_record_switch", false);
      this.recognitionEnabled$delegate = new BooleanPref(this.prefs, "recognition_switch", false);
      this.noAuthEnabled$delegate = new BooleanPref(this.prefs, "no_auth_switch", false);
      this.blockDirEnabled$delegate = new BooleanPref(this.prefs, "block_dir_switch", false);
      this.apiEnabled$delegate = new BooleanPref(this.prefs, "api_switch", false);
      this.apiSleepEnabled$delegate = new BooleanPref(this.prefs, "api_sleep_switch", false);
      // syncTimeEnabled is stored under auto_sync_time while autoSyncEnabled uses auto_sync. They
      // are two separate entries despite the shared prefix.
      this.syncTimeEnabled$delegate = new BooleanPref(this.prefs, "auto_sync_time", false);
      this.verticalMirrorEnabled$delegate = new BooleanPref(this.prefs, "vertical_mirror_switch", false);
      // The key is blocker_sw rather than the _switch form its neighbours use. It must stay
      // exactly as written to keep reading values already stored.
      this.blockerEnabled$delegate = new BooleanPref(this.prefs, "blocker_sw", false);
      this.blockerLockEnabled$delegate = new BooleanPref(this.prefs, "blocker_lock_switch", false);
      this.ta500Enabled$delegate = new BooleanPref(this.prefs, "ta500_switch", false);
      this.autoSyncEnabled$delegate = new BooleanPref(this.prefs, "auto_sync", false);
      this.autoSkudResendEnabled$delegate = new BooleanPref(this.prefs, "auto_skud_resend", false);
      this.autoTelegramResendEnabled$delegate = new BooleanPref(this.prefs, "auto_telegram_resend", false);
      this.hideStatusBarsEnabled$delegate = new BooleanPref(this.prefs, "hide_status_bars_switch", false);
      this.excessCheckEnabled$delegate = new BooleanPref(this.prefs, "excess_check", false);
      // The only boolean delegate built with true rather than false.
      this.livenessActive$delegate = new BooleanPref(this.prefs, "liveness_active", true);
      this.faceControlInFrameEnabled$delegate = new BooleanPref(this.prefs, "face_control_in_frame", false);
      this.faceControlSpoofEnabled$delegate = new BooleanPref(this.prefs, "face_control_spoof", false);
      this.faceControlCountEnabled$delegate = new BooleanPref(this.prefs, "face_control_count", false);
      this.faceControlPhotoEnabled$delegate = new BooleanPref(this.prefs, "face_control_photo", false);
      // For StringPref the third argument is the default that getValue returns while the key is
      // unset.
      this.skudUri$delegate = new StringPref(this.prefs, "skud_uri", "");
      this.apiUri$delegate = new StringPref(this.prefs, "api_uri", "");
      this.testerMac$delegate = new StringPref(this.prefs, "tester_mac", "");
      this.additInfo$delegate = new StringPref(this.prefs, "addit_info", "");
      // relayMode and skudDir start from fixed non-empty values rather than empty text. Code
      // comparing these strings should expect those starting values before anything is stored.
      this.relayMode$delegate = new StringPref(this.prefs, "relay_mode", "NO");
      this.skudDir$delegate = new StringPref(this.prefs, "skud_dir", "enter");
      this.language$delegate = new StringPref(this.prefs, "language", "ru");
      // pinCode starts from a fixed value, and this class defines only a getter for it.
      this.pinCode$delegate = new StringPref(this.prefs, "pin_code", "1111");
      this.ta500Pin$delegate = new StringPref(this.prefs, "ta500_pin", "");
      this.apiScore$delegate = new FloatPref(this.prefs, "api_score", 85.0F);
      this.faceDist$delegate = new FloatPref(this.prefs, "face_dist", 0.3F);
      this.markSize$delegate = new FloatPref(this.prefs, "mark_size", 0.4F);
      // autoStartTime and resetTime are floats, while sleepTime and blockEntranceTime further down
      // are longs, so callers read them with different types.
      this.autoStartTime$delegate = new FloatPref(this.prefs, "auto_start_time", 3.0F);
      this.resetTime$delegate = new FloatPref(this.prefs, "reset_time", 10.0F);
      this.excessValue$delegate = new FloatPref(this.prefs, "excess_value", 0.15F);
      this.temperatureLimit$delegate = new FloatPref(this.prefs, "temperature_limit", 35.0F);
      this.faceControlCoefficient$delegate = new FloatPref(this.prefs, "face_control_coefficient", 3.0F);
      // minBlockerTemp is the only setting built on IntPref, and it is built with 15.
      this.minBlockerTemp$delegate = new IntPref(this.prefs, "min_blocker_temp", 15);
      this.pageCount$delegate = new LongPref(this.prefs, "page_count", 30L);
      this.sleepTime$delegate = new LongPref(this.prefs, "sleep_time", 5L);
      this.blockEntranceTime$delegate = new LongPref(this.prefs, "block_ent_time", 3L);
      this.relayPulseMs$delegate = new LongPref(this.prefs, "relay_pulse_ms", 500L);
      // List delegates take no starting value. StringListPref reads an unset key as an empty list.
      this.telegramChatIds$delegate = new StringListPref(this.prefs, "telegram_chat_id");
      this.blockerMacs$delegate = new StringListPref(this.prefs, "blocker_macs");
      // Host of the licence server for the paid functions.
      this.licenseUri$delegate = new StringPref(this.prefs, "license_uri", "203.0.113.10");
   }

   /**
    * Gets the flag from the delegate, passing the property reference at position 0 (key
    * telegram_switch). A getter and its setter must always pass the same position.
    */
   public final boolean getTelegramEnabled() {
      return this.telegramEnabled$delegate.getValue(this, $$delegatedProperties[0]);
   }

   /**
    * Writes through the same delegate at position 0. getSendToTelegramEnabled reads this same
    * value.
    */
   public final void setTelegramEnabled(boolean value) {
      this.telegramEnabled$delegate.setValue(this, $$delegatedProperties[0], value);
   }

   /**
    * Reads via position 1, the delegate keyed telegram_location_switch.
    */
   public final boolean getTelegramLocationEnabled() {
      return this.telegramLocationEnabled$delegate.getValue(this, $$delegatedProperties[1]);
   }

   /**
    * Stores into telegram_location_switch through position 1.
    */
   public final void setTelegramLocationEnabled(boolean value) {
      this.telegramLocationEnabled$delegate.setValue(this, $$delegatedProperties[1], value);
   }

   /**
    * Reads via position 2, key auto_start_switch.
    */
   public final boolean getAutoStartEnabled() {
      return this.autoStartEnabled$delegate.getValue(this, $$delegatedProperties[2]);
   }

   /**
    * Stores into auto_start_switch. autoStartTime is a separate float entry, auto_start_time.
    */
   public final void setAutoStartEnabled(boolean value) {
      this.autoStartEnabled$delegate.setValue(this, $$delegatedProperties[2], value);
   }

   /**
    * Reads via position 3, key change_mode_switch. isCardMode and getChangeModeEnabled2 return
    * this same value.
    */
   public final boolean getChangeModeEnabled() {
      return this.changeModeEnabled$delegate.getValue(this, $$delegatedProperties[3]);
   }

   /**
    * Changing this flag also changes what isCardMode reports, since both read change_mode_switch.
    */
   public final void setChangeModeEnabled(boolean value) {
      this.changeModeEnabled$delegate.setValue(this, $$delegatedProperties[3], value);
   }

   /**
    * Reads via position 4, key save_to_gallery_switch.
    */
   public final boolean getSaveToGalleryEnabled() {
      return this.saveToGalleryEnabled$delegate.getValue(this, $$delegatedProperties[4]);
   }

   /**
    * Stores into save_to_gallery_switch via position 4.
    */
   public final void setSaveToGalleryEnabled(boolean value) {
      this.saveToGalleryEnabled$delegate.setValue(this, $$delegatedProperties[4], value);
   }

   /**
    * Reads via position 5, key few_photos_switch.
    */
   public final boolean getFewPhotosEnabled() {
      return this.fewPhotosEnabled$delegate.getValue(this, $$delegatedProperties[5]);
   }

   /**
    * Stores into few_photos_switch via position 5.
    */
   public final void setFewPhotosEnabled(boolean value) {
      this.fewPhotosEnabled$delegate.setValue(this, $$delegatedProperties[5], value);
   }

   /**
    * Reads via position 6, key video_record_switch.
    */
   public final boolean getVideoRecordEnabled() {
      return this.videoRecordEnabled$delegate.getValue(this, $$delegatedProperties[6]);
   }

   /**
    * Stores into video_record_switch via position 6.
    */
   public final void setVideoRecordEnabled(boolean value) {
      this.videoRecordEnabled$delegate.setValue(this, $$delegatedProperties[6], value);
   }

   /**
    * Reads via position 7, key recognition_switch. isRecognitionMode and getRecognitionEnabled2
    * return the same value.
    */
   public final boolean getRecognitionEnabled() {
      return this.recognitionEnabled$delegate.getValue(this, $$delegatedProperties[7]);
   }

   /**
    * Also changes isRecognitionMode, which reads recognition_switch too.
    */
   public final void setRecognitionEnabled(boolean value) {
      this.recognitionEnabled$delegate.setValue(this, $$delegatedProperties[7], value);
   }

   /**
    * Reads via position 8, key no_auth_switch. isNoAuthMode and getNoAuthEnabled2 mirror it.
    */
   public final boolean getNoAuthEnabled() {
      return this.noAuthEnabled$delegate.getValue(this, $$delegatedProperties[8]);
   }

   /**
    * Also changes isNoAuthMode, which reads no_auth_switch.
    */
   public final void setNoAuthEnabled(boolean value) {
      this.noAuthEnabled$delegate.setValue(this, $$delegatedProperties[8], value);
   }

   /**
    * Reads via position 9, key block_dir_switch.
    */
   public final boolean getBlockDirEnabled() {
      return this.blockDirEnabled$delegate.getValue(this, $$delegatedProperties[9]);
   }

   /**
    * Stores into block_dir_switch via position 9.
    */
   public final void setBlockDirEnabled(boolean value) {
      this.blockDirEnabled$delegate.setValue(this, $$delegatedProperties[9], value);
   }

   /**
    * Reads via position 10, key api_switch.
    */
   public final boolean getApiEnabled() {
      return this.apiEnabled$delegate.getValue(this, $$delegatedProperties[10]);
   }

   /**
    * Stores into api_switch via position 10. apiSleepEnabled is a separate entry and is not
    * touched.
    */
   public final void setApiEnabled(boolean value) {
      this.apiEnabled$delegate.setValue(this, $$delegatedProperties[10], value);
   }

   /**
    * Reads via position 11, key api_sleep_switch.
    */
   public final boolean getApiSleepEnabled() {
      return this.apiSleepEnabled$delegate.getValue(this, $$delegatedProperties[11]);
   }

   /**
    * Stores into api_sleep_switch via position 11.
    */
   public final void setApiSleepEnabled(boolean value) {
      this.apiSleepEnabled$delegate.setValue(this, $$delegatedProperties[11], value);
   }

   /**
    * Reads via position 12, key auto_sync_time. isAutoTimeSync returns this value.
    */
   public final boolean getSyncTimeEnabled() {
      return this.syncTimeEnabled$delegate.getValue(this, $$delegatedProperties[12]);
   }

   /**
    * Stores into auto_sync_time, not auto_sync, so the flag behind isAutoEmployeeSync is
    * unaffected.
    */
   public final void setSyncTimeEnabled(boolean value) {
      this.syncTimeEnabled$delegate.setValue(this, $$delegatedProperties[12], value);
   }

   /**
    * Reads via position 13, key vertical_mirror_switch.
    */
   public final boolean getVerticalMirrorEnabled() {
      return this.verticalMirrorEnabled$delegate.getValue(this, $$delegatedProperties[13]);
   }

   /**
    * Stores into vertical_mirror_switch via position 13.
    */
   public final void setVerticalMirrorEnabled(boolean value) {
      this.verticalMirrorEnabled$delegate.setValue(this, $$delegatedProperties[13], value);
   }

   /**
    * Reads via position 14, key blocker_sw.
    */
   public final boolean getBlockerEnabled() {
      return this.blockerEnabled$delegate.getValue(this, $$delegatedProperties[14]);
   }

   /**
    * Stores into blocker_sw. blockerLockEnabled is a separate entry, blocker_lock_switch.
    */
   public final void setBlockerEnabled(boolean value) {
      this.blockerEnabled$delegate.setValue(this, $$delegatedProperties[14], value);
   }

   /**
    * Reads via position 15, key blocker_lock_switch.
    */
   public final boolean getBlockerLockEnabled() {
      return this.blockerLockEnabled$delegate.getValue(this, $$delegatedProperties[15]);
   }

   /**
    * Stores into blocker_lock_switch via position 15.
    */
   public final void setBlockerLockEnabled(boolean value) {
      this.blockerLockEnabled$delegate.setValue(this, $$delegatedProperties[15], value);
   }

   /**
    * Reads via position 16, key ta500_switch. isTa500Enabled returns the same value.
    */
   public final boolean getTa500Enabled() {
      return this.ta500Enabled$delegate.getValue(this, $$delegatedProperties[16]);
   }

   /**
    * Stores into ta500_switch. ta500Pin is kept apart under ta500_pin.
    */
   public final void setTa500Enabled(boolean value) {
      this.ta500Enabled$delegate.setValue(this, $$delegatedProperties[16], value);
   }

   /**
    * Reads via position 17, key auto_sync. isAutoEmployeeSync returns this value.
    */
   public final boolean getAutoSyncEnabled() {
      return this.autoSyncEnabled$delegate.getValue(this, $$delegatedProperties[17]);
   }

   /**
    * Stores into auto_sync and leaves auto_sync_time as it was.
    */
   public final void setAutoSyncEnabled(boolean value) {
      this.autoSyncEnabled$delegate.setValue(this, $$delegatedProperties[17], value);
   }

   /**
    * Reads via position 18, key auto_skud_resend.
    */
   public final boolean getAutoSkudResendEnabled() {
      return this.autoSkudResendEnabled$delegate.getValue(this, $$delegatedProperties[18]);
   }

   /**
    * Stores into auto_skud_resend via position 18.
    */
   public final void setAutoSkudResendEnabled(boolean value) {
      this.autoSkudResendEnabled$delegate.setValue(this, $$delegatedProperties[18], value);
   }

   /**
    * Reads via position 19, key auto_telegram_resend.
    */
   public final boolean getAutoTelegramResendEnabled() {
      return this.autoTelegramResendEnabled$delegate.getValue(this, $$delegatedProperties[19]);
   }

   /**
    * Stores into auto_telegram_resend via position 19.
    */
   public final void setAutoTelegramResendEnabled(boolean value) {
      this.autoTelegramResendEnabled$delegate.setValue(this, $$delegatedProperties[19], value);
   }

   /**
    * Reads via position 20, key hide_status_bars_switch.
    */
   public final boolean getHideStatusBarsEnabled() {
      return this.hideStatusBarsEnabled$delegate.getValue(this, $$delegatedProperties[20]);
   }

   /**
    * Stores into hide_status_bars_switch via position 20.
    */
   public final void setHideStatusBarsEnabled(boolean value) {
      this.hideStatusBarsEnabled$delegate.setValue(this, $$delegatedProperties[20], value);
   }

   /**
    * Reads via position 21, key excess_check. excessValue is a separate float entry.
    */
   public final boolean getExcessCheckEnabled() {
      return this.excessCheckEnabled$delegate.getValue(this, $$delegatedProperties[21]);
   }

   /**
    * Stores into excess_check via position 21.
    */
   public final void setExcessCheckEnabled(boolean value) {
      this.excessCheckEnabled$delegate.setValue(this, $$delegatedProperties[21], value);
   }

   /**
    * Reads via position 22, key liveness_active. Its delegate was built with true, unlike every
    * other flag.
    */
   public final boolean getLivenessActive() {
      return this.livenessActive$delegate.getValue(this, $$delegatedProperties[22]);
   }

   /**
    * Stores into liveness_active via position 22.
    */
   public final void setLivenessActive(boolean value) {
      this.livenessActive$delegate.setValue(this, $$delegatedProperties[22], value);
   }

   /**
    * Reads via position 23, key face_control_in_frame.
    */
   public final boolean getFaceControlInFrameEnabled() {
      return this.faceControlInFrameEnabled$delegate.getValue(this, $$delegatedProperties[23]);
   }

   /**
    * Stores into face_control_in_frame via position 23.
    */
   public final void setFaceControlInFrameEnabled(boolean value) {
      this.faceControlInFrameEnabled$delegate.setValue(this, $$delegatedProperties[23], value);
   }

   /**
    * Reads via position 24, key face_control_spoof.
    */
   public final boolean getFaceControlSpoofEnabled() {
      return this.faceControlSpoofEnabled$delegate.getValue(this, $$delegatedProperties[24]);
   }

   /**
    * Stores into face_control_spoof via position 24.
    */
   public final void setFaceControlSpoofEnabled(boolean value) {
      this.faceControlSpoofEnabled$delegate.setValue(this, $$delegatedProperties[24], value);
   }

   /**
    * Reads via position 25, key face_control_count.
    */
   public final boolean getFaceControlCountEnabled() {
      return this.faceControlCountEnabled$delegate.getValue(this, $$delegatedProperties[25]);
   }

   /**
    * Stores into face_control_count via position 25.
    */
   public final void setFaceControlCountEnabled(boolean value) {
      this.faceControlCountEnabled$delegate.setValue(this, $$delegatedProperties[25], value);
   }

   /**
    * Reads via position 26, the last boolean, key face_control_photo.
    */
   public final boolean getFaceControlPhotoEnabled() {
      return this.faceControlPhotoEnabled$delegate.getValue(this, $$delegatedProperties[26]);
   }

   /**
    * Stores into face_control_photo via position 26.
    */
   public final void setFaceControlPhotoEnabled(boolean value) {
      this.faceControlPhotoEnabled$delegate.setValue(this, $$delegatedProperties[26], value);
   }

   /**
    * Reads via position 27, the first string. StringPref reads skud_uri on each call and returns
    * its default while the key is unset.
    */
   public final String getSkudUri() {
      return this.skudUri$delegate.getValue(this, $$delegatedProperties[27]);
   }

   /**
    * Written with apply, so later reads in this process see the new value at once while the disk
    * write finishes in the background.
    */
   public final void setSkudUri(String value) {
      this.skudUri$delegate.setValue(this, $$delegatedProperties[27], value);
   }

   /**
    * Reads via position 28, key api_uri, with the same read-through as skud_uri.
    */
   public final String getApiUri() {
      return this.apiUri$delegate.getValue(this, $$delegatedProperties[28]);
   }

   /**
    * Stores into api_uri with apply via position 28.
    */
   public final void setApiUri(String value) {
      this.apiUri$delegate.setValue(this, $$delegatedProperties[28], value);
   }

   /**
    * Reads via position 29, key tester_mac.
    */
   public final String getTesterMac() {
      return this.testerMac$delegate.getValue(this, $$delegatedProperties[29]);
   }

   /**
    * Stores into tester_mac with apply via position 29.
    */
   public final void setTesterMac(String value) {
      this.testerMac$delegate.setValue(this, $$delegatedProperties[29], value);
   }

   /**
    * Reads via position 30, key addit_info.
    */
   public final String getAdditInfo() {
      return this.additInfo$delegate.getValue(this, $$delegatedProperties[30]);
   }

   /**
    * Stores into addit_info with apply via position 30.
    */
   public final void setAdditInfo(String value) {
      this.additInfo$delegate.setValue(this, $$delegatedProperties[30], value);
   }

   /**
    * Reads via position 31, key relay_mode, and returns the constructor's fixed default until a
    * value is stored.
    */
   public final String getRelayMode() {
      return this.relayMode$delegate.getValue(this, $$delegatedProperties[31]);
   }

   /**
    * Stores into relay_mode via position 31. Any string is stored exactly as given.
    */
   public final void setRelayMode(String value) {
      this.relayMode$delegate.setValue(this, $$delegatedProperties[31], value);
   }

   /**
    * Reads via position 32, key skud_dir, and returns its fixed default while the key is unset.
    */
   public final String getSkudDir() {
      return this.skudDir$delegate.getValue(this, $$delegatedProperties[32]);
   }

   /**
    * Stores into skud_dir exactly as given via position 32.
    */
   public final void setSkudDir(String value) {
      this.skudDir$delegate.setValue(this, $$delegatedProperties[32], value);
   }

   /**
    * Reads via position 33, key language. This class defines only a getter for it.
    */
   public final String getLanguage() {
      return this.language$delegate.getValue(this, $$delegatedProperties[33]);
   }

   /**
    * Reads via position 34, key pin_code. Only a getter is defined here.
    */
   public final String getPinCode() {
      return this.pinCode$delegate.getValue(this, $$delegatedProperties[34]);
   }

   /**
    * Reads via position 35, key ta500_pin, the last of the grouped strings.
    */
   public final String getTa500Pin() {
      return this.ta500Pin$delegate.getValue(this, $$delegatedProperties[35]);
   }

   /**
    * Stores into ta500_pin with apply via position 35.
    */
   public final void setTa500Pin(String value) {
      this.ta500Pin$delegate.setValue(this, $$delegatedProperties[35], value);
   }

   /**
    * Reads via position 36, the first float, key api_score.
    */
   public final float getApiScore() {
      return this.apiScore$delegate.getValue(this, $$delegatedProperties[36]);
   }

   /**
    * Stores into api_score via position 36.
    */
   public final void setApiScore(float value) {
      this.apiScore$delegate.setValue(this, $$delegatedProperties[36], value);
   }

   /**
    * Reads via position 37, key face_dist.
    */
   public final float getFaceDist() {
      return this.faceDist$delegate.getValue(this, $$delegatedProperties[37]);
   }

   /**
    * Stores into face_dist via position 37.
    */
   public final void setFaceDist(float value) {
      this.faceDist$delegate.setValue(this, $$delegatedProperties[37], value);
   }

   /**
    * Reads via position 38, key mark_size.
    */
   public final float getMarkSize() {
      return this.markSize$delegate.getValue(this, $$delegatedProperties[38]);
   }

   /**
    * Stores into mark_size via position 38.
    */
   public final void setMarkSize(float value) {
      this.markSize$delegate.setValue(this, $$delegatedProperties[38], value);
   }

   /**
    * Reads via position 39, key auto_start_time. It is a float, unlike the long sleepTime.
    */
   public final float getAutoStartTime() {
      return this.autoStartTime$delegate.getValue(this, $$delegatedProperties[39]);
   }

   /**
    * Stores into auto_start_time via position 39.
    */
   public final void setAutoStartTime(float value) {
      this.autoStartTime$delegate.setValue(this, $$delegatedProperties[39], value);
   }

   /**
    * Reads via position 40, key reset_time.
    */
   public final float getResetTime() {
      return this.resetTime$delegate.getValue(this, $$delegatedProperties[40]);
   }

   /**
    * Stores into reset_time via position 40.
    */
   public final void setResetTime(float value) {
      this.resetTime$delegate.setValue(this, $$delegatedProperties[40], value);
   }

   /**
    * Reads via position 41, key excess_value.
    */
   public final float getExcessValue() {
      return this.excessValue$delegate.getValue(this, $$delegatedProperties[41]);
   }

   /**
    * Stores into excess_value via position 41.
    */
   public final void setExcessValue(float value) {
      this.excessValue$delegate.setValue(this, $$delegatedProperties[41], value);
   }

   /**
    * Reads via position 42, key temperature_limit.
    */
   public final float getTemperatureLimit() {
      return this.temperatureLimit$delegate.getValue(this, $$delegatedProperties[42]);
   }

   /**
    * Stores into temperature_limit via position 42.
    */
   public final void setTemperatureLimit(float value) {
      this.temperatureLimit$delegate.setValue(this, $$delegatedProperties[42], value);
   }

   /**
    * Reads via position 43, the last float, key face_control_coefficient.
    */
   public final float getFaceControlCoefficient() {
      return this.faceControlCoefficient$delegate.getValue(this, $$delegatedProperties[43]);
   }

   /**
    * Stores into face_control_coefficient via position 43.
    */
   public final void setFaceControlCoefficient(float value) {
      this.faceControlCoefficient$delegate.setValue(this, $$delegatedProperties[43], value);
   }

   /**
    * Reads via position 44, key min_blocker_temp, the only int setting.
    */
   public final int getMinBlockerTemp() {
      return this.minBlockerTemp$delegate.getValue(this, $$delegatedProperties[44]);
   }

   /**
    * Stores into min_blocker_temp via position 44.
    */
   public final void setMinBlockerTemp(int value) {
      this.minBlockerTemp$delegate.setValue(this, $$delegatedProperties[44], value);
   }

   /**
    * Reads via position 45, the first long, key page_count.
    */
   public final long getPageCount() {
      return this.pageCount$delegate.getValue(this, $$delegatedProperties[45]);
   }

   /**
    * Stores into page_count via position 45.
    */
   public final void setPageCount(long value) {
      this.pageCount$delegate.setValue(this, $$delegatedProperties[45], value);
   }

   /**
    * Reads via position 46, key sleep_time.
    */
   public final long getSleepTime() {
      return this.sleepTime$delegate.getValue(this, $$delegatedProperties[46]);
   }

   /**
    * Stores into sleep_time via position 46.
    */
   public final void setSleepTime(long value) {
      this.sleepTime$delegate.setValue(this, $$delegatedProperties[46], value);
   }

   /**
    * Reads via position 47. Its key, block_ent_time, is shorter than the property name.
    */
   public final long getBlockEntranceTime() {
      return this.blockEntranceTime$delegate.getValue(this, $$delegatedProperties[47]);
   }

   /**
    * Stores into block_ent_time via position 47.
    */
   public final void setBlockEntranceTime(long value) {
      this.blockEntranceTime$delegate.setValue(this, $$delegatedProperties[47], value);
   }

   /**
    * Reads via position 48, the last long, key relay_pulse_ms.
    */
   public final long getRelayPulseMs() {
      return this.relayPulseMs$delegate.getValue(this, $$delegatedProperties[48]);
   }

   /**
    * Stores into relay_pulse_ms via position 48.
    */
   public final void setRelayPulseMs(long value) {
      this.relayPulseMs$delegate.setValue(this, $$delegatedProperties[48], value);
   }

   /**
    * Reads via position 49, key telegram_chat_id. Each call builds a new list by splitting the
    * stored text on commas and dropping blank pieces, so "a,,b" gives [a, b] and an unset key
    * gives an empty list.
    */
   public final List getTelegramChatIds() {
      return this.telegramChatIds$delegate.getValue(this, $$delegatedProperties[49]);
   }

   /**
    * Joins the list with commas under telegram_chat_id. An entry that itself holds a comma reads
    * back as two entries, and blank entries vanish on the next read.
    */
   public final void setTelegramChatIds(List value) {
      this.telegramChatIds$delegate.setValue(this, $$delegatedProperties[49], value);
   }

   /**
    * Reads via position 50, key blocker_macs, split and filtered the same way as the chat ids.
    */
   public final List getBlockerMacs() {
      return this.blockerMacs$delegate.getValue(this, $$delegatedProperties[50]);
   }

   /**
    * Stores into blocker_macs as comma-joined text via position 50.
    */
   public final void setBlockerMacs(List value) {
      this.blockerMacs$delegate.setValue(this, $$delegatedProperties[50], value);
   }

   /**
    * Reads via position 51, the last array entry, key license_uri. Only a getter is defined here.
    */
   public final String getLicenseUri() {
      return this.licenseUri$delegate.getValue(this, $$delegatedProperties[51]);
   }

   // The names the screens read the settings under.
   public final boolean getChangeModeEnabled2() { return getChangeModeEnabled(); }
   /**
    * Reads change_mode_switch, the same entry as getChangeModeEnabled and getChangeModeEnabled2.
    */
   public final boolean isCardMode() { return getChangeModeEnabled(); }
   /**
    * Reads recognition_switch, the same entry as isRecognitionMode below.
    */
   public final boolean getRecognitionEnabled2() { return getRecognitionEnabled(); }
   public final boolean isRecognitionMode() { return getRecognitionEnabled(); }
   public final boolean getNoAuthEnabled2() { return getNoAuthEnabled(); }
   /**
    * Reads no_auth_switch, like getNoAuthEnabled2 above it.
    */
   public final boolean isNoAuthMode() { return getNoAuthEnabled(); }
   /**
    * Reads ta500_switch through getTa500Enabled.
    */
   public final boolean isTa500Enabled() { return getTa500Enabled(); }
   /**
    * Reads telegram_switch. There is no separate stored flag behind this name.
    */
   public final boolean getSendToTelegramEnabled() { return getTelegramEnabled(); }
   /**
    * Reads auto_sync, not auto_sync_time.
    */
   public final boolean isAutoEmployeeSync() { return getAutoSyncEnabled(); }
   /**
    * Reads auto_sync_time, not auto_sync.
    */
   public final boolean isAutoTimeSync() { return getSyncTimeEnabled(); }
}
