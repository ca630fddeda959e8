package com.lorvorix.ext;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

/**
 * This class demonstrates the minimal client implementation of the
 * DownloaderService from the Downloader library.
 */
public class OBBDownloaderService extends DownloaderService {
  /**
   * This public key comes from your Android Market publisher account, and it
   * used by the LVL to validate responses from Market on your behalf.
   */
  public static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";


  // You should also modify this salt
  public static final byte[] SALT = new byte[] {
     0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
  };

  @Override
  public String getPublicKey() {
    return BASE64_PUBLIC_KEY;
  }

  @Override
  public byte[] getSALT() {
    return SALT;
  }

  @Override
  public String getAlarmReceiverClassName() {
    // The downloader uses this name to locate the alarm receiver. Taking it from the class keeps
    // it correct if the class is renamed.
    return OBBAlarmReceiver.class.getName();
  }
}
