// Stand-in for the Facebook SDK's ServerProtocol: only the Graph API version text.
package com.facebook.internal;

public class ServerProtocol {
    public static String getDefaultAPIVersion() {
        return "v2.8";
    }
}
