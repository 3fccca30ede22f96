package unnamed;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

/**
 * Test MIDlet: starts the game as a passed splash leaves it (debugEnabled 1, string table of
 * empty strings, which its checks reject), then runs the job named by the JOB environment
 * variable from Jobs (or Rules, as Rules.name) and prints "@@PASS" or "@@FAIL reason", then "@@END".
 */
public class Driver extends iApp implements Runnable {

	public void startApp() {
		try {
			if (startCount++ > 0) {
				showGame();
				return;
			}
			Field debug = GameCanvas.class.getDeclaredField("debugEnabled");
			debug.setAccessible(true);
			debug.setInt(null, 1);
			Field table = GameCanvas.class.getDeclaredField("stringTable");
			table.setAccessible(true);
			String[] strings = (String[]) table.get(null);
			for (int i = 0; i < strings.length; i++) {
				strings[i] = "";
			}
			// Menus are drawn without their frame while the checks reject the table; buildLayer
			// would have loaded this image.
			MenuList.tileImage = Image.createImage("/logo/manu.l");
			init();
			showGame();
			new Thread(this).start();
		} catch (Throwable e) {
			report(e);
		}
	}

	public void run() {
		try {
			String job = System.getenv("JOB");
			Class jobs = job.startsWith("Rules.") ? Rules.class : Jobs.class;
			jobs.getMethod(job.substring(job.indexOf('.') + 1), new Class[0]).invoke(null, new Object[0]);
			System.out.println("@@PASS");
		} catch (java.lang.reflect.InvocationTargetException e) {
			report(e.getTargetException());
		} catch (Throwable e) {
			report(e);
		}
		System.out.println("@@END");
	}

	static void report(Throwable e) {
		System.out.println("@@FAIL " + e);
		e.printStackTrace();
	}
}
