package com.lorvorix.ext;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The screen OBBManager opens when the expansion files are missing: it starts the download service.
 */
public class OBBDownloaderActivity extends Activity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    startService(new Intent(this, OBBDownloaderService.class));
  }
}
