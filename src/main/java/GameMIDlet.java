import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the host loads: it hands itself to the one GameEngine and passes the host's start,
 * pause and destroy calls on to it.
 */
public final class GameMIDlet extends MIDlet {
	/**
	 * The engine is created with the MIDlet, so every start, pause and destroy call reaches this
	 * one engine.
	 */
	private final GameEngine engine = new GameEngine(this);

	protected void startApp() {
		engine.start();
	}

	protected void pauseApp() {
		engine.pause();
	}

	protected void destroyApp(boolean unconditional) {
		engine.quit();
	}
}
