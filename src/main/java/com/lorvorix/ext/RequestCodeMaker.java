/*
 * Hands out activity request codes for each caller type and checks which type a returned code
 * belongs to. Purchase codes are drawn at random from 10000 to 19999, while the game-helper type
 * always uses 9001, which lies outside that range.
 */
package com.lorvorix.ext;

import com.lorvorix.rts.BattleAlert;

public class RequestCodeMaker {
  public static final int APP_TYPE_GOOGLE_PURCHASE = 1000 * 10;
  public static final int APP_TYPE_GOOGLE_GAME_HELPER = 9001;
  private static final int APP_TYPE_QUEST_CODE_RANGE = 1000 * 10;
  
  public static int makeRandomRequestCode(int appType) {
    int appTypeRequestCode = 0;

    switch (appType) {
      case APP_TYPE_GOOGLE_PURCHASE:
          // For example, nextInt returning 42 gives 10042.
          appTypeRequestCode = appType + BattleAlert.RANDOM.nextInt(APP_TYPE_QUEST_CODE_RANGE);
          break;
      case APP_TYPE_GOOGLE_GAME_HELPER:
          appTypeRequestCode = APP_TYPE_GOOGLE_GAME_HELPER;
          break;
    }

    // Unknown types return 0.
    return appTypeRequestCode;
  }

  public static boolean isRequestCodeInType(int appType, int requestCode) {
    boolean isRequestCodeInType = false;

    switch (appType) {
      case APP_TYPE_GOOGLE_PURCHASE:
        // The range is 10000 inclusive to 20000 exclusive.
        if (requestCode >= appType && requestCode < appType + APP_TYPE_QUEST_CODE_RANGE) {
          isRequestCodeInType = true;
          break;
        }

        isRequestCodeInType = false;
        break;

      case APP_TYPE_GOOGLE_GAME_HELPER:
        isRequestCodeInType = requestCode == APP_TYPE_GOOGLE_GAME_HELPER;
        break;
    }
    // Unknown types return false.
    return isRequestCodeInType;
  }
}
