// Stand-in for the Cocos engine, which no registry serves: logs what the game script would get.
package com.cocos.lib;

import android.util.Log;

public class JsbBridge {
    public static void sendToScript(String arg0, String arg1) {
        Log.d("JsbBridge", arg0 + " " + arg1);
    }
}
