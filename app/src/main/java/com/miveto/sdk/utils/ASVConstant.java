/*
 * Shared constants: environment hosts, pieces used to build ad request URLs, client name and
 * version sent with each request, user-facing status messages, ad format names, and event-type
 * codes for display and video ads. Interface fields are implicitly public static final, so
 * implementing classes such as ASVAdManager use them without qualification.
 */
package com.miveto.sdk.utils;

/**
 * ASVConstant
 * <p>
 * Usage:<br>
 * ASVConstant.SEMICOLON;
 * </p>
 * <p>
 * It holds information of all contant values that java class is using. It also
 * holds state response values.
 * </p>
 */
public interface ASVConstant {

    // Environment
    final String DEVURL = "api-dev.adsdk.example:8090";

    /**
     * Used by ASVAdManager whenever the request JSON has no "env" value.
     */
    final String PRODURL = "activity.adsdk.example";

    final String STGURL = "activitystg.adsdk.example";

    final String QAURL = "activityqa.adsdk.example";

    final String LOADINGVIDEOTEXT = "Loading Video ...";

    final String ERRORVIDEOTEXT = "There was a problem loading the video";

    final String GET = "GET";

    final String SEMICOLON = ";";

    final String COMMA = ",";

    /**
     * Both extensions end in '?', and ASVAdManager appends "&act=" directly after them.
     * ASVUtils.jsToggle chooses between the two.
     */
    final String EXTENSIONJS = ".mobjs?";

    final String EXTENSION = ".mob?";

    final String SLASH = "/";

    final String SPACE = " ";

    final String HTTP = "http://";

    /**
     * Sent as the "version" request parameter, with CLIENT as "client".
     */
    final String VERSION = "1.6";

    final String NEWLINECHAR = "\n";

    final String PERCENT = "%";

    final String HASH = "#";

    final String CLIENT = "androidsdk";

    final String QUOTE = "'";

    /**
     * Holds the regex-escaped form, so it matches a literal '?' when passed to regex methods such
     * as split or replaceAll.
     */
    final String QUESTION = "\\?";

    final String EMPTY_STRING = "";

    // states for listener Error
    final String errorLoadingMessage = "Error Loading Advertisement...";

    final String loadingMessage = "Loading Advertisement...";

    // States for Listeners success
    final String resultCodeResponse = "Oops! Server Timeout or Response is empty";

    final String resultCodeNOTONLINE = "Your device is not online.";

    final String resultCodeSERVERNOTREACHABLE = "Something is wrong with the server";

    final String resultCodeDISPLAY = "Going to get Display Ads";

    final String resultCodeNOADs = "Sorry! No Ads";

    final String resultCodeWORKING = "Working to get Ads.";

    /**
     * All three of these flags hold the same value, true.
     */
    final boolean resultCodeOPENED = true;

    final boolean resultCodeCLOSED = true;

    final boolean resultCodeClicked = true;

    final String resultCodeVIDEO = "Going to get Video Ads";

    /**
     * Compared against the response's "adFormat" field to choose the video or display activity.
     */
    final String VIDEO = "video";

    final String DISPLAY = "display";

    // Event Type list for Display Ad
    final String NOAD = "2";

    final String OPENAD = "6";

    final String CLOSEAD = "14";

    final String CLICKEDAD = "7";

    final String USER_TAPS_INLINE_VIDEO_MAXBUTTON = "26";

    final String USER_TAPS_INLINE_VIDEO_PLAYER = "27";

    final String USER_TAPS_FULLSCREEN_VIDEO_PLAYER = "28";

    // Event Type List for Video Ad
    final String SKIPAD = "31";

    final String VIDEO_START = "17";

    final String VIDEO_QUARTILE_1 = "18";

    final String VIDEO_MIDPOINT = "19";

    final String VIDEO_QUARTILE_3 = "20";

    final String VIDEO_COMPLETE = "21";

    final String USER_TAPS_INLINE_VIDEO_ADFRAME = "32";

    final String USER_TAPS_CALENDAR_LINK = "33";

    final String USER_TAPS_PHOTO_LINK = "34";

}
