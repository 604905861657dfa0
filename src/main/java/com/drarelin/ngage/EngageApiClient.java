/*
 * Talks to the engagement service: it builds GET URLs from the app and device identity, fetches
 * them, and turns the JSON replies into the app, action and reward arrays that the view reads.
 * sendRequest puts the key, identifier, version and Build fields in front of each endpoint's own
 * parameters, and fetch returns the reply body or "". parseResponse fills apps and rewards and
 * sets statusMessage to null only when the data passes its checks. Errors are reported through
 * postExceptionLog, a form POST to the same base URL. Network calls block, so the task runnables
 * run them on new threads.
 */
package com.drarelin.ngage;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.util.InetAddressUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public final class EngageApiClient
{
  nGage                     nGageApp;
  String                    emptyText              = "";
  String                    baseUrl;
  /**
   * Starts at 4 and is replaced by the length of the "apps" array on each parse.
   */
  int                       appCount               = 4;
  /**
   * Stride used to map an (app, action) pair to an index in the view's playButtons array.
   */
  int                       actionsPerApp          = 3;
  /**
   * Null after a parse that passes every check; otherwise holds the text of the first problem
   * found. handleLaunchResponse passes statusMessage == null to willDialogShow.
   */
  String                    statusMessage          = "No data available.";
  String                    bundleId               = "";
  /**
   * rewards[k] takes its title from tierNames[k] but reads the JSON object named by tierNames[k +
   * 1] in lower case, so rewards[0] is titled "Bronze" and filled from "silver".
   */
  String                    tierNames[]            = { "Bronze", "Silver",
      "Gold", "Platinum"                          };
  int                       testingFlag;
  int                       totalSeconds;
  int                       secondsLeft;
  String                    info;
  int                       ringCreatorAppId;
  int                       rewardBtnColorHex;
  int                       showHighlight          = 1;
  int                       showActionDialog       = 0;
  int                       showArrow              = 1;
  int                       arrowType              = 0;
  int                       navBarColorHex;
  final int                 flagOff                = 0;
  final int                 flagOn                 = 1;
  /**
   * Rebuilt on every parse; the previous array is kept only to compare action icons.
   */
  AppInfo                  apps[];
  /**
   * Set to three entries on each parse that gets past the apps loop.
   */
  AdCreative                rewards[];
  String                    osVersion             = "";
  String                    deviceName            = "";
  String                    deviceModel           = "";
  String                    deviceProduct         = "";
  String                    currencyInfo          = "";
  int                       placementValue;
  /**
   * Sent with placementValue by fetchAchievements; a null id appears in the URL as the text
   * "null".
   */
  String                    placementId;
  
  /**
   * Returns the SHA-1 digest of data's ISO-8859-1 bytes as 40 lowercase hex characters.
   */
  public static String sha1Hex(final String data) throws NoSuchAlgorithmException, UnsupportedEncodingException {
      
          MessageDigest md = MessageDigest.getInstance("SHA-1");
          
          md.update(data.getBytes("iso-8859-1"), 0, data.length());
          final byte[] sha1hash = md.digest();
          final StringBuilder buf = new StringBuilder();
          // two lowercase hex digits per byte, high nibble first
          for (final byte b : sha1hash) {
              // The byte is sign-extended before the shift, so the mask is needed: for 0xA3, b >>>
              // 4 alone gives a large int, while the mask gives 0xA.
              int k = (b >>> 4) & 0x0F;
              // The loop body runs twice: first it appends the high nibble and loads the low one,
              // then it appends the low nibble and breaks. For example, 0xA3 becomes 'a' (97 + 0)
              // and then '3' (48 + 3).
              for (int count = 0; ; count++) {
                  if (k >= 0 && k <= 9) {
                      buf.append((char)(48 + k));
                  }
                  else {
                      buf.append((char)(97 + (k - 10)));
                  }
                  k = b & 0x0F;
                  if (count > 0) {
                      break;
                  }
              }
          }
          return buf.toString();
      }
  
  /**
   * dialogShowing chooses between the development base URL and the production one, so it must be
   * set before the client is created.
   */
  public EngageApiClient(final nGage nGageApp) {
	  this.nGageApp = nGageApp;
      if (this.nGageApp.dialogShowing) {
          this.baseUrl = "https://api-dev.service.example";
      }
      else {
          this.baseUrl = "https://api.service.example";
      }
      try {
          // Spaces become underscores because these values are used as URL path segments. If a
          // Build field throws, the fields after it keep "".
          this.osVersion = Build.VERSION.RELEASE.replace(" ", "_");
          this.deviceName = Build.DEVICE.replace(" ", "_");
          this.deviceModel = Build.MODEL.replace(" ", "_");
          this.deviceProduct = Build.PRODUCT.replace(" ", "_");
      }
      catch (Exception ex) {
          ex.printStackTrace();
      }
  }
  
  // returns the first non-loopback address of the asked family
  private static String getLocalIpAddress(final boolean useIPv4) {
      try {
          for (final NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
              for (final InetAddress inetAddress : Collections.list(networkInterface.getInetAddresses())) {
                  if (!inetAddress.isLoopbackAddress()) {
                      // Upper case only affects the hex letters of IPv6 addresses.
                      final String upperCase = inetAddress.getHostAddress().toUpperCase(Locale.ENGLISH);
                      // Any address that fails the IPv4 test counts as IPv6. The method returns ""
                      // when nothing matches or when enumeration throws.
                      if (InetAddressUtils.isIPv4Address(upperCase) == useIPv4) {
                          return upperCase;
                      }
                  }
              }
          }
      }
      catch (Exception ex) {}
      return "";
  }
  
  @SuppressLint({ "NewApi" })
  private static String getMacForInterface(final String interfaceName) {
      try {
          for (final NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
              if (networkInterface.getName().equalsIgnoreCase(interfaceName)) {
                  final byte[] hardwareAddress = networkInterface.getHardwareAddress();
                  if (hardwareAddress == null) {
                      return "";
                  }
                  final StringBuilder sb = new StringBuilder();
                  for (int i = 0; i < hardwareAddress.length; ++i) {
                      sb.append(String.format("%02X:", hardwareAddress[i]));
                  }
                  if (sb.length() > 0) {
                      sb.deleteCharAt(sb.length() - 1);
                  }
                  return sb.toString();
              }
          }
      }
      catch (Exception ex) {
          return "";
      }
      return "";
  }
  
  /**
   * Returns true when the reply has a "prompt" field, after setting statusMessage and logging it.
   * A non-numeric prompt makes getInt throw, which is caught and gives false.
   */
  private boolean handleErrorPrompt(final JSONObject jsonObject) {
      try {
          if (jsonObject.has("prompt")) {
              if (jsonObject.getInt("prompt") == 404) {
                  this.statusMessage = "App/API key not found.";
              }
              else if (jsonObject.getInt("prompt") == 400) {
                  this.statusMessage = "App found, but no campaign Actions are setup.";
              }
              else if (jsonObject.getInt("prompt") == 401) {
                  this.statusMessage = "Campaign is setup, but not on this testing device. Test devices can be specified in the nGage dashboard.";
              }
              else if (jsonObject.getInt("prompt") == 405) {
                  this.statusMessage = "Publishing for your app is paused. Please contact support.";
              }
              else if (jsonObject.getInt("prompt") == 406) {
                  this.statusMessage = "No apps available to show. Try again later.";
              }
              else if (jsonObject.getInt("prompt") == 505) {
                  this.statusMessage = "Prompt 505. Invalid number of actions.";
                  // Of all the prompt codes, only 505 is also sent to the exception log.
                  this.postExceptionLog("", jsonObject.toString());
              }
              else {
                  this.statusMessage = "Unspecified error code " + jsonObject.getInt("prompt") + ". Please upgrade your SDK version to get the latest server messages.";
              }
              Log.e(nGage.logTag, this.statusMessage);
              return true;
          }
      }
      catch (Exception ex) {
          ex.printStackTrace();
      }
      return false;
  }
  
  /**
   * Fills the client's fields from a "result" object, or from a prompt reply passes the code to
   * the listener. refreshData is cleared on every path.
   */
  private void parseResponse(final JSONObject jsonObject) {
      try {
          // Stays true only when every action has completed == 1 and every reward has claimed ==
          // 1; it then triggers dialogDetails(-800, ...).
          boolean allCompleted = true;
          if (!this.handleErrorPrompt(jsonObject)) {
              this.testingFlag = jsonObject.getInt("testing");
              this.totalSeconds = jsonObject.getInt("total_seconds");
              this.secondsLeft = jsonObject.getInt("seconds_left");
              this.info = jsonObject.getString("info");
              this.ringCreatorAppId = jsonObject.getInt("ring_creator_app_id");
              this.showHighlight = jsonObject.getInt("show_highlight");
              this.showActionDialog = jsonObject.getInt("show_action_dialog");
              this.showArrow = jsonObject.getInt("show_arrow");
              this.arrowType = jsonObject.getInt("arrow_type");
              this.navBarColorHex = jsonObject.getInt("nav_bar_color_hex");
              this.rewardBtnColorHex = jsonObject.getInt("reward_btn_color_hex");
              final JSONArray jsonArray = jsonObject.getJSONArray("apps");
              this.appCount = jsonArray.length();
              final AppInfo[] oldApps = this.apps;
              this.apps = new AppInfo[this.appCount];
              int invalidAppNumber = 0;
              // oldIcon is declared outside both loops, so it keeps the last old icon found across
              // actions and apps.
              String oldIcon = null;
              for (int i = 0; i < this.appCount; ++i) {
                  final JSONObject appJson = jsonArray.getJSONObject(i).getJSONObject("info");
                  final JSONArray actionsJson = jsonArray.getJSONObject(i).getJSONArray("actions");
                  this.apps[i] = new AppInfo(actionsJson.length());
                  this.apps[i].appName = appJson.getString("name");
                  final int length = actionsJson.length();
                  // Records the 1-based number of the first app whose action count is not 3. With
                  // counts 3, 2, 4 it holds 2.
                  if (invalidAppNumber == 0 && length != 3) {
                      invalidAppNumber = i + 1;
                  }
                  // An "id" field marks a full advertiser record; without it, only icon_image is
                  // read for the app's icon.
                  if (appJson.has("id")) {
                      this.apps[i].iconUrl = appJson.getString("app_icon_url");
                      this.apps[i].appId = appJson.getInt("id");
                      this.apps[i].accountId = appJson.getInt("account_id");
                      this.apps[i].packageName = appJson.getString("bundle_id");
                      this.apps[i].link = appJson.getString("app_url");
                      this.apps[i].store = appJson.getString("platform");
                      this.apps[i].appOpenUrl = appJson.getString("app_open_url");
                      this.apps[i].prestitial = appJson.getString("prestitial");
                      this.apps[i].label = appJson.getString("currency_name");
                      this.apps[i].interstitialImageUrl = appJson.getString("interstitial_image_url");
                      this.apps[i].campaignId = appJson.getInt("campaign_id");
                  }
                  else {
                      this.apps[i].iconUrl = appJson.getString("icon_image");
                  }
                  this.apps[i].actions = new ActionInfo[length];
                  for (int j = 0; j < length; ++j) {
                      final JSONObject actionJson = actionsJson.getJSONObject(j);
                      this.apps[i].actions[j] = new ActionInfo();
                      this.apps[i].actions[j].status = actionJson.getInt("type");
                      this.apps[i].actions[j].title = actionJson.getString("custom_action_name");
                      this.apps[i].actions[j].description = actionJson.getString("description");
                      if (oldApps != null && i < oldApps.length && j < oldApps[i].actions.length && oldApps[i].actions[j] != null) {
                          oldIcon = oldApps[i].actions[j].iconUrl;
                      }
                      this.apps[i].actions[j].iconUrl = actionJson.getString("icon_image");
                      // reload the icon of the already visible button when it changed
                      if (oldIcon != null && this.nGageApp.engagementView != null && !actionJson.getString("icon_image").equals(oldIcon)) {
                          // With actionsPerApp 3, app 1 action 2 maps to button 3 * 1 + 2 = 5.
                          final int buttonIndex = this.actionsPerApp * i + j;
                          ImageLoader.loadImage(this.apps[i].actions[j].iconUrl, new WeakReference<>(this.nGageApp.engagementView.playButtons[buttonIndex]), this.nGageApp.engagementView.playButtons[buttonIndex].resId, false);
                      }
                      this.apps[i].actions[j].actionId = actionJson.getInt("id");
                      this.apps[i].actions[j].supersetId = actionJson.getInt("superset_id");
                      this.apps[i].actions[j].achievementSetActionId = actionJson.getInt("achievement_set_action_id");
                      this.apps[i].actions[j].actionTypeId = actionJson.getInt("action_type_id");
                      this.apps[i].actions[j].advertiserAppId = actionJson.getInt("advertiser_app_id");
                      this.apps[i].actions[j].tierId = actionJson.getInt("tier_id");
                      this.apps[i].actions[j].goal = actionJson.getInt("count_required");
                      this.apps[i].actions[j].progress = actionJson.getInt("count_current");
                      this.apps[i].actions[j].completed = actionJson.getInt("completed");
                      this.apps[i].actions[j].usdAmount = actionJson.getString("usd_amount");
                      this.apps[i].actions[j].campaignId = actionJson.getInt("campaign_id");
                      this.apps[i].actions[j].link = actionJson.getString("direct_feed_url");
                      // The first action that is not completed clears allCompleted; after that,
                      // the rest are skipped by this check.
                      if (!allCompleted || this.apps[i].actions[j].completed == 1) {
                          continue;
                      }
                      allCompleted = false;
                  }
              }
              // There are always three reward slots, filled from the "silver", "gold" and
              // "platinum" keys in that order.
              this.rewards = new AdCreative[3];
              for (int k = 0; k < this.rewards.length; ++k) {
                  final JSONObject rewardJson = jsonObject.getJSONObject("rewards").getJSONObject(this.tierNames[k + 1].toLowerCase());
                  this.rewards[k] = new AdCreative();
                  this.rewards[k].title = this.tierNames[k];
                  this.rewards[k].rewardId = rewardJson.getInt("id");
                  this.rewards[k].supersetId = rewardJson.getInt("superset_id");
                  this.rewards[k].tierId = rewardJson.getInt("tier_id");
                  this.rewards[k].iconUrl = rewardJson.getString("image_url");
                  this.rewards[k].claimable = rewardJson.getInt("ready_to_claim");
                  this.rewards[k].claimed = rewardJson.getInt("claimed");
                  this.rewards[k].usdAmount = rewardJson.getString("usd_amount");
                  this.rewards[k].amount = rewardJson.getInt("currency_amount");
                  this.rewards[k].hasIcon = rewardJson.getInt("show_currency_icon");
                  this.rewards[k].unit = rewardJson.optString("currency_info");
                  if (allCompleted && this.rewards[k].claimed != 1) {
                      allCompleted = false;
                  }
                  // When the amount is over 9999, a "Free" unit is blanked. A unit containing "K"
                  // makes the amount divided by 1000 with integer division, so 25000 becomes 25,
                  // and that unit is copied to currencyInfo.
                  if (this.rewards[k].amount > 9999) {
                      if (this.rewards[k].unit.equals("Free")) {
                          this.rewards[k].unit = "";
                      }
                      else if (this.rewards[k].unit.contains("K")) {
                          this.rewards[k].amount /= 1000;
                          this.currencyInfo = this.rewards[k].unit;
                      }
                  }
              }
              if (allCompleted && this.nGageApp.dialogListener != null) {
                  this.nGageApp.dialogListener.dialogDetails(-800, "All offers complete.");
              }
              // The checks run in this order: an app count from 2 to 4, then action counts, then
              // rewards. Only the first failure is reported and logged, and statusMessage becomes
              // null only when all three pass.
              if (this.appCount < 2 || this.appCount > 4) {
                  this.statusMessage = "Invalid number of Apps. # of Apps=" + this.appCount;
                  this.postExceptionLog(this.statusMessage, jsonObject.toString());
              }
              else if (invalidAppNumber > 0) {
                  this.statusMessage = "Invalid number of actions for App " + invalidAppNumber;
                  this.postExceptionLog(this.statusMessage, jsonObject.toString());
              }
              else if (this.rewards[0] == null || this.rewards[1] == null || this.rewards[2] == null) {
                  this.statusMessage = "Invalid number of rewards. 0=" + this.rewards[0] + " 1=" + this.rewards[1] + " 2=" + this.rewards[2];
                  this.postExceptionLog(this.statusMessage, jsonObject.toString());
              }
              else {
                  this.statusMessage = null;
              }
          }
          else if (jsonObject != null && jsonObject.optInt("prompt", -999) != -999 && this.nGageApp.dialogListener != null) {
              this.nGageApp.dialogListener.dialogDetails(jsonObject.optInt("prompt", -999), this.statusMessage);
          }
      }
      catch (Exception ex) {
          ex.printStackTrace();
          // A parse failure also clears showingInterstitial and sends the stack trace with the
          // reply to the exception log.
          this.nGageApp.showingInterstitial = false;
          this.postExceptionLog(Log.getStackTraceString(ex), jsonObject.toString());
      }
      this.nGageApp.refreshData = false;
  }
  
  /**
   * Reads the sysfs address file and keeps the first 17 uppercase characters, which is six
   * colon-separated hex pairs. A shorter file makes substring throw, which is not an IOException,
   * so it reaches the caller's catch.
   */
  private static String readEthernetMac() {
      try {
          final StringBuffer sb = new StringBuffer(1000);
          final BufferedReader bufferedReader = new BufferedReader(new FileReader("/sys/class/net/eth0/address"));
          final char[] array = new char[1024];
          while (true) {
              final int read = bufferedReader.read(array);
              if (read == -1) {
                  break;
              }
              sb.append(String.valueOf(array, 0, read));
          }
          bufferedReader.close();
          return sb.toString().toUpperCase(Locale.ENGLISH).substring(0, 17);
      }
      catch (IOException ex) {
          ex.printStackTrace();
          return "";
      }
  }
  
  /**
   * Returns "" when the Play services advertising-ID class is not on the classpath, checked with
   * Class.forName before it is used, or when the lookup throws.
   */
  final String getAdvertisingId() {
  	String adId = "";
  	
  	try
  	{
  	    Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
  	}
  	catch (final ClassNotFoundException e)
  	{
  	    return adId;
  	}
  	try
  	{
  	    // This lookup blocks and throws when called on the main thread; the exception is caught
  	    // and "" is returned.
  	    adId = AdvertisingIdClient.getAdvertisingIdInfo(nGageApp.currentActivity.getApplicationContext()).getId();
  	}
  	catch (final Exception e)
  	{
  	    e.printStackTrace();
  	}
  	return adId;
  }
  final String getBaseUrl() {
      return this.baseUrl;
  }
  
  /**
   * The URL is base/engage/<endpoint>/api_key/.../bundle_id/<bundleId> followed by params, so
   * params must begin with "/". Values are joined as they are, without encoding.
   */
  final String sendRequest(final String endpoint, final String params) {
      final String url = this.baseUrl + "/engage/" + endpoint + "/api_key/" + this.nGageApp.gameId + "/identifier/" + this.nGageApp.deviceId + "/version/" + this.nGageApp.apiVersion + "/osversion/" + this.osVersion + "/devicetype/" + this.deviceName + "/devicemodel/" + this.deviceModel + "/deviceproduct/" + this.deviceProduct + "/bundle_id/" + this.bundleId + params;
      return this.fetch(endpoint, url);
  }
  
  /**
   * GETs the url; returns the body of a 200 reply, else "" (a 500 reply is logged to the server).
   */
  final String fetch(final String endpoint, final String url) {
      final StringBuilder sb = new StringBuilder();
      try {
          final HttpClient httpClient = new DefaultHttpClient();
          nGage.log(url);
          final HttpResponse response = httpClient.execute(new HttpGet(url));
          final int statusCode = response.getStatusLine().getStatusCode();
          if (statusCode == 200) {
              final InputStream content = response.getEntity().getContent();
              final BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(content));
              // Lines are joined without separators; this does not matter for a JSON body.
              while (true) {
                  final String line = bufferedReader.readLine();
                  if (line == null) {
                      break;
                  }
                  sb.append(line);
              }
              nGage.log(sb.toString());
          }
          else if (statusCode == 500) {
              final StringBuilder errorBody = new StringBuilder();
              final BufferedReader errorReader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
              while (true) {
                  final String line = errorReader.readLine();
                  if (line == null) {
                      break;
                  }
                  errorBody.append(line);
              }
              this.postExceptionLog("statusCode == 500", errorBody.toString());
              nGage.log(errorBody.toString());
          }
          else {
              nGage.log("Failed to sent data. statusCode=" + statusCode);
          }
      }
      catch (Exception ex) {
          ex.printStackTrace();
          // On an exception, whatever was read so far is both logged and returned, so the caller
          // may get a partial body.
          this.postExceptionLog(Log.getStackTraceString(ex), sb.toString());
      }
      return sb.toString();
  }
  
  /**
   * Starts one new thread for each tap report.
   */
  final void launchTapTask(final int advertiserAppId, final int campaignId, final int achievementSetActionId, final int actionTypeId, final int actionId, final int appExists) {
      new Thread(new TapActionTask(this, advertiserAppId, campaignId, achievementSetActionId, actionTypeId, actionId, appExists)).start();
  }
  
  /**
   * Sends "completeaction" with the action name, and with /value/ only when hasValue is set.
   * refreshData is raised unless an interstitial is showing, and a popup appears when
   * show_action_completed is above 0.
   */
  final void completeAction(final String actionName, final long value, final boolean hasValue) {
      JSONObject jsonObject = null;
      try {
          String params = this.buildDeviceParams() + "/action_name/" + actionName;
          if (hasValue) {
              params = params + "/value/" + value;
          }
          jsonObject = new JSONObject(this.sendRequest("completeaction", params));
          jsonObject = jsonObject.getJSONObject("result");
          if (!this.nGageApp.showingInterstitial) {
              this.nGageApp.refreshData = true;
          }
          else {
              nGage.log("refreshData ignored. refreshData=" + this.nGageApp.refreshData);
          }
          final int showCompleted = jsonObject.getInt("show_action_completed");
          if (showCompleted > 0) {
              jsonObject = jsonObject.getJSONObject("action");
              // The show_action_completed number is passed through to showPopup as its third
              // argument.
              this.nGageApp.adManager.showPopup(jsonObject.getString("description"), jsonObject.getString("icon_image"), showCompleted);
          }
          if (this.nGageApp.adReady) {
              this.nGageApp.adManager.showPopup("Get 1 Bingo in Bingo Run 123456789012345678901234567890", null, 2);
          }
      }
      catch (Exception ex) {
          Log.e(nGage.logTag, "nGage.completeAction called with an invalid action.");
          ex.printStackTrace();
          // jsonObject holds the outer reply, the "result" object or the "action" object,
          // depending on where parsing stopped; nothing is logged when even the outer parse
          // failed.
          if (jsonObject != null) {
              this.postExceptionLog(Log.getStackTraceString(ex), jsonObject.toString());
          }
      }
  }
  
  /**
   * Parses the launch reply, tells the listener whether the dialog will show, then reports the
   * "launch" action on this thread unless the first action of the first app exists and is already
   * completed. Missing apps or actions also trigger the report.
   */
  final void handleLaunchResponse(final JSONObject jsonObject) {
      this.parseResponse(jsonObject);
      if (this.nGageApp.dialogListener != null) {
          this.nGageApp.dialogListener.willDialogShow(this.statusMessage == null);
      }
      if (this.apps == null || this.apps.length == 0 || this.apps[0] == null || this.apps[0].actions.length == 0
              || this.apps[0].actions[0] == null || this.apps[0].actions[0].completed == 0) {
          this.completeAction("launch", 0L, false);
      }
  }
  
  /**
   * Returns "" when the telephony lookup throws, for example a SecurityException without
   * phone-state permission. getDeviceId itself may return null.
   */
  final String getImei() {
      String deviceId = "";
      try {
          deviceId = ((TelephonyManager)this.nGageApp.currentActivity.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
      }
      catch (Exception ex) {
          ex.printStackTrace();
      }
      return deviceId;
  }
  
  final void completeActionAsync(final String actionName, final long value, final boolean hasValue) {
      new Thread(new CompleteActionTask(this, actionName, value, hasValue)).start();
  }
  
  final void runAsyncRequest(final String endpoint, final String placement) {
      // pendingShow is set on the calling thread before the fetch thread starts.
      this.nGageApp.interstitial.pendingShow = true;
      new Thread(new CustomTextFetchTask(this, placement, endpoint)).start();
  }
  
  final String buildDeviceParams() {
      String params = "";
      try {
          params = "/android_id/1";
      }
      catch (Exception ex) {
          ex.printStackTrace();
      }
      try {
          final String imei = this.getImei();
          if (imei != null && imei != "") {
              params = params + "/imei/" + imei;
          }
      }
      catch (Exception ex) {
          ex.printStackTrace();
      }
      try {
          final String macAddress = this.getMacAddress();
          if (macAddress != null && !macAddress.equals("")) {
              params = params + "/mac_address/" + macAddress;
          }
      }
      catch (Exception ex) {
          ex.printStackTrace();
      }
      try {
          final String localIpAddress = getLocalIpAddress(true);
          if (localIpAddress != null && !localIpAddress.equals("")) {
              params = params + "/ip_address/" + localIpAddress;
          }
      }
      catch (Exception ex) {
          ex.printStackTrace();
      }
      return params;
  }
  
  /**
   * Sends the api key, identifier, exception text and server reply as a URL-encoded form POST. The
   * reply is only logged, and failures are printed, not rethrown, so fetch's error paths can call
   * it.
   */
  public final void postExceptionLog(final String exception, final String serverResponse) {
      try {
          final HttpClient httpClient = new DefaultHttpClient();
          final HttpPost httpPost = new HttpPost(this.baseUrl + "/engage/exceptionlog/");
          final StringBuilder sb = new StringBuilder();
          final ArrayList<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>(2);
          list.add(new BasicNameValuePair("api_key", this.nGageApp.gameId));
          list.add(new BasicNameValuePair("identifier", this.nGageApp.deviceId));
          list.add(new BasicNameValuePair("exception", exception));
          list.add(new BasicNameValuePair("server_response", serverResponse));
          httpPost.setEntity(new UrlEncodedFormEntity(list));
          final HttpResponse response = httpClient.execute(httpPost);
          if (response.getStatusLine().getStatusCode() == 200) {
              final BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
              while (true) {
                  final String line = bufferedReader.readLine();
                  if (line == null) {
                      break;
                  }
                  sb.append(line);
              }
              nGage.log(sb.toString());
          }
      }
      catch (Exception ex) {
          ex.printStackTrace();
      }
  }
  
  /**
   * On Gingerbread and later it tries the wlan0 interface, then eth0, through
   * NetworkInterface.getHardwareAddress, which first appeared at that level; older systems read
   * the sysfs file. Any exception leaves "".
   */
  final String getMacAddress() {
      String s = "";
      try {
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
              s = getMacForInterface("wlan0");
              if (s == null || s.equals("")) {
                  s = getMacForInterface("eth0");
              }
          }
          else {
              s = readEthernetMac();
          }
      }
      catch (Exception ex) {
          ex.printStackTrace();
      }
      return s;
  }
  
  /**
   * Returns the "result" object, or null when the reply carries a prompt or cannot be parsed.
   */
  final JSONObject getPendingRewards() {
      JSONObject jsonObject = null;
      final String params = this.buildDeviceParams();
      try {
          jsonObject = new JSONObject(this.sendRequest("getpendingrewards", params)).getJSONObject("result");
          if (this.handleErrorPrompt(jsonObject)) {
              return null;
          }
      }
      catch (Exception ex) {
          ex.printStackTrace();
          return null;
      }
      return jsonObject;
  }
  
  /**
   * Sends the placement id and value with the device params and parses the result into the
   * client's fields. A failure before parsing only clears showingInterstitial.
   */
  final void fetchAchievements() {
      final String params = this.buildDeviceParams() + "/placement_id/" + placementId + "/placementValue/" + placementValue;
      try {
          this.parseResponse(new JSONObject(this.sendRequest("getachievements", params)).getJSONObject("result"));
      }
      catch (Exception ex) {
          ex.printStackTrace();
          this.nGageApp.showingInterstitial = false;
      }
  }
}
