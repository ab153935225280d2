/*
 * Stand-in for the Miveto ad SDK's ASVEnvironment (the ad server of an environment), which is not in this tree and can't be had: an ad SDK,
 * so it only lets the code that calls it run. No ad server is contacted.
 */
package com.miveto.sdk.utils;

public class ASVEnvironment {

    /** There is no ad server for any environment. */
    public static String takeAction(String environment) {
        return "";
    }
}
