/*
 * Base type for sources that produce the next imCommand for an imObject.
 */
package co.ellazo.junkyard;

abstract public class imInputProc {
    abstract public imCommand readCommand(imObject obj);
}
