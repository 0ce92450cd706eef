/*
 * Hosts the Unity game view as the app's main Android screen and links it to platform services. In
 * onCreate it sets up helpers, the notification channel and messaging, then builds the Unity
 * player at once or, on Android O and later, only after the needed permissions are granted.
 * Deep-link query values and gift request data are written into the package-named preferences, and
 * events such as the start status, received requests and achievement updates are pushed to Unity
 * through UnitySendMessage on "SingletonCluster". Play Games sign-in state is kept in the same
 * preferences under ALREADY_SIGNIN_KEY, and it decides whether onStart connects automatically.
 * Lifecycle, key and focus events are forwarded to the Unity player once it exists.
 */
package jp.valdefen.casino;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.request.GameRequest;
import com.google.android.gms.games.request.Requests;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.example.games.basegameutils.GameHelper;
import com.google.firebase.messaging.FirebaseMessaging;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;

import jp.valdefen.config.Session;
import jp.valdefen.libs.NtcIntentService;
import jp.valdefen.libs.fcm.ValdefenFCMHelper;
import jp.valdefen.util.HTTP;
import jp.valdefen.util.Logger;
import jp.valdefen.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the GameHelper listener so sign-in outcomes arrive in onSignInSucceeded and
 * onSignInFailed, which record them in preferences.
 */
public class StartActivity extends Activity
	implements GameHelper.GameHelperListener
{
	// ----------------------

	// optionsメニューのID、並び順
	private final static EnumMap<EOptionsMenu, Integer> OPTIONS_MENU_ID = new EnumMap<EOptionsMenu, Integer>(EOptionsMenu.class);
	// optionsメニューのアイコン画像ID
	private final static EnumMap<EOptionsMenu, Integer> OPTIONS_MENU_ICON = new EnumMap<EOptionsMenu, Integer>(EOptionsMenu.class);
	/**
	 * Maps each menu constant to its item id; the id also indexes the OptionsMenuLabels string
	 * array, so QUIT at 0 takes the first label.
	 */
	static
	{
		OPTIONS_MENU_ID.put(EOptionsMenu.QUIT, 0);
			OPTIONS_MENU_ICON.put(EOptionsMenu.QUIT, android.R.drawable.ic_menu_close_clear_cancel);
	}

	private final static HashMap<Integer, EOptionsMenu> OPTIONS_MENU_VALUE = new HashMap<Integer, EOptionsMenu>();
	/**
	 * Reverse lookup from menu item id to constant. Static initializers run in textual order, so
	 * OPTIONS_MENU_ID is already filled here.
	 */
	static
	{
		// Duplicate ids would collapse to one entry here, with the later constant winning.
		for (EOptionsMenu eMenuID : EOptionsMenu.values())
		{
			OPTIONS_MENU_VALUE.put(OPTIONS_MENU_ID.get(eMenuID), eMenuID);
		}
	}

	public final static int REQUEST_SHOW_ITEM_LIST = 10;

	private static final int MENU_ID_APP_END = 1;

	/**
	 * Preference key that holds "true" or "false" for whether Play Games sign-in last succeeded;
	 * an absent key reads as "false" through loadPlayerPrefs.
	 */
	private final String ALREADY_SIGNIN_KEY = "have_ever_signin";

	public static final int GPLOCATION_ERROR_DIALOG_REQUEST_CODE = 600001;
	/**
	 * onActivityResult treats a cancelled result with this code as the return from the browser and
	 * ends the process through AppHelper.
	 */
	public static final int AFFILIATE_BROWSER_REQUEST_CODE = 556677;

	private static Activity act;

	public boolean isBootBrowserForAffiliate;

	private KeyguardManager keyGuardMng;

	private LinearLayout mSplashLayout;
	private ImageView mSplashView;

	/**
	 * Null until createUnityPlayer runs, which on Android O and later may wait for the permission
	 * result, so the lifecycle and back-key callbacks check it before use.
	 */
	public UnityPlayer mUnityPlayer;

	// ========================================================
	// constructor
	// ========================================================

	public StartActivity() {
		// Handler bound to the main looper and created in the constructor, so callbacks posted
		// through doInHandler run on the main thread.
		handler = new Handler(Looper.getMainLooper());
	}

	// ----------------------

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		act = this;

		// The no-title feature has to be requested before setContentView, so it comes first.
		super.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		getPackageName().equals("jp.valdefen.casino");

		getWindow().takeSurface(null);
		getWindow().setFormat(PixelFormat.RGB_565);
		setContentView(R.layout.main);
		mSplashLayout = (LinearLayout)findViewById(R.id.splash_layout);
		mSplashView = (ImageView)findViewById(R.id.splash_view);
		config = new Config(getApplicationContext());
		HTTP.setup(this);
		AppHelper.init(this);
		AppHelper.setConfig(config);
		AppConsts.appContext = getApplicationContext();
		try
		{
			// If the package lookup fails, versionName stays unset and the exception is only
			// printed.
			AppConsts.versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}

		// Kuma
		KumaApiHelper.init(this);
		KumaInstallChecker.Init(this);

		// Network
		NetworkHelper.init(this);

		// パーミッションが揃ってからUnityPlayerを生成する
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
		{
			PermissionCheckerForUnity.Init(this);
			// With permissions missing, the Unity player is built later in
			// onRequestPermissionsResult, once all of them are granted.
			if (!PermissionCheckerForUnity.checkAllowPermissions()) {
				requestPermissions(PermissionCheckerForUnity.getNeedPermissionsList(), PermissionCheckerForUnity.REQUEST_PERMISSION);
			} else {
				createUnityPlayer();
			}
		}
		else
		{
			createUnityPlayer();
		}

		initBilling();

		purchaseStatusText = (TextView)findViewById(R.id.text_purchase_status);
		purchaseStatusText.setVisibility(View.GONE);

		CheatAppsChecker.init(this);

		// Create the Google Api Client
		gameHelper = new GameHelper(this, 5);
        // GameHelper is set up here, but onStart decides whether it connects, based on the stored
        // sign-in flag.
        gameHelper.enableDebugLog(true);
        gameHelper.setup(this);

		// for alarm
		mAlarmMng = (AlarmManager)getSystemService(ALARM_SERVICE);

		// for ntc
		startService(new Intent(this, NtcIntentService.class));

		// Android O 以降は通知チャンネルを生成
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			String channelId = getString(R.string.notification_channel_id);
			// The channel id comes from resources so notifications posted elsewhere can use the
			// same id; creating a channel whose id already exists does not duplicate it.
			NotificationChannel notificationChannel = new NotificationChannel(channelId, "お知らせ", NotificationManager.IMPORTANCE_DEFAULT);
			notificationChannel.setShowBadge(true);
			((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(notificationChannel);
		}

		ValdefenFCMHelper.init(this);

		// AsyncTask クラスを事前にロードしておく
		try {
			// Forces the class to load on the main thread ahead of any background use; a
			// ClassNotFoundException is swallowed.
			Class.forName("android.os.AsyncTask");
		} catch (ClassNotFoundException e) {
		}
	}

	// ----------------------

	private void createUnityPlayer(){

		// Called once, from onCreate or from the permission result, and it reads the launch intent
		// at that moment; the colour 1,1,1 is a near-black background behind the Unity view.
		FrameLayout layout = (FrameLayout)findViewById(R.id.UnityLayout);
		layout.setBackgroundColor(Color.rgb(1, 1, 1));

		//Deeplink
		setSchemeParameterToPlayerPrefs();

		// メインビュー作成
		mUnityPlayer = new UnityPlayer(this);

		// ステータスバーを非表示にする
		if (mUnityPlayer.getSettings().getBoolean("hide_status_bar", true)) {
			// Full screen applies unless Unity's settings hold hide_status_bar as false; a missing
			// setting counts as true.
			getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		try {
			// gles_mode defaults to 1 when Unity's settings lack it; any exception from init or
			// addView is logged, and the activity keeps running without the view attached.
			int lGlesMode = mUnityPlayer.getSettings().getInt("gles_mode", 1);
			mUnityPlayer.init(lGlesMode, false);

			// フルスクリーンで作成したいので
			layout.addView(mUnityPlayer.getView(),
					new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.MATCH_PARENT));

			// Unityの初期化完了
			isAlreadyInitialized = true;
		} catch (Exception e) {
			Util.dLog(TAG, "onCreate");
			e.printStackTrace();
		}

		try {
			// Focus is reported as gained right away, because onWindowFocusChanged may already
			// have fired while mUnityPlayer was still null.
			mUnityPlayer.windowFocusChanged(true);
		} catch (Exception e)
		{
			e.printStackTrace();
		}

		// check data

		String startAppStatus = "";
		// Only ACTION_VIEW launches carry a status; other launches send an empty string to
		// OnStartApp.
		if(Intent.ACTION_VIEW.equals(getIntent().getAction())) {
			final Uri intent_url = getIntent().getData();
			if(intent_url != null)
			{
				String scheme = intent_url.getScheme();
				String host   = intent_url.getHost();
				String path   = intent_url.getPath();

				//先頭の"/"をカットしておく
				if(path.startsWith("/")){
					// For example, a link path "/a/b" becomes "a/b".
					path = path.substring(1);
				}

				//通知のDeepLinkパスも付加する
				//指定がある場合の処理
				int notifyId = getIntent().getIntExtra("notifyid",0);
				String pushStatus = (notifyId != 0) ? path: "";
				// A missing notifyid extra reads as 0, so only intents built with a non-zero id
				// count as coming from a notification; both branches end with the trimmed path as
				// the status.
				if (notifyId != 0)
				{
					// 通知からの遷移
					String tag = getIntent().getStringExtra("notifytag");
					if( tag == null )
					{
						tag = "";
					}

					// Clears the notification that opened the app, using its id and its tag, where
					// a missing tag becomes the empty string.
					cancelNotification(tag, notifyId);

					// ディープリンクと通知のステータスを合わせて格納
					pushStatus = path;
					startAppStatus = pushStatus;
				}
				else
				{
					// 遷移してないのでDLのみ使う
					startAppStatus = path;
				}
			}
		}

		// FCM token Log
		Log.i("valdefenApplication", "Start On Create");

		// The token fetch is asynchronous and only logs its result; OnStartApp below is sent
		// without waiting for it.
		FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
			@Override
			public void onComplete(Task<String> task) {
				if (!task.isSuccessful()) {
					Log.w(TAG, "Fetching FCM registration token failed", task.getException());
					return;
				}

				// Get new FCM registration token
				String token = task.getResult();

				// Log
				Log.i("firebase", "firebase token = " + token);
			}
		});

		UnityPlayer.UnitySendMessage("SingletonCluster", "OnStartApp", startAppStatus);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){

		// REQUEST_PERMISSION is the startup request from onCreate. Granting everything creates the
		// Unity player. On denial, the user is pointed to app settings when no rationale may be
		// shown, or asked again on Android M and later, so the player is not created until every
		// permission is granted.
		if(requestCode == PermissionCheckerForUnity.REQUEST_PERMISSION){
			if (!PermissionCheckerForUnity.checkResponsePermissions(grantResults)) {
				Log.d(TAG, "onRequestPermissionsResult:DENYED");
				if (!PermissionCheckerForUnity.checkRationalePermissions()) {
					Log.d(TAG, "[show app settings guide]");
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(PermissionCheckerForUnity.PERMISSION_TITLE)
							.setMessage(PermissionCheckerForUnity.PERMISSION_DESCRIPTION)
							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									openSettings();
								}
							});
					AlertDialog dialog = builder.create();
					dialog.show();
				} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					requestPermissions(PermissionCheckerForUnity.getNeedPermissionsList(), PermissionCheckerForUnity.REQUEST_PERMISSION);
				}
			} else {
				createUnityPlayer();
			}
		}else if(requestCode == PermissionCheckerForUnity.REQUEST_PERMISSION_UNITY){
			if (!PermissionCheckerForUnity.checkResponsePermissions(grantResults)) {
				Log.d(TAG, "onRequestPermissionsResult:DENYED");

				if (!PermissionCheckerForUnity.checkRationalePermissions()) {
					Log.d(TAG, "[show app settings guide]");
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(PermissionCheckerForUnity.PERMISSION_TITLE)
							.setMessage(PermissionCheckerForUnity.PERMISSION_DESCRIPTION)
							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									openSettings();
								}
							});
					AlertDialog dialog = builder.create();
					dialog.show();
				}

				PermissionCheckerForUnity.CallbackPermissionForUnity("false");
			} else {
				Log.d(TAG, "onRequestPermissionsResult:GRANTED");
				PermissionCheckerForUnity.CallbackPermissionForUnity("true");
			}
		}

	}

	/**
	 * Opens this app's system details page through a package: URI built from the package name,
	 * where permissions can be granted by hand.
	 */
	private void openSettings(){
		Intent intent = new Intent();
		intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		Uri uri = Uri.fromParts("package", getPackageName(), null);
		intent.setData(uri);
		startActivity(intent);
	}

	@Override
	protected void onNewIntent(Intent intent){
		// onResume follows, so the deep-link check there sees the replaced intent; OnStartApp is
		// not sent again for a reused activity.
		super.onNewIntent(intent);

		// 再利用時は新しいIntentに差し替える
		setIntent(intent);

		// 通知からの遷移時の処理
		int notifyId = getIntent().getIntExtra("notifyid",0);
		if(notifyId != 0) {
			String tag = getIntent().getStringExtra("notifytag");
			cancelNotification( tag == null ? "" : tag, notifyId);
		}

	}

	/**
	 * getSystemService may return null, and in that case nothing is cancelled.
	 */
	private void cancelNotification( String tag, int notifyId ) {

		// 元の通知をクリア
		NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		if(notificationManager != null) {
			notificationManager.cancel(tag, notifyId);
		}

	}

	/**
	 * Reads the Config held by the application object, not the config field built in onCreate.
	 */
	public jp.valdefen.config.Config getConfig(){
		return ((ValdefenApplication)this.getApplication()).getConfig();
	}

	// ----------------------

	/**
	 * @brief Unityと共有するPlayerPrefsにキーと値を保存します。
	 * @attention 現在Stringしか対応していません。
	 * @param [in] key プリファレンスに保存する際に使用するキー文字列。
	 * @param [in] value プリファレンスに保存する値のString型。
	 * @return void
	 */
	private void savePlayerPrefs(String key, String value)
	{
		// Writes to the preferences file named after the package; commit writes synchronously, so
		// a loadPlayerPrefs call right after sees the value, and its success flag is ignored.
		final Context context = this.getApplicationContext(); 
		SharedPreferences.Editor editor =
			context.getSharedPreferences(context.getPackageName(),
					MODE_PRIVATE).edit();
		editor.putString(key, value);
		editor.commit();
	} 

	/**
	 * @brief Unityと共有するPlayerPrefsから保存している値を復元します。
	 * @param key 保存された値を復元する際に使用したキー文字列。
	 * @return 保存された文字列。未保存の場合は"false"
	 */
	private String loadPlayerPrefs(String key) {
		// Missing keys read as the string "false", which the sign-in checks compare against, so
		// callers cannot tell an unset key from a stored "false".
		final Context context = this.getApplicationContext(); 
		SharedPreferences sp = context.getSharedPreferences(context.getPackageName(), MODE_PRIVATE);
		if (sp == null) {
			return "";
		}
		return sp.getString(key, "false");
	}

	// ----------------------

	public void RemoveSplashView() {
		// Hides the splash image and then empties its layout; a second call finds the layout
		// already empty.
		Util.dLog(TAG, "RemoveSplash");
		mSplashView.setVisibility(View.INVISIBLE);
		mSplashLayout.removeView(mSplashView);
		mSplashLayout.removeAllViews();
	}

	@Override
	protected void onDestroy()
	{
		// Unity is shut down before super.onDestroy, while the activity still exists.
		if (mUnityPlayer != null)
		{
			mUnityPlayer.quit();
		}
		super.onDestroy();
	}

	// ----------------------
	// Deeplink
	// ----------------------

	// スキーム、ホスト、許可するプリファレンスキーを定義
	private static final String SCHEME = "exampleapp";
	/**
	 * Link hosts only need to end with this value, so subdomains match too.
	 */
	private static final String HOST   = "app.example";
	private static final String SCHEME_PLAYER_PREFS_KEY_FOR_KEY = "k";
	private static final String SCHEME_PLAYER_PREFS_KEY_FOR_VALUE = "v";
	/**
	 * List of the preference keys a link may write; it holds only "lt" and cannot be changed after
	 * the static block.
	 */
	private static final List<String> SCHEME_ALLOWED_PREFS_KEY_LIST;
	static {
		List<String> keyList = new ArrayList<String>();
		keyList.add("lt");
		SCHEME_ALLOWED_PREFS_KEY_LIST = Collections.unmodifiableList(keyList);
	}

	private void setSchemeParameterToPlayerPrefs() {
		// Runs from createUnityPlayer and on every onResume, so the already_detected extra marks
		// the intent once a value is stored and stops the same link from being written again.
		if (Intent.ACTION_VIEW.equals(getIntent().getAction())) {
			Uri      url      = getIntent().getData();
			if(url != null){
				String   scheme   = url.getScheme();
				String   host     = url.getHost();

				// Example: a link with scheme SCHEME, a host ending in HOST and the query k=lt&v=3
				// stores "3" under "lt"; k=xy or an empty v stores nothing and leaves the intent
				// unmarked.
				if (scheme.equals(SCHEME) && host.endsWith(HOST)) {
					Intent intent = getIntent();
					if (intent == null) {
						// NOP
					}
					else {
						// getExtras returns a copy, but putExtra below changes the intent itself,
						// so the next getIntent().getExtras() sees the mark.
						Bundle bundle = intent.getExtras();
						if (bundle != null && bundle.getInt("already_detected", 0) == 1) {
							//既に登録済みの場合はなにもしない
						}
						else{
							//クエリから抜き出して、登録していく
							String ref_key   = url.getQueryParameter(SCHEME_PLAYER_PREFS_KEY_FOR_KEY);
							String ref_value = url.getQueryParameter(SCHEME_PLAYER_PREFS_KEY_FOR_VALUE);

							//許可されたキーのみ保存する
							if (null != ref_key && !ref_key.isEmpty() &&
									null != ref_value && !ref_value.isEmpty() &&
									SCHEME_ALLOWED_PREFS_KEY_LIST.contains(ref_key)) {
								// プリファレンスに保存
								savePlayerPrefs(ref_key, ref_value);
								// 処理済み設定
								intent.putExtra("already_detected", 1);
								// データをLog出力
								Util.dLog(TAG, "url=" + url.toString());
							}
						}
					}
				}
			}
		}
	}

	// ----------------------

	@Override
	protected void onResume() {
		// The deep-link check repeats here so that a link delivered to a running activity through
		// onNewIntent is stored too.
		super.onResume();
		
		//Deeplink
		setSchemeParameterToPlayerPrefs();
		
		try
		{
			if (mUnityPlayer != null)
			{
				// Exceptions from resume are logged and swallowed.
				mUnityPlayer.resume();
			}
		}catch (Exception e)
		{
			Util.dLog(TAG, "onCreate");
			e.printStackTrace();
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		if(mUnityPlayer != null)
		{
			mUnityPlayer.pause();
		}
	}

	// ----------------------

	@Override
	protected void onStart() {
		super.onStart();
		// Automatic connection on start happens only if the last sign-in succeeded; the first
		// launch reads the default "false" and waits for a user-started signin.
		if(this.loadPlayerPrefs(ALREADY_SIGNIN_KEY).compareTo("false") == 0) {
			gameHelper.setConnectOnStart(false);
		} else {
			gameHelper.setConnectOnStart(true);
		}
		// setConnectOnStart has to come before gameHelper.onStart, which acts on it.
		gameHelper.onStart(this);
	}

	@Override
	protected void onStop() {
		gameHelper.onStop();
		super.onStop();
	}

	// ----------------------

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		if(mUnityPlayer != null)
		{
			mUnityPlayer.configurationChanged(newConfig);
		}
	}

	// ----------------------

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		if(mUnityPlayer != null)
		{
			mUnityPlayer.windowFocusChanged(hasFocus);
		}
	}

	// ----------------------

	/**
	 * 長押し判定時間[ms]
	 */
	private static final long LONG_PRESS_TIME = 200;

	/**
	 * 長押しタイマー
	 */
	private static long timer;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if(keyCode == KeyEvent.KEYCODE_BACK && mUnityPlayer != null)
		{
			// Back is handed to Unity, once it exists, and its result returned.
			return mUnityPlayer.onKeyDown(keyCode, event);
		}

		// 長押し対応
		if(keyCode == KeyEvent.KEYCODE_MENU)
		{
			// タイマーが0の場合，開始時刻入れて抜ける
			if(timer == 0)
			{
				// The timer is static, so all instances share it, and only onKeyUp resets it to 0.
				timer = System.currentTimeMillis();
				return false;
			}
			// 長押し判定
			else
			{
				// Example: a first MENU press at t=1000 stores 1000 and is not consumed; a press
				// at t=1250 is 250 ms later, over 200, and is consumed; a press at t=1100 moves
				// the timer to 1100 instead.
				if (System.currentTimeMillis() - timer > LONG_PRESS_TIME)
				{
					return true;
				}
				// タイマー更新して抜ける
				else
				{
					timer = System.currentTimeMillis();
					return false;
				}
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	// ----------------------

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		// リリースされたら無条件にクリア
		if (keyCode == KeyEvent.KEYCODE_MENU)
		{
			timer = 0;
		}
		if(keyCode == KeyEvent.KEYCODE_BACK && mUnityPlayer != null)
		{
			return mUnityPlayer.onKeyUp(keyCode, event);
		}
		return super.onKeyUp(keyCode, event);
	}

	// ----------------------

	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		// A focused view gets the event directly, and returning false skips the activity's own key
		// callbacks for it; without focus, ACTION_MULTIPLE events go to Unity and the rest take
		// the default path to onKeyDown and onKeyUp.
		View view = getCurrentFocus();
		if(view != null)
		{
			view.dispatchKeyEvent(event);
			return false;
		}
		else if(event.getAction() == KeyEvent.ACTION_MULTIPLE)
		{
			return mUnityPlayer.onKeyMultiple(event.getKeyCode(), event.getRepeatCount(), event);
		}
		return super.dispatchKeyEvent(event);
	}

	// ----------------------
	// Options menu
	// ----------------------

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// onPrepareOptionsMenu で使うため menuID を保持する
		final String[] optionsMenuLabels = getResources().getStringArray(R.array.OptionsMenuLabels);
		// menuID ends at the id of the last constant added, which onPrepareOptionsMenu later looks
		// up; with only QUIT it is 0.
		for(EOptionsMenu eMenuID : EOptionsMenu.values())
		{
			menuID = OPTIONS_MENU_ID.get(eMenuID);
			// The id is also the index into OptionsMenuLabels, so the array needs an entry for
			// every id.
			MenuItem item = menu.add(0, menuID, 0, optionsMenuLabels[menuID]);
			Integer icon = OPTIONS_MENU_ICON.get(eMenuID);
			item.setIcon(icon);
		}
		return super.onCreateOptionsMenu(menu);
	}

	// ----------------------

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// The item's title changes each time the menu opens: purchase history text in shop mode,
		// quit text otherwise.
		MenuItem item = menu.findItem(menuID);
		if (AppHelper.getShopMode())
		{
			item.setTitle(getString(R.string.menu_purchased_history));
		}
		else
		{
			item.setTitle(getString(R.string.menu_quit_app));
		}
		return true;
	}

	// ----------------------

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		final int itemID = item.getItemId();
		// Items not in the reverse map fall through to default handling; known items are consumed
		// even when nothing happens, as with QUIT in shop mode.
		if (OPTIONS_MENU_VALUE.containsKey(itemID))
		{
			switch (OPTIONS_MENU_VALUE.get(itemID))
			{
				case QUIT:
					if (AppHelper.getShopMode())
					{
						// ショップモードでは何もしない
					}
					else
					{
						AppHelper.PrepareKillProcess();
					}
					break;
				default:
					break;
			}
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}

	// ========================================================
	// private
	// ========================================================

	private enum EOptionsMenu
	{
		QUIT,
	}

	/**
	 * Config built in onCreate from the application context and handed to AppHelper.
	 */
	private Config		config;

	// ----------------------

	/**
	 * 二重生成防止用フラグ
	 */
	private static boolean isAlreadyInitialized = false;

	// ----------------------

	private int					menuID;

	// ----------------------

	public Handler getHandler()
	{
		return handler;
	}

	// ========================================================
	// public
	// ========================================================

	/**
	 * 課金処理の初期化（ログ出力のみ）
	 */
	private void	initBilling()
	{
		// Only logs a start marker and the network host; no billing connection is made here.
		Logger.dLog(TAG, "[IABV3] initBilling start");

		Logger.dLog(TAG, NetworkHelper.getHost());
	}

	// ----------------------

	public Session		getSession()
	{
		// The Session comes from the application's Config through getConfig.
		return getConfig().getSession();
	}

	// ========================================================
	// field
	// ========================================================

	private static final String TAG = "CasinoStartActivity";

	// ----------------------

	private Handler				handler;

	// ----------------------

	private TextView			purchaseStatusText;					// 購入ステータス表示用のテキスト

	// ========================================================
	// Google Play Service
	// ========================================================

	private GameHelper gameHelper = null;

	/**
	 * Order matters: an affiliate browser cancel ends the process and a failed send shows a toast,
	 * and both return before GameHelper sees the result; every other result reaches
	 * gameHelper.onActivityResult.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// おまけブラウザからの戻り処理
		if (requestCode == AFFILIATE_BROWSER_REQUEST_CODE && resultCode == RESULT_CANCELED)
		{
			Util.dLog(TAG, "Referrer browser result");

			AppHelper.ProcessKillCommit();
			return;
		}
		// 10007: リクエスト送信失敗
		if (requestCode == SEND_INVITE_TO_LOBBY_CODE && resultCode == 10007)
		{
			// request failed
			Toast.makeText(this, "FAILED TO SEND REQUEST!", Toast.LENGTH_LONG).show();
			return;
		}
		super.onActivityResult(requestCode, resultCode, data);
		// 10001: 再接続が必要
		if (requestCode == SHOW_ACHIEVEMENTLIST_CODE && resultCode == 10001)
		{
			// Setting the flag to "false" stops automatic connection in the next onStart and makes
			// signin reconnect if the client is still connected.
			savePlayerPrefs(ALREADY_SIGNIN_KEY, "false");
		}
		gameHelper.onActivityResult(requestCode, resultCode, data);
	}

	// ----------------------

	@Override
	public void onSignInFailed() {
		savePlayerPrefs(ALREADY_SIGNIN_KEY, "false");
	}

	// ----------------------

	@Override
	public void onSignInSucceeded() {
		// Pending game requests are handled first, then the flag is saved as "true" so later
		// starts connect automatically.
		checkAndHandleRequests();
		savePlayerPrefs(ALREADY_SIGNIN_KEY, "true");
	}

	// ----------------------

	public void signin() {
		// A client that is connected but flagged "false", such as after a reconnect-required
		// result, is reconnected; otherwise a user-started sign-in flow begins.
		boolean isConnected = gameHelper.getApiClient().isConnected();
		String isSignedIn = this.loadPlayerPrefs(ALREADY_SIGNIN_KEY);
		if (isConnected && isSignedIn.compareTo("false") == 0) {
			gameHelper.reconnectClient();
		} else {
			gameHelper.beginUserInitiatedSignIn();
		}
	}

	// ----------------------

	public void connect() {
		// Connects only when Play services report SUCCESS; otherwise the call does nothing.
		if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS) {
			gameHelper.getApiClient().connect();
		}
	}

	// ----------------------

	public boolean isConnected() {
		// True only when the client is connected and the stored flag is "true"; a connection alone
		// is not enough.
		boolean isConnected = gameHelper.getApiClient().isConnected();
		String isSignedIn = this.loadPlayerPrefs(ALREADY_SIGNIN_KEY);
		return isConnected && isSignedIn.compareTo("true") == 0;
	}

	// ----------------------

	// requestCode for the showAchievements.
	private static final int SHOW_ACHIEVEMENTLIST_CODE = 1000;

	public void showAchievementsList() {
		// The result comes back in onActivityResult under SHOW_ACHIEVEMENTLIST_CODE.
		startActivityForResult(Games.Achievements.getAchievementsIntent(gameHelper.getApiClient()), SHOW_ACHIEVEMENTLIST_CODE);
	}

	// ----------------------

	// requestCode for showGiftUI
	private final static int SEND_INVITE_TO_LOBBY_CODE = 1;
	// リクエストの有効日数
	private static final int DEFAULT_LIFETIME = 1;
	/**
	 * Icon bitmap decoded on the first showGiftUI call and kept for later calls.
	 */
	private Bitmap mInviteIcon = null;

	public void showGiftUI(String ref_url)  {
		if(mInviteIcon == null) {
			mInviteIcon = BitmapFactory.decodeResource(getResources(), R.drawable.icon);
		}
		// ref_url travels as the request's payload bytes in the platform default charset; on the
		// receiving side, handleInviteRequest turns them back into a string the same way.
		startActivityForResult(
				Games.Requests.getSendIntent(gameHelper.getApiClient(), GameRequest.TYPE_GIFT, ref_url.getBytes(),
						DEFAULT_LIFETIME, mInviteIcon, getString(R.string.invite_to_lobby_message)), SEND_INVITE_TO_LOBBY_CODE);
	}

	// ----------------------

	private void checkAndHandleRequests() {
		// Requests delivered with the sign-in are fetched from GameHelper; null means there are
		// none and ends the method.
		ArrayList<GameRequest> requests = gameHelper.getRequests();
		if(requests != null)  Util.dLog(TAG, "===========\nReqests count " + requests.size());
		else  Util.dLog(TAG, "===========\nReqests are null");

		if (requests == null) {
			return;
		}

		GoogleApiClient apiClient = gameHelper.getApiClient();

		// 受け取ったリクエストを Acknowledge
		ArrayList<String> requestIds = new ArrayList<String>();
		// Maps each id back to its request, so the asynchronous result, which reports only ids,
		// can recover each request's type and data.
		final HashMap<String, GameRequest> gameRequestMap = new HashMap<String, GameRequest>();
		for (GameRequest request : requests) {
			String requestId = request.getRequestId();
			requestIds.add(requestId);
			gameRequestMap.put(requestId, request);
		}

		// All requests are accepted in one call, and handling waits for the callback.
		PendingResult<Requests.UpdateRequestsResult>
			result = Games.Requests.acceptRequests(apiClient, requestIds);

			result.setResultCallback(new
					 ResultCallback<Requests.UpdateRequestsResult>() {
						 @Override
						 public void onResult(Requests.UpdateRequestsResult result)
						 {
							 // Ids missing from the map are skipped; of the accepted ones with
							 // outcome 0, only gifts go on to handleInviteRequest.
							 for (String requestId : result.getRequestIds())
							 {
								 if (!gameRequestMap.containsKey(requestId))
								 {
									 // map is not found
									 continue;
								 }

								 // Acknowledge OK (0: 成功)
								 if (result.getRequestOutcome(requestId) == 0)
								 {
									 GameRequest gameRequest = gameRequestMap.get(requestId);
									 if (gameRequest.getType() != GameRequest.TYPE_GIFT)
									 {
										 continue;
									 }

									 handleInviteRequest(gameRequest);
								 }
							 }
						 }
					 });
	}

	// ----------------------

	// UnitySendMessage を呼び出す
	private void handleInviteRequest(GameRequest gameRequest) {
		// GameRequest に格納されたリンクからパラメータを抜き出し保存する
		if (gameRequest.getType() == GameRequest.TYPE_GIFT)
		{
			// Decodes the payload written by showGiftUI; unlike deep links, only an http scheme
			// with a host ending in HOST is accepted, and the same key list applies before
			// anything is stored, after which Unity gets an empty onRequestReceived message.
			String uriString = new String(gameRequest.getData());
			Uri url = Uri.parse(uriString);

			if (url != null)
			{
				String scheme = url.getScheme();
				String host   = url.getHost();

				if (scheme.equals("http") && host.endsWith(HOST))
				{
					String ref_key   = url.getQueryParameter(SCHEME_PLAYER_PREFS_KEY_FOR_KEY);
					String ref_value = url.getQueryParameter(SCHEME_PLAYER_PREFS_KEY_FOR_VALUE);

					// 許可されたキーのみ保存する
					if (null != ref_key && !ref_key.isEmpty() && null != ref_value && !ref_value.isEmpty() && SCHEME_ALLOWED_PREFS_KEY_LIST.contains(ref_key))
					{
						savePlayerPrefs(ref_key, ref_value);

						UnityPlayer.UnitySendMessage("SingletonCluster", "onRequestReceived", "");
					}
				}
			}
		}
	}

	// ----------------------

	// unlock
	public void unlockAchievement(String key) {
		// unlockImmediate waits for the server; the callback sends Unity a JSON object such as
		// {"achievementId":"abc","statusCode":"0"}, with the status code as a string, and if a put
		// fails Unity still gets whatever was added.
		Games.Achievements.unlockImmediate(gameHelper.getApiClient(), key).setResultCallback(
				new ResultCallback<Achievements.UpdateAchievementResult>() {
					@Override
					public void onResult(Achievements.UpdateAchievementResult updateAchievementResult) {
						JSONObject o = new JSONObject();
						try {
							o.put("achievementId", updateAchievementResult.getAchievementId());
							o.put("statusCode", updateAchievementResult.getStatus().getStatusCode() + "");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						UnityPlayer.UnitySendMessage("SingletonCluster", "onAchievementUpdated", o.toString());
					}
				});
	}

	// ----------------------

	public void doInHandler(Runnable callback) {
		// Runs the callback later on the main thread, through the handler made in the constructor.
		handler.post(callback);
	}

	// ----------------------

	public void auPurchaseStart(String strMessage)
	{
	}

	// ----------------------

	public void auRestoreStart(boolean isAutoRestore)
	{
	}

	// ========================================================
	// for alarm
	// ========================================================

	private AlarmManager mAlarmMng;

	// ----------------------

	public AlarmManager getAlarmManager() {
		// Set in onCreate, so it is null before that runs.
		return mAlarmMng;
	}
}
