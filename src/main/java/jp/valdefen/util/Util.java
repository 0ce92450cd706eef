/*
 * Forwards debug lines to Logger.dLog, which prints them only in debug builds.
 */
package jp.valdefen.util;

public class Util {

	public static void dLog(String tag, String msg) {
		Logger.dLog(tag, msg);
	}
}
