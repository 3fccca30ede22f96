package unnamed;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main game canvas: draws the game and drives map movement, battle display and dialogs.
 */
public class GameCanvas extends Canvas implements Runnable, CommandListener, ProgressListener, GameEventListener {

	public static byte menuMode;
	static final String[] mainMenuLabels;
	static int[] valueTable;
	static final String[] actionLabels;
	private static int gainIndex;
	static final String[] skillNames;
	static int[] attackPoints;
	static int[] attackBase;
	static String[] statLabels;
	static byte state; // 当前状态
	int blinkTick;
	static byte soundOn;
	MenuList listMenu;
	Command command;
	static ResourcePack fontCache;
	Image bufferImage;
	static int faceIndex;
	public static int counter;
	boolean healing;
	boolean battleActive;
	boolean heroDodging;
	boolean attacking;
	boolean fleeing;
	boolean skillEffect;
	int stepCounter;
	int damageToPlayer;
	int damageToEnemy;
	int currentSlot;
	static FighterSprite player;
	static Vector units;
	byte depth;
	int offsetX;
	int offsetY;
	String pendingText;
	/**
	 * Returns the tile index in row-major order. With columns 20 and 16-pixel tiles, point (40,
	 * 35) is row 2, column 2, so tile 42. Integer division truncates toward zero, so x from -15 to
	 * 15 both give column 0.
	 */
	String[] tileScripts;
	int dataStart;
	int columns;
	int gridRows;
	int tileWidth;
	int tileHeight;
	int frame;
	int currentMapIndex;
	int blockedTile;
	boolean blocked;
	static Image[] jarImages;
	static Image panelImage;
	static Image imageGlow;
	static Image digitImage;
	static Image fadeImage;
	int delay;
	int lastTile;
	boolean onSpecialTile;
	int cursor;
	public static Random random;
	boolean aiActive;
	MenuList dialog;
	MenuList panelList;
	MenuList infoMenu;
	MenuList battleMenu;
	MenuList chatMenu;
	static String[] dialogLines;
	String currentTown;
	int msgIcon;
	int dialogDelay;
	int infoOffset;
	int infoTick;
	boolean infoVisible;
	int messageTick;
	String caption;
	int targetDirection;
	int targetTick;
	int targetSteps;
	int targetUnit;
	static String[] dialogLines2;
	static String[] infoLines;
	public static int gameMode;
	public boolean firstRun;
	Image cached1;
	MapObject[] mapObjects;
	private boolean paused;

	/**
	 * Draws the loading screen with its progress bar.
	 */
	private void drawLoading(Graphics drawing) {
		try {
			if (cached1 == null)
			cached1 = Image.createImage("/logo/load.i");
		} catch (IOException IOException1) {
			if (cached1 == null)
			System.out.println("loadImg1==null");
		}
		drawing.setColor(0x000000);
		drawing.fillRect(0, 0, iApp.screenWidth, iApp.screenHeight);
		drawing.drawImage(cached1, (iApp.screenWidth-cached1.getWidth())/2, (iApp.screenHeight-cached1.getHeight())/2, 0);
		drawing.setColor(0x048FF);
		int Width = delay*4;
		// Grows 4 pixels per delay unit and stops at 142: delay 20 gives 80 and delay 36 gives
		// 142.
		if (delay*4 >=142)
			Width = 142;
		drawing.fillRect((iApp.screenWidth-cached1.getWidth())/2+15, (iApp.screenHeight-cached1.getHeight())/2+27, Width, 5);
	}

	/**
	 * Draws a number centred on x using a strip of ten digit glyphs plus a trailing glyph.
	 */
	private void drawDigits(Graphics g, Image img, int val, int x, int y) {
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
		// rightX is the left pixel of the lowest digit. For 305 with 8-pixel glyphs, the digits
		// land at x+16, x+8 and x, and glyph 10 at x-8, to the left of the highest digit. The sign
		// is dropped.
		int rightX = x+ (digitCount +1) *digitWidth/2;
		int k;
		for (k = 0; k < digitCount; k ++) {
			int digit = this.digitAt(absValue, k);
			g.setClip(rightX-k *digitWidth, y, digitWidth, imgH);
			// Shifts the strip so that glyph number digit falls inside the one-glyph clip. The
			// clip is then restored to the full screen.
			g.drawImage(img, rightX-digitWidth *(digit+k), y, 0);
			g.setClip(0,0, iApp.screenWidth, iApp.screenHeight);
		}
		g.setClip(rightX-k *digitWidth, y, digitWidth, imgH);
		g.drawImage(img, rightX-k *digitWidth-digitWidth *10, y, 0);
		g.setClip(0,0, iApp.screenWidth, iApp.screenHeight);
	}

	private int digitAt(int a,int c){
		for (; c>0;c--) {
			a /= 10;
		}
		// Returns the c-th decimal digit counted from the right, so digitAt(305, 2) is 3.
		return a%10;
	}

	/**
	 * Recomputes skill attack values, mana costs and their labels from the hero's level.
	 */
	private void buildStats() {
		// These are mana costs, stored in attackPoints. At level 1 they are 70, 110, 140, 210 and
		// 210. At level 3 the first cost is 76 and the first power is 110.
		int[] cost = {70 + 3 * (player.level - 1), 110 + 5 * (player.level - 1), 140 + 6 * (player.level - 1),
				210 + 10 * (player.level - 1), 210 + 10 * (player.level - 1)};
		int[] basePower = {60 + 25 * (player.level - 1), 90 + 38 * (player.level - 1), 120 + 50 * (player.level - 1),
				180 + 76 * (player.level - 1), 200 + 200 * (player.level - 1)};
		String[] labels = {
				"攻:" + basePower[0] + " 法:-" + cost[0],
				"攻:" + basePower[1] + " 法:-" + cost[1],
				"攻:" + basePower[2] + "法:-" + cost[2],
				"攻:" + basePower[3] + "法:-" + cost[3],
				"攻:" + basePower[4] + "法:-" + cost[4],
		};
		attackPoints = cost;
		attackBase = basePower;
		statLabels = labels;
		System.gc();
	}

	/**
	 * Draws the battle scene: both fighters, damage numbers, skill effects
	 * and the status panels with the battle menu cursor.
	 */
	public void renderScene(Graphics g) {
		// Runs on every frame, so the skill figures follow a level change immediately.
		buildStats();
		if (battleActive) {
			if (frame >= 1) {
				getUnit(currentMapIndex).startBounce(3);
			}
			getUnit(currentMapIndex).paintAt(g, 0, 0);
			g.setFont(Font.getFont(0, 3, 16));
			if (damageToEnemy != 0) {
				drawOutlinedText(g, "-"+Integer.toString(damageToEnemy),getUnit(currentMapIndex).homeX, getUnit(currentMapIndex).homeY-frame *2 - 15, 0, 0xff0000);
			}else{
				drawOutlinedText(g, "miss",getUnit(currentMapIndex).homeX, getUnit(currentMapIndex).homeY-frame *2 - 15, 0 , 0xff7200);
			}
		}else {
			if (heroDodging) {
				if (getUnit(currentMapIndex).hp>0) {
					getUnit(currentMapIndex).paintAt(g, (frame -5 )*20, 0);
				}
			}else if (getUnit(currentMapIndex).hp<0&&frame%2==1 || getUnit(currentMapIndex).hp>0) {
				getUnit(currentMapIndex).paint(g);
			}
		}
		if (healing) {
			player.paintAt(g, 10-frame *16, 0);
		}else {
			if (attacking) {
				 if (frame >= 1) {
					 player.startBounce(3);
				 }
				player.paintAt(g, 0, 0);
				if (damageToPlayer != 0) {
					drawOutlinedText(g, "-"+Integer.toString(damageToPlayer),player.textX, player.homeY-frame *2 - 25, 0, 0xff0000);
				}else{
					drawOutlinedText(g, "miss",player.textX, player.homeY-frame *2 - 25, 0 , 0xff7200);
				}
			}else{
				player.paint(g);
			}
		}
		if (fleeing) {
			// Indices 0-5 draw in red and 6-11 in blue. 15 draws actionLabels[15], and 12-14 draw
			// nothing.
			int[] gains = { 50,100,player.xp*30/100,player.xp*50/100,player.xp*80/100,player.xp, 50,100,player.maxXp*30/100,player.maxXp*50/100,player.maxXp*80/100,player.maxXp};
			if (gainIndex<=5) {
				drawOutlinedText(g, Integer.toString(gains[gainIndex]), 117, 55-frame *2, 0xff3500, 0xff1000);
			}else if (gainIndex>=6 &&gainIndex<=11){
				drawOutlinedText(g, Integer.toString(gains[gainIndex]), 117, 55-frame *2, 0x35ff, 0x10ff);
			}else if (gainIndex == 15) {
				drawOutlinedText(g, actionLabels[gainIndex], 117, 55-frame *2, 0xec82ec, 0xf765f7);
			}
			if (frame>=6) {
				finishEvent(56);
			}
		}
		if (skillEffect) {
			drawOutlinedText(g,"-"+skillNames[currentSlot]+"-"  ,(iApp.screenWidth-maxTextWidth(skillNames))/2, panelImage.getHeight()+10, 0, 0xff7200);
			switch (currentSlot) {
			case 0:
				if (frame<=26) {
					// For frame >= 0 this equals frame % 3. Slot 0 cycles glyphs 0, 1 and 3 and
					// ends after frame 26, while the other slots end after frame 40.
					switch ((frame+3)%3) {
					case 0:drawImage(g, jarImages[0], getUnit(currentMapIndex).homeX,getUnit(currentMapIndex).homeY+5);break;
					case 1:	drawImage(g, jarImages[1], getUnit(currentMapIndex).homeX,getUnit(currentMapIndex).homeY+5);break;
					case 2: drawImage(g, jarImages[3], getUnit(currentMapIndex).homeX,getUnit(currentMapIndex).homeY+5);break;
					}
				}else{
					finishEvent(58);
				}
				break;
			case 1:
				if (frame<=40) {
					switch ((frame+4)%4) {
					case 0:drawImage(g, jarImages[0], getUnit(currentMapIndex).homeX,getUnit(currentMapIndex).homeY+10);break;
					case 1:	drawImage(g, jarImages[1], getUnit(currentMapIndex).homeX,getUnit(currentMapIndex).homeY+10);break;
					case 2:	drawImage(g, jarImages[2], getUnit(currentMapIndex).homeX,getUnit(currentMapIndex).homeY+10);break;
					case 3: drawImage(g, jarImages[3], getUnit(currentMapIndex).homeX,getUnit(currentMapIndex).homeY+10);break;
					}
				}else{
					finishEvent(58);
				}
				break;
			case 2:
				if (frame<=40) {
					switch ((frame+4)%4) {
					case 0:drawImage(g, jarImages[0], getUnit(currentMapIndex).homeX-5,getUnit(currentMapIndex).homeY);break;
					case 1:	drawImage(g, jarImages[1], getUnit(currentMapIndex).homeX-5,getUnit(currentMapIndex).homeY);break;
					case 2:	drawImage(g, jarImages[2], getUnit(currentMapIndex).homeX-5,getUnit(currentMapIndex).homeY);break;
					case 3: drawImage(g, jarImages[3], getUnit(currentMapIndex).homeX-5,getUnit(currentMapIndex).homeY);break;
					}
				}else{
					finishEvent(58);
				}
				break;
			case 3:
				if (frame<=40) {
					switch ((frame+4)%4) {
					case 0:drawImage(g, jarImages[0], getUnit(currentMapIndex).homeX,getUnit(currentMapIndex).homeY+10);break;
					case 1:	drawImage(g, jarImages[1], getUnit(currentMapIndex).homeX,getUnit(currentMapIndex).homeY+10);break;
					case 2:	drawImage(g, jarImages[2], getUnit(currentMapIndex).homeX,getUnit(currentMapIndex).homeY+10);break;
					case 3: drawImage(g, jarImages[3], getUnit(currentMapIndex).homeX,getUnit(currentMapIndex).homeY+10);break;
					}
				}else{
					finishEvent(58);
				}
				break;
			case 4:
				if (frame<=40) {
					switch ((frame+4)%4) {
					case 0:drawImage(g, jarImages[3], getUnit(currentMapIndex).homeX-5,getUnit(currentMapIndex).homeY);
						   drawImage(g, jarImages[0], getUnit(currentMapIndex).homeX,getUnit(currentMapIndex).homeY+5);
						   break;
					case 1:	drawImage(g, jarImages[4], getUnit(currentMapIndex).homeX-5,getUnit(currentMapIndex).homeY);
							drawImage(g, jarImages[0], getUnit(currentMapIndex).homeX,getUnit(currentMapIndex).homeY+5);
						   break;
					case 2:	drawImage(g, jarImages[5], getUnit(currentMapIndex).homeX-5,getUnit(currentMapIndex).homeY);
							drawImage(g, jarImages[1], getUnit(currentMapIndex).homeX,getUnit(currentMapIndex).homeY+5);
						   break;
					case 3: drawImage(g, jarImages[6], getUnit(currentMapIndex).homeX-5,getUnit(currentMapIndex).homeY);
							drawImage(g, jarImages[2], getUnit(currentMapIndex).homeX,getUnit(currentMapIndex).homeY+5);
						   break;
					}
				}else{
					finishEvent(58);
				}
				break;
			}
		}else{
			drawImage(g, panelImage,0,0);
			drawImage(g, imageGlow,0,iApp.screenHeight-imageGlow.getHeight());
			drawOutlinedText(g, getUnit(currentMapIndex).name, 28, 9, faceIndex, 0);
			// xp acts as the maximum HP and maxXp as the maximum MP, so both must be non-zero. The
			// black fill hides the missing part from x 224 leftward: with max 200 and hp 150, it
			// covers 28 pixels.
			int enemyBar = 115 * (getUnit(currentMapIndex).xp - getUnit(currentMapIndex).hp) / getUnit(currentMapIndex).xp;
			if (enemyBar>115) {
				enemyBar = 115;
			}
			int hpBar = 115 * (player.xp - player.hp) / player.xp;
			int mpBar = 115 * (player.maxXp - player.mp) / player.maxXp;
			if (hpBar>115) {
				hpBar = 115;
			}
			if (mpBar>115) {
				mpBar = 115;
			}
			g.setColor(0);
			g.fillRect(224-hpBar, iApp.screenHeight-imageGlow.getHeight()+62,hpBar,12);
			g.setColor(0);
			g.fillRect(224-mpBar, iApp.screenHeight-imageGlow.getHeight()+87,mpBar,12);
			g.setColor(0);
			g.fillRect(225-enemyBar, 13,enemyBar,12);
			g.setFont(Font.getFont(0, 3, 8));
			g.setColor(0xffff00);
			g.drawString(" / ", 162, iApp.screenHeight-imageGlow.getHeight()+62, 20);
			drawDigits(g, digitImage, player.xp, 180, iApp.screenHeight-imageGlow.getHeight()+62);
			drawDigits(g, digitImage, player.hp, 130, iApp.screenHeight-imageGlow.getHeight()+62);
			g.setColor(0x2FDEE);
			g.drawString(" / ", 162, iApp.screenHeight-imageGlow.getHeight()+87, 20);
			drawDigits(g, digitImage, player.maxXp, 180, iApp.screenHeight-imageGlow.getHeight()+87);
			drawDigits(g, digitImage, player.mp, 130, iApp.screenHeight-imageGlow.getHeight()+87);
			if (aiActive) {
				drawImage(g, fadeImage, 92+battleMenu.selectedIndex() *28, iApp.screenHeight-imageGlow.getHeight()+3);
				int outlineColor = 0;
				// For blinkTick 0 to 10, green runs from 255 down to 155 at tick 5 and back up.
				int fillColor = 0xff0000+(155+Math.abs(blinkTick -5) *20) *256;
				int cursorX = 92+battleMenu.selectedIndex() *28;
				drawOutlinedText(g, battleMenu.items[battleMenu.selectedIndex()], cursorX-6, iApp.screenHeight-imageGlow.getHeight() -16, outlineColor, fillColor);
			}
		}
	}

	/**
	 * Returns the slot id of the unit with the given name, or -1.
	 */
	public int findUnitIdByName(String name) {
		int result = -1;
		for (int k = 0; k < units.size(); k++) {
			// name must be non-null. The first match wins.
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
		player.faceDirection(dir);
		int tile = tileIndex(player.posX + player.hitOffsetX + player.hitWidth / 2, player.posY + player.hitOffsetY + player.hitHeight / 2);
		// The tile is measured before stepping, so a script fires on the first move after the hero
		// has entered a new tile. Consecutive special tiles fire only once.
		int script = tileScriptIndex(tile);
		if (script != -1 && lastTile != tile) {
			int trigger = 1;
			if (isSpecialTile(tile) && onSpecialTile) {
				trigger = 0;
			}
			if (trigger != 0) {
				runScript(fontCache, "/" + tileScripts[script]);
				setState(3);
			}
		}
		if (isSpecialTile(tile)) {
			onSpecialTile = true;
		} else {
			onSpecialTile = false;
		}
		lastTile = tile;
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
		// Acts only when the last canMove call stopped on a tile. Blocking by another unit leaves
		// blocked false, so nothing happens.
		if (!blocked) {
			return;
		}
		int left = player.posX + player.hitOffsetX;
		int top = player.posY + player.hitOffsetY;
		int centerX = left + player.hitWidth / 2;
		int centerY = top + player.hitHeight / 2;
		int right = left + player.hitWidth;
		int bottom = top + player.hitHeight;
		switch (dir) {
		case 1:
			if (isWalkable(tileIndex(centerX, top - player.stepSize))) {
				// edge is the left pixel of the tile column under the centre. With 16-pixel tiles
				// and centerX 37 it is 32, and the hero slides to side 2 or 4 depending on posX.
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
				// edge is the top pixel of the row above the centre's row. With 16-pixel tiles and
				// centerY 40 it is 16.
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
		int left = unit.posX + unit.hitOffsetX;
		int top = unit.posY + unit.hitOffsetY;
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
		// Strict < on the far edges means a unit touching the last pixel column or row counts as
		// off the map.
		if (nextX >= 0 && nextY >= 0 && nextX + unit.width < columns * tileWidth && nextY + unit.height < gridRows * tileHeight) {
			// Probes nine points of the hitbox after one step: the edge midpoints, the four
			// corners and the centre. blockedTile ends up as the last probed tile, and blocked is
			// set only by a tile hit, never by a unit hit.
			int tile = tileIndex(left + unit.hitWidth / 2, top);
			blockedTile = tile;
			if (!isWalkable(tile)) {
				blocked = true;
				return false;
			}
			tile = tileIndex(left + unit.hitWidth / 2, top + unit.hitHeight);
			blockedTile = tile;
			if (!isWalkable(tile)) {
				blocked = true;
				return false;
			}
			tile = tileIndex(left, top + unit.hitHeight / 2);
			blockedTile = tile;
			if (!isWalkable(tile)) {
				blocked = true;
				return false;
			}
			tile = tileIndex(left + unit.hitWidth, top + unit.hitHeight / 2);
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
			tile = tileIndex(left + unit.hitWidth, top);
			blockedTile = tile;
			if (!isWalkable(tile)) {
				blocked = true;
				return false;
			}
			tile = tileIndex(left + unit.hitWidth, top + unit.hitHeight);
			blockedTile = tile;
			if (!isWalkable(tile)) {
				blocked = true;
				return false;
			}
			tile = tileIndex(left, top + unit.hitHeight);
			blockedTile = tile;
			if (!isWalkable(tile)) {
				blocked = true;
				return false;
			}
			tile = tileIndex(left + unit.hitWidth / 2, top + unit.hitHeight / 2);
			blockedTile = tile;
			if (!isWalkable(tile)) {
				blocked = true;
				return false;
			}
			int free = 1;
			// Unit collisions test only the four corners and the centre of the moved hitbox
			// against each other unit.
			for (int k = 0; k < units.size(); k++) {
				FighterSprite other = (FighterSprite) units.elementAt(k);
				if (!other.equals(unit)) {
					if (other.containsPoint(left, top)) {
						free = 0;
					} else if (other.containsPoint(left + unit.hitWidth, top)) {
						free = 0;
					} else if (other.containsPoint(left, top + unit.hitHeight)) {
						free = 0;
					} else if (other.containsPoint(left + unit.hitWidth, top + unit.hitHeight)) {
						free = 0;
					} else if (other.containsPoint(left + unit.hitWidth / 2, top + unit.hitHeight / 2)) {
						free = 0;
					}
					if (free == 0) {
						// A non-player unit that bumps into the unit at vector index 0 runs its
						// own script. Scripts run only while the hero has hp above zero, but
						// setState(3) is called either way.
						if (!unit.equals(player) && k == 0 && unit.talkable && unit.hp > 0 && gameMode == 5 && battleMenu == null) {
							currentMapIndex = unit.slot;
							if (player.hp > 0) {
								runScript(fontCache, unit.script);
							}
							setState(3);
						}
						// The hero bumping a talkable unit makes that unit face the hero's
						// direction and run its script, but only in gameMode 5 with no battle
						// menu.
						if (unit.equals(player)) {
							currentMapIndex = other.slot;
							if (getUnit(currentMapIndex) != null && gameMode == 5 && battleMenu == null && getUnit(currentMapIndex).talkable) {
								getUnit(currentMapIndex).faceDirection(player.direction);
								if (player.hp > 0) {
									runScript(fontCache, getUnit(currentMapIndex).script);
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
		// Leaving the map clears the selected unit only for slot 0.
		if (unit.slot == 0) {
			currentMapIndex = -1;
		}
		return false;
	}

	/**
	 * Moves the battle menu below the visible screen.
	 */
	public void resetInfoPos() {
		// Places the battle menu 8 pixels below the bottom of the screen.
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
		if (dialog!=null) {
			// Item 2 in both menus is the sound entry. soundOn 0 shows the off label.
			dialog.items[2] = mainMenuLabels[2]+ onOff;
		}
		if(listMenu !=null) {
			listMenu.items[2] = mainMenuLabels[2]+ onOff;
		}
	}

	/**
	 * With a chance of one in bound, turns the unit to a random direction.
	 */
	public void maybeTurn(FighterSprite unit, int bound) {
		int turn = 0;
		// nextInt() % bound can be negative, so only an exact 0 triggers a turn, which gives a
		// chance of about one in |bound|. bound must be non-zero.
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
		// Moves without calling canMove. The caller must check for collisions first.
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

	public boolean isWalkable(int n) {
		// Any exception, including a tile index outside the map data, counts as walkable.
		try {
			// Per-tile data starts at dataStart + 4 with a stride of 2 bytes. A zero first byte,
			// or any negative byte among the first depth bytes, blocks the tile.
			if (fontCache.data[dataStart+n*2 +4]==0) {
				return false;
			}
			for (int layer = 0; layer < depth; layer ++) {
				if (fontCache.data[dataStart +n*2+layer +4] <0) {
					return false;
				}
			}
			return true;
		}catch (Exception e) {
			return true;
		}
	}

	public int tileIndex(int x, int y) {
		return y / tileHeight * columns + x / tileWidth;
	}

	/**
	 * Checks whether the unit's rectangle lies at least partly within the visible area.
	 */
	public boolean overlapsUnit(FighterSprite u) {
		// Offsets are non-positive, so their absolute value is the camera's scroll distance into
		// the map.
		if (u.posX + u.width > Math.abs(offsetX)&&u.posY + u.height> Math.abs(offsetY)&&u.posX < Math.abs(offsetX)+ iApp.screenWidth&&u.posY < Math.abs(offsetY)+ iApp.screenHeight) {
			return true;
		}else{
			return false;
		}
	}

	public boolean isFacingClear(int dir) {
		// shiftY feeds the x centre and shiftX the y centre. This returns false while the hero is
		// short of the screen centre in that direction, so the hero walks on screen instead of the
		// camera scrolling.
		int centerX = player.shiftY + player.width / 2;
		int centerY = player.shiftX + player.height / 2;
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
	public FighterSprite getUnit(int i){
		try {
			// Returns null when no unit has this slot, because elementAt(-1) throws.
			int index = findUnitIndex(i);
			return (FighterSprite) units.elementAt(index);
		}catch(Exception e) {
			return null;
		}
	}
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
		case 1:if (offsetY<0) {
				    offsetY += step;
				    return true;
			    }return false;
		// This is the same test as offsetX > screenWidth - mapWidth. On a 240-pixel screen with a
		// 640-pixel map, scrolling stops at offsetX -400. Offsets stay at or below zero.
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
		// Offsets and the hero are reset first so that the stepping below starts scrolling from
		// the map origin.
		offsetY = 0;
		offsetX = 0;
		player.reset();
		// The loop counter is local, so the step count is (destX * tileWidth - posX) / stepSize,
		// rounded up. With destX 5, 16-pixel tiles and stepSize 4, that is 20 steps of
		// stepHero(2).
		for (int posX = player.posX; posX < destX * tileWidth; posX += player.stepSize) {
			stepHero(2);
		}
		for (int posY = player.posY; posY < destY * tileHeight; posY += player.stepSize) {
			stepHero(3);
		}
		firstRun = true;
		updateScroll();
	}

	/**
	 * Shows a titled message with an icon.
	 */
	public void showMessage(String text, String text1, int icon) {
		messageTick = 0;
		currentTown = text;
		msgIcon = icon;
		dialogLines = wrapText(text1, iApp.screenWidth -50 );
		System.gc();
		state = 12;
		setState(4);
	}

	/**
	 * Shows a centred text panel.
	 */
	public void showDialog(String text, int w) {
		dialogDelay = w;
		dialogLines2 = wrapText(text, iApp.screenWidth -40 );
		System.gc();
		panelList = buildMenu(dialogLines2);
		state = 14;
		setState(4);
	}
	private MenuList buildMenu(String[] strings) {
		// Rows are 17 pixels high. Three lines on a 320-pixel screen start at y 134. The menu is
		// disabled, so it only displays.
		MenuList menu = new MenuList(null, strings, (iApp.screenWidth -maxTextWidth(strings))/2 -10 , (iApp.screenHeight - strings.length *17)/2 , strings.length , 1, maxTextWidth(strings), (byte)4);
		menu.enabled = false;
		return menu;
	}

	public void showInfo(String text, int dy, byte align) {
		infoTick = 0;
		infoOffset = dy;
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
		int step = getUnit(targetUnit).stepSize;
		if (targetUnit !=0) {
			getUnit(targetUnit).direction = (byte) dir;
		}
		// The tile count is converted into steps counted from zero. With 16-pixel tiles, step 4
		// and n 2, targetSteps is 7, which gives 8 steps. A unit with slot targetUnit must exist.
		// Unit 0 keeps its current direction.
		targetSteps = n * (tileWidth / step) -1;
		state = 36;
		setState(4);
	}
}
