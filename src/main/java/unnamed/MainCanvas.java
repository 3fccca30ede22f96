package unnamed;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class MainCanvas extends Canvas implements Runnable, CommandListener, ProgressListener, GameEventListener
{

    public boolean contains(int n)
    {
        for (int i = 0; i < weather; i++)
            if (n == entryIds[i])
                return true;

        return false;
    }

    /**
     * Stores the cell as (y + 1) * gridRows + x. Example: gridRows 20, x 3, y 2 gives 63. weather
     * is the count of stored entries, and contains() scans only that many.
     */
    public void addEntry(int x, int y)
    {
        entryIds[weather] = (y + 1) * gridRows + x;
        weather++;
    }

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

                    case 3:
                        s = "\u6b63\u5728\u63a5\u6536\u6570\u636e...";
                        break;
                }
                // 0x927c0 is 600000, in the same unit as the 1000 and 2000 durations used below.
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
                            loadPackages();
                            // The downloaded bytes are saved under the stripped URL, and that name
                            // is then listed in the "PAK" store. Both steps happen before
                            // dataHolder.data is dropped.
                            RecordStore rs = RecordStore.openRecordStore(ResourcePack.stripPath(lastUrl), true);
                            rs.addRecord(dataHolder.data, 0, dataHolder.data.length);
                            rs.closeRecordStore();
                            RecordStoreHandler handler = new RecordStoreHandler();
                            handler.open("PAK");
                            handler.addString(ResourcePack.stripPath(lastUrl));
                            handler.close();
                            // Frees the download buffer and caches before switchMap, so the new
                            // map loads with that memory released.
                            dataHolder.data = null;
                            clearCaches();
                            if(fontCache != null)
                                fontCache.release();
                            System.gc();
                            switchMap(lastUrl);
                            showInfo("\u6b63\u5728\u65ad\u5f00\u7f51\u7edc.", 1000, (byte)0);
                            refresh();
                            pendingReturn = false;
                            setState(3);
                        }
                        catch(RecordStoreException ex)
                        {
                            pendingReturn = true;
                            showInfo("\u5b58\u50a8\u5668\u6ee1\uff0c\u4e0b\u8f7d\u5931\u8d25\uff0c\u8bf7\u6e05\u7406\u5b58\u50a8\u5668\u6587\u4ef6\u540e\u91cd\u8bd5\uff01", 1000, (byte)0);
                        }
                    }
                    break;

                    case 1:
                        showInfo(dataHolder.getContent(), 2000, (byte)0);
                        break;
                }
                refresh();
                break;

            case 2:
                if(loadState == 0)
                    showInfo((new StringBuffer()).append("\u4e0b\u8f7d\u8fdb\u5ea6\uff1a").append(dataHolder.getProgress()).append("%").toString(), 1000, (byte)1);
                break;

            // Connection failures (types 3 and 101) share one message and set pendingReturn.
            case 101:
            case 3:
                showInfo("\u8fde\u63a5\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5\uff01", 2000, (byte)0);
                pendingReturn = true;
                break;
        }
    }

    /**
     * id 0 releases the map, images, music and emotes, then shows the main screen. Any other id
     * refills the player from xp and maxXp and gives item 15.
     */
    public void onReturn(int id)
    {
        setBusy();
        if(id == 0)
        {
            currentMap = " ";
            tileImages = null;
            mapFiles = null;
            clearCaches();
            fontCache.data = null;
            bufferImage = null;
            scrollBuffer = null;
            if(soundPlayer != null)
            {
                soundPlayer.stop();
                soundPlayer.close();
                soundPlayer = null;
            }
            unloadEmotes();
            System.gc();
            loadMainScreen();
        } else
        {
            restoreMana(player.xp);
            restoreHealth(player.maxXp);
            addItem(15, true);
        }
    }

    /**
     * Gold is kept in player.moveSpeed. addItem checks and deducts prices from the same field.
     */
    public void grantGold(int amount, boolean notify)
    {
        player.moveSpeed += amount;
        if(notify)
            showDialog((new StringBuffer()).append("\u5f97\u5230\uff1a").append(String.valueOf(amount)).append("\u91d1\u5e01").toString(), 800);
    }

    /**
     * mapTick grows on every call, giving each new unit a distinct id. State 4 is held while the
     * unit is built and added.
     */
    public void addBubble(String type, int direction, int x, int y)
    {
        mapTick++;
        setState(4);
        FighterSprite obj = new FighterSprite(type, mapTick);
        obj.setDirection(direction);
        // x and y are tile coordinates, scaled here to pixels.
        obj.posX = x * tileWidth;
        obj.posY = y * tileHeight;
        // the new unit overlaps the player: try to move it to a free tile
        if(recordFound && (obj.hitTest(scrollLimitX + player.drawOffsetX, scrollLimitY + player.drawOffsetY) || obj.hitTest(scrollLimitX + player.drawOffsetX, (scrollLimitY + player.drawOffsetY) + player.shadowHeight) || obj.hitTest((scrollLimitX + player.drawOffsetX) + player.shadowWidth, (scrollLimitY + player.drawOffsetY) + player.shadowHeight) || obj.hitTest((scrollLimitX + player.drawOffsetX) + player.shadowWidth, scrollLimitY + player.drawOffsetY)))
        {
            obj.posY += tileHeight;
            if(!canMoveUnit(obj))
                obj.posY -= tileHeight * 2;
            else
            if(!canMoveUnit(obj))
                obj.posX += tileWidth;
            else
            if(!canMoveUnit(obj))
                obj.posX -= tileWidth * 2;
        }
        units.addElement(obj);
        setState(3);
    }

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
     * Writes one byte into the map data held in fontCache. Each cell holds two bytes, so x picks 0
     * or 1 within the cell. val selects the row and y the column, and layer is the byte written.
     * Example: dataStart 100, columns 10, val 2, y 3, x 1 gives baseIndex 23, so byte 100 + 46 + 1
     * + 4 = 151 is written.
     */
    public void setMapData(int x, int y, int val, int layer)
    {
        needReload = true;
        int baseIndex = val * columns + y;
        fontCache.data[dataStart + baseIndex * 2 + x + 4] = (byte)layer;
    }

    public void clearTile(int xIndex, int yIndex)
    {
        // Cells are numbered row-major, yIndex * columns + xIndex. An index below 0 leaves
        // mapFiles untouched.
        int index = findTileIndex(yIndex * columns + xIndex);
        if(index >= 0)
            mapFiles[index] = null;
    }

    /**
     * busy2 stays set while the battle UI is built. Image load failures are ignored, leaving any
     * earlier images in place.
     */
    public void enterBattle(String text)
    {
        busy2 = true;
        clearLoad();
        System.gc();
        statusText = text;
        battleMenu = new MenuList(null, battleMenuItems, 67, iApp.screenHeight + 8 + 60, 1, 5, 29, (byte)0);
        dialogMenu = new MenuList(null, attackMenuItems, 70, 114, 2, 1, 35, (byte)0);
        panelSkill = buildAttackMenu(0);
        try
        {
            panelImage = Image.createImage("/UI/hpu.i");
            bottomBar = Image.createImage("/UI/hpd.i");
            bgImage = Image.createImage("/fight/num.f");
            cursorImage3 = Image.createImage("/UI/r.i");
        }
        catch(IOException ex) { }
        battleMenu.makeCurrent();
        resetInfoPos();
        state = 51;
        startEvent(51);
        loadBackground();
        busy2 = false;
    }

    /**
     * Lists the skills in dataBuffer, with names from skillNames and hints from statLabels by the
     * same id. With style 0 and no skills, the menu gets a label.
     */
    public MenuList buildAttackMenu(int style)
    {
        MenuList menu = null;
        String items[] = new String[itemCount];
        for(int i = 0; i < itemCount; i++)
            items[i] = skillNames[dataBuffer[i]];

        switch(itemCount > 4 ? 4 : itemCount)
        {
            default:
                break;
        }
        if(style == 0)
        {
            String label;
            if(itemCount == 0)
            {
                label = "\u6ca1\u6709\u4efb\u4f55\u6b66\u672f";
                new MenuList(label, items, iApp.screenWidth / 2, iApp.screenHeight / 2, 1, 1, textWidth("\u6ca1\u6709\u4efb\u4f55\u6b66\u672f"), (byte)1);
            } else
            {
                label = null;
            }
            menu = new MenuList(label, items, (iApp.screenWidth - maxTextWidth(items)) / 2, (iApp.screenHeight - 96) / 2, 4, 1, 86, (byte)1);
        } else
        {
            menu = new MenuList(null, items, (iApp.screenWidth - maxTextWidth(items)) / 2, (iApp.screenHeight - 96) / 2, 4, 1, 86, (byte)1);
        }
        menu.hints = new String[itemCount];
        for(int i = 0; i < itemCount; i++)
            menu.hints[i] = statLabels[dataBuffer[i]];

        return menu;
    }

    public void removeUnit(int id)
    {
        // currentMapIndex is reset whenever a unit is removed.
        currentMapIndex = -1;
        units.removeElementAt(findUnitIndex(id));
        System.gc();
    }

    /**
     * Menu 1 is buying or selling items (state 20), menu 2 equipment (state 33), and menu 3 reuses
     * confirmMenu.
     */
    public void openMenu(int menuIndex, int param)
    {
        if(menuIndex == 1)
        {
            menuMode = 1;
            bagMenu = new MenuList(null, buyOrSellItems, (iApp.screenWidth - 72) / 2, (iApp.screenHeight - 48) / 2, 2, 1, maxTextWidth(buyOrSellItems), (byte)0);
            state = 20;
        } else
        if(menuIndex == 2)
        {
            menuMode = 2;
            // Counts outside 1..equipNames.length fall back to the full list.
            if(param > 0 && param <= equipNames.length)
                sellCount = param;
            else
                sellCount = equipNames.length;
            equipRootMenu = new MenuList(null, buyOrSellEquip, (iApp.screenWidth - 72) / 2, (iApp.screenHeight - 48) / 2, 2, 1, maxTextWidth(buyOrSellEquip), (byte)0);
            state = 33;
        } else
        if(menuIndex == 3)
        {
            menuMode = 3;
            confirmMenu.reset();
            confirmMenu.title = actionLabels[confirmMenu.selectedIndex()];
            confirmMenu.makeCurrent();
            // Saves the current state before it may switch to 40, which happens only when param is
            // 1.
            itemContext = state;
            if(param == 1)
                state = 40;
        }
    }

    public int itemIdAt(int index)
    {
        return parseInt((String)itemList.elementAt(index));
    }

    public int getPrice(int itemId)
    {
        return playerStats[itemId];
    }

    /**
     * Duplicate ids are ignored. After insertion dataBuffer is exchange-sorted ascending, so menus
     * list skills in id order. Example: [2, 5] plus 3 gives [2, 3, 5].
     */
    public void addSkill(byte skillId, boolean notify)
    {
        if(itemCount > 0)
        {
            for(int i = 0; i < itemCount; i++)
                if(dataBuffer[i] == skillId)
                    return;

        }
        dataBuffer[itemCount] = skillId;
        itemCount++;
        byte swap = 0;
        for(int i = 0; i < itemCount; i++)
        {
            for(int j = i + 1; j < itemCount; j++)
                if(dataBuffer[i] > dataBuffer[j])
                {
                    swap = dataBuffer[i];
                    dataBuffer[i] = dataBuffer[j];
                    dataBuffer[j] = swap;
                }

        }

        buildStats();
        if(notify)
            showDialog((new StringBuffer()).append("\u638c\u63e1\uff1a").append(skillNames[skillId]).toString(), 1000);
    }

    /**
     * Unlike addSkill, this has no duplicate check, so the same equipment id can be stored twice.
     */
    public void addEquip(byte equipId, boolean notify)
    {
        equipIndex[equipCount] = equipId;
        equipCount++;
        if(notify)
            showDialog((new StringBuffer()).append("\u5f97\u5230\u88c5\u5907\uff1a\n  ").append(equipNames[equipId]).toString(), 1000);
    }

    public void addItem(int itemId, boolean notify)
    {
        int price = getPrice(itemId);
        // The bag holds at most 30 items. Price is checked and charged only while state is 21. In
        // any other state the item is added for free.
        if(itemList.size() >= 30)
            showDialog("\u7269\u54c1\u7bb1\u5df2\u6ee1\uff01", 500);
        else
        if(player.moveSpeed - price < 0 && state == 21)
            showInfo("\u91d1\u94b1\u4e0d\u8db3\uff01", 500, (byte)0);
        else
        {
            itemList.addElement(String.valueOf(itemId));
            if(state == 21)
                player.moveSpeed -= price;
        }
        if(notify)
            showDialog((new StringBuffer()).append("\u5f97\u5230\uff1a").append(equipNames2[itemId]).toString(), 800);
        buyItemMenu.makeCurrent();
    }

    public void setDialog(String text)
    {
        blank = text;
        delay = 0;
        state = 13;
        menuOpen = false;
    }

    public void endDialog()
    {
        // recordFound means a saved position exists. It is copied back to the view offsets and the
        // player, then cleared.
        if(recordFound)
        {
            recordFound = false;
            offsetX = startX;
            offsetY = frameCount;
            player.posX = scrollLimitX;
            player.posY = scrollLimitY;
            player.viewportH = viewportW;
            player.shiftX = viewportH;
            player.direction = difficulty;
        }
        cursorImage = null;
        infoPending = false;
        state = 11;
        menuOpen = true;
    }

    /**
     * Every predefined variable starts at 0. Scripts add others through the '7' command.
     */
    public void initGameData()
    {
        gameData = new Vector();
        loadQueue = new Vector();
        String name[] = {
            "gs","s","h","sp","way","kz","by", "bc","pn","b0","b1","b2","b3","b4","b5","b6","b7","b8","b9", 
            "m0","m1","m2","m3","m4","m5","m6","m7","m8","m9", "by1","by2","by3","lv","mo","answer",
            "s0","s1","s2","s3","s4","s5","s6","s7","s8","s9", "h0","h1","h2","h3","h4","h5","h6","h7","h8",
            "h9", "sp0","sp1","sp2","sp3","sp4","sp5","sp6","sp7","sp8","sp9", "by4","by5","by6","by7",
            "by8","by9", "a0","a1","a2","a3","a4","a5","a6","a7","a8","a9", "by0",
            "c0","c1","c2","c3","c4","c5","c6","c7","c8","c9","c"
        };
        for(int i = 0; i < name.length; i++)
        {
            NamedValue data = new NamedValue();
            data.name = name[i];
            data.value = 0;
            gameData.addElement(data);
        }

    }

    private void addLine(String line)
    {
        loadQueue.addElement(line);
    }

    private void clearLoad()
    {
        setState(5);
        loadQueue.removeAllElements();
        System.gc();
    }

    /**
     * Falls back to imageArchive when the key is absent from the given pack. It returns false for
     * a null or blank key and leaves gameMode at 4. Otherwise loadQueue is refilled and hits
     * restarts at 0.
     */
    private boolean loadText(ResourcePack reader, String key)
    {
        if(reader.indexOf(key) < 0)
            reader = imageArchive;
        gameMode = 4;
        System.gc();
        if(key == null)
            return false;
        if(key.trim().length() <= 0)
            return false;
        defaultMapKey = key;
        String totalText = (new StringBuffer()).append(reader.getString(key)).append('\r').toString();
        int startPos = 0;
        int cutPos = 0;
        hits = 0;
        loadQueue.removeAllElements();
        // Every substring starts at the previous '\r', because cutPos is set to i rather than i +
        // 1. trim() strips that '\r' along with any '\n', and blank lines are dropped. The '\r'
        // appended above makes sure the last line is flushed too.
        for(int i = 0; i < totalText.length(); i++)
            if(totalText.charAt(i) == '\r')
            {
                String line = new String(totalText.substring(cutPos, i).trim());
                cutPos = i;
                if(line.trim().length() > 0)
                    loadQueue.addElement(line);
            }

        System.gc();
        gameMode = 3;
        return true;
    }

    public final int firstChar(String s)
    {
        return s.charAt(0);
    }

    // Runs one script line; the first character selects the command, lines ending in ':' are labels.
    public final boolean runCommand(String s)
    {
        if(s.charAt(s.length() - 1) == ':')
            return true;
        switch(firstChar(s))
        {
            default:
                break;

            case 48: // '0'
                walkToTile(getInt(s, 1), getInt(s, 2));
                break;

            case 49: // '1'
                showMessage(getField(s, 1), getField(s, 2), getInt(s, 3));
                break;

            case 50: // '2'
                onReturn(getInt(s, 1));
                break;

            case 51: // '3'
                loadMap(getField(s, 1), getField(s, 2));
                break;

            case 52: // '4'
            {
                int time = getInt(s, 2);
                needsRedraw = getBoolean(s, 3);
                if(time <= 0)
                    time = 1000;
                showDialog(getField(s, 1), time);
                break;
            }

            case 53: // '5'
                grantGold(getInt(s, 1), getBoolean(s, 2));
                break;

            case 54: // '6'
                playerName = lastUrl;
                gameMode = 5;
                loadText(fontCache, getField(s, 1));
                hits = -1;
                break;

            // Declares a variable only if no entry of that name exists, so an existing value is
            // kept.
            case 55: // '7'
            {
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

            case 56: // '8'
            {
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
                    // A missing, blank or unknown sign assigns the value outright. '/' is integer
                    // division: 10 with "/" and 3 gives 3.
                    switch((byte)sign.charAt(0))
                    {
                        default:
                            data.value = value;
                            break;

                        case 43: // '+'
                            data.value += value;
                            break;

                        case 45: // '-'
                            data.value -= value;
                            break;

                        case 42: // '*'
                            data.value *= value;
                            break;

                        case 47: // '/'
                            data.value /= value;
                            break;
                    }
                }
                break;
            }

            case 57: // '9'
                if(evalCondition(getField(s, 1)))
                {
                    seekLabel(getField(s, 2));
                    break;
                }
                if(getField(s, 2).length() > 0)
                    break;
                // no jump target: skip ahead to the next "a" line
                for(int i = hits; i < loadQueue.size() && ((String)loadQueue.elementAt(i)).compareTo("a") != 0; i++)
                    hits++;

                break;

            case 58: // ':'
                seekLabel(getField(s, 1));
                break;

            case 59: // ';'
                // Ends the script by moving hits past the last queued line.
                gameMode = 5;
                hits = loadQueue.size();
                break;

            case 60: // '<'
            {
                String key = (new StringBuffer()).append("/").append(getField(s, 1)).append(".r").toString();
                int dir = parseDirection(getField(s, 2).toLowerCase());
                int x = getInt(s, 3);
                int y = getInt(s, 4);
                int scope_x = 0;
                int scope_y = 0;
                scope_x = getInt(s, 5);
                scope_y = getInt(s, 6);
                // nextInt() may be negative, so each offset lies in -(scope - 1)..(scope - 1).
                // Example: scope 3 gives -2..2 around the given tile. A scope of 0 or less on
                // either axis places the unit exactly.
                if(scope_x > 0 && scope_y > 0)
                    addBubble(key, dir, x + random.nextInt() % scope_x, y + random.nextInt() % scope_y);
                else
                    addBubble(key, dir, x, y);
                break;
            }

            case 61: // '='
                shake(getInt(s, 1), getInt(s, 2), getInt(s, 3));
                break;

            case 62: // '>'
                player.setDirection(parseDirection(getField(s, 1).toLowerCase()));
                break;

            case 63: // '?'
                setMapData(getInt(s, 1), getInt(s, 2), getInt(s, 3), getInt(s, 4));
                break;

            case 64: // '@'
                removeUnit(getInt(s, 1));
                break;

            case 65: // 'A'
                getUnit(getInt(s, 1)).direction = (byte)parseDirection(getField(s, 2).toLowerCase());
                break;

            case 66: // 'B'
                selectedUnit = getInt(s, 1);
                setTarget(parseDirection(getField(s, 2).toLowerCase()), getInt(s, 3));
                break;

            case 67: // 'C'
                getUnit(getInt(s, 1)).ready = getBoolean(s, 2);
                break;

            case 68: // 'D'
                enterBattle(getField(s, 1));
                break;

            case 69: // 'E'
                respawn();
                break;

            case 70: // 'F'
            {
                selectedUnit = 0;
                // Makes unit 0 face away from the named direction.
                int way = opposite(parseDirection(getField(s, 1).toLowerCase()));
                int h_num = getInt(s, 2);
                setTarget(way, h_num);
                break;
            }

            case 71: // 'G'
                openMenu(getInt(s, 1), getInt(s, 2));
                break;

            case 72: // 'H'
                setDialog(getField(s, 1));
                break;

            case 73: // 'I'
                endDialog();
                break;

            case 74: // 'J'
            {
                String name = getField(s, 1);
                // Field 2 gives the item count, and items are read from field 3 onward.
                String items[] = new String[getInt(s, 2)];
                for(int i = 0; i < items.length; i++)
                    items[i] = getField(s, i + 3);

                showMenu(name, items);
                break;
            }

            case 75: // 'K'
                getUnit(getInt(s, 1)).text = getField(s, 2);
                break;

            case 76: // 'L'
                getUnit(getInt(s, 1)).sfxPath = getField(s, 2).trim();
                break;

            case 77: // 'M'
                switchMap(getField(s, 1));
                break;

            case 78: // 'N'
                addSkill((byte)getInt(s, 1), getBoolean(s, 2));
                break;

            case 79: // 'O'
                addEquip((byte)getInt(s, 1), getBoolean(s, 2));
                break;

            case 80: // 'P'
                addItem(getInt(s, 1), getBoolean(s, 2));
                break;

            case 81: // 'Q'
                showInfo(getField(s, 1), getInt(s, 2), (byte)getInt(s, 3));
                break;

            case 82: // 'R'
                addEntry(getInt(s, 1), getInt(s, 2));
                break;

            case 83: // 'S'
                clearTile(getInt(s, 1), getInt(s, 2));
                break;

            case 84: // 'T'
                busy2 = true;
                gameMode = 4;
                // True raises fadeIn, false raises fadeOut. Neither flag is cleared here.
                if(getBoolean(s, 1))
                    fadeIn = true;
                else
                    fadeOut = true;
                fadeDone = true;
                break;

            case 85: // 'U'
                saveGame();
                break;

            case 86: // 'V'
                restoreMana(player.xp);
                restoreHealth(player.maxXp);
                break;

            // A time of 0 or less becomes 1000, as in command '4'.
            case 87: // 'W'
            {
                int time = getInt(s, 1);
                if(time <= 0)
                    time = 1000;
                showDialog("", time);
                break;
            }

            case 88: // 'X'
                questText = getField(s, 1);
                break;

            case 89: // 'Y'
                busy2 = true;
                gameMode = 4;
                emoteTarget = (byte)getInt(s, 1);
                emoteType = (byte)getInt(s, 2);
                emoteShowing = true;
                emoteTimer = 0;
                emoteRepeat = 0;
                animFrame = 0;
                break;

            case 90: // 'Z'
                backgroundName = getField(s, 1);
                break;

            case 91: // '['
            {
                String aim = getField(s, 1);
                if(indexOfEntry(aim) == -1)
                    break;
                NamedValue data = (NamedValue)gameData.elementAt(indexOfEntry(aim));
                // Abs of the remainder gives 0..n-1. Example: n 6 gives 0..5.
                data.value = Math.abs(random.nextInt() % getInt(s, 2));
                break;
            }

            case 92: // '\\'
                addArrow(getField(s, 1), getInt(s, 2), getInt(s, 3));
                break;

            case 93: // ']'
                levelUp();
                break;

            case 94: // '^'
                player.attack += getInt(s, 1);
                break;

            case 95: // '_'
                pendingAction = (byte)getInt(s, 1);
                updateState();
                break;

            case 96: // '`'
                pictureName = getField(s, 1);
                dialogOpen2 = getBoolean(s, 2);
                break;

            // Raising maxXp also refills mp to the new maxXp. Command 'i' does the same for xp and
            // hp.
            case 98: // 'b'
                player.maxXp += getInt(s, 1);
                player.mp = player.maxXp;
                break;

            case 99: // 'c'
                getUnit(getInt(s, 1)).stepSize = getInt(s, 2);
                break;

            case 100: // 'd'
                spritesVisible = getBoolean(s, 1);
                break;

            case 101: // 'e'
                paused2 = getBoolean(s, 1);
                break;

            case 102: // 'f'
                overlayVisible = getBoolean(s, 1);
                break;

            case 103: // 'g'
                hudVisible = getBoolean(s, 1);
                break;

            case 104: // 'h'
                player.defense += getInt(s, 1);
                break;

            case 105: // 'i'
                player.xp += getInt(s, 1);
                player.hp = player.xp;
                break;
        }
        return true;
    }

    /**
     * "d" and any unrecognised text both give 1. l is 2, r is 4 and u is 3.
     */
    public int parseDirection(String s)
    {
        int hitspan = 1;
        if(s.compareTo("l") == 0)
            hitspan = 2;
        else
        if(s.compareTo("r") == 0)
            hitspan = 4;
        else
        if(s.compareTo("d") == 0)
            hitspan = 1;
        else
        if(s.compareTo("u") == 0)
            hitspan = 3;
        return hitspan;
    }

    /**
     * Pairs 1 with 3 and 2 with 4. Any other value gives 1.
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
     * Finds the operator by trying "<", "=", ">", "!" in that order, not by position in the
     * string. So "!" alone is the not-equal sign: "n!3" tests n != 3. A string with no operator
     * yields false. The text left of the operator is looked up by name, and the text right of it
     * is parsed as an integer.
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
        x = getIdByName(s.substring(0, opPos));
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
     * Label match is case-insensitive and stops at the first hit. If no label matches, hits keeps
     * its value.
     */
    public final void seekLabel(String s)
    {
        for(int i = 0; i < loadQueue.size(); i++)
        {
            String line = (new StringBuffer()).append(((String)loadQueue.elementAt(i)).toLowerCase()).toString();
            s = s.toLowerCase();
            if(line.compareTo((new StringBuffer()).append(s).append(":").toString()) == 0)
            {
                hits = i;
                break;
            }
        }

    }

    /**
     * Names compare case-insensitively, and the first match wins.
     */
    public final int indexOfEntry(String s)
    {
        for(int i = 0; i < gameData.size(); i++)
            if(((NamedValue)gameData.elementAt(i)).name.toLowerCase().compareTo(s.toLowerCase()) == 0)
                return i;

        return -1;
    }

    public static byte modeFlag;
    static final String battleMenuItems[];
    static final String attackMenuItems[];
    static int playerStats[];
    static final String equipNames2[];
    static final String actionLabels[];
    static final String equipNames[];
    static final String skillNames[];
    static int valueTable[];
    static String statLabels[];
    static final String buyOrSellItems[];
    static final String buyOrSellEquip[];
    static byte state;
    Image backdrop;
    Image addUpImage;
    public static BackgroundMusic soundPlayer;
    Command exitCommand;
    static ResourcePack fontCache;
    static ResourcePack imageArchive;
    Image badgeGlowB;
    static String cacheKeys[];
    public static int menuMode;
    byte itemContext;
    int coins;
    Image tileImages[];
    Image bufferImage;
    Image scrollBuffer;
    static FighterSprite player;
    static Vector units;
    byte depth;
    int offsetX;
    int offsetY;
    String mapName;
    String mapFiles[];
    int dataStart;
    int columns;
    int gridRows;
    int tileWidth;
    int tileHeight;
    boolean busy2;
    int frame;
    int currentMapIndex;
    static Image panelImage;
    static Image bottomBar;
    static Image bgImage;
    static Image cursorImage3;
    int delay;
    static Downloader dataHolder;
    String lastUrl;
    boolean pendingReturn;
    byte weather;
    int entryIds[];
    String playerName;
    String currentMap;
    int mapTick;
    boolean recordFound;
    int startX;
    int frameCount;
    int scrollLimitX;
    int scrollLimitY;
    int viewportW;
    int viewportH;
    byte difficulty;
    public static Random random;
    boolean needReload;
    boolean aiActive;
    static byte loadState;
    int stepCount;
    /**
     * Item ids stored as strings, read back through itemIdAt, at most 30.
     */
    static Vector itemList;
    /**
     * Skill ids, the first itemCount of them, kept sorted ascending by addSkill.
     */
    static byte dataBuffer[];
    static byte equipIndex[];
    byte itemCount;
    byte equipCount;
    int sellCount;
    MenuList dialog;
    MenuList battleMenu;
    MenuList dialogMenu;
    MenuList buyItemMenu;
    MenuList bagMenu;
    MenuList equipRootMenu;
    MenuList panelSkill;
    MenuList confirmMenu;
    String currentTown;
    int scrollOffset;
    boolean infoPending;
    String statusText;
    boolean needsRedraw;
    int selectedUnit;
    int shakeOffsetX;
    int shakeOffsetY;
    int shakeAmount;
    boolean menuOpen;
    String blank;
    /**
     * Index into loadQueue of the current script line. seekLabel and the '9' and ';' commands move
     * it.
     */
    private static int hits;
    private static Vector loadQueue;
    public static Vector gameData;
    public static int gameMode;
    public static String defaultMapKey;
    MenuList dialogB;
    public String questText;
    public boolean fadeDone;
    public boolean fadeIn;
    public boolean fadeOut;
    public Image bannerFrames[];
    public boolean emoteShowing;
    public byte emoteType;
    public byte emoteTarget;
    public byte animFrame;
    public byte emoteRepeat;
    public byte emoteTimer;
    public byte arrowScroll;
    public String backgroundName;
    boolean dialogOpen;
    public byte pendingAction;
    public String pictureName;
    public boolean dialogOpen2;
    Image cursorImage;
    WeatherEffects actors[];
    private boolean spritesVisible;
    private boolean paused2;
    private boolean overlayVisible;
    private boolean hudVisible;

}
