/*
 * Works out the document, cache and APK paths the activity uses. Document and cache paths are read
 * from Preferences under the Application section, where the text "null" marks a missing entry. A
 * missing path is computed from SD card presence and written back, with the outcome kept as a
 * status string. Once stored, a path is reused on later runs even if SD card presence changes,
 * while the APK path is looked up from PackageManager on each construction.
 */
package com.ralvanex.acountry;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.io.File;

public class ApplicationActivityDirectory {
	
	final String KEY = "Application";
	final String VAL_DOCUMENT = "DocumentDirectory";
	final String VAL_CACHE = "CacheDirectory";
	/**
	 * Used as the getString default and then compared against; a stored value equal to this text
	 * is treated as absent and recomputed.
	 */
	final String VAL_NULL = "null";

	final String INTERNAL_DOCUMENT_PATH = "/data" + File.separator + "data";
	final String EXTERNAL_DOCUMENT_PATH = "/sdcard" + File.separator + "Android" + File.separator + "data";


	final String STATUS_SUCCESS = "success";
	final String STATUS_SKIP = "skip";
	final String STATUS_ERROR = "error";
	
	/**
	 * Stays skip when the path came from Preferences; it becomes success or error only after a
	 * write is attempted.
	 */
	String strSaveDocumentDirToPreferencesStatus = STATUS_SKIP;
	String strSaveCacheDirToPreferencesStatus = STATUS_SKIP;
	
	boolean flagDocumentDirFromPreferences = false;
	boolean flagCacheDirFromPreferences = false;
	
	String strDocumentDirectory;
	String strCacheDirectory;
	String strApkDirectory;

	public ApplicationActivityDirectory( Preferences objPreferencesDirectory, Context activityContext)
	{
		strDocumentDirectory = objPreferencesDirectory.getString( KEY, VAL_DOCUMENT, VAL_NULL );

		flagDocumentDirFromPreferences = !strDocumentDirectory.equals( VAL_NULL );

		if ( !flagDocumentDirFromPreferences )
		{
			// вычисление и запись в Preferences пути к основной директории
			boolean isSDPresentCheck = ACountry.isSdPresent();

			// With no SD card the path goes under /data/data, otherwise under
			// /sdcard/Android/data; for example, the package name com.example.game gives
			// /sdcard/Android/data/com.example.game.
			if ( !isSDPresentCheck ){ //путь если sd карта не найдена
				strDocumentDirectory = INTERNAL_DOCUMENT_PATH + File.separator + this.getApplicationName();
			}
			else{ //путь если sd карта найдена
				strDocumentDirectory = EXTERNAL_DOCUMENT_PATH + File.separator + this.getApplicationName();					
			}

			// If the write fails, the computed path is still used for this run, only the status
			// records the failure, and the path is computed again next time.
			if ( objPreferencesDirectory.setString(KEY, VAL_DOCUMENT, strDocumentDirectory) ){
				strSaveDocumentDirToPreferencesStatus = STATUS_SUCCESS;
			}
			else{
				strSaveDocumentDirToPreferencesStatus = STATUS_ERROR;
			}
		}

		strCacheDirectory = objPreferencesDirectory.getString( KEY, VAL_CACHE, VAL_NULL );

		flagCacheDirFromPreferences = !strCacheDirectory.equals( VAL_NULL );

		if ( !flagCacheDirFromPreferences )
		{
			// вычисление и запись в Preferences пути к вспомогательной директории
			boolean isSDPresentCheck = ACountry.isSdPresent();

			// The external cache is used only when an SD card is reported and getExternalCacheDir
			// returns a directory.
			if ( !isSDPresentCheck || activityContext.getExternalCacheDir() == null ){ //путь если sd карта не найдена
				strCacheDirectory = activityContext.getCacheDir().getAbsolutePath();
			}
			else{ //путь если sd карта найдена
				strCacheDirectory = activityContext.getExternalCacheDir().getAbsolutePath();					
			}

			if ( objPreferencesDirectory.setString(KEY, VAL_CACHE, strCacheDirectory) ){
				strSaveCacheDirToPreferencesStatus = STATUS_SUCCESS;
			}
			else{
				strSaveCacheDirToPreferencesStatus = STATUS_ERROR;
			}
		}
		
		strApkDirectory = getPackageFileName( activityContext );
	}
	
	protected String getPackageFileName( Context activityContext )
	{
		ApplicationInfo objApplicationInfo;
		
		// A package name that PackageManager does not know ends construction with a
		// RuntimeException instead of a null path.
		try { objApplicationInfo = activityContext.getPackageManager().getApplicationInfo( this.getApplicationName(), 0 ); }
		catch (PackageManager.NameNotFoundException e) { throw new RuntimeException("Unable to locate assets"); }
		
		return objApplicationInfo.sourceDir;
	}
	
	/**
	 * Both the document directory name and the package looked up for the APK path come from here.
	 */
	protected String getApplicationName(){
		return GameConfig.getPackageName();
	}
	
	public String getDocumentDirectory()
	{
        return strDocumentDirectory;
	}
	
	public String getCacheDirectory()
	{
        return strCacheDirectory;
	}
	
	public String getApkDirectory()
	{
		return strApkDirectory;
	}

	public boolean documentDirectoryFromPreferences()
	{
		return flagDocumentDirFromPreferences;
	}
	
	public boolean cacheDirectoryFromPreferences()
	{
		return flagCacheDirFromPreferences;
	}
	
	public void dump()
	{		
		Logger.info("[ACTIVITY]" + "[document directory]" + " path: " + this.getDocumentDirectory() );
		Logger.info("[ACTIVITY]" + "[document directory]" + " load from preferences: " + this.documentDirectoryFromPreferences() );
        Logger.info("[ACTIVITY]" + "[document directory]" + " save to preferences status: " + strSaveDocumentDirToPreferencesStatus );

		Logger.info("[ACTIVITY]" + "[cache directory]" + " path: " + this.getCacheDirectory() );
		Logger.info("[ACTIVITY]" + "[cache directory]" + " load from preferences: " + this.cacheDirectoryFromPreferences() );
        Logger.info("[ACTIVITY]" + "[cache directory]" + " save to preferences status: " + strSaveCacheDirToPreferencesStatus );

		Logger.info("[ACTIVITY]" + "[app directory]" + " path: " + this.getApkDirectory() );
	}

}
