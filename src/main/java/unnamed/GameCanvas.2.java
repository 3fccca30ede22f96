package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;

/**
 * Main game canvas: game start, save and load, map loading and tile lookup.
 */
public class GameCanvas extends Canvas implements Runnable, CommandListener, ProgressListener, GameEventListener
{
    public void startNewGame(boolean loadExisting)
    {
        // The backdrop is dropped and memory collected before any new resources are allocated.
        backdrop = null;
        System.gc();
        // The image archive is loaded only once and reused by later games.
        if(imageArchive == null)
            imageArchive = new ResourcePack("/co.tg");
        frameDelay = 80;
        dataHolder.setListener(this);
        setStatus("");
        player = new FighterSprite("/rl.r", 0);
        player.stance = 1;
        resetItems();
        confirmMenu2 = new MenuList(" ", useLabels, 
            (iApp.screenWidth - textWidth("\u4f7f\u7528\u7269\u54c1")) / 2, 
            iApp.screenHeight / 2, 2, 1, 
            textWidth("\u4f7f\u7528\u7269\u54c1"), (byte)0);
        confirmMenu2.setListener(this);
        mainMenu = new MenuList(" ", itemIds, 
            (iApp.screenWidth - maxTextWidth(itemIds)) / 2, 
            (iApp.screenHeight - 144) / 2, 5, 1, 
            maxTextWidth(itemIds), (byte)0);
        confirmMenu = new MenuList(" ", itemIds, 
            (iApp.screenWidth - maxTextWidth(itemIds)) / 2,
            (iApp.screenHeight - 144) / 2, 5, 1, 
            maxTextWidth(itemIds), (byte)0);
        confirmMenu.setListener(this);
        bagMenu = new MenuList(
            "", 
            loadingTexts, 
            0, 
            0, 1, 1, 100, (byte)0);
        bagMenu.centerX();
        bagMenu.centerY();
        bagMenu.enabled = false;
        msgSize = 800;
        ready = true;
        bagMenu.cellWidth = 100;
        initItems();
        state = 13;
        refreshView();
        loadEmotes();
        initScreen();
        // Slot value -1 is set only on the new game path. loadGame restores the saved slots and
        // ends in state 3 itself.
        if(!loadExisting)
        {
            playSound(imageArchive, "/start.s");
            setState(3);
            weaponSlot = -1;
            armorSlot = -1;
        } else
        {
            loadGame();
        }
        buildStats();
    }

    public void saveGame()
    {
        showDialog("\u6e38\u620f\u5df2\u4fdd\u5b58", 800);
        refreshView();
        // The old store is deleted so that the save is always the first record, which is the one
        // loadGame reads.
        RecordStoreHandler.delete("S1");
        RecordStoreHandler recordstore = new RecordStoreHandler();
        try
        {
            ByteArrayOutputStream byteoutputstream = new ByteArrayOutputStream();
            DataOutputStream dataoutputstream = new DataOutputStream(byteoutputstream);
            // This field order is the save format, and loadGame reads it back in exactly this
            // order. Any field added, removed or resized here must change there as well.
            dataoutputstream.writeShort(gameData.size());
            for(int j = 0; j < gameData.size(); j++)
                dataoutputstream.writeInt(((NamedValue)gameData.elementAt(j)).value);

            dataoutputstream.writeShort(offsetX);
            dataoutputstream.writeShort(offsetY);
            dataoutputstream.writeShort(player.level);
            dataoutputstream.writeInt(player.energy);
            dataoutputstream.writeInt(player.moveSpeed);
            dataoutputstream.writeInt(expNext);
            dataoutputstream.writeInt(player.hp);
            dataoutputstream.writeInt(player.xp);
            dataoutputstream.writeInt(player.mp);
            dataoutputstream.writeInt(player.maxXp);
            dataoutputstream.writeInt(player.attack);
            dataoutputstream.writeInt(player.defense);
            dataoutputstream.writeShort(player.posX);
            dataoutputstream.writeShort(player.posY);
            dataoutputstream.writeShort(player.shiftY);
            dataoutputstream.writeShort(player.shiftX);
            dataoutputstream.writeByte(player.direction);
            dataoutputstream.writeInt(gold);
            dataoutputstream.writeByte(itemCount);
            dataoutputstream.writeByte(equipCount);
            dataoutputstream.writeInt(weaponSlot);
            dataoutputstream.writeInt(armorSlot);
            dataoutputstream.writeUTF(questText);
            dataoutputstream.writeShort(itemList.size());
            for(int k = 0; k < itemList.size(); k++)
            {
                String s = (String)itemList.elementAt(k);
                // Each entry is saved as a single byte, so only values from -128 to 127 come back
                // unchanged. For example, "200" is written as its low 8 bits and loads as "-56".
                int l = findMapIndex(s);
                dataoutputstream.writeByte(l);
            }

            for(int i1 = 0; i1 < itemCount; i1++)
                dataoutputstream.writeByte(dataBuffer[i1]);

            for(int j1 = 0; j1 < equipCount; j1++)
                dataoutputstream.writeByte(equipIndex[j1]);

            // Strings are stored as a length byte followed by their raw bytes
            dataoutputstream.writeByte(playerName.length());
            dataoutputstream.write(playerName.getBytes());
            dataoutputstream.writeByte(mapName.length());
            dataoutputstream.write(mapName.getBytes());
            recordstore.open("S1");
            recordstore.addBytes(byteoutputstream.toByteArray());
            recordstore.close();
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        Object obj = null;
        Object obj1 = null;
        Object obj2 = null;
    }

    public static void clearCaches()
    {
        // Units are emptied here too, which loadMap relies on before adding the player.
        units.removeAllElements();
        // Old arrays are released before the collection, so they can be reclaimed before the new
        // ones are allocated.
        cacheKeys = null;
        cacheImages = (Image[][])null;
        System.gc();
        cacheKeys = new String[cacheSize];
        cacheImages = new Image[cacheSize][1];
        cacheCount = 0;
    }

    /**
     * Images are looked up by exact key match, and the first request for a key splits and stores
     * its frames. Later requests return the same array.
     */
    public static Image[] loadCachedImages(ResourcePack tilearchive, String s, int i, int j, int k)
    {
        int l = -1;
        for(int i1 = 0; i1 < cacheCount; i1++)
            if(s.compareTo(cacheKeys[i1]) == 0)
            {
                l = i1;
                break;
            }

        if(l == -1)
        {
            cacheKeys[cacheCount] = s;
            cacheImages[cacheCount] = splitFrames(tilearchive.getImage(s), i, j, k);
            cacheCount++;
            return cacheImages[cacheCount - 1];
        } else
        {
            return cacheImages[l];
        }
    }

    public void loadGame()
    {
        RecordStoreHandler recordstore = new RecordStoreHandler();
        recordstore.open("S1");
        // An empty main store falls back to the backup store. If both are empty, the method shows
        // a notice and returns in state 3.
        if(recordstore.count() <= 0)
        {
            // Fall back to the backup store when the main one is empty
            recordstore.close();
            recordstore.open("S1bak");
            if(recordstore.count() <= 0)
            {
                showInfo("\u6e38\u620f\u6ca1\u6709\u4efb\u4f55\u5b58\u6863\u6570\u636e\uff01", 1000, (byte)0);
                dialog.makeCurrent();
                setState(3);
                recordstore.close();
                return;
            }
            resetGameState();
            currentMap = " ";
            setStatus("");
            refreshView();
        } else
        {
            resetGameState();
            currentMap = " ";
            setStatus("");
            refreshView();
        }
        try
        {
            byte abyte0[] = recordstore.readBytes(1);
            ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(abyte0);
            DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
            short word0 = datainputstream.readShort();
            // Values are read into the existing gameData elements, so gameData must already hold
            // at least as many entries as were saved.
            for(int i = 0; i < word0; i++)
                ((NamedValue)gameData.elementAt(i)).value = datainputstream.readInt();

            offsetX = datainputstream.readShort();
            offsetY = datainputstream.readShort();
            player.level = datainputstream.readShort();
            player.energy = datainputstream.readInt();
            player.moveSpeed = datainputstream.readInt();
            expNext = datainputstream.readInt();
            player.hp = datainputstream.readInt();
            player.xp = datainputstream.readInt();
            player.mp = datainputstream.readInt();
            player.maxXp = datainputstream.readInt();
            player.attack = datainputstream.readInt();
            player.defense = datainputstream.readInt();
            player.posX = datainputstream.readShort();
            player.posY = datainputstream.readShort();
            player.shiftY = datainputstream.readShort();
            player.shiftX = datainputstream.readShort();
            player.direction = datainputstream.readByte();
            gold = datainputstream.readInt();
            itemCount = datainputstream.readByte();
            equipCount = datainputstream.readByte();
            weaponSlot = datainputstream.readInt();
            armorSlot = datainputstream.readInt();
            questText = datainputstream.readUTF();
            short word1 = datainputstream.readShort();
            itemList.removeAllElements();
            for(int j = 0; j < word1; j++)
            {
                byte byte0 = datainputstream.readByte();
                itemList.addElement(intToString(byte0));
            }

            for(int k = 0; k < itemCount; k++)
                dataBuffer[k] = datainputstream.readByte();

            for(int l = 0; l < equipCount; l++)
                equipIndex[l] = datainputstream.readByte();

            // Each length is a signed byte, so a stored length above 127 reads as negative, and
            // creating the array then throws.
            byte abyte1[] = new byte[datainputstream.readByte()];
            datainputstream.read(abyte1);
            playerName = new String(abyte1);
            byte abyte2[] = new byte[datainputstream.readByte()];
            datainputstream.read(abyte2);
            String s = new String(abyte2);
            // These keep a copy of the position values as they were loaded.
            startX = offsetX;
            frameCount = offsetY;
            scrollLimitX = player.posX;
            scrollLimitY = player.posY;
            viewportW = player.shiftY;
            viewportH = player.shiftX;
            difficulty = player.direction;
            recordFound = true;
            hits = 0;
            loadScript("M" + playerName);
            loadScript("6" + s);
            datainputstream.close();
            Object obj = null;
            Object obj1 = null;
        }
        catch(Exception exception)
        {
            System.out.println("LOAD ERROR****************");
            exception.printStackTrace();
            System.out.println("LOAD ERROR****************");
        }
        recordstore.close();
        Object obj2 = null;
        System.gc();
        setState(3);
    }

    public int findMapIndex(String s)
    {
        return parseInt(s);
    }

    public String intToString(int i)
    {
        return String.valueOf(i);
    }

    public void resetItems()
    {
        // Every new game starts with 40 as the first threshold.
        expNext = 40;
        itemList.removeAllElements();
    }

    public int getExpForLevel()
    {
        // Level 99 and above is capped. Otherwise the value is (level + 1)² × 10.
        if(player.level >= 99)
            return 9999999;
        else
            return (player.level + 1) * (player.level + 1) * 10;
    }

    public void levelUp()
    {
        // At level 99, levelUp leaves all stats unchanged.
        if(player.level >= 99)
            return;
        // This is computed before the increment, so it uses the old level. At level 4 it gives 5 *
        // 5 * 10 = 250.
        expNext = getExpForLevel();
        player.level++;
        syncPlayerStats();
        player.xp = player.xp + player.level * 5;
        player.hp = player.xp;
        player.maxXp = player.maxXp + player.level * 5;
        player.mp = player.maxXp;
        // The weapon and armor terms cancel out, so the net gain is level * 5. For example,
        // reaching level 5 adds 25 to attack and to defense.
        player.attack = player.attack - getWeaponAttack() + player.level * 5 + getWeaponAttack();
        player.defense = player.defense - getArmorDefense() + player.level * 5 + getArmorDefense();
        buildStats();
        System.gc();
    }

    public boolean switchMap(String s)
    {
        lastUrl = s;
        // Switching to the map that is already current does nothing and succeeds.
        if(currentMap.compareTo(s) == 0)
            return true;
        boolean flag1 = true;
        if(ResourcePack.openStream(s) != null)
        {
            // Tiles and caches are freed before the new pack is opened, so two packs are never
            // held at once.
            releaseTiles();
            clearCaches();
            fontCache = null;
            System.gc();
            currentMap = s;
            fontCache = new ResourcePack(s);
            needReload = false;
        } else
        {
            flag1 = false;
        }
        if(!flag1)
        {
            // Resource missing locally: request it from the server
            state = 27;
            setState(4);
            releaseTiles();
            loadState = 0;
            // The high byte is read first because Java evaluates operands left to right. The low
            // byte is masked so its sign does not spread. For example, bytes 0x01 and 0xF0 give
            // 496.
            dataHolder.startDownload("http://resources.example:8080/jhxq/RC?" + s);
            return false;
        } else
        {
            setState(3);
            return flag1;
        }
    }

    public final void initItems()
    {
        offsetY = 0;
        offsetX = 0;
        // The inventory holds 20 slots and the equipment 50. The value -1 marks an empty inventory
        // slot. These sizes bound the counts restored by loadGame.
        dataBuffer = new byte[20];
        equipIndex = new byte[50];
        itemCount = 0;
        equipCount = 0;
        for(int i = 0; i < dataBuffer.length; i++)
            dataBuffer[i] = -1;

        itemList.removeAllElements();
    }

    public final int getColumnCount()
    {
        // A tile size of zero or less returns 0, which avoids division before a map is loaded. For
        // example, offsetX = -50 with tileWidth 16 gives 3.
        if(tileWidth <= 0)
            return 0;
        else
            return Math.abs(offsetX) / tileWidth;
    }

    public final int getRowCount()
    {
        if(tileHeight <= 0)
            return 0;
        else
            return Math.abs(offsetY) / tileHeight;
    }

    public final int getLastColumn()
    {
        // When the map ends exactly at the screen edge, no partial column is needed. Otherwise one
        // extra column covers the partly visible tile.
        if(columns * tileWidth + offsetX == iApp.screenWidth)
            return viewCols;
        else
            return viewCols + 1;
    }

    public final int getLastRow()
    {
        // This follows the same rule as getLastColumn, applied to rows.
        if(gridRows * tileHeight + offsetY == iApp.screenHeight)
            return scrollSteps;
        else
            return scrollSteps + 1;
    }

    public final byte getMapCell(int i, int j, int k)
    {
        // Cells follow a 4-byte map header, two bytes per cell
        return (byte)Math.abs(fontCache.data[dataStart + (columns * j + i) * 2 + k + 4]);
    }

    public byte readByte()
    {
        // This returns a signed byte and advances readPos by one.
        byte byte0 = fontCache.data[readPos];
        readPos++;
        return byte0;
    }

    public boolean loadMap(String s, String s1)
    {
        setState(4);
        dirty = false;
        keyRight = false;
        busy = false;
        keyUp = false;
        fireHeld = false;
        offsetY = 0;
        offsetX = 0;
        firstRun = true;
        mapName = defaultMapKey;
        bufferImage = null;
        scrollBuffer = null;
        mapFiles = null;
        clearCaches();
        System.gc();
        weather = 0;
        mapTick = 0;
        units.addElement(player);
        player.reset();
        releaseBgMusic();
        // Map header: columns, rows, tile width, tile height, then the cell data
        readPos = dataStart = fontCache.offsets[fontCache.indexOf(s)];
        columns = readByte();
        gridRows = readByte();
        tileWidth = readByte();
        tileHeight = readByte();
        // This skips the cell block, which holds depth bytes per cell, to reach the tile name
        // table.
        readPos += columns * gridRows * depth;
        byte byte0 = readByte();
        mapFiles = new String[byte0];
        tileCodes = new int[byte0];
        int i = 0;
        for(int j = 0; j < byte0; j++)
        {
            int k = readByte() << 8 | readByte() & 0xff;
            byte byte1 = readByte();
            tileCodes[i] = k;
            String s2 = new String(fontCache.data, readPos, byte1);
            readPos += byte1;
            mapFiles[i] = s2;
            i++;
        }

        mapKey = s1;
        if(curResource == null)
            loadTiles(s1);
        else
        if(curResource.compareTo(s1) != 0)
            loadTiles(s1);
        // Both buffers are one tile wider than the screen, and the first is also one tile taller,
        // so a partly scrolled edge tile fits. For example, a 240-wide screen with 16-wide tiles
        // gives viewCols 15 and a 256-wide buffer. A tileWidth of 0 throws here.
        viewCols = iApp.screenWidth / tileWidth;
        scrollSteps = iApp.screenHeight / tileHeight;
        bufferImage = Image.createImage((viewCols + 1) * tileWidth, (scrollSteps + 1) * tileHeight);
        scrollBuffer = Image.createImage((viewCols + 1) * tileWidth, tileHeight);
        setState(3);
        return true;
    }

    public void releaseTiles()
    {
        tileImages = null;
        System.gc();
    }

    public void loadTiles(String s)
    {
        releaseTiles();
        Image image = fontCache.getImage(s);
        // When the map pack lacks the image, the shared archive is used instead.
        if(image == null)
            image = imageArchive.getImage(s);
        tileImages = splitFrames(image, 0, tileWidth, tileHeight);
    }

    public int findTileIndex(int i)
    {
        // This returns the first named entry with the given code, or -1 if none matches.
        for(int j = 0; j < tileCodes.length; j++)
            if(i == tileCodes[j] && mapFiles[j] != null)
                return j;

        return -1;
    }

    public static boolean isSoftKeyConfirm(int i)
    {
        // 53 is Canvas.KEY_NUM5. The codes -6 and -5 are accepted as well.
        if(i == -6 || i == 53 || i == -5)
            return true;
        else
            return false;
    }

    public static byte gameSpeed;
    final static String itemIds[];
    static int playerStats[];
    static final String[] useLabels;
    static int attackBase[];
    final static String buyOrSellEquip[];
    final static String loadingTexts[];
    static byte state;
    public static int frameDelay;
    Image backdrop;
    Image addUpImage;
    Command exitCommand;
    static ResourcePack fontCache;
    static ResourcePack imageArchive;
    Image badgeGlowB;
    static byte cacheCount;
    static byte cacheSize;
    static String cacheKeys[];
    static Image cacheImages[][];
    static int animFrame;
    public static int menuMode;
    int coins;
    Image tileImages[];
    Image bufferImage;
    Image scrollBuffer;
    static FighterSprite player;
    static Vector units;
    String curResource;
    byte depth;
    int offsetX;
    int offsetY;
    String mapName;
    String mapFiles[];
    int tileCodes[];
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
    boolean fireHeld;
    int frame;
    boolean paused;
    int readPos;
    static Downloader dataHolder;
    String lastUrl;
    String mapKey;
    byte weather;
    String playerName;
    String currentMap;
    int weaponSlot;
    int armorSlot;
    int mapTick;
    boolean recordFound;
    int startX;
    int frameCount;
    int scrollLimitX;
    int scrollLimitY;
    int viewportW;
    int viewportH;
    byte difficulty;
    boolean needReload;
    boolean aiActive;
    static byte loadState;
    int stepCount;
    static Vector itemList;
    static byte dataBuffer[];
    static byte equipIndex[];
    byte itemCount;
    byte equipCount;
    int expNext;
    int gold;
    MenuList mainMenu;
    MenuList dialog;
    MenuList buyItemMenu;
    MenuList bagMenu;
    MenuList confirmMenu2;
    MenuList confirmMenu;
    String currentTown;
    int msgSize;
    int scrollOffset;
    String statusText;
    boolean ready;
    int lastEventIndex;
    private static int hits;
    public static Vector gameData;
    public static String defaultMapKey;
    public boolean firstRun;
    MenuList dialogB;
    public String saveName;
    public String questText;
    public byte saveSlot;
    public byte emoteTimer;
    public byte arrowScroll;
    boolean dialogOpen;
    Image cursorImage;
}
