package unnamed;

import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs one job of Jobs in MicroEmulator's Headless host, in a child JVM with empty record
 * stores, and asserts that it passed. Only the emulator's jars are on the child's class path, so
 * the game's classes are loaded by the emulator's MIDlet class loader.
 */
public abstract class GameTest {

	static String run(String job, String serverUrl) throws Exception {
		StringBuilder cp = new StringBuilder();
		for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
			if (entry.contains("microemu") || entry.contains("asm")) {
				cp.append(entry).append(File.pathSeparator);
			}
		}
		List<String> cmd = new ArrayList<String>();
		cmd.add(System.getProperty("java.home") + "/bin/java");
		cmd.add("-Djava.awt.headless=true");
		cmd.add("-cp");
		cmd.add(cp.toString());
		cmd.add("org.microemu.app.Headless");
		for (String a : new String[] { "--rms", "memory", "--resizableDevice", "240", "320", "--appclasspath",
				"target/classes" + File.pathSeparator + "target/test-classes", "unnamed.Driver" }) {
			cmd.add(a);
		}
		ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
		pb.environment().put("JOB", job);
		if (serverUrl != null) {
			pb.environment().put("SERVER_URL", serverUrl);
		}
		Process p = pb.start();
		StringBuilder out = new StringBuilder();
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream(), "UTF-8"));
			String line;
			while ((line = in.readLine()) != null) {
				out.append(line).append('\n');
				if (line.startsWith("@@END")) {
					break;
				}
			}
		} finally {
			p.destroyForcibly();
			p.waitFor(10, TimeUnit.SECONDS);
		}
		String text = out.toString();
		assertTrue(job + " did not pass:\n" + text, text.contains("@@PASS"));
		return text;
	}
}
