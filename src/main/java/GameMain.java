import javax.microedition.midlet.MIDlet;

public class GameMain extends MIDlet {
	// ExtendTorpedoMidlet takes it as its origin while the advert is still on screen
	GameCanvas canvas;
	private static String locale;
	static GameMain instance;

	static String getLocale() {
		// Needs instance set by the constructor; an absent property stays null and is read again
		// next call.
		if (locale == null)
			locale = instance.getAppProperty("locale");
		return locale;
	}
	
	public GameMain() {
		instance = this;
	}

	public void destroyApp(boolean arg) {
		notifyDestroyed();
	}

	public void pauseApp() {
		canvas.hideNotify();
	}

	public void startApp() {
		if (canvas == null)
			canvas = new GameCanvas();
		canvas.showNotify();
	}
}
