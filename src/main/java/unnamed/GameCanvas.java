package unnamed;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

// Main canvas of the game: static tables, state fields, the constructor, the main loop,
// the intro and main-menu loading steps, and the text and image helpers.
public class GameCanvas extends Canvas implements Runnable, CommandListener, ProgressListener, GameEventListener {

	public static byte gameSpeed;
	public static boolean initialized = true;

	static final String[] helpTexts = {
			"\n\n             - 按键说明 -\n移动:\n方向键或2,4,6,8\n确定：\n左软键,5键或中间键\n取消：\n右软键\n",
			"\n              - 江湖情-\n\n版本号：1.0.0\n发行商：   ABC\n\n     QQ:123456789\n\n\n" };
	static final String[] mainMenuItems = { "开始游戏", "读取记录", "音效：", "游戏帮助", "关于游戏", "退出游戏" };
	static final String[] inventoryTabs = { "物品", "装备", "技能", "系统" };
	static final String[] mainMenuLabels = { "保存游戏", "返回主菜单", "音效：", "读取游戏", "退出游戏" };
	static final String[] battleMenuItems = { "攻击", "技能", "药品", "撤退", "商店" };
	static final String[] attackMenuItems = { "攻击", "武术" };
	static final String[] itemIds = { "地黄-50钱", "玉密茶-100钱", "杨柳滴-250钱", "青翟果-350钱", "百花露-450钱", "还魂丹-550钱", "雄黄-50钱",
			"剧草-100钱", "无紫参-250钱", "红翟果-350钱", "蓝玉露-450钱", "黄玉露-550钱", "甘藤-1000钱", "杜兰-1500钱", "独活-2000钱", "万灵丹-2500钱",
			 };
	/**
	 * Same order and values as the prices written in itemIds. itemIds, playerStats, herbNames and
	 * actionLabels are all indexed by the same 16-item index and must stay in step.
	 */
	static int[] playerStats = { 50, 100, 250, 350, 450, 550, 50, 100, 250, 350, 450, 550, 1000, 1500, 2000, 2500, };
	static final String[] herbNames = { "地黄", "玉密茶", "杨柳滴", "青翟果", "百花露", "还魂丹", "雄黄", "剧草", "无紫参", "红翟果", "蓝玉露", "黄玉露", "甘藤", "杜兰",
			"独活", "万灵丹", };
	static final String[] actionLabels = { "补血50点", "补血100点", "补血30%", "补血50%", "补血80%", "补满血", "补魔50点", "补魔100点", "补魔30%",
			"补魔50%", "补魔80%", "补满魔", "补血魔30%", "补血魔50%", "补血魔80%", "完全恢复", };
	private static int hitIndex = 0;
	static final String[] useLabels = { "是", "否", };
	/**
	 * Entries 0-9 carry an attack bonus and no defense, and entries 10-19 the reverse. equipNames,
	 * attackStatTexts, attackBonus, armorDefenses and bonusPrices share this 20-entry index.
	 */
	static final String[] equipNames = { "铁剑", "铜剑", "青峰剑", "巨阙剑", "承影剑", "纯钧剑", "鱼肠剑", "白虎刀", "青龙剑", "湛泸剑", "镔铁甲", "连环甲", "锁子甲",
			"鱼鳞甲", "亮银甲", "亮金铠", "黄金甲", "玄武铠", "朱雀铠", "麒麟铠" };
	static final String[] attackStatTexts = { "攻击力20", "攻击力40", "攻击力60", "攻击力80", "攻击力100", "攻击力120", "攻击力140", "攻击力160",
			"攻击力180", "攻击力200", "防御力20", "防御力40", "防御力60", "防御力80", "防御力100", "防御力120", "防御力140", "防御力160", "防御力180", "防御力200" };
	static final int[] attackBonus = { 20, 40, 60, 80, 100, 120, 140, 160, 180, 200, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	static final int[] armorDefenses = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 20, 40, 60, 80, 100, 120, 140, 160, 180, 200 };
	static final int[] bonusPrices = { 200, 400, 600, 800, 1000, 1200, 1400, 1600, 1800, 2000, 200, 400, 600, 800, 1000, 1200,
			1400, 1600, 1800, 2000
			};
	static final String[] skillNames = { "烈火咒", "燎天火", "空灵旋", "灵血咒", "举火燎天" };
	static final String[] buyOrSellItems = { "购买物品", "卖出物品" };
	static final String[] buyOrSellEquip = { "购买装备", "卖出装备" };
	static final String[] loadingTexts = { "正在加载中LOAD..." };
	static String serverUrl = "http://server.example:8080/jhxq/RC?";
	static byte state = 0;
	private Thread gameThread;
	public static int frameDelay;
	public byte fontSize = 51;
	/**
	 * Face 0, style 1 and size 8 are Font.FACE_SYSTEM, STYLE_BOLD and SIZE_SMALL.
	 */
	static final Font smallFont = Font.getFont(0, 1, 8);
	static final Font textFont = Font.getFont(0, 1, 8);
	Image backdrop;
	Image addImage;
	Image addUpImage;
	int menuIndex;
	int blinkTick;
	static byte saveByteA;
	static byte saveByteB;
	String inputText = " ";
	MenuList backPanel;
	MenuList listMenu;
	public static BackgroundMusic soundPlayer;
	/**
	 * Command type 2 is Command.BACK and type 4 is Command.OK.
	 */
	Command backCommand = new Command("返回", 2, 0);
	Command sendCommand = new Command("发送", 4, 0);
	Command exitCommand = new Command("下一页", 4, 0);
	Command prevPageCommand = new Command("上一页", 4, 0);
	public static TiledLayer mapLayer;
	private static int loadStep = 0;
	static ResourcePack stringPack;
	static ResourcePack imageArchive = new ResourcePack("/co.tg");
	Image logoImage;
	Image badgeImage;
	Image badgeGlowA;
	Image badgeGlowB;
	Image stateImage = null;
	Image portraitFrame = null;
	Image icon1 = null;
	Image headImage = null;
	Image bloodFrontImage = null;
	Image bloodBackImage = null;
	Image moneyImage = null;
	Image boxImage = null;
	byte flashCounter = 0;
	byte pulseCounter = 0;
	static byte cacheCount;
	/**
	 * cacheKeys and cacheImages share an index, and each key has one image slot.
	 */
	static byte cacheSize = 15;
	static String[] cacheKeys = new String[cacheSize];
	static Image[][] cacheImages = new Image[cacheSize][1];
	static int colorRed = 16711680;
	static int colorHighlight = 12933414;
	static int faceIndex = 16777215;
	public static int menuMode;
	byte prevScreenState;
	byte itemContext;
	static int eventId;
	boolean healing;
	boolean attacking;
	boolean heroDodging;
	boolean enemyHit;
	boolean fleeing;
	boolean battleActive;
	int playerAttack;
	int playerDefense;
	int enemyAttack;
	int enemyDefense;
	int damageToPlayer;
	int damageToEnemy;
	int coins;
	Image[] tileImages;
	Image bufferImage;
	Image scrollBuffer;
	static FighterSprite player;
	static Vector units = new Vector();
	String curResource = null;
	byte depth = 2;
	int offsetX;
	int offsetY;
	String mapName;
	String[] mapFiles;
	int[] tileCodes;
	int dataStart;
	int columns;
	int gridRows;
	int tileWidth;
	int tileHeight;
	int viewCols;
	int scrollSteps;
	boolean keyUp;
	boolean busy;
	boolean keyRight;
	boolean dirty;
	boolean busy2;
	boolean fireHeld;
	int frame;
	boolean autoPlay;
	int currentMapIndex;
	int cursorIndex;
	boolean paused;
	static Image cursorImage2;
	static Image[] frameImages = new Image[7];
	static Image panelImage;
	static Image bottomBar;
	static Image bgImage;
	static Image cursorImage3;
	int readPos;
	int delay;
	int idleTimer;
	static Downloader dataHolder = new Downloader();
	String lastUrl = null;
	String message = null;
	boolean pendingReturn;
	int lastTile;
	String mapKey;
	byte weather;
	boolean overCursor;
	int[] statBuffer = new int[10];
	String noticeText;
	String promptText = new String(" ");
	int weaponSlot = -1;
	int armorSlot = -1;
	int mapTick;
	byte phase;
	boolean recordFound;
	int frameCount;
	int scrollLimitX;
	int scrollLimitY;
	int viewportW;
	int viewportH;
	int viewportStep;
	byte difficulty;
	public static Random random = new Random();
	boolean needReload;
	boolean aiActive;
	static byte loadState;
	int turnCounter = 0;
	byte battleStage;
	static Vector itemList = new Vector();
	static byte[] dataBuffer;
	static byte[] pageBuffer;
	byte itemCount;
	byte equipCount;
	int expNext;
	int gold;
	int menuSelection;
	int sellCount;
	MenuList mainMenu;
	MenuList itemMenu;
	MenuList actionMenu;
	MenuList dialog;
	MenuList panelList;
	MenuList infoMenu;
	MenuList battleMenu;
	MenuList dialogMenu;
	MenuList buyItemMenu;
	MenuList panelSell;
	MenuList bagMenu;
	MenuList equipRootMenu;
	MenuList confirmMenu2;
	MenuList armorMenu;
	MenuList changeWeaponMenu;
	MenuList panelSkill;
	MenuList buyEquipMenu;
	MenuList sellEquipMenu;
	MenuList confirmMenu;
	static String[] optionLabels;
	String currentTown;
	int msgIcon;
	int cursorFrame;
	int msgSize;
	int transitionTime;
	int scrollOffset;
	int fadeTime;
	boolean infoPending;
	int fadeStep = 2;
	int msgScroll = 0;
	String statusText;
	boolean needsRedraw;
	boolean ready;
	int cameraRow;
	int moveCounter;
	int lastEventIndex;
	int selectedUnit;
	static String[] dialogLines2;
	static String[] infoLines;
	int shakeOffsetX;
	int shakeOffsetY;
	int shakeAmount;
	boolean introDone = true;
	String blank;
	String separator = " ";
	private static int loadIndex;
	private static Vector loadQueue;
	public static Vector gameData;
	public static int gameMode;
	public static String defaultMapKey;
	public boolean firstRun;
	public int lastMapX;
	public int lastMapY;
	public static int transparentColor = -1;
	MenuList dialogA;
	MenuList dialogB;
	public String saveName;
	public String[] options;
	public String questText = null;
	public int fadeHeight;
	public boolean fadeDone;
	public boolean fadeIn;
	public boolean fadeOut;
	public Image[] backImages;
	public boolean emoteShowing;
	public byte emoteType;
	public byte emoteTarget;
	public byte attackType;
	public byte emoteRepeat;
	public byte tileMode;
	public Image[] arrowImages;
	public byte arrowCount = 10;
	public int[][] arrows;
	public byte scrollDirection;
	public String backgroundName;
	public Image backgroundImage;
	HttpTask mapView;
	boolean dialogOpen = false;
	public byte pendingAction = 0;
	public String pictureName = null;
	public Image pictureImage = null;
	public boolean dialogOpen2 = false;
	Image cursorImage = null;
	WeatherEffects[] actors = new WeatherEffects[60];
	private boolean spritesVisible = false;
	WeatherEffects[] sparks = new WeatherEffects[20];
	private boolean paused2 = false;
	WeatherEffects[] dust = new WeatherEffects[5];
	private boolean effectsEnabled = false;
	private boolean hudVisible = false;
	private Image tempImage = null;
	private static String[] stringTable = new String[20];
	private static byte[] fileData = new byte[21744];
	private int textIndex = 0;
	private int bufferSize;
	private long interval;
	private static long checkOffset;
	private static MIDlet midlet;
	private Image splashImage;
	private byte version = 2;
	private final byte[] rc4State = new byte[256];
	private int rc4I;
	private int rc4J;
	private int digestA;
	private int digestB;
	private int digestC;
	private int digestD;
	private int digestE;
	private long digestLength;
	private int bufferPos;
	private byte[] blockBuffer;
	private int[] digestWords;
	private static int debugEnabled = 0;
	private static int checksum0 = -351274243;
	private static long checksum1 = 336636821;
	private static int checksum2 = 1835419482;
	private static long checksum3 = 466469649;
	private static int checksum4 = -2141545593;
	private static long checksum5 = 445641215;
	private static int checksum6 = 1543786976;
	private static long checksum7 = 1650386548;
	private static int checksum8 = -2042527945;
	private static long checksum9 = 362551713;
	private static int checksum10 = -937782875;
	private static long checksum11 = -1696421437;
	private static int checksum12 = 19547;
	private static long checksum13 = 2084491898;
	private static int checksum14 = -1621890032;
	private static long checksum15 = -1241812718;
	private static int checksum16 = 302540855;
	private static long checksum17 = 1800052312;
	private static int checksum18 = 336636821;
	private static long checksum19 = 658850943;

	static {
		Object placeholder = null;
		byte[] buffer = new byte[21744];
		try {
			// A single read fills at most fileData's length. Any error leaves fileData as it was.
			InputStream resourceAsStream = "".getClass().getResourceAsStream("/_bb");
			resourceAsStream.read(fileData);
			resourceAsStream.close();
		} catch (Exception e) {
		}
	}

	public GameCanvas() {
		this.setFullScreenMode(true);
		iApp.screenWidth = 240;
		iApp.screenHeight = 320;
		// Runs before any image is loaded here, so transparentColor is already set when frames are
		// cut.
		this.detectTransparentColor();
		GameCanvas.frameDelay = 50;

		RecordStoreHandler handler = new RecordStoreHandler();
		handler.open("ST");
		// Record 1 of "ST" holds the two setting bytes. When the store is empty, both default to 1
		// and are written as the first record, so record 1 exists before saveSettings overwrites
		// it with setRecord.
		if (handler.count() > 0) {
			byte[] scratch = new byte[2];
			byte[] record = handler.readBytes(1);
			GameCanvas.saveByteA = record[0];
			GameCanvas.saveByteB = record[1];
		} else {
			GameCanvas.saveByteA = (GameCanvas.saveByteB = 1);
			byte[] fresh = new byte[2];
			fresh[0] = (fresh[1] = GameCanvas.saveByteA);
			handler.addBytes(fresh);
		}
		handler.close();

		this.loadLogo();

		if (this.gameThread == null) {
			this.gameThread = new Thread(this);
			this.gameThread.start();
		}
	}

	// Reads the pixel value a blank image has on this device; it is treated as transparent
	public void detectTransparentColor() {
		try {
			Image image = Image.createImage(1, 1);
			int[] pixels = new int[image.getWidth() * image.getHeight()];
			image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
			GameCanvas.transparentColor = pixels[0];
			// On a device where a blank image reads as opaque black (0xFF000000), the key becomes
			// opaque white (-1). That is the color splitFrames fills each frame with before
			// copying.
			if (GameCanvas.transparentColor == -16777216) {
				GameCanvas.transparentColor = -1;
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Overwrites record 1 of "ST" with the two setting bytes. Any failure is ignored and leaves
	 * the stored values unchanged.
	 */
	private void saveSettings() {
		try {
			RecordStore store = RecordStore.openRecordStore("ST", true);
			byte[] record = new byte[2];
			record[0] = GameCanvas.saveByteA;
			record[1] = GameCanvas.saveByteB;
			store.setRecord(1, record, 0, 2);
			store.closeRecordStore();
		} catch (Exception ex) {
		}
	}

	/**
	 * Record IDs start at 1, hence index + 1. Each record holds a name that is passed to
	 * RecordStoreHandler.delete.
	 */
	public void loadPackages() {
		RecordStoreHandler handler = new RecordStoreHandler();
		handler.open("PAK");
		int count = handler.count();
		for (int index = 0; index < count; ++index) {
			RecordStoreHandler.delete(handler.readString(index + 1));
		}
	}

	public void commandAction(final Command command, final Displayable displayable) {
	}

	/**
	 * A missing logo image leaves its field null, and drawImage skips null images.
	 */
	public void loadLogo() {
		GameCanvas.state = -100;
		try {
			this.logoImage = Image.createImage("/logo/tg.l");
			this.badgeImage = Image.createImage("/logo/music.l");
			this.badgeGlowA = Image.createImage("/logo/select1.l");
			this.badgeGlowB = Image.createImage("/logo/select2.l");
		} catch (IOException ex) {
		}
	}

	public void startIntro() {
		this.delay = 0;
		GameCanvas.state = 100;
	}

	/**
	 * The logo images are released and the collector is run before the larger backdrop is loaded.
	 * A load failure is only printed, and the menu state 101 is entered regardless.
	 */
	public void loadMainScreen() {
		this.logoImage = null;
		this.badgeImage = null;
		this.badgeGlowA = null;
		this.badgeGlowB = null;
		this.playMusic((byte) 100);
		System.gc();
		try {
			this.backdrop = Image.createImage("/logo/main.l");
			this.addImage = imageArchive.getImage("/add.i");
			this.addUpImage = imageArchive.getImage("/adu.i");
		} catch (Exception ex) {
			System.out.println("init is error");
		}
		this.menuIndex = 0;
		GameCanvas.state = 101;
	}

	/**
	 * State is -1 while startNewGame runs, then 99 once it returns.
	 */
	public void unloadIntro() {
		this.listMenu = null;
		System.gc();
		GameCanvas.state = -1;
		this.startNewGame(this.recordFound);
		System.gc();
		GameCanvas.state = 99;
		System.gc();
	}

	public void run() {
		if (GameCanvas.debugEnabled < 1) {
			// Timed start-up screen, then the game is initialized
			while (checkOffset < interval) {
				if (this.isShown()) {
					long currentTimeMillis = System.currentTimeMillis();
					this.doNothing();
					this.repaint();
					this.serviceRepaints();
					int elapsed = (int) (System.currentTimeMillis() - currentTimeMillis);
					// Both paths add bufferSize, so checkOffset counts nominal frame time rather
					// than measured time. With bufferSize 100 and a 30 ms frame, the loop sleeps
					// 70 ms and checkOffset grows by 100. Time spent while the canvas is hidden is
					// not counted.
					if (elapsed < bufferSize) {
						try {
							Thread.sleep(bufferSize - elapsed);
						} catch (Exception ex) {
						}
						checkOffset += bufferSize;
						continue;
					}
					checkOffset += bufferSize;
				}
			}
			// Reached only after the timed screen has run for interval ms. Exceptions from
			// initialize are swallowed.
			incrementStartCount();

			try {
				initialize();
			} catch (Exception ex) {
			}
		} else {
			while (true) {
				long currentTimeMillis2 = System.currentTimeMillis();
				// States 10 to 99 are gameplay and go to tick. Any other state is a screen handled
				// by the switch, and unlisted states only wait out the frame.
				if (GameCanvas.state >= 10 && GameCanvas.state < 100) {
					this.tick();
				} else {
					switch (GameCanvas.state) {
						case 100: {
							// delay starts at 0 and loadMainScreen runs when it reaches 26, on the
							// 27th frame. At the 50 ms frameDelay that is about 1.35 s after
							// startIntro.
							if (this.delay > 25) {
								this.loadMainScreen();
							}
							++this.delay;
							this.repaint();
							break;
						}
						case 101:
						case 104: {
							this.repaint();
							break;
						}
						case 102: {
							this.backPanel.updateScroll();
							this.repaint();
							break;
						}
						case 109: {
							// Exits once the countdown in delay reaches 0.
							if (this.delay == 0) {
								iApp.exit();
								this.logoImage = null;
							}
							--this.delay;
							this.repaint();
							break;
						}
					}
				}
				// Once the open HttpTask reports done, a result of 2 or more first waits 5000 ms
				// through waitFor. In every case the task is then dropped and the dialog flag
				// cleared.
				if (this.dialogOpen && this.mapView.done) {
					if (this.mapView.result >= 2) {
						this.waitFor(5000, true);
						this.mapView.done = false;
					}
					this.mapView = null;
					this.dialogOpen = false;
					System.gc();
				}
				// Busy-waits with yield so each pass lasts at least frameDelay ms. A slow tick is
				// not made up on the next pass.
				while (System.currentTimeMillis() - currentTimeMillis2 < GameCanvas.frameDelay) {
					Thread.yield();
				}
			}

		}
	}

	public static int textWidth(final String s) {
		int width = 0;
		for (int i = 0; i < s.length(); ++i) {
			width += GameCanvas.textFont.charWidth(s.charAt(i));
		}
		return width;
	}

	/**
	 * Returns 0 for an empty array.
	 */
	public static int maxTextWidth(final String[] lines) {
		int max = 0;
		int unused = 0;
		for (int i = 0; i < lines.length; ++i) {
			int width = textWidth(lines[i]);
			max = ((max > width) ? max : width);
		}
		return max;
	}

	/**
	 * Anchor 20 is Graphics.TOP (16) | Graphics.LEFT (4). A null image draws nothing.
	 */
	public static void drawImage(final Graphics graphics, final Image image, final int x, final int y) {
		if (image != null) {
			graphics.drawImage(image, x, y, 20);
		}
	}

	public static void drawOutlinedText(final Graphics graphics, final String text, final int x, final int y,
			final int outlineColor, final int textColor) {
		// The outline is drawn at four one-pixel offsets first, so the text drawn last sits on top
		// of it.
		graphics.setColor(outlineColor);
		graphics.drawString(text, x - 1, y, 20);
		graphics.drawString(text, x + 1, y, 20);
		graphics.drawString(text, x, y - 1, 20);
		graphics.drawString(text, x, y + 1, 20);
		graphics.setColor(textColor);
		graphics.drawString(text, x, y, 20);
	}

	// Cuts the image into frames, turning the device's transparent color into alpha
	public static Image[] splitFrames(final Image image, final int unused, final int frameWidth, final int frameHeight) {
		if (image == null) {
			return null;
		}
		int offset = 0;
		final int cols = image.getWidth() / frameWidth;
		final int rows = image.getHeight() / frameHeight;
		final Image[] images = new Image[cols * rows];
		final int[] pixels = new int[frameWidth * frameHeight];
		// One scratch image and one pixel array are reused for every frame.
		final Image tile = Image.createImage(frameWidth, frameHeight);
		int index = 0;
		while (index < cols * rows) {
			final int srcX = offset % image.getWidth();
			final int srcY = offset / image.getWidth() * frameHeight;
			final Graphics graphics = tile.getGraphics();
			// Each frame starts from a white fill. After copying, any pixel equal to
			// transparentColor becomes 0, which is fully transparent because createRGBImage is
			// called with processAlpha true.
			graphics.setColor(16777215);
			graphics.fillRect(0, 0, tile.getWidth(), tile.getHeight());
			graphics.drawImage(image, srcX, srcY, 0);
			tile.getRGB(pixels, 0, frameWidth, 0, 0, frameWidth, frameHeight);
			for (int p = 0; p < pixels.length; ++p) {
				if (pixels[p] == GameCanvas.transparentColor) {
					pixels[p] = 0;
				}
			}
			images[index] = Image.createRGBImage(pixels, frameWidth, frameHeight, true);
			++index;
			offset -= frameWidth;
		}
		return images;
	}

	public static String[] wrapText(final String text, final int maxWidth) {
		int lineStart = 0;
		int lastBreak = 0;
		int lineWidth = 0;
		int lineCount = 0;
		final Vector vector = new Vector();
		final Font font = GameCanvas.textFont;
		for (int index = 0; index < text.length(); ++index) {
			lineWidth += font.charWidth(text.charAt(index));
			// The character that reaches maxWidth is not part of the emitted line and begins the
			// next one. A newline ends the line and is dropped.
			if (lineWidth >= maxWidth || text.charAt(index) == '\n') {
				lastBreak = index;
				vector.addElement(new String(text.substring(lineStart, lastBreak)));
				lineStart = index;
				if (text.charAt(index) == '\n') {
					++lineStart;
				}
				++lineCount;
				lineWidth = 0;
			}
		}
		// The tail after the last break becomes the final line, skipping a newline at the break.
		// An empty string yields an empty array, and text with no break yields one line.
		if (lastBreak < text.length()) {
			if (text.charAt(lastBreak) == '\n') {
				++lastBreak;
			}
			vector.addElement(new String(text.substring(lastBreak, text.length())));
		}
		final String[] result = new String[vector.size()];
		for (int index = 0; index < vector.size(); ++index) {
			result[index] = (String) vector.elementAt(index);
		}
		return result;
	}

}
