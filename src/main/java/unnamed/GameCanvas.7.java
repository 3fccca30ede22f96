package unnamed;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.TiledLayer;

/**
 * Game screen canvas: it scrolls the tile map, draws fades, emotes, arrows and weather, and plays
 * music. It also holds comma-field parsing helpers and RC4 and digest state. Many fields are
 * static and shared across instances.
 */
public class GameCanvas extends Canvas implements Runnable, CommandListener, ProgressListener, GameEventListener {
   public static byte gameSpeed;
   static final String[] buyOrSellItems;
   static final String[] buyOrSellEquip;
   static byte state;
   Image backdrop;
   Image addImage;
   Image addUpImage;
   static byte soundOn;
   public static BackgroundMusic soundPlayer;
   Command exitCommand;
   public static TiledLayer mapLayer;
   private static int tileLayerKey;
   static ResourcePack fontCache;
   Image logoImage;
   Image badgeGlowB;
   static String[] cacheKeys;
   static int animFrame;
   byte prevScreenState;
   int enemyDefense;
   int coins;
   Image[] tileImages;
   Image bufferImage;
   Image scrollBuffer;
   static FighterSprite player;
   static Vector units;
   byte depth;
   int offsetX;
   int offsetY;
   int columns;
   int gridRows;
   int tileWidth;
   int tileHeight;
   int scrollSteps;
   boolean keyUp;
   boolean busy;
   boolean keyRight;
   boolean dirty;
   boolean busy2;
   boolean fireHeld;
   int frame;
   boolean paused;
   int delay;
   int frameCount;
   public static Random random;
   boolean aiActive;
   MenuList dialog;
   MenuList bagMenu;
   int scrollOffset;
   String statusText;
   int lastEventIndex;
   static String[] dialogLines2;
   String blank;
   private static int hits;
   private static Vector loadQueue;
   public static Vector gameData;
   public static int gameMode;
   public boolean firstRun;
   public int lastMapX;
   public int lastMapY;
   MenuList dialogA;
   MenuList dialogB;
   public String saveName;
   public String[] options;
   public int fadeHeight;
   public boolean fadeDone;
   public boolean fadeIn;
   public boolean fadeOut;
   public Image[] bannerFrames;
   public boolean emoteShowing;
   public byte emoteType;
   public byte emoteTarget;
   public byte emoteStep;
   public byte emoteRepeat;
   public byte emoteTimer;
   public Image[] arrowImages;
   public byte arrowCount;
   public int[][] arrows;
   public byte arrowScroll;
   public String backgroundName;
   public Image backgroundImage;
   HttpTask mapView;
   boolean dialogOpen;
   public byte pendingAction;
   public String pictureName;
   public Image pictureImage;
   public boolean dialogOpen2;
   WeatherEffects[] actors;
   WeatherEffects[] sparks;
   WeatherEffects[] dust;
   private Image hudCache;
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
   private static int debugEnabled;

   /**
    * Names match case-insensitively and the first match wins. A missing name returns 0, which
    * cannot be told apart from a stored 0.
    */
   public final int getIdByName(String q) {
      for(int i = 0; i < gameData.size(); ++i) {
         NamedValue g = (NamedValue)gameData.elementAt(i);
         if (g.name.toLowerCase().compareTo(q.toLowerCase()) == 0) {
            return g.value;
         }
      }

      return 0;
   }

   /**
    * The first character of data is dropped and the rest trimmed. A trailing "," is appended so
    * the last field is terminated like the others. getField("xa,b", 2) returns "b". Blank input or
    * any exception returns null.
    */
   public final String getField(String data, int position) {
      try {
         String line = new String(data.substring(1, data.length()).trim());
         if (line.length() <= 0) {
            return null;
         }

         String value = getToken(new StringBuffer().append(line).append(",").toString(), position, ",");
         return value;
      } catch (Exception e) {
         return null;
      }
   }

   /**
    * Only "true", in any case, gives true. A missing field gives false.
    */
   public final boolean getBoolean(String s, int p) {
      try {
         return this.getField(s, p).toLowerCase().compareTo("true") == 0;
      } catch (Exception e) {
         return false;
      }
   }

   /**
    * 0 stands for both a missing field and a non-numeric one.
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
    * Loads one queued item per call while gameMode is 3. When the queue is exhausted, it switches
    * to mode 5 and empties the queue.
    */
   public final void loadNext() {
      if (gameMode == 3) {
         if (hits < loadQueue.size()) {
            loadQueued((String)loadQueue.elementAt(hits));
            ++hits;
         } else {
            gameMode = 5;
            loadQueue.removeAllElements();
         }

         System.gc();
      }
   }

   public void setState(int screenState) {
      gameMode = screenState;
   }

   /**
    * index is 1-based. It returns null when index is below 1 or past the last token. For example,
    * getToken("a,b,c", 2, ",") finds start 2 and end 3 and returns "b".
    */
   public static String getToken(String string, int index, String delimiter) {
      int start = indexOfToken(string, index, delimiter);
      if (start == -1) {
         return null;
      } else {
         int end = endOfToken(string, index, delimiter);
         String ret = new String(string.substring(start, end));
         return ret;
      }
   }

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
    * Returns the position of the delimiter that ends token index, or the string length for the
    * last token.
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
    * Any parse failure, including null, yields 0.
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
   public static String decodeUtf8(byte[] b, int p1, int p2) {
      char[] raw = new char[p2 * 2];
      int idx = 0;
      int i = 0;

      while(i < p2) {
         try {
            char c;
            if ((b[i + p1] & 128) == 0) {
               c = (char)b[i + p1];
               ++i;
            } else if ((b[i + p1] & 32) == 0) {
               c = (char)(((b[i + p1] & 31) << 6) + (b[i + 1 + p1] & 63));
               i += 2;
            } else {
               c = (char)(((b[i + p1] & 15) << 12) + ((b[i + 1 + p1] & 63) << 6) + (b[i + 2 + p1] & 63));
               i += 3;
            }

            raw[idx++] = c;
         } catch (Exception e) {
         }
      }

      return new String(raw, 1, idx);
   }

   /**
    * Big-endian: p_bytes[0] is the most significant byte.
    */
   public static int readInt(byte[] p_bytes) {
      return p_bytes[0] << 24 | p_bytes[1] << 16 | p_bytes[2] << 8 | p_bytes[3] & 255;
   }

   public void updateScroll() {
      if (this.firstRun) {
         this.redrawAll();
         this.firstRun = false;
      } else {
         int tmpMapX = this.getColumnCount();
         int tmpMapY = this.getRowCount();
         int mapWidth = this.getLastColumn();
         int mapHeight = this.getLastRow();
         if (this.lastMapX != tmpMapX || this.lastMapY != tmpMapY) {
            int ty = tmpMapY + mapHeight - 1;
            int tx = tmpMapX + mapWidth - 1;
            Graphics g = this.bufferImage.getGraphics();
            Graphics mapGraphics = this.scrollBuffer.getGraphics();
            mapGraphics.setColor(0);
            int reveal = tmpMapY + mapHeight - 1;
            int offset = tmpMapX + mapWidth - 1;
            int temp;
            // Only one axis is handled per call because the branches are else-if. After a diagonal
            // move the other axis still differs from lastMapX or lastMapY, so the next call
            // scrolls it.
            if (this.lastMapX < tmpMapX) {
               // Shifts the cached tiles one column left, then draws only the newly exposed right
               // column.
               drawImage(g, this.bufferImage, -this.tileWidth, 0);

               for(temp = tmpMapY; temp < tmpMapY + mapHeight; ++temp) {
                  this.drawTile(g, offset, temp, tmpMapX, tmpMapY);
               }

               this.lastMapX = tmpMapX;
            } else if (this.lastMapX > tmpMapX) {
               int position = this.scrollSteps;

               while(true) {
                  if (position < 0) {
                     for(temp = tmpMapY; temp < tmpMapY + mapHeight; ++temp) {
                        this.drawTile(g, tmpMapX, temp, tmpMapX, tmpMapY);
                     }

                     this.lastMapX = tmpMapX;
                     break;
                  }

                  mapGraphics.fillRect(0, 0, this.scrollBuffer.getWidth(), this.scrollBuffer.getHeight());
                  // Strips are copied through scrollBuffer from the bottom strip upward, so each
                  // strip is read before the shifted copy overwrites it. Drawing bufferImage onto
                  // itself at a positive offset would smear it.
                  drawImage(mapGraphics, this.bufferImage, 0, -position * this.tileHeight);
                  drawImage(g, this.scrollBuffer, this.tileWidth, position * this.tileHeight);
                  --position;
               }
            } else if (this.lastMapY < tmpMapY) {
               drawImage(g, this.bufferImage, 0, -this.tileHeight);

               for(temp = tmpMapX; temp < tmpMapX + mapWidth; ++temp) {
                  this.drawTile(g, temp, reveal, tmpMapX, tmpMapY);
               }

               this.lastMapY = tmpMapY;
            } else if (this.lastMapY > tmpMapY) {
               int position = this.scrollSteps;

               while(true) {
                  if (position < 0) {
                     for(temp = tmpMapX; temp < tmpMapX + mapWidth; ++temp) {
                        this.drawTile(g, temp, tmpMapY, tmpMapX, tmpMapY);
                     }

                     this.lastMapY = tmpMapY;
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

   public void drawTile(Graphics g, int x, int y, int tmpMapX, int tmpMapY) {
      // Cells outside the map are skipped. Cell value 0 is drawn as a black square only, and value
      // n uses tileImages[n - 1].
      if (x < this.columns && y < this.gridRows && x >= 0 && y >= 0) {
         g.setColor(0);
         g.fillRect((x - tmpMapX) * this.tileWidth, (y - tmpMapY) * this.tileHeight, this.tileWidth, this.tileHeight);
         if (this.getMapCell(x, y, 0) != 0) {
            drawImage(g, this.tileImages[this.getMapCell(x, y, 0) - 1], (x - tmpMapX) * this.tileWidth, (y - tmpMapY) * this.tileHeight);
         }

      }
   }

   public void redrawAll() {
      Graphics g = this.bufferImage.getGraphics();
      g.setColor(0);
      g.fillRect(0, 0, this.bufferImage.getWidth(), this.bufferImage.getHeight());
      int tmpMapX = this.getColumnCount();
      int tmpMapY = this.getRowCount();
      int mapWidth = this.getLastColumn();
      int mapHeight = this.getLastRow();

      for(int j = tmpMapY; j < tmpMapY + mapHeight; ++j) {
         for(int l = tmpMapX; l < tmpMapX + mapWidth; ++l) {
            this.drawTile(g, l, j, tmpMapX, tmpMapY);
         }
      }

      this.lastMapX = tmpMapX;
      this.lastMapY = tmpMapY;
   }

   public void paintMap(Graphics g) {
      int ox = this.offsetX;
      int oy = this.offsetY;
      // Keeps only the part of the offset below one tile, because bufferImage already holds whole
      // tiles. For example, offsetX -37 with tileWidth 16 gives -37 + 32 = -5.
      int mox = this.offsetX + Math.abs(ox / this.tileWidth * this.tileWidth);
      int moy = this.offsetY + Math.abs(oy / this.tileHeight * this.tileHeight);
      drawImage(g, this.bufferImage, mox, moy);
   }

   /**
    * Unlike getIdByName, this match is case-sensitive. It returns null when no unit has the name.
    */
   public FighterSprite findActor(String string) {
      for(int actor = 0; actor < units.size(); ++actor) {
         if (string.compareTo(((FighterSprite)units.elementAt(actor)).name) == 0) {
            return (FighterSprite)units.elementAt(actor);
         }
      }

      return null;
   }

   public void hideNotify() {
      // When debugEnabled is 1, a hide only advances it and leaves the game state and music
      // untouched.
      if (debugEnabled == 1) {
         ++debugEnabled;
      } else {
         // A second hide while already in state 38 must not overwrite the saved state with 38.
         if (state != 38) {
            gameSpeed = state;
         }

         // Keys held when the canvas was hidden never get a release event, so the flags are
         // cleared here.
         this.dirty = false;
         this.keyRight = false;
         this.busy = false;
         this.keyUp = false;
         this.fireHeld = false;
         if (soundPlayer != null) {
            soundPlayer.setVolume(0);
            soundPlayer.stop();
         }

         state = 38;
      }
   }

   public void resumeMusic() {
      try {
         if (soundPlayer != null && soundOn == 1) {
            soundPlayer.setVolume(80);
            soundPlayer.player.start();
         }
      } catch (Exception e) {
      }

      // Input flags are cleared on resume for the same reason as in hideNotify. Music restarts
      // only when soundOn is 1.
      this.dirty = false;
      this.keyRight = false;
      this.busy = false;
      this.keyUp = false;
      this.fireHeld = false;
   }

   private void playMusic(byte which) {
      // The previous player is stopped and dropped before a new one is created, so two tracks
      // never play at once.
      if (soundPlayer != null) {
         soundPlayer.stop();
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
   public void drawTileLayer(Graphics g, int tiles_per_line, int x, int y) {
      int[] cells;
      int i;
      if (tiles_per_line != tileLayerKey) {
         // Two rows of 12px cells. With width 48 there are 4 columns: corners 1, 2, 3 and 4 at
         // indexes 0, 3, 4 and 7, top edge 7 at 1-2, bottom edge 8 at 5-6. Widths are truncated to
         // whole multiples of 12.
         cells = new int[2 * (tiles_per_line / 12)];

         for(i = 0; i < cells.length; ++i) {
            // The bottom-left test must come before the others, because that index also satisfies
            // the later range tests.
            if (cells.length - tiles_per_line / 12 == i) {
               cells[i] = 3;
            } else if (i == 0) {
               cells[i] = 1;
            } else if (i == tiles_per_line / 12 - 1) {
               cells[i] = 2;
            } else if (i == cells.length - 1) {
               cells[i] = 4;
            } else if (i < tiles_per_line / 12 - 1) {
               cells[i] = 7;
            } else if (i < cells.length - 1) {
               cells[i] = 8;
            } else {
               cells[i] = 11;
            }
         }

         mapLayer = new TiledLayer(tiles_per_line / 12, 2, MenuList.tileImage, 12, 12);

         for(i = 0; i < cells.length; ++i) {
            mapLayer.setCell(i % (tiles_per_line / 12), i / (tiles_per_line / 12), cells[i]);
         }

         // tileLayerKey and mapLayer are static, so every caller shares the one cached layer.
         tileLayerKey = tiles_per_line;
      }

      mapLayer.setPosition(x, y);
      mapLayer.paint(g);
   }

   public void initLogo() {
      // Old images are released before the logo loads, so their memory can be reclaimed. If the
      // load fails, logoImage stays null.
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

   public void showMenu(String string, String[] options) {
      this.saveName = string;
      this.options = options;
      this.setState(4);
      dialogLines2 = wrapText(this.saveName, iApp.screenWidth - 20);
      // Each option is assumed to take 24px. The title sits 30px above the centred option list.
      this.dialogA = new MenuList(null, dialogLines2, (iApp.screenWidth - textWidth(this.saveName)) / 2, (iApp.screenHeight - this.options.length * 24) / 2 - 30, 1, 1, textWidth(this.saveName), (byte)0);
      this.dialogA.makeCurrent();
      this.dialogA.enabled = false;
      this.dialogB = new MenuList(null, this.options, (iApp.screenWidth - maxTextWidth(this.options)) / 2, (iApp.screenHeight - this.options.length * 24) / 2, this.options.length, 1, maxTextWidth(this.options), (byte)0);
      this.dialogB.makeCurrent();
      // The current state is saved before state moves to 92, so the caller can return to it.
      this.prevScreenState = state;
      state = 92;
   }

   public void drawFade(Graphics g) {
      g.setColor(0);
      g.fillRect(0, 0, iApp.screenWidth, this.fadeHeight);
      g.fillRect(0, iApp.screenHeight - this.fadeHeight, iApp.screenWidth, this.fadeHeight);
      // Bars grow or shrink by 4px per call and are drawn before the change, so each change
      // appears a frame later. Fade-in stops at one fifth of the screen height.
      if (this.fadeIn) {
         if (this.fadeHeight < iApp.screenHeight / 5) {
            this.fadeHeight += 4;
         } else {
            this.busy2 = false;
            gameMode = 3;
            this.fadeIn = false;
         }
      }

      if (this.fadeOut) {
         if (this.fadeHeight > 4) {
            this.fadeHeight -= 4;
         } else {
            this.fadeHeight = 0;
            this.busy2 = false;
            gameMode = 3;
            this.fadeOut = false;
            this.fadeDone = false;
         }
      }

   }

   public void loadEmotes() {
      if (this.bannerFrames == null) {
         try {
            this.bannerFrames = splitFrames(Image.createImage("/UI/Emote.i"), 24, 24, 24);
         } catch (Exception e) {
            System.out.println("Emote error");
         }

      }
   }

   public void unloadEmotes() {
      this.bannerFrames = null;
   }

   public void drawEmote(Graphics g) {
      if (this.emoteShowing) {
         FighterSprite target = (FighterSprite)units.elementAt(this.emoteTarget);
         // Each emote type owns three consecutive frames, selected by type*3 + step.
         g.drawImage(this.bannerFrames[this.emoteType * 3 + this.emoteStep], target.posX + this.offsetX, target.posY + this.offsetY - 24, 0);
         // The step advances on every second call, because the timer goes 0, then 1, then resets.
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
               // an emote ends, busy2 is cleared and gameMode is set to 3.
               if (this.emoteStep < 2) {
                  ++this.emoteStep;
               } else {
                  ++this.emoteRepeat;
                  this.emoteStep = 0;
                  if (this.emoteRepeat >= 2) {
                     this.emoteShowing = false;
                     this.busy2 = false;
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
                     this.busy2 = false;
                     gameMode = 3;
                  }
               }
            }
         } else {
            ++this.emoteTimer;
         }

      }
   }

   public void loadArrows() {
      if (this.arrowImages == null) {
         try {
            this.arrowImages = splitFrames(Image.createImage("/UI/arrow.i"), 10, 10, 10);
         } catch (IOException e) {
            System.out.println("箭头图片未找到");
         }
      }

      this.arrows = (int[][])null;
      this.arrowScroll = 0;
   }

   // Row 0 holds the direction, rows 1 and 2 the pixel position; a zero position marks a free slot.
   public void addArrow(String string, int tx, int ty) {
      if (this.arrows == null) {
         // The array is sized from arrowCount on first use only. When every slot is taken, a new
         // arrow is silently dropped.
         this.arrows = new int[3][this.arrowCount];
      }

      for(int i = 0; i < this.arrowCount; ++i) {
         if (this.arrows[1][i] == 0 && this.arrows[2][i] == 0) {
            // An unrecognised direction leaves row 0 at its previous value.
            if (string.toLowerCase().compareTo("d") == 0) {
               this.arrows[0][i] = 0;
            } else if (string.toLowerCase().compareTo("l") == 0) {
               this.arrows[0][i] = 1;
            } else if (string.toLowerCase().compareTo("u") == 0) {
               this.arrows[0][i] = 2;
            } else if (string.toLowerCase().compareTo("r") == 0) {
               this.arrows[0][i] = 3;
            }

            this.arrows[1][i] = tx * this.tileWidth;
            this.arrows[2][i] = ty * this.tileHeight;
            return;
         }
      }

   }

   public void drawArrows(Graphics g) {
      if (this.arrows != null && this.arrowImages != null) {
         // The loop stops at the first free slot, so slots must be filled front to back, as
         // addArrow does.
         for(int i = 0; i < this.arrowCount && (this.arrows[1][i] != 0 || this.arrows[2][i] != 0); ++i) {
            if (this.arrows[1][i] + this.offsetX >= 0 && this.arrows[1][i] + this.offsetX <= iApp.screenWidth && this.arrows[2][i] + this.offsetY >= 0 && this.arrows[2][i] + this.offsetY <= iApp.screenHeight) {
               // Left and right arrows bob horizontally, the others vertically. The bob offset
               // stays within 0 to 4.
               if (this.arrows[0][i] != 0 && this.arrows[0][i] != 2) {
                  g.drawImage(this.arrowImages[this.arrows[0][i]], this.arrows[1][i] + this.offsetX + this.arrowScroll, this.arrows[2][i] + this.offsetY, 0);
               } else {
                  g.drawImage(this.arrowImages[this.arrows[0][i]], this.arrows[1][i] + this.offsetX, this.arrows[2][i] + this.offsetY + this.arrowScroll, 0);
               }
            }

            if (this.arrowScroll % 4 == 0) {
               this.arrowScroll = 0;
            }
         }

         ++this.arrowScroll;
      }
   }

   public void drawBackground(Graphics g) {
      if (this.backgroundImage != null) {
         // Anchor 3 centres the image on the screen midpoint.
         g.drawImage(this.backgroundImage, iApp.screenWidth >> 1, iApp.screenHeight >> 1, 3);
      } else {
         g.setColor(0);
         g.fillRect(0, 0, iApp.screenWidth, iApp.screenHeight);
      }

   }

   public void loadBackground() {
      if (this.backgroundName != null) {
         try {
            this.backgroundImage = Image.createImage(new StringBuffer().append("/FBG/").append(this.backgroundName).append(".png").toString());
         } catch (Exception e) {
            System.out.println("FBG ERROR");
         }
      }

   }

   public void unloadBackground() {
      this.backgroundImage = null;
   }

   public void updateState() {
      switch(this.pendingAction) {
      case 0:
         this.sendSms();
         break;
      default:
         return;
      }

   }

   public void drawPicture(Graphics g) {
      if (this.dialogOpen2) {
         // The picture is reloaded from its resource on every call while dialogOpen2 is set.
         this.loadPicture(g);
         if (this.pictureImage != null) {
            g.setColor(0);
            g.fillRect(0, 0, iApp.screenWidth, iApp.screenHeight);
            // - binds tighter than >>, so this centres the image while using a top-left anchor.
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
            this.pictureImage = Image.createImage(new StringBuffer().append("/Pic/").append(this.pictureName).append(".png").toString());
         } catch (Exception e) {
            System.out.println("Pic ERROR");
         }
      }

   }

   public void unloadPicture(Graphics g) {
      this.pictureImage = null;
   }

   public void syncPlayerPortrait() {
      new NamedValue();
      ((NamedValue)gameData.elementAt(33)).value = player.moveSpeed;
   }

   public void syncPlayerStats() {
      new NamedValue();
      ((NamedValue)gameData.elementAt(32)).value = player.level;
   }

   private void drawParticles(Graphics g) {
      int length;
      int i;
      // Creation is lazy and keyed on the last slot, so actors must hold at least 60 entries.
      // Likewise sparks needs 20 and dust needs 5.
      if (this.actors[59] == null) {
         for(length = 0; length < this.actors.length; ++length) {
            this.actors[length] = new WeatherEffects();
         }
      }

      // nextInt can be negative, so % 20 ranges over -19..19 and this hits about once in 39 calls.
      // speedScale can likewise become anything from -29 to 29.
      if (random.nextInt() % 20 == 1) {
         WeatherEffects.speedScale = random.nextInt() % 30;
      }

      for(i = 0; i < this.actors.length; ++i) {
         if (this.actors[i] != null) {
            this.actors[i].drawStreak(g);
         }
      }

   }

   private void drawSparks(Graphics g) {
      int length;
      int i;
      if (this.sparks[19] == null) {
         for(length = 0; length < this.sparks.length; ++length) {
            this.sparks[length] = new WeatherEffects();
         }
      }

      if (random.nextInt() % 50 == 1) {
         WeatherEffects.speedScale = random.nextInt() % 30;
      }

      for(i = 0; i < this.sparks.length; ++i) {
         if (this.sparks[i] != null) {
            this.sparks[i].drawRain(g);
         }
      }

   }

   private void drawDust(Graphics g) {
      int length;
      int i;
      if (this.dust[4] == null) {
         for(length = 0; length < this.dust.length; ++length) {
            this.dust[length] = new WeatherEffects();
         }
      }

      if (random.nextInt() % 30 == 1) {
         WeatherEffects.speedScale = random.nextInt() % 30;
      }

      for(i = 0; i < this.dust.length; ++i) {
         if (this.dust[i] != null) {
            this.dust[i].drawFlower(g);
         }
      }

   }

   private void drawNightOverlay(Graphics g) {
      try {
         // The image is reloaded on every call. If a load fails, the image cached earlier is still
         // drawn.
         this.hudCache = Image.createImage("/UI/night.i");
      } catch (IOException e) {
         System.out.println("nightImg=null");
      }

      if (this.hudCache != null) {
         g.drawImage(this.hudCache, 0, 0, 0);
      }

   }

   private void sendSms() {
      this.mapView = new HttpTask();
      this.dialogOpen = true;
      this.showDialog("短信发送中", 3000);
      this.mapView.startRequest();
   }

   // RC4 key schedule
   private void initRc4(byte[] key) {
      for(int i = 0; i < 256; ++i) {
         this.rc4State[i] = (byte)i;
      }

      int j = 0;

      for(int i = 0; i < 256; ++i) {
         // & binds looser than +, so the whole sum is masked. That keeps signed byte values
         // correct modulo 256. An empty key divides by zero in i % key.length.
         j = j + this.rc4State[i] + key[i % key.length] & 255;
         byte temp = this.rc4State[i];
         this.rc4State[i] = this.rc4State[j];
         this.rc4State[j] = temp;
      }

      this.rc4I = 0;
      this.rc4J = 0;
   }

   private static final int hashString(String str) {
      byte[] bytes = str.getBytes();
      int code = 147;

      try {
         int i = bytes.length;

         while(i > 0) {
            --i;
            // Walks the bytes from last to first and lets multiplication wrap. Signed bytes
            // sign-extend before the XOR. An empty string gives 147, and "A" gives 147*147 ^ 65 =
            // 21544.
            code = code * 147 ^ bytes[i];
         }
      } catch (Exception e) {
      }

      return code;
   }

   public static long currentTimeMillis() {
      // Returns 0 unless debugEnabled is at least 1.
      return debugEnabled >= 1 ? System.currentTimeMillis() : 0L;
   }

   public static InputStream getResource(Class class1, String string) {
      InputStream ins = null;
      if (debugEnabled >= 1) {
         if (class1 != null) {
            ins = class1.getResourceAsStream(string);
         } else {
            // Without a class, the lookup goes through String's class, so a leading "/" is needed
            // to make the name absolute.
            if (!string.startsWith("/")) {
               string = new StringBuffer().append("/").append(string).toString();
            }

            ins = "".getClass().getResourceAsStream(string);
         }
      }

      return ins;
   }

   private String decodeString(String key) {
      char[] bytes = new char[key.length()];
      key.getChars(0, key.length(), bytes, 0);
      int a = 0;

      for(int i = 0; i < bytes.length; ++i) {
         // - binds tighter than ^, so each char becomes (c - 1) XOR its index.
         bytes[i] = (char)(bytes[i] - 1 ^ a++);
      }

      return new String(bytes);
   }

   // RC4 keystream applied to len bytes of in, written to out
   private void rc4Crypt(byte[] in, int offIn, byte[] out, int offOut, int len) {
      // i and j are written back at the end, so successive calls continue one keystream rather
      // than restarting it. in and out may be the same array, since each byte is read before it is
      // written.
      int i = this.rc4I;
      int j = this.rc4J;

      for(int m = 0; m < len; ++m) {
         i = i + 1 & 255;
         j = j + this.rc4State[i] & 255;
         byte temp = this.rc4State[i];
         this.rc4State[i] = this.rc4State[j];
         this.rc4State[j] = temp;
         // The signed sum is masked to 0..255 before it is used as an index, so negative byte
         // values never index out of range.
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
      // One 64-byte block buffer and an 80-word schedule, the sizes SHA-1 works on.
      this.blockBuffer = new byte[64];
      this.digestWords = new int[80];
   }

   /**
    * Big-endian, in the same byte order readInt reads.
    */
   private static void writeInt(byte[] buf, int pos, int v) {
      buf[pos] = (byte)(v >>> 24);
      buf[pos + 1] = (byte)(v >>> 16);
      buf[pos + 2] = (byte)(v >>> 8);
      buf[pos + 3] = (byte)v;
   }
}
