// Stand-in for the Cocos engine, which no registry serves: logs what the game script would get.
package com.cocos.lib;

import android.util.Log;

public class JsbBridge {
    public static void sendToScript(String event, String data) {
        // The event, one space, then the data; the tests match this exact text.
        Log.d("JsbBridge", event + " " + data);
    }
}
