package jp.valdefen.casino;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.List;

import jp.valdefen.libs.NotificationAlarmReceiver;
import jp.valdefen.util.TrackingUUID;

/**
 * Class implements services for Script.
 */
public class AppHelper {
	
	/**
	 * Set by init() and never cleared here; every method below dereferences it, so none may run
	 * before init().
	 */
	public static StartActivity activity = null;
	
	private static Handler handler;
	
	private static Config config;
	
	private static String version;
	
	public static int soundResume = 0;

	private static boolean isShowingDialog = false;
	private static boolean shopMode = false;
	
	/**
	 * initializing of AppHelper class.
	 * 
	 * @param parentActivity Modified version of Activity.
	 */
	public static void init(Activity parentActivity)
	{ 
		// The cast fails if init() gets an Activity other than StartActivity.
		activity = (StartActivity)parentActivity;
		
		// Stays empty when the package lookup throws, so callers never see null.
		version = "";
		try {
			PackageInfo i = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
			version = i.versionName; 
		} catch (PackageManager.NameNotFoundException e) {
		}
		
		// Bound to the main looper, so posted work runs on the UI thread whatever thread calls
		// init().
		handler = new Handler(Looper.getMainLooper());
	}
	
	/**
	 * Set the flag for shop status
	 * 
	 * @param mode : true:open shop, false:close shop
	 */
	public static void setShopMode(boolean mode)
	{
		shopMode = mode;
	}
	
	/**
	 * Get the shop status, shopMode.
	 * 
	 * @return true:shop shown, false;Main screen
	 */
	public static boolean getShopMode()
	{
		return shopMode;
	}
	
	
	
	public static boolean isBootBrowserNow = false;
	
	
	/**
	 * Called by an activity, full set configuration.
	 * 
	 * @param conf Config
	 */
	public static void setConfig(Config conf)
	{
		config = conf;
	}

	/**
	 * Enable rotation of screen correspond with the user behavior.
	 */
	public static void unloackOrientation()
	{
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}
	
	
	/**
	 * Show the dialog of before requesting Review to Google Play.
	 * After user input the OK, go into Google Play by Intent.
	 */
	public static void goReview() {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
				dialog.setTitle(activity.getString(R.string.dialog_title_review));
				dialog.setMessage(activity.getString(R.string.dialog_message_review));
				dialog.setPositiveButton(activity.getString(R.string.dialog_button_cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Log.i(null, "Cancel");
					}
				});
				dialog.setNegativeButton(activity.getString(R.string.dialog_button_review),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Intent intent = new Intent(Intent.ACTION_VIEW,
						Uri.parse("market://details?id=" + activity.getPackageName()));
						activity.startActivity(intent);
					}
				});
				dialog.create().show();
			}
		});
	}
	
	/**
	 * Show the dialog of before go into the web site of this game.
	 * After user input the OK, go into Website by Intent.
	 */
	public static void goDeveloperSite() {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
				dialog.setTitle(activity.getString(R.string.dialog_title_site));
				dialog.setMessage(activity.getString(R.string.dialog_message_site));
				dialog.setPositiveButton(activity.getString(R.string.dialog_button_site),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Intent intent = new Intent(Intent.ACTION_VIEW,
						Uri.parse(activity.getString(R.string.url_developer_site)));
						activity.startActivity(intent);
					}
				});
				dialog.setNegativeButton(activity.getString(R.string.dialog_button_cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Log.i(null, "Cancel");
					}
				});
				dialog.create().show();
			}
		});
	}
	
	/**
	 * After user input the OK, go into Google Play to this game.
	 */
	public static void GoGooglePlayMyself() {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri
					.parse("market://details?id=" + activity.getPackageName()));
			activity.startActivity(intent);
		
	}
	
	/**
	 * Show the dialog to transfer to the next aplication, KTB.
	 * After user input the OK, go into Google Play by market://details intent.
	 */
	public static void goGooglePlayKTB() {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
				dialog.setTitle(activity.getString(R.string.dialog_title_KTB));
				dialog.setMessage(activity.getString(R.string.dialog_message_KTB));
				dialog.setPositiveButton(activity.getString(R.string.dialog_button_KTB),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Intent intent = new Intent(Intent.ACTION_VIEW,
						Uri.parse("market://details?id=jp.valdefen.ktbnews"));
						activity.startActivity(intent);
					}
				});
				dialog.setNegativeButton(activity.getString(R.string.dialog_button_cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Log.i(null, "Cancel");
					}
				});
				dialog.create().show();
			}
		});
	}
	
	/**
	 * Get the flag of screen lock.
	 * 
	 * @return String, "true":screen lock, "false":screen unlock. 
	 */
	public static String getScreenLockMode()
	{
		// Returned as the text "true" or "false" rather than a boolean.
		return (config.getScreenLockMode() ? "true" : "false");
	}

	/**
	 * Get the sound state to restore when recover from background.
	 * 
	 * @return soundResume value.
	 */
	public static int getSoundResume()
	{
		return soundResume;
	}

	/**
	 * Remove the splash image screen.
	 */
	public static void removeSplash() {
		activity.RemoveSplashView();
	}
	
	/**
	 * Whether the advertisement is removed.
	 * 
	 * @return int. 1:removed, 0:shown.
	 */
	public static int isAdsRemoved()
	{
		// Inverts the config flag: ad view enabled gives 0, disabled gives 1.
		return !config.getEnableAdView() ? 1: 0;
	}
	
	public static  void showIncentiveInfo () {
		Log.i(null, "Incentive Dialog Request from Unity");
	}

	public static boolean isQuitDialogOpened = false;
	/**
	 * Show Dialog for quit the application.
	 * <p>When you iuput quit, application do real quit.
	 * <p>called from Unity
	 */
	public static void quit()
	{
		// The flag is set before the dialog is posted to the UI thread, so repeated calls made
		// before it appears are dropped.
		if(isQuitDialogOpened) {
			return;
		}
		isQuitDialogOpened = true;
		
		activity.runOnUiThread(new Runnable() {
			public void run() {
				AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
				dialog.setTitle(activity.getString(R.string.dialog_title_quit_fullname));
				dialog.setMessage(activity.getString(R.string.dialog_message_quit));
				// The positive slot carries the cancel label and the negative slot the quit label;
				// each handler matches its label, not its slot.
				dialog.setPositiveButton(activity.getString(R.string.dialog_button_cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Log.i(null, "Cancel");
						isQuitDialogOpened = false;
					}
				});
				dialog.setNegativeButton(activity.getString(R.string.dialog_button_quit),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// Only this handler ends the process; every other way out of the
							// dialog just clears the flag.
							isQuitDialogOpened = false;
							android.os.Process.killProcess(android.os.Process.myPid());
						}
					});
				
				//Bind Back key event as [Cancel]
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						Log.i(null, "Back key Cancel");
						isQuitDialogOpened = false;
					}
				});
				
				dialog.create().show();
			}
		});
		
	}
	
	/**
	 * <p>called from Unity
	 */
	public static void forceQuit()
	{
		android.os.Process.killProcess(android.os.Process.myPid());
	}
	
	
	
	/**
	 * Show dialog with the invitation code, with copy and mail buttons.
	 * 
	 * <br/><br/>Called from Unity
	 * @param Title is title text.
	 * @param Description is snipet of message.
	 * @param ShowText is part of clipboard.
	 */
	public static void ShowInvitationCodeView(final String Title, final String Description, final String ShowText)
	{
		// isShowingDialog is shared with ShowClipBoardView, so only one of the two dialogs can be
		// open at a time.
		if(isShowingDialog) return;
		
		isShowingDialog = true;
		
		activity.runOnUiThread(new Runnable() {
			public void run() {
				final EditText text = new EditText(activity);
				text.setText(ShowText);
				// A null key listener makes the field read-only while its text can still be
				// selected.
				text.setKeyListener(null);
				
				AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
				dialog.setTitle(Title);
				dialog.setMessage(Description);
				dialog.setView(text);
				dialog.setNegativeButton(R.string.dialog_button_cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							isShowingDialog = false;
						}
					});
				dialog.setNeutralButton(R.string.dialog_button_copy,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
				            // Clipboard classes differ by API level; android.text.ClipboardManager
				            // is the only one below Honeycomb.
				            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				                // for Honeycomb or later
				                android.content.ClipboardManager cm = (android.content.ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
				                cm.setPrimaryClip(ClipData.newPlainText("InvitationCode", ShowText));
				            } else {
				                // for Gingerbread, Froyo or older version
				            	android.text.ClipboardManager cm = (android.text.ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
				                cm.setText(ShowText);
				            }
				            isShowingDialog = false;
				            Toast toast = Toast.makeText(activity.getApplicationContext(), R.string.copy_to_clipboard, Toast.LENGTH_SHORT);
				            toast.show();
						}
					});
				dialog.setPositiveButton(R.string.invite_mail_button,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							Intent i = new Intent(Intent.ACTION_SEND);
							i.setType("plain/text");
							i.putExtra(Intent.EXTRA_SUBJECT,activity.getString(R.string.invite_mail_title));
							// The invite_mail_body string must hold one format placeholder, which
							// receives ShowText.
							i.putExtra(Intent.EXTRA_TEXT,String.format(activity.getString(R.string.invite_mail_body),ShowText));
							activity.startActivity(Intent.createChooser(i, "Mail"));
							isShowingDialog = false;
						}
					});
				//Bind Back key event as [Cancel]
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						isShowingDialog = false;
					}
				});
				AlertDialog ad = dialog.create();
				// The buttons and the back key clear isShowingDialog; a touch outside does not
				// dismiss the dialog.
				ad.setCanceledOnTouchOutside(false);
				ad.show();
			}
		});
	}
	
	
	/**
	 * Show dialog with a text to copy to the clipboard.
	 * 
	 * <br/><br/>Called from Unity
	 * @param Title is title text.
	 * @param Description is snipet of message.
	 * @param ShowText is part of clipboard.
	 */
	public static void ShowClipBoardView(final String Title, final String Description, final String ShowText)
	{
		// Shares the single-dialog flag with ShowInvitationCodeView.
		if(isShowingDialog) return;
		
		isShowingDialog = true;
		
		activity.runOnUiThread(new Runnable() {
			
			public void run() {
				final EditText text = new EditText(activity);
				text.setText(ShowText);
				text.setKeyListener(null);
				
				AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
				dialog.setTitle(Title);
				dialog.setMessage(Description);
				dialog.setView(text);
				dialog.setNegativeButton(R.string.dialog_button_cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							isShowingDialog = false;
						}
					});
				dialog.setNeutralButton(R.string.dialog_button_copy,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
				            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				                // for Honeycomb or later
				                android.content.ClipboardManager cm = (android.content.ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
				                cm.setPrimaryClip(ClipData.newPlainText("InvitationCode", ShowText));
				            } else {
				                // for Gingerbread, Froyo or older version
				            	android.text.ClipboardManager cm = (android.text.ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
				                cm.setText(ShowText);
				            }
				            isShowingDialog = false;
				            Toast toast = Toast.makeText(activity.getApplicationContext(), R.string.copy_to_clipboard, Toast.LENGTH_SHORT);
				            toast.show();
						}
					});
				//Bind Back key event as [Cancel]
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						isShowingDialog = false;
					}
				});
				AlertDialog ad = dialog.create();
				ad.setCanceledOnTouchOutside(false);
				ad.show();
			}
		});
	}
	
	/**
	 * Send message to Unity, and prepare to finish own application.
	 */
	public static void PrepareKillProcess()
	{
		// Only informs Unity; the process ends when ProcessKillCommit() is called.
		activity.mUnityPlayer.UnitySendMessage("PlayerStatus", "ApplicationTerminate", "");
	}
	
	/**
	 * finish this application
	 */
	public static void ProcessKillCommit(){
		activity.finish();
		// finish() alone would leave the process alive, so it is killed right after.
		android.os.Process.killProcess(android.os.Process.myPid());
	}
	
	/**
	 * Get the country code of the current locale.
	 * 
	 * @return String country code
	 */
	public static String getLocale()
	{
		// The locale's country code, for example "JP".
		String countryCode = activity.getResources().getConfiguration().locale.getCountry();
		Log.d("CLIENT LOCALE",countryCode);
		return countryCode;
	}
	
	/**
	 * get Install Referrer (first time receive)
	 * @return
	 */
	public static String GetInstallReferrerAtInstall(){
		Context ap = activity.getApplicationContext();
		return ((ValdefenApplication)ap).getConfig().getReferrerAtInstalled();
	}
	
	public static boolean IsWifiConnected() 
	{
		ConnectivityManager cm
		= (ConnectivityManager)activity.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = cm.getActiveNetworkInfo();
		if( wifi == null ) return false;
		if( wifi.isConnected() == false  ) return false;
		return wifi.getType() == ConnectivityManager.TYPE_WIFI;
	}

	// アフィリエイトからのパラメータを解析して返送する
	// ブラウザを起動するかチェックして、起動する必要があれば起動する
	public static boolean CheckReferrerSendToAppBrowser()
	{
		boolean isLaunchAppBrowser = false;
			
		//Referrer をチェックし、a p cパラメータを取得する
		String affiliateCode = "";
		String programCode = "";
		String curPageCode = "";
		
		boolean isLaunchTrackerOpen = false;
		String referrer = GetInstallReferrerAtInstall();
		// Pairs are split on "&", then on "="; any text after a second "=" in a pair is dropped.
		String[] array = referrer.split("&");
		for( String name: array )
		{
			String[] part = name.split("=");
			try 
			{
				// A pair that fails to decode is skipped and leaves earlier values in place.
				String _name = URLDecoder.decode(part[0], "UTF-8");
				String _value = "";
				
				if( part.length > 1 ) {
					_value = URLDecoder.decode(part[1], "UTF-8");
					try 
					{
						// 数値判定をするのみ
						Integer.valueOf(_value);
					}
					catch(NumberFormatException e) 
					{
			
					}
				}
				// When a key repeats, the last occurrence wins.
				if( _name.equals("a") )
				{
					affiliateCode = _value;
				}
				else if( _name.equals("p") )
				{
					programCode = _value;
				}
				else if( _name.equals("c") )
				{
					curPageCode = _value;
				}
				
			}
			catch(UnsupportedEncodingException | IllegalArgumentException e) 
			{
				
			}
		}
		
		// For example "a=12&p=3&c=4100" gives "12:3:4100"; an empty referrer gives "::".
		String promotionCode = affiliateCode+":"+programCode+":"+curPageCode;
		
		Log.i("LoginManager", "SetPromotionCode " + promotionCode);
		activity.mUnityPlayer.UnitySendMessage("LoginManager", "SetPromotionCode", promotionCode);
		
		try 
		{
			// A missing or non-numeric "c" value lands in the catch and skips the browser.
			int pageCode = Integer.valueOf(curPageCode);
			// 4000 to 4999 opens the single-stage page; 6000 to 6999 opens the two-stage page. For
			// example, c=4100 opens single-stage and c=6100 two-stage.
			if( 4000 <= pageCode && pageCode <= 4999 )
			{
				isLaunchTrackerOpen = false;
				isLaunchAppBrowser = true;
			}
			else if( 6000 <= pageCode && pageCode <= 6999 )
			{
				isLaunchTrackerOpen = true;
				isLaunchAppBrowser = true;
			}
			else
			{
				isLaunchAppBrowser = false;
			}
		}
		catch(NumberFormatException e) 
		{
			isLaunchAppBrowser = false;
		}
		
		if( isLaunchAppBrowser )
		{
			// Can still come back false if the referrer was already sent once.
			isLaunchAppBrowser = BootAffiliateBrowser(isLaunchTrackerOpen);
		}
		
		
		return isLaunchAppBrowser;
	}
	
	// アフィリエイトの必要があれば、WEBブラウザを起動する
	public static boolean BootAffiliateBrowser(boolean isTwoStageAffiliate)
	{
		boolean isBrowserBooted = false;

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
		// This preference makes the browser open at most once per install.
		boolean visited = prefs.getBoolean("ALREADY_REFERRER_SENT", false);

		if ( !visited )
		{
			// まだ訪問したことがない場合、インストール時のリファラーを付けてブラウザを開く
			String referrer = GetInstallReferrerAtInstall();
			String referrerEnc = "";
			try {
				// If encoding fails, the URL is built with an empty referrer value.
				referrerEnc = URLEncoder.encode(referrer, "utf-8");
			}
			catch (UnsupportedEncodingException e) 
			{
				// 何もしない。
			}
			
			String url = null;
			if( isTwoStageAffiliate )
			{
				url = "https://ads.example/ad/cnt2_casino.php?referrer="+referrerEnc;
			}
			else
			{
				url = "https://ads.example/ad/cnt_casino.php?referrer="+referrerEnc;
			}

			if(url != null){
				// Committed before launching, so a failed launch is not retried on a later call.
				prefs.edit().putBoolean("ALREADY_REFERRER_SENT", true).commit();
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				// NEW_TASK runs the browser in its own task, apart from the game's.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				activity.startActivityForResult(intent, StartActivity.AFFILIATE_BROWSER_REQUEST_CODE);
				isBrowserBooted = true;
			}
		}
		
		return isBrowserBooted;
	}
	
	
	/**
	 * open the URL by intent.
	 * 
	 * @param url is URL url.
	 */
	public static void BootBrowserIntent(String url) {
		

		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		activity.startActivity(intent);
	}
	
	
	/**
	 * Checks whether is the target Application installed in this device.
	 * 
	 * @param packageName name of package name.
	 * @return Whether this application is installed or not. 1:installed ,0:not installed
	 */
	public static int checkInstallPackage(String packageName) {
		PackageManager pm = activity.getPackageManager();
		List<ApplicationInfo> list = pm.getInstalledApplications(
					PackageManager.GET_META_DATA);
		for (ApplicationInfo ai : list) {
			// System apps are skipped, so a package that is only preinstalled as a system app
			// reports 0.
			if (((ai.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM)) {
				continue;
			}
			if (packageName.equals(ai.packageName)) {
				return 1;
			}
		}
		return 0;
	}

	/**
	 * open external webbrowser.
	 * <br/><br/>if open file path, contents is plain text in webBrowser.<br/><br/>
	 * If "http" prefix of url, then open web page in webBrowser. 
	 * 
	 * @param url is url for opening external webbrowser
	 */
	public static void openURL(String url) {
		
		// A malformed URL or having no app that can view it is only logged, so a call from Unity
		// never throws.
		try {
			Uri uri = Uri.parse(url);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			activity.startActivity(intent);
		} catch (Exception e) {
			Log.i(null, "OpenURL");
			e.printStackTrace();
		}
	}

	/**
	 * Get full path of external memory of video media card(SD card)
	 * 
	 * @return path of SD card 
	 */
	public static String getSdCardPath()
	{
		return Environment.getExternalStorageDirectory().getPath();
	}
	
	/**
	 * Open the location setting menu.
	 */
	public static void OpenLocationSetting()
	{
		Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		activity.startActivity(intent);
	}
	
	public static String GetGeneratedUUID()
	{
		return TrackingUUID.getGeneratedUUID(activity);
	}
	
	public static boolean GenerateOptOutTrackingUUID()
	{
		return TrackingUUID.generateOptOutTrackingUUID();
	}
	
	public static void DeleteOptOutTrackingUUID()
	{
		TrackingUUID.deleteOptOutTrackingUUID();
	}
	
	public static String GetOptOutText()
	{
		return TrackingUUID.getOptOutText();
	}
	
	public static void setNotificationAlarm (int id, int secondsAfter, String subject, String message, String url)
    {
    	// Any earlier alarm with the same id is dropped first, so each id has at most one pending
    	// alarm.
    	cancelNotificationAlarm(id);
    	
    	Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());		// 覚醒時刻
		// 90 fires 90 seconds from now.
		calendar.add(Calendar.SECOND, secondsAfter);		//指定時間からセット
    	Intent intent = new Intent(activity, NotificationAlarmReceiver.class);
    	intent.putExtra("SUBJECT", subject);
    	intent.putExtra("MESSAGE", message);
    	intent.putExtra("URL", url);
		// The id is the request code, so each id has its own PendingIntent. Extras are ignored
		// when PendingIntents are matched, so cancel can rebuild it without them.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, id, intent, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
		activity.getAlarmManager().set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
    }
    
    public static void cancelNotificationAlarm (int id)
    {
    	Intent intent = new Intent(activity, NotificationAlarmReceiver.class);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, id, intent, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
		activity.getAlarmManager().cancel(pendingIntent);
    }
	
	/**
	 * get valid (unused) RAM capacity.
	 * 
	 * @return Valid RAM capacity
	 */
	public static long getFreeMemory()
	{
		long free_mem = 0;
		long cached_mem = 0;
		try
		{
			byte[] bytes = new byte[1024];
			// Only the first 1024 bytes are read in one call; a field beyond them stays 0.
			FileInputStream fis = new FileInputStream("/proc/meminfo");
			int len = fis.read(bytes);
			fis.close();
			
			// Each pass tests only the start of a line, because the inner loop moves i to the
			// newline. This keeps "Cached" from matching inside "SwapCached".
			for (int i = 0; i < len; i++)
			{
				if (free_mem != 0 && cached_mem != 0)
					break;
				
				if (matchText(bytes, i, "MemFree"))
				{
					// Skips the seven letters of "MemFree" so the value scan starts at the colon.
					i += 7;
					free_mem = extractMemValue(bytes, i);
				}
				else if (matchText(bytes, i, "Cached"))
				{
					i += 6;
					cached_mem = extractMemValue(bytes, i);
				}
				
				for (; i < 1024; i++)
				{
					if (bytes[i] == '\n')
						break;
				}
			}
		}
		catch (IOException ex)
		{
			return 0;
		}
		
		// Both values are in bytes, since extractMemValue multiplies kB by 1024.
		return free_mem + cached_mem;
	}
	
	/**
	 * get size of phisical memory of HW.
	 * 
	 * @return size of phisical memory
	 */
	public static long getHardwarePhysicalMemory()
	{
		long mem_size = 0;
		
		try
		{

			byte[] bytes = new byte[1024];
			FileInputStream fis = new FileInputStream("/proc/meminfo");
			int len = fis.read(bytes);
			fis.close();
			
			for (int i = 0; i < len; i++)
			{
				if (mem_size != 0) 
					break;
				
				// For example "MemTotal:  2048000 kB" gives 2048000 * 1024 = 2097152000.
				if (matchText(bytes, i, "MemTotal")) 
				{
					i += 8;
					mem_size = extractMemValue(bytes, i);
				}
				
				for (; i < 1024; i++) 
				{
					if (bytes[i] == '\n')
						break;
				}
			}
		}
		catch (IOException ex) {}
		
		return mem_size;
	}

	private static boolean matchText(byte[] bytes, int index, String text)
	{
		int length = text.length();
		
		// A match that would touch the last byte of the buffer is rejected.
		if (index + length >= bytes.length)
			return false;
		
		for (int i = 0; i < length; i++)
		{
			if (bytes[index + i] != text.charAt(i))
				return false;
		}
		
		return true;
	}

	/**
	 * Parses the first run of digits before the next newline as kB and returns bytes. It returns 0
	 * if no digit comes before the newline or the buffer end.
	 */
	private static long extractMemValue(byte[] bytes, int index)
	{
		while (index < bytes.length)
		{
			if (bytes[index] == '\n')
	   		{
	    			break;
	   		}		    		
			if (bytes[index] >= '0'&& bytes[index] <= '9')
			{
				// get largest continuous number.
				int k = index + 1;
				while (k < bytes.length && bytes[k] >= '0'&& bytes[k] <= '9')
					k++;
				// Uses the String constructor whose second argument is the high byte, so each byte
				// maps straight to one char.
				String source = new String(bytes, 0, index, k - index);
				// The 1024L factor makes the product a long.
				return Integer.parseInt(source)*1024L;
			}
			index++;
		}
		return 0;
	}
	
	public static int getPurchaseType()
	{
		return BuildConfig.PURCHASE_TYPE;
	}
}
