/*
 * A java.util.Date subtype that adds no fields or methods.
 */
package co.ellazo.junkyard;

import java.util.Date;

public class TDateTime extends Date {

	private static final long serialVersionUID = 2231865975474321337L;

}
