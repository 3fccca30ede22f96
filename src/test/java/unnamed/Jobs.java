package unnamed;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import kmlib.KMCore.KMHttpClient;

/**
 * The jobs that GameTest runs inside the emulator, driven by the key codes that keyPressed
 * handles. Each public method is one job; a failed check throws.
 */
public class Jobs {

	static final int UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, FIRE = 53, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	static GameCanvas game() {
		return iApp.game;
	}

	static FighterSprite player() {
		return GameCanvas.player;
	}

	static void sleep(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	static void key(int code) {
		game().keyPressed(code);
		sleep(60);
		game().keyReleased(code);
		sleep(140);
	}

	static void keys(int code, int times) {
		for (int i = 0; i < times; i++) {
			key(code);
		}
	}

	/** Waits up to eight seconds for the game's state to reach want. */
	static void waitState(int want) {
		for (int i = 0; i < 160 && GameCanvas.state != want; i++) {
			sleep(50);
		}
		check(GameCanvas.state == want, "state " + GameCanvas.state + ", expected " + want);
	}

	/** Waits until no script line is pending and the map takes keys again. */
	static void waitMap() {
		waitState(11);
		for (int i = 0; i < 160 && GameCanvas.gameMode != 5; i++) {
			sleep(50);
		}
		check(GameCanvas.gameMode == 5, "script still running, gameMode " + GameCanvas.gameMode);
		sleep(100);
	}

	/** Waits for a notice (showDialog) that starts with text. */
	static void waitNotice(String text) {
		for (int i = 0; i < 160 && (GameCanvas.dialogLines2 == null || GameCanvas.dialogLines2.length == 0
				|| !GameCanvas.dialogLines2[0].startsWith(text)); i++) {
			sleep(50);
		}
		check(GameCanvas.dialogLines2 != null && GameCanvas.dialogLines2[0].startsWith(text), "notice " + text);
		paints();
	}

	static void check(boolean ok, String what) {
		if (!ok) {
			throw new IllegalStateException(what);
		}
	}

	/** Paints the current screen off screen, so a screen that can't be drawn fails the job. */
	static void paints() {
		game().paint(Image.createImage(240, 320).getGraphics());
	}

	static int money() {
		return player().money;
	}

	static int value(String name) {
		return game().getValueByName(name);
	}

	/** Runs one line of the game's script language, as a map script would. */
	static void script(String line) {
		game().runCommand(line);
		sleep(100);
	}

	/** Puts the player on a tile, facing down, as a map script's '0' line does. */
	static void stand(int x, int y) {
		script("0" + x + "," + y);
		waitMap();
	}

	// ---- 1. start screens

	public static void startScreens() {
		waitState(-100);
		paints();
		key(DOWN);
		key(FIRE);
		check(GameCanvas.soundOn == 0, "sound choice off");
		check(GameCanvas.state == 100, "logo after the sound choice");
		paints();
		waitState(101);
		paints();
		key(FIRE);
		waitState(104);
		paints();
		check(game().mainMenu.items[2].endsWith("关"), "menu shows sound off: " + game().mainMenu.items[2]);
	}

	static void toMainMenu() {
		waitState(-100);
		key(FIRE);
		check(GameCanvas.soundOn == 1, "sound on");
		waitState(101);
		key(FIRE);
		waitState(104);
	}

	// ---- 2. main menu

	public static void mainMenu() {
		toMainMenu();
		// help, then about: each scrolls by itself and goes back on the right soft key
		for (int page = 3; page <= 4; page++) {
			keys(DOWN, page - game().mainMenu.selectedIndex());
			check(game().mainMenu.selectedIndex() == page, "menu entry " + page);
			key(FIRE);
			waitState(102);
			paints();
			String text = "";
			for (int i = 0; i < game().helpMenu.items.length; i++) {
				text += game().helpMenu.items[i];
			}
			check(text.indexOf(page == 3 ? "按键说明" : "版本号") >= 0, "page " + page + ": " + text);
			key(SOFT_RIGHT);
			waitState(104);
		}
		keys(UP, 2);
		check(game().mainMenu.selectedIndex() == 2, "sound entry");
		check(playing(), "music plays on the main menu");
		key(FIRE);
		check(GameCanvas.soundOn == 0 && game().mainMenu.items[2].endsWith("关") && !playing(), "sound switched off");
		key(FIRE);
		check(GameCanvas.soundOn == 1 && game().mainMenu.items[2].endsWith("开") && playing(), "sound switched on");
	}

	static boolean playing() {
		return GameCanvas.soundPlayer.player.getState() == Player.STARTED;
	}

	public static void exitGame() {
		toMainMenu();
		keys(UP, 1);
		check(game().mainMenu.selectedIndex() == 5, "exit entry");
		key(FIRE);
		waitState(109);
		paints();
		// iApp.exit clears the instance once it has called notifyDestroyed
		for (int i = 0; i < 100 && iApp.instance != null; i++) {
			sleep(50);
		}
		check(iApp.instance == null, "the game exits");
	}

	// ---- 3. new game

	static void newGame() {
		toMainMenu();
		key(FIRE);
		waitMap();
	}

	public static void startNewGame() {
		newGame();
		paints();
		check(GameCanvas.player == GameCanvas.units.elementAt(0), "player is on the map");
		check(player().posX == 72 && player().posY == 72, "player placed at tile 3,3");
		check(GameCanvas.units.size() == 7, "units placed: " + GameCanvas.units.size());
		check(game().tileImages != null && game().columns == 20, "map loaded");
		check("去找村里的长老".equals(game().questText), "quest set");
	}

	// ---- 4. walking

	public static void walking() {
		newGame();
		// the player walks right; once past the middle of the screen the view scrolls
		int x = player().posX;
		keys(RIGHT, 2);
		check(player().posX > x, "player walks right");
		stand(10, 10);
		int offset = game().offsetX;
		keys(RIGHT, 2);
		check(game().offsetX < offset, "view scrolls");
		// the border wall stops the player
		stand(1, 3);
		keys(LEFT, 4);
		int stop = player().posX;
		keys(LEFT, 2);
		check(player().posX == stop && stop + player().drawOffsetX >= 24, "wall blocks at " + stop);
		// sidestep: half a tile below row 1, walking up into the wall of row 0 slides sideways
		stand(2, 2);
		keys(RIGHT, 1);
		int y = player().posY;
		x = player().posX;
		keys(UP, 8);
		check(player().posX != x || player().posY < y, "sidestep");
		// a tile script runs when the player leaves its tile
		stand(3, 10);
		key(DOWN);
		waitNotice("路边");
		waitMap();
		// the special tile runs once
		stand(5, 10);
		key(RIGHT);
		waitNotice("你踩中");
		waitMap();
		key(RIGHT);
		sleep(300);
		check(GameCanvas.state == 11, "special tile runs once");
	}

	// ---- 5. talking

	static void talkTo(int direction, int steps) {
		keys(direction, steps);
		key(FIRE);
	}

	public static void talking() {
		newGame();
		talkTo(DOWN, 8);
		waitState(12);
		paints();
		check("村民".equals(game().speakerName), "speaker " + game().speakerName);
		int lines = game().dialogLines.length;
		check(lines > 2, "a long message");
		check(game().msgScroll == 0, "first line first");
		key(FIRE);
		check(game().msgScroll > 0, "lines advance");
		for (int i = 0; i < lines && GameCanvas.state == 12; i++) {
			key(FIRE);
		}
		waitMap();
		// a second talk starts at its first line again
		key(FIRE);
		waitState(12);
		check(game().msgScroll == 0, "a new message starts at its first line");
	}

	// ---- 6. status screen and the SMS offer

	public static void statusScreen() {
		newGame();
		openTab(1);
		waitState(30);
		equip(0);
		waitState(23);
		key(FIRE);
		waitState(30);
		key(SOFT_RIGHT);
		waitState(11);
		key(SOFT_LEFT);
		waitState(17);
		paints();
		check(game().stateImage != null, "status page loaded");
		// the second page offers the SMS; sending it shows a notice and returns to the map
		key(DOWN);
		paints();
		int gold = money();
		key(SOFT_LEFT);
		waitState(14);
		waitMap();
		sleep(500);
		check(money() == gold, "unpaid SMS gives nothing");
		KMHttpClient.setPaid(true);
		key(SOFT_LEFT);
		waitState(17);
		key(SOFT_LEFT);
		waitState(14);
		for (int i = 0; i < 100 && money() == gold; i++) {
			sleep(50);
		}
		check(money() == gold + 5000, "paid SMS gives 5000: " + money());
	}

	// ---- 7. items

	static void openTab(int tab) {
		key(SOFT_RIGHT);
		waitState(16);
		keys(DOWN, (tab - game().actionMenu.selectedIndex() + 4) % 4);
		key(FIRE);
	}

	public static void items() {
		newGame();
		player().hp = 10;
		player().mp = 10;
		openTab(0);
		waitState(24);
		paints();
		check(game().itemMenu.itemCount == 2, "two items listed");
		// cancel at the confirmation keeps the item
		key(FIRE);
		waitState(23);
		paints();
		key(SOFT_RIGHT);
		waitState(24);
		check(GameCanvas.itemList.size() == 2 && player().hp == 10, "cancel keeps the item");
		key(FIRE);
		waitState(23);
		key(FIRE);
		waitState(24);
		check(player().hp == 60 && GameCanvas.itemList.size() == 1, "herb restores 50 hp: " + player().hp);
		key(FIRE);
		waitState(23);
		key(FIRE);
		waitState(24);
		check(player().mp == 60 && GameCanvas.itemList.size() == 0, "tea restores 50 mp: " + player().mp);
		key(SOFT_RIGHT);
		waitState(11);
	}

	// ---- 8. equipment

	static void equip(int index) {
		while (game().changeEquipMenu.selectedIndex() != index) {
			key(DOWN);
		}
		key(FIRE);
	}

	public static void equipment() {
		newGame();
		int attack = player().attack, defense = player().defense;
		openTab(1);
		waitState(30);
		paints();
		equip(0);
		waitState(23);
		key(FIRE);
		waitState(30);
		check(player().attack == attack + 20, "iron sword adds 20");
		equip(1);
		waitState(23);
		key(FIRE);
		waitState(30);
		check(player().attack == attack + 40, "bronze sword replaces it: " + player().attack);
		equip(2);
		waitState(23);
		key(FIRE);
		waitState(30);
		check(player().defense == defense + 20 && player().attack == attack + 40, "armour adds 20 defence");
		// a piece in use can't be chosen
		equip(1);
		check(GameCanvas.state == 30 && game().infoVisible, "piece in use refused");
	}

	// ---- 9. skills

	public static void skills() {
		newGame();
		openTab(2);
		waitState(28);
		paints();
		check(game().skillMenu.itemCount == 1 && "烈火咒".equals(game().skillMenu.items[0]), "learnt skill listed");
	}

	// ---- 10. item shop

	public static void itemShop() {
		newGame();
		talkTo(RIGHT, 8);
		waitState(20);
		paints();
		key(FIRE);
		waitState(21);
		paints();
		int gold = money();
		key(FIRE);
		waitState(23);
		paints();
		key(FIRE);
		waitState(21);
		check(money() == gold - 50 && GameCanvas.itemList.size() == 3, "bought for 50: " + money());
		// not enough money
		player().money = 20;
		key(FIRE);
		waitState(23);
		key(FIRE);
		waitState(21);
		check(money() == 20 && GameCanvas.itemList.size() == 3, "refused without money");
		// selling gives half the price
		key(SOFT_RIGHT);
		waitState(20);
		key(DOWN);
		key(FIRE);
		waitState(22);
		paints();
		key(FIRE);
		waitState(23);
		key(FIRE);
		waitState(22);
		check(money() == 45 && GameCanvas.itemList.size() == 2, "sold for half: " + money());
	}

	// ---- 11. equipment shop

	public static void equipmentShop() {
		newGame();
		talkTo(UP, 8);
		waitState(33);
		paints();
		key(FIRE);
		waitState(34);
		paints();
		int gold = money();
		key(FIRE);
		waitState(23);
		key(FIRE);
		waitState(34);
		check(money() == gold - 200 && game().equipCount == 4, "bought for 200: " + money());
		key(SOFT_RIGHT);
		waitState(33);
		key(DOWN);
		key(FIRE);
		waitState(35);
		paints();
		// the first piece, put to use, can't be sold
		game().weaponSlot = 0;
		key(FIRE);
		waitState(23);
		key(FIRE);
		waitState(35);
		check(game().equipCount == 4 && money() == gold - 200, "piece in use kept");
		key(DOWN);
		key(FIRE);
		waitState(23);
		key(FIRE);
		waitState(35);
		check(game().equipCount == 3 && money() == gold - 200 + 200, "sold for half: " + money());
	}

	// ---- 12. battle

	static FighterSprite enemy() {
		return game().getUnit(game().targetSlot);
	}

	/** Walks into the enemy standing at the end of the row and waits for the battle menu. */
	static void fight(int x, int y) {
		stand(x, y);
		keys(RIGHT, 8);
		waitState(19);
		for (int i = 0; i < 100 && !game().battleMenu.enabled; i++) {
			sleep(50);
		}
		paints();
	}

	static void battleChoice(int index) {
		while (game().battleMenu.selectedIndex() != index) {
			key(RIGHT);
		}
		key(FIRE);
	}

	static void waitTurn() {
		for (int i = 0; i < 160 && !(GameCanvas.state == 19 && game().battleMenu != null && game().battleMenu.enabled
				&& !game().eventRunning); i++) {
			sleep(50);
		}
		check(GameCanvas.state == 19 && game().battleMenu.enabled, "back to the battle menu, state " + GameCanvas.state);
	}

	public static void battle() {
		newGame();
		fight(10, 12);
		check("野狼".equals(enemy().name), "fighting the wolf");
		// attack: the enemy loses hp, then hits back
		int enemyHp = enemy().hp, hp = player().hp;
		battleChoice(0);
		waitTurn();
		check(enemy().hp < enemyHp && player().hp < hp, "attack and counter: " + enemy().hp + " " + player().hp);
		// a spell costs mp; without enough mp it is refused
		int mp = player().mp;
		battleChoice(1);
		waitState(32);
		paints();
		key(FIRE);
		waitTurn();
		check(player().mp < mp, "spell costs mp");
		player().mp = 0;
		battleChoice(1);
		waitState(32);
		key(FIRE);
		check(GameCanvas.state == 32 && game().infoVisible, "spell refused without mp");
		key(SOFT_RIGHT);
		waitState(19);
		// an item in battle: its gain is shown, then the enemy's turn
		player().hp = 20;
		battleChoice(2);
		waitState(25);
		key(FIRE);
		waitState(26);
		game().keyPressed(FIRE);
		game().keyReleased(FIRE);
		for (int i = 0; i < 20 && !game().showingItemGain; i++) {
			sleep(25);
		}
		check(game().showingItemGain, "item gain shown");
		waitTurn();
		check(GameCanvas.itemList.size() == 1, "item used in battle");
		// the shop in battle
		battleChoice(4);
		waitState(40);
		paints();
		int gold = money();
		key(FIRE);
		check(money() == gold - 50 && GameCanvas.itemList.size() == 2, "bought in battle");
		key(SOFT_RIGHT);
		waitState(19);
		// a win: experience and a level-up
		player().hp = 1000;
		enemy().hp = 1;
		int level = player().level;
		battleChoice(0);
		waitMap();
		check(player().level == level + 1 && player().exp > 0, "win gives experience and a level");
	}

	public static void escape() {
		newGame();
		player().hp = 5000;
		player().maxHp = 5000;
		// the wolf may let the player go: on a lucky roll the battle ends
		fight(10, 12);
		boolean escaped = false;
		for (int i = 0; i < 20 && !escaped; i++) {
			waitTurn();
			battleChoice(3);
			sleep(300);
			escaped = GameCanvas.state == 11;
		}
		check(escaped && game().battleMenu == null, "escape succeeds on a lucky roll");
		// the bully allows no escape: every try fails and he hits back
		fight(13, 15);
		for (int i = 0; i < 3; i++) {
			int hp = player().hp;
			battleChoice(3);
			waitTurn();
			check(player().hp < hp, "escape from the bully fails");
		}
	}

	public static void lostBattle() {
		newGame();
		player().hp = 1;
		fight(13, 15);
		battleChoice(0);
		waitState(101);
		check(game().backdrop != null, "a lost battle ends the game");
	}

	// ---- 13. script engine

	public static void scriptEngine() {
		newGame();
		int attack = player().attack, defense = player().defense, level = player().level;
		stand(8, 7);
		talkTo(DOWN, 4);
		waitState(92);
		paints();
		key(FIRE);
		waitNotice("很久");
		for (int i = 0; i < 300 && value("demo") != 1 || GameCanvas.gameMode != 5; i++) {
			sleep(50);
			paints();
		}
		waitMap();
		check(value("cnt") == 1, "variables and arithmetic: " + value("cnt"));
		check(value("rnd") >= 0 && value("rnd") < 6, "random value");
		check(GameCanvas.units.size() == 7, "unit added then removed");
		// ']' raises the level, which adds 5 a level; '^' and 'h' add 5 each
		int gain = 5 + 5 * (level + 1);
		check(player().attack == attack + gain && player().defense == defense + gain, "attack and defence raised");
		check(player().level == level + 1, "level raised");
		check(game().arrows != null && game().arrows[1][0] == 9 * 24, "arrow placed");
		check("map".equals(game().pictureName) && !game().pictureShown, "picture shown and closed");
		check(game().findTileIndex(10 * 20 + 3) == -1, "tile script cleared");
		check(GameCanvas.itemList.size() == 3, "item given");
		// the script waits for the shake and for each fade, so reaching its end means they ran
		check(game().shakeOffsetX == 0 && !game().fadeDone && game().fadeHeight == 0, "shake and fades ended");
		// talked to again, the script skips to its end
		key(FIRE);
		sleep(500);
		check(GameCanvas.state == 11, "demo runs once");
	}

	// ---- 14. save and load

	static void systemMenu(int entry) {
		openTab(3);
		waitState(18);
		paints();
		keys(DOWN, entry);
		key(FIRE);
	}

	public static void saveAndLoad() throws Exception {
		newGame();
		// no save yet: loading shows the notice and stays
		systemMenu(3);
		sleep(300);
		check(game().infoVisible, "no-save notice");
		key(SOFT_RIGHT);
		waitState(11);
		stand(5, 5);
		player().money = 777;
		systemMenu(0);
		waitMap();
		RecordStore save = RecordStore.openRecordStore("S1", false);
		check(save.getNumRecords() == 1, "saved");
		save.closeRecordStore();
		player().money = 1;
		stand(2, 2);
		systemMenu(3);
		waitMap();
		check(money() == 777 && player().posX == 120 && player().posY == 120, "loaded from the system menu");
		// a save that can't be written keeps the one before
		game().questText = null;
		systemMenu(0);
		waitNotice("保存失败");
		waitMap();
		// back to the main menu and load from there
		player().money = 1;
		systemMenu(1);
		waitState(101);
		key(FIRE);
		waitState(104);
		key(DOWN);
		key(FIRE);
		waitMap();
		check(money() == 777 && player().posX == 120, "loaded from the main menu: " + money());
	}

	// ---- 15. pause

	public static void pause() {
		newGame();
		// the first hide after the splash is the splash's own
		game().hideNotify();
		game().hideNotify();
		check(GameCanvas.state == 38, "paused when hidden");
		paints();
		key(FIRE);
		check(GameCanvas.state == 38, "stays paused");
		key(SOFT_RIGHT);
		check(GameCanvas.state == 11, "resumes on the right soft key");
	}

	// ---- 16. download of a missing map pack

	static void door() {
		stand(17, 17);
		key(DOWN);
	}

	public static void download() throws Exception {
		GameCanvas.serverUrl = System.getenv("SERVER_URL");
		newGame();
		door();
		waitState(27);
		paints();
		for (int i = 0; i < 200 && game().columns != 12; i++) {
			sleep(50);
		}
		waitMap();
		check(game().columns == 12 && "/m2.tg".equals(game().currentMap), "switched to the downloaded map");
		RecordStore pack = RecordStore.openRecordStore("m2tg", false);
		check(pack.getNumRecords() == 1, "pack saved");
		pack.closeRecordStore();
		RecordStoreHandler pak = new RecordStoreHandler();
		pak.open("PAK");
		check("m2tg".equals(pak.readString(1)), "pack listed under PAK");
		pak.close();
		// '*' on the main menu deletes it again
		systemMenu(1);
		waitState(101);
		key(FIRE);
		waitState(104);
		key(42);
		String[] stores = RecordStore.listRecordStores();
		for (int i = 0; i < stores.length; i++) {
			check(!"m2tg".equals(stores[i]), "pack deleted");
		}
	}

	public static void downloadFails() {
		GameCanvas.serverUrl = System.getenv("SERVER_URL");
		newGame();
		door();
		waitState(27);
		for (int i = 0; i < 100 && !game().pendingReturn; i++) {
			sleep(50);
		}
		check(game().infoVisible && game().pendingReturn, "failure notice shown");
		paints();
		waitMap();
		check(game().columns == 20, "back on the first map");
	}
}
