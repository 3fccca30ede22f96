package unnamed;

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

	public static void dataRules() {
		waitState(-100);
		ResourcePack pack = GameCanvas.imageArchive;
		// a lookup name's first character is skipped
		check(pack.indexOf("/start.s") >= 0 && pack.indexOf("xstart.s") >= 0 && pack.indexOf("start.s") < 0,
				"lookup skips the first character");
		check(pack.getImage("/add.i") != null && pack.getImage("/none.i") == null, "images by name");
		check(pack.getString("/start.s").startsWith("X"), "text entries lose their extra first character");
		// a missing resource falls back to the .tg of the same name, then to RMS, else null
		check(ResourcePack.openStream("/m1.png") != null && ResourcePack.openStream("/none.tg") == null, "openStream");
		check("abtg".equals(ResourcePack.stripPath("/a/b.tg")), "stripPath");
		// unit configs: keys found by indexOf, values up to the line end
		String config = " E=5\rNM=Wolf\rHP=\rTP=no\rIA=FALSE\r";
		check(FighterSprite.lookupInt(config, "E", 0) == 5 && FighterSprite.lookupInt(config, "HP", 7) == 7
				&& FighterSprite.lookupInt(config, "XP", 8) == 8, "lookupInt");
		check(FighterSprite.lookupBool(config, "TP", false) && !FighterSprite.lookupBool(config, "IA", true)
				&& "Wolf".equals(FighterSprite.lookupString(config, "NM", "")), "lookupBool and lookupString");
		// text wrapping: a newline ends a line and is dropped
		String[] lines = GameCanvas.wrapText("ab\ncd", 200);
		check(lines.length == 2 && "ab".equals(lines[0]) && "cd".equals(lines[1]), "wrapText newline");
		check(GameCanvas.wrapText("一二三四五六七八九十", GameCanvas.textFont.stringWidth("一二三")).length > 1,
				"wrapText width");
		check(GameCanvas.decodeUtf8("x长".getBytes(), 0, 4).startsWith("长"), "decodeUtf8");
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
		p.xp = 200;
		p.hp = 10;
		g.applyUpgrade(3);
		check(p.hp == 110, "herb 3 restores half the hp: " + p.hp);
		g.applyUpgrade(5);
		check(p.hp == 200, "capped at the maximum");
		// skills are kept once each, in order
		g.addSkill((byte) 3, false);
		g.addSkill((byte) 1, false);
		g.addSkill((byte) 3, false);
		check(g.itemCount == 3 && GameCanvas.dataBuffer[1] == 1 && GameCanvas.dataBuffer[2] == 3, "skills sorted, no repeats");
		// the bag holds 30 items
		while (GameCanvas.itemList.size() < 30) {
			g.addItem(0, false);
		}
		g.addItem(1, false);
		check(GameCanvas.itemList.size() == 30, "full bag refuses");
		// prices of items and equipment
		check(g.getPrice(0) == 50 && g.getPrice(15) == 2500, "item prices");
	}
}
