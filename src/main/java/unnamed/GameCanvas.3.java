package unnamed;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable, CommandListener, ProgressListener, GameEventListener {
    public static byte gameSpeed;
    static final String[] controlHelpTexts;
    static final String[] mainMenuItems;
    static final String[] inventoryTabs;
    static final String[] itemIds;
    static final String[] actionLabels;
    static final String[] equipNames;
    static final String[] attackStatTexts;
    static final int[] bonusPrices;
    static int[] attackPoints;
    static int[] attackBase;
    static final String[] buyOrSellItems;
    static final String[] buyOrSellEquip;
    static byte state;
    Image backdrop;
    int menuIndex;
    static byte soundOn;
    MenuList backPanel;
    MenuList listMenu;
    public static BackgroundMusic soundPlayer;
    Command exitCommand;
    static ResourcePack fontCache;
    Image stateImage;
    Image portraitFrame;
    Image icon1;
    Image headImage;
    Image bloodFrontImage;
    Image bloodBackImage;
    Image moneyImage;
    Image boxImage;
    byte flashCounter;
    byte pulseCounter;
    byte prevScreenState;
    byte itemContext;
    int coins;
    static FighterSprite player;
    String mapName;
    String[] mapFiles;
    int columns;
    int gridRows;
    boolean keyUp;
    boolean busy;
    boolean keyRight;
    boolean dirty;
    boolean busy2;
    boolean fireHeld;
    int frame;
    int currentMapIndex;
    int cursorIndex;
    boolean paused;
    static Image panelImage;
    static Image bottomBar;
    static Image bgImage;
    static Image cursorImage3;
    int delay;
    int idleTimer;
    int weaponSlot;
    int armorSlot;
    byte lastMenuIndex;
    boolean recordFound;
    int frameCount;
    static Vector itemList;
    static byte[] dataBuffer;
    static byte[] equipIndex;
    byte equipCount;
    int menuSelection;
    int sellCount;
    MenuList actionMenu;
    MenuList itemMenu;
    MenuList dialog;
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
    static String[] dialogLines;
    int scrollOffset;
    int msgScroll;
    String statusText;
    boolean needsRedraw;
    int lastEventIndex;
    private static int hits;
    public static int gameMode;
    MenuList dialogB;
    public byte emoteTimer;
    Image cursorImage;
    WeatherEffects[] actors;


    // Key codes: 50/52/53/54/56 are the number keys 2/4/5/6/8, -1..-4 the directions,
    // -5 fire, -6/-7 the left/right soft keys and 42 the '*' key.
    public void keyPressed(int keyCode) {
        if (busy2) {
            return;
        }


        switch (state) {
            case -100:
                if (keyCode == 56 || keyCode == -2)
                    flashCounter++;
                if (keyCode == 50 || keyCode == -1)
                    flashCounter--;
                if (keyCode == 53 || keyCode == -5) {
                    // Only the parity of flashCounter matters, so it may drift negative or wrap as
                    // a byte. Math.abs keeps the even test correct for negative counts. Even turns
                    // sound on and odd turns it off; both paths then start the intro.
                    if ((Math.abs(flashCounter) % 2 == 0)) {
                        soundOn = 1;
                        startIntro();
                    } else {
                        soundOn = 0;
                        startIntro();
                    }
                }
                repaint();
                break;
            case 11:
                switch (keyCode) {
                    case -7:
                        if (actionMenu == null) {
                            // The action menu is built once and reused. Its selection is restored
                            // from lastMenuIndex so reopening it lands on the last tab chosen.
                            actionMenu = new MenuList(null, inventoryTabs, iApp.screenWidth / 2 - 25,
                                    iApp.screenHeight / 2 - 40, 4, 1, 35, (byte) 5);
                        }
                        actionMenu.selection = lastMenuIndex;
                        state = 16;
                        break;
                    case -6:
                        try {
                            // If any image fails to load, the exception is only printed and state
                            // 17 is still entered. The status screen can then see some of these
                            // images still null.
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
                    case 53:
                        // Fire only acts when the player cannot move and gameMode is 5. Unpaused,
                        // it interacts with the unit at currentMapIndex. Paused, it picks the grid
                        // cell under the cursor.
                        if (!canMoveUnit(player) && gameMode == 5) {
                            if (!paused) {
                                // The null test must come first; the short-circuit keeps the later
                                // getUnit(...).hp read from running on a null unit.
                                if (!(getUnit(currentMapIndex) == null || battleMenu != null || getUnit(currentMapIndex).hp <= 0)) {
                                    getUnit(currentMapIndex).turnDirection(player.direction);
                                    loadResource(fontCache, getUnit(currentMapIndex).sfxPath);
                                    setState(3);
                                }
                            } else if (cursorIndex >= 0 && cursorIndex < columns * gridRows) {
                                int mapIndex = findTileIndex(cursorIndex);
                                if (mapIndex > -1) {
                                    loadResource(fontCache, "/" + mapFiles[mapIndex]);
                                    setState(3);
                                }
                            }
                        }
                        break;
                    case -4:
                    case 54:
                        // Direction keys only set flags that stay up until keyReleased clears
                        // them. handleDirectionKeys below reads these flags on every key press.
                        dirty = true;
                        break;
                    case -3:
                    case 52:
                        keyRight = true;
                        break;
                    case -2:
                    case 56:
                        busy = true;
                        break;
                    case -1:
                    case 50:
                        menuSelection = 0;
                        keyUp = true;
                        break;
                    default:
                        break;
                }
                handleDirectionKeys();
                idleTimer = 0;
                break;
            case 12:
                if (isSoftKeyConfirm(keyCode)) {
                    // Each confirm advances the dialog by two lines, or by one once that would
                    // reach the last line. With 5 lines it goes 0 -> 2 -> 3 -> 4, and reaching 4
                    // ends the dialog.
                    if (msgScroll + 2 >= dialogLines.length - 1)
                        msgScroll++;
                    else
                        msgScroll = msgScroll + 2;
                    if (msgScroll >= dialogLines.length - 1) {
                        // setState(3) runs first and state is then forced to 11. This order makes
                        // the map the state that remains.
                        setState(3);
                        state = 11;
                    }
                }
                break;
            case 16:
                // The key must reach the menu before selectedIndex is read, so lastMenuIndex
                // records the selection after this key.
                actionMenu.handleKey(keyCode);
                lastMenuIndex = (byte) actionMenu.selectedIndex();
                if (keyCode == -7) {
                    // Dropping the menu before System.gc() lets its memory be reclaimed. The next
                    // -7 on the map builds it again.
                    actionMenu = null;
                    System.gc();
                    state = 11;
                }
                break;
            case 17:
                if (keyCode == -7) {
                    // Leaving the status screen drops every image loaded for it in state 11.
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
                if (keyCode == 56 || keyCode == -2)
                    pulseCounter++;
                if (keyCode == 50 || keyCode == -1)
                    pulseCounter--;
                // When pulseCounter is even, the left soft key does nothing here. sendSms is only
                // reached on an odd count.
                if (Math.abs(pulseCounter) % 2 == 0) {
                    break;
                }
                if (keyCode == -6) {
                    sendSms();
                }
                break;
            case 18:
                dialog.handleKey(keyCode);
                if (keyCode == -7) {
                    dialog = null;
                    state = 11;
                }
                break;
            case 19:
                if (battleMenu != null && battleMenu.enabled)
                    battleMenu.handleKey(keyCode);
                break;
            case 20:
                bagMenu.handleKey(keyCode);
                if (keyCode == -7) {
                    bagMenu = null;
                    state = 11;
                }
                break;
            case 21:
                buyItemMenu.handleKey(keyCode);
                // The title shows the label of the highlighted entry, so it is refreshed after
                // every key.
                buyItemMenu.title = actionLabels[buyItemMenu.selectedIndex()];
                if (keyCode == -7) {
                    state = 20;
                    bagMenu.makeCurrent();
                }
                if (isSoftKeyConfirm(keyCode)) {
                    // confirmMenu2's title is also the tag that states 23/26 compare against to
                    // know where to return. Each string set here must match one of those
                    // comparisons exactly.
                    confirmMenu2.title = "购买物品";
                    confirmMenu2.reset();
                    confirmMenu2.makeCurrent();

                    state = 23;
                }
                break;
            case 22:
                panelSell.handleKey(keyCode);
                if (keyCode == -7) {
                    state = 20;
                    panelSell = null;
                    bagMenu.makeCurrent();
                }
                // A sale is only confirmed while itemList has entries.
                if (isSoftKeyConfirm(keyCode) && itemList.size() > 0) {
                    confirmMenu2.title = "卖出物品";
                    confirmMenu2.reset();
                    confirmMenu2.makeCurrent();
                    state = 23;
                }
                break;

            case 23:
            case 26:
                confirmMenu2.handleKey(keyCode);
                if (keyCode == -7) {

                    // Cancelling the confirmation returns to the screen named by its title. For
                    // item use, prevScreenState 19 means the battle item list (state 25);
                    // otherwise it is the field list (24).
                    if (confirmMenu2.title.compareTo("购买物品") == 0) {
                        buyItemMenu.makeCurrent();
                        state = 21;
                    } else if (confirmMenu2.title.compareTo("卖出物品") == 0) {
                        panelSell.makeCurrent();
                        state = 22;
                    } else if (confirmMenu2.title.compareTo("使用物品") == 0) {
                        if (prevScreenState == 19) {
                            itemMenu.makeCurrent();
                            state = 25;
                        } else {
                            itemMenu.makeCurrent();
                            state = 24;
                        }
                    }

                    if (confirmMenu2.title.compareTo("购买装备") == 0) {
                        buyEquipMenu.makeCurrent();
                        state = 34;
                    } else if (confirmMenu2.title.compareTo("卖出装备") == 0) {
                        sellEquipMenu.makeCurrent();
                        state = 35;
                    } else if (confirmMenu2.title.compareTo("更换装备") == 0) {
                        changeWeaponMenu.makeCurrent();
                        state = 30;
                    }
                }
                break;
            case 24:
            case 25:
                itemMenu.handleKey(keyCode);
                if (keyCode == -7) {
                    // The item list returns to the battle menu only when it was opened from battle
                    // (prevScreenState 19).
                    if (prevScreenState == 19) {
                        battleMenu.makeCurrent();
                        state = 19;
                    } else {
                        state = 11;
                    }
                }
                if (isSoftKeyConfirm(keyCode) && itemMenu.items.length > 0) {
                    if (itemMenu.selectedIndex() >= 0) {
                        confirmMenu2.title = "使用物品";
                        confirmMenu2.reset();
                        confirmMenu2.makeCurrent();

                        if (prevScreenState == 19)
                            state = 26;
                        else
                            state = 23;
                    }
                }
                break;
            case 28:
                armorMenu.handleKey(keyCode);
                if (keyCode == -7) {
                    state = 11;
                }
                break;
            case 30:
                changeWeaponMenu.handleKey(keyCode);
                if (changeWeaponMenu.selectedIndex() >= 0) {
                    changeWeaponMenu.title = attackStatTexts[equipIndex[changeWeaponMenu.selectedIndex()]];
                }
                if (keyCode == -7) {
                    state = 11;
                } else if (isSoftKeyConfirm(keyCode)) {
                    if (changeWeaponMenu.selectedIndex() >= 0) {
                        int index = changeWeaponMenu.selectedIndex();
                        if (index >= 0) {
                            // Equipment in weaponSlot or armorSlot is in use and cannot be chosen.
                            // The menu stays current with a message instead.
                            if (index != weaponSlot && index != armorSlot) {
                                confirmMenu2.title = "更换装备";
                                confirmMenu2.reset();
                                confirmMenu2.makeCurrent();
                                state = 23;
                            } else {
                                showInfo("此装备正在使用中！", 500, (byte) 0);
                                changeWeaponMenu.makeCurrent();
                            }
                        }
                    }
                }
                break;
            case 32:
                panelSkill.handleKey(keyCode);
                if (keyCode == -7)
                    state = 19;
                else if (isSoftKeyConfirm(keyCode)) {
                    if (panelSkill.selectedIndex() >= 0) {
                        // dataBuffer maps the menu row to a skill index, which is stored in coins.
                        // attackPoints gives that skill's mana cost, and the cast is refused when
                        // player.mp is lower.
                        coins = dataBuffer[panelSkill.selectedIndex()];
                        if (player.mp < attackPoints[coins]) {
                            showInfo("法力不足！", 400, (byte) 1);
                            panelSkill.makeCurrent();
                        } else {
                            battleMenu.makeCurrent();
                            state = 19;
                            loadMagicImages(coins);
                            startEvent(58);
                        }
                    }
                }
                break;
            case 33:
                equipRootMenu.handleKey(keyCode);
                if (keyCode == -7) {
                    state = 11;
                }
                break;
            case 34:
                buyEquipMenu.handleKey(keyCode);
                // The title is set from the selection before -7 can null buyEquipMenu below.
                buyEquipMenu.title = attackStatTexts[buyEquipMenu.selectedIndex()];
                if (keyCode == -7) {
                    state = 33;
                    buyEquipMenu = null;
                    equipRootMenu.makeCurrent();
                }
                if (isSoftKeyConfirm(keyCode)) {
                    confirmMenu2.title = "购买装备";
                    confirmMenu2.reset();
                    confirmMenu2.makeCurrent();
                    state = 23;
                }
                break;
            case 35:
                sellEquipMenu.handleKey(keyCode);
                if (keyCode == -7) {
                    state = 33;
                    sellEquipMenu = null;
                    equipRootMenu.makeCurrent();
                }
                // Selling is only confirmed when at least one piece of equipment is owned.
                if (isSoftKeyConfirm(keyCode) && equipCount > 0) {
                    confirmMenu2.title = "卖出装备";
                    confirmMenu2.reset();
                    confirmMenu2.makeCurrent();
                    state = 23;
                }
                break;
            case 38:
                if (keyCode == -7) {
                    // This state returns to the state value held in gameSpeed and resumes the
                    // music.
                    state = gameSpeed;
                    resumeMusic();
                }
                break;
            case 40:
                confirmMenu.handleKey(keyCode);
                confirmMenu.title = actionLabels[confirmMenu.selectedIndex()];
                if (keyCode == -7) {
                    if (itemContext == 19)
                        state = 19;
                    else
                        state = 11;
                }

                break;
            case 92:
                dialogB.handleKey(keyCode);
                break;
            case 100:
                // Keys are ignored here until delay exceeds 25.
                if (delay > 25)
                    loadMainScreen();
                break;
            case 101: {
                // The labels are copied so changes to the menu's array leave the static
                // mainMenuItems table untouched.
                String[] items = new String[mainMenuItems.length];
                for (int i = 0; i < mainMenuItems.length; i++) {
                    items[i] = mainMenuItems[i];
                }

                listMenu = new MenuList(null, items, iApp.screenWidth / 2 - 30, iApp.screenHeight / 2 - 10, 4, 1,
                        maxTextWidth(mainMenuItems), (byte) 2);
                listMenu.centered = 1;
                toggleSoundLabel();
                state = 104;
                repaint();
                break;
            }
            case 102:
                backPanel.handleKey(keyCode);
                if (isSoftKeyConfirm(keyCode) || keyCode == -7) {
                    listMenu.makeCurrent();
                    state = 104;
                }
                repaint();
                break;
            case 104:
                listMenu.handleKey(keyCode);
                menuIndex = listMenu.selectedIndex();
                switch (keyCode) {
                    case -7:
                        state = 101;
                        break;
                    case -6:
                    case -5:
                    case 53:
                        switch (menuIndex) {
                            case 0:
                                recordFound = false;
                                unloadIntro();
                                repaint();
                                serviceRepaints();
                                break;
                            case 1:
                                RecordStoreHandler record = new RecordStoreHandler();
                                record.open("S1");
                                // recordFound is true only if the "S1" record store holds at least
                                // one record. The store is closed before the intro is unloaded.
                                if (record.count() <= 0)
                                    recordFound = false;
                                else
                                    recordFound = true;
                                record.close();
                                unloadIntro();
                                repaint();
                                serviceRepaints();
                                break;
                            case 2:
                                // This entry toggles the soundOn flag and the music player
                                // together, then refreshes the menu label.
                                if (soundOn == 1) {
                                    soundOn = 0;
                                    soundPlayer.stop();
                                } else {
                                    soundOn = 1;
                                    soundPlayer.play(true);
                                }
                                toggleSoundLabel();
                                break;
                            case 3:
                            case 4:
                                // Entries 3 and 4 map to controlHelpTexts[0] and [1]. The text is
                                // wrapped to the screen width less 60 pixels.
                                String[] helpItems = wrapText(controlHelpTexts[menuIndex - 3],
                                        iApp.screenWidth - 60);
                                System.gc();
                                backPanel = new MenuList(null, helpItems, 20, 5, 11, 1,
                                        iApp.screenWidth, (byte) 4);
                                backPanel.enabled = false;
                                backPanel.visible = false;
                                backPanel.autoScroll = true;
                                state = 102;
                                repaint();
                                serviceRepaints();
                                break;
                            case 5:
                                initLogo();
                                break;
                            default:
                                break;
                        }
                        break;
                    case 42:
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

    public void keyReleased(int keyCode) {
        // Any key release clears every held-key flag, not just the flag of the key that was
        // released.
        dirty = false;
        keyRight = false;
        busy = false;
        keyUp = false;
        fireHeld = false;
    }

    public MenuList buildEquipMenu() {
        String[] weapons = new String[equipCount];
        for (int i = 0; i < equipCount; i++) {
            weapons[i] = equipNames[equipIndex[i]];
        }
        byte count = equipCount;
        // At most 5 rows are shown at once; longer lists scroll.
        if (count > 5) {
            count = 5;
        }
        String title = "没有任何装备";
        if (equipCount > 0) {
            title = attackStatTexts[equipIndex[0]];
        }

        // With nothing owned, a single-row menu is sized to the placeholder text and placed at
        // mid-screen.
        if (equipCount == 0) {
            return new MenuList(title, weapons, (iApp.screenWidth - textWidth("没有任何装备")) / 2, iApp.screenHeight / 2,
                    1, 1, textWidth("没有任何装备"), (byte) 6);
        } else
            return new MenuList(title, weapons, (iApp.screenWidth - 84) / 2, (iApp.screenHeight - 120) / 2, count, 1,
                    maxTextWidth(attackStatTexts), (byte) 6);
    }

    /**
     * Type 1 lists the first sellCount catalogue entries at full price. Any other type lists owned
     * equipment at half price with integer division, so a price of 75 shows as 37.
     */
    public MenuList buildSellMenu(int type) {
        String[] weapons;
        int count;
        int length = equipNames.length;
        if (type == 1) {
            count = this.sellCount;
            weapons = new String[count];
            for (int i = 0; i < count; i++) {
                weapons[i] = (new StringBuffer()).append(this.equipNames[i]).append(" - ").append(this.bonusPrices[i])
                        .append("钱").toString();
            }
        } else {
            count = this.equipCount;
            weapons = new String[count];
            for (int i = 0; i < count; i++) {
                weapons[i] = (new StringBuffer()).append(this.equipNames[this.equipIndex[i]]).append(" - ")
                        .append(this.bonusPrices[this.equipIndex[i]] / 2).append("钱").toString();
            }
        }
        if (count > 5)
            count = 5;

        String title = null;
        if (type == 1) {
            if (equipCount > 0)
                title = attackStatTexts[equipIndex[0]];
            else
                title = "没有可出售装备";
        }

        // Type 2 always uses a fixed title. Types other than 1 and 2 leave the title null.
        if (type == 2)
            title = "卖出装备";
        // The menu's y position is 28 for type 1 and 23 for type 2.
        return new MenuList(title, weapons, 20, 18 + 10 - (type - 1) * 5, count, 1, 115, (byte) 0);
    }

    public MenuList buildItemMenu(int type) {
        String[] weapons = new String[itemList.size()];
        int itemId = 0;
        int[] ids = new int[itemList.size()];

        for (int iii = 0; iii < weapons.length; iii++) {
            itemId = getItemId(iii);
            // The shown name is token 1 of the "-"-separated itemIds entry. ids keeps the item id
            // for each row so hints can be filled in later.
            weapons[iii] = getToken(itemIds[itemId], 1, "-").trim();
            ids[iii] = itemId;
            if (type == 1) {
                // Type 1 is the sell list, so each row carries half the item price, rounded down.
                weapons[iii] = weapons[iii] + " - " + ((getItemPrice(itemId)) / 2) + "钱";
            }
        }
        int count = weapons.length;
        // At most 4 rows are visible; each row is 24 pixels high, so 4 rows take 96 pixels, the
        // same height used for the centred menu below.
        if (count > 4)
            count = 4;
        String title = "没有任何物品";
        // Type 2 keeps the placeholder title even when the list is not empty.
        if (weapons.length > 0 && type != 2)
            title = actionLabels[getItemId(0)];
        if (type == 1) {
            return new MenuList(null, weapons, (iApp.screenWidth - maxTextWidth(weapons)) / 2,
                    (iApp.screenHeight - (count * (24))) / 2, count, 1, maxTextWidth(weapons), (byte) 0);
        } else if (weapons.length == 0) {
            return new MenuList(title, weapons, (iApp.screenWidth - textWidth("没有任何物品")) / 2, iApp.screenHeight / 2,
                    1, 1, textWidth("没有任何物品"), (byte) 3);
        } else {
            MenuList menu = new MenuList(title, weapons, (iApp.screenWidth - maxTextWidth(weapons)) / 2,
                    (iApp.screenHeight - 96) / 2, 4, 1, 86, (byte) 3);
            // hints runs parallel to the rows and gives the label for each item id.
            menu.hints = new String[ids.length];
            for (int ii = 0; ii < ids.length; ii++) {
                menu.hints[ii] = actionLabels[ids[ii]];
            }
            return menu;
        }
    }

    /**
     * The fields are cleared before System.gc() so the images and menus they referenced can be
     * reclaimed.
     */
    public void releaseCaches() {
        panelSkill = null;
        dialogMenu = null;
        battleMenu = null;
        panelImage = null;
        bottomBar = null;
        bgImage = null;
        cursorImage3 = null;
        releaseResources();
        System.gc();
    }

    private void swapEquipment() {

        // The unit is only turned when it is ready. Either way the state returns to the map (11).
        if (getUnit(currentMapIndex).ready) {
            getUnit(currentMapIndex).resetTick();

            if (this.getUnit(this.currentMapIndex).direction == player.direction) {

                this.getUnit(this.currentMapIndex).turnDirection(player.direction);
            } else {
                this.getUnit(this.currentMapIndex).setDirection(player.direction);
            }
        }
        state = 11;
    }



}
