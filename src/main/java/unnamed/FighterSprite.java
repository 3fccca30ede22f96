/*
 * Builds a combatant from a key=value text record, then draws and moves it either in battle or on
 * the map. The constructor picks a resource pack and reads every stat and layout value through the
 * static lookup helpers. It then loads the frame images, drops the record text and calls reset.
 * paintAt draws the battle pose on the left or right side from homeX, frontX and baseY, and
 * drawSprite draws the map sprite at posX/posY. moveWithin and advance step the position and frame
 * index, and one timer drives frame stepping, shaking and the timed overlay that startEffect
 * starts and clearEffect ends.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class FighterSprite {
	String name;
	int level;
	int exp;
	int money;
	int hp;
	int maxHp;
	int mp;
	int maxMp;
	int attack;
	int defense;
	int slot;
	int power;
	boolean canEscape;
	String bumpScript;
	boolean ready;
	boolean hitEnabled; // klikalnosc obiektu
	int stance;
	int width, height; // szerokosc i wysokosc klatki
	int animMode;
	int frameCount; // ilosc klatek animacji
	int stepSize; // wartosc o jaka sie przesuwamy
	public boolean active;
	int tick;
	String imagePath;
	String talkScript;
	String defeatScript;
	int shiftX, shiftY;
	int posX, posY; // polozenie na mapie
	int frameIndex; // indeks klatki
	byte direction; // kierunek patrzenia postaci
	Image[] frames;
	int drawOffsetX, drawOffsetY;
	int shadowWidth, shadowHeight; // szerokosc i wysokosc cienia
	long timer;
	int lastPosX, lastPosY;
	int bobOffset;
	Image backImage;
	int backOffsetX, backOffsetY;
	int drawFrame;
	boolean effectActive;
	int effectDuration; // czas trwania animka
	Image effectImage;
	Image standImage;
	public int homeX = 55;
	public int frontX = 170;
	public int baseY = 123;
	/**
	 * Toggled on each two-frame step, so frame 0 alternates with frames 1 and 2.
	 */
	boolean flipFlag = true;
	private String config;

	public FighterSprite(String line, int slot) {
		ResourcePack pack;
		// The map pack is used only when it is loaded and its index holds this record name;
		// otherwise the image archive supplies both the record and the images.
		if(GameCanvas.mapPack == null) pack = GameCanvas.imageArchive;
		else if(GameCanvas.mapPack.indexOf(line) >= 0) pack = GameCanvas.mapPack;
		else pack = GameCanvas.imageArchive;

		config = pack.getStringAt(pack.indexOf(line));
		this.slot = slot;
		power = lookupInt(config, "PY", 0);

		name = lookupString(config, "NM", "X");
		level = lookupInt(config, "LV", 1);
		exp = lookupInt(config, "E", 10);
		money = lookupInt(config, "MO", 10);
		hp = lookupInt(config, "HP", 10);
		maxHp = lookupInt(config, "XP", 10);
		mp = lookupInt(config, "MP", 10);
		maxMp = lookupInt(config, "XM", 10);
		attack = lookupInt(config, "AK", 10);
		defense = lookupInt(config, "DF", 10);
		width = lookupInt(config, "WI", 24);
		height = lookupInt(config, "HE", 24);
		animMode = lookupInt(config, "XR", 1);
		frameCount = lookupInt(config, "RF", 1);
		stepSize = lookupInt(config, "SZ", 4);
		active = lookupBool(config, "IA", false);

		// FR holds four comma-separated numbers, and a comma is appended after the last one before
		// tokens 1 to 4 are read.
		String s = lookupString(config, "FR", "0,0,0,0") + ",";

		imagePath = lookupString(config, "IM", "");
		bumpScript = lookupString(config, "FI", "");
		talkScript = lookupString(config, "SF", "");
		canEscape = lookupBool(config, "TP", true);

		drawOffsetX = GameCanvas.parseInt(GameCanvas.getToken(s, 1, ","));
		drawOffsetY = GameCanvas.parseInt(GameCanvas.getToken(s, 2, ","));
		shadowWidth = GameCanvas.parseInt(GameCanvas.getToken(s, 3, ","));
		shadowHeight = GameCanvas.parseInt(GameCanvas.getToken(s, 4, ","));
		frames = GameCanvas.loadCachedImages(pack, imagePath, 0, width, height);
		config = null;
		System.gc();
		reset();
	}

	public void reset() {
		shiftY = 0;
		shiftX = 0;
		posY = 0;
		posX = 0;
		direction = 1;
		hitEnabled = true;
		ready = true;
	}

	public void paintAt(Graphics g, int offX, int offY) {
		// The timer wraps to 0 once past 10000 and then grows by the frame delay, which times the
		// overlay below.
		if(timer > 10000) timer = 0;
		timer += GameCanvas.frameDelay;

		g.setColor(0);
		// An odd bounce offset is drawn negated and then shrinks by one after drawing, so
		// startBounce(3) shifts the pose by -3, +2, -1 and then 0 on successive paints.
		if((bobOffset % 2) == 1) bobOffset = -bobOffset;

		if(stance == 1) {
			// Prawa walczaca strona
			g.fillArc(frontX + bobOffset + drawOffsetX, baseY + offY + drawOffsetY + 2 + 2, shadowWidth, shadowHeight - 2, 0, 360);
			int index = 1 * frameCount + frameIndex;
			if(index >= frames.length) index = frames.length - 1;
			// While the overlay runs, its image replaces the stand pose and is drawn one width to
			// the left; otherwise the stand image is loaded once and kept until clearEffect drops
			// it.
			if(timer < effectDuration && effectActive) {
				GameCanvas.drawImage(g, effectImage, frontX + bobOffset - width + offX, baseY + offY);
			}
			else {
				if(standImage == null) try { standImage = Image.createImage("/fight/stay.f"); } catch (IOException e) {}
				GameCanvas.drawImage(g, standImage, frontX + bobOffset, baseY + offY);
			}
		}
		else {
			// Lewa strona
			g.fillArc(homeX + 7 - shadowWidth / 2 + offX + bobOffset, baseY + 30 - shadowHeight / 2 + offY, shadowWidth, shadowHeight - 2, 0, 360);
			int index = 3 * frameCount + frameIndex;
			if(index >= frames.length) {
				index = frames.length - 1;
			}
			GameCanvas.drawImage(g, frames[index], homeX + 7 - shadowWidth / 2 - drawOffsetX + offX + bobOffset, baseY + 28 - shadowHeight / 2 - drawOffsetY + offY + calcBob(0, offX));
		}
		if(Math.abs(bobOffset) > 0) {
			bobOffset = Math.abs(bobOffset);
			bobOffset -= 1;
		}
	}

	/**
	 * Gives a vertical shift that follows offX, measured from frontX when who is 1 and from homeX
	 * otherwise: offX 10 with homeX + offX not past mid-screen gives -10/5 = -2.
	 */
	private int calcBob(int who, int offX) {
		if(who == 1) {
			if(frontX + offX > iApp.screenWidth / 2) return offX / 4;
			else return offX / 4 + (iApp.screenWidth - frontX + offX) / 4;
		}
		else
			if(homeX + offX > iApp.screenWidth / 2) return -offX / 5 + (iApp.screenWidth - homeX - offX) / 4;
			else return -offX / 5;
	}

	/**
	 * A new bounce starts only after the previous one has run down to 0 or below, and never when
	 * GameCanvas.verifyEntry6() is true.
	 */
	public void startBounce(int val) {
		if(GameCanvas.verifyEntry6()) return;

		if(bobOffset <= 0)
			bobOffset = val;
	}

	public void paint(Graphics g) {
		paintAt(g, 0, 0);
	}

	public void resetTick() {
		tick = 0;
	}

	public void drawSprite(Graphics g, int offX, int offY) {
		tick++;
		if(timer > 99999999) timer = 0;
		if(lastPosX != posX || lastPosY != posY) timer += GameCanvas.frameDelay;

		g.fillArc(posX + offX + drawOffsetX, posY + offY + drawOffsetY + 2, shadowWidth, shadowHeight - 2, 0, 360);
		// Without a back image the frame comes from direction blocks, so frameCount 3, direction 2
		// and frameIndex 1 give frame 4; with a back image the last chosen frame is kept.
		if(backImage == null) {
			drawFrame = (direction - 1) * frameCount + frameIndex;
			if(drawFrame >= frames.length) drawFrame = frames.length - 1;
		}

		// drzenie jednoklatkowych postaci
		int shake = 0;

		// Only ready single-frame sprites with animMode 4 shake, and only while GameCanvas.state
		// is 11; the shake is 0 or 1 pixel from the timer's parity.
		if(ready && animMode == 4 && frameCount == 1 && GameCanvas.state == 11) {
			shake = (int) timer % 2;
		}

		GameCanvas.drawImage(g, backImage, posX + offX + backOffsetX, posY + offY - shake + backOffsetY);

		if(timer < effectDuration && effectActive) {
			GameCanvas.drawImage(g, effectImage, posX + offX, posY + offY - shake);
		}
		else {
			// Once the overlay time is over, clearEffect runs on every draw, which also drops the
			// battle stand image.
			clearEffect();
			GameCanvas.drawImage(g, frames[drawFrame], posX + offX, posY + offY - shake);
		}
		lastPosX = offX;
		lastPosY = offY;
	}

	/**
	 * Directions are 1 up, 2 right, 3 down and 4 left. The bound is checked before the step, so
	 * shiftY 2, minY 0 and stepSize 4 end at -2.
	 */
	public void moveWithin(int direction, int minX, int minY, int maxX, int maxY) {
		switch (direction) {
			case 1:
				if(shiftY > minY) {
					shiftY -= stepSize;
					advance(direction);
				}
				break;
			case 2:
				if(shiftX < maxX) {
					shiftX += stepSize;
					advance(direction);
				}
				break;
			case 3:
				if(shiftY < maxY) {
					shiftY += stepSize;
					advance(direction);
				}
				break;
			case 4:
				if(shiftX > minX) {
					shiftX -= stepSize;
					advance(direction);
				}
				break;
		}
	}

	/**
	 * The frame index moves only on an even timer, but the position moves by stepSize on every
	 * call.
	 */
	public void advance(int direction) {
		if(frameCount != 2) {
			if(timer % 2 == 0) frameIndex += 1;
			if(frameIndex >= frameCount) frameIndex = 0;
		}
		else {
			// dwie klatki na przemian z klatka 0
			if(timer % 2 == 0) {
				// With two frames the sequence runs 0, 1, 0, 2, 0, 1, and flipFlag picks which
				// frame follows 0.
				switch(frameIndex) {
					case 0:
						if(flipFlag) frameIndex = 1;
						else frameIndex = 2;

						flipFlag = !flipFlag;
						break;
					case 1:
					case 2:
						frameIndex = 0;
						break;
				}
			}
		}
		switch(direction) {
			case 3:
				posY += stepSize;
				break;

			case 4:
				posX -= stepSize;
				break;

			case 2:
				posX += stepSize;
				break;

			case 1:
				posY -= stepSize;
				break;
		}
	}

	/**
	 * The hit box starts at the draw offset and spans the shadow size, edges included; a disabled
	 * sprite never hits.
	 */
	public boolean hitTest(int x, int y) {
		if(hitEnabled) {
			if(x >= posX + drawOffsetX && y >= posY + drawOffsetY && x <= posX + drawOffsetX + shadowWidth && y <= posY + drawOffsetY + shadowHeight) return true;
			else return false;
		} else return false;
	}

	public void setDirection(int dir) {
		switch(dir) {
			case 3:
				direction = 3;
				break;

			case 4:
				direction = 4;
				break;

			case 2:
				direction = 2;
				break;

			case 1:
				direction = 1;
				break;
		}
	}

	public void turnDirection(int dir) {
		switch(dir) {
			case 3:
				direction = 1;
				break;

			case 4:
				direction = 2;
				break;

			case 2:
				direction = 4;
				break;

			case 1:
				direction = 3;
				break;
		}
	}

	public void clearEffect() {
		if(GameCanvas.verifyEntry12()) {
			return;
		}
		effectImage = null;
		standImage = null;
		effectActive = false;
	}

	/**
	 * Only id 0 loads the overlay, sets its duration and restarts the timer; every id marks the
	 * effect active, so other ids reuse whatever image and duration were left.
	 */
	public void startEffect(int id, int duration) {
		switch(id)
		{
			case 0:
				try
				{
					effectImage = Image.createImage("/fight/act.f");
				} catch (IOException e) {}

				effectDuration = duration;
				timer = 0;
				break;
			default:
				break;
		}

		effectActive = true;
	}

	/** Zwraca wartosc po '=' dla klucza albo null */
	public static String lookup(String text, String key) {
		// A key counts only at the start of a line, so "E" does not match inside "HE".
		int found = ("\r" + text).indexOf("\r" + key + "=");
		if(found >= 0) {
			int valueStart = 0;

			// poszukaj rownosci po kluczu
			for(int i = found; i < text.length(); i++) {
				if(text.charAt(i) == '=') {
					valueStart = i + 1;
					break;
				}
			}

			if(valueStart == 0) return null;

			// The value ends at the first '\r', or at the end of the text.
			int endOfLine = text.length();
			for(int i = valueStart; i < text.length(); i++) {
				if(text.charAt(i) == '\r') {
					endOfLine = i;
					break;
				}
			}

			return text.substring(valueStart, endOfLine);
		} else return null;
	}

	/**
	 * Any found value other than "false", ignoring case and surrounding spaces, counts as true, so
	 * "IA=no" or an empty value gives true.
	 */
	public static boolean lookupBool(String text, String key, boolean def) {
		boolean result = true;
		String line = lookup(text, key);
		if(line == null) result = def;
		else if( line.trim().toUpperCase().compareTo("FALSE") == 0) result = false;
		return result;
	}

	/**
	 * A blank default turns into null, but a key present with an empty value returns "", so an
	 * empty "IM=" and no IM line differ.
	 */
	public static String lookupString(String text, String key, String def) {
		String line = lookup(text, key);
		if(line == null) {
			line = def;
			if (line.trim().length() < 1) return null;
		}

		return line.trim();
	}

	/**
	 * A missing or blank value yields def; anything else is passed untrimmed to
	 * GameCanvas.parseInt.
	 */
	public static int lookupInt(String text, String key, int def) {
		int result = 0;
		String line = lookup(text, key);
		if((line == null) ||(line.trim().compareTo("") == 0)) result = def;
		else
			result = GameCanvas.parseInt(line);

		return result;
	}
}
