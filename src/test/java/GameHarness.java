import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Starts GameMIDlet on MicroEmulator 2.0.4 in this JVM, as org.microemu.app.Headless does, and
 * steps it by hand: the test thread calls GameScreen.paint (one game step) and the key handlers.
 * The host's repaint requests are dropped, so the engine's own thread never paints.
 * MIDlet classes come from the system class loader (the test sees the same GameEngine and
 * GameLogic), record stores live in memory (fresh for each start), and the screen is 240x320.
 * The game's timers read the wall clock (splash 2 s, energy drain, 750 ms turns, exit 3 s): use
 * play(ms) for those. The pom's surefire argLine makes String.class resource reads work.
 */
public class GameHarness {
	public final GameMIDlet midlet;
	public final GameEngine engine;
	public final GameScreen screen;
	/**
	 * This off-screen graphics context matches the 240x320 screen and receives every paint.
	 */
	public final Graphics g = Image.createImage(240, 320).getGraphics();
	public int frame;

	/** Starts the MIDlet with the given app properties as name, value pairs (e.g. "C2M-LangList", "en-GB"). */
	public static GameHarness startGame(String... props) throws Exception {
		// forget the previous test's MIDlet, so that starting this one does not destroy (and save) it
		MIDletBridge.clear();
		File jad = File.createTempFile("game", ".jad");
		jad.deleteOnExit();
		FileWriter w = new FileWriter(jad);
		w.write("MIDlet-Name: Block Puzzle\nMIDlet-Vendor: Block Puzzle\nMIDlet-Version: 1.0.0\n"
				+ "MIDlet-1: Block Puzzle,,GameMIDlet\nMicroEdition-Profile: MIDP-2.0\nMicroEdition-Configuration: CLDC-1.1\n");
		// Properties come in name and value pairs, so an odd count overruns the array.
		for (int i = 0; i < props.length; i += 2) {
			w.write(props[i] + ": " + props[i + 1] + "\n");
		}
		w.close();
		Common emulator = new Common(new Context());
		List<String> args = new ArrayList<String>(Arrays.asList("--usesystemclassloader", "--rms", "memory",
				"--resizableDevice", "240", "320", "--propertiesjad", jad.getPath(), "GameMIDlet"));
		emulator.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
				J2SEDevice.class);
		emulator.initMIDlet(true);
		// Without a current MIDlet this passes null, and the constructor rejects it.
		return new GameHarness((GameMIDlet) MIDletBridge.getCurrentMIDlet());
	}

	private GameHarness(GameMIDlet midlet) {
		if (midlet == null) {
			throw new IllegalStateException("MicroEmulator did not start GameMIDlet");
		}
		this.midlet = midlet;
		// GameMIDlet's engine field is private, so it is read by reflection.
		this.engine = (GameEngine) get(midlet, "engine");
		this.screen = (GameScreen) get(engine, "screen");
	}

	public GameLogic logic() {
		return engine.logic;
	}

	/** Runs n game steps. */
	public void frames(int n) {
		for (int i = 0; i < n; i++) {
			screen.paint(g);
			frame++;
		}
	}

	/** Steps at the engine's pace (83 ms a frame) for ms of wall time, for the game's clock-driven waits. */
	public void play(long ms) throws InterruptedException {
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(83)) {
			frames(1);
		}
	}

	/** Presses and releases a key (one of the engine's key codes), one step each. */
	public void press(int keyCode) {
		// The key stays down for one step and up for the next, so the logic sees both the press
		// and the release.
		screen.keyPressed(keyCode);
		frames(1);
		screen.keyReleased(keyCode);
		frames(1);
	}

	/** Steps until the condition holds; fails after maxFrames steps. Returns the steps taken. */
	public int waitUntil(BooleanSupplier condition, int maxFrames) {
		for (int i = 0; i < maxFrames; i++) {
			// The condition is checked before each step. With maxFrames 0 it is checked once and
			// no step runs, which makes the call a plain assertion.
			if (condition.getAsBoolean()) {
				return i;
			}
			frames(1);
		}
		if (condition.getAsBoolean()) {
			return maxFrames;
		}
		throw new AssertionError("condition not met after " + maxFrames + " frames: " + describe());
	}

	/** The text id of the highlighted item (menuLayout's 1-based selection) in the open menu. */
	public int selectedText() {
		GameLogic l = logic();
		// menuTable[menuEntry + 7] gives the menu's first item, and each item takes 2 ints. For
		// example, selection 3 is 4 ints further on.
		return ((int[]) get(l, "menuItems"))[l.menuTable[l.menuEntry + 7] + 2 * (l.menuLayout.getSelection() - 1)];
	}

	/** Moves down the open menu to the item with this text id and presses fire on it. */
	public void choose(int textId) {
		// The search gives up after 12 downward presses and then fails with the game's state.
		for (int i = 0; i < 12 && selectedText() != textId; i++) {
			press(engine.keyDown);
		}
		if (selectedText() != textId) {
			throw new AssertionError("no item with text " + textId + ": " + describe());
		}
		press(engine.keyFire);
	}

	/** Presses fire through the splash until input reaches the logic. */
	public void skipSplash() {
		for (int i = 0; i < 100 && !engine.assetsReleased; i++) {
			press(engine.keyFire);
		}
		waitUntil(() -> engine.assetsReleased, 0);
	}

	/** Waits for the open menu or screen to finish its transition and take keys. */
	public void settle(int maxFrames) {
		waitUntil(() -> logic().transitionPhase == 0 && logic().requestedCode == logic().currentCode
				&& logic().requestedState == logic().state, maxFrames);
	}

	/** True when menu id is the current screen and its transition has ended. */
	public boolean at(int state, int menuId) {
		GameLogic l = logic();
		// Logic may still be null early in startup, and this check then reports false.
		return l != null && l.state == state && l.currentCode == menuId && l.transitionPhase == 0 && l.requestedCode == menuId;
	}

	public String describe() {
		GameLogic l = logic();
		return l == null ? "frame " + frame + ", no logic yet"
				: "frame " + frame + ": state " + l.state + ", currentCode " + l.currentCode + ", requestedCode " + l.requestedCode
						+ ", requestedState " + l.requestedState + ", transitionPhase " + l.transitionPhase + ", shownDialog "
						+ l.shownDialog + ", menuEntry " + l.menuEntry;
	}

	/** Ends the engine's thread. */
	public void stop() {
		engine.running = false;
	}

	/** Starts the demo with one language (no menu 160), answers the sound prompt and waits for main menu 100. */
	public static GameHarness toMainMenu(boolean sound, String... props) throws Exception {
		// Adding a single language to the properties skips the language menu.
		String[] all = Arrays.copyOf(props, props.length + 2);
		all[props.length] = "C2M-LangList";
		all[props.length + 1] = "en-GB";
		GameHarness game = startGame(all);
		game.skipSplash();
		game.waitUntil(() -> game.at(3, 99), 100);
		// Text 6 is the sound-on answer and text 7 the sound-off answer.
		game.choose(sound ? 6 : 7);
		game.waitUntil(() -> game.at(3, 100), 60);
		return game;
	}

	/** From the main menu, with a named profile and chapter 1 open, through Play and the map to level select 116. */
	public void toLevelSelect() {
		GameLogic l = logic();
		l.flags |= 0x40000;
		l.newProfile = false;
		// A result of 0 marks a level as open, which is what the arcade test checks after an
		// unlock.
		Arrays.fill(l.levelResults, 0, 4, 0);
		choose(21);
		waitUntil(() -> at(3, 101), 60);
		choose(32);
		waitUntil(() -> at(3, 115), 60);
		press(engine.keyFire);
		waitUntil(() -> at(3, 116), 60);
	}

	/** Reads a field by reflection (for private ones). */
	public static Object get(Object target, String name) {
		try {
			// Only fields declared on the target's own class are found, not inherited ones.
			Field f = target.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(target);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Headless's emulator context, except that repaint requests are dropped. */
	static class Context implements EmulatorContext {
		/**
		 * Dropping repaint requests means every paint comes from frames() on the test thread.
		 */
		private final DisplayComponent display = new NoUiDisplayComponent() {
			public void repaintRequest(int x, int y, int w, int h) {
			}
		};
		private final InputMethod input = new J2SEInputMethod();
		private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
		private final FontManager fonts = new J2SEFontManager();

		public DisplayComponent getDisplayComponent() {
			return display;
		}

		public InputMethod getDeviceInputMethod() {
			return input;
		}

		public DeviceDisplay getDeviceDisplay() {
			return deviceDisplay;
		}

		public FontManager getDeviceFontManager() {
			return fonts;
		}

		public InputStream getResourceAsStream(String name) {
			return GameMIDlet.class.getResourceAsStream(name);
		}

		public boolean platformRequest(String url) {
			return false;
		}
	}
}
