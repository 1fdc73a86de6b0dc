/*
 * Checked exception with no message or fields; callers recognise it only by its type.
 */
package co.torrafen.fiskal;

public class FiskalConnectionException extends Exception {
	private static final long serialVersionUID = -3703763918085412898L;
}
