package jp.valdefen.casino;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import com.unity3d.player.UnityPlayer;

/**
 * Runtime permissions the app needs: external storage, where TrackingUUID keeps its files and
 * whose path AppHelper hands to Unity.
 */
public class PermissionCheckerForUnity {

	/** Request made at start; the Unity player is created once it is granted. */
	public static final int REQUEST_PERMISSION = 1001;
	/** Request made for the game; the result goes back to Unity. */
	public static final int REQUEST_PERMISSION_UNITY = 1002;

	public static final String PERMISSION_TITLE = "ストレージへのアクセス";
	public static final String PERMISSION_DESCRIPTION = "ゲームデータの保存にストレージへのアクセスが必要です。設定画面の「権限」から許可してください。";

	private static final String[] NEED_PERMISSIONS = {
			Manifest.permission.WRITE_EXTERNAL_STORAGE,
	};

	private static Activity activity = null;

	public static void Init(Activity parentActivity) {
		activity = parentActivity;
	}

	public static String[] getNeedPermissionsList() {
		return NEED_PERMISSIONS;
	}

	/**
	 * @return true when every needed permission is granted.
	 */
	public static boolean checkAllowPermissions() {
		for (String permission : NEED_PERMISSIONS) {
			if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}
		return true;
	}

	/**
	 * @return true when there are results and all of them are granted.
	 */
	public static boolean checkResponsePermissions(int[] grantResults) {
		if (grantResults == null || grantResults.length == 0) {
			return false;
		}
		for (int result : grantResults) {
			if (result != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}
		return true;
	}

	/**
	 * @return true when a rationale should be shown for a needed permission, that is the user
	 * denied it without choosing "don't ask again".
	 */
	public static boolean checkRationalePermissions() {
		for (String permission : NEED_PERMISSIONS) {
			if (activity.shouldShowRequestPermissionRationale(permission)) {
				return true;
			}
		}
		return false;
	}

	public static void CallbackPermissionForUnity(String result) {
		UnityPlayer.UnitySendMessage("SingletonCluster", "CallbackPermissionForUnity", result);
	}
}
