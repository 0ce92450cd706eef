/*
 * Probes the device for signs of rooting, installed memory or device-spoofing tools, and the
 * BlueStacks emulator, and packs the results into an int bit field. init must run first: it stores
 * the Context that the package scans need and clears the list of detected names. checkRooted calls
 * isDeviceRooted, isInstalledTools and isRunningOnBlueStacks in turn and ORs their results
 * together. Each hit goes through log, which appends its label to detectList for getDetectedList
 * to return.
 */
package jp.valdefen.casino;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;

/**
 * CheatAppsChecker
 * 
 * <br/><br/>チート用のアプリケーションが入っているかチェックするクラス
 * <br/>Rooted機能もあわせてチェックする
 */
public class CheatAppsChecker
{
	// ROOTING
	public static final int MASK_HAS_SUPERUSER = 1;
	/**
	 * isInstalledTools sets these tool bits, and they can combine: Memspector plus DeviceFaker
	 * gives 4 | 2 = 6.
	 */
	public static final int MASK_HAS_DEVICEFAKER = 2;
	public static final int MASK_HAS_MEMSPECTOR = 4;
	public static final int MASK_HAS_GAMECIH = 8;
	
	// BlueStacks
	public static final int MASK_ON_BLUESTACKS = 0x20000000;
	
	// jailBroken
	public static final int MASK_JAILBROKEN = 0x40000000;
	
	// ROOT
	public static final int MASK_ROOTED = 0x80000000;
	
	private static String TAG = "AppsChecker";
	/**
	 * This only gates the logcat output; labels reach detectList whatever its value.
	 */
	private static boolean isDebuggable = false;
	
	private static Context context = null;
	private static String detectList = "";
	
	public static void init(Context ctx)
	{
		context = ctx;
		// Only init clears the list, so calling checkRooted again without init appends the same
		// labels a second time.
		detectList = "";
	}
	
	/**
	 * Is on BlueStacks, or Root?.
	 * @return various values are in the bit-field.
	 */
	public static int checkRooted() 
	{	
		int flag = 0;
		// MASK_ROOTED is the sign bit, so a rooted result is negative: test-keys plus GameCIH
		// yields 0x80000008, or -2147483640.
		if (isDeviceRooted())
			flag |= MASK_ROOTED;
		
		flag |= isInstalledTools();
		
		if (isRunningOnBlueStacks())
			flag |= MASK_ON_BLUESTACKS;
		
		return flag;
	}
	
	/**
	 * Get a list of detected items
	 * 
	 * @return list of detected string.
	 */
	public static String getDetectedList()
	{
		return detectList;
	}
	
	/**
	 * Is device Rooted?.
	 * @return Yes:true, No:false
	 */
	public static boolean isDeviceRooted() 
	{
		// Each check returns at its first hit, so at most one rooting label is logged per call.
		if (Build.TAGS != null && Build.TAGS.contains("test-keys")) 
		{
			log("build-tag");
			return true;	
		}
		// A failing file probe is swallowed, and the package scan below still runs.
		try 
		{
			File file = new File("/system/app/Superuser.apk");
	        if (file.exists()) {
	        	log("Superuser.apk");
	        	return true;
	        }
	        
	        file = new File("/system/app/SuperUser.apk");
	        if (file.exists()) 
	        {
	        	log("SuperUser.apk");
	        	return true;
	        }
	        
	        file = new File("/system/bin/su");
	        if (file.exists()) 
	        {
	        	log("bin/su");
	        	return true;
	        }
	        
	        file = new File("/system/xbin/su");
	        if (file.exists()) 
	        {
	        	log("xbin/su");
	        	return true;
	        }
	    } 
		catch (Exception e) { }
		
		//Get Installed apps
		if (context == null) return false;
		
		PackageManager pm = context.getPackageManager();
        List<ApplicationInfo> appList = pm.getInstalledApplications(PackageManager.GET_META_DATA);
        
        for (ApplicationInfo ai : appList) 
        {
        	// System apps are skipped, so only user-installed packages count.
        	if ((ai.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM) continue;

        	// Prefix matching also catches packages whose names extend these.
        	if (ai.packageName.startsWith("eu.chainfire.supersu"))
        	{
        		log("SuperSU");
        		return true;
        	}
        	else if (ai.packageName.startsWith("com.noshufou.android.su"))
        	{
        		log("Superuser");
        		return true;
        	}
        }
        
		return false;
	}
	
	
	
	/**
	 * Get flags from installed cheating-tools
	 * 
	 * @return various values are in the bit-field.
	 */
	public static int isInstalledTools() 
	{
		// With no Context from init, the scan is skipped and no tool bit is reported.
		if (context == null) return 0;
		
    	int flag = 0;
    	
		PackageManager pm = context.getPackageManager();
        List<ApplicationInfo> appList = pm.getInstalledApplications(PackageManager.GET_META_DATA);
        
        for (ApplicationInfo ai : appList) 
        {
        	if ((ai.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM) continue;
        	
        	if (ai.packageName.startsWith("com.hexview.android.memspector"))
        	{
        		flag |= MASK_HAS_MEMSPECTOR;	//MemSpector;
        		log("Memspector");
        	}
        	if (ai.packageName.startsWith("com.cih.game_cih"))
        	{
        		flag |= MASK_HAS_GAMECIH;	//GameCIH;
        		log("GameCIH");
        	}
        	if (ai.packageName.startsWith("jp.kbc.ma34.devicefaker"))
        	{
        		flag |= MASK_HAS_DEVICEFAKER;	//DeviceFaker
        		log("DeviceFaker");
        	}
        }
        return flag;
	}
	
	/**
	 * Check process name of BlueStacks.
	 * @return Yes:true, no:false
	 */
	public static boolean isRunningOnBlueStacks()
	{
		boolean hasProcessBlueStacks = false;

		try
		{
			BufferedReader reader = new BufferedReader(new FileReader("/proc/modules"));

			String line;

			try
			{
				while ((line = reader.readLine()) != null)
				{
					// Each /proc/modules line starts with the module name followed by a space;
					// lines without a space are skipped.
					int index = line.indexOf(' ');
					if (index == -1)
					{
						continue;
					}

					String moduleName = line.substring(0, index);
					if (! moduleName.startsWith("bst"))
					{
						continue;
					}

					hasProcessBlueStacks = true;
					log("BlueStacks");
					break;
				}
			}
			finally
			{
				// Closing in finally releases the reader even after a read error; any IOException,
				// including a failure to open the file, leaves the result false.
				reader.close();
			}
		}
		catch (IOException ex)
		{

		}

		return hasProcessBlueStacks;
	}
	
	
	private static void addList(String string)
	{
		// Each label ends with a comma, for example "build-tag,Memspector,".
		detectList = detectList + string + ",";
	}
	
	private static void log(String string)
	{
		if (isDebuggable)
		{
			Log.i(TAG, string);
		}
		addList(string);
	}
}
