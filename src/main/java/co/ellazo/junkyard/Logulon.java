/*
 * Console logger with five severity levels, where a lower number is more severe. A message prints
 * only when its level number is at most this instance's LEVEL. Each method builds one line from a
 * timestamp, a one-letter level, the caller tag and the message. Fatal, error and warning write to
 * standard error; info and debug write to standard output.
 */
package co.ellazo.junkyard;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Logulon {

    static public int FATAL   = 0;
    static public int ERROR   = 1;
    static public int WARNING = 2;
    static public int INFO    = 3;
    static public int DEBUG   = 4;

    /**
     * With the default INFO (3), debug (4) is suppressed and every other level prints; setting it
     * to FATAL keeps only fatal messages.
     */
    public int LEVEL = INFO;

    public String getCaller() {
        // frame 3 is the method that called the logging method
        StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
        String[] parts = (stackTraceElements[3].getClassName()+"::"+stackTraceElements[3].getMethodName()).split("[.]");
        return parts[parts.length-1];
    }

    public String getNow() {
        DateFormat dateFormat = new SimpleDateFormat("[yyyy/MM/dd HH:mm:ss]");
        Date date = new Date();
        return dateFormat.format(date);
    }

    public void warning(String msg) {
        if(WARNING <= LEVEL) {
            String method = getCaller();
            String when   = getNow();
            String level  = "W";

            // Produces lines shaped like [timestamp]  [W]  [Foo::bar] : msg, with two spaces
            // between the first three fields.
            System.err.println(when+"  ["+level+"]  ["+method+"] : "+msg);
        }
    }

    public void error(String msg) {
        if(ERROR <= LEVEL) {
            String method = getCaller();
            String when   = getNow();
            String level  = "E";

            System.err.println(when+"  ["+level+"]  ["+method+"] : "+msg);
        }
    }

    public void debug(String msg) {
        if(DEBUG <= LEVEL) {
            String method = getCaller();
            String when   = getNow();
            String level  = "D";

            System.out.println(when+"  ["+level+"]  ["+method+"] : "+msg);
        }
    }

    public void info(String msg) {
        if(INFO <= LEVEL) {
            String method = getCaller();
            String when   = getNow();
            String level  = "I";

            System.out.println(when+"  ["+level+"]  ["+method+"] : "+msg);
        }
    }

    public void fatal(String msg) {
        if(FATAL <= LEVEL) {
            String method = getCaller();
            String when   = getNow();
            String level  = "F";

            System.err.println(when+"  ["+level+"]  ["+method+"] : "+msg);
        }
    }
}
