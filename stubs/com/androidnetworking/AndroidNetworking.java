// Stand-in for Fast Android Networking, which no reachable registry serves; only the members the app calls.
package com.androidnetworking;

import com.androidnetworking.common.ANRequest;

public class AndroidNetworking {
    public static ANRequest post(String url) {
        return new ANRequest(url);
    }
}
