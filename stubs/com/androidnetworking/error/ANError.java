// Stand-in for Fast Android Networking's error, which no reachable registry serves.
package com.androidnetworking.error;

public class ANError extends Exception {
    public ANError(String message) {
        super(message);
    }
}
