/*
 * Static logging helpers that forward to the libGDX application logger: d goes to debug, i to log,
 * e to error, and f logs an error and then asks the application to exit. Each level has overloads
 * that take an explicit tag and overloads that build the tag from the caller's class and method.
 */
package co.ellazo.junkyard;

import com.badlogic.gdx.Gdx;

public class L {

    public static void d(String tag, String message) {
        Gdx.app.debug(tag, message);
    }

    public static void d(String tag, String message, Throwable ex) {
        Gdx.app.debug(tag, message, ex);
    }

    public static void e(String tag, String message) {
        Gdx.app.error(tag, message);
    }

    public static void e(String tag, String message, Throwable ex ) {
        Gdx.app.error(tag, message, ex);
    }

    public static void f(String tag, String message, Throwable ex) {
        Gdx.app.error(tag, message, ex);
        Gdx.app.exit();
    }

    public static void f(String tag, String message) {
        Gdx.app.error(tag, message);
        Gdx.app.exit();
    }

    public static void i(String tag, String message) {
        Gdx.app.log(tag, message);
    }

    public static void i(String tag, String message, Throwable ex) {
        Gdx.app.log(tag, message, ex);
    }

    // versions that use the calling class and method as tag

    public static void d(String message) {
        Gdx.app.debug(getCaller(), message);
    }

    public static void i(String message) {
        Gdx.app.log(getCaller(), message);
    }

    public static void e(String message) {
        Gdx.app.error(getCaller(), message);
    }

    public static void f(String message) {
        Gdx.app.error(getCaller(), message);
        Gdx.app.exit();
    }

    /**
     * This gives the right tag only when called directly from a one-argument logging method;
     * called from anywhere else, it names the wrong frame. Splitting on dots and keeping the last
     * piece turns co.ellazo.junkyard.Foo::bar into Foo::bar.
     */
    public static String getCaller() {
        // frame 3 is the method that called the logging method
        StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
        String[] parts = (stackTraceElements[3].getClassName()+"::"+stackTraceElements[3].getMethodName()).split("[.]");
        return parts[parts.length-1];
    }
}
