package co.ellazo.junkyardtriggers;

/**
 * The moving critters share one rule chain; they differ only by their config.
 */
public class TriggerForSnake extends TriggerForBird {
}
