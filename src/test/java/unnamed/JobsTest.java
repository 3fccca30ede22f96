/*
 * Each test names one job for GameTest.run, which starts the emulator in a child JVM, hands the
 * job over through JOB and returns the child's output once it contains "@@PASS". The download
 * tests first launch a resource server as a separate process, read the port it prints and pass the
 * resulting address as SERVER_URL, killing the server afterwards.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.junit.Test;

/** One test a job of the game, each run in the emulator by GameTest. */
public class JobsTest extends GameTest {

	@Test
	public void startScreens() throws Exception {
		run("startScreens", null);
	}

	@Test
	public void mainMenuPagesAndSound() throws Exception {
		run("mainMenu", null);
	}

	@Test
	public void exitFromTheMainMenu() throws Exception {
		// run returns the child's whole output, so this also checks that the emulator printed
		// "notifyDestroyed" while the game exited.
		assertTrue(run("exitGame", null).contains("notifyDestroyed"));
	}

	@Test
	public void newGameShowsTheMap() throws Exception {
		run("startNewGame", null);
	}

	@Test
	public void walking() throws Exception {
		run("walking", null);
	}

	@Test
	public void talking() throws Exception {
		run("talking", null);
	}

	@Test
	public void statusScreenAndSms() throws Exception {
		run("statusScreen", null);
	}

	@Test
	public void items() throws Exception {
		run("items", null);
	}

	@Test
	public void equipment() throws Exception {
		run("equipment", null);
	}

	@Test
	public void skills() throws Exception {
		run("skills", null);
	}

	@Test
	public void itemShop() throws Exception {
		run("itemShop", null);
	}

	@Test
	public void equipmentShop() throws Exception {
		run("equipmentShop", null);
	}

	@Test
	public void battle() throws Exception {
		run("battle", null);
	}

	@Test
	public void escape() throws Exception {
		run("escape", null);
	}

	@Test
	public void lostBattle() throws Exception {
		run("lostBattle", null);
	}

	@Test
	public void scriptEngine() throws Exception {
		run("scriptEngine", null);
	}

	@Test
	public void saveAndLoad() throws Exception {
		run("saveAndLoad", null);
	}

	@Test
	public void pause() throws Exception {
		run("pause", null);
	}

	@Test
	public void downloadMissingMap() throws Exception {
		Process server = startServer("target/server");
		try {
			run("download", serverUrl(server));
		} finally {
			// Runs even when run's assertion throws, so a failed test leaves no server process
			// behind.
			server.destroyForcibly();
		}
	}

	@Test
	public void downloadOfAMissingPackFails() throws Exception {
		Process server = startServer("src/main/packs");
		try {
			// The same failing-download job as the stopped-server test, here against a server that
			// serves this other folder.
			run("downloadFails", serverUrl(server));
		} finally {
			server.destroyForcibly();
		}
	}

	@Test
	public void downloadWithTheServerStoppedFails() throws Exception {
		Process server = startServer("target/server");
		String url = serverUrl(server);
		// The server is killed and waited for before the job starts, so the address points at a
		// closed port and the download must fail.
		server.destroyForcibly();
		server.waitFor();
		run("downloadFails", url);
	}

	@Test
	public void scriptRules() throws Exception {
		// The "Rules." prefix makes Driver look the method up in Rules rather than Jobs.
		run("Rules.scriptRules", null);
	}

	@Test
	public void dataRules() throws Exception {
		run("Rules.dataRules", null);
	}

	@Test
	public void gameRules() throws Exception {
		run("Rules.gameRules", null);
	}

	@Test
	public void menuRules() throws Exception {
		run("Rules.menuRules", null);
	}

	/** Starts the resource-server stand-in on a free port of 127.0.0.1. */
	static Process startServer(String folder) throws Exception {
		// Port "0" lets the system pick a free port; merged error output keeps serverUrl's first
		// line readable.
		return new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ResourceServer.java", folder,
				"0").redirectErrorStream(true).start();
	}

	/** The game's server address for a started stand-in, read from the port it prints. */
	static String serverUrl(Process server) throws Exception {
		String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
		assertTrue("server: " + line, line != null && line.startsWith("listening on "));
		return "http://127.0.0.1:" + line.substring("listening on ".length()).trim() + "/jhxq/RC?";
	}
}
