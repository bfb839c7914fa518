package com.drarinix.android.success;

/**
 * SngineConfig - Where the Sngine server is and the key its API expects
 */
public class SngineConfig {
    // Base URL of the site, ending in "/". Not final, so a run or test can point it elsewhere.
    public static String Sngine_URL = "http://localhost:8080/";

    // Server key used when the caller hands none to saveUserCredentials
    public static String Sngine_SERVER_KEY = "sngine-server-key";
}
