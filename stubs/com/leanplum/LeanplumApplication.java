// Stand-in for Leanplum's LeanplumApplication: a plain Application.
package com.leanplum;

import android.app.Application;

public class LeanplumApplication extends Application {
}
