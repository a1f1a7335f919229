package co.ellazo.junkyardtriggers;

/**
 * The dogs share one rule chain; they differ only by their config.
 */
public class TriggerForMax extends TriggerForRufus {
}
