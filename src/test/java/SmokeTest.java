import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import org.junit.After;
import org.junit.Test;

public class SmokeTest {
	private GameHarness game;

	@After
	public void stop() {
		if (game != null) {
			game.stop();
		}
	}

	@Test
	public void firstRunGoesThroughLanguageAndSoundToMainMenu() throws Exception {
		game = GameHarness.startGame("C2M-LangList", "en-GB,fr-FR");
		assertNotNull("level data unreachable (see the surefire argLine)", GameEngine.loadResourceBytes("/arcade.bin"));
		assertEquals(240, game.engine.screenWidth);
		game.skipSplash();
		game.waitUntil(() -> game.at(3, 160), 60);
		assertEquals(11, game.selectedText()); // en-GB first
		game.choose(12); // fr-FR
		game.waitUntil(() -> game.at(3, 99), 60);
		assertEquals(1, game.logic().level);
		assertEquals(6, game.selectedText()); // sound: yes
		game.choose(7); // no
		game.waitUntil(() -> game.at(3, 100), 60);
		assertFalse(game.logic().flagActive);
		assertEquals(21, game.selectedText()); // Play
	}
}
