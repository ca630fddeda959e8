// Stand-in for Parse's ParseACL: no access rules are kept.
package com.parse;

import android.util.Log;

public class ParseACL {
    public ParseACL() {
    }

    public static void setDefaultACL(ParseACL acl, boolean withAccessForCurrentUser) {
        Log.d("ParseACL", "setDefaultACL " + acl + " " + withAccessForCurrentUser);
    }
}
