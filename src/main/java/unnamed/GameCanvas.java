/*
 * Runs a role-playing game on a MIDP Canvas with its own thread. The static `state` picks what
 * keyPressed, tick and paint do, and `gameMode` (set through setState) controls the script
 * interpreter: 3 runs one script line per tick, 4 holds the script, and 5 lets the hero walk.
 * Scripts are split into scriptLines by loadScript and run line by line through loadNext and
 * runCommand, whose commands load maps, move units, show dialogs, start battles and change the
 * named values in gameData. Map cells come from mapPack as a header plus two bytes per cell, drawn
 * through an off-screen tile buffer that updateScroll shifts as the camera offsets change. Battles
 * run as a chain of numbered events through startEvent, tickEvent and finishEvent, with damage
 * from computeBattleStats. Saves are written to the "S1" record store by saveGame and read back by
 * loadGame in the same field order.
 */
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
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStoreException;

// Main canvas of the game: static tables, state fields, the constructor, the main loop,
// the intro and main-menu loading steps, and the text and image helpers.
public class GameCanvas extends Canvas implements Runnable, CommandListener, ProgressListener, GameEventListener {

	/**
	 * The state that hideNotify saved when the app was hidden. The right soft key on the pause
	 * screen (state 38) returns to it.
	 */
	public static byte pausedState;
	public static boolean initialized = true;

	/**
	 * Help pages shown by main-menu entries 3 and 4. wrapText splits each one on its newlines and
	 * on the width limit before it goes into helpMenu.
	 */
	static final String[] helpTexts = {
			"\n\n             - 按键说明 -\n移动:\n方向键或2,4,6,8\n确定：\n左软键,5键或中间键\n取消：\n右软键\n",
			"\n              - 江湖情-\n\n版本号：1.0.0\n发行商：   ABC\n\n     QQ:123456789\n\n\n" };
	/**
	 * A fresh copy of this array goes into mainMenu, so toggleSoundLabel can rewrite entry 2
	 * without touching the table. The order must match the menuIndex cases 0 to 5 handled in state
	 * 104.
	 */
	static final String[] mainMenuItems = { "开始游戏", "读取记录", "音效：", "游戏帮助", "关于游戏", "退出游戏" };
	/**
	 * Tabs of the in-game action menu. onEvent maps selection 0 to 3 to the item bag, equipment,
	 * skills and the system menu.
	 */
	static final String[] inventoryTabs = { "物品", "装备", "技能", "系统" };
	/**
	 * Entries of the in-game system menu. onEvent maps 0 to 4 to save, back to main menu, sound,
	 * load and exit. Entry 2 is also the prefix that toggleSoundLabel adds the on/off word to in
	 * both menus.
	 */
	static final String[] mainMenuLabels = { "保存游戏", "返回主菜单", "音效：", "读取游戏", "退出游戏" };
	/**
	 * onEvent maps battle menu choices 0 to 4 to attack, skill, item, retreat and shop.
	 * renderScene places the cursor 28 pixels per entry from x 92.
	 */
	static final String[] battleMenuItems = { "攻击", "技能", "药品", "撤退", "商店" };
	static final String[] attackMenuItems = { "攻击", "武术" };
	/**
	 * Each entry is "name-price". buildItemMenu shows token 1 of the "-"-split text, and battle
	 * drops use itemLabels.length - 4 as their id range, so adding entries changes that range.
	 */
	static final String[] itemLabels = { "地黄-50钱", "玉密茶-100钱", "杨柳滴-250钱", "青翟果-350钱", "百花露-450钱", "还魂丹-550钱", "雄黄-50钱",
			"剧草-100钱", "无紫参-250钱", "红翟果-350钱", "蓝玉露-450钱", "黄玉露-550钱", "甘藤-1000钱", "杜兰-1500钱", "独活-2000钱", "万灵丹-2500钱",
			 };
	/**
	 * Same order and values as the prices written in itemLabels. itemLabels, itemPrices, herbNames and
	 * actionLabels are all indexed by the same 16-item index and must stay in step.
	 */
	static int[] itemPrices = { 50, 100, 250, 350, 450, 550, 50, 100, 250, 350, 450, 550, 1000, 1500, 2000, 2500, };
	/**
	 * Item names without prices, shown in the gain dialogs from addItem and in battle drop text.
	 */
	static final String[] herbNames = { "地黄", "玉密茶", "杨柳滴", "青翟果", "百花露", "还魂丹", "雄黄", "剧草", "无紫参", "红翟果", "蓝玉露", "黄玉露", "甘藤", "杜兰",
			"独活", "万灵丹", };
	/**
	 * Effect text per item id. It is used as menu titles and hints, and its order matches the
	 * cases in useItem, e.g. id 2 restores 30% of maxHp.
	 */
	static final String[] actionLabels = { "补血50点", "补血100点", "补血30%", "补血50%", "补血80%", "补满血", "补魔50点", "补魔100点", "补魔30%",
			"补魔50%", "补魔80%", "补满魔", "补血魔30%", "补血魔50%", "补血魔80%", "完全恢复", };
	/**
	 * Set by onEvent when an item is used in battle. renderScene reads it to draw the restored
	 * amount while event 56 runs.
	 */
	private static int usedItemId = 0;
	/**
	 * Options of confirmMenu. onEvent treats choice 0 as yes and anything else as no.
	 */
	static final String[] useLabels = { "是", "否", };
	/**
	 * Twenty pieces of equipment. Ids 0 to 9 have an attackBonus and ids 10 to 19 have an
	 * armorDefenses value, and equipIds stores these ids.
	 */
	static final String[] equipNames = { "铁剑", "铜剑", "青峰剑", "巨阙剑", "承影剑", "纯钧剑", "鱼肠剑", "白虎刀", "青龙剑", "湛泸剑", "镔铁甲", "连环甲", "锁子甲",
			"鱼鳞甲", "亮银甲", "亮金铠", "黄金甲", "玄武铠", "朱雀铠", "麒麟铠" };
	/**
	 * Stat text per equipment id, used as the title of the equipment menus while an entry is
	 * highlighted.
	 */
	static final String[] attackStatTexts = { "攻击力20", "攻击力40", "攻击力60", "攻击力80", "攻击力100", "攻击力120", "攻击力140", "攻击力160",
			"攻击力180", "攻击力200", "防御力20", "防御力40", "防御力60", "防御力80", "防御力100", "防御力120", "防御力140", "防御力160", "防御力180", "防御力200" };
	/**
	 * Only ids 0 to 9 are non-zero. The equipment change in onEvent treats any positive entry as a
	 * weapon and everything else as armour.
	 */
	static final int[] attackBonus = { 20, 40, 60, 80, 100, 120, 140, 160, 180, 200, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	static final int[] armorDefenses = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 20, 40, 60, 80, 100, 120, 140, 160, 180, 200 };
	/**
	 * Purchase price per equipment id. Selling refunds half with integer division, e.g. id 3 costs
	 * 800 and sells for 400.
	 */
	static final int[] bonusPrices = { 200, 400, 600, 800, 1000, 1200, 1400, 1600, 1800, 2000, 200, 400, 600, 800, 1000, 1200,
			1400, 1600, 1800, 2000
			};
	/**
	 * Skill names by skill id 0 to 4. The five-entry arrays in buildStats and the cases in
	 * loadMagicImages and renderScene use the same ids.
	 */
	static final String[] skillNames = { "烈火咒", "燎天火", "空灵旋", "灵血咒", "举火燎天" };
	/**
	 * First entry opens buying and second entry opens selling, as handled in onEvent for
	 * itemShopMenu and equipShopMenu.
	 */
	static final String[] buyOrSellItems = { "购买物品", "卖出物品" };
	static final String[] buyOrSellEquip = { "购买装备", "卖出装备" };
	/**
	 * Placeholder content of the itemShopMenu built in startNewGame, before openMenu replaces it.
	 */
	static final String[] loadingTexts = { "正在加载中LOAD..." };
	/**
	 * Prefix that switchMap puts in front of a missing map key before asking downloader for it.
	 */
	static String serverUrl = "http://server.example:8080/jhxq/RC?";
	/**
	 * Screen state. run ticks values 10 to 99 as gameplay, and it handles 100 (logo), 101 (title
	 * prompt), 102 (help), 104 (main menu) and 109 (exit countdown) itself. -100 is the sound
	 * choice screen and 38 the pause screen.
	 */
	static byte state = 0;
	private Thread gameThread;
	/**
     * Added to infoTick and msgElapsed on every tick, so those timers count in frameDelay units.
     */
	public static int frameDelay;
	public byte fontSize = 51;
	/**
	 * Both fonts are the same small bold system font. textWidth and wrapText measure with
	 * textFont, and the pause screen centres its lines with smallFont.
	 */
	static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
	static final Font textFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
	/**
	 * Title backdrop loaded by loadMainScreen and dropped by startNewGame and initLogo.
	 */
	Image backdrop;
	/**
	 * addImage and addUpImage alternate as the blinking prompt on the title screen and under
	 * dialogs.
	 */
	Image addImage;
	Image addUpImage;
	/**
	 * Last main-menu selection, read on confirm in state 104.
	 */
	int menuIndex;
	// 当前状态
	int blinkTick;
	/**
	 * These two bytes are kept as record 1 of the "ST" store. Both default to 1 when the store is
	 * first created.
	 */
	static byte saveByteA;
	static byte saveByteB;
	String inputText = " ";
	MenuList helpMenu;
	/**
	 * Built on the first key in state 101 and dropped by startGameFromMenu.
	 */
	MenuList mainMenu;
	/**
	 * Replaced by playMusic on every track change, and set to null when onReturn(0) goes back to
	 * the main screen.
	 */
	public static BackgroundMusic soundPlayer;
	Command backCommand = new Command("返回", Command.BACK, 0);
	Command sendCommand = new Command("发送", Command.OK, 0);
	// 音频播放工具类
	Command nextPageCommand = new Command("下一页", Command.OK, 0);
	Command prevPageCommand = new Command("上一页", Command.OK, 0);
	/**
	 * Cached nameplate frame from drawTileLayer, rebuilt only when the requested width changes.
	 */
	public static TiledLayer frameLayer;
	private static int loadStep = 0;
	static ResourcePack stringPack;
	/**
	 * The main bundled pack. loadScript and loadTiles fall back to it when the current map pack
	 * lacks a key.
	 */
	static ResourcePack imageArchive = new ResourcePack("/co.tg");
	/**
	 * The logo and sound-choice images loaded by loadLogo. loadMainScreen drops them.
	 */
	Image logoImage;
	Image badgeImage;
	Image badgeGlowA;
	Image badgeGlowB;
	/**
	 * The status-screen images are loaded by the left soft key in state 11 and dropped by the
	 * right soft key in state 17.
	 */
	Image stateImage = null;
	Image portraitFrame = null;
	Image icon1 = null;
	Image headImage = null;
	Image bloodFrontImage = null;
	Image bloodBackImage = null;
	Image moneyImage = null;
	Image boxImage = null;
	/**
	 * Only its parity counts. Even means sound on when the sound choice screen is confirmed.
	 */
	byte soundChoice = 0;
	/**
	 * Parity selects the status page: even shows equipment and quest, odd shows the SMS offer.
	 */
	byte statusPage = 0;
	/**
	 * Number of used cache slots. loadCachedImages appends new keys and never evicts, so
	 * clearCaches must run before more than cacheSize keys are requested.
	 */
	static byte cacheCount;
	static byte cacheSize = 15;
	/**
	 * cacheKeys and cacheImages are parallel: the frames cut for cacheKeys[i] sit at
	 * cacheImages[i].
	 */
	static String[] cacheKeys = new String[cacheSize];
	static Image[][] cacheImages = new Image[cacheSize][1];
	/**
	 * RGB colours written as decimals; colorWhite is 0xFFFFFF.
	 */
	static int colorRed = 16711680;
	static int colorHighlight = 12933414;
	static int colorWhite = 16777215;
	/**
	 * Which shop openMenu opened last: 1 the item shop, 2 the equipment shop, 3 the battle shop.
	 * The buy entry of itemShopMenu branches on it.
	 */
	public static int menuMode;
	/**
	 * Where item and option menus return to. 19 means battle, 24 means the map item bag, and
	 * showMenu stores the state it interrupted.
	 */
	byte prevScreenState;
	/**
	 * Set to 19 when a shop or notice was opened from battle, so closing it returns to state 19
	 * instead of the map state 11.
	 */
	byte itemContext;
	//使用物品状态来源（地图处 or 战斗处）
	static int eventId;
	/**
	 * heroLunging, enemyHit, enemyLunging and heroHit are animation flags set by startEvent and
	 * finishEvent and read by renderScene.
	 */
	boolean heroLunging;
	boolean enemyHit;
	boolean enemyLunging;
	boolean heroHit;
	//敌人命中
	boolean showingItemGain;
	/**
	 * While set, startEvent and finishEvent leave frame running, so a spell's frame count
	 * continues across chained events.
	 */
	boolean castingSpell;
	/**
	 * Battle numbers filled by computeBattleStats; loadMagicImages then overwrites damageToEnemy
	 * with the spell power.
	 */
	int playerAttack;
	//角色攻击力
	int playerDefense;
	int enemyAttack;
	int enemyDefense;
	int damageToPlayer;
	int damageToEnemy;
	/**
	 * Skill id being cast, picked from skillIds in state 32.
	 */
	int skillIndex;
	/**
	 * Frames cut from the map tileset. A cell byte n draws tileImages[n - 1], and 0 draws nothing.
	 */
	Image[] tileImages;
	/**
	 * Holds one tile more than the screen in each direction; updateScroll keeps it in step with
	 * the camera.
	 */
	Image bufferImage;
	/**
	 * Scratch strip one tile row high, used by updateScroll to move the buffer down or right
	 * without overwriting unread rows.
	 */
	Image scrollBuffer;
	/**
	 * The hero, created in startNewGame with slot 0. loadMap puts it back as element 0 of units.
	 */
	static FighterSprite player;
	/**
	 * FighterSprite list. Element 0 is the player after loadMap, and other units are looked up by
	 * slot through findUnitIndex.
	 */
	static Vector units = new Vector();
	String curResource = null;
	// 元素都是 FighterSprite 对象
	byte depth = 2;
	/**
	 * Camera offsets, 0 or negative. A world position x shows on screen at x + offsetX.
	 */
	int offsetX;
	int offsetY;
	// horizontal and vertical camera offset
	String mapName;
	/**
	 * mapFiles and tileCodes form the map's trigger table: tileCodes[i] is a cell index and
	 * mapFiles[i] the script that cell runs. clearTile nulls a name to disable it.
	 */
	String[] mapFiles;
	int[] tileCodes;
	/**
	 * Offset of the current map's entry in mapPack.data; every cell read adds it plus the 4-byte
	 * header.
	 */
	int dataStart;
	/**
	 * Columns, rows and tile size read from the map header by loadMap.
	 */
	int columns;
	int gridRows;
	int tileWidth;
	int tileHeight;
	/**
	 * Whole tiles that fit the 240 by 320 screen, e.g. 15 columns and 20 rows for 16-pixel tiles.
	 */
	int viewCols;
	int scrollSteps;
	/**
	 * Direction flags set in keyPressed and all cleared by keyReleased, hideNotify and
	 * resumeMusic.
	 */
	boolean keyUp;
	boolean keyDown;
	boolean keyLeft;
	boolean keyRight;
	/**
	 * While set, keyPressed ignores every key. Fades, emotes, shakes and battle setup hold it.
	 */
	boolean inputLocked;
	boolean fireHeld;
	/**
	 * Tick counter. Battle events end when it reaches a set count, and startEvent resets it unless
	 * a spell is running.
	 */
	int frame;
	boolean eventRunning;
	/**
	 * Slot id of the unit the player is fighting or talking to, or -1. canMove sets it on a bump.
	 */
	int targetSlot;
	/**
	 * Cell index picked by the fire key while paused; it is looked up in the trigger table.
	 */
	int cursorIndex;
	boolean paused;
	/**
	 * Loaded when spell event 58 starts and dropped when event 54 ends.
	 */
	static Image cursorImage2;
	/**
	 * Up to seven spell frames. Skill 4 fills all seven, the other skills three or four.
	 */
	static Image[] frameImages = new Image[7];
	/**
	 * Battle HUD images loaded by enterBattle and released by releaseCaches.
	 */
	static Image panelImage;
	static Image bottomBar;
	static Image bgImage;
	static Image battleCursorImage;
	/**
	 * Read cursor into mapPack.data for readByte while loadMap parses the header and trigger
	 * table.
	 */
	int readPos;
	/**
	 * A counter reused by several screens: intro frames in state 100, the exit countdown in 109,
	 * the loading bar width in 13 and paint calls in 51.
	 */
	int delay;
	int idleTimer;
	/**
	 * Shared downloader; startNewGame registers this canvas as its listener, so progress arrives
	 * in onProgress.
	 */
	static Downloader downloader = new Downloader();
	/**
	 * Last key passed to switchMap. onProgress names the saved record store after it, and command
	 * '6' copies it into playerName.
	 */
	String lastUrl = null;
	/**
	 * Text drawn on the download screen, state 27.
	 */
	String message = null;
	/**
	 * When set, tick acts once the info overlay expires: it resumes the map if one was loaded,
	 * otherwise it returns to the main screen.
	 */
	boolean pendingReturn;
	/**
	 * Cell the hero stood on at the last move. moveHero runs a trigger script only when this
	 * changes.
	 */
	int lastTile;
	/**
	 * Tileset key of the current map. tick reloads the tiles from it after a failed download.
	 */
	String mapKey;
	/**
	 * Number of used entries in specialTiles; it holds up to ten cell codes.
	 */
	byte specialTileCount;
	boolean overCursor;
	int[] specialTiles = new int[10];
	String noticeText;
	String promptText = " ";
	/**
	 * Positions in equipIds, not equipment ids, with -1 for an empty slot. Selling shifts them to
	 * keep pointing at the same piece.
	 */
	int weaponSlot = -1;
	int armorSlot = -1;
	/**
	 * Grows with each addUnit, giving each new unit its slot id.
	 */
	int lastUnitId;
	byte phase;
	/**
	 * True while a save is being restored. addUnit avoids the saved hero position and endDialog
	 * moves the hero back there.
	 */
	boolean recordFound;
	/**
	 * Hero and camera values read from the save, kept until endDialog applies them after the map
	 * has been rebuilt.
	 */
	int savedOffsetY;
	int savedPosX;
	int savedPosY;
	int savedShiftY;
	int savedShiftX;
	int viewportStep;
	byte savedDirection;
	public static Random random = new Random();
	/**
	 * Set by setMapData after the map bytes have been edited.
	 */
	boolean needReload;
	//随机数
	boolean aiActive;
	/**
	 * Kind of transfer in progress, which selects onProgress's messages and completion handling; 0
	 * is a map download.
	 */
	static byte loadState;
	int turnCounter = 0;
	/**
	 * When 1, the enemy strikes first right after the battle intro event 51.
	 */
	byte battleStage;
	//战斗阶段
	static Vector itemList = new Vector();
	/**
     * Skill ids, the first skillCount of them, kept sorted ascending by addSkill.
     */
	static byte[] skillIds;
	static byte[] pageBuffer;
	/**
	 * Number of valid entries at the start of skillIds.
	 */
	byte skillCount;
	//装备索引
	byte equipCount;
	/**
	 * Experience threshold set by resetItems and levelUp, and kept in saves.
	 */
	int expNext;
	/**
	 * Saved and loaded with the game; the money actually spent and earned is player.money.
	 */
	int gold;
	int menuSelection;
	/**
	 * The equipment shop lists ids 0 up to sellCount - 1.
	 */
	int sellCount;
	//行动菜单
	MenuList itemMenu;
	MenuList actionMenu;
	//背包物品栏
	MenuList systemMenu;
	MenuList noticeMenu;
	MenuList infoMenu;
	MenuList battleMenu;
	MenuList attackMenu;
	MenuList buyItemMenu;
	//购买物品
	MenuList sellItemMenu;
	MenuList itemShopMenu;
	//物品栏
	MenuList equipShopMenu;
	//单击装备的菜单
	MenuList confirmMenu;
	MenuList skillMenu;
	MenuList changeEquipMenu;
	//更换武器
	MenuList battleSkillMenu;
	MenuList buyEquipMenu;
	//购买装备菜单
	MenuList sellEquipMenu;
	//卖出装备
	MenuList battleShopMenu;
	static String[] optionLabels;
	/**
	 * Name shown in the dialog box. It is also matched against unit names to find a sprite or
	 * portrait.
	 */
	String speakerName;
	int msgIcon;
	/**
	 * Cycles in state 12; its parity picks which prompt image shows under the dialog.
	 */
	int cursorFrame;
	/**
	 * Milliseconds the current timed notice (state 14) has been up.
	 */
	int msgElapsed;
	int scrollOffset;
	int fadeStep = 2;
	/**
	 * Index of the first dialog line on screen. Two lines show at a time.
	 */
	int msgScroll = 0;
	/**
	 * Top-of-map caption drawn with an outline. enterBattle replaces it with the battle text.
	 */
	String statusText;
	/**
	 * When set, the timed notice in state 14 is drawn over a black screen instead of the map.
	 */
	boolean needsRedraw;
	boolean ready;
	/**
     * -1 when no event is running.
     */
	// active unit index during an event
	static String[] dialogLines2;
	/**
	 * Wrapped lines of the info overlay built by showInfo.
	 */
	static String[] infoLines;
	/**
	 * Remaining shake distance on each axis and the step per tick; event 50 walks both to zero.
	 */
	int shakeOffsetX;
	int shakeOffsetY;
	int shakeAmount;
	boolean introDone = true;
	/**
	 * Text passed to setDialog by script command 'H'.
	 */
	String blank;
	String separator = " ";
	private static int loadIndex;
	/**
	 * Lines of the loaded script, filled by loadScript. loadNext runs scriptLines[scriptLine] and
	 * advances.
	 */
	private static Vector scriptLines;
	/**
	 * NamedValue list built by initGameData. Positions 32, 33 and 34 ("lv", "mo", "answer") are
	 * written directly by index, so the name order there must not change.
	 */
	public static Vector gameData;
	/**
	 * 3 runs the script, 4 holds it while a screen is open, and 5 is free play where direction
	 * keys move the hero.
	 */
	public static int gameMode;
	/**
	 * Key of the last script loaded; loadMap copies it into mapName.
	 */
	public static String defaultMapKey;
	/**
	 * When set, the next updateScroll repaints the whole tile buffer instead of shifting it.
	 */
	public boolean firstRun;
	/**
	 * First column and row currently held in bufferImage; updateScroll compares them with the
	 * camera to decide what to shift.
	 */
	public int lastMapX;
	public int lastMapY;
	/**
	 * Pixel value a blank image reads back as on this device. splitFrames turns pixels of that
	 * value into transparent ones.
	 */
	public static int transparentColor = -1;
	MenuList titleMenu;
	MenuList optionsMenu;
	public String menuTitle;
	public String[] options;
	/**
	 * Quest line on the status screen, set by script command 'X'. saveGame writes it with
	 * writeUTF.
	 */
	public String questText = null;
	/**
	 * Height of the letterbox bars drawn by drawFade.
	 */
	public int fadeHeight;
	public boolean fadeDone;
	public boolean fadeIn;
	public boolean fadeOut;
	public Image[] backImages;
	/**
	 * Emote state set by script command 'Y' and advanced by drawEmote.
	 */
	public boolean emoteShowing;
	public byte emoteType;
	public byte emoteTarget;
	public byte attackType;
	public byte emoteRepeat;
	public byte tileMode;
	/**
	 * Arrow markers placed by script command '\'. arrows[0] holds the direction code and arrows[1]
	 * and [2] the pixel position.
	 */
	public Image[] arrowImages;
	public byte arrowCount = 10;
	public int[][] arrows;
	public byte scrollDirection;
	/**
	 * Battle background name set by script command 'Z'; enterBattle loads it from /FBG.
	 */
	public String backgroundName;
	public Image backgroundImage;
	/**
	 * Request started by sendSms. run polls it each frame while smsPending is set.
	 */
	HttpTask smsTask;
	boolean smsPending = false;
	/**
	 * Set by script command '_'. runPendingAction only acts on 0, which sends the SMS.
	 */
	public byte pendingAction = 0;
	/**
	 * Full-screen picture set by script command '`'; drawPicture shows it while pictureShown is
	 * set.
	 */
	public String pictureName = null;
	public Image pictureImage = null;
	public boolean pictureShown = false;
	Image cursorImage = null;
	/**
	 * Weather particle pools. The draw methods fill them on first use, and paint nulls them when
	 * the effect is off.
	 */
	WeatherEffects[] streaks = new WeatherEffects[60];
	private boolean streaksOn = false;
	WeatherEffects[] raindrops = new WeatherEffects[20];
	private boolean rainOn = false;
	WeatherEffects[] flowers = new WeatherEffects[5];
	private boolean effectsEnabled = false;
	private boolean nightOn = false;
	private Image tempImage = null;
	/**
	 * Twenty strings filled by loadResources from the start of the decrypted data. paint then
	 * transforms one per splash repaint with decodeString.
	 */
	private static String[] stringTable = new String[20];
	/**
	 * Encrypted bundle read from "/_bb" by the static initializer. loadResources replaces it with
	 * the plaintext and then drops it.
	 */
	private static byte[] fileData = new byte[21744];
	private int textIndex = 0;
	/**
	 * Splash timing: run adds bufferSize to checkOffset for each shown frame until it reaches
	 * interval, which is 32 frames of 64 ms.
	 */
	private int bufferSize;
	private long interval;
	private static long checkOffset;
	private static MIDlet midlet;
	private Image splashImage;
	/**
	 * The first byte of the encrypted bundle must equal this, or decrypt rejects it.
	 */
	private byte version = 2;
	/**
	 * RC4 permutation and its two indexes, set by initRc4 and advanced by rc4Crypt.
	 */
	private final byte[] rc4State = new byte[256];
	private int rc4I;
	private int rc4J;
	/**
	 * Running digest state for initDigest, update, processBlock and finish.
	 */
	private int digestA;
	private int digestB;
	private int digestC;
	private int digestD;
	private int digestE;
	private long digestLength;
	private int bufferPos;
	private byte[] blockBuffer;
	private int[] digestWords;
	/**
	 * 0 while the splash runs. incrementStartCount raises it to 1, and the first later hideNotify
	 * moves it to 2. currentTimeMillis, getResource and paint check it.
	 */
	private static int debugEnabled = 0;
	/**
	 * Of these constants, checksum6, checksum12 and checksum15 are read by the verifyEntry
	 * methods.
	 */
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
		// Loads the bundle before any instance exists. Any failure is swallowed here, and
		// decryptData then reports it by returning null.
		Object placeholder = null;
		byte[] buffer = new byte[21744];
		try {
			InputStream resourceAsStream = "".getClass().getResourceAsStream("/_bb");
			resourceAsStream.read(fileData);
			resourceAsStream.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Canvas for the plain start-up path. It fixes the logical screen at 240 by 320 and starts the
	 * game thread at the sound choice screen.
	 */
	public GameCanvas() {
		this.setFullScreenMode(true);
		iApp.screenWidth = 240;
		iApp.screenHeight = 320;
		this.detectTransparentColor();
		GameCanvas.frameDelay = 50;

		// Reads the two settings bytes from record 1 of "ST", or creates that record with both
		// bytes set to 1 when the store is empty.
		RecordStoreHandler handler = new RecordStoreHandler();
		handler.open("ST");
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

		// loadLogo sets state -100, so the first screen is the sound on/off choice.
		this.loadLogo();

		// Only one thread is started, because gameThread is checked first.
		if (this.gameThread == null) {
			this.gameThread = new Thread(this);
			this.gameThread.start();
		}
	}

	// Reads the pixel value a blank image has on this device; it is treated as transparent
	public void detectTransparentColor() {
		// A fresh 1x1 mutable image is read back to learn what blank pixels look like on this
		// device.
		try {
			Image image = Image.createImage(1, 1);
			int[] pixels = new int[image.getWidth() * image.getHeight()];
			image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
			GameCanvas.transparentColor = pixels[0];
			// When blank pixels read as opaque black, -1 is used instead. That is the ARGB opaque
			// white that splitFrames paints under every frame, so the background still becomes
			// transparent without erasing black art.
			if (GameCanvas.transparentColor == -16777216) {
				GameCanvas.transparentColor = -1;
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Overwrites record 1 of "ST" with the two settings bytes; the constructor guarantees the
	 * record exists.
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
	 * Deletes every record store whose name is listed in "PAK", which is where onProgress records
	 * downloaded packs. The "PAK" list itself stays.
	 */
	public void loadPackages() {
		RecordStoreHandler handler = new RecordStoreHandler();
		handler.open("PAK");
		int count = handler.count();
		for (int index = 0; index < count; ++index) {
			RecordStoreHandler.delete(handler.readString(index + 1));
		}
		handler.close();
	}

	public void commandAction(final Command command, final Displayable displayable) {
	}

	/**
	 * Loads the sound choice images. A missing file leaves the field null and paint in state -100
	 * uses them directly.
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

	/**
	 * run's state 100 case counts delay up and calls loadMainScreen once it passes 25, about 26
	 * frames of 50 ms.
	 */
	public void startIntro() {
		this.delay = 0;
		GameCanvas.state = 100;
	}

	/**
	 * Moves from the logo to the title screen. It frees the logo images first, then starts the
	 * title track (playMusic 100) and loads the backdrop and blinking prompt.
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
	 * State -1 matches no case in run or paint, so nothing ticks while startNewGame builds the
	 * game. State 99 then lies in the gameplay range 10 to 99, so tick takes over.
	 */
	public void startGameFromMenu() {
		this.mainMenu = null;
		System.gc();
		GameCanvas.state = -1;
		// recordFound was set by the main menu: false starts a new game, true restores the save.
		this.startNewGame(this.recordFound);
		System.gc();
		GameCanvas.state = 99;
		System.gc();
	}

	/**
	 * Runs the timed splash when debugEnabled is below 1 and then returns. Otherwise it runs the
	 * frame loop forever: tick or a screen-specific step, the SMS check, and a wait for
	 * frameDelay.
	 */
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
					// A fast frame sleeps out the rest of its 64 ms slot. Either way checkOffset
					// grows by one slot, and only while the canvas is shown.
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
			// Raising debugEnabled to 1 switches paint out of splash mode and makes
			// currentTimeMillis and getResource return real values.
			incrementStartCount();

			try {
				// The splash thread ends here. Exceptions from the host MIDlet calls are
				// swallowed.
				initialize();
			} catch (Exception ex) {
			}
		} else {
			while (true) {
				// Frame start time; the yield loop at the end measures the frame against it.
				long currentTimeMillis2 = System.currentTimeMillis();
				// States 10 to 99 are gameplay: tick, then paint the frame. Any other state is a
				// screen handled by the switch, and unlisted states only wait out the frame.
				if (GameCanvas.state >= 10 && GameCanvas.state < 100) {
					this.tick();
					this.repaint();
				} else {
					switch (GameCanvas.state) {
						case 100: {
							// After more than 25 frames of the logo, the title screen is loaded.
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
						// The help text scrolls by itself because helpMenu was built with
						// autoScroll set.
						case 102: {
							this.helpMenu.updateScroll();
							this.repaint();
							break;
						}
						case 109: {
							// initLogo sets delay to 10, and the count runs down to 0 before
							// exiting. The logo therefore shows for 11 frames.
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
				// Once the open HttpTask reports done, a result of 2 or more (a paid SMS) first
				// grants the 5000 coins that the status page offers. In every case the task is then
				// dropped and smsPending cleared.
				if (this.smsPending && this.smsTask.done) {
					if (this.smsTask.result >= 2) {
						this.grantGold(5000, true);
						this.smsTask.done = false;
					}
					this.smsTask = null;
					this.smsPending = false;
					System.gc();
				}
				// Busy-waits with yields until frameDelay ms have passed since the frame started,
				// e.g. 30 ms more after a 20 ms frame at frameDelay 50.
				while (System.currentTimeMillis() - currentTimeMillis2 < GameCanvas.frameDelay) {
					Thread.yield();
				}
			}

		}
	}

	/**
	 * Sums the per-character widths of textFont, so the result matches what wrapText uses when it
	 * breaks lines.
	 */
	public static int textWidth(final String s) {
		int width = 0;
		for (int i = 0; i < s.length(); ++i) {
			width += GameCanvas.textFont.charWidth(s.charAt(i));
		}
		return width;
	}

	/**
	 * Width of the widest line, or 0 for an empty array. Menus use it to size and centre their
	 * boxes.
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
	 * A null image is skipped, so callers can pass images that failed to load. Anchor 20 is
	 * TOP|LEFT.
	 */
	public static void drawImage(final Graphics graphics, final Image image, final int x, final int y) {
		if (image != null) {
			graphics.drawImage(image, x, y, 20);
		}
	}

	/**
	 * Draws the text four times, offset one pixel in each direction, in the outline colour, then
	 * once on top in the text colour.
	 */
	public static void drawOutlinedText(final Graphics graphics, final String text, final int x, final int y,
			final int outlineColor, final int textColor) {
		graphics.setColor(outlineColor);
		graphics.drawString(text, x - 1, y, Graphics.TOP | Graphics.LEFT);
		graphics.drawString(text, x + 1, y, Graphics.TOP | Graphics.LEFT);
		graphics.drawString(text, x, y - 1, Graphics.TOP | Graphics.LEFT);
		graphics.drawString(text, x, y + 1, Graphics.TOP | Graphics.LEFT);
		graphics.setColor(textColor);
		graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
	}

	// Cuts the image into frames, turning the device's transparent color into alpha
	public static Image[] splitFrames(final Image image, final int unused, final int frameWidth, final int frameHeight) {
		// Works out how many frames fit across and down the sheet. Any leftover pixels at the
		// right or bottom are ignored.
		if (image == null) {
			return null;
		}
		int offset = 0;
		final int cols = image.getWidth() / frameWidth;
		final int rows = image.getHeight() / frameHeight;
		final Image[] images = new Image[cols * rows];
		final int[] pixels = new int[frameWidth * frameHeight];
		final Image tile = Image.createImage(frameWidth, frameHeight);
		int index = 0;
		// offset walks backwards by one frame width per frame, so the sheet is drawn at negative
		// positions that put the wanted frame at the tile's origin. E.g. for a 48-wide sheet of
		// 24-wide frames: frame 0 at (0,0), frame 1 at (-24,0), frame 2 at (0,-frameHeight).
		while (index < cols * rows) {
			final int srcX = offset % image.getWidth();
			final int srcY = offset / image.getWidth() * frameHeight;
			final Graphics graphics = tile.getGraphics();
			// The tile is filled white before each draw, so the sheet's transparent areas read
			// back as the white fill and are caught by the transparentColor test.
			graphics.setColor(16777215);
			graphics.fillRect(0, 0, tile.getWidth(), tile.getHeight());
			graphics.drawImage(image, srcX, srcY, 0);
			tile.getRGB(pixels, 0, frameWidth, 0, 0, frameWidth, frameHeight);
			for (int p = 0; p < pixels.length; ++p) {
				if (pixels[p] == GameCanvas.transparentColor) {
					pixels[p] = 0;
				}
			}
			// A new RGB image with alpha is made for each frame, so the shared pixels array and
			// tile can be reused.
			images[index] = Image.createRGBImage(pixels, frameWidth, frameHeight, true);
			++index;
			offset -= frameWidth;
		}
		return images;
	}

	/**
	 * Splits text at newlines and wherever the running width reaches maxWidth. E.g. "ab\ncd" gives
	 * "ab" and "cd". An empty string gives an empty array.
	 */
	public static String[] wrapText(final String text, final int maxWidth) {
		int lineStart = 0;
		int lastBreak = 0;
		int lineWidth = 0;
		int lineCount = 0;
		final Vector vector = new Vector();
		final Font font = GameCanvas.textFont;
		for (int index = 0; index < text.length(); ++index) {
			lineWidth += font.charWidth(text.charAt(index));
			// The character that reaches maxWidth becomes the first character of the next line,
			// and the width count restarts at 0 from there.
			if (lineWidth >= maxWidth || text.charAt(index) == '\n') {
				lastBreak = index;
				vector.addElement(text.substring(lineStart, lastBreak));
				lineStart = index;
				if (text.charAt(index) == '\n') {
					++lineStart;
				}
				++lineCount;
				lineWidth = 0;
			}
		}
		// The tail after the last break is added. When that break was a newline, it is skipped.
		if (lastBreak < text.length()) {
			if (text.charAt(lastBreak) == '\n') {
				++lastBreak;
			}
			vector.addElement(text.substring(lastBreak, text.length()));
		}
		final String[] result = new String[vector.size()];
		for (int index = 0; index < vector.size(); ++index) {
			result[index] = (String) vector.elementAt(index);
		}
		return result;
	}

	/*
	 * Main game canvas: game start, save and load, map loading and tile lookup.
	 */
    public void startNewGame(boolean loadExisting)
    {
        // Frees the title backdrop before the larger game assets are loaded.
        backdrop = null;
        System.gc();
        if(imageArchive == null)
            imageArchive = new ResourcePack("/co.tg");
        frameDelay = 80;
        // Download progress for missing maps arrives in onProgress.
        downloader.setListener(this);
        setStatus("");
        // The hero comes from resource "/rl.r" with slot 0, which getUnit(0) and the events rely
        // on.
        player = new FighterSprite("/rl.r", 0);
        player.stance = 1;
        resetItems();
        // confirmMenu is shared by every buy, sell, use and equip prompt. Its title tells onEvent
        // and paint which action it confirms.
        confirmMenu = new MenuList(" ", useLabels, 
            (iApp.screenWidth - textWidth("\u4f7f\u7528\u7269\u54c1")) / 2, 
            iApp.screenHeight / 2, 2, 1, 
            textWidth("\u4f7f\u7528\u7269\u54c1"), (byte)0);
        confirmMenu.setListener(this);
        // buyItemMenu gets no listener; keyPressed in state 21 opens confirmMenu and onEvent
        // completes the purchase. battleShopMenu does have a listener, so battle purchases happen
        // directly in onEvent.
        buyItemMenu = new MenuList(" ", itemLabels, 
            (iApp.screenWidth - maxTextWidth(itemLabels)) / 2, 
            (iApp.screenHeight - 144) / 2, 5, 1, 
            maxTextWidth(itemLabels), (byte)0);
        battleShopMenu = new MenuList(" ", itemLabels, 
            (iApp.screenWidth - maxTextWidth(itemLabels)) / 2,
            (iApp.screenHeight - 144) / 2, 5, 1, 
            maxTextWidth(itemLabels), (byte)0);
        battleShopMenu.setListener(this);
        // Disabled placeholder shown while loading. openMenu replaces it with the buy/sell menu.
        itemShopMenu = new MenuList(
            "", 
            loadingTexts, 
            0, 
            0, 1, 1, 100, (byte)0);
        itemShopMenu.centerX();
        itemShopMenu.centerY();
        itemShopMenu.enabled = false;
        msgElapsed = 800;
        ready = true;
        itemShopMenu.cellWidth = 100;
        // Resets the camera and creates empty skill and equipment arrays; loadGame later fills
        // them from the save.
        initItems();
        // State 13 paints the loading screen while the rest is set up.
        state = 13;
        refresh();
        loadEmotes();
        // gameData and scriptLines must exist before loadScript or loadGame touches them.
        initGameData();
        if(!loadExisting)
        {
            // A new game runs the opening script from the bundled pack, and setState(3) lets
            // loadNext start on it.
            loadScript(imageArchive, "/start.s");
            setState(3);
            weaponSlot = -1;
            armorSlot = -1;
        } else
        {
            loadGame();
        }
        // Skill costs and powers depend on player.level, so they are computed after a save may
        // have changed it.
        buildStats();
    }

    /**
     * Writes the whole game to the "S1" store. The field order here must match loadGame exactly,
     * because neither side stores field names.
     */
    public void saveGame()
    {
        showDialog("\u6e38\u620f\u5df2\u4fdd\u5b58", 800);
        refresh();
        RecordStoreHandler store = new RecordStoreHandler();
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // Only the values are written, one int per entry. loadGame puts them back by position
            // into a freshly built list.
            out.writeShort(gameData.size());
            for(int j = 0; j < gameData.size(); j++)
                out.writeInt(((NamedValue)gameData.elementAt(j)).value);

            out.writeShort(offsetX);
            out.writeShort(offsetY);
            out.writeShort(player.level);
            out.writeInt(player.exp);
            out.writeInt(player.money);
            out.writeInt(expNext);
            out.writeInt(player.hp);
            out.writeInt(player.maxHp);
            out.writeInt(player.mp);
            out.writeInt(player.maxMp);
            out.writeInt(player.attack);
            out.writeInt(player.defense);
            out.writeShort(player.posX);
            out.writeShort(player.posY);
            out.writeShort(player.shiftY);
            out.writeShort(player.shiftX);
            out.writeByte(player.direction);
            out.writeInt(gold);
            out.writeByte(skillCount);
            out.writeByte(equipCount);
            out.writeInt(weaponSlot);
            out.writeInt(armorSlot);
            out.writeUTF(questText);
            out.writeShort(itemList.size());
            for(int k = 0; k < itemList.size(); k++)
            {
                String item = (String)itemList.elementAt(k);
                // Each item is stored as one byte holding its numeric id.
                int index = parseItemId(item);
                out.writeByte(index);
            }

            for(int i = 0; i < skillCount; i++)
                out.writeByte(skillIds[i]);

            for(int j = 0; j < equipCount; j++)
                out.writeByte(equipIds[j]);

            // Strings are stored as a length byte followed by their raw bytes
            out.writeByte(playerName.getBytes().length);
            out.write(playerName.getBytes());
            out.writeByte(mapName.getBytes().length);
            out.write(mapName.getBytes());
            // The old store is deleted, once the save is written out, so that the save is always
            // the first record, which is the one loadGame reads.
            RecordStoreHandler.delete("S1");
            store.open("S1");
            // A returned record id of 0 is treated as a failed write.
            int id = store.addBytes(bytes.toByteArray());
            store.close();
            if(id == 0)
                showDialog("\u4fdd\u5b58\u5931\u8d25", 800);
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
            showDialog("\u4fdd\u5b58\u5931\u8d25", 800);
        }
    }

    /**
     * Also empties units, so callers such as loadMap must add the player back afterwards.
     */
    public static void clearCaches()
    {
        units.removeAllElements();
        cacheKeys = null;
        cacheImages = null;
        System.gc();
        cacheKeys = new String[cacheSize];
        cacheImages = new Image[cacheSize][1];
        cacheCount = 0;
    }

    /**
     * Cuts and caches frames per key. A repeat call with the same key returns the same array
     * without loading the image again.
     */
    public static Image[] loadCachedImages(ResourcePack pack, String key, int unused, int frameWidth, int frameHeight)
    {
        int found = -1;
        for(int i = 0; i < cacheCount; i++)
            if(key.compareTo(cacheKeys[i]) == 0)
            {
                found = i;
                break;
            }

        // New keys go into slot cacheCount, and that slot's frames are returned.
        if(found == -1)
        {
            cacheKeys[cacheCount] = key;
            cacheImages[cacheCount] = splitFrames(pack.getImage(key), unused, frameWidth, frameHeight);
            cacheCount++;
            return cacheImages[cacheCount - 1];
        } else
        {
            return cacheImages[found];
        }
    }

    /**
     * Restores the game from record 1 of "S1", falling back to "S1bak". The map is rebuilt by
     * running script commands, and endDialog later moves the hero back to the saved spot.
     */
    public void loadGame()
    {
        RecordStoreHandler store = new RecordStoreHandler();
        store.open("S1");
        if(store.count() <= 0)
        {
            // Fall back to the backup store when the main one is empty
            store.close();
            store.open("S1bak");
            if(store.count() <= 0)
            {
                // With no save anywhere, the system menu comes back with a notice and the script
                // runs on.
                showInfo("\u6e38\u620f\u6ca1\u6709\u4efb\u4f55\u5b58\u6863\u6570\u636e\uff01", 1000, (byte)0);
                systemMenu.makeCurrent();
                setState(3);
                store.close();
                return;
            }
            initGameData();
            // Resetting currentMap to " " makes the following 'M' command reload the pack even if
            // its key is unchanged.
            currentMap = " ";
            setStatus("");
            refresh();
        } else
        {
            initGameData();
            currentMap = " ";
            setStatus("");
            refresh();
        }
        try
        {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.readBytes(1)));
            short valueCount = in.readShort();
            // The saved values are put back by position, in the order initGameData created the
            // list.
            for(int i = 0; i < valueCount; i++)
                ((NamedValue)gameData.elementAt(i)).value = in.readInt();

            offsetX = in.readShort();
            offsetY = in.readShort();
            player.level = in.readShort();
            player.exp = in.readInt();
            player.money = in.readInt();
            expNext = in.readInt();
            player.hp = in.readInt();
            player.maxHp = in.readInt();
            player.mp = in.readInt();
            player.maxMp = in.readInt();
            player.attack = in.readInt();
            player.defense = in.readInt();
            player.posX = in.readShort();
            player.posY = in.readShort();
            player.shiftY = in.readShort();
            player.shiftX = in.readShort();
            player.direction = in.readByte();
            gold = in.readInt();
            skillCount = in.readByte();
            equipCount = in.readByte();
            weaponSlot = in.readInt();
            armorSlot = in.readInt();
            questText = in.readUTF();
            short itemListSize = in.readShort();
            itemList.removeAllElements();
            for(int j = 0; j < itemListSize; j++)
            {
                byte entry = in.readByte();
                itemList.addElement(intToString(entry));
            }

            for(int k = 0; k < skillCount; k++)
                skillIds[k] = in.readByte();

            for(int l = 0; l < equipCount; l++)
                equipIds[l] = in.readByte();

            byte nameBytes[] = new byte[in.readByte()];
            in.read(nameBytes);
            playerName = new String(nameBytes);
            byte mapBytes[] = new byte[in.readByte()];
            in.read(mapBytes);
            String savedMap = new String(mapBytes);
            // The saved position is kept aside, because loading the map resets the hero. endDialog
            // applies these values once recordFound is seen.
            savedOffsetX = offsetX;
            savedOffsetY = offsetY;
            savedPosX = player.posX;
            savedPosY = player.posY;
            savedShiftY = player.shiftY;
            savedShiftX = player.shiftX;
            savedDirection = player.direction;
            recordFound = true;
            scriptLine = 0;
            // playerName holds the pack key that command '6' copied from lastUrl, so 'M' reopens
            // the saved pack. '6' then loads the saved script key from it.
            runCommand("M" + playerName);
            runCommand("6" + savedMap);
            // '6' leaves scriptLine at -1 for loadNext's increment; run here directly, the map's script
            // must start at its first line.
            scriptLine = 0;
            in.close();
        }
        catch(Exception exception)
        {
            System.out.println("LOAD ERROR****************");
            exception.printStackTrace();
            System.out.println("LOAD ERROR****************");
        }
        store.close();
        System.gc();
        // Lets loadNext run the map script that '6' loaded.
        setState(3);
    }

    public int parseItemId(String s)
    {
        return parseInt(s);
    }

    public String intToString(int i)
    {
        return String.valueOf(i);
    }

    /**
     * Clears the bag and sets the first experience threshold.
     */
    public void resetItems()
    {
        expNext = 40;
        itemList.removeAllElements();
    }

    /**
     * Experience needed for the next level: (level + 1) squared times 10, e.g. 250 at level 4. At
     * level 99 or above it is so large that no reward reaches it.
     */
    public int getExpForLevel()
    {
        if(player.level >= 99)
            return 9999999;
        else
            return (player.level + 1) * (player.level + 1) * 10;
    }

    /**
     * Refills hp and mp and grows every stat by five times the new level, e.g. going to level 3
     * adds 15 to maxHp, maxMp, attack and defense.
     */
    public void levelUp()
    {
        if(player.level >= 99)
            return;
        // expNext is set from the current level before the increment.
        expNext = getExpForLevel();
        player.level++;
        // Copies the new level into gameData's "lv" entry, where scripts read it.
        syncPlayerLevel();
        player.maxHp = player.maxHp + player.level * 5;
        player.hp = player.maxHp;
        player.maxMp = player.maxMp + player.level * 5;
        player.mp = player.maxMp;
        // The weapon and armour bonuses are taken out and added back, so the net change is level *
        // 5 and the equipped bonus stays included.
        player.attack = player.attack - getWeaponAttack() + player.level * 5 + getWeaponAttack();
        player.defense = player.defense - getArmorDefense() + player.level * 5 + getArmorDefense();
        buildStats();
        System.gc();
    }

    /**
     * Opens the resource pack named by key as the current map pack. Returns false when the pack
     * has to be downloaded first.
     */
    public boolean switchMap(String key)
    {
        lastUrl = key;
        // The same key as the loaded map keeps everything as it is.
        if(currentMap.compareTo(key) == 0)
            return true;
        boolean found = true;
        // The pack counts as present only if its stream opens; the probe is closed again straight
        // away.
        InputStream probe = ResourcePack.openStream(key);
        if(probe != null)
        {
            try { probe.close(); } catch(IOException e) { }
            // Tiles, caches and the old pack are released before the new pack is opened.
            releaseTiles();
            clearCaches();
            mapPack = null;
            System.gc();
            currentMap = key;
            mapPack = new ResourcePack(key);
            needReload = false;
        } else
        {
            found = false;
        }
        if(!found)
        {
            // Resource missing locally: request it from the server
            state = 27;
            setState(4);
            releaseTiles();
            loadState = 0;
            downloader.startDownload(serverUrl + key);
            return false;
        } else
        {
            setState(3);
            return found;
        }
    }

    /**
     * Fresh skill and equipment storage: 20 skill slots set to -1 and 50 equipment slots. Counts
     * and the bag are cleared.
     */
    public final void initItems()
    {
        offsetY = 0;
        offsetX = 0;
        skillIds = new byte[20];
        equipIds = new byte[50];
        skillCount = 0;
        equipCount = 0;
        for(int i = 0; i < skillIds.length; i++)
            skillIds[i] = -1;

        itemList.removeAllElements();
    }

    /**
     * Camera offsets are zero or negative, so the absolute value divided by the tile size gives
     * the first visible column, e.g. offsetX -40 with 16-pixel tiles is column 2. A size of 0
     * before any map is loaded returns 0.
     */
    public final int getFirstColumn()
    {
        if(tileWidth <= 0)
            return 0;
        else
            return Math.abs(offsetX) / tileWidth;
    }

    public final int getFirstRow()
    {
        if(tileHeight <= 0)
            return 0;
        else
            return Math.abs(offsetY) / tileHeight;
    }

    /**
     * One extra column is drawn unless the map's right edge lines up exactly with the screen edge,
     * e.g. 20 columns of 16 pixels at offsetX -80 end at 240 and need no extra column.
     */
    public final int getColumnsShown()
    {
        if(columns * tileWidth + offsetX == iApp.screenWidth)
            return viewCols;
        else
            return viewCols + 1;
    }

    public final int getRowsShown()
    {
        // This follows the same rule as getColumnsShown, applied to rows.
        if(gridRows * tileHeight + offsetY == iApp.screenHeight)
            return scrollSteps;
        else
            return scrollSteps + 1;
    }

    /**
     * Reads byte k (0 ground, 1 overlay) of cell (i, j). E.g. columns 20, i 3, j 2, k 1 reads
     * dataStart + 91. The absolute value drops the negative sign that isWalkable reads as a
     * blocking flag, leaving the tile number.
     */
    public final byte getMapCell(int i, int j, int k)
    {
        // Cells follow a 4-byte map header, two bytes per cell
        return (byte)Math.abs(mapPack.data[dataStart + (columns * j + i) * 2 + k + 4]);
    }

    /**
     * Returns the byte at readPos and advances it.
     */
    public byte readByte()
    {
        byte value = mapPack.data[readPos];
        readPos++;
        return value;
    }

    /**
     * Parses map key from mapPack: header, cell data, then the trigger table. It also resets the
     * camera, keys and units and creates the scroll buffers sized for the screen.
     */
    public boolean loadMap(String key, String tileKey)
    {
        // gameMode 4 holds the script while the map is being rebuilt.
        setState(4);
        keyRight = false;
        keyLeft = false;
        keyDown = false;
        keyUp = false;
        fireHeld = false;
        offsetY = 0;
        offsetX = 0;
        firstRun = true;
        mapName = defaultMapKey;
        bufferImage = null;
        scrollBuffer = null;
        mapFiles = null;
        // Units are cleared here and the player is added back as element 0, which canMove and the
        // sprite sort expect.
        clearCaches();
        System.gc();
        specialTileCount = 0;
        lastUnitId = 0;
        units.addElement(player);
        player.reset();
        loadArrows();
        // Map header: columns, rows, tile width, tile height, then the cell data
        readPos = dataStart = mapPack.entryOffsets[mapPack.indexOf(key)];
        columns = readByte();
        gridRows = readByte();
        tileWidth = readByte();
        tileHeight = readByte();
        // Skips the cell bytes, two per cell, e.g. 600 bytes for a 20 by 15 map.
        readPos += columns * gridRows * depth;
        byte fileCount = readByte();
        mapFiles = new String[fileCount];
        tileCodes = new int[fileCount];
        int i = 0;
        for(int j = 0; j < fileCount; j++)
        {
            // Each trigger entry holds a 16-bit big-endian cell index, a name length byte and the
            // script name.
            int code = readByte() << 8 | readByte() & 0xff;
            byte nameLength = readByte();
            tileCodes[i] = code;
            String fileName = new String(mapPack.data, readPos, nameLength);
            readPos += nameLength;
            mapFiles[i] = fileName;
            i++;
        }

        mapKey = tileKey;
        // The tileset is cut again only when its key differs from curResource.
        if(curResource == null)
            loadTiles(tileKey);
        else
        if(curResource.compareTo(tileKey) != 0)
            loadTiles(tileKey);
        viewCols = iApp.screenWidth / tileWidth;
        scrollSteps = iApp.screenHeight / tileHeight;
        // Buffers are one tile larger than the screen so a partly scrolled row or column still has
        // pixels.
        bufferImage = Image.createImage((viewCols + 1) * tileWidth, (scrollSteps + 1) * tileHeight);
        scrollBuffer = Image.createImage((viewCols + 1) * tileWidth, tileHeight);
        // Gives the map script control again.
        setState(3);
        return true;
    }

    public void releaseTiles()
    {
        tileImages = null;
        System.gc();
    }

    /**
     * Looks for the tileset in the map pack first, then in the main archive, and cuts it into
     * tile-sized frames.
     */
    public void loadTiles(String s)
    {
        releaseTiles();
        Image image = mapPack.getImage(s);
        if(image == null)
            image = imageArchive.getImage(s);
        tileImages = splitFrames(image, 0, tileWidth, tileHeight);
    }

    /**
     * Returns the trigger entry for cell index i, or -1. Entries disabled by clearTile (null name)
     * are skipped.
     */
    public int findTileIndex(int i)
    {
        for(int j = 0; j < tileCodes.length; j++)
            if(i == tileCodes[j] && mapFiles[j] != null)
                return j;

        return -1;
    }

    public static boolean isSoftKeyConfirm(int i)
    {
        // The left soft key (-6) and fire (-5) confirm as well.
        if(i == -6 || i == KEY_NUM5 || i == -5)
            return true;
        else
            return false;
    }
    /**
     * Spell damage by skill id, set by buildStats.
     */
    static int skillPower[];
    /**
     * Pack of the current map, opened by switchMap. loadScript and the cell reads use it.
     */
    static ResourcePack mapPack;
    /**
     * Holds the map pack key copied from lastUrl by command '6', and is saved so loadGame can
     * reopen that pack.
     */
    String playerName;
    String currentMap = " "; // " " is no map, as after onReturn(0)
    int savedOffsetX;
    int stepCount;
    /**
     * Owned equipment ids; only the first equipCount entries are real.
     */
    static byte equipIds[];
	/**
     * Index into scriptLines of the current script line. seekLabel and the '9' and ';' commands move
     * it.
     */
	private static int scriptLine;
    public byte saveSlot;
    public byte emoteTimer;
    public byte arrowBob;
    /**
     * Mana cost by skill id, set by buildStats.
     */
    static int[] skillCosts;
    /**
     * 1 means music plays. Set on the sound choice screen and toggled from the main and system
     * menus.
     */
    static byte soundOn;
    /**
     * Tab of the action menu highlighted last, restored when the menu is opened again.
     */
    byte lastMenuIndex;
    /**
     * Wrapped lines of the current dialog box in state 12.
     */
    static String[] dialogLines;


    // Key codes: -1..-4 are the directions, -5 fire and -6/-7 the left/right soft keys.
    public void keyPressed(int keyCode) {
        // Locked input drops the key entirely. It is neither queued nor replayed.
        if (inputLocked) {
            return;
        }


        switch (state) {
            case -100:
                // Down and up only flip the parity of soundChoice, which selects the on or off
                // option.
                if (keyCode == KEY_NUM8 || keyCode == -2)
                    soundChoice++;
                if (keyCode == KEY_NUM2 || keyCode == -1)
                    soundChoice--;
                if (keyCode == KEY_NUM5 || keyCode == -5) {
                    // Only the parity of soundChoice matters, so it may drift negative or wrap as
                    // a byte. Math.abs keeps the even test correct for negative counts. Even turns
                    // sound on and odd turns it off; both paths then start the intro.
                    if ((Math.abs(soundChoice) % 2 == 0)) {
                        soundOn = 1;
                        startIntro();
                    } else {
                        soundOn = 0;
                        startIntro();
                    }
                }
                repaint();
                break;
            // Free map play.
            case 11:
                switch (keyCode) {
                    case -7:
                        // The right soft key opens the action menu on the tab used last.
                        if (actionMenu == null) {
                            actionMenu = new MenuList(null, inventoryTabs, iApp.screenWidth / 2 - 25,
                                    iApp.screenHeight / 2 - 40, 4, 1, 35, (byte) 5);
                        }
                        actionMenu.selected = lastMenuIndex;
                        state = 16;
                        break;
                    case -6:
                        // The left soft key opens the status screen after loading its images; a
                        // failed load leaves the failing image and the ones after it unset.
                        try {
                            stateImage = Image.createImage("/UI/state/state.i");
                            portraitFrame = Image.createImage("/UI/state/zib.i");
                            icon1 = Image.createImage("/UI/state/zi.i");
                            headImage = Image.createImage("/head/0.h");
                            bloodFrontImage = Image.createImage("/UI/state/bloodf.i");
                            bloodBackImage = Image.createImage("/UI/state/bloodb.i");
                            moneyImage = Image.createImage("/UI/state/money.i");
                            boxImage = Image.createImage("/UI/state/select.i");
                        } catch (IOException e) {
                            System.out.println("roleState = null");
                        }
                        state = 17;
                        break;
                    case -5:
                    case KEY_NUM5:
                        // Fire only acts when the player cannot move and gameMode is 5. Unpaused,
                        // it interacts with the unit at targetSlot. Paused, it picks the grid
                        // cell under the cursor.
                        if (!canMove(player) && gameMode == 5) {
                            if (!paused) {
                                if (!(getUnit(targetSlot) == null || battleMenu != null || getUnit(targetSlot).hp <= 0)) {
                                    getUnit(targetSlot).turnDirection(player.direction);
                                    loadScript(mapPack, getUnit(targetSlot).talkScript);
                                    setState(3);
                                }
                            } else if (cursorIndex >= 0 && cursorIndex < columns * gridRows) {
                                // A cell index is looked up in the trigger table, and its script
                                // runs when the cell has one.
                                int mapIndex = findTileIndex(cursorIndex);
                                if (mapIndex > -1) {
                                    loadScript(mapPack, "/" + mapFiles[mapIndex]);
                                    setState(3);
                                }
                            }
                        }
                        break;
                    case -4:
                    case KEY_NUM6:
                        keyRight = true;
                        break;
                    case -3:
                    case KEY_NUM4:
                        keyLeft = true;
                        break;
                    case -2:
                    case KEY_NUM8:
                        keyDown = true;
                        break;
                    case -1:
                    case KEY_NUM2:
                        menuSelection = 0;
                        keyUp = true;
                        break;
                    default:
                        break;
                }
                // The move happens at once on press, besides any movement later ticks make from
                // the same flags.
                handleDirectionKeys();
                // idleTimer is reset on each key in map play.
                idleTimer = 0;
                break;
            case 12:
                // Confirm pages through the dialog two lines at a time. E.g. with 5 lines,
                // msgScroll goes 0, 2, 3, 4, and the dialog closes when it reaches the last index.
                if (isSoftKeyConfirm(keyCode)) {
                    if (msgScroll + 2 >= dialogLines.length - 1)
                        msgScroll++;
                    else
                        msgScroll = msgScroll + 2;
                    if (msgScroll >= dialogLines.length - 1) {
                        // Closing the dialog resumes the script and returns to map play.
                        setState(3);
                        state = 11;
                    }
                }
                break;
            case 16:
                // The highlighted tab is remembered. The right soft key closes the menu and frees
                // it.
                actionMenu.handleKey(keyCode);
                lastMenuIndex = (byte) actionMenu.selectedIndex();
                if (keyCode == -7) {
                    actionMenu = null;
                    System.gc();
                    state = 11;
                }
                break;
            case 17:
                // Leaving the status screen drops all its images.
                if (keyCode == -7) {
                    moneyImage = null;
                    boxImage = null;
                    bloodBackImage = null;
                    bloodFrontImage = null;
                    headImage = null;
                    icon1 = null;
                    portraitFrame = null;
                    stateImage = null;
                    state = 11;
                }
                if (keyCode == KEY_NUM8 || keyCode == -2)
                    statusPage++;
                if (keyCode == KEY_NUM2 || keyCode == -1)
                    statusPage--;
                // When statusPage is even, the left soft key does nothing here. sendSms is only
                // reached on an odd count.
                if (Math.abs(statusPage) % 2 == 0) {
                    break;
                }
                if (keyCode == -6) {
                    sendSms();
                }
                break;
            case 18:
                systemMenu.handleKey(keyCode);
                if (keyCode == -7) {
                    systemMenu = null;
                    state = 11;
                }
                break;
            case 19:
                // Battle keys reach the menu only while it is enabled; events disable it while
                // they animate.
                if (battleMenu != null && battleMenu.enabled)
                    battleMenu.handleKey(keyCode);
                break;
            case 20:
                itemShopMenu.handleKey(keyCode);
                if (keyCode == -7) {
                    itemShopMenu = null;
                    state = 11;
                }
                break;
            case 21:
                // In the buy list, the title shows the effect of the highlighted item.
                buyItemMenu.handleKey(keyCode);
                buyItemMenu.title = actionLabels[buyItemMenu.selectedIndex()];
                if (keyCode == -7) {
                    state = 20;
                    itemShopMenu.makeCurrent();
                }
                if (isSoftKeyConfirm(keyCode)) {
                    // confirmMenu's title is also the tag that states 23/26 compare against to
                    // know where to return. Each string set here must match one of those
                    // comparisons exactly.
                    confirmMenu.title = "购买物品";
                    confirmMenu.reset();
                    confirmMenu.makeCurrent();

                    state = 23;
                }
                break;
            case 22:
                sellItemMenu.handleKey(keyCode);
                if (keyCode == -7) {
                    state = 20;
                    sellItemMenu = null;
                    itemShopMenu.makeCurrent();
                }
                // Selling needs at least one item in the bag.
                if (isSoftKeyConfirm(keyCode) && itemList.size() > 0) {
                    confirmMenu.title = "卖出物品";
                    confirmMenu.reset();
                    confirmMenu.makeCurrent();
                    state = 23;
                }
                break;

            case 23:
            case 26:
                // Cancel returns to the list the confirmation came from, chosen by comparing
                // confirmMenu.title.
                confirmMenu.handleKey(keyCode);
                if (keyCode == -7) {

                    if (confirmMenu.title.compareTo("购买物品") == 0) {
                        buyItemMenu.makeCurrent();
                        state = 21;
                    } else if (confirmMenu.title.compareTo("卖出物品") == 0) {
                        sellItemMenu.makeCurrent();
                        state = 22;
                    } else if (confirmMenu.title.compareTo("使用物品") == 0) {
                        // The "use item" confirmation returns to state 25 when the bag was opened
                        // in battle, or to 24 on the map.
                        if (prevScreenState == 19) {
                            itemMenu.makeCurrent();
                            state = 25;
                        } else {
                            itemMenu.makeCurrent();
                            state = 24;
                        }
                    }

                    if (confirmMenu.title.compareTo("购买装备") == 0) {
                        buyEquipMenu.makeCurrent();
                        state = 34;
                    } else if (confirmMenu.title.compareTo("卖出装备") == 0) {
                        sellEquipMenu.makeCurrent();
                        state = 35;
                    } else if (confirmMenu.title.compareTo("更换装备") == 0) {
                        changeEquipMenu.makeCurrent();
                        state = 30;
                    }
                }
                break;
            case 24:
            case 25:
                itemMenu.handleKey(keyCode);
                if (keyCode == -7) {
                    // prevScreenState tells whether the bag was opened in battle (19) or on the
                    // map.
                    if (prevScreenState == 19) {
                        battleMenu.makeCurrent();
                        state = 19;
                    } else {
                        state = 11;
                    }
                }
                // Confirming a non-empty bag asks for confirmation: state 26 inside battle, 23 on
                // the map.
                if (isSoftKeyConfirm(keyCode) && itemMenu.items.length > 0) {
                    if (itemMenu.selectedIndex() >= 0) {
                        confirmMenu.title = "使用物品";
                        confirmMenu.reset();
                        confirmMenu.makeCurrent();

                        if (prevScreenState == 19)
                            state = 26;
                        else
                            state = 23;
                    }
                }
                break;
            case 28:
                skillMenu.handleKey(keyCode);
                if (keyCode == -7) {
                    state = 11;
                }
                break;
            case 30:
                changeEquipMenu.handleKey(keyCode);
                // The title follows the highlighted row and shows that piece's stat text.
                if (changeEquipMenu.selectedIndex() >= 0) {
                    changeEquipMenu.title = attackStatTexts[equipIds[changeEquipMenu.selectedIndex()]];
                }
                if (keyCode == -7) {
                    state = 11;
                } else if (isSoftKeyConfirm(keyCode)) {
                    if (changeEquipMenu.selectedIndex() >= 0) {
                        int index = changeEquipMenu.selectedIndex();
                        if (index >= 0) {
                            // Rows that are equipped now are refused, so confirmation only appears
                            // for a different piece.
                            if (index != weaponSlot && index != armorSlot) {
                                confirmMenu.title = "更换装备";
                                confirmMenu.reset();
                                confirmMenu.makeCurrent();
                                state = 23;
                            } else {
                                showInfo("此装备正在使用中！", 500, (byte) 0);
                                changeEquipMenu.makeCurrent();
                            }
                        }
                    }
                }
                break;
            case 32:
                battleSkillMenu.handleKey(keyCode);
                if (keyCode == -7)
                    state = 19;
                else if (isSoftKeyConfirm(keyCode)) {
                    if (battleSkillMenu.selectedIndex() >= 0) {
                        // skillIds maps the menu row to a skill index, which is stored in skillIndex.
                        // skillCosts gives that skill's mana cost, and the cast is refused when
                        // player.mp is lower.
                        skillIndex = skillIds[battleSkillMenu.selectedIndex()];
                        if (player.mp < skillCosts[skillIndex]) {
                            showInfo("法力不足！", 400, (byte) 1);
                            battleSkillMenu.makeCurrent();
                        } else {
                            battleMenu.makeCurrent();
                            state = 19;
                            loadMagicImages(skillIndex);
                            startEvent(58);
                        }
                    }
                }
                break;
            case 33:
                equipShopMenu.handleKey(keyCode);
                if (keyCode == -7) {
                    state = 11;
                }
                break;
            case 34:
                buyEquipMenu.handleKey(keyCode);
                // Shop rows start at id 0, so the menu index is also the equipment id whose stat
                // text becomes the title.
                buyEquipMenu.title = attackStatTexts[buyEquipMenu.selectedIndex()];
                if (keyCode == -7) {
                    state = 33;
                    buyEquipMenu = null;
                    equipShopMenu.makeCurrent();
                }
                if (isSoftKeyConfirm(keyCode)) {
                    confirmMenu.title = "购买装备";
                    confirmMenu.reset();
                    confirmMenu.makeCurrent();
                    state = 23;
                }
                break;
            case 35:
                sellEquipMenu.handleKey(keyCode);
                if (keyCode == -7) {
                    state = 33;
                    sellEquipMenu = null;
                    equipShopMenu.makeCurrent();
                }
                // Selling needs at least one owned piece.
                if (isSoftKeyConfirm(keyCode) && equipCount > 0) {
                    confirmMenu.title = "卖出装备";
                    confirmMenu.reset();
                    confirmMenu.makeCurrent();
                    state = 23;
                }
                break;
            case 38:
                if (keyCode == -7) {
                    // This state returns to the state value held in pausedState and resumes the
                    // music.
                    state = pausedState;
                    resumeMusic();
                }
                break;
            case 40:
                battleShopMenu.handleKey(keyCode);
                // Purchases here are made by onEvent through the listener. Cancel goes back to
                // battle when the shop was opened there.
                battleShopMenu.title = actionLabels[battleShopMenu.selectedIndex()];
                if (keyCode == -7) {
                    if (itemContext == 19)
                        state = 19;
                    else
                        state = 11;
                }

                break;
            case 92:
                optionsMenu.handleKey(keyCode);
                break;
            // The logo also ends on a key once the same 25-frame delay has passed.
            case 100:
                if (delay > 25)
                    loadMainScreen();
                break;
            case 101: {
                // The menu gets a copy of the labels so the sound label can be edited per menu.
                String[] items = new String[mainMenuItems.length];
                for (int i = 0; i < mainMenuItems.length; i++) {
                    items[i] = mainMenuItems[i];
                }

                mainMenu = new MenuList(null, items, iApp.screenWidth / 2 - 30, iApp.screenHeight / 2 - 10, 4, 1,
                        maxTextWidth(mainMenuItems), (byte) 2);
                mainMenu.centered = 1;
                toggleSoundLabel();
                // State 104 is the interactive main menu.
                state = 104;
                repaint();
                break;
            }
            case 102:
                helpMenu.handleKey(keyCode);
                // Confirm or the right soft key leaves the help text.
                if (isSoftKeyConfirm(keyCode) || keyCode == -7) {
                    mainMenu.makeCurrent();
                    state = 104;
                }
                repaint();
                break;
            case 104:
                mainMenu.handleKey(keyCode);
                menuIndex = mainMenu.selectedIndex();
                switch (keyCode) {
                    case -7:
                        // The right soft key goes back to state 101, and the next key there
                        // rebuilds the menu.
                        state = 101;
                        break;
                    case -6:
                    case -5:
                    case KEY_NUM5:
                        switch (menuIndex) {
                            case 0:
                                recordFound = false;
                                startGameFromMenu();
                                repaint();
                                serviceRepaints();
                                break;
                            case 1:
                                // Loading only restores when "S1" has a record. Otherwise a new
                                // game starts.
                                RecordStoreHandler record = new RecordStoreHandler();
                                record.open("S1");
                                if (record.count() <= 0)
                                    recordFound = false;
                                else
                                    recordFound = true;
                                record.close();
                                startGameFromMenu();
                                repaint();
                                serviceRepaints();
                                break;
                            case 2:
                                // Toggles music and refreshes the label text.
                                if (soundOn == 1) {
                                    soundOn = 0;
                                    soundPlayer.stopPlayback();
                                } else {
                                    soundOn = 1;
                                    soundPlayer.play(true);
                                }
                                toggleSoundLabel();
                                break;
                            case 3:
                            case 4:
                                // Entries 3 and 4 map to helpTexts[0] and [1]. The text is
                                // wrapped to the screen width less 60 pixels.
                                String[] helpItems = wrapText(helpTexts[menuIndex - 3],
                                        iApp.screenWidth - 60);
                                System.gc();
                                helpMenu = new MenuList(null, helpItems, 20, 5, 11, 1,
                                        iApp.screenWidth, (byte) 4);
                                helpMenu.enabled = false;
                                helpMenu.visible = false;
                                helpMenu.autoScroll = true;
                                state = 102;
                                repaint();
                                serviceRepaints();
                                break;
                            case 5:
                                // Exit: shows the logo on white and counts down in state 109
                                // before iApp.exit.
                                initLogo();
                                break;
                            default:
                                break;
                        }
                        break;
                    case KEY_STAR:
                        // The star key deletes the record stores listed in "PAK", removing
                        // downloaded packs.
                        loadPackages();
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Any release clears every direction and fire flag, so releasing one of two held keys stops
     * both.
     */
    public void keyReleased(int keyCode) {
        keyRight = false;
        keyLeft = false;
        keyDown = false;
        keyUp = false;
        fireHeld = false;
    }

    /**
     * Lists owned equipment by name, showing at most five rows. The title is the first piece's
     * stat text, or a "no equipment" label when the list is empty.
     */
    public MenuList buildEquipMenu() {
        String[] weapons = new String[equipCount];
        for (int i = 0; i < equipCount; i++) {
            weapons[i] = equipNames[equipIds[i]];
        }
        byte count = equipCount;
        if (count > 5) {
            count = 5;
        }
        String title = "没有任何装备";
        if (equipCount > 0) {
            title = attackStatTexts[equipIds[0]];
        }

        if (equipCount == 0) {
            return new MenuList(title, weapons, (iApp.screenWidth - textWidth("没有任何装备")) / 2, iApp.screenHeight / 2,
                    1, 1, textWidth("没有任何装备"), (byte) 6);
        } else
            return new MenuList(title, weapons, (iApp.screenWidth - 84) / 2, (iApp.screenHeight - 120) / 2, count, 1,
                    maxTextWidth(attackStatTexts), (byte) 6);
    }

    /**
     * Type 1 lists ids 0 to sellCount - 1 at full price. Type 2 lists owned pieces at half price,
     * e.g. id 12 (600) sells for 300.
     */
    public MenuList buildEquipShopMenu(int type) {
        String[] weapons;
        int count;
        int length = equipNames.length;
        if (type == 1) {
            count = this.sellCount;
            weapons = new String[count];
            for (int i = 0; i < count; i++) {
                weapons[i] = this.equipNames[i] + " - " + this.bonusPrices[i] + "钱";
            }
        } else {
            count = this.equipCount;
            weapons = new String[count];
            for (int i = 0; i < count; i++) {
                weapons[i] = this.equipNames[this.equipIds[i]] + " - " + this.bonusPrices[this.equipIds[i]] / 2 + "钱";
            }
        }
        if (count > 5)
            count = 5;

        String title = null;
        if (type == 1) {
            if (sellCount > 0)
                title = attackStatTexts[0];
            else
                title = "没有可出售装备";
        }

        if (type == 2)
            title = "卖出装备";
        // The sell list sits 5 pixels higher than the buy list: y 28 for type 1, 23 for type 2.
        return new MenuList(title, weapons, 20, 18 + 10 - (type - 1) * 5, count, 1, 115, (byte) 0);
    }

    /**
     * Builds the bag menu. Type 0 lists names with effect hints, type 1 adds half the price for
     * selling, and type 2 leaves the title empty. At most four rows show at once.
     */
    public MenuList buildItemMenu(int type) {
        String[] names = new String[itemList.size()];
        int itemId = 0;
        int[] ids = new int[itemList.size()];

        for (int i = 0; i < names.length; i++) {
            itemId = itemIdAt(i);
            // The shown name is token 1 of the "-"-separated itemLabels entry. ids keeps the item id
            // for each row so hints can be filled in later.
            names[i] = getToken(itemLabels[itemId], 1, "-").trim();
            ids[i] = itemId;
            if (type == 1) {
                // The sell price is half of itemPrices with integer division, e.g. item 2 (250)
                // sells for 125.
                names[i] = names[i] + " - " + ((getPrice(itemId)) / 2) + "钱";
            }
        }
        int count = names.length;
        if (count > 4)
            count = 4;
        String title = "没有任何物品";
        if (names.length > 0 && type != 2)
            title = actionLabels[itemIdAt(0)];
        if (type == 1) {
            return new MenuList(null, names, (iApp.screenWidth - maxTextWidth(names)) / 2,
                    (iApp.screenHeight - (count * (24))) / 2, count, 1, maxTextWidth(names), (byte) 0);
        } else if (names.length == 0) {
            return new MenuList(title, names, (iApp.screenWidth - textWidth("没有任何物品")) / 2, iApp.screenHeight / 2,
                    1, 1, textWidth("没有任何物品"), (byte) 3);
        } else {
            MenuList menu = new MenuList(title, names, (iApp.screenWidth - maxTextWidth(names)) / 2,
                    (iApp.screenHeight - 96) / 2, 4, 1, 86, (byte) 3);
            menu.hints = new String[ids.length];
            for (int i = 0; i < ids.length; i++) {
                menu.hints[i] = actionLabels[ids[i]];
            }
            return menu;
        }
    }

    /**
     * Drops the battle menus and HUD images after a battle ends or the player escapes.
     */
    public void releaseCaches() {
        battleSkillMenu = null;
        attackMenu = null;
        battleMenu = null;
        panelImage = null;
        bottomBar = null;
        bgImage = null;
        battleCursorImage = null;
        unloadBackground();
        System.gc();
    }

    /**
     * Used after a successful retreat. A ready target gets its tick reset and is pointed in the
     * player's direction, through turnDirection when it already faces that way and setDirection
     * otherwise, then map play resumes.
     */
    private void swapEquipment() {

        if (getUnit(targetSlot).ready) {
            getUnit(targetSlot).resetTick();

            if (this.getUnit(this.targetSlot).direction == player.direction) {

                this.getUnit(this.targetSlot).turnDirection(player.direction);
            } else {
                this.getUnit(this.targetSlot).setDirection(player.direction);
            }
        }
        state = 11;
    } //选项
  public byte musicMode;
  public byte volume;

  /**
   * Handles a confirm from any menu that has this canvas as its listener. source selects the menu
   * and j is the chosen row. The confirmMenu branch finishes the action named by its title.
   */
  public void onEvent(Object source, int i, int j) {

    if (source == battleShopMenu) {
      // a full bag takes no purchase, so no money is paid for an item it refuses
      if (itemList.size() >= 30)
        showDialog("\u7269\u54c1\u7bb1\u5df2\u6ee1\uff01", 500);
      else
      switch (battleShopMenu.selectedIndex()) {

        case 0:
          // A purchase goes through only when player.money covers the price; grantGold then
          // gets the negated price. The selection index is also the item id. Ids 0-5 and 6-11
          // share the prices 50 to 550, and ids 12-15 cost 1000 to 2500.
          if (player.money >= 50) {
            grantGold( -50, false);
            addItem(0, true);
          }
          else {
            showDialog("金钱不足", 1000);
          }
          break;

        case 1:
          if (player.money >= 100) {
            grantGold( -100, false);
            addItem(1, true);
          }
          else {
            showDialog("金钱不足", 1000);
          }
          break;

        case 2:
          if (player.money >= 250) {
            grantGold( -250, false);
            addItem(2, true);
          } else {
            showDialog("金钱不足", 1000);
          }
          break;

        case 3:
          if (player.money >= 350) {
            grantGold( -350, false);
            addItem(3, true);
          }
          else {
            showDialog("金钱不足", 1000);
          }
          break;

        case 4:
          if (player.money >= 450) {
            grantGold( -450, false);
            addItem(4, true);
          } else {
            showDialog("金钱不足", 1000);
          }
          break;

        case 5:
          if (player.money >= 550) {
            grantGold( -550, false);
            addItem(5, true);
          } else {
            showDialog("金钱不足", 1000);
          }
          break;

        case 6:
          if (player.money >= 50) {
            grantGold( -50, false);
            addItem(6, true);
          }
          else {
            showDialog("金钱不足", 1000);
          }
          break;

        case 7:
          if (player.money >= 100) {
            grantGold( -100, false);
            addItem(7, true);
          }
          else {
            showDialog("金钱不足", 1000);
          }
          break;

        case 8:
          if (player.money >= 250) {
            grantGold( -250, false);
            addItem(8, true);
          } else {
            showDialog("金钱不足", 1000);
          }
          break;

        case 9:
          if (player.money >= 350) {
            grantGold( -350, false);
            addItem(9, true);
          }
          else {
            showDialog("金钱不足", 1000);
          }
          break;

        case 10:
          if (player.money >= 450) {
            grantGold( -450, false);
            addItem(10, true);
          } else {
            showDialog("金钱不足", 1000);
          }
          break;

        case 11:
          if (player.money >= 550) {
            grantGold( -550, false);
            addItem(11, true);
          } else {
            showDialog("金钱不足", 1000);
          }
          break;

        case 12:
          if (player.money >= 1000) {
            grantGold( -1000, false);
            addItem(12, true);
          }
          else {
            showDialog("金钱不足", 1000);
          }
          break;

        case 13:
          if (player.money >= 1500) {
            grantGold( -1500, false);
            addItem(13, true);
          } else {
            showDialog("金钱不足", 1000);
          }
          break;

        case 14:
          if (player.money >= 2000) {
            grantGold( -2000, false);
            addItem(14, true);
          } else {
            showDialog("金钱不足", 1000);
          }
          break;

        case 15:
          if (player.money >= 2500) {
            grantGold( -2500, false);
            addItem(15, true);
          }
          else {
            showDialog("金钱不足", 1000);
          }
          break;

        default:
          break;
      }
    }
    if (source == actionMenu) {
      switch (j) {

        // prevScreenState 24 marks the bag as opened from the map, so closing and using items come
        // back here.
        case 0:
          itemMenu = buildItemMenu(0);
          itemMenu.makeCurrent();
          prevScreenState = 24;
          state = 24;
          break;

        case 1:
          changeEquipMenu = buildEquipMenu();
          changeEquipMenu.reset();
          changeEquipMenu.makeCurrent();
          state = 30;
          break;

        case 2:
          skillMenu = buildSkillMenu(0);
          skillMenu.reset();
          skillMenu.makeCurrent();
          state = 28;
          break;

        case 3:
          // The system menu gets its own copy of the labels because toggleSoundLabel rewrites
          // entry 2.
          String labels[] = new String[mainMenuLabels.length];
          for (int x = 0; x < mainMenuLabels.length; x++) {
            labels[x] = mainMenuLabels[x];
          }

          systemMenu = new MenuList(null, labels, 52, 52, 4, 1, 86, (byte) 0);
          systemMenu.centered = 1;
          systemMenu.cellWidth = 100;
          toggleSoundLabel();
          systemMenu.centerX();
          systemMenu.centerY();
          state = 18;
          break;

        default:
          break;
      }
    }
    else if (source == optionsMenu) {
      ( (NamedValue) gameData.elementAt(34)).value = j;
      titleMenu = null;
      optionsMenu = null;
      menuTitle = null;
      options = null;
      System.gc();
      state = prevScreenState;
      setState(3);
    }
    else if (source == systemMenu) {
      switch (j) {

        case 0:
          saveGame();
          break;

        case 1:
          onReturn(0);
          break;

        case 2:
          if (soundOn == 1) {
            soundOn = 0;
            soundPlayer.stopPlayback();

          }
          else {
            soundOn = 1;
            soundPlayer.play(true);
          }
          toggleSoundLabel();
          break;

        case 3:
          loadGame();
          break;

        case 4:
          iApp.exit();
          break;

        default:
          break;
      }
    }
    else if (source == battleMenu) {
      switch (j) {

        case 0:
          // An attack computes damage first, then starts the lunge, hit and counterattack chain
          // from event 52.
          computeBattleStats(0);
          startEvent(52);
          battleMenu.makeCurrent();
          state = 19;
          break;

        case 1:
          battleSkillMenu.makeCurrent();
          state = 32;
          break;

        case 2:
          // Mode 1 sets player attack to 0 but still computes the enemy's damage, which the
          // counterattack after the item uses.
          computeBattleStats(1);
          if (state == 19) {
            itemMenu = buildItemMenu(0);
          }
          itemMenu.makeCurrent();
          prevScreenState = 19;
          state = 25;
          break;

        case 3:
          // Retreat succeeds when random.nextInt() is even and the target allows escape. Otherwise
          // a notice shows and the enemy attacks.
          if (random.nextInt() % 2 == 0 && getUnit(targetSlot).canEscape) {
            releaseCaches();
            swapEquipment();
          }
          else {
            showInfo("撤退失败！", 300, (byte) 0);
            computeBattleStats(0);
            startEvent(54);
          }
          break;

        case 4:
          // The battle shop reuses battleShopMenu and goes to state 40.
          openMenu(3, 1);
          break;

        default:
          break;
      }
    }
    else if (source == itemShopMenu) {
      switch (j) {

        case 0:
          // Buying opens the list that belongs to the shop opened last. From battle (menuMode 3)
          // it only switches to state 40 when opened with itemContext 19.
          if (menuMode == 1) {
            buyItemMenu.reset();
            buyItemMenu.title = actionLabels[0];
            buyItemMenu.makeCurrent();
            state = 21;
          }
          else if (menuMode == 3) {
            battleShopMenu.reset();
            battleShopMenu.title = actionLabels[0];
            battleShopMenu.makeCurrent();
            if (itemContext == 19) {
              state = 40;
            }
          }
          break;

        case 1:
          sellItemMenu = buildItemMenu(1);
          sellItemMenu.setListener(this);
          sellItemMenu.title = "卖出物品";
          sellItemMenu.makeCurrent();
          state = 22;
          break;

        default:
          break;
      }
    }
    else if (source == equipShopMenu) {
      switch (j) {

        case 0:
          buyEquipMenu = buildEquipShopMenu(1);
          buyEquipMenu.title = attackStatTexts[0];
          buyEquipMenu.makeCurrent();
          state = 34;
          break;

        case 1:
          sellEquipMenu = buildEquipShopMenu(2);
          sellEquipMenu.setListener(this);
          sellEquipMenu.title = "卖出装备";
          sellEquipMenu.makeCurrent();
          state = 35;
          break;

        default:
          break;
      }
    }
    else if (source == confirmMenu) {
      if (confirmMenu.title.compareTo("购买物品") == 0) {
        // State 21 is set before addItem, because addItem checks and deducts the price only in
        // state 21.
        buyItemMenu.makeCurrent();
        state = 21;
        if (j == 0) {
          addItem(buyItemMenu.selectedIndex(), false);
        }
      }
      else if (confirmMenu.title.compareTo("购买装备") == 0) {
        if (j == 0) {
          int equipId = buyEquipMenu.selectedIndex();
          // The equipment price comes from bonusPrices at the selected menu index, which is also
          // the id passed to addEquip.
          if (player.money < bonusPrices[equipId]) {
            showInfo("金钱不足！", 500, (byte) 0);
          } else {
            player.money -= bonusPrices[equipId];
            addEquip( (byte) equipId, false);
          }
        }
        buyEquipMenu.makeCurrent();
        state = 34;
      }
      else if (confirmMenu.title.compareTo("卖出装备") == 0) {
        if (j == 0) {
          byte equipId = equipIds[sellEquipMenu.selectedIndex()];
          int row = sellEquipMenu.selectedIndex();
          if (row == weaponSlot || row == armorSlot) {
            showInfo("此装备正在使用中！", 500, (byte) 0);
          }
          else {
            player.money += bonusPrices[equipId] / 2;
            // Shifts later entries left by one to close the gap. The last array slot keeps its old
            // value, so equipCount, not equipIds.length, gives how many entries are real.
            for (int slot = row; slot < equipIds.length - 1; slot++) {
              equipIds[slot] = equipIds[slot + 1];
            }
            equipCount--;
            // weaponSlot and armorSlot are positions in equipIds, so any slot after the removed
            // one moves down by one to keep pointing at the same equipment.
            if (weaponSlot > row) {
              weaponSlot--;
            }
            if (armorSlot > row) {
              armorSlot--;
            }
            sellEquipMenu.removeItem(row);
          }
        }
        sellEquipMenu.makeCurrent();
        state = 35;
      }
      else if (confirmMenu.title.compareTo("卖出物品") == 0) {
        if (j == 0) {
          int row = sellItemMenu.selectedIndex();
          int itemId = itemIdAt(row);
          // Only entries with a valid id are sold. itemList and sellItemMenu are trimmed at the same
          // index so they stay aligned; the refund is half the item price.
          if (itemId >= 0) {
            itemList.removeElementAt(row);
            sellItemMenu.removeItem(row);
            player.money += getPrice(itemId) / 2;
          }
        }
        state = 22;
        sellItemMenu.makeCurrent();
      }
      else if (confirmMenu.title.compareTo("更换装备") == 0) {
        if (j == 0) {
          int row = changeEquipMenu.selectedIndex();
          // A positive attackBonus marks a weapon. The old weapon's bonus is removed before the
          // new one is added, e.g. swapping id 0 (20) for id 2 (60) raises attack by 40.
          if (attackBonus[equipIds[row]] > 0) {
            if (weaponSlot >= 0) {
              player.attack -= attackBonus[equipIds[weaponSlot]];
            }
            player.attack += attackBonus[equipIds[row]];
            weaponSlot = row;
          }
          else {
            // Armour is swapped in the same way on defense.
            if (armorSlot >= 0) {
              player.defense -= armorDefenses[equipIds[armorSlot]];
            }
            player.defense += armorDefenses[equipIds[row]];
            armorSlot = row;
          }
        }
        state = 30;
        changeEquipMenu.makeCurrent();
      }
      else if (confirmMenu.title.compareTo("使用物品") == 0) {
        int k = -1;
        if (j == 0) {
          int row = itemMenu.selectedIndex();
          if (row >= 0) {
            k = itemIdAt(row);
            if (!useItem(k)) {
              return;
            }
            // The used item leaves the bag and the menu is rebuilt from the shorter list.
            itemList.removeElementAt(row);
            itemMenu.removeItem(row);
            if (itemList.size() > 0) {
              itemMenu = buildItemMenu(0);
            }
            else {
              itemMenu = buildItemMenu(0);
            }
          }
        }
        // Returns to the battle menu or the bag, depending on where the bag was opened.
        state = prevScreenState;
        if (state == 19) {
          battleMenu.makeCurrent();
        }
        else {
          itemMenu.makeCurrent();
        }
        // usedItemId records the item just used, only during battle and only when an item was
        // actually used; event 56 then shows its gain and hands over to the enemy's turn.
        if (state == 19 && k > -1) {
          usedItemId = k;
          startEvent(56);
        }
      }
    }
  }

  /**
   * Adds i to player.hp and caps it at player.maxHp.
   */
  public void restoreHealth(int i) {
    player.hp += i;
    if (player.hp > player.maxHp) {
      player.hp = player.maxHp;
    }
  }

  /**
   * Adds i to player.mp and caps it at player.maxMp.
   */
  public void restoreMana(int i) {
    player.mp += i;
    if (player.mp > player.maxMp) {
      player.mp = player.maxMp;
    }
  }


  /**
   * Bonus of the equipped weapon, or 0 with none; levelUp uses it to keep the bonus in
   * player.attack.
   */
  public int getWeaponAttack() {
    if (weaponSlot >= 0) {
      return attackBonus[equipIds[weaponSlot]];
    }
    else {
      return 0;
    }
  }

  /**
   * Defense of the equipped armour, or 0 with none.
   */
  public int getArmorDefense() {
    if (armorSlot >= 0) {
      return armorDefenses[equipIds[armorSlot]];
    }
    else {
      return 0;
    }
  }


  /**
   * Mode 1 (item or spell) deals no normal damage. The enemy's numbers grow with the player's:
   * e.g. unit attack 30, player attack 100 at level 5 gives 30 + 500/95 = 35.
   */
  public void computeBattleStats(int i) {
    if (i == 1) {
      playerAttack = 0;
      playerDefense = player.defense;
    }
    else {
      playerAttack = player.attack;
      playerDefense = player.defense;
    }
    enemyAttack = getUnit(targetSlot).attack + player.attack * player.level / 95;
    enemyDefense = getUnit(targetSlot).defense + player.defense * player.level / 100;
    // The random part is a remainder of -5 to 5 times level for the player's hit and -4 to 4 times
    // level for the enemy's. A negative total is replaced by a random 0 to 19.
    damageToEnemy = playerAttack - enemyDefense + (random.nextInt() % 6) * player.level;
    damageToPlayer = enemyAttack - playerDefense + (random.nextInt() % 5) * player.level;
    if (damageToEnemy < 0) {
      damageToEnemy = Math.abs(random.nextInt() % 20);
    }
    if (damageToPlayer < 0) {
      damageToPlayer = Math.abs(random.nextInt() % 20);
    }
  }

  /**
   * Item ids 0-5 restore hp, 6-11 restore mp, and 12-15 restore both, by a flat amount or a
   * percentage of the cap. E.g. id 3 with maxHp 200 restores 100. Returns true for every id; unknown
   * ids change nothing.
   */
  public boolean useItem(int i) {
    switch (i) {

      case 0:
        restoreHealth(50);
        break;

      case 1:
        restoreHealth(100);
        break;

      case 2:
        restoreHealth(player.maxHp * 30 / 100);
        break;

      case 3:
        restoreHealth(player.maxHp * 50 / 100);
        break;

      case 4:
        restoreHealth(player.maxHp * 80 / 100);
        break;

      case 5:
        restoreHealth(player.maxHp);
        break;

      case 6:
        restoreMana(50);
        break;

      case 7:
        restoreMana(100);
        break;

      case 8:
        restoreMana(player.maxMp * 30 / 100);
        break;

      case 9:
        restoreMana(player.maxMp * 50 / 100);
        break;

      case 10:
        restoreMana(player.maxMp * 80 / 100);
        break;

      case 11:
        restoreMana(player.maxMp);
        break;

      case 12:
        restoreHealth(player.maxHp * 30 / 100);
        restoreMana(player.maxMp * 30 / 100);
        break;

      case 13:
        restoreHealth(player.maxHp * 50 / 100);
        restoreMana(player.maxMp * 50 / 100);
        break;

      case 14:
        restoreHealth(player.maxHp * 80 / 100);
        restoreMana(player.maxMp * 80 / 100);
        break;

      case 15:
        restoreHealth(player.maxHp);
        restoreMana(player.maxMp);
        break;

      default:
        break;
    }
    return true;
  }

  /**
   * Deducts the spell's mp cost before anything loads. It then sets damageToEnemy to the fixed
   * skillPower value, replacing the damage computeBattleStats(1) just worked out. damageToPlayer
   * from that call is kept.
   */
  public void loadMagicImages(int i) {
    // Mode 1 stats are computed first so the enemy's counterattack damage is ready.
    System.gc();
    computeBattleStats(1);
    player.mp -= skillCosts[i];
    damageToEnemy = skillPower[i];
    try {
      switch (i) {

        case 0:
          frameImages[0] = Image.createImage("/magic/1/fire1.m");
          frameImages[1] = Image.createImage("/magic/1/fire2.m");
          frameImages[2] = Image.createImage("/magic/1/fire3.m");
          break;

        case 1:
          frameImages[0] = Image.createImage("/magic/2/sky1.m");
          frameImages[1] = Image.createImage("/magic/2/sky2.m");
          frameImages[2] = Image.createImage("/magic/2/sky3.m");
          frameImages[3] = Image.createImage("/magic/2/sky4.m");
          break;

        case 2:
          frameImages[0] = Image.createImage("/magic/3/turn1.m");
          frameImages[1] = Image.createImage("/magic/3/turn2.m");
          frameImages[2] = Image.createImage("/magic/3/turn3.m");
          frameImages[3] = Image.createImage("/magic/3/turn4.m");
          break;

        case 3:
          frameImages[0] = Image.createImage("/magic/4/blood1.m");
          frameImages[1] = Image.createImage("/magic/4/blood2.m");
          frameImages[2] = Image.createImage("/magic/4/blood3.m");
          frameImages[3] = Image.createImage("/magic/4/blood4.m");
          break;

        // Skill 4 uses the fire frames in slots 0 to 2 and the turn frames in slots 3 to 6.
        case 4:
          frameImages[0] = Image.createImage("/magic/1/fire1.m");
          frameImages[1] = Image.createImage("/magic/1/fire2.m");
          frameImages[2] = Image.createImage("/magic/1/fire3.m");
          frameImages[3] = Image.createImage("/magic/3/turn1.m");
          frameImages[4] = Image.createImage("/magic/3/turn2.m");
          frameImages[5] = Image.createImage("/magic/3/turn3.m");
          frameImages[6] = Image.createImage("/magic/3/turn4.m");
          break;

        default:
          break;
      }
    }
    catch (IOException ioexception) {
      System.out.print("magicImg is error");
    }
  }

  /**
   * frame restarts only outside a magic animation, so while castingSpell is set the frame count
   * runs on across the chained events.
   */
  public void startEvent(int i) {
    refresh();
    eventId = i;
    // Outside a spell, each event starts counting from frame 0.
    if (!castingSpell) {
      frame = 0;
    }
    eventRunning = true;
    // Events: 50 shake, 51 battle intro, 52 hero lunge, 53 enemy hit, 54 enemy lunge, 55 hero hit,
    // 56 item gain, 57 battle end, 58 spell. Each case sets the flags renderScene draws from.
    switch (i) {

      case 50:
        inputLocked = true;
        break;

      case 51:
        battleMenu.enabled = false;
        aiActive = true;
        break;

      case 52:
        aiActive = false;
        battleMenu.enabled = false;
        heroLunging = true;
        break;

      case 53:
        enemyHit = true;
        break;

      case 54:
        enemyHit = false;
        heroLunging = false;
        battleMenu.enabled = false;
        enemyLunging = true;
        break;

      case 55:
        heroHit = true;
        break;

      case 56:
        aiActive = false;
        showingItemGain = true;
        battleMenu.enabled = false;
        break;

      case 57:
        battleMenu.enabled = false;
        break;

      case 58:
        aiActive = false;
        // The spell cursor image stays loaded until event 54 ends.
        cursorImage2 = imageArchive.getImage("/rf.i");
        castingSpell = true;
        battleMenu.enabled = false;
        player.startEffect(0, 100);
        break;

      default:
        break;
    }
  }

  /**
   * Paints immediately instead of waiting for the next frame.
   */
  public void refresh() {
    repaint();
    serviceRepaints();
  }

  /**
   * Advances the running event by one frame and ends it when its frame count is reached. Events 56
   * and 58 have no case here; renderScene ends them by frame count from paint.
   */
  public void tickEvent() {
    frame++;
    switch (eventId) {

      case 50:
        // Each tick moves the remaining shake toward zero by shakeAmount and moves the camera with
        // it, e.g. shakeOffsetX 6 with amount 2 takes three ticks. The event ends only when both
        // reach exactly zero.
        if (shakeOffsetX > 0) {
          shakeOffsetX -= shakeAmount;
          offsetX -= shakeAmount;
        }
        if (shakeOffsetX < 0) {
          shakeOffsetX += shakeAmount;
          offsetX += shakeAmount;
        }
        if (shakeOffsetY > 0) {
          shakeOffsetY -= shakeAmount;
          offsetY -= shakeAmount;
        }
        if (shakeOffsetY < 0) {
          shakeOffsetY += shakeAmount;
          offsetY += shakeAmount;
        }
        if (shakeOffsetX == 0 && shakeOffsetY == 0) {
          finishEvent(50);
        }
        break;

      case 51:
        // The battle intro lasts 21 ticks.
        if (frame > 20) {
          finishEvent(51);
        }
        break;

      case 52:
        // The hero's effect starts at frame 5, and the lunge ends after frame 6.
        if (frame > 6) {
          finishEvent(52);
        }
        if (frame == 5) {
          player.startEffect(0, 200);
        }
        break;

      case 53:
        if (frame >= 3) {
          finishEvent(53);
        }
        break;

      case 54:
        if (frame >= 9) {
          finishEvent(54);
        }
        break;

      case 55:
        if (frame >= 3) {
          finishEvent(55);
        }
        break;

      case 57:
        finishEvent(57);
        break;

      default:
        break;
    }
    refresh();
  }

  /**
   * Ends event i and starts the next event of the battle chain, or returns to the map.
   */
  public void finishEvent(int i) {
    eventRunning = false;
    eventId = -1;
    if (!castingSpell) {
      frame = 0;
    }
    switch (i) {

      case 50:
        inputLocked = false;
        state = 11;
        setState(3);
        break;

      case 51:
        battleMenu.enabled = true;
        inputLocked = false;
        // With battleStage 1, the enemy strikes first after the intro.
        if (battleStage == 1) {
          startEvent(54);
        }
        state = 19;
        break;

      case 52:
        heroLunging = false;
        // During a spell, event 58's end continues the chain instead.
        if (!castingSpell) {
          startEvent(53);
        }
        break;

      case 53:
        enemyHit = false;
        // The damage is applied when the hit animation ends. A unit at or below 0 ends the battle,
        // otherwise the enemy attacks.
        getUnit(targetSlot).hp -= damageToEnemy;
        if (getUnit(targetSlot).hp <= 0) {
          startEvent(57);
        }
        else {
          startEvent(54);
        }
        break;

      case 54:
        // The spell image is dropped once the enemy starts its turn.
        cursorImage2 = null;
        System.gc();
        enemyLunging = false;
        startEvent(55);
        break;

      case 55:
        // Each enemy hit lowers the unit's mp by a tenth of its maxMp, floored at 0, e.g. maxMp 95
        // takes 9.
        int k = getUnit(targetSlot).maxMp / 10;
        getUnit(targetSlot).mp -= k;
        if (getUnit(targetSlot).mp < 0) {
          getUnit(targetSlot).mp = 0;
        }
        heroHit = false;
        battleMenu.enabled = true;
        // The counterattack lands. A player at 0 ends the battle as a loss.
        player.hp -= damageToPlayer;
        if (player.hp <= 0) {
          player.hp = 0;
          startEvent(57);
        }
        aiActive = true;
        break;

      case 56:
        showingItemGain = false;
        startEvent(54);
        break;

      case 57:
        releaseCaches();
        System.gc();
        if (player.hp > 0) {
          String s = "";
          // The experience reward is 80 to 119 percent of the unit's exp, e.g. exp 50 gives
          // 40 to 59.
          int reward = getUnit(targetSlot).exp * (80 + Math.abs(random.nextInt()) % 40) / 100;
          player.exp = player.exp + reward;
          s = s + "经验增加：" + reward;
          // One time in twenty the player also gets 0 to 149 coins. Otherwise an item drops when
          // random.nextInt() % 30 is 1.
          if (Math.abs(random.nextInt()) % 20 == 1) {
            int amount = Math.abs(random.nextInt() % 150);
            grantGold(amount, false);
            s = s + "\n得到金钱：" + amount;
          }
          else if (random.nextInt() % 30 == 1) {
            // Drops come only from the first itemLabels.length - 4 ids. herbNames is indexed with the
            // same value, so it must be at least that long.
            int itemId = Math.abs(random.nextInt()) % (itemLabels.length - 4);
            addItem(itemId, false);
            s = s + "\n得到：" + herbNames[itemId];
          }
          // Only one level is gained per battle, even when the reward covers more.
          if (player.exp >= getExpForLevel()) {
            levelUp();
            s = "升级至：" + player.level + "\n" + s;
          }
          if (getUnit(targetSlot).hp <= 0) {
            // A defeated unit runs its defeat script. One without a script is restored by respawn
            // and stays on the map.
            if (getUnit(targetSlot).defeatScript != null) {
              loadScript(mapPack, getUnit(targetSlot).defeatScript);
            }
            else {
              respawn();
            }
          }
          scriptLine = 0;
          // The result text is inserted at the front of scriptLines with a leading "4".
          scriptLines.insertElementAt("4" + s, 0);
          battleStage = 0;
        }
        else {
          // A lost battle runs the bundled end script.
          loadScript(imageArchive, "/end.s");
          battleStage = 0;
        }
        state = 11;
        itemContext = 11;
        // The result dialog or end script runs next, in map play.
        setState(3);
        break;

      case 58:
        castingSpell = false;
        for (int frameIndex = 0; frameIndex < frameImages.length; frameIndex++) {
          // The spell frames are released before the chain goes on.
          frameImages[frameIndex] = null;
        }
        System.gc();
        // A spell whose skillPower entry is 0 skips the damage step and goes straight to the
        // enemy's turn.
        if (skillPower[skillIndex] != 0) {
          startEvent(53);
        }
        else {
          startEvent(54);
        }
        break;

      default:
        break;
    }
    System.gc();
  }

  public void respawn() {
    spawnUnit(targetSlot);
  }

  // The defeated unit in that slot stands again where it fell, with full hp and mp.
  public void spawnUnit(int id) {
    FighterSprite unit = getUnit(id);
    unit.hp = unit.maxHp;
    unit.mp = unit.maxMp;
  }

  // The line drawn at the top of the map.
  public void setStatus(String text) {
    statusText = text;
  }

  /**
   * Runs only in gameMode 5 and moves at most one direction per call, in the order keyDown, keyUp,
   * keyRight, keyLeft.
   */
  public void handleDirectionKeys() {
    if (gameMode != 5) {
      return;
    }
    if (keyDown) {
      moveHero(3);
    }
    else if (keyUp) {
      moveHero(1);
    }
    else if (keyRight) {
      moveHero(2);
    }
    else if (keyLeft) {
      moveHero(4);
    }
    if (fireHeld) {
      idleTimer++;
    }
  }

  /**
   * After more than 10 ticks of its own counter, a unit within 1 to 2 tiles of the player on the x
   * axis turns toward it on x. Failing that, it turns toward it on y. E.g. 40 pixels apart with
   * 16-pixel tiles is 2 tiles. canMove can run bump scripts as a side effect.
   */
  public void chasePlayer(FighterSprite unit) {
    if (unit.tick > 10) {
      int i = Math.abs(unit.posX - player.posX) / tileWidth;
      int j = Math.abs(unit.posY - player.posY) / tileHeight;
      byte oldDirection = unit.direction;
      if (i <= 2 && i > 0) {
        if (unit.posX > player.posX) {
          unit.setDirection(2);
        }
        else if (unit.posX < player.posX) {
          unit.setDirection(4);
        }
      }
      else if (j <= 2 && j > 0) {
        if (unit.posY > player.posY) {
          unit.setDirection(3);
        }
        else if (unit.posY < player.posY) {
          unit.setDirection(1);
        }
      }
      // A turn that would be blocked is undone, so the unit keeps walking its old way.
      if (!canMove(unit)) {
        unit.direction = oldDirection;
      }
    }
  }

    static String[] questLabels;
    int moveTimer;
    int itemFlag;
    String stateKey;
    public Image[] portraitImages;
    public byte soundMode;
    public boolean musicEnabled;
    Image coverImage;
    private boolean flowersOn;
    private Image nightImage;

    /**
     * One game tick: expires the info overlay, runs one script line, updates the current state,
     * then either steps the running event or reads the direction keys.
     */
    public void tick()
    {
        if (infoVisible)
        {
            // infoTick counts up in frameDelay steps. With frameDelay 50 and infoDuration 1000,
            // the info overlay stays for 20 ticks before the pending return runs.
            infoTick += frameDelay;
            if (infoTick >= infoDuration)
            {
                infoVisible = false;
                if (pendingReturn)
                {
                    // After a failed download with a map loaded, the script is dropped, the tiles
                    // are reloaded and map play resumes. Without a map it returns to the main
                    // screen.
                    if (mapName != null)
                    {
                        setState(5);
                        scriptLines.removeAllElements();
                        loadTiles(mapKey);
                        state = 11;
                    } else
                    {
                        onReturn(0);
                    }
                    pendingReturn = false;
                }
            }
        }

        // Runs at most one script line per tick, and only in gameMode 3.
        loadNext();
        ++frame;
        switch (state)
        {
            case 11:
                handleDirectionKeys();
                // Element 0 is the player, so the loop starts at 1. The unit that a scripted walk
                // is moving is skipped.
                for (int unitIndex = 1; unitIndex < units.size(); ++unitIndex)
                {
                    FighterSprite unit = (FighterSprite) units.elementAt(unitIndex);
                    if (selectedUnit != unitIndex && unit.ready)
                    {
                        // Each idle unit turns at random about one tick in 30. Visible units that
                        // can move chase and step, and blocked ones turn at once.
                        maybeTurn(unit, 30);
                        if (overlapsUnit(unit))
                        {
                            if (canMove(unit))
                            {
                                chasePlayer(unit);
                                tickUnit(unit);
                            } else
                            {
                                maybeTurn(unit, 1);
                            }
                        }
                    }
                }
                break;

            case 12:
                // Cycles cursorFrame 0 to 4 for the blinking prompt under the dialog.
                if (cursorFrame++ > 3)
                {
                    cursorFrame = 0;
                }
                break;

            case 14:
                // msgElapsed counts the time the message has shown. It is reset to 0
                // so the next message starts its timing from zero.
                msgElapsed += frameDelay;
                if (msgElapsed >= dialogDuration)
                {
                    needsRedraw = false;
                    msgElapsed = 0;
                    setState(3);
                    if (itemContext == 19)
                    {
                        // A notice from battle returns to the battle menu; any other returns to
                        // map play.
                        state = 19;
                    } else
                    {
                        state = 11;
                    }
                    itemContext = 0;
                }
                break;

            case 36:
                // targetTick is compared before it is incremented. Starting from 0 with
                // targetSteps 3, four moves run, and the fifth tick ends the event.
                if (targetTick++ <= targetSteps)
                {
                    if (selectedUnit == 0)
                    {
                        moveHero(targetDirection);
                    } else
                    {
                        FighterSprite unit = getUnit(selectedUnit);
                        if (canMove(unit))
                        {
                            tickUnit(unit);
                        }
                    }
                } else
                {
                    setState(3);
                    state = 11;
                    // selectedUnit -1 lets the walked unit wander again.
                    selectedUnit = -1;
                }
                break;
        }
        // During loading (state 13) the automatic step is held back. When eventRunning is off, player
        // input is read instead. Exactly one of the two runs per tick.
        if (eventRunning && state != 13)
        {
            tickEvent();
        }

        if (!eventRunning)
        {
            handleDirectionKeys();
        }
    }

    /**
     * Draws the current screen in layers: a background switch, the map and sprites, menus, then
     * overlays. Several states pass through more than one switch.
     */
    public void paint(Graphics graphics)
    {

        // Until debugEnabled reaches 1, only the splash screen is drawn. Each call decodes one of
        // the first 20 stringTable entries, so the decoding is spread over 20 repaints rather than
        // done at once.
        if (debugEnabled < 1)
        {
            if (textIndex < 20)
            {
                // Each decoded entry replaces its source text in stringTable.
                stringTable[textIndex] = decodeString(stringTable[textIndex]);
                textIndex++;
            }
            graphics.setColor(0);
            graphics.fillRect(0, 0, getWidth(), getHeight());
            graphics.setColor(0xffffff);
            if (splashImage != null)
            {
                // Anchor 3 centres the splash image on the screen.
                graphics.drawImage(splashImage, getWidth() / 2, getHeight() / 2, 3);
            }
            return;
        }

        graphics.setFont(textFont);
        switch (state)
        {
            case -100:
                // The sound choice screen: a badge with a highlight that follows soundChoice.
                graphics.setColor(0);
                graphics.fillRect(0, 0, iApp.screenWidth, iApp.screenHeight);
                graphics.drawImage(badgeImage, (iApp.screenWidth - badgeImage.getWidth()) / 2, (iApp.screenHeight - badgeImage.getHeight()) / 2, 0);
                // soundChoice is a byte and can wrap negative. Math.abs keeps the parity test
                // working, and -128 is widened to int before abs, giving 128. Each parity draws a
                // different glow image at its own offset.
                if (Math.abs(soundChoice) % 2 == 0)
                {
                    graphics.drawImage(badgeGlowA, (iApp.screenWidth - badgeImage.getWidth()) / 2 + 7, (iApp.screenHeight - badgeImage.getHeight()) / 2 + 8, 0);
                } else
                {
                    graphics.drawImage(badgeGlowB, (iApp.screenWidth - badgeImage.getWidth()) / 2 + 7, (iApp.screenHeight - badgeImage.getHeight()) / 2 + 27, 0);
                }
                break;

            case 19:
            case 25:
            case 26:
            case 31:
            case 32:
                // The battle background is drawn first, and renderScene adds the fighters in the
                // later switch.
                if (backgroundImage != null)
                {
                    drawBackground(graphics);
                }
                break;

            case 27:
                // The download screen: black with the message text.
                graphics.setColor(0);
                graphics.fillRect(0, 0, iApp.screenWidth, iApp.screenHeight);
                graphics.setColor(colorWhite);
                if (message != null)
                {
                    graphics.drawString(message, 10, 50, Graphics.TOP | Graphics.LEFT);
                }
                break;

            case 38:
                // Pause screen. Its repaint keeps it redrawn until the right soft key resumes.
                String s = "QM友情提示\n游戏暂停\n按右软键返回\n\n如果您在打电话，请\n挂断电话后返回游戏";
                String lines[] = wrapText(s, iApp.screenWidth);
                System.gc();
                graphics.setColor(0);
                graphics.fillRect(0, 0, iApp.screenWidth, iApp.screenHeight);
                graphics.setColor(0xff);
                for (int i = 0; i < lines.length; i++)
                {
                    graphics.drawString(lines[i], (iApp.screenWidth - smallFont.stringWidth(lines[i])) / 2 - 10, 40 + i * 18, Graphics.TOP | Graphics.LEFT);
                }

                repaint();
                break;

            case 51:
                // The intro can also end from paint, after three paint calls, whichever comes
                // first with tickEvent's 20-frame limit.
                delay++;
                if (delay > 2)
                {
                    finishEvent(51);
                }
                break;

            case 92:
                titleMenu.paintItems(graphics);
                optionsMenu.paintItems(graphics);
                break;

        }

        // Map states. Drawing order is ground buffer, night layer, arrows, the "sp" unit, other
        // visible units nearest last, overlay tiles, emote, caption, fade bars, weather and
        // picture.
        switch (state)
        {
            case 11:
            case 12:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 28:
            case 30:
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
                try
                {
                    if (tileWidth != 0 && tileHeight != 0 && state != 13)
                    {
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, iApp.screenWidth, iApp.screenHeight);

                        // updateScroll brings bufferImage up to date before paintMap copies it to
                        // the screen.
                        updateScroll();
                        paintMap(graphics);
                        if (nightOn)
                        {
                            drawNightOverlay(graphics);
                        } else if (nightImage != null)
                        {
                            // 释放遮罩缓存
                            nightImage = null;
                        }

                        drawArrows(graphics);
                        int[] sortKeys = new int[units.size()];
                        int[] sortOrder = new int[units.size()];
                        if (state != 19 && state != 25 && state != 26)
                        {
                            // The sort key is a unit's bottom edge, posY + height, so units lower
                            // on the map are drawn later and appear in front.
                            for (int i = 0; i < sortKeys.length; i++)
                            {
                                sortKeys[i] = ((FighterSprite) units.elementAt(i)).posY + ((FighterSprite) units.elementAt(i)).height;
                                sortOrder[i] = i;
                            }

                            // selection sort by bottom edge so nearer units are drawn last
                            for (int i = 0; i < units.size() - 1; i++)
                            {
                                int minKey = sortKeys[i];
                                int minIndex = sortOrder[i];
                                int minPos = i;
                                for (int k = i + 1; k < units.size(); k++)
                                {
                                    if (sortKeys[k] < minKey)
                                    {
                                        minKey = sortKeys[k];
                                        minIndex = sortOrder[k];
                                        minPos = k;
                                    }
                                }
                                sortKeys[minPos] = sortKeys[i];
                                sortKeys[i] = minKey;
                                sortOrder[minPos] = sortOrder[i];
                                sortOrder[i] = minIndex;
                            }

                            // The unit named "sp" is always drawn first, under every other unit,
                            // and is skipped in the sorted pass.
                            FighterSprite unit = findActor("sp");
                            if (unit != null)
                                unit.drawSprite(graphics, offsetX, offsetY);
                            for (int i = 0; i < sortOrder.length; i++)
                            {
                                FighterSprite unit2 = (FighterSprite) units.elementAt(sortOrder[i]);
                                if (overlapsUnit(unit2) && unit2.name.compareTo("sp") != 0)
                                    unit2.drawSprite(graphics, offsetX, offsetY);
                            }

                        }
                        // The overlay byte of each visible cell is drawn over the units, so those
                        // tiles hide sprites that walk behind them.
                        for (int row = getFirstRow(); row < getFirstRow() + getRowsShown(); row++)
                        {
                            for (int column = getFirstColumn(); column < getFirstColumn() + getColumnsShown(); column++)
                            {
                                if (getMapCell(column, row, 1) != 0)
                                {
                                    drawImage(graphics, tileImages[getMapCell(column, row, 1) - 1], column * tileWidth + offsetX, row * tileHeight + offsetY);
                                }
                            }

                        }

                    }
                } catch (Exception ignored)
                {
                }
                drawEmote(graphics);
                if (statusText != null)
                {
                    drawOutlinedText(graphics, statusText, 2, 2, 0, colorWhite);
                }
                if (fadeDone)
                {
                    drawFade(graphics);
                }
                if (streaksOn)
                {
                    drawStreaks(graphics);
                } else if (streaks != null)
                {
                    for (int i = 0; i < streaks.length; i++)
                    {
                        streaks[i] = null;
                    }

                }
                if (rainOn)
                {
                    drawRaindrops(graphics);
                } else if (raindrops != null)
                {
                    for (int i = 0; i < raindrops.length; i++)
                    {
                        raindrops[i] = null;
                    }

                    WeatherEffects.rainImg1 = null;
                    WeatherEffects.rainImg2 = null;
                    WeatherEffects.lightningImg1 = null;
                    WeatherEffects.lightningImg2 = null;
                }
                if (flowersOn)
                {
                    drawFlowers(graphics);
                } else if (flowers != null)
                {
                    for (int i = 0; i < flowers.length; i++)
                    {
                        flowers[i] = null;
                    }

                    WeatherEffects.flowerImg = null;
                }
                // Copies player.money into gameData's "mo" entry every frame so scripts see the
                // current amount.
                syncPlayerMoney();
                drawPicture(graphics);
                break;
        }
        switch (state)
        {
            case 16:
                actionMenu.paintItems(graphics);
                break;
        }
        switch (state)
        {
            case 20:
                itemShopMenu.paintItems(graphics);
                break;

            case 33:
                equipShopMenu.paintItems(graphics);
                break;
        }
        switch (state)
        {
            case 12:
                // An unknown speaker has no unit, and its nameplate moves 20 pixels left since no
                // sprite is drawn.
                int unitIndex = findUnitIdByName(speakerName);
                int nameOffset = 0;
                if (unitIndex < 0)
                {
                    nameOffset = 20;
                }
                Image image = null;
                try
                {
                    image = Image.createImage("/head/kuang.i");
                } catch (IOException ioexception)
                {
                    System.out.print("sayImg = null");
                }
                if (unitIndex >= 0)
                {
                    // These three names get a portrait from /head/<index>.h above the dialog box
                    // instead of a sprite.
                    String names[] =
                    {
                        "乔云", "上官依罗", "肖扬"
                    };
                    Image headImg = null;
                    for (int nameIndex = 0; nameIndex < names.length; nameIndex++)
                    {
                        if (speakerName.compareTo(names[nameIndex]) == 0)
                        { // 判断 乔云、上官依罗、肖扬 对话框，头像位置
                            try
                            {
                                headImg = Image.createImage("/head/" + nameIndex + ".h");
                            } catch (IOException ioexception2)
                            {
                                System.out.println("head=null");
                            }

                            drawOutlinedText(graphics, speakerName, headImg.getWidth() + 5, iApp.screenHeight - image.getHeight() - headImg.getHeight() / 2, 0, 0xffb000);
                            if (headImg != null)
                            {
                                drawImage(graphics, headImg, 0, iApp.screenHeight - image.getHeight() - headImg.getHeight());
                            }
                            break;
                        }
                    }

                    // 其他角色对话名字位置框
                    if (headImg == null)
                    {
                        // Other speakers get a nameplate and their unit's first frame, clipped to
                        // a 24 by 18 box.
                        FighterSprite speaker = getUnit(unitIndex);
                        int frameIndex = 0 * speaker.frameCount;
                        if (frameIndex >= speaker.frames.length)
                        {
                            frameIndex = speaker.frames.length - 1;
                        }
                        drawTileLayer(graphics, (speakerName.length() + 4) * 13 - nameOffset, 4, iApp.screenHeight - image.getHeight() - 24);
                        drawOutlinedText(graphics, speakerName, 38 - nameOffset, iApp.screenHeight - image.getHeight() - 21, 0, 0xffb000);
                        graphics.setClip(8, iApp.screenHeight - image.getHeight() - 21, 24, 18);
                        drawImage(graphics, speaker.frames[frameIndex], 14, iApp.screenHeight - image.getHeight() - 21);
                        graphics.setClip(0, 0, iApp.screenWidth, iApp.screenHeight);
                    }
                }
                int lineCount = 0;
                graphics.drawImage(image, 0, iApp.screenHeight - image.getHeight(), 0);
                // At most two lines show, starting at msgScroll, 20 pixels apart.
                for (int k = msgScroll; k < dialogLines.length; k++)
                {
                    drawOutlinedText(graphics, dialogLines[k], 25, iApp.screenHeight - image.getHeight() + 18 + (k - msgScroll) * 20, 0, colorWhite);
                    lineCount++;
                    if (lineCount >= 2)
                    {
                        break;
                    }
                }

                if (cursorFrame % 2 == 0)
                {
                    drawImage(graphics, addUpImage, (iApp.screenWidth - addImage.getWidth()) / 2, iApp.screenHeight - addUpImage.getHeight());
                } else
                {
                    drawImage(graphics, addImage, (iApp.screenWidth - addImage.getWidth()) / 2, iApp.screenHeight - addImage.getHeight());
                }
                break;
            case 13:
                drawLoading(graphics);
                System.gc();
                break;
            case 14:
                if (needsRedraw)
                {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, iApp.screenWidth, iApp.screenHeight);
                }
                if (dialogLines2.length > 0)
                {
                    noticeMenu.paintItems(graphics);
                }
                break;

            case 17:
                // The status page is laid out relative to the centred stateImage, using fixed
                // pixel offsets.
                graphics.drawImage(stateImage, (iApp.screenWidth - stateImage.getWidth()) / 2, (iApp.screenHeight - stateImage.getHeight()) / 2, 0);
                drawOutlinedText(graphics, Integer.toString(player.level) + "  级", (iApp.screenWidth - stateImage.getWidth()) / 2 + 115, (iApp.screenHeight - stateImage.getHeight()) / 2 + 9, 0, 0xffff00);
                drawOutlinedText(graphics, Integer.toString(player.exp), (iApp.screenWidth - stateImage.getWidth()) / 2 + 115, (iApp.screenHeight - stateImage.getHeight()) / 2 + 29, 0, 0xffff00);
                graphics.drawImage(headImage, (iApp.screenWidth - stateImage.getWidth()) / 2 + 3, (iApp.screenHeight - stateImage.getHeight()) / 2 + 7, 0);
                graphics.drawImage(bloodBackImage, (iApp.screenWidth - stateImage.getWidth()) / 2 + 75, (iApp.screenHeight - stateImage.getHeight()) / 2 + 50, 0);
                graphics.drawImage(bloodFrontImage, (iApp.screenWidth - stateImage.getWidth()) / 2 + 86, (iApp.screenHeight - stateImage.getHeight()) / 2 + 51, 0);
                graphics.drawImage(portraitFrame, (iApp.screenWidth - stateImage.getWidth()) / 2 + 6, (iApp.screenHeight - stateImage.getHeight()) / 2 + 77, 0);
                // The parity of statusPage selects the status page. Even shows equipment,
                // attack/defence and the quest. Odd shows the SMS offer. The highlight box is
                // moved to match the page.
                if (Math.abs(statusPage) % 2 == 0)
                {
                    graphics.drawImage(boxImage, (iApp.screenWidth - stateImage.getWidth()) / 2 + 17, (iApp.screenHeight - stateImage.getHeight()) / 2 + 116, 0);
                } else
                {
                    graphics.drawImage(boxImage, (iApp.screenWidth - stateImage.getWidth()) / 2 + 17, (iApp.screenHeight - stateImage.getHeight()) / 2 + 150, 0);
                }
                graphics.drawImage(icon1, (iApp.screenWidth - stateImage.getWidth()) / 2 + 17, (iApp.screenHeight - stateImage.getHeight()) / 2 + 118, 0);
                graphics.drawImage(moneyImage, (iApp.screenWidth - stateImage.getWidth()) / 2 + 83, (iApp.screenHeight - stateImage.getHeight()) / 2 + 85, 0);
                graphics.setColor(0xffff00);
                graphics.setFont(textFont);
                // These numbers are right-aligned against their x positions.
                graphics.drawString(Integer.toString(player.hp), (iApp.screenWidth - stateImage.getWidth()) / 2 + 120, (iApp.screenHeight - stateImage.getHeight()) / 2 + 44, Graphics.TOP | Graphics.RIGHT);
                graphics.drawString(" / ", (iApp.screenWidth - stateImage.getWidth()) / 2 + 130, (iApp.screenHeight - stateImage.getHeight()) / 2 + 44, Graphics.TOP | Graphics.RIGHT);
                graphics.drawString(Integer.toString(player.maxHp), (iApp.screenWidth - stateImage.getWidth()) / 2 + 160, (iApp.screenHeight - stateImage.getHeight()) / 2 + 44, Graphics.TOP | Graphics.RIGHT);
                graphics.drawString(Integer.toString(player.mp), (iApp.screenWidth - stateImage.getWidth()) / 2 + 120, (iApp.screenHeight - stateImage.getHeight()) / 2 + 57, Graphics.TOP | Graphics.RIGHT);
                graphics.drawString(" / ", (iApp.screenWidth - stateImage.getWidth()) / 2 + 130, (iApp.screenHeight - stateImage.getHeight()) / 2 + 57, Graphics.TOP | Graphics.RIGHT);
                graphics.drawString(Integer.toString(player.maxMp), (iApp.screenWidth - stateImage.getWidth()) / 2 + 160, (iApp.screenHeight - stateImage.getHeight()) / 2 + 57, Graphics.TOP | Graphics.RIGHT);
                drawOutlinedText(graphics, Integer.toString(player.money) + "钱", (iApp.screenWidth - stateImage.getWidth()) / 2 + 110, (iApp.screenHeight - stateImage.getHeight()) / 2 + 83, 0, 0xffff00);
                switch (Math.abs(statusPage) % 2)
                {
                    case 0:
                        String weaponName = "空";
                        // -1 means the slot is empty and shows the empty label. Otherwise the slot
                        // indexes equipIds, whose value indexes equipNames.
                        if (weaponSlot != -1)
                        {
                            weaponName = equipNames[equipIds[weaponSlot]];
                        }
                        drawOutlinedText(graphics, "武器 : " + weaponName, (iApp.screenWidth - stateImage.getWidth()) / 2 + 73, (iApp.screenHeight - stateImage.getHeight()) / 2 + 100, 0, 0xffff00);
                        String armorName = "空";
                        if (armorSlot != -1)
                        {
                            armorName = equipNames[equipIds[armorSlot]];
                        }
                        drawOutlinedText(graphics, "护具 : " + armorName, (iApp.screenWidth - stateImage.getWidth()) / 2 + 73, (iApp.screenHeight - stateImage.getHeight()) / 2 + 120, 0, 0xffff00);
                        drawOutlinedText(graphics, "攻/ 防 : " + Integer.toString(player.attack) + "/" + Integer.toString(player.defense), (iApp.screenWidth - stateImage.getWidth()) / 2 + 73, (iApp.screenHeight - stateImage.getHeight()) / 2 + 140, 0, 0xffff00);
                        if (questText != null)
                        {
                            drawOutlinedText(graphics, questText, (iApp.screenWidth - stateImage.getWidth()) / 2 + 73, (iApp.screenHeight - stateImage.getHeight()) / 2 + 170, 0, 0xffff00);
                        } else
                        {
                            drawOutlinedText(graphics, "暂时无任务", (iApp.screenWidth - stateImage.getWidth()) / 2 + 73, (iApp.screenHeight - stateImage.getHeight()) / 2 + 170, 0, 0xffff00);
                        }
                        break;
                    case 1:
                        drawOutlinedText(graphics, "左软键发送", (iApp.screenWidth - stateImage.getWidth()) / 2 + 73, (iApp.screenHeight - stateImage.getHeight()) / 2 + 120, 0, 0xffff00);
                        drawOutlinedText(graphics, "短信(两元)", (iApp.screenWidth - stateImage.getWidth()) / 2 + 73, (iApp.screenHeight - stateImage.getHeight()) / 2 + 140, 0, 0xffff00);
                        drawOutlinedText(graphics, "获得5000钱", (iApp.screenWidth - stateImage.getWidth()) / 2 + 73, (iApp.screenHeight - stateImage.getHeight()) / 2 + 160, 0, 0xffff00);
                        break;
                    default:
                        break;
                }
                break;

            case 18:
                systemMenu.paintItems(graphics);
                break;
            case 19:
            case 25:
            case 26:
            case 31:
            case 32:
                renderScene(graphics);
                if (state == 31)
                {
                    itemShopMenu.paintItems(graphics);
                }
                if (state == 32)
                {
                    if (battleSkillMenu.selectedIndex() >= 0)
                    {
                        battleSkillMenu.title = null;
                    } else
                    {
                        battleSkillMenu.title = "没有任何武术";
                    }
                    battleSkillMenu.paintItems(graphics);
                }
                break;
            case 21:
                buyItemMenu.paintItems(graphics);
                // Buying shows the remaining money in the top-left corner.
                drawOutlinedText(graphics, "剩余金钱：" + player.money, 2, 1, colorWhite, 0);
                break;
            case 22:
                sellItemMenu.paintItems(graphics);
                break;
            case 28:
                skillMenu.paintItems(graphics);
                break;
            case 30:
                changeEquipMenu.paintItems(graphics);
                break;
            case 34:
                buyEquipMenu.paintItems(graphics);
                drawOutlinedText(graphics, "剩余金钱：" + player.money, 2, 1, colorWhite, 0);
                break;
            case 35:
                sellEquipMenu.paintItems(graphics);
                break;
            case 40:
                battleShopMenu.paintItems(graphics);
                break;

        }

        switch (state)
        {
            case 24:
            case 25:
            case 26:
                if (itemMenu != null)
                {
                    // The bag shows a "no items" title only when nothing is selectable.
                    if (itemMenu.selectedIndex() >= 0)
                    {
                        itemMenu.title = null;
                    } else
                    {
                        itemMenu.title = "没有任何物品";
                    }
                    itemMenu.paintItems(graphics);
                }
                break;

        }

        switch (state)
        {
            case 23:
            case 26:
                // confirmMenu.title decides which list is drawn beneath the confirmation box, so
                // it must be non-null in states 23 and 26. The item titles and equipment titles
                // are checked in two separate chains. The confirmation box is painted last, on
                // top.
                if (confirmMenu.title.compareTo("购买物品") == 0)
                {
                    buyItemMenu.paintItems(graphics);
                    drawOutlinedText(graphics, "剩余金钱：" + player.money, 2, 1, colorWhite, 0);
                } else if (confirmMenu.title.compareTo("卖出物品") == 0)
                {
                    sellItemMenu.paintItems(graphics);
                } else if (confirmMenu.title.compareTo("使用物品") == 0)
                {
                    itemMenu.paintItems(graphics);
                }
                if (confirmMenu.title.compareTo("购买装备") == 0)
                {
                    buyEquipMenu.paintItems(graphics);
                    drawOutlinedText(graphics, "剩余金钱：" + player.money, 2, 1, colorWhite, 0);
                } else if (confirmMenu.title.compareTo("卖出装备") == 0)
                {
                    sellEquipMenu.paintItems(graphics);
                } else if (confirmMenu.title.compareTo("更换装备") == 0)
                {
                    changeEquipMenu.paintItems(graphics);
                }
                confirmMenu.paintItems(graphics);
                break;

            case 100:
                try
                {
                    // The logo is drawn on white. frame does not advance in state 100, so the test
                    // stays as it was when the state began.
                    if (frame < 25)
                    {
                        graphics.setColor(0xffffff);
                        graphics.fillRect(0, 0, iApp.screenWidth, iApp.screenHeight);
                        graphics.drawImage(logoImage, (iApp.screenWidth - logoImage.getWidth()) / 2, (iApp.screenHeight - logoImage.getHeight()) / 2, 0);
                    }
                } catch (Exception ignored)
                {
                }
                break;
            case 101:
                graphics.drawImage(backdrop, 0, 0, Graphics.TOP | Graphics.LEFT);
                // blinkTick cycles 1, 2, 3, 0, and the prompt image switches every two paints.
                if (blinkTick++ >= 3)
                {
                    blinkTick = 0;
                }
                if (blinkTick >= 2)
                {
                    graphics.drawImage(addImage, (iApp.screenWidth - addImage.getWidth()) / 2, iApp.screenHeight - 31, 0);
                } else
                {
                    graphics.drawImage(addUpImage, (iApp.screenWidth - addUpImage.getWidth()) / 2, iApp.screenHeight - 31, 0);
                }
                break;

            case 102:
                graphics.setColor(0);
                graphics.fillRect(0, 0, iApp.screenWidth, iApp.screenHeight);
                Image backImage = null;
                try
                {
                    // The help backdrop is loaded again on each paint of state 102.
                    backImage = Image.createImage("/logo/back.l");
                } catch (IOException ioexception3)
                {
                    System.out.print("backImg=null");
                }
                if (backImage != null)
                {
                    graphics.drawImage(backImage, (iApp.screenWidth - backImage.getWidth()) / 2, (iApp.screenHeight - backImage.getHeight()) / 2, 0);
                }
                helpMenu.paintItems(graphics);
                break;
            case 104:
                graphics.drawImage(backdrop, 0, 0, Graphics.TOP | Graphics.LEFT);
                mainMenu.paintItems(graphics);
                // Requests another paint so the main menu keeps redrawing.
                repaint();
                break;

            case 109:
                graphics.setColor(0xffffff);
                graphics.fillRect(0, 0, iApp.screenWidth, iApp.screenHeight);
                if (logoImage != null)
                    graphics.drawImage(logoImage, (iApp.screenWidth - logoImage.getWidth()) / 2, (iApp.screenHeight - logoImage.getHeight()) / 2, 0);
                break;

        }

        // The info overlay is painted last, over every state. tick clears infoVisible once
        // infoTick reaches infoDuration.
        if (infoVisible)
        {
            infoMenu.paintItems(graphics);
        }
    }

	/*
	 * Main game canvas: draws the game and drives map movement, battle display and dialogs.
	 */
	static int[] valueTable;
	/**
	 * Hint text per skill id with power and cost, rebuilt by buildStats.
	 */
	static String[] skillLabels;
	Command command;
	public static int counter;
	int stepCounter;
	String pendingText;
	/**
	 * Last cell canMove tested.
	 */
	int blockedTile;
	/**
	 * Set only when canMove failed on a blocked tile, not on a unit or the map edge. sidestep acts
	 * only then.
	 */
	boolean blocked;
	/**
	 * True when the hero's last cell was a special tile; moving between special cells runs no
	 * trigger again.
	 */
	boolean onSpecialTile;
	int cursor;
	MenuList chatMenu;
	/**
	 * How long a timed notice stays, in the same milliseconds as msgElapsed.
	 */
	int dialogDuration;
	/**
	 * infoDuration, infoTick and infoVisible run the info overlay that paint draws over any state.
	 */
	int infoDuration;
	int infoTick;
	boolean infoVisible;
	String caption;
	/**
	 * Scripted walk: direction, ticks done and the last tick index. selectedUnit names the walking
	 * unit by slot, 0 for the hero.
	 */
	int targetDirection;
	int targetTick;
	int targetSteps;
	int selectedUnit;
	/**
	 * Loaded on first use and kept.
	 */
	Image loadingImage;

	/**
	 * Draws the loading screen with its progress bar.
	 */
	private void drawLoading(Graphics g) {
		try {
			if (loadingImage == null)
			loadingImage = Image.createImage("/logo/load.i");
		} catch (IOException e) {
			if (loadingImage == null)
			System.out.println("loadImg1==null");
		}
		g.setColor(0x000000);
		g.fillRect(0, 0, iApp.screenWidth, iApp.screenHeight);
		g.drawImage(loadingImage, (iApp.screenWidth-loadingImage.getWidth())/2, (iApp.screenHeight-loadingImage.getHeight())/2, 0);
		g.setColor(0x048FF);
		// The bar grows 4 pixels per delay step and stops at 142, e.g. delay 20 gives 80.
		int barWidth = delay*4;
		if (delay*4 >=142)
			barWidth = 142;
		g.fillRect((iApp.screenWidth-loadingImage.getWidth())/2+15, (iApp.screenHeight-loadingImage.getHeight())/2+27, barWidth, 5);
	}

	/**
	 * Draws a number centred on x using a strip of ten digit glyphs plus a trailing glyph.
	 */
	private void drawDigits(Graphics g, Image img, int val, int x, int y) {
		// Draws digits right to left from rightX, then one more glyph, number 10 of the strip, to
		// their left. E.g. 305 with 8-pixel glyphs at x 130: rightX is 146, giving 5 at 146, 0 at
		// 138, 3 at 130 and the extra glyph at 122.
		int digitCount =0;
		int absValue = Math.abs(val);
		int rest = absValue;
		int imgH = img.getHeight();
		int digitWidth = img.getWidth()/10;
		if (absValue ==0) {
			digitCount = 1;
		}else {
			while (rest >= 1) {
				rest /= 10;
				digitCount ++;
			}
		}
		int rightX = x+ (digitCount +1) *digitWidth/2;
		int k;
		for (k = 0; k < digitCount; k ++) {
			int digit = this.digitAt(absValue, k);
			g.setClip(rightX-k *digitWidth, y, digitWidth, imgH);
			// The clip shows one glyph slot, and the strip is shifted so glyph d, at d *
			// digitWidth in the strip, lands in it.
			g.drawImage(img, rightX-digitWidth *(digit+k), y, 0);
			g.setClip(0,0, iApp.screenWidth, iApp.screenHeight);
		}
		g.setClip(rightX-k *digitWidth, y, digitWidth, imgH);
		g.drawImage(img, rightX-k *digitWidth-digitWidth *10, y, 0);
		g.setClip(0,0, iApp.screenWidth, iApp.screenHeight);
	}

	/**
	 * Returns digit c counted from the right, e.g. digitAt(305, 1) is 0.
	 */
	private int digitAt(int a,int c){
		for (; c>0;c--) {
			a /= 10;
		}
		return a%10;
	}

	/**
	 * Recomputes skill attack values, mana costs and their labels from the hero's level.
	 */
	private void buildStats() {
		// These are mana costs, stored in skillCosts. At level 1 they are 70, 110, 140, 210 and
		// 210. At level 3 the first cost is 76 and the first power is 110.
		int[] cost = {70 + 3 * (player.level - 1), 110 + 5 * (player.level - 1), 140 + 6 * (player.level - 1),
				210 + 10 * (player.level - 1), 210 + 10 * (player.level - 1)};
		int[] basePower = {60 + 25 * (player.level - 1), 90 + 38 * (player.level - 1), 120 + 50 * (player.level - 1),
				180 + 76 * (player.level - 1), 200 + 200 * (player.level - 1)};
		// Menu hints that show power and mana cost; buildSkillMenu looks them up by skill id.
		String[] labels = {
				"攻:" + basePower[0] + " 法:-" + cost[0],
				"攻:" + basePower[1] + " 法:-" + cost[1],
				"攻:" + basePower[2] + "法:-" + cost[2],
				"攻:" + basePower[3] + "法:-" + cost[3],
				"攻:" + basePower[4] + "法:-" + cost[4],
		};
		skillCosts = cost;
		skillPower = basePower;
		skillLabels = labels;
		System.gc();
	}

	/**
	 * Draws the battle scene: both fighters, damage numbers, skill effects
	 * and the status panels with the battle menu cursor.
	 */
	public void renderScene(Graphics g) {
		// Costs and powers are recomputed every battle frame, so they follow any level change.
		buildStats();
		if (enemyHit) {
			// The number rises 2 pixels per frame above the enemy. A damage of 0 shows "miss".
			if (frame >= 1) {
				getUnit(targetSlot).startBounce(3);
			}
			getUnit(targetSlot).paintAt(g, 0, 0);
			g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD | Font.STYLE_ITALIC, Font.SIZE_LARGE));
			if (damageToEnemy != 0) {
				drawOutlinedText(g, "-"+Integer.toString(damageToEnemy),getUnit(targetSlot).homeX, getUnit(targetSlot).baseY-frame *2 - 15, 0, 0xff0000);
			}else{
				drawOutlinedText(g, "miss",getUnit(targetSlot).homeX, getUnit(targetSlot).baseY-frame *2 - 15, 0 , 0xff7200);
			}
		}else {
			if (enemyLunging) {
				if (getUnit(targetSlot).hp>0) {
					// The enemy slides by (frame - 5) * 20 pixels, from -100 at frame 0 to +60 at
					// frame 8.
					getUnit(targetSlot).paintAt(g, (frame -5 )*20, 0);
				}
			}else if (getUnit(targetSlot).hp<0&&frame%2==1 || getUnit(targetSlot).hp>0) {
				getUnit(targetSlot).paint(g);
			}
		}
		if (heroLunging) {
			// The hero slides 16 pixels per frame from a start shift of 10.
			player.paintAt(g, 10-frame *16, 0);
		}else {
			if (heroHit) {
				 if (frame >= 1) {
					 player.startBounce(3);
				 }
				player.paintAt(g, 0, 0);
				if (damageToPlayer != 0) {
					drawOutlinedText(g, "-"+Integer.toString(damageToPlayer),player.frontX, player.baseY-frame *2 - 25, 0, 0xff0000);
				}else{
					drawOutlinedText(g, "miss",player.frontX, player.baseY-frame *2 - 25, 0 , 0xff7200);
				}
			}else{
				player.paint(g);
			}
		}
		if (showingItemGain) {
			// The gains repeat useItem's amounts for ids 0 to 11. Ids 12 to 14 draw no number, and
			// 15 draws its effect text.
			int[] gains = { 50,100,player.maxHp*30/100,player.maxHp*50/100,player.maxHp*80/100,player.maxHp, 50,100,player.maxMp*30/100,player.maxMp*50/100,player.maxMp*80/100,player.maxMp};
			if (usedItemId<=5) {
				drawOutlinedText(g, Integer.toString(gains[usedItemId]), 117, 55-frame *2, 0xff3500, 0xff1000);
			}else if (usedItemId>=6 &&usedItemId<=11){
				drawOutlinedText(g, Integer.toString(gains[usedItemId]), 117, 55-frame *2, 0x35ff, 0x10ff);
			}else if (usedItemId == 15) {
				drawOutlinedText(g, actionLabels[usedItemId], 117, 55-frame *2, 0xec82ec, 0xf765f7);
			}
			// The item-gain event ends here in paint after six frames.
			if (frame>=6) {
				finishEvent(56);
			}
		}
		if (castingSpell) {
			// During a spell the HUD is replaced by the spell name and its animation. Each case
			// cycles its frames and ends the spell by frame count: 27 for skill 0, 41 for the
			// others.
			drawOutlinedText(g,"-"+skillNames[skillIndex]+"-"  ,(iApp.screenWidth-maxTextWidth(skillNames))/2, panelImage.getHeight()+10, 0, 0xff7200);
			switch (skillIndex) {
			case 0:
				if (frame<=26) {
					switch ((frame+3)%3) {
					case 0:drawImage(g, frameImages[0], getUnit(targetSlot).homeX,getUnit(targetSlot).baseY+5);break;
					case 1:	drawImage(g, frameImages[1], getUnit(targetSlot).homeX,getUnit(targetSlot).baseY+5);break;
					case 2: drawImage(g, frameImages[3], getUnit(targetSlot).homeX,getUnit(targetSlot).baseY+5);break;
					}
				}else{
					finishEvent(58);
				}
				break;
			case 1:
				if (frame<=40) {
					switch ((frame+4)%4) {
					case 0:drawImage(g, frameImages[0], getUnit(targetSlot).homeX,getUnit(targetSlot).baseY+10);break;
					case 1:	drawImage(g, frameImages[1], getUnit(targetSlot).homeX,getUnit(targetSlot).baseY+10);break;
					case 2:	drawImage(g, frameImages[2], getUnit(targetSlot).homeX,getUnit(targetSlot).baseY+10);break;
					case 3: drawImage(g, frameImages[3], getUnit(targetSlot).homeX,getUnit(targetSlot).baseY+10);break;
					}
				}else{
					finishEvent(58);
				}
				break;
			case 2:
				if (frame<=40) {
					switch ((frame+4)%4) {
					case 0:drawImage(g, frameImages[0], getUnit(targetSlot).homeX-5,getUnit(targetSlot).baseY);break;
					case 1:	drawImage(g, frameImages[1], getUnit(targetSlot).homeX-5,getUnit(targetSlot).baseY);break;
					case 2:	drawImage(g, frameImages[2], getUnit(targetSlot).homeX-5,getUnit(targetSlot).baseY);break;
					case 3: drawImage(g, frameImages[3], getUnit(targetSlot).homeX-5,getUnit(targetSlot).baseY);break;
					}
				}else{
					finishEvent(58);
				}
				break;
			case 3:
				if (frame<=40) {
					switch ((frame+4)%4) {
					case 0:drawImage(g, frameImages[0], getUnit(targetSlot).homeX,getUnit(targetSlot).baseY+10);break;
					case 1:	drawImage(g, frameImages[1], getUnit(targetSlot).homeX,getUnit(targetSlot).baseY+10);break;
					case 2:	drawImage(g, frameImages[2], getUnit(targetSlot).homeX,getUnit(targetSlot).baseY+10);break;
					case 3: drawImage(g, frameImages[3], getUnit(targetSlot).homeX,getUnit(targetSlot).baseY+10);break;
					}
				}else{
					finishEvent(58);
				}
				break;
			case 4:
				if (frame<=40) {
					switch ((frame+4)%4) {
					case 0:drawImage(g, frameImages[3], getUnit(targetSlot).homeX-5,getUnit(targetSlot).baseY);
						   drawImage(g, frameImages[0], getUnit(targetSlot).homeX,getUnit(targetSlot).baseY+5);
						   break;
					case 1:	drawImage(g, frameImages[4], getUnit(targetSlot).homeX-5,getUnit(targetSlot).baseY);
							drawImage(g, frameImages[0], getUnit(targetSlot).homeX,getUnit(targetSlot).baseY+5);
						   break;
					case 2:	drawImage(g, frameImages[5], getUnit(targetSlot).homeX-5,getUnit(targetSlot).baseY);
							drawImage(g, frameImages[1], getUnit(targetSlot).homeX,getUnit(targetSlot).baseY+5);
						   break;
					case 3: drawImage(g, frameImages[6], getUnit(targetSlot).homeX-5,getUnit(targetSlot).baseY);
							drawImage(g, frameImages[2], getUnit(targetSlot).homeX,getUnit(targetSlot).baseY+5);
						   break;
					}
				}else{
					finishEvent(58);
				}
				break;
			}
		}else{
			drawImage(g, panelImage,0,0);
			drawImage(g, bottomBar,0,iApp.screenHeight-bottomBar.getHeight());
			drawOutlinedText(g, getUnit(targetSlot).name, 28, 9, colorWhite, 0);
			// maxHp and maxMp divide the bars here, so both must be non-zero. The
			// black fill hides the missing part from x 224 leftward: with max 200 and hp 150, it
			// covers 28 pixels.
			int enemyBar = 115 * (getUnit(targetSlot).maxHp - getUnit(targetSlot).hp) / getUnit(targetSlot).maxHp;
			if (enemyBar>115) {
				enemyBar = 115;
			}
			// The player's bars are covered in the same way, each capped at the full 115-pixel
			// width.
			int hpBar = 115 * (player.maxHp - player.hp) / player.maxHp;
			int mpBar = 115 * (player.maxMp - player.mp) / player.maxMp;
			if (hpBar>115) {
				hpBar = 115;
			}
			if (mpBar>115) {
				mpBar = 115;
			}
			g.setColor(0);
			g.fillRect(224-hpBar, iApp.screenHeight-bottomBar.getHeight()+62,hpBar,12);
			g.setColor(0);
			g.fillRect(224-mpBar, iApp.screenHeight-bottomBar.getHeight()+87,mpBar,12);
			g.setColor(0);
			g.fillRect(225-enemyBar, 13,enemyBar,12);
			g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD | Font.STYLE_ITALIC, Font.SIZE_SMALL));
			g.setColor(0xffff00);
			g.drawString(" / ", 162, iApp.screenHeight-bottomBar.getHeight()+62, Graphics.TOP | Graphics.LEFT);
			drawDigits(g, bgImage, player.maxHp, 180, iApp.screenHeight-bottomBar.getHeight()+62);
			drawDigits(g, bgImage, player.hp, 130, iApp.screenHeight-bottomBar.getHeight()+62);
			g.setColor(0x2FDEE);
			g.drawString(" / ", 162, iApp.screenHeight-bottomBar.getHeight()+87, Graphics.TOP | Graphics.LEFT);
			drawDigits(g, bgImage, player.maxMp, 180, iApp.screenHeight-bottomBar.getHeight()+87);
			drawDigits(g, bgImage, player.mp, 130, iApp.screenHeight-bottomBar.getHeight()+87);
			if (aiActive) {
				// The cursor image and the highlighted entry name sit above the menu entry, 28
				// pixels per entry.
				drawImage(g, battleCursorImage, 92+battleMenu.selectedIndex() *28, iApp.screenHeight-bottomBar.getHeight()+3);
				int outlineColor = 0;
				// The green part grows with how far blinkTick is from 5, e.g. blinkTick 2 gives
				// 155 + 60 = 215.
				int fillColor = 0xff0000+(155+Math.abs(blinkTick -5) *20) *256;
				int cursorX = 92+battleMenu.selectedIndex() *28;
				drawOutlinedText(g, battleMenu.items[battleMenu.selectedIndex()], cursorX-6, iApp.screenHeight-bottomBar.getHeight() -16, outlineColor, fillColor);
			}
		}
	}

	/**
	 * Returns the slot id of the unit with the given name, or -1.
	 */
	public int findUnitIdByName(String name) {
		// Returns the unit's slot, not its list index. The match is case-sensitive.
		int result = -1;
		for (int k = 0; k < units.size(); k++) {
			if (name.compareTo(((FighterSprite) units.elementAt(k)).name) == 0) {
				return ((FighterSprite) units.elementAt(k)).slot;
			}
		}
		return result;
	}

	/**
	 * Moves the hero one step, running the script of a newly entered tile.
	 */
	public void moveHero(int dir) {
		// The hero turns first, so canMove and the probes below use the new direction.
		player.turnDirection(dir);
		// The trigger cell is the one under the centre of the hero's shadow box.
		int tile = tileIndex(player.posX + player.drawOffsetX + player.shadowWidth / 2, player.posY + player.drawOffsetY + player.shadowHeight / 2);
		int script = findTileIndex(tile);
		if (script != -1 && lastTile != tile) {
			int trigger = 1;
			// Stepping from one special tile to another runs no trigger, so a run of special cells
			// acts once.
			if (isSpecialTile(tile) && onSpecialTile) {
				trigger = 0;
			}
			if (trigger != 0) {
				loadScript(mapPack, "/" + mapFiles[script]);
				setState(3);
			}
		}
		if (isSpecialTile(tile)) {
			onSpecialTile = true;
		} else {
			onSpecialTile = false;
		}
		lastTile = tile;
		// A free step moves the hero. A blocked one may slide it around the corner instead.
		if (canMove(player)) {
			stepHero(dir);
		} else {
			sidestep(dir);
		}
	}

	/**
	 * When the hero is blocked, shifts it sideways towards a free tile.
	 */
	public void sidestep(int dir) {
		// blocked comes from the canMove call that just failed; a block by a unit or the edge does
		// nothing here.
		if (!blocked) {
			return;
		}
		int left = player.posX + player.drawOffsetX;
		int top = player.posY + player.drawOffsetY;
		int centerX = left + player.shadowWidth / 2;
		int centerY = top + player.shadowHeight / 2;
		int right = left + player.shadowWidth;
		int bottom = top + player.shadowHeight;
		switch (dir) {
		case 1:
			// If the cell beyond the blocking edge along the centre line is walkable, the hero is
			// nudged sideways, toward the side of the tile boundary its posX falls on.
			if (isWalkable(tileIndex(centerX, top - player.stepSize))) {
				int edge = centerX / tileWidth * tileWidth;
				if (player.posX - edge < 0) {
					stepHero(2);
					break;
				}
				stepHero(4);
			}
			break;
		case 2:
			if (isWalkable(tileIndex(right + player.stepSize, centerY))) {
				int edge = (centerY / tileHeight - 1) * tileHeight;
				if (player.posY - edge < 0) {
					stepHero(3);
					break;
				}
				stepHero(1);
			}
			break;
		case 3:
			if (isWalkable(tileIndex(centerX, bottom + player.stepSize * 2))) {
				int edge = centerX / tileWidth * tileWidth;
				if (player.posX - edge < 0) {
					stepHero(2);
					break;
				}
				stepHero(4);
			}
			break;
		case 4:
			if (isWalkable(tileIndex(left - player.stepSize, centerY))) {
				int edge = (centerY / tileHeight - 1) * tileHeight;
				if (player.posY - edge < 0) {
					stepHero(3);
					break;
				}
				stepHero(1);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Checks whether the unit can take a step in its direction: stays on the map,
	 * hits no blocked tile and no other unit. Bumping into a unit may start its script.
	 */
	public boolean canMove(FighterSprite unit) {
		blockedTile = -1;
		blocked = false;
		int left = unit.posX + unit.drawOffsetX;
		int top = unit.posY + unit.drawOffsetY;
		int nextX = unit.posX;
		int nextY = unit.posY;
		switch (unit.direction) {
		case 1:
			top += unit.stepSize;
			nextY += unit.stepSize;
			break;
		case 2:
			left -= unit.stepSize;
			nextX -= unit.stepSize;
			break;
		case 3:
			top -= unit.stepSize;
			nextY -= unit.stepSize;
			break;
		case 4:
			left += unit.stepSize;
			nextX += unit.stepSize;
			break;
		default:
			break;
		}
		// The next position must stay fully inside the map; leaving it is refused without a tile
		// test.
		if (nextX >= 0 && nextY >= 0 && nextX + unit.width < columns * tileWidth && nextY + unit.height < gridRows * tileHeight) {
			int tile = tileIndex(left + unit.shadowWidth / 2, top);
			blockedTile = tile;
			if (!isWalkable(tile)) {
				blocked = true;
				return false;
			}
			tile = tileIndex(left + unit.shadowWidth / 2, top + unit.shadowHeight);
			blockedTile = tile;
			if (!isWalkable(tile)) {
				blocked = true;
				return false;
			}
			tile = tileIndex(left, top + unit.shadowHeight / 2);
			blockedTile = tile;
			if (!isWalkable(tile)) {
				blocked = true;
				return false;
			}
			tile = tileIndex(left + unit.shadowWidth, top + unit.shadowHeight / 2);
			blockedTile = tile;
			if (!isWalkable(tile)) {
				blocked = true;
				return false;
			}
			tile = tileIndex(left, top);
			blockedTile = tile;
			if (!isWalkable(tile)) {
				blocked = true;
				return false;
			}
			tile = tileIndex(left + unit.shadowWidth, top);
			blockedTile = tile;
			if (!isWalkable(tile)) {
				blocked = true;
				return false;
			}
			tile = tileIndex(left + unit.shadowWidth, top + unit.shadowHeight);
			blockedTile = tile;
			if (!isWalkable(tile)) {
				blocked = true;
				return false;
			}
			tile = tileIndex(left, top + unit.shadowHeight);
			blockedTile = tile;
			if (!isWalkable(tile)) {
				blocked = true;
				return false;
			}
			tile = tileIndex(left + unit.shadowWidth / 2, top + unit.shadowHeight / 2);
			blockedTile = tile;
			if (!isWalkable(tile)) {
				blocked = true;
				return false;
			}
			// A unit counts as hit when it contains any of five points of the moved shadow box.
			int free = 1;
			for (int k = 0; k < units.size(); k++) {
				FighterSprite other = (FighterSprite) units.elementAt(k);
				if (!other.equals(unit)) {
					if (other.hitTest(left, top)) {
						free = 0;
					} else if (other.hitTest(left + unit.shadowWidth, top)) {
						free = 0;
					} else if (other.hitTest(left, top + unit.shadowHeight)) {
						free = 0;
					} else if (other.hitTest(left + unit.shadowWidth, top + unit.shadowHeight)) {
						free = 0;
					} else if (other.hitTest(left + unit.shadowWidth / 2, top + unit.shadowHeight / 2)) {
						free = 0;
					}
					if (free == 0) {
						// A unit other than the player that walks into the player (list index 0)
						// in free play runs its bump script.
						if (!unit.equals(player) && k == 0 && unit.active && unit.hp > 0 && gameMode == 5 && battleMenu == null) {
							targetSlot = unit.slot;
							if (player.hp > 0) {
								loadScript(mapPack, unit.bumpScript);
							}
							setState(3);
						}
						// When the player walks into a unit, that unit becomes the target, turns
						// toward the player's direction and runs its bump script.
						if (unit.equals(player)) {
							targetSlot = other.slot;
							if (getUnit(targetSlot) != null && gameMode == 5 && battleMenu == null && getUnit(targetSlot).active) {
								getUnit(targetSlot).turnDirection(player.direction);
								if (player.hp > 0) {
									loadScript(mapPack, getUnit(targetSlot).bumpScript);
								}
								setState(3);
							}
						}
						return false;
					}
				}
			}
			return true;
		}
		// A hero blocked by the map edge clears targetSlot.
		if (unit.slot == 0) {
			targetSlot = -1;
		}
		return false;
	}

	/**
	 * Moves the battle menu below the visible screen.
	 */
	public void resetInfoPos() {
		// The battle menu starts below the visible screen.
		battleMenu.originY = iApp.screenHeight +8;
	}

	/**
	 * Updates the sound on/off label in the menus.
	 */
	public void toggleSoundLabel() {
		String onOff = "开";
		if (GameCanvas.soundOn== 0) {
			onOff = "关";
		}
		if (systemMenu!=null) {
			systemMenu.items[2] = mainMenuLabels[2]+ onOff;
		}
		if(mainMenu !=null) {
			mainMenu.items[2] = mainMenuLabels[2]+ onOff;
		}
	}

	/**
	 * With a chance of one in bound, turns the unit to a random direction.
	 */
	public void maybeTurn(FighterSprite unit, int bound) {
		int turn = 0;
		if (random.nextInt()%bound==0) {
			turn = Math.abs(random.nextInt()%4)+1;
		}
		switch (turn) {
		case 1:unit.setDirection(1);break;
		case 2:unit.setDirection(2);break;
		case 3:unit.setDirection(3);break;
		case 4:unit.setDirection(4);break;
		}
	}

	/**
	 * Moves a ready unit one step in its direction and advances its animation frame.
	 */
	public void tickUnit(FighterSprite unit) {
		if (unit.ready&&unit.hitEnabled) {
			switch (unit.direction) {
			 case 1:unit.posY +=unit.stepSize;break;
			 case 2:unit.posX -=unit.stepSize;break;
			 case 3:unit.posY -=unit.stepSize;break;
			 case 4:unit.posX +=unit.stepSize;break;
			}
			unit.frameIndex++;
			if (unit.frameIndex>= unit.frameCount) {
				unit.frameIndex = 0;
			}
		}
	}

	/**
	 * Cell n blocks when its ground byte is 0 or when either layer byte is negative. An index
	 * outside the data array lands in the catch and counts as walkable.
	 */
	public boolean isWalkable(int n) {
		try {
			if (mapPack.data[dataStart+n*2 +4]==0) {
				return false;
			}
			for (int layer = 0; layer < depth; layer ++) {
				if (mapPack.data[dataStart +n*2+layer +4] <0) {
					return false;
				}
			}
			return true;
		}catch (Exception e) {
			return true;
		}
	}

	/**
	 * Row-major cell index, e.g. 16-pixel tiles, 20 columns, x 40, y 35 gives 2 * 20 + 2 = 42.
	 */
	public int tileIndex(int x, int y) {
		return y / tileHeight * columns + x / tileWidth;
	}

	/**
	 * Checks whether the unit's rectangle lies at least partly within the visible area.
	 */
	public boolean overlapsUnit(FighterSprite u) {
		if (u.posX + u.width > Math.abs(offsetX)&&u.posY + u.height> Math.abs(offsetY)&&u.posX < Math.abs(offsetX)+ iApp.screenWidth&&u.posY < Math.abs(offsetY)+ iApp.screenHeight) {
			return true;
		}else{
			return false;
		}
	}

	public boolean isFacingClear(int dir) {
		// shiftX is the hero's x on screen and shiftY its y, as moveWithin keeps them. This returns
		// false while the hero is short of the screen centre in that direction, so the hero walks
		// on screen instead of the camera scrolling.
		int centerX = player.shiftX + player.width / 2;
		int centerY = player.shiftY + player.height / 2;
		int screenX = iApp.screenWidth / 2;
		int screenY = iApp.screenHeight / 2;
		if (dir == 2) {
			if (centerX< screenX) {
				return false;
			}
			return true;
		}else if (dir == 4) {
			if (centerX> screenX) {
				return false;
			}
			return true;
		}else if (dir == 3) {
			if (centerY< screenY) {
				return false;
			}
			return true;
		}else if (dir == 1) {
			if (centerY> screenY) {
				return false;
			}
			return true;
		}else{
			return true;
		}
	}
	/**
	 * Looks a unit up by slot id. A missing slot gives index -1, whose exception becomes null.
	 */
	public FighterSprite getUnit(int i){
		try {
			int index = findUnitIndex(i);
			return (FighterSprite) units.elementAt(index);
		}catch(Exception e) {
			return null;
		}
	}
	/**
	 * Scans units for the slot id and returns the list index, or -1.
	 */
	public int findUnitIndex(int id) {
		for (int k=0; k < units.size(); k++) {
			if (((FighterSprite) units.elementAt(k)).slot == id) {
				return k;
			}
		}
		return -1;
	}

	/**
	 * Scrolls the map camera in the given direction by the specified
	 * step amount, clamping to map boundaries.
	 */
	public boolean tryScroll(int dir, int step) {
		switch (dir) {
		// Scrolling is allowed while the offset has room left. E.g. a 640-pixel-wide map on a 240
		// screen lets offsetX reach -400 and no further.
		case 1:if (offsetY<0) {
				    offsetY += step;
				    return true;
			    }return false;
		case 2:if (offsetX-step> iApp.screenWidth -columns *tileWidth -step) {
				    offsetX -= step;
				    return true;
			    }return false;
		case 3:if (offsetY-step> iApp.screenHeight -gridRows *tileHeight -step) {
				    offsetY -= step;
				    return true;
			    }return false;
		case 4:if (offsetX<0) {
				    offsetX += step;
				    return true;
			    }return false;
		default:
			return true;
		}
	}
	/**
	 * Moves the camera when the hero is at the screen centre and the map can still scroll.
	 * Otherwise the hero moves on screen within the screen bounds.
	 */
	private void stepHero(int dir){
		if (isFacingClear(dir)) {
			if (tryScroll(dir, player.stepSize)) {
				player.advance(dir);
			}else{
				player.moveWithin(dir, 0, 0, iApp.screenWidth, iApp.screenHeight);
			}
		}else{
			player.moveWithin(dir, 0, 0, iApp.screenWidth, iApp.screenHeight);
		}
	}

	/**
	 * Places the hero at the given tile, scrolling the camera along the way.
	 */
	public void walkToTile(int destX, int destY) {
		// Starts from the map origin and steps there, so the camera ends scrolled as a real walk
		// would leave it. E.g. tile 5 with 16-pixel tiles and step 4 takes 20 steps.
		offsetY = 0;
		offsetX = 0;
		player.reset();
		for (int posX = player.posX; posX < destX * tileWidth; posX += player.stepSize) {
			stepHero(2);
		}
		for (int posY = player.posY; posY < destY * tileHeight; posY += player.stepSize) {
			stepHero(3);
		}
		// The buffer is rebuilt from scratch for the new camera position.
		firstRun = true;
		updateScroll();
	}

	/**
	 * Shows a titled message with an icon.
	 */
	public void showMessage(String speaker, String text, int icon) {
		msgScroll = 0;
		speakerName = speaker;
		msgIcon = icon;
		// Lines are wrapped 50 pixels narrower than the screen to fit the dialog box.
		dialogLines = wrapText(text, iApp.screenWidth -50 );
		System.gc();
		state = 12;
		setState(4);
	}

	/**
	 * Shows a centred text panel.
	 */
	public void showDialog(String text, int duration) {
		dialogDuration = duration;
		dialogLines2 = wrapText(text, iApp.screenWidth -40 );
		System.gc();
		noticeMenu = buildMenu(dialogLines2);
		state = 14;
		setState(4);
	}
	/**
	 * Centres a box 17 pixels per line. The menu is disabled so it takes no keys.
	 */
	private MenuList buildMenu(String[] strings) {
		MenuList menu = new MenuList(null, strings, (iApp.screenWidth -maxTextWidth(strings))/2 -10 , (iApp.screenHeight - strings.length *17)/2 , strings.length , 1, maxTextWidth(strings), (byte)4);
		menu.enabled = false;
		return menu;
	}

	/**
	 * Unlike showDialog this leaves state alone. tick hides the overlay after duration ms, and
	 * paint draws it over whatever is shown.
	 */
	public void showInfo(String text, int duration, byte align) {
		infoTick = 0;
		infoDuration = duration;
		infoLines = wrapText(text, iApp.screenWidth -40 );
		System.gc();
		infoMenu = buildMenu(infoLines);
		infoMenu.centered = align;
		infoVisible = true;
	}

	/**
	 * Makes the target unit walk n tiles in the given direction.
	 */
	public void setTarget(int dir,int n) {
		targetDirection = dir;
		targetTick = 0;
		int step = getUnit(selectedUnit).stepSize;
		if (selectedUnit !=0) {
			getUnit(selectedUnit).direction = (byte) dir;
		}
		// The tile count is converted into steps counted from zero. With 16-pixel tiles, step 4
		// and n 2, targetSteps is 7, which gives 8 steps. A unit with slot selectedUnit must exist.
		// Unit 0 keeps its current direction.
		targetSteps = n * (tileWidth / step) -1;
		state = 36;
		setState(4);
	}

   private static int frameLayerWidth;
   public Image[] emoteFrames;
   public byte emoteStep;

   /**
    * Case-insensitive lookup in gameData; an unknown name gives 0.
    */
   public final int getValueByName(String name) {
      for(int i = 0; i < gameData.size(); ++i) {
         NamedValue entry = (NamedValue)gameData.elementAt(i);
         if (entry.name.toLowerCase().compareTo(name.toLowerCase()) == 0) {
            return entry.value;
         }
      }

      return 0;
   }

   /**
    * Skips the command character and returns comma field position, counting from 1, untrimmed.
    * E.g. "Qhello,500,1" gives "hello" for 1 and "500" for 2. An empty body or a missing field
    * gives null.
    */
   public final String getField(String data, int position) {
      try {
         String line = data.substring(1, data.length()).trim();
         if (line.length() <= 0) {
            return null;
         }

         return getToken(line + ",", position, ",");
      } catch (Exception e) {
         return null;
      }
   }

   /**
    * True only for the word "true" in any case; a missing field is false.
    */
   public final boolean getBoolean(String s, int p) {
      try {
         return this.getField(s, p).toLowerCase().compareTo("true") == 0;
      } catch (Exception e) {
         return false;
      }
   }

   /**
    * A missing or non-numeric field gives 0.
    */
   public final int getInt(String d, int p) {
      if (this.getField(d, p) != null) {
         try {
            return parseInt(this.getField(d, p));
         } catch (Exception e) {
            return 0;
         }
      } else {
         return 0;
      }
   }

   /**
    * In gameMode 3, runs one script line and moves on. Past the end it returns to free play and
    * clears the script.
    */
   public final void loadNext() {
      if (gameMode == 3) {
         if (scriptLine < scriptLines.size()) {
            runCommand((String)scriptLines.elementAt(scriptLine));
            ++scriptLine;
         } else {
            gameMode = 5;
            scriptLines.removeAllElements();
         }

         System.gc();
      }
   }

   /**
    * Sets only gameMode; the screen state is a separate field.
    */
   public void setState(int screenState) {
      gameMode = screenState;
   }

   /**
    * Returns token index (from 1) of the string split by delimiter, or null when there are fewer
    * tokens. E.g. "a-b-c" with index 2 gives "b".
    */
   public static String getToken(String string, int index, String delimiter) {
      int start = indexOfToken(string, index, delimiter);
      if (start == -1) {
         return null;
      } else {
         int end = endOfToken(string, index, delimiter);
         return string.substring(start, end);
      }
   }

   /**
    * Start of token index: 0 for the first, otherwise just after delimiter index - 1, or -1 when
    * there are not that many.
    */
   public static int indexOfToken(String string, int index, String delimiter) {
      if (index < 1) {
         return -1;
      } else if (index == 1) {
         return 0;
      } else {
         int from = 0;
         int currentCount = 1;

         while(true) {
            int ret = string.indexOf(delimiter, from);
            ++currentCount;
            if (ret == -1) {
               return -1;
            }

            from = ret + delimiter.length();
            if (currentCount == index) {
               return from;
            }
         }
      }
   }

   /**
    * End of token index: the position of the index-th delimiter, or the string length for the last
    * token.
    */
   public static int endOfToken(String string, int index, String delimiter) {
      if (index < 1) {
         return -1;
      } else {
         int currentCount = 0;
         int from = 0;

         while(true) {
            int ret = string.indexOf(delimiter, from);
            ++currentCount;
            if (ret == -1) {
               return string.length();
            }

            if (currentCount == index) {
               return ret;
            }

            from = ret + delimiter.length();
         }
      }
   }

   /**
    * null or non-numeric text gives 0 instead of an exception.
    */
   public static int parseInt(String val) {
      int retval = 0;

      try {
         retval = Integer.valueOf(val);
      } catch (Exception e) {
      }

      return retval;
   }

   // Decodes UTF-8 bytes; the first decoded character is skipped in the result.
   public static String decodeUtf8(byte[] b, int offset, int length) {
      char[] raw = new char[length * 2];
      int idx = 0;
      int i = 0;

      // A lead byte with the top bit clear is one byte, one with bit 5 clear starts two bytes, and
      // any other starts three.
      while(i < length) {
         try {
            char c;
            if ((b[i + offset] & 128) == 0) {
               c = (char)b[i + offset];
               ++i;
            } else if ((b[i + offset] & 32) == 0) {
               c = (char)(((b[i + offset] & 31) << 6) + (b[i + 1 + offset] & 63));
               i += 2;
            } else {
               c = (char)(((b[i + offset] & 15) << 12) + ((b[i + 1 + offset] & 63) << 6) + (b[i + 2 + offset] & 63));
               i += 3;
            }

            raw[idx++] = c;
         } catch (Exception e) {
            // a character cut off at the end of the range ends the text
            break;
         }
      }

      return new String(raw, 1, Math.max(idx - 1, 0));
   }

   /**
    * Big-endian: bytes[0] is the most significant byte.
    */
   public static int readInt(byte[] bytes) {
      return readInt(bytes, 0);
   }

   /**
    * Keeps bufferImage matching the camera. It repaints everything on the first call after a load,
    * otherwise it shifts the buffer by one tile and paints only the new column or row. One axis is
    * handled per call, x first.
    */
   public void updateScroll() {
      if (this.firstRun) {
         this.redrawAll();
         this.firstRun = false;
      } else {
         int firstColumn = this.getFirstColumn();
         int firstRow = this.getFirstRow();
         int columnsShown = this.getColumnsShown();
         int rowsShown = this.getRowsShown();
         if (this.lastMapX != firstColumn || this.lastMapY != firstRow) {
            Graphics g = this.bufferImage.getGraphics();
            Graphics mapGraphics = this.scrollBuffer.getGraphics();
            mapGraphics.setColor(0);
            int bottomRow = firstRow + rowsShown - 1;
            int rightColumn = firstColumn + columnsShown - 1;
            int cell;
            // For a move to a higher column, the buffer is drawn onto itself one tile left and the
            // new right column is painted.
            if (this.lastMapX < firstColumn) {
               drawImage(g, this.bufferImage, -this.tileWidth, 0);

               for(cell = firstRow; cell < firstRow + rowsShown; ++cell) {
                  this.drawTile(g, rightColumn, cell, firstColumn, firstRow);
               }

               this.lastMapX = firstColumn;
            } else if (this.lastMapX > firstColumn) {
               int position = this.scrollSteps;

               while(true) {
                  if (position < 0) {
                     for(cell = firstRow; cell < firstRow + rowsShown; ++cell) {
                        this.drawTile(g, firstColumn, cell, firstColumn, firstRow);
                     }

                     this.lastMapX = firstColumn;
                     break;
                  }

                  mapGraphics.fillRect(0, 0, this.scrollBuffer.getWidth(), this.scrollBuffer.getHeight());
                  // Strips are copied through scrollBuffer from the bottom strip upward, so each
                  // strip is read before the shifted copy overwrites it. Drawing bufferImage onto
                  // itself at a positive rightColumn would smear it.
                  drawImage(mapGraphics, this.bufferImage, 0, -position * this.tileHeight);
                  drawImage(g, this.scrollBuffer, this.tileWidth, position * this.tileHeight);
                  --position;
               }
            } else if (this.lastMapY < firstRow) {
               drawImage(g, this.bufferImage, 0, -this.tileHeight);

               for(cell = firstColumn; cell < firstColumn + columnsShown; ++cell) {
                  this.drawTile(g, cell, bottomRow, firstColumn, firstRow);
               }

               this.lastMapY = firstRow;
            } else if (this.lastMapY > firstRow) {
               int position = this.scrollSteps;

               while(true) {
                  if (position < 0) {
                     for(cell = firstColumn; cell < firstColumn + columnsShown; ++cell) {
                        this.drawTile(g, cell, firstRow, firstColumn, firstRow);
                     }

                     this.lastMapY = firstRow;
                     break;
                  }

                  mapGraphics.fillRect(0, 0, this.scrollBuffer.getWidth(), this.scrollBuffer.getHeight());
                  drawImage(mapGraphics, this.bufferImage, 0, -position * this.tileHeight);
                  drawImage(g, this.scrollBuffer, 0, (position + 1) * this.tileHeight);
                  --position;
               }
            }

         }
      }
   }

   /**
    * Paints the ground tile of cell (x, y) at its place in the buffer. Cells outside the map are
    * left as they were.
    */
   public void drawTile(Graphics g, int x, int y, int firstColumn, int firstRow) {
      if (x < this.columns && y < this.gridRows && x >= 0 && y >= 0) {
         g.setColor(0);
         g.fillRect((x - firstColumn) * this.tileWidth, (y - firstRow) * this.tileHeight, this.tileWidth, this.tileHeight);
         if (this.getMapCell(x, y, 0) != 0) {
            drawImage(g, this.tileImages[this.getMapCell(x, y, 0) - 1], (x - firstColumn) * this.tileWidth, (y - firstRow) * this.tileHeight);
         }

      }
   }

   /**
    * Clears the buffer to black, paints every visible cell and records the covered column and row.
    */
   public void redrawAll() {
      Graphics g = this.bufferImage.getGraphics();
      g.setColor(0);
      g.fillRect(0, 0, this.bufferImage.getWidth(), this.bufferImage.getHeight());
      int firstColumn = this.getFirstColumn();
      int firstRow = this.getFirstRow();
      int columnsShown = this.getColumnsShown();
      int rowsShown = this.getRowsShown();

      for(int row = firstRow; row < firstRow + rowsShown; ++row) {
         for(int column = firstColumn; column < firstColumn + columnsShown; ++column) {
            this.drawTile(g, column, row, firstColumn, firstRow);
         }
      }

      this.lastMapX = firstColumn;
      this.lastMapY = firstRow;
   }

   /**
    * The buffer starts at a whole tile, so only the remainder of the offset is applied, e.g.
    * offsetX -40 with 16-pixel tiles draws the buffer at x -8.
    */
   public void paintMap(Graphics g) {
      int ox = this.offsetX;
      int oy = this.offsetY;
      int mox = this.offsetX + Math.abs(ox / this.tileWidth * this.tileWidth);
      int moy = this.offsetY + Math.abs(oy / this.tileHeight * this.tileHeight);
      drawImage(g, this.bufferImage, mox, moy);
   }

   /**
    * Unlike getValueByName, this match is case-sensitive. It returns null when no unit has the name.
    */
   public FighterSprite findActor(String name) {
      for(int i = 0; i < units.size(); ++i) {
         if (name.compareTo(((FighterSprite)units.elementAt(i)).name) == 0) {
            return (FighterSprite)units.elementAt(i);
         }
      }

      return null;
   }

   /**
    * The first hide after the splash only bumps debugEnabled. Later hides save the state, clear
    * the keys, stop the music and show the pause screen.
    */
   public void hideNotify() {
      if (debugEnabled == 1) {
         ++debugEnabled;
      } else {
         // An already paused game keeps the saved state, so resuming returns to the real screen.
         if (state != 38) {
            pausedState = state;
         }

         this.keyRight = false;
         this.keyLeft = false;
         this.keyDown = false;
         this.keyUp = false;
         this.fireHeld = false;
         if (soundPlayer != null) {
            soundPlayer.setVolume(0);
            soundPlayer.stopPlayback();
         }

         state = 38;
      }
   }

   /**
    * Music restarts at volume 80 only if it is enabled. Keys are cleared so no press from before
    * the pause acts.
    */
   public void resumeMusic() {
      try {
         if (soundPlayer != null && soundOn == 1) {
            soundPlayer.setVolume(80);
            soundPlayer.player.start();
         }
      } catch (Exception e) {
      }

      this.keyRight = false;
      this.keyLeft = false;
      this.keyDown = false;
      this.keyUp = false;
      this.fireHeld = false;
   }

   /**
    * Stops the old track, then picks one: 19 for battle, 100 and 109 for the logo, anything else
    * for the map music. It plays only with sound on.
    */
   private void playMusic(byte which) {
      if (soundPlayer != null) {
         soundPlayer.stopPlayback();
         soundPlayer = null;
      }

      switch(which) {
      case 19:
         soundPlayer = new BackgroundMusic("/Fight.mid", "audio/midi");
         break;
      case 100:
      case 109:
         soundPlayer = new BackgroundMusic("/logo.mid", "audio/midi");
         break;
      default:
         soundPlayer = new BackgroundMusic("/bjsound.mid", "audio/midi");
      }

      if (soundOn == 1) {
         soundPlayer.play(true);
         soundPlayer.setVolume(80);
      }

   }

   // Builds a two-row frame of 12px tiles; rebuilt only when the width changes.
   public void drawTileLayer(Graphics g, int width, int x, int y) {
      int[] cells;
      int i;
      if (width != frameLayerWidth) {
         cells = new int[2 * (width / 12)];

         for(i = 0; i < cells.length; ++i) {
            if (cells.length - width / 12 == i) {
               cells[i] = 3;
            } else if (i == 0) {
               cells[i] = 1;
            } else if (i == width / 12 - 1) {
               cells[i] = 2;
            } else if (i == cells.length - 1) {
               cells[i] = 4;
            } else if (i < width / 12 - 1) {
               cells[i] = 7;
            } else if (i < cells.length - 1) {
               cells[i] = 8;
            } else {
               cells[i] = 11;
            }
         }

         frameLayer = new TiledLayer(width / 12, 2, MenuList.tileImage, 12, 12);

         for(i = 0; i < cells.length; ++i) {
            frameLayer.setCell(i % (width / 12), i / (width / 12), cells[i]);
         }

         // frameLayerWidth and frameLayer are static, so every caller shares the one cached layer.
         frameLayerWidth = width;
      }

      frameLayer.setPosition(x, y);
      frameLayer.paint(g);
   }

   /**
    * Exit path: shows the logo on white, and state 109 counts delay down from 10 before iApp.exit.
    */
   public void initLogo() {
      this.logoImage = null;
      this.addUpImage = null;
      this.addImage = null;
      this.backdrop = null;
      this.blank = " ";

      try {
         this.logoImage = Image.createImage("/logo/tg.l");
      } catch (IOException e) {
      }

      this.delay = 10;
      state = 109;
   }

   /**
    * Shows the title and options, holding the script (gameMode 4). onEvent stores the chosen index
    * in "answer" and restores prevScreenState.
    */
   public void showMenu(String title, String[] options) {
      this.menuTitle = title;
      this.options = options;
      this.setState(4);
      dialogLines2 = wrapText(this.menuTitle, iApp.screenWidth - 20);
      this.titleMenu = new MenuList(null, dialogLines2, (iApp.screenWidth - textWidth(this.menuTitle)) / 2, (iApp.screenHeight - this.options.length * 24) / 2 - 30, 1, 1, textWidth(this.menuTitle), (byte)0);
      this.titleMenu.makeCurrent();
      this.titleMenu.enabled = false;
      this.optionsMenu = new MenuList(null, this.options, (iApp.screenWidth - maxTextWidth(this.options)) / 2, (iApp.screenHeight - this.options.length * 24) / 2, this.options.length, 1, maxTextWidth(this.options), (byte)0);
      this.optionsMenu.makeCurrent();
      this.prevScreenState = state;
      state = 92;
   }

   /**
    * Draws letterbox bars of fadeHeight at top and bottom. A fade-in grows them 4 pixels per frame
    * to a fifth of the screen, 64 pixels at 320. A fade-out shrinks them to 0. Either end unlocks
    * input and resumes the script.
    */
   public void drawFade(Graphics g) {
      g.setColor(0);
      g.fillRect(0, 0, iApp.screenWidth, this.fadeHeight);
      g.fillRect(0, iApp.screenHeight - this.fadeHeight, iApp.screenWidth, this.fadeHeight);
      if (this.fadeIn) {
         if (this.fadeHeight < iApp.screenHeight / 5) {
            this.fadeHeight += 4;
         } else {
            this.inputLocked = false;
            gameMode = 3;
            this.fadeIn = false;
         }
      }

      if (this.fadeOut) {
         if (this.fadeHeight > 4) {
            this.fadeHeight -= 4;
         } else {
            this.fadeHeight = 0;
            this.inputLocked = false;
            gameMode = 3;
            this.fadeOut = false;
            this.fadeDone = false;
         }
      }

   }

   /**
    * Cuts the emote sheet into 24-pixel frames once, three frames per emote type.
    */
   public void loadEmotes() {
      if (this.emoteFrames == null) {
         try {
            this.emoteFrames = splitFrames(Image.createImage("/UI/Emote.i"), 24, 24, 24);
         } catch (Exception e) {
            System.out.println("Emote error");
         }

      }
   }

   public void unloadEmotes() {
      this.emoteFrames = null;
   }

   /**
    * emoteTarget is a list index into units, not a slot. The frame moves on every second paint,
    * since emoteTimer counts one paint between steps.
    */
   public void drawEmote(Graphics g) {
      if (this.emoteShowing) {
         FighterSprite target = (FighterSprite)units.elementAt(this.emoteTarget);
         g.drawImage(this.emoteFrames[this.emoteType * 3 + this.emoteStep], target.posX + this.offsetX, target.posY + this.offsetY - 24, 0);
         if (this.emoteTimer >= 1) {
            this.emoteTimer = 0;
            switch(this.emoteType) {
            case 0:
            case 1:
            case 5:
            case 8:
            case 9:
            case 10:
               // These types play their three frames twice; all other types play them once. When
               // an emote ends, inputLocked is cleared and gameMode is set to 3.
               if (this.emoteStep < 2) {
                  ++this.emoteStep;
               } else {
                  ++this.emoteRepeat;
                  this.emoteStep = 0;
                  if (this.emoteRepeat >= 2) {
                     this.emoteShowing = false;
                     this.inputLocked = false;
                     gameMode = 3;
                  }
               }
               break;
            default:
               if (this.emoteStep < 2) {
                  ++this.emoteStep;
               } else {
                  ++this.emoteRepeat;
                  this.emoteStep = 0;
                  if (this.emoteRepeat >= 1) {
                     this.emoteShowing = false;
                     this.inputLocked = false;
                     gameMode = 3;
                  }
               }
            }
         } else {
            ++this.emoteTimer;
         }

      }
   }

   /**
    * Loads the arrow frames once and clears any arrows from the previous map.
    */
   public void loadArrows() {
      if (this.arrowImages == null) {
         try {
            this.arrowImages = splitFrames(Image.createImage("/UI/arrow.i"), 10, 10, 10);
         } catch (IOException e) {
            System.out.println("箭头图片未找到");
         }
      }

      this.arrows = null;
      this.arrowBob = 0;
   }

   // Row 0 holds the direction, rows 1 and 2 the pixel position; a zero position marks a free slot.
   public void addArrow(String direction, int tx, int ty) {
      if (this.arrows == null) {
         this.arrows = new int[3][this.arrowCount];
      }

      for(int i = 0; i < this.arrowCount; ++i) {
         if (this.arrows[1][i] == 0 && this.arrows[2][i] == 0) {
            if (direction.toLowerCase().compareTo("d") == 0) {
               this.arrows[0][i] = 0;
            } else if (direction.toLowerCase().compareTo("l") == 0) {
               this.arrows[0][i] = 1;
            } else if (direction.toLowerCase().compareTo("u") == 0) {
               this.arrows[0][i] = 2;
            } else if (direction.toLowerCase().compareTo("r") == 0) {
               this.arrows[0][i] = 3;
            }

            this.arrows[1][i] = tx * this.tileWidth;
            this.arrows[2][i] = ty * this.tileHeight;
            return;
         }
      }

   }

   /**
    * Drawing stops at the first free slot, so arrows must fill slots in order. Arrows 1 and 3 bob
    * along x, the others along y.
    */
   public void drawArrows(Graphics g) {
      if (this.arrows != null && this.arrowImages != null) {
         for(int i = 0; i < this.arrowCount && (this.arrows[1][i] != 0 || this.arrows[2][i] != 0); ++i) {
            if (this.arrows[1][i] + this.offsetX >= 0 && this.arrows[1][i] + this.offsetX <= iApp.screenWidth && this.arrows[2][i] + this.offsetY >= 0 && this.arrows[2][i] + this.offsetY <= iApp.screenHeight) {
               if (this.arrows[0][i] != 0 && this.arrows[0][i] != 2) {
                  g.drawImage(this.arrowImages[this.arrows[0][i]], this.arrows[1][i] + this.offsetX + this.arrowBob, this.arrows[2][i] + this.offsetY, 0);
               } else {
                  g.drawImage(this.arrowImages[this.arrows[0][i]], this.arrows[1][i] + this.offsetX, this.arrows[2][i] + this.offsetY + this.arrowBob, 0);
               }
            }

            if (this.arrowBob % 4 == 0) {
               this.arrowBob = 0;
            }
         }

         ++this.arrowBob;
      }
   }

   public void drawBackground(Graphics g) {
      if (this.backgroundImage != null) {
         // The image is centred on the screen midpoint.
         g.drawImage(this.backgroundImage, iApp.screenWidth >> 1, iApp.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
      } else {
         g.setColor(0);
         g.fillRect(0, 0, iApp.screenWidth, iApp.screenHeight);
      }

   }

   /**
    * Loads /FBG/<name>.png. A failed load keeps any earlier image.
    */
   public void loadBackground() {
      if (this.backgroundName != null) {
         try {
            this.backgroundImage = Image.createImage("/FBG/" + this.backgroundName + ".png");
         } catch (Exception e) {
            System.out.println("FBG ERROR");
         }
      }

   }

   public void unloadBackground() {
      this.backgroundImage = null;
   }

   /**
    * Only action 0 does something: it sends the SMS.
    */
   public void runPendingAction() {
      switch(this.pendingAction) {
      case 0:
         this.sendSms();
         break;
      default:
         return;
      }

   }

   public void drawPicture(Graphics g) {
      if (this.pictureShown) {
         // The picture is reloaded from its resource on every call while pictureShown is set.
         this.loadPicture(g);
         if (this.pictureImage != null) {
            g.setColor(0);
            g.fillRect(0, 0, iApp.screenWidth, iApp.screenHeight);
            g.drawImage(this.pictureImage, iApp.screenWidth - this.pictureImage.getWidth() >> 1, iApp.screenHeight - this.pictureImage.getHeight() >> 1, 0);
         } else {
            g.setColor(0);
            g.fillRect(0, 0, iApp.screenWidth, iApp.screenHeight);
         }
      } else if (this.pictureImage != null) {
         this.unloadPicture(g);
      }

   }

   public void loadPicture(Graphics g) {
      if (this.pictureName != null) {
         try {
            this.pictureImage = Image.createImage("/Pic/" + this.pictureName + ".png");
         } catch (Exception e) {
            System.out.println("Pic ERROR");
         }
      }

   }

   public void unloadPicture(Graphics g) {
      this.pictureImage = null;
   }

   /**
    * gameData position 33 is "mo" in initGameData's order.
    */
   public void syncPlayerMoney() {
      ((NamedValue)gameData.elementAt(33)).value = player.money;
   }

   /**
    * gameData position 32 is "lv".
    */
   public void syncPlayerLevel() {
      ((NamedValue)gameData.elementAt(32)).value = player.level;
   }

   private void drawStreaks(Graphics g) {
      int slot;
      int i;
      // Creation is lazy and keyed on the last slot, so streaks must hold at least 60 entries.
      // Likewise raindrops needs 20 and flowers needs 5.
      if (this.streaks[59] == null) {
         for(slot = 0; slot < this.streaks.length; ++slot) {
            this.streaks[slot] = new WeatherEffects();
         }
      }

      // About one frame in 20 picks a new shared speed between -29 and 29 for every particle.
      if (random.nextInt() % 20 == 1) {
         WeatherEffects.speedScale = random.nextInt() % 30;
      }

      for(i = 0; i < this.streaks.length; ++i) {
         if (this.streaks[i] != null) {
            this.streaks[i].drawStreak(g);
         }
      }

   }

   private void drawRaindrops(Graphics g) {
      int slot;
      int i;
      if (this.raindrops[19] == null) {
         for(slot = 0; slot < this.raindrops.length; ++slot) {
            this.raindrops[slot] = new WeatherEffects();
         }
      }

      if (random.nextInt() % 50 == 1) {
         WeatherEffects.speedScale = random.nextInt() % 30;
      }

      for(i = 0; i < this.raindrops.length; ++i) {
         if (this.raindrops[i] != null) {
            this.raindrops[i].drawRain(g);
         }
      }

   }

   private void drawFlowers(Graphics g) {
      int slot;
      int i;
      if (this.flowers[4] == null) {
         for(slot = 0; slot < this.flowers.length; ++slot) {
            this.flowers[slot] = new WeatherEffects();
         }
      }

      if (random.nextInt() % 30 == 1) {
         WeatherEffects.speedScale = random.nextInt() % 30;
      }

      for(i = 0; i < this.flowers.length; ++i) {
         if (this.flowers[i] != null) {
            this.flowers[i].drawFlower(g);
         }
      }

   }

   /**
    * Loads the night image on every paint while night is on; paint drops it once night is off.
    */
   private void drawNightOverlay(Graphics g) {
      try {
         this.nightImage = Image.createImage("/UI/night.i");
      } catch (IOException e) {
         System.out.println("nightImg=null");
      }

      if (this.nightImage != null) {
         g.drawImage(this.nightImage, 0, 0, 0);
      }

   }

   /**
    * Starts the request and a 3-second notice. run grants the reward once smsTask reports done
    * with a result of at least 2.
    */
   private void sendSms() {
      this.smsTask = new HttpTask();
      this.smsPending = true;
      this.showDialog("短信发送中", 3000);
      this.smsTask.startRequest();
   }

   // RC4 key schedule
   private void initRc4(byte[] key) {
      for(int i = 0; i < 256; ++i) {
         this.rc4State[i] = (byte)i;
      }

      int j = 0;

      for(int i = 0; i < 256; ++i) {
         j = j + this.rc4State[i] + key[i % key.length] & 255;
         byte temp = this.rc4State[i];
         this.rc4State[i] = this.rc4State[j];
         this.rc4State[j] = temp;
      }

      this.rc4I = 0;
      this.rc4J = 0;
   }

   /**
    * Starts at 147 and, from the last byte to the first, multiplies by 147 and XORs in the byte,
    * with int overflow.
    */
   private static final int hashString(String str) {
      byte[] bytes = str.getBytes();
      int code = 147;

      try {
         int i = bytes.length;

         while(i > 0) {
            --i;
            code = code * 147 ^ bytes[i];
         }
      } catch (Exception e) {
      }

      return code;
   }

   /**
    * Returns 0 until the splash has finished.
    */
   public static long currentTimeMillis() {
      return debugEnabled >= 1 ? System.currentTimeMillis() : 0L;
   }

   /**
    * Returns null until the splash has finished. A lookup without a class adds a leading slash
    * when the name lacks one.
    */
   public static InputStream getResource(Class class1, String string) {
      InputStream ins = null;
      if (debugEnabled >= 1) {
         if (class1 != null) {
            ins = class1.getResourceAsStream(string);
         } else {
            if (!string.startsWith("/")) {
               string = new StringBuffer().append("/").append(string).toString();
            }

            ins = "".getClass().getResourceAsStream(string);
         }
      }

      return ins;
   }

   /**
    * Each character has 1 subtracted and is then XORed with its position, 0, 1, 2, and so on.
    */
   private String decodeString(String key) {
      char[] bytes = new char[key.length()];
      key.getChars(0, key.length(), bytes, 0);
      int a = 0;

      for(int i = 0; i < bytes.length; ++i) {
         bytes[i] = (char)(bytes[i] - 1 ^ a++);
      }

      return new String(bytes);
   }

   // RC4 keystream applied to len bytes of in, written to out
   private void rc4Crypt(byte[] in, int offIn, byte[] out, int offOut, int len) {
      int i = this.rc4I;
      int j = this.rc4J;

      for(int m = 0; m < len; ++m) {
         i = i + 1 & 255;
         j = j + this.rc4State[i] & 255;
         byte temp = this.rc4State[i];
         this.rc4State[i] = this.rc4State[j];
         this.rc4State[j] = temp;
         out[offOut + m] = (byte)(in[offIn + m] ^ this.rc4State[this.rc4State[i] + this.rc4State[j] & 255]);
      }

      this.rc4I = i;
      this.rc4J = j;
   }

   // SHA-1 initial state
   private final void initDigest() {
      this.digestA = 1732584193;
      this.digestB = -271733879;
      this.digestC = -1732584194;
      this.digestD = 271733878;
      this.digestE = 0;
      this.digestLength = 0L;
      this.bufferPos = 0;
      this.digestE = -1009589776;
      this.blockBuffer = new byte[64];
      this.digestWords = new int[80];
   }

   /**
    * Writes v big-endian into four bytes.
    */
   private static void writeInt(byte[] buf, int pos, int v) {
      buf[pos] = (byte)(v >>> 24);
      buf[pos + 1] = (byte)(v >>> 16);
      buf[pos + 2] = (byte)(v >>> 8);
      buf[pos + 3] = (byte)v;
   }


	// SHA-1 compression of one 64-byte block
	private void processBlock(byte[] block, int offset)
	{
		// Expands the 16 big-endian block words to 80, runs four 20-step rounds, and adds the
		// result into the running state.
		int[] words = digestWords;
		int idx = 0;
		while (idx < 16)
		{
			words[idx] = block[offset] << 24 | (block[offset + 1] & 0xff) << 16
					| (block[offset + 2] & 0xff) << 8 | block[offset + 3]
					& 0xff;
			idx++;
			offset += 4;
		}
		for (int t = 16; t < 80; t++)
		{
			int x = words[t - 3] ^ words[t - 8] ^ words[t - 14]
					^ words[t - 16];
			words[t] = x << 1 | x >>> 31;
		}
		int a, b, c, d, e;
		a = digestA;
		b = digestB;
		c = digestC;
		d = digestD;
		e = digestE;
		int i;
		for (i = 0; i < 20; i++)
		{
			int temp = (a << 5 | a >>> 27) + (b & c | ~b & d) + e + words[i]
					+ 1518500249;
			e = d;
			d = c;
			c = b << 30 | b >>> 2;
			b = a;
			a = temp;
		}
		for (; i < 40; i++)
		{
			int temp = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + words[i]
					+ 1859775393;
			e = d;
			d = c;
			c = b << 30 | b >>> 2;
			b = a;
			a = temp;
		}
		for (; i < 60; i++)
		{
			int temp = (a << 5 | a >>> 27) + (b & c | b & d | c & d) + e
					+ words[i] - 1894007588;
			e = d;
			d = c;
			c = b << 30 | b >>> 2;
			b = a;
			a = temp;
		}
		for (; i < 80; i++)
		{
			int temp = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + words[i]
					- 899497514;
			e = d;
			d = c;
			c = b << 30 | b >>> 2;
			b = a;
			a = temp;
		}
		digestA += a;
		digestB += b;
		digestC += c;
		digestD += d;
		digestE += e;
		digestLength += 512L;
	}

	// Pads the pending block, appends the bit length and writes the 20-byte digest
	private final void finish(byte[] out, int outOffset)
	{
		// A second call skips padding, because the buffers are dropped after the first.
		byte[] buf = blockBuffer;
		if (buf != null)
		{
			int pos = bufferPos;
			long bitLength = digestLength + (pos << 3);
			// A 0x80 marker follows the data. If the length no longer fits in the block, an extra
			// block is processed.
			buf[pos++] = (byte) 128;
			if (pos > 56)
			{
				for (; pos < 64; pos++)
					buf[pos] = 0;
				processBlock(buf, 0);
				pos = 0;
			}
			for (; pos < 56; pos++)
				buf[pos] = 0;
			writeInt(buf, 56, (int) (bitLength >> 32));
			writeInt(buf, 60, (int) bitLength);
			processBlock(buf, 0);
			blockBuffer = null;
			digestWords = null;
		}
		writeInt(out, outOffset, digestA);
		writeInt(out, outOffset + 4, digestB);
		writeInt(out, outOffset + 8, digestC);
		writeInt(out, outOffset + 12, digestD);
		writeInt(out, outOffset + 16, digestE);
	}

	/**
	 * Returns the 20-byte digest of everything passed to update since initDigest.
	 */
	private final byte[] digest()
	{
		byte[] result = new byte[20];
		finish(result, 0);
		return result;
	}

	/**
	 * Completes a partly filled block first, processes whole 64-byte blocks straight from the
	 * input, and keeps the rest for later. initDigest must run first.
	 */
	private final void update(byte[] in, int inOffset, int inLen)
	{
		if (bufferPos > 0)
		{
			int fill = 64 - bufferPos;
			if (inLen >= fill)
			{
				System.arraycopy(in, inOffset, blockBuffer, bufferPos, fill);
				processBlock(blockBuffer, 0);
				bufferPos = 0;
				inOffset += fill;
				inLen -= fill;
			}
		}
		for (; inLen >= 64; inLen -= 64)
		{
			processBlock(in, inOffset);
			inOffset += 64;
		}
		System.arraycopy(in, inOffset, blockBuffer, bufferPos, inLen);
		bufferPos += inLen;
	}

	/**
	 * Returns null until the splash has finished.
	 */
	public static Displayable currentDisplayable()
	{
		return Display.getDisplay(midlet).getCurrent() == null ? null
				: debugEnabled < 1 ? null : Display.getDisplay(midlet)
						.getCurrent();
	}

	private void incrementStartCount()
	{
		debugEnabled++;
	}

	/**
	 * Reads four bytes at offset as a big-endian int.
	 */
	private static int readInt(byte[] bytes, int offset)
	{
		return (bytes[offset] & 0xff) << 24 | (bytes[offset + 1] & 0xff) << 16
				| (bytes[offset + 2] & 0xff) << 8 | bytes[offset + 3] & 0xff;
	}

	// Decrypts a versioned blob: RC4 keyed by a SHA-1 of the header and key,
	// with a trailing SHA-1 over the header and plaintext for integrity
	private byte[] decrypt(byte[] key, byte[] src)
	{
		// Layout: byte 0 version, bytes 1 to 7 hashed with the key to seed RC4, then ciphertext.
		// The plaintext holds a 4-byte length, a -1 marker, the data and a 20-byte digest. 36
		// bytes is the smallest valid blob.
		int length = src.length;
		if (length < 36 || src[0] != version)
			throw new IllegalArgumentException();
		initDigest();
		update(src, 1, 7);
		update(key, 0, key.length);
		initRc4(digest());
		byte[] plain = new byte[length - 8];
		rc4Crypt(src, 8, plain, 0, length - 8);
		initDigest();
		update(src, 0, 8);
		update(plain, 0, length - 28);
		// The trailing digest covers the first 8 bytes of src and the plaintext before it. Any
		// mismatch rejects the blob.
		byte[] expected = digest();
		for (int k = 0; k < 20; k++)
			if (expected[k] != plain[length - 28 + k])
				throw new IllegalArgumentException();
		int outLength = readInt(plain, 0);
		int marker = readInt(plain, 4);
		byte[] result = new byte[outLength];
		if (marker != -1)
			throw new IllegalArgumentException();
		// Copies the data between the 8-byte plaintext header and the digest into an array of the
		// stored length.
		System.arraycopy(plain, 8, result, 0, (length - 28) - 8);
		return result;
	}

	private byte[] decryptData()
	{
		try
		{
			// The 16-byte key is built from two 8-character strings passed through decodeString.
			byte[] key = new byte[16];
			System.arraycopy(decodeString("b7h4a63e").getBytes(), 0, key, 0, 8);
			System.arraycopy(decodeString("gch47=5c").getBytes(), 0, key, 8, 8);
			return decrypt(key, fileData);
		} catch (Exception e)
		{
			return null;
		}
	}

	private void loadResources()
	{
		try
		{
			fileData = decryptData();
			int offset = 0;
			// The first 80 plaintext bytes are 20 big-endian ints, each kept as decimal text in
			// stringTable. The bytes after them form the splash image.
			for (int i = 0; i < stringTable.length; i++)
			{
				stringTable[i] = new StringBuffer().append("")
						.append(
								(fileData[offset] & 0xff) << 24
										| (fileData[offset + 1] & 0xff) << 16
										| (fileData[offset + 2] & 0xff) << 8
										| fileData[offset + 3] & 0xff).toString();
				offset += 4;
			}
			splashImage = Image.createImage(fileData, 80, fileData.length - 80);
			fileData = null;
			if (splashImage == null)
				midlet.notifyDestroyed();
		} catch (Exception e)
		{
			fileData = null;
			// Any failure ends the MIDlet.
			midlet.notifyDestroyed();
		}
	}

	/**
	 * Draws white text with a black one-pixel outline.
	 */
	private static final void DrawEffect(Graphics graphics, String text, int x,
			int y)
	{
		graphics.setColor(0);
		graphics.drawString(text, x, y - 1, 20);
		graphics.drawString(text, x - 1, y, 20);
		graphics.drawString(text, x + 1, y, 20);
		graphics.drawString(text, x, y + 1, 20);
		graphics.setColor(0xffffff);
		graphics.drawString(text, x, y, 20);
	}

	/**
	 * Hands control to the host MIDlet once the splash is over.
	 */
	public void initialize() throws Exception
	{
		((iApp) midlet).reinitialize();
		((iApp) midlet).resumeGame();
	}

	private void doNothing()
	{
	}

	/**
	 * Canvas for the splash path. It times the splash at 2048 ms in 64 ms slots, decrypts the
	 * resources and makes itself current.
	 */
	public GameCanvas(MIDlet app)
	{
		bufferSize = 64;
		interval = 2048L;
		checkOffset = 0L;
		midlet = app;
		loadResources();
		Display.getDisplay(midlet).setCurrent(this);
	}

	public void startThread()
	{
		new Thread(this).start();
	}

	/**
	 * True when the hash of stringTable[6] minus checkOffset differs from its stored constant; the
	 * two verifyEntry methods below do the same for entries 15 and 12.
	 */
	public static boolean verifyEntry6()
	{
		return checksum6 != hashString(stringTable[6]) - checkOffset;
	}

	public static boolean verifyEntry15()
	{
		return checksum15 != hashString(stringTable[15]) - checkOffset;
	}

	public static boolean verifyEntry12()
	{
		return checksum12 != hashString(stringTable[12]) - checkOffset;
	}

    /**
     * Scans only the first specialTileCount entries.
     */
    public boolean isSpecialTile(int n)
    {
        for (int i = 0; i < specialTileCount; i++)
            if (n == specialTiles[i])
                return true;

        return false;
    }

    /**
     * Stores the cell as (y + 1) * gridRows + x. Example: gridRows 20, x 3, y 2 gives 63. specialTileCount
     * is the count of stored entries, and isSpecialTile() scans only that many.
     */
    public void addSpecialTile(int x, int y)
    {
        specialTiles[specialTileCount] = (y + 1) * gridRows + x;
        specialTileCount++;
    }

    /**
     * Download callback. type 0 is start, 1 is finished, 2 is progress, and 3 or 101 is failure.
     * loadState selects the messages and what happens on finish.
     */
    public void onProgress(int type, int progress)
    {
        switch(type)
        {
            default:
                break;

            case 0:
                String s = null;
                switch(loadState)
                {
                    default:
                        break;

                    case 2:
                        s = "\u6b63\u5728\u53d1\u9001\u6d88\u606f...";
                        break;

                    // A map download (loadState 0) receives data like any other request.
                    case 0:
                    case 3:
                        s = "\u6b63\u5728\u63a5\u6536\u6570\u636e...";
                        break;
                }
                // A long duration keeps the message up until a later showInfo replaces it.
                showInfo(s, 0x927c0, (byte)0);
                refresh();
                break;

            case 1:
                switch(loadState)
                {
                    default:
                        break;

                    case 0:
                    {
                        refresh();
                        showInfo("\u4e0b\u8f7d\u5b8c\u6210\uff0c\u4fdd\u5b58\u6570\u636e\uff01", 1000, (byte)1);
                        try
                        {
                            // Old downloaded packs are deleted first, which frees room before the
                            // new one is stored.
                            loadPackages();
                            // The downloaded bytes are saved under the stripped URL, and that name
                            // is then listed in the "PAK" store. Both steps happen before
                            // downloader.data is dropped.
                            RecordStore rs = RecordStore.openRecordStore(ResourcePack.stripPath(lastUrl), true);
                            rs.addRecord(downloader.data, 0, downloader.data.length);
                            rs.closeRecordStore();
                            RecordStoreHandler handler = new RecordStoreHandler();
                            handler.open("PAK");
                            handler.addString(ResourcePack.stripPath(lastUrl));
                            handler.close();
                            downloader.data = null;
                            // Caches and the old pack are released, and switchMap then finds the
                            // newly stored pack.
                            clearCaches();
                            if(mapPack != null)
                                mapPack.release();
                            System.gc();
                            switchMap(lastUrl);
                            showInfo("\u6b63\u5728\u65ad\u5f00\u7f51\u7edc.", 1000, (byte)0);
                            refresh();
                            pendingReturn = false;
                            setState(3);
                        }
                        catch(RecordStoreException ex)
                        {
                            // A full record store keeps the game at the info overlay, and tick
                            // then resumes the map or returns to the menu.
                            pendingReturn = true;
                            showInfo("\u5b58\u50a8\u5668\u6ee1\uff0c\u4e0b\u8f7d\u5931\u8d25\uff0c\u8bf7\u6e05\u7406\u5b58\u50a8\u5668\u6587\u4ef6\u540e\u91cd\u8bd5\uff01", 1000, (byte)0);
                        }
                    }
                    break;

                    case 1:
                        showInfo(downloader.getContent(), 2000, (byte)0);
                        break;
                }
                refresh();
                break;

            case 2:
                if(loadState == 0)
                    showInfo("\u4e0b\u8f7d\u8fdb\u5ea6\uff1a" + downloader.getProgress() + "%", 1000, (byte)1);
                break;

            case 101:
            case 3:
                showInfo("\u8fde\u63a5\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5\uff01", 2000, (byte)0);
                // After a failed connection, tick resumes or returns once the message expires.
                pendingReturn = true;
                break;
        }
    }

    /**
     * id 0 releases the map, images, music and emotes, then shows the main screen. Any other id
     * refills the player from maxHp and maxMp and gives item 15.
     */
    public void onReturn(int id)
    {
        setState(4);
        if(id == 0)
        {
            currentMap = " ";
            tileImages = null;
            mapFiles = null;
            clearCaches();
            // The pack's bytes are dropped to free memory before the title screen loads.
            mapPack.data = null;
            bufferImage = null;
            scrollBuffer = null;
            if(soundPlayer != null)
            {
                soundPlayer.stopPlayback();
                soundPlayer.close();
                soundPlayer = null;
            }
            unloadEmotes();
            System.gc();
            loadMainScreen();
        } else
        {
            restoreHealth(player.maxHp);
            restoreMana(player.maxMp);
            addItem(15, true);
        }
    }

    /**
     * Gold is kept in player.money. addItem checks and deducts prices from the same field.
     */
    public void grantGold(int amount, boolean notify)
    {
        player.money += amount;
        if(notify)
            showDialog("\u5f97\u5230\uff1a" + String.valueOf(amount) + "\u91d1\u5e01", 800);
    }

    /**
     * lastUnitId grows on every call, giving each new unit a distinct id. State 4 is held while the
     * unit is built and added.
     */
    public void addUnit(String type, int direction, int x, int y)
    {
        // The new unit is placed at tile (x, y). While a save is restored, one covering the saved
        // hero spot is moved down, up, right or left by a tile until canMove accepts it.
        lastUnitId++;
        setState(4);
        FighterSprite unit = new FighterSprite(type, lastUnitId);
        unit.setDirection(direction);
        unit.posX = x * tileWidth;
        unit.posY = y * tileHeight;
        // the new unit overlaps the player: try to move it to a free tile
        if(recordFound && (unit.hitTest(savedPosX + player.drawOffsetX, savedPosY + player.drawOffsetY) || unit.hitTest(savedPosX + player.drawOffsetX, (savedPosY + player.drawOffsetY) + player.shadowHeight) || unit.hitTest((savedPosX + player.drawOffsetX) + player.shadowWidth, (savedPosY + player.drawOffsetY) + player.shadowHeight) || unit.hitTest((savedPosX + player.drawOffsetX) + player.shadowWidth, savedPosY + player.drawOffsetY)))
        {
            unit.posY += tileHeight;
            if(!canMove(unit))
                unit.posY -= tileHeight * 2;
            if(!canMove(unit))
            {
                unit.posY += tileHeight;
                unit.posX += tileWidth;
            }
            if(!canMove(unit))
                unit.posX -= tileWidth * 2;
        }
        units.addElement(unit);
        setState(3);
    }

    /**
     * Shakes the camera by (x, y) back to rest in steps of amount. State 15 and event 50 lock
     * input until it ends.
     */
    public void shake(int x, int y, int amount)
    {
        shakeOffsetX = x;
        shakeOffsetY = y;
        shakeAmount = amount;
        state = 15;
        startEvent(50);
        setState(4);
    }

    /**
     * Writes one byte into the map data held in mapPack. Each cell holds two bytes, so x picks 0
     * or 1 within the cell. val selects the row and y the column, and layer is the byte written.
     * Example: dataStart 100, columns 10, val 2, y 3, x 1 gives baseIndex 23, so byte 100 + 46 + 1
     * + 4 = 151 is written.
     */
    public void setMapData(int x, int y, int val, int layer)
    {
        needReload = true;
        int baseIndex = val * columns + y;
        mapPack.data[dataStart + baseIndex * 2 + x + 4] = (byte)layer;
    }

    /**
     * Disables the trigger of cell (xIndex, yIndex) by clearing its script name.
     */
    public void clearTile(int xIndex, int yIndex)
    {
        int index = findTileIndex(yIndex * columns + xIndex);
        if(index >= 0)
            mapFiles[index] = null;
    }

    /**
     * inputLocked stays set while the battle UI is built. Image load failures are ignored, leaving any
     * earlier images in place.
     */
    public void enterBattle(String text)
    {
        inputLocked = true;
        clearScript();
        System.gc();
        statusText = text;
        // The battle menu is one row of five entries, built below the screen.
        battleMenu = new MenuList(null, battleMenuItems, 67, iApp.screenHeight + 8 + 60, 1, 5, 29, (byte)0);
        attackMenu = new MenuList(null, attackMenuItems, 70, 114, 2, 1, 35, (byte)0);
        battleSkillMenu = buildSkillMenu(0);
        try
        {
            panelImage = Image.createImage("/UI/hpu.i");
            bottomBar = Image.createImage("/UI/hpd.i");
            bgImage = Image.createImage("/fight/num.f");
            battleCursorImage = Image.createImage("/UI/r.i");
        }
        catch(IOException ex) { }
        battleMenu.makeCurrent();
        resetInfoPos();
        // State 51 and event 51 run the battle intro.
        state = 51;
        startEvent(51);
        loadBackground();
        inputLocked = false;
    }

    /**
     * Lists the skills in skillIds, with names from skillNames and hints from skillLabels by the
     * same id. With style 0 and no skills, the menu gets a label.
     */
    public MenuList buildSkillMenu(int style)
    {
        MenuList menu = null;
        String items[] = new String[skillCount];
        for(int i = 0; i < skillCount; i++)
            items[i] = skillNames[skillIds[i]];

        if(style == 0)
        {
            String label;
            if(skillCount == 0)
            {
                label = "\u6ca1\u6709\u4efb\u4f55\u6b66\u672f";
                new MenuList(label, items, iApp.screenWidth / 2, iApp.screenHeight / 2, 1, 1, textWidth("\u6ca1\u6709\u4efb\u4f55\u6b66\u672f"), (byte)1);
            } else
            {
                label = null;
            }
            // With style 0 and no skills the main menu carries the "no skills" label. The other
            // MenuList built just before it is not kept.
            menu = new MenuList(label, items, (iApp.screenWidth - maxTextWidth(items)) / 2, (iApp.screenHeight - 96) / 2, 4, 1, 86, (byte)1);
        } else
        {
            menu = new MenuList(null, items, (iApp.screenWidth - maxTextWidth(items)) / 2, (iApp.screenHeight - 96) / 2, 4, 1, 86, (byte)1);
        }
        menu.hints = new String[skillCount];
        for(int i = 0; i < skillCount; i++)
            menu.hints[i] = skillLabels[skillIds[i]];

        return menu;
    }

    public void removeUnit(int id)
    {
        // targetSlot is reset whenever a unit is removed.
        targetSlot = -1;
        units.removeElementAt(findUnitIndex(id));
        System.gc();
    }

    /**
     * Menu 1 is buying or selling items (state 20), menu 2 equipment (state 33), and menu 3 reuses
     * battleShopMenu.
     */
    public void openMenu(int menuIndex, int param)
    {
        // The item shop is a buy/sell menu. Buying opens buyItemMenu in state 21.
        if(menuIndex == 1)
        {
            menuMode = 1;
            itemShopMenu = new MenuList(null, buyOrSellItems, (iApp.screenWidth - 72) / 2, (iApp.screenHeight - 48) / 2, 2, 1, maxTextWidth(buyOrSellItems), (byte)0);
            state = 20;
        } else
        if(menuIndex == 2)
        {
            menuMode = 2;
            // param sets how many equipment ids the shop offers, e.g. 5 lists ids 0 to 4.
            // Out-of-range values list all twenty.
            if(param > 0 && param <= equipNames.length)
                sellCount = param;
            else
                sellCount = equipNames.length;
            equipShopMenu = new MenuList(null, buyOrSellEquip, (iApp.screenWidth - 72) / 2, (iApp.screenHeight - 48) / 2, 2, 1, maxTextWidth(buyOrSellEquip), (byte)0);
            state = 33;
        } else
        if(menuIndex == 3)
        {
            menuMode = 3;
            battleShopMenu.reset();
            battleShopMenu.title = actionLabels[battleShopMenu.selectedIndex()];
            battleShopMenu.makeCurrent();
            // itemContext keeps the state the battle shop was opened from, so cancel returns
            // there.
            itemContext = state;
            if(param == 1)
                state = 40;
        }
    }

    /**
     * Parses the bag entry at index back into an item id.
     */
    public int itemIdAt(int index)
    {
        return parseInt((String)itemList.elementAt(index));
    }

    /**
     * Price of an item id from itemPrices.
     */
    public int getPrice(int itemId)
    {
        return itemPrices[itemId];
    }

    /**
     * Duplicate ids are ignored. After insertion skillIds is exchange-sorted ascending, so menus
     * list skills in id order. Example: [2, 5] plus 3 gives [2, 3, 5].
     */
    public void addSkill(byte skillId, boolean notify)
    {
        if(skillCount > 0)
        {
            for(int i = 0; i < skillCount; i++)
                if(skillIds[i] == skillId)
                    return;

        }
        // The new id is appended, then the list is re-sorted and the costs and hints rebuilt.
        skillIds[skillCount] = skillId;
        skillCount++;
        byte swap = 0;
        for(int i = 0; i < skillCount; i++)
        {
            for(int j = i + 1; j < skillCount; j++)
                if(skillIds[i] > skillIds[j])
                {
                    swap = skillIds[i];
                    skillIds[i] = skillIds[j];
                    skillIds[j] = swap;
                }

        }

        buildStats();
        if(notify)
            showDialog("\u638c\u63e1\uff1a" + skillNames[skillId], 1000);
    }

    /**
     * Appends the id to equipIds. The optional dialog names the piece.
     */
    public void addEquip(byte equipId, boolean notify)
    {
        equipIds[equipCount] = equipId;
        equipCount++;
        if(notify)
            showDialog("\u5f97\u5230\u88c5\u5907\uff1a\n  " + equipNames[equipId], 1000);
    }

    /**
     * A full bag of 30 refuses the item. In state 21 the item must be affordable and its price is
     * deducted, but items from scripts and drops are free. buyItemMenu becomes current on every
     * path.
     */
    public void addItem(int itemId, boolean notify)
    {
        int price = getPrice(itemId);
        if(itemList.size() >= 30)
            showDialog("\u7269\u54c1\u7bb1\u5df2\u6ee1\uff01", 500);
        else
        if(player.money - price < 0 && state == 21)
            showInfo("\u91d1\u94b1\u4e0d\u8db3\uff01", 500, (byte)0);
        else
        {
            itemList.addElement(String.valueOf(itemId));
            if(state == 21)
                player.money -= price;
            if(notify)
                showDialog("\u5f97\u5230\uff1a" + herbNames[itemId], 800);
        }
        buyItemMenu.makeCurrent();
    }

    /**
     * Shows the loading screen (state 13) with text, and closes menus through menuOpen.
     */
    public void setDialog(String text)
    {
        blank = text;
        delay = 0;
        state = 13;
        menuOpen = false;
    }

    /**
     * While restoring a save, puts the hero and camera back at the saved position. Either way it
     * ends the loading screen and returns to map play.
     */
    public void endDialog()
    {
        if(recordFound)
        {
            recordFound = false;
            offsetX = savedOffsetX;
            offsetY = savedOffsetY;
            player.posX = savedPosX;
            player.posY = savedPosY;
            player.shiftY = savedShiftY;
            player.shiftX = savedShiftX;
            player.direction = savedDirection;
        }
        cursorImage = null;
        infoVisible = false;
        state = 11;
        menuOpen = true;
    }

    /**
     * Builds gameData with every name at value 0 and a new empty scriptLines. Positions 32 to 34
     * are "lv", "mo" and "answer", which other methods write by index.
     */
    public void initGameData()
    {
        gameData = new Vector();
        scriptLines = new Vector();
        String names[] = {
            "gs","s","h","sp","way","kz","by", "bc","pn","b0","b1","b2","b3","b4","b5","b6","b7","b8","b9", 
            "m0","m1","m2","m3","m4","m5","m6","m7","m8","m9", "by1","by2","by3","lv","mo","answer",
            "s0","s1","s2","s3","s4","s5","s6","s7","s8","s9", "h0","h1","h2","h3","h4","h5","h6","h7","h8",
            "h9", "sp0","sp1","sp2","sp3","sp4","sp5","sp6","sp7","sp8","sp9", "by4","by5","by6","by7",
            "by8","by9", "a0","a1","a2","a3","a4","a5","a6","a7","a8","a9", "by0",
            "c0","c1","c2","c3","c4","c5","c6","c7","c8","c9","c"
        };
        for(int i = 0; i < names.length; i++)
        {
            NamedValue data = new NamedValue();
            data.name = names[i];
            data.value = 0;
            gameData.addElement(data);
        }

    }

    /**
     * Appends one line to the loaded script.
     */
    private void addLine(String line)
    {
        scriptLines.addElement(line);
    }

    /**
     * Stops the script and empties it.
     */
    private void clearScript()
    {
        setState(5);
        scriptLines.removeAllElements();
        System.gc();
    }

    /**
     * Falls back to imageArchive when the key is absent from the given pack. It returns false for
     * a null or blank key and leaves gameMode at 4. Otherwise scriptLines is refilled and scriptLine
     * restarts at 0.
     */
    private boolean loadScript(ResourcePack pack, String key)
    {
        // A key that the given pack lacks is read from the main archive instead.
        if(pack.indexOf(key) < 0)
            pack = imageArchive;
        gameMode = 4;
        System.gc();
        if(key == null)
            return false;
        if(key.trim().length() <= 0)
            return false;
        defaultMapKey = key;
        // The appended '\r' ends the last line too. Lines are split on '\r' and trimmed, which
        // also drops '\n', and blank lines are skipped.
        String totalText = pack.getString(key) + '\r';
        int cutPos = 0;
        scriptLine = 0;
        scriptLines.removeAllElements();
        for(int i = 0; i < totalText.length(); i++)
            if(totalText.charAt(i) == '\r')
            {
                String line = totalText.substring(cutPos, i).trim();
                cutPos = i;
                if(line.trim().length() > 0)
                    scriptLines.addElement(line);
            }

        System.gc();
        gameMode = 3;
        return true;
    }

    /**
     * First character of s as an int.
     */
    public final int firstChar(String s)
    {
        return s.charAt(0);
    }

    // Runs one script line; the first character selects the command, lines ending in ':' are labels.
    public final boolean runCommand(String s)
    {
        // A line ending in ':' is a label, which only seekLabel uses; running it does nothing.
        if(s.charAt(s.length() - 1) == ':')
            return true;
        switch(firstChar(s))
        {
            default:
                break;

            case '0':
                // '0' x,y puts the hero at that tile.
                walkToTile(getInt(s, 1), getInt(s, 2));
                break;

            case '1':
                // '1' speaker,text,icon opens a dialog box.
                showMessage(getField(s, 1), getField(s, 2), getInt(s, 3));
                break;

            case '2':
                onReturn(getInt(s, 1));
                break;

            case '3':
                // '3' mapKey,tileKey loads a map from the current pack.
                loadMap(getField(s, 1), getField(s, 2));
                break;

            case '4':
            {
                // '4' text,ms,redraw shows a timed notice; a time of 0 or less becomes 1000 ms.
                int time = getInt(s, 2);
                needsRedraw = getBoolean(s, 3);
                if(time <= 0)
                    time = 1000;
                showDialog(getField(s, 1), time);
                break;
            }

            case '5':
                grantGold(getInt(s, 1), getBoolean(s, 2));
                break;

            case '6':
                // '6' key loads that script from the current map pack and copies lastUrl into
                // playerName.
                playerName = lastUrl;
                gameMode = 5;
                loadScript(mapPack, getField(s, 1));
                scriptLine = -1;
                break;

            case '7':
            {
                // '7' name,value adds a new named value; an existing name keeps its value.
                String name = getField(s, 1);
                int value = getInt(s, 2);
                if(indexOfEntry(name) == -1)
                {
                    NamedValue data = new NamedValue();
                    data.name = name;
                    data.value = value;
                    gameData.addElement(data);
                }
                break;
            }

            case '8':
            {
                // '8' name,value,op sets a named value, or changes it with +, -, * or /. An
                // unknown name is ignored.
                String name = getField(s, 1);
                int value = getInt(s, 2);
                String sign = getField(s, 3);
                if(indexOfEntry(name) == -1)
                    break;
                NamedValue data = (NamedValue)gameData.elementAt(indexOfEntry(name));
                if(sign == null)
                {
                    data.value = value;
                    break;
                }
                if(sign.trim().length() <= 0)
                {
                    data.value = value;
                } else
                {
                    switch((byte)sign.charAt(0))
                    {
                        default:
                            data.value = value;
                            break;

                        case '+':
                            data.value += value;
                            break;

                        case '-':
                            data.value -= value;
                            break;

                        case '*':
                            data.value *= value;
                            break;

                        case '/':
                            data.value /= value;
                            break;
                    }
                }
                break;
            }

            case '9':
                // '9' condition,label jumps to the label when the condition holds.
                if(evalCondition(getField(s, 1)))
                {
                    seekLabel(getField(s, 2));
                    break;
                }
                // With an empty label, a false condition moves scriptLine ahead to the next line
                // that is exactly "a".
                if(getField(s, 2).length() > 0)
                    break;
                // no jump target: skip ahead to the next "a" line
                for(int i = scriptLine; i < scriptLines.size() && ((String)scriptLines.elementAt(i)).compareTo("a") != 0; i++)
                    scriptLine++;

                break;

            case ':':
                // ':' label jumps unconditionally.
                seekLabel(getField(s, 1));
                break;

            case ';':
                // Ends the script by moving scriptLine past the last queued line.
                gameMode = 5;
                scriptLine = scriptLines.size();
                break;

            case '<':
            {
                // '<' name,dir,x,y,scopeX,scopeY adds the unit from "/name.r". Positive scopes
                // shift the tile by a random remainder in (-scope, scope).
                String key = "/" + getField(s, 1) + ".r";
                int dir = parseDirection(getField(s, 2).toLowerCase());
                int x = getInt(s, 3);
                int y = getInt(s, 4);
                int scopeX = getInt(s, 5);
                int scopeY = getInt(s, 6);
                if(scopeX > 0 && scopeY > 0)
                    addUnit(key, dir, x + random.nextInt() % scopeX, y + random.nextInt() % scopeY);
                else
                    addUnit(key, dir, x, y);
                break;
            }

            case '=':
                // '=' x,y,step shakes the camera.
                shake(getInt(s, 1), getInt(s, 2), getInt(s, 3));
                break;

            case '>':
                player.setDirection(parseDirection(getField(s, 1).toLowerCase()));
                break;

            case '?':
                // '?' writes one map byte through setMapData.
                setMapData(getInt(s, 1), getInt(s, 2), getInt(s, 3), getInt(s, 4));
                break;

            case '@':
                removeUnit(getInt(s, 1));
                break;

            case 'A':
                // 'A' slot,dir turns a unit.
                getUnit(getInt(s, 1)).direction = (byte)parseDirection(getField(s, 2).toLowerCase());
                break;

            case 'B':
                // 'B' slot,dir,tiles makes a unit walk; state 36 runs the steps.
                selectedUnit = getInt(s, 1);
                setTarget(parseDirection(getField(s, 2).toLowerCase()), getInt(s, 3));
                break;

            case 'C':
                // 'C' slot,bool sets whether a unit is ready, which lets it wander and step.
                getUnit(getInt(s, 1)).ready = getBoolean(s, 2);
                break;

            case 'D':
                // 'D' text starts a battle against targetSlot.
                enterBattle(getField(s, 1));
                break;

            case 'E':
                respawn();
                break;

            case 'F':
            {
                // 'F' dir,tiles walks the hero using the opposite of the parsed direction code.
                selectedUnit = 0;
                int way = opposite(parseDirection(getField(s, 1).toLowerCase()));
                int steps = getInt(s, 2);
                setTarget(way, steps);
                break;
            }

            case 'G':
                // 'G' menu,param opens a shop through openMenu.
                openMenu(getInt(s, 1), getInt(s, 2));
                break;

            case 'H':
                setDialog(getField(s, 1));
                break;

            case 'I':
                endDialog();
                break;

            case 'J':
            {
                String name = getField(s, 1);
                // 'J' title,count,options shows a choice menu; the answer goes into "answer".
                String items[] = new String[getInt(s, 2)];
                for(int i = 0; i < items.length; i++)
                    items[i] = getField(s, i + 3);

                showMenu(name, items);
                break;
            }

            case 'K':
                // 'K' and 'L' set the scripts a unit runs when defeated and when talked to.
                getUnit(getInt(s, 1)).defeatScript = getField(s, 2);
                break;

            case 'L':
                getUnit(getInt(s, 1)).talkScript = getField(s, 2).trim();
                break;

            case 'M':
                // 'M' key switches to another map pack, downloading it when missing.
                switchMap(getField(s, 1));
                break;

            case 'N':
                addSkill((byte)getInt(s, 1), getBoolean(s, 2));
                break;

            case 'O':
                addEquip((byte)getInt(s, 1), getBoolean(s, 2));
                break;

            case 'P':
                addItem(getInt(s, 1), getBoolean(s, 2));
                break;

            case 'Q':
                // 'Q' text,ms,align shows the info overlay.
                showInfo(getField(s, 1), getInt(s, 2), (byte)getInt(s, 3));
                break;

            case 'R':
                // 'R' and 'S' mark a special tile and disable a cell's trigger.
                addSpecialTile(getInt(s, 1), getInt(s, 2));
                break;

            case 'S':
                clearTile(getInt(s, 1), getInt(s, 2));
                break;

            case 'T':
                // 'T' bool starts a fade in (true) or out. Input and the script stay held until
                // drawFade finishes.
                inputLocked = true;
                gameMode = 4;
                if(getBoolean(s, 1))
                    fadeIn = true;
                else
                    fadeOut = true;
                fadeDone = true;
                break;

            case 'U':
                // 'U' saves and 'V' fully restores hp and mp.
                saveGame();
                break;

            case 'V':
                restoreHealth(player.maxHp);
                restoreMana(player.maxMp);
                break;

            case 'W':
            {
                // 'W' ms holds the script with an empty notice; 0 or less means 1000 ms.
                int time = getInt(s, 1);
                if(time <= 0)
                    time = 1000;
                showDialog("", time);
                break;
            }

            case 'X':
                questText = getField(s, 1);
                break;

            case 'Y':
                // 'Y' index,type plays an emote over units[index]. Input and the script wait until
                // drawEmote ends it.
                inputLocked = true;
                gameMode = 4;
                emoteTarget = (byte)getInt(s, 1);
                emoteType = (byte)getInt(s, 2);
                emoteShowing = true;
                emoteTimer = 0;
                emoteRepeat = 0;
                emoteStep = 0;
                break;

            case 'Z':
                backgroundName = getField(s, 1);
                break;

            case '[':
            {
                String aim = getField(s, 1);
                if(indexOfEntry(aim) == -1)
                    break;
                NamedValue data = (NamedValue)gameData.elementAt(indexOfEntry(aim));
                // '[' name,n sets a named value to a random number from 0 to n - 1.
                data.value = Math.abs(random.nextInt() % getInt(s, 2));
                break;
            }

            case '\\':
                // '\' dir,x,y places an arrow marker.
                addArrow(getField(s, 1), getInt(s, 2), getInt(s, 3));
                break;

            case ']':
                levelUp();
                break;

            case '^':
                // '^' and 'h' add to the hero's attack and defense.
                player.attack += getInt(s, 1);
                break;

            case '_':
                pendingAction = (byte)getInt(s, 1);
                runPendingAction();
                break;

            case '`':
                // '`' name,bool shows or hides a full-screen picture.
                pictureName = getField(s, 1);
                pictureShown = getBoolean(s, 2);
                break;

            // Raising maxMp also refills mp to the new maxMp. Command 'i' does the same for maxHp and
            // hp.
            case 'b':
                player.maxMp += getInt(s, 1);
                player.mp = player.maxMp;
                break;

            case 'c':
                // 'c' slot,n sets a unit's step size.
                getUnit(getInt(s, 1)).stepSize = getInt(s, 2);
                break;

            case 'd':
                // 'd' to 'g' switch streaks, rain, flowers and the night overlay.
                streaksOn = getBoolean(s, 1);
                break;

            case 'e':
                rainOn = getBoolean(s, 1);
                break;

            case 'f':
                flowersOn = getBoolean(s, 1);
                break;

            case 'g':
                nightOn = getBoolean(s, 1);
                break;

            case 'h':
                player.defense += getInt(s, 1);
                break;

            case 'i':
                player.maxHp += getInt(s, 1);
                player.hp = player.maxHp;
                break;
        }
        return true;
    }

    /**
     * "l" gives 2, "r" 4, "u" 3, and "d" or anything else 1.
     */
    public int parseDirection(String s)
    {
        int dir = 1;
        if(s.compareTo("l") == 0)
            dir = 2;
        else
        if(s.compareTo("r") == 0)
            dir = 4;
        else
        if(s.compareTo("d") == 0)
            dir = 1;
        else
        if(s.compareTo("u") == 0)
            dir = 3;
        return dir;
    }

    /**
     * Swaps 1 with 3 and 2 with 4. Any other value gives 1.
     */
    public int opposite(int dir)
    {
        switch(dir)
        {
        case 1:
            return 3;

        case 2:
            return 4;

        case 3:
            return 1;

        case 4:
            return 2;

        default:
            return 1;
        }
    }

    /**
     * Operators are searched in the order <, =, >, ! and the first one found splits the text, e.g.
     * "lv>5" tests getValueByName("lv") > 5. No operator gives false, and a non-numeric right side
     * counts as 0.
     */
    public final boolean evalCondition(String s)
    {
        int x = 0;
        int y = 0;
        String op = "";
        int opCode = 0;
        int opPos = 0;
        String ops[] = {
            "<", "=", ">", "!"
        };
        for(int i = 0; i < ops.length; i++)
        {
            opPos = s.indexOf(ops[i]);
            if(opPos >= 0)
            {
                opCode = i;
                break;
            }
        }

        if(opPos < 0)
            return false;
        x = getValueByName(s.substring(0, opPos));
        y = parseInt(s.substring(opPos + 1, s.length()));
        switch(opCode)
        {
        case 0:
            return x < y;

        case 1:
            return x == y;

        case 2:
            return x > y;

        case 3:
            return x != y;
        }
        return true;
    }

    /**
     * Label match is case-insensitive and stops at the first hit. If no label matches, scriptLine keeps
     * its value.
     */
    public final void seekLabel(String s)
    {
        for(int i = 0; i < scriptLines.size(); i++)
        {
            String line = ((String)scriptLines.elementAt(i)).toLowerCase();
            s = s.toLowerCase();
            if(line.compareTo(s + ":") == 0)
            {
                scriptLine = i;
                break;
            }
        }

    }

    /**
     * Case-insensitive position of name s in gameData, or -1.
     */
    public final int indexOfEntry(String s)
    {
        for(int i = 0; i < gameData.size(); i++)
            if(((NamedValue)gameData.elementAt(i)).name.toLowerCase().compareTo(s.toLowerCase()) == 0)
                return i;

        return -1;
    }

    public static byte modeFlag;
    /**
     * Cleared by setDialog and set again by endDialog.
     */
    boolean menuOpen;
}
