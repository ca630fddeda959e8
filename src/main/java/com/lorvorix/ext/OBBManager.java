package com.lorvorix.ext;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.vending.expansion.downloader.Helpers;

import org.cocos2dx.lib.Cocos2dxHelper;

public class OBBManager {
  /**
   * While false, expansionFilesDelivered always returns true, so the download screen is never
   * launched.
   */
  private static boolean OOBEnabled = false;
  private static final String TAG = "OBBManager";
  /**
   * getMainOBBPath reads only index 0, so the main file must stay first. The size is the expected
   * byte count passed to doesFileExist.
   */
  public static XAPKFile[] OBBInfos = {new XAPKFile(true, 123, 33217729L)};

  public static class XAPKFile {
    public final boolean mIsMain;
    public final int mFileVersion;
    public final long mFileSize;

    XAPKFile(boolean isMain, int fileVersion, long fileSize) {
      mIsMain = isMain;
      mFileVersion = fileVersion;
      mFileSize = fileSize;
    }
  }


  /**
   * Go through each of the APK Expansion files defined in the structure above
   * and determine if the files are present and match the required size.
   *
   * @return true if they are present, or if OBB checking is disabled.
   */
  public static boolean expansionFilesDelivered(Context context) {
    // will be true if all OBB files exist (if OOB is enabled)
    if(OOBEnabled){
      // A single missing or mismatched file fails the whole check.
      for (XAPKFile xf : OBBInfos){
        String fileName = Helpers.getExpansionAPKFileName(context, xf.mIsMain, xf.mFileVersion);
        if (!Helpers.doesFileExist(context, fileName, xf.mFileSize, false))
          return false;
        }
      }
    
    return true;
  }
  
  private static String getMainOBBPath(Context context) {
    String fileName = Helpers.getExpansionAPKFileName(context, OBBInfos[0].mIsMain, OBBInfos[0].mFileVersion);
    String filePath = Helpers.generateSaveFileName(context, fileName);
    return filePath;
  }
  
  
  public static boolean needDownloadOBB(Activity context) {
    boolean success = expansionFilesDelivered(context);
    boolean needDownload = false;

    Log.d(TAG, "needDownloadOBB?" + !success);
    
    // On a miss, the current activity is finished and true is returned. On success, the expansion
    // path is handed to native code instead.
    if (!success){
      // launch download screen
      Intent intentToLaunch = new Intent(context, OBBDownloaderActivity.class);
      intentToLaunch.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
          | Intent.FLAG_ACTIVITY_NEW_TASK);
      context.startActivity(intentToLaunch);
      context.finish();
      
      needDownload = true;
      
    } else {
      // set path for native code
      Cocos2dxHelper.setExpansionPath(getMainOBBPath(context));
    }

    return needDownload;
  }
}
