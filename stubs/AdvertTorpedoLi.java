/*
 * Stand-in for the built-in advert SDK's canvas. The advert service is not rebuilt: this canvas
 * shows a blank start screen and hands over to the game as ExtendTorpedoMidlet expects.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public class AdvertTorpedoLi extends Canvas implements Runnable {
	private static AdvertTorpedoLi instance;
	private final ExtendTorpedoMidlet midlet;
	private boolean startScreen = true;
	private int handOverStep;

	private AdvertTorpedoLi(ExtendTorpedoMidlet midlet) {
		this.midlet = midlet;
	}

	public static AdvertTorpedoLi Instance(ExtendTorpedoMidlet midlet) {
		if (instance == null || instance.midlet != midlet)
			instance = new AdvertTorpedoLi(midlet);
		return instance;
	}

	public boolean isStartScreen() {
		return startScreen;
	}

	protected void showNotify() {
		// showNotify comes before the display makes this canvas current: the hand-over runs on
		// the event thread right after that
		if (startScreen)
			Display.getDisplay(midlet).callSerially(this);
	}

	public void run() {
		Display display = Display.getDisplay(midlet);
		if (startScreen) {
			startScreen = false;
			midlet.startOriginApp();
			display.callSerially(this);
		} else if (++handOverStep == 1) {
			// Setting the shown game canvas again queues its hideNotify behind this event
			display.callSerially(this);
		} else {
			midlet.startApp();
		}
	}

	protected void keyPressed(int keyCode) {
		if (keyCode == -7)
			midlet.destroyOriginApp();
	}

	protected void paint(Graphics g) {
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, getWidth(), getHeight());
	}
}
