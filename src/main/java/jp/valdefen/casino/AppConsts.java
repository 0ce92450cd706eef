/*
 * Holds the app's shop product ids, their display-name string resources, and a native-backed
 * license key lookup. getProductNameById walks itemCodeId and uses the matching index into
 * itemNameId, so the two arrays are read as parallel lists. Loading the class also loads the
 * native library that getAppLicenseKey needs.
 */
package jp.valdefen.casino;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

/***
 * jniで取得したいものを記載
 */
public final class AppConsts {
	/**
	 * Static shared context; nothing in this class assigns it, so it stays null until set from
	 * outside.
	 */
	public static Context appContext;
	/**
	 * Starts as an empty string and is not changed within this class.
	 */
	public static String versionName = "";

	static {
		// Runs once when the class is first initialized, before any native method here can be
		// called. If the library cannot be loaded, class initialization fails and every later use
		// of AppConsts fails too.
		System.loadLibrary("appconsts");
	}

	public static final String GATrackingID = "UA-00000000-0";

	/**
	 * Every shop id is this prefix plus a suffix, e.g. ITEM_ID_DIA50 is "jp.valdefen.casino.dia50".
	 */
	public static final String SHOPITEM_PREFIX = "jp.valdefen.casino.";
	public static final String ITEM_ID_DIA50 = SHOPITEM_PREFIX + "dia50";
	public static final String ITEM_ID_DIA250 = SHOPITEM_PREFIX + "dia250";
	public static final String ITEM_ID_DIA520 = SHOPITEM_PREFIX + "dia520";
	public static final String ITEM_ID_DIA1650 = SHOPITEM_PREFIX + "dia1650";
	public static final String ITEM_ID_DIA3300 = SHOPITEM_PREFIX + "dia3300";
	public static final String ITEM_ID_DIA7000 = SHOPITEM_PREFIX + "dia7000";

	public static final String ITEM_ID_201706_DIA60 = SHOPITEM_PREFIX + "201706.dia60";
	public static final String ITEM_ID_201706_DIA250 = SHOPITEM_PREFIX + "201706.dia250";
	public static final String ITEM_ID_201706_DIA520 = SHOPITEM_PREFIX + "201706.dia520";
	public static final String ITEM_ID_201706_DIA1650 = SHOPITEM_PREFIX + "201706.dia1650";
	public static final String ITEM_ID_201706_DIA3300 = SHOPITEM_PREFIX + "201706.dia3300";
	public static final String ITEM_ID_201706_DIA7000 = SHOPITEM_PREFIX + "201706.dia7000";

	public static final String ITEM_ID_201910_DIA60       = SHOPITEM_PREFIX + "201910.dia60";
	public static final String ITEM_ID_201910_DIA250      = SHOPITEM_PREFIX + "201910.dia250";
	public static final String ITEM_ID_201910_DIA520      = SHOPITEM_PREFIX + "201910.dia520";
	public static final String ITEM_ID_201910_DIA1650     = SHOPITEM_PREFIX + "201910.dia1650";
	public static final String ITEM_ID_201910_DIA3300     = SHOPITEM_PREFIX + "201910.dia3300";
	public static final String ITEM_ID_201910_DIA7000     = SHOPITEM_PREFIX + "201910.dia7000";

	public static final String ITEM_ID_1910_8_DIA60  = SHOPITEM_PREFIX + "1910-8.dia60";
	public static final String ITEM_ID_1910_8_DIA250 = SHOPITEM_PREFIX + "1910-8.dia250";
	public static final String ITEM_ID_1910_8_DIA510 = SHOPITEM_PREFIX + "1910-8.dia510";
	public static final String ITEM_ID_1910_8_DIA1620 = SHOPITEM_PREFIX + "1910-8.dia1620";
	public static final String ITEM_ID_1910_8_DIA3250 = SHOPITEM_PREFIX + "1910-8.dia3250";
	public static final String ITEM_ID_1910_8_DIA6900 = SHOPITEM_PREFIX + "1910-8.dia6900";

	public static final String ITEM_ID_202210_DIA80 = SHOPITEM_PREFIX + "202210.dia80";
	public static final String ITEM_ID_202210_DIA245 = SHOPITEM_PREFIX + "202210.dia245";
	public static final String ITEM_ID_202210_DIA535 = SHOPITEM_PREFIX + "202210.dia535";
	public static final String ITEM_ID_202210_DIA1620 = SHOPITEM_PREFIX + "202210.dia1620";
	public static final String ITEM_ID_202210_DIA3350 = SHOPITEM_PREFIX + "202210.dia3350";
	public static final String ITEM_ID_202210_DIA7000 = SHOPITEM_PREFIX + "202210.dia7000";

	/**
	 * Order matters twice. getProductNameById returns the first entry that contains the given
	 * text, and it reads the name from itemNameId at that same index. A new id must therefore go
	 * in at the same position in both arrays, or names shift for every later index.
	 */
	public static final String[] itemCodeId = {
			ITEM_ID_DIA50,
			ITEM_ID_DIA250,
			ITEM_ID_DIA520,
			ITEM_ID_DIA1650,
			ITEM_ID_DIA3300,
			ITEM_ID_DIA7000,
			ITEM_ID_201706_DIA60,
			ITEM_ID_201706_DIA250,
			ITEM_ID_201706_DIA520,
			ITEM_ID_201706_DIA1650,
			ITEM_ID_201706_DIA3300,
			ITEM_ID_201706_DIA7000,
			ITEM_ID_1910_8_DIA60,
			ITEM_ID_1910_8_DIA250,
			ITEM_ID_1910_8_DIA510,
			ITEM_ID_1910_8_DIA1620,
			ITEM_ID_1910_8_DIA3250,
			ITEM_ID_1910_8_DIA6900,
			ITEM_ID_201910_DIA60,
			ITEM_ID_201910_DIA250,
			ITEM_ID_201910_DIA520,
			ITEM_ID_201910_DIA1650,
			ITEM_ID_201910_DIA3300,
			ITEM_ID_201910_DIA7000,
			ITEM_ID_202210_DIA80,
			ITEM_ID_202210_DIA245,
			ITEM_ID_202210_DIA535,
			ITEM_ID_202210_DIA1620,
			ITEM_ID_202210_DIA3350,
			ITEM_ID_202210_DIA7000,
	};

	/**
	 * Indexed in step with itemCodeId: entry i here is the name shown for itemCodeId[i], for all
	 * 30 positions.
	 */
	public static final int[] itemNameId = {
			R.string.item_name_dia50,
			R.string.item_name_dia250,
			R.string.item_name_dia520,
			R.string.item_name_dia1650,
			R.string.item_name_dia3300,
			R.string.item_name_dia7000,
			R.string.item_name_201706_dia60,
			R.string.item_name_201706_dia250,
			R.string.item_name_201706_dia520,
			R.string.item_name_201706_dia1650,
			R.string.item_name_201706_dia3300,
			R.string.item_name_201706_dia7000,
			R.string.item_name_201910_dia60,
			R.string.item_name_201910_dia250,
			R.string.item_name_201910_dia520,
			R.string.item_name_201910_dia1650,
			R.string.item_name_201910_dia3300,
			R.string.item_name_201910_dia7000,
			R.string.item_name_201910_dia60,
			R.string.item_name_201910_dia250,
			R.string.item_name_201910_dia520,
			R.string.item_name_201910_dia1650,
			R.string.item_name_201910_dia3300,
			R.string.item_name_201910_dia7000,
			R.string.item_name_202210_dia80,
			R.string.item_name_202210_dia245,
			R.string.item_name_202210_dia535,
			R.string.item_name_202210_dia1620,
			R.string.item_name_202210_dia3350,
			R.string.item_name_202210_dia7000,
	};

	public final static int PURCHASE_ITEM_COUNT = 12;

	/**
	 * Matches by substring, so the first id containing productId wins: "dia60" stops at
	 * "jp.valdefen.casino.201706.dia60" (index 6), never reaching the later dia60 ids. A null
	 * productId throws, and activity must be non-null once a match is found, since its resources
	 * supply the name.
	 */
	public static String getProductNameById( String productId, Activity activity)
	{
		// Linear scan from index 0, so earlier groups shadow later ones that share a suffix. For
		// example, "dia1620" first matches "jp.valdefen.casino.1910-8.dia1620" at index 15, not
		// the 202210 entry at index 28.
		for( int i = 0; i < itemCodeId.length; ++i ){
			if( itemCodeId[i].contains(productId)){
				// Passes a null tag, and logs whether activity is null before the next line
				// dereferences it.
				Log.d(null, (activity == null) + "  " + productId);
				// Throws a NullPointerException here if activity is null; the null check only
				// affects the log line above.
				return activity.getResources().getString(itemNameId[i]);
			}
		}
		// Reached when no id contains productId, such as "dia100", so callers get an empty name
		// rather than null.
		return "";
	}

	/**
	 * Implemented in the appconsts native library loaded in the static block; it can only be
	 * called after that load succeeds.
	 */
	public static native String getAppLicenseKey();
}
