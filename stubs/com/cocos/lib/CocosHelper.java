// Stand-in for the Cocos engine, which no registry serves. No game thread here: the task runs at once.
package com.cocos.lib;

public class CocosHelper {
    public static void runOnGameThread(Runnable runnable) {
        runnable.run();
    }
}
