/*
 * Process-wide flags, plus a server index shared by every caller: swapServer and resetServer move
 * the index, and getServer reads it.
 */
package com.solnelin.pythonprogrammingcompiler;

import android.content.Context;

public class GlobalVar {
    public static boolean isTest = false;
    public static boolean retryConnection = true;
    public static boolean toUpgrade = false;

    private static int serverIndex = 0;

    // The compile servers are listed in R.array.servers, the main one first
    public static String getServer(Context context) {
        String[] servers = context.getResources().getStringArray(R.array.servers);
        // The modulo wraps the index. With two servers, indexes 0 and 2 give the first server and
        // index 1 gives the second.
        return servers[serverIndex % servers.length];
    }

    public static void swapServer() {
        serverIndex++;
    }

    public static void resetServer() {
        serverIndex = 0;
    }
}
