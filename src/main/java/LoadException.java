/**
 * Thrown, with no message, when a localized table resource is missing.
 */
public final class LoadException extends GameException {

}
