/*
 * Only string constants, with no behaviour; ROOT_ASSETS marks where the APK path ends and the
 * asset name begins in such a URL.
 */
package qualetec.universalmediaplayer.core;

public class Constants {
    /**
     * Unity gives a StreamingAssets file on Android as "jar:file://<apk path>!/assets/<name>".
     */
    public static final String ROOT_PACKAGE = "jar:file://";
    public static final String ROOT_ASSETS = "!/assets/";
}
