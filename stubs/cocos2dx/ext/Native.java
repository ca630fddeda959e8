// Stand-in for the game engine's JNI entry points: declarations only, no native library is loaded.
package cocos2dx.ext;

/**
 * Without a shadow, any call throws UnsatisfiedLinkError.
 */
public class Native {
    public static native void postNotification(String name, String value);
    public static native void nativeLoginByNotifyMsg();
    public static native void nativeSetABTestValue(String key, String value);
}
