/**
 * Base checked exception for game errors, with or without a message.
 */
public class GameException extends Exception {
	public GameException() {
		super();
	}
	public GameException(String message) {
		super(message);
	}
}
