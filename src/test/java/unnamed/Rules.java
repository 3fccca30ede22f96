package unnamed;

import java.io.BufferedReader;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.microedition.lcdui.Image;

/**
 * Checks of the rules the jobs rest on, run in the emulator like Jobs (JOB=Rules.name): script
 * fields and conditions, the packs, unit configs, text wrapping, and the game's numbers.
 */
public class Rules extends Jobs {

	public static void scriptRules() {
		newGame();
		GameCanvas g = game();
		// fields: the command character is not a field; one past the last is empty, then none
		check("b".equals(g.getField("1a,b", 2)) && "".equals(g.getField("1a,b", 3)) && g.getField("1a,b", 4) == null
				&& g.getField("1 ", 1) == null,
				"getField");
		check(g.getInt("5x,7", 1) == 0 && g.getInt("5x,7", 2) == 7, "getInt: non-numbers are 0");
		check(g.getBoolean("dTRUE", 1) && !g.getBoolean("dyes", 1) && !g.getBoolean("d", 1), "getBoolean");
		check(GameCanvas.getToken("a,b,c", 0, ",") == null && "c".equals(GameCanvas.getToken("a,b,c", 3, ",")),
				"getToken bounds");
		// conditions: the first operator found, in the order < = > !
		script("7v,3");
		check(g.evalCondition("v<4") && !g.evalCondition("v<3") && g.evalCondition("v=3") && g.evalCondition("v>2")
				&& g.evalCondition("v!2") && !g.evalCondition("v!3") && !g.evalCondition("v"), "evalCondition");
		// '7' keeps an existing variable; '8' on a missing one does nothing
		script("7v,9");
		script("8nothing,5");
		check(value("v") == 3 && g.indexOfEntry("nothing") == -1, "declare and assign");
		check(g.parseDirection("l") == 2 && g.parseDirection("u") == 3 && g.parseDirection("x") == 1
				&& g.opposite(2) == 4 && g.opposite(9) == 1, "directions");
	}

	public static void dataRules() throws Exception {
		waitState(-100);
		ResourcePack pack = GameCanvas.imageArchive;
		// a lookup name's first character is skipped
		check(pack.indexOf("/start.s") >= 0 && pack.indexOf("xstart.s") >= 0 && pack.indexOf("start.s") < 0,
				"lookup skips the first character");
		check(pack.getImage("/add.i") != null && pack.getImage("/none.i") == null, "images by name");
		check(pack.getString("/start.s").startsWith("X"), "text entries lose their extra first character");
		check(pack.getString("/none.s") == null, "a missing text is null");
		// a stream that gives a few bytes a read still loads the whole pack
		ResourcePack slow = new ResourcePack();
		slow.load(new FilterInputStream(ResourcePack.openStream("/co.tg")) {
			public int read(byte[] b, int off, int len) throws IOException {
				return super.read(b, off, Math.min(len, 100));
			}
		});
		check(slow.getImage("/add.i") != null && pack.getString("/start.s").equals(slow.getString("/start.s")),
				"a pack read in pieces");
		check(GameCanvas.readInt(new byte[] { 0, 1, (byte) 0x86, (byte) 0xA0 }) == 100000, "readInt");
		// a missing resource falls back to the .tg of the same name, then to RMS, else null
		check(ResourcePack.openStream("/m1.png") != null && ResourcePack.openStream("/none.tg") == null, "openStream");
		check("abtg".equals(ResourcePack.stripPath("/a/b.tg")), "stripPath");
		// unit configs: keys found by indexOf, values up to the line end
		String config = "HE=24\rE=5\rNM=Wolf\rHP=\rTP=no\rIA=FALSE\rLV=7";
		check(FighterSprite.lookupInt(config, "E", 0) == 5 && FighterSprite.lookupInt(config, "HP", 7) == 7
				&& FighterSprite.lookupInt(config, "XP", 8) == 8 && FighterSprite.lookupInt(config, "LV", 1) == 7,
				"lookupInt");
		check(FighterSprite.lookupBool(config, "TP", false) && !FighterSprite.lookupBool(config, "IA", true)
				&& "Wolf".equals(FighterSprite.lookupString(config, "NM", "")), "lookupBool and lookupString");
		// text wrapping: a newline ends a line and is dropped
		String[] lines = GameCanvas.wrapText("ab\ncd", 200);
		check(lines.length == 2 && "ab".equals(lines[0]) && "cd".equals(lines[1]), "wrapText newline");
		check(GameCanvas.wrapText("一二三四五六七八九十", GameCanvas.textFont.stringWidth("一二三")).length > 1,
				"wrapText width");
		final byte[] utf8 = "x长".getBytes("UTF-8");
		check("长".equals(GameCanvas.decodeUtf8(utf8, 0, 4)), "decodeUtf8");
		final String[] cut = new String[1];
		Thread decoding = new Thread() {
			public void run() {
				cut[0] = GameCanvas.decodeUtf8(new byte[] { utf8[0], utf8[1], utf8[2] }, 0, 3);
			}
		};
		decoding.start();
		decoding.join(2000);
		check("".equals(cut[0]), "a character cut off at the end ends the text");
		// a download without a length is read to its end
		final byte[] body = new byte[3000];
		body[2999] = 7;
		final ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		new Thread() {
			public void run() {
				try {
					Socket client = server.accept();
					BufferedReader request = new BufferedReader(new InputStreamReader(client.getInputStream()));
					while (request.readLine().length() > 0) {
					}
					OutputStream out = client.getOutputStream();
					out.write("HTTP/1.1 200 OK\r\nConnection: close\r\n\r\n".getBytes());
					out.write(body);
					client.close();
				} catch (IOException e) {
				}
			}
		}.start();
		Downloader download = new Downloader();
		download.download("http://127.0.0.1:" + server.getLocalPort() + "/m2.tg");
		server.close();
		check(download.data.length == 3000 && download.data[2999] == 7, "download without a length");
		Image[] frames = GameCanvas.splitFrames(Image.createImage(48, 24), 0, 24, 24);
		check(frames.length == 2 && frames[1].getWidth() == 24, "splitFrames");
	}

	public static void gameRules() {
		newGame();
		GameCanvas g = game();
		FighterSprite p = player();
		// experience needed: (level + 1)^2 * 10
		check(g.getExpForLevel() == 40, "first level needs 40");
		// items restore by a flat amount or a share of the maximum, capped at it
		p.maxHp = 200;
		p.hp = 10;
		g.useItem(3);
		check(p.hp == 110, "herb 3 restores half the hp: " + p.hp);
		g.useItem(5);
		check(p.hp == 200, "capped at the maximum");
		// skills are kept once each, in order
		g.addSkill((byte) 3, false);
		g.addSkill((byte) 1, false);
		g.addSkill((byte) 3, false);
		check(g.skillCount == 3 && GameCanvas.skillIds[1] == 1 && GameCanvas.skillIds[2] == 3, "skills sorted, no repeats");
		// the bag holds 30 items
		while (GameCanvas.itemList.size() < 30) {
			g.addItem(0, false);
		}
		g.addItem(1, false);
		check(GameCanvas.itemList.size() == 30, "full bag refuses");
		int gold = p.money;
		g.onEvent(g.battleShopMenu, 0, 0);
		check(p.money == gold && GameCanvas.itemList.size() == 30, "the battle shop takes no money for a full bag");
		g.addItem(1, true);
		check(!GameCanvas.dialogLines2[0].startsWith("得到"), "no item, no notice: " + GameCanvas.dialogLines2[0]);
		// prices of items and equipment
		check(g.getPrice(0) == 50 && g.getPrice(15) == 2500, "item prices");
		// a unit placed on a loaded game's player, with the wall below and a unit above, moves aside
		script("<npc,u,5,17");
		g.recordFound = true;
		g.savedPosX = 5 * 24;
		g.savedPosY = 18 * 24;
		g.addUnit("/foe.r", 3, 5, 18);
		g.recordFound = false;
		FighterSprite placed = (FighterSprite) GameCanvas.units.lastElement();
		check(placed.posX == 6 * 24 && placed.posY == 18 * 24, "placed aside at " + placed.posX + "," + placed.posY);
		// a request can be sent again once it is done
		HttpTask task = new HttpTask();
		for (int i = 0; i < 2; i++) {
			task.startRequest();
			for (int w = 0; w < 100 && !task.done; w++) {
				sleep(20);
			}
			check(task.done, "request " + i);
		}
	}

	public static void menuRules() {
		waitState(-100);
		Image screen = Image.createImage(240, 320);
		// three items in two columns: rows 2, and four visible rows show them all
		MenuList menu = new MenuList(null, new String[] { "a", "b", "c" }, 0, 0, 4, 2, 40, (byte) 0);
		menu.centered = 1;
		menu.paintItems(screen.getGraphics());
		menu.handleKey(UP);
		check(menu.selected == 2 && menu.topRow == 0, "up from the top wraps to the last item: " + menu.selected);
		menu.handleKey(RIGHT);
		check(menu.selected == 0, "right from the last item wraps: " + menu.selected);
		menu.handleKey(LEFT);
		check(menu.selected == 2 && menu.topRow == 0, "left from the first item wraps: " + menu.topRow);
		menu.paintItems(screen.getGraphics());
		// right goes on to items below the visible rows, and the rows follow
		menu = new MenuList(null, new String[] { "a", "b", "c", "d", "e" }, 0, 0, 1, 2, 40, (byte) 0);
		menu.handleKey(RIGHT);
		menu.handleKey(RIGHT);
		check(menu.selected == 2 && menu.topRow == 1, "right scrolls: " + menu.selected);
		new MenuList(null, null, 0, 0, 1, 1, 40, (byte) 0).paintItems(screen.getGraphics());
		check(new MenuList("a", null, 0, 0, 1, 1, 40, (byte) 0).computeHeight() == new MenuList("abcdef", null, 0, 0, 1,
				1, 40, (byte) 0).computeHeight(), "a title is one line high");
	}
}
