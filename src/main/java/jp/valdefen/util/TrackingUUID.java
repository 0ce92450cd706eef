/*
 * Keeps a per-device tracking ID in a text file inside a shared directory on external storage, so
 * later calls return the same value until that file is removed or altered. getGeneratedUUID first
 * looks for an opt-out marker file in the same directory. It then reads the stored ID and accepts
 * it only as 32 lowercase hex characters; otherwise it hashes a random UUID joined with the
 * ANDROID_ID using a fixed seed and writes the result back. Every file path goes through
 * getValdefenCommonDir, which needs mounted external storage and creates the directory if absent.
 */
package jp.valdefen.util;

import android.content.Context;
import android.os.Environment;
import android.provider.Settings;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.UUID;

public class TrackingUUID
{
	// これを変えるとすべてもトラッキングIDの値が変わってしまうので注意すること。
	private static String HASH_SEED_VALUE = "abcde";
	// ストレージのトップに作られる、colopl共通ディレクトリの名前。
	private static String COMMON_DIR_NAME = "Valdefen";
	// 生成したtrackingIDが保存されるファイルの名前。
	private static String UUID_FILE_NAME = "generated.txt";
	// オプトアウト保存ファイルの名前。このファイルが存在する場合、trackingIDは生成、取得されなくなる。
	private static String OPTOUT_FILE_NAME = "optout.txt";
	// オプトアウト時の文字列。このテキストはオプトアウト保存ファイルに記述されている。
	private static String OPTOUT_TEXT = "optout!!";
	
	/**
	 * generatedのtrackingIDを取得する関数。オプトアウト保存ファイルが存在する場合、固定文字列を返す。
	 * 取得に失敗した場合、nullを返す。
	 */
	public static String getGeneratedUUID(Context context)
	{
		// オプトアウト保存ファイルが存在したらオプトアウト時の文字列を返す。
		if(isExistsOptOutFile()) return OPTOUT_TEXT;
		
		// Unmounted storage, a directory that cannot be created, or a non-file at the ID path all
		// arrive here as an exception and end in null.
		File uuidFile = null;
		try{ uuidFile = getUUIDFile(); }catch(Exception e){ return null; }
		if(uuidFile == null) return null;
		
		// ファイルが存在するなら中身を読み込む。
		if(uuidFile.exists())
		{
			// A null line (empty file or read error) or any other text, e.g. an uppercase hash or
			// a trailing space, fails the check below, so the file is deleted and a fresh ID
			// replaces it.
			String value = readOneLine(uuidFile);
			// 正しい形式ならば返す。異なるのならば、一度ファイルを削除。
			if(value != null && value.matches("^[a-f0-9]{32}$"))
				return value;
			else uuidFile.delete();
		}
		
		String trackingId = generateTrackingId(context);
		if(trackingId == null) return null;
		// The ID is returned only after it is saved; if writing fails the caller gets null rather
		// than an ID that would change on the next call.
		if(!writeFile(uuidFile, trackingId)) return null;
		
		return trackingId;
	}
	
	/**
	 * オプトアウトファイルを生成する関数。
	 * オプトアウトファイルが存在する場合、getGeneratedUUIDはtrackingIDではなく、オプトアウトテキストを返すようになる。
	 * 成功した場合、trueを返す。
	 */
	public static boolean generateOptOutTrackingUUID()
	{
		File optOutFile = null;
		try{ optOutFile = getOptOutFile(); }catch(Exception e){ return false; }
		
		// An existing marker counts as success whatever it contains, since elsewhere only its
		// existence is tested.
		if(optOutFile.exists()) return true;
		if(!writeFile(optOutFile, OPTOUT_TEXT)) return false;
		
		return true;
	}
	
	/**
	 * オプトアウトファイルを削除する関数。
	 * オプトアウトファイルが存在する場合、getGeneratedUUIDはtrackingIDではなく、オプトアウトテキストを返すようになる。
	 */
	public static void deleteOptOutTrackingUUID()
	{
		File optOutFile = null;
		try{ optOutFile = getOptOutFile(); }catch(Exception e){ return; }
		
		if(optOutFile.exists())
		{
			// The result of delete is ignored, so a marker that stays behind goes unreported.
			optOutFile.delete();
		}
	}
	
	public static String getOptOutText()
	{
		return OPTOUT_TEXT;
	}
	
	/**
	 * あらたにtrackingIDを生成する。失敗した場合、nullを返す。
	 */
	private static String generateTrackingId(Context context)
	{
		if(context == null) return null;
		
		// idを取得する。
		String androidID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if(androidID == null) return null;
		
		// hash化する文字列をつくる。
		UUID uuid = UUID.randomUUID();
		// The random UUID makes each generated ID differ even on one device, while the ANDROID_ID
		// ties the hashed input to the device.
		String hashOriginal = uuid.toString() + ":" + androidID;
		
		// hashにかける。
		String hashed = generateHash(HASH_SEED_VALUE, hashOriginal);
		// もし失敗していたらnullを返す。
		return hashed;
	}
	
	/**
	 * 32文字のhash値を生成する関数。失敗した場合、nullを返す。
	 */
	private static String generateHash(String seed, String value)
	{
		// Any exception while hashing is printed and turned into null, which getGeneratedUUID
		// returns without writing a file.
		try{ return Crypto.getMD5withSalt(value, seed);	}
		catch(Exception e){ e.printStackTrace(); }
		return null;
	}
	
	/**
	 * ファイルに書き込むための関数。
	 * 失敗した場合、falseを返す。
	 */
	private static boolean writeFile(File file, String value)
	{
		boolean result = false;
		BufferedWriter writer = null;
		
		try
		{
			// Opening with append set to false truncates old content, so the file holds only this
			// value, written without a trailing newline.
			writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file, false), "UTF-8"));
			writer.write(value);
			// Closing here flushes the buffer; if that throws, result stays false and the finally
			// block tries to close again.
			writer.close();
			result = true;
		}
		// 文字コードタイプが違う場合 ("UTF-8"の文字指定あやまり)。
		catch(UnsupportedEncodingException e){ e.printStackTrace(); }
		// ファイルが見つからない、またはフォルダの場合。
		catch(FileNotFoundException ex){ ex.printStackTrace(); }
		// ファイルへ書き込めなかった場合。
		catch(IOException ex){ ex.printStackTrace(); }
		finally
		{
			if(writer != null)
			{
				try{ writer.close();}
				catch(Exception e){}
			}
		}
		
		return result;
	}

	/**
	 * ファイルから一行読み込むための関数。
	 * 読み込みに失敗した、またはファイルにテキストがなかった場合、nullが返る。
	 */
	private static String readOneLine(File file)
	{
		String result = null;
		FileReader fileReader = null;
		BufferedReader bufferedReader = null;

		try
		{
			fileReader = new FileReader(file);
			bufferedReader = new BufferedReader(fileReader);
			// Only the first line is read; anything after it is ignored.
			result = bufferedReader.readLine();
		}
		// ファイルが見つからない、フォルダだった場合。
		catch(FileNotFoundException e){ e.printStackTrace(); }
		// ファイルが読み込めなかった場合。
		catch(IOException ex){ ex.printStackTrace(); }
		finally
		{
			if(bufferedReader != null)
				try{ bufferedReader.close(); }
				catch(IOException ex){}
			if(fileReader != null)
				try{ fileReader.close(); }
				catch(IOException ex){}
		}
		return result;
	}
	
	/**
	 * オプトアウトファイルの存在を調べる関数。
	 * オプトアウト保存ファイルが存在する場合、trueを返す。ファイルが存在しない時、もしくはストレージにアクセスできない時、falseを返す。
	 */
	private static boolean isExistsOptOutFile()
	{
		File optOutFile = null;
		try{ optOutFile = getOptOutFile(); }
		catch(Exception e){ return false; }
		
		// Unmounted storage or a directory at the marker path throws above and counts as not opted
		// out, so an ID is still produced.
		if(optOutFile.exists()) return true;
		return false;
	}
	
	/**
	 * オプトアウトファイルを取得する関数。
	 */
	private static File getOptOutFile() throws Exception
	{
		File valdefen = getValdefenCommonDir();
		File optOutFile = new File(valdefen, OPTOUT_FILE_NAME);
		if(optOutFile.exists() && optOutFile.isFile() == false)
			throw new Exception(optOutFile.toString() + " is not regular file.");
		
		return optOutFile;
	}
	
	/**
	 * UUIDを保存したファイルを取得する関数。
	 */
	private static File getUUIDFile() throws Exception
	{
		File valdefen = getValdefenCommonDir();
		File uuidFile = new File(valdefen, UUID_FILE_NAME);
		if(uuidFile.exists() && uuidFile.isFile() == false)
			throw new Exception(uuidFile.toString() + " is not regular file.");
		
		return uuidFile;
	}
	
	/**
	 * storageにcolopl共通のディレクトリを作る。すでに存在する場合、何もしない。
	 * 取得に失敗した場合、Exceptionを投げる。
	 */
	private static File getValdefenCommonDir() throws Exception
	{
		// ストレージへアクセスができない場合Exceptionを投げる。
		String mediaState = Environment.getExternalStorageState();
		if(!Environment.MEDIA_MOUNTED.equals(mediaState))
			throw new Exception("External storage is not mounted.");
		
		File valdefen = new File(Environment.getExternalStorageDirectory(), COMMON_DIR_NAME);
		
		// すでにフォルダが存在するなら、作る必要はない。
		if(valdefen.exists() && valdefen.isDirectory()) return valdefen;
		// フォルダを作成する。失敗したならばExceptionを投げる。
		if(valdefen.mkdirs() == false)
		{
			throw new Exception("Valdefen common dir cannot be created.");
		}
		
		return valdefen;
	}
}
