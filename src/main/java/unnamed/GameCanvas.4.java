package unnamed;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;

public class GameCanvas
    extends Canvas implements Runnable, CommandListener, ProgressListener, GameEventListener {
  public static byte gameSpeed;
  static final String mainMenuLabels[];
  static final String itemIds[];
  static int[] playerStats;
  static final String[] herbNames;
  static final String actionLabels[];
  private static int hitIndex;
  static final String attackStatTexts[];
  static final int[] attackBonus;
  static final int[] armorDefenses;
  static final int[] bonusPrices;
  static int[] attackPoints;
  static int[] attackBase;
  static final String[] buyOrSellEquip;
  static byte state;
  Image backdrop;
  Image addUpImage;
  static byte soundOn;
  MenuList listMenu;
  public static BackgroundMusic soundPlayer; // 音频播放工具类
  Command exitCommand;
  static ResourcePack fontCache;
  static ResourcePack imageArchive;
  Image badgeGlowB;
  static String cacheKeys[];
  static int animFrame;
  public static int menuMode;
  byte prevScreenState;
  byte itemContext; //使用物品状态来源（地图处 or 战斗处）
  static int eventId;
  boolean healing;
  boolean attacking;

  boolean heroDodging;
  boolean enemyHit; //敌人命中
  boolean fleeing;
  boolean battleActive;
  int playerAttack; //角色攻击力
  int playerDefense;
  int enemyAttack;
  int enemyDefense;
  int damageToPlayer;
  int damageToEnemy;
  int coins;
  static FighterSprite player;
  byte depth;
  int offsetX;
  int offsetY;
  String mapName;
  int tileWidth;
  int tileHeight;
  boolean keyUp;
  boolean busy;
  boolean keyRight;
  boolean dirty;
  boolean busy2;
  boolean fireHeld;
  int frame;
  boolean autoPlay;
  int currentMapIndex;
  static Image cursorImage2;
  static Image[] frameImages;
  int idleTimer;
  int weaponSlot;
  int armorSlot;
  int frameCount;
  public static Random random; //随机数
  boolean aiActive;
  byte battleStage; //战斗阶段
  static Vector itemList;
  static byte[] equipIndex; //装备索引
  byte equipCount;
  MenuList actionMenu; //行动菜单
  MenuList itemMenu; //背包物品栏
  MenuList dialog;
  MenuList battleMenu;
  MenuList buyItemMenu; //购买物品
  MenuList panelSell;
  MenuList bagMenu; //物品栏
  MenuList equipRootMenu; //单击装备的菜单
  MenuList confirmMenu2;
  MenuList armorMenu;
  MenuList changeWeaponMenu; //更换武器
  MenuList panelSkill;
  MenuList buyEquipMenu; //购买装备菜单
  MenuList sellEquipMenu; //卖出装备
  MenuList confirmMenu;
  String currentTown;
  int scrollOffset;
  String statusText;
  int lastEventIndex;
  int shakeOffsetX;
  int shakeOffsetY;
  int shakeAmount;
  private static int hits;
  private static Vector loadQueue;
  public static Vector gameData;
  public static int gameMode;
  MenuList dialogA;
  MenuList dialogB;
  public String saveName;
  public String options[]; //选项
  public byte musicMode;
  public byte volume;
  boolean dialogOpen;
  Image cursorImage;
  private boolean paused2;

  public void onEvent(Object source, int i, int j) {

    if ( (MenuList) source == confirmMenu) {
      switch (confirmMenu.selectedIndex()) {

        case 0: // '\0'
          // A purchase goes through only when player.moveSpeed covers the price; addCoins then
          // gets the negated price. The selection index is also the item id. Ids 0-5 and 6-11
          // share the prices 50 to 550, and ids 12-15 cost 1000 to 2500.
          if (player.moveSpeed >= 50) {
            addCoins( -50, false);
            addItem(0, true);
          }
          else {
            showDialog("金钱不足", 1000);
          }
          break;

        case 1: // '\001'
          if (player.moveSpeed >= 100) {
            addCoins( -100, false);
            addItem(1, true);
          }
          else {
            showDialog("金钱不足", 1000);
          }
          break;

        case 2: // '\002'
          if (player.moveSpeed >= 250) {
            addCoins( -250, false);
            addItem(2, true);
          } else {
            showDialog("金钱不足", 1000);
          }
          break;

        case 3: // '\003'
          if (player.moveSpeed >= 350) {
            addCoins( -350, false);
            addItem(3, true);
          }
          else {
            showDialog("金钱不足", 1000);
          }
          break;

        case 4: // '\004'
          if (player.moveSpeed >= 450) {
            addCoins( -450, false);
            addItem(4, true);
          } else {
            showDialog("金钱不足", 1000);
          }
          break;

        case 5: // '\005'
          if (player.moveSpeed >= 550) {
            addCoins( -550, false);
            addItem(5, true);
          } else {
            showDialog("金钱不足", 1000);
          }
          break;

        case 6: // '\006'
          if (player.moveSpeed >= 50) {
            addCoins( -50, false);
            addItem(6, true);
          }
          else {
            showDialog("金钱不足", 1000);
          }
          break;

        case 7: // '\007'
          if (player.moveSpeed >= 100) {
            addCoins( -100, false);
            addItem(7, true);
          }
          else {
            showDialog("金钱不足", 1000);
          }
          break;

        case 8: // '\b'
          if (player.moveSpeed >= 250) {
            addCoins( -250, false);
            addItem(8, true);
          } else {
            showDialog("金钱不足", 1000);
          }
          break;

        case 9: // '\t'
          if (player.moveSpeed >= 350) {
            addCoins( -350, false);
            addItem(9, true);
          }
          else {
            showDialog("金钱不足", 1000);
          }
          break;

        case 10: // '\n'
          if (player.moveSpeed >= 450) {
            addCoins( -450, false);
            addItem(10, true);
          } else {
            showDialog("金钱不足", 1000);
          }
          break;

        case 11: // '\013'
          if (player.moveSpeed >= 550) {
            addCoins( -550, false);
            addItem(11, true);
          } else {
            showDialog("金钱不足", 1000);
          }
          break;

        case 12: // '\f'
          if (player.moveSpeed >= 1000) {
            addCoins( -1000, false);
            addItem(12, true);
          }
          else {
            showDialog("金钱不足", 1000);
          }
          break;

        case 13: // '\r'
          if (player.moveSpeed >= 1500) {
            addCoins( -1500, false);
            addItem(13, true);
          } else {
            showDialog("金钱不足", 1000);
          }
          break;

        case 14: // '\016'
          if (player.moveSpeed >= 2000) {
            addCoins( -2000, false);
            addItem(14, true);
          } else {
            showDialog("金钱不足", 1000);
          }
          break;

        case 15: // '\017'
          if (player.moveSpeed >= 2500) {
            addCoins( -2500, false);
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
    if ( (MenuList) source == actionMenu) {
      switch (j) {

        case 0: // '\0'
          itemMenu = buildItemMenu(0);
          itemMenu.makeCurrent();
          prevScreenState = 24;
          state = 24;
          break;

        case 1: // '\001'
          changeWeaponMenu = buildEquipMenu();
          changeWeaponMenu.reset();
          changeWeaponMenu.makeCurrent();
          state = 30;
          break;

        case 2: // '\002'
          armorMenu = buildArmorMenu(0);
          armorMenu.reset();
          armorMenu.makeCurrent();
          state = 28;
          break;

        case 3: // '\003'
          String as[] = new String[mainMenuLabels.length];
          for (int x = 0; x < mainMenuLabels.length; x++) {
            as[x] = mainMenuLabels[x];
          }

          dialog = new MenuList(null, as, 52, 52, 4, 1, 86, (byte) 0);
          dialog.centered = 1;
          dialog.cellWidth = 100;
          toggleSoundLabel();
          dialog.centerX();
          dialog.centerY();
          state = 18;
          break;

        default:
          break;
      }
    }
    else if ( (MenuList) source == dialogB) {
      ( (NamedValue) gameData.elementAt(34)).value = j;
      dialogA = null;
      dialogB = null;
      saveName = null;
      options = null;
      System.gc();
      state = prevScreenState;
      setState(3);
    }
    else if ( (MenuList) source == dialog) {
      switch (j) {

        case 0: // '\0'
          saveGame();
          break;

        case 1: // '\001'
          showScreen(0);
          break;

        case 2: // '\002'
          if (soundOn == 1) {
            soundOn = 0;
            soundPlayer.stop();

          }
          else {
            soundOn = 1;
            soundPlayer.play(true);
          }
          toggleSoundLabel();
          break;

        case 3: // '\003'
          loadGame();
          break;

        case 4: // '\004'
          iApp.exit();
          break;

        default:
          break;
      }
    }
    else if ( (MenuList) source == battleMenu) {
      switch (j) {

        case 0: // '\0'
          computeBattleStats(0);
          startEvent(52);
          battleMenu.makeCurrent();
          state = 19;
          break;

        case 1: // '\001'
          panelSkill.makeCurrent();
          state = 32;
          break;

        case 2: // '\002'
          computeBattleStats(1);
          // The item menu is rebuilt only when coming from the battle screen. prevScreenState 19
          // makes a used item return to the battle menu.
          if (state == 19) {
            itemMenu = buildItemMenu(0);
          }
          itemMenu.makeCurrent();
          prevScreenState = 19;
          state = 25;
          break;

        case 3: // '\003'
          // Escape needs a 50% roll and a unit that allows it; a failed attempt gives the enemy a
          // free turn through event 54.
          if (random.nextInt() % 2 == 0 && getUnit(currentMapIndex).canEscape) {
            releaseCaches();
            swapEquipment();
          }
          else {
            showInfo("撤退失败！", 300, (byte) 0);
            computeBattleStats(0);
            startEvent(54);
          }
          break;

        case 4: // '\004'
          applyDeal(3, 1);
          break;

        default:
          break;
      }
    }
    else if ( (MenuList) source == bagMenu) {
      switch (j) {

        case 0: // '\0'
          if (menuMode == 1) {
            buyItemMenu.reset();
            buyItemMenu.title = actionLabels[0];
            buyItemMenu.makeCurrent();
            state = 21;
          }
          else if (menuMode == 3) {
            confirmMenu.reset();
            confirmMenu.title = actionLabels[0];
            confirmMenu.makeCurrent();
            if (itemContext == 19) {
              state = 40;
            }
          }
          break;

        case 1: // '\001'
          panelSell = buildItemMenu(1);
          panelSell.setListener(this);
          panelSell.title = "卖出物品";
          panelSell.makeCurrent();
          state = 22;
          break;

        default:
          break;
      }
    }
    else if ( (MenuList) source == equipRootMenu) {
      switch (j) {

        case 0: // '\0'
          buyEquipMenu = buildSellMenu(1);
          buyEquipMenu.title = attackStatTexts[0];
          buyEquipMenu.makeCurrent();
          state = 34;
          break;

        case 1: // '\001'
          sellEquipMenu = buildSellMenu(2);
          sellEquipMenu.setListener(this);
          sellEquipMenu.title = "卖出装备";
          sellEquipMenu.makeCurrent();
          state = 35;
          break;

        default:
          break;
      }
    }
    else if ( (MenuList) source == confirmMenu2) {
      if (confirmMenu2.title.compareTo("购买物品") == 0) {
        buyItemMenu.makeCurrent();
        state = 21;
        if (j == 0) {
          addItem(buyItemMenu.selectedIndex(), false);
        }
      }
      else if (confirmMenu2.title.compareTo("购买装备") == 0) {
        if (j == 0) {
          int k1 = buyEquipMenu.selectedIndex();
          // The equipment price comes from bonusPrices at the selected menu index, which is also
          // the id passed to grantEquip.
          if (player.moveSpeed < bonusPrices[k1]) {
            showInfo("金钱不足！", 500, (byte) 0);
          } else {
            player.moveSpeed -= bonusPrices[k1];
            grantEquip( (byte) k1, false);
          }
        }
        buyEquipMenu.makeCurrent();
        state = 34;
      }
      else if (confirmMenu2.title.compareTo("卖出装备") == 0) {
        if (j == 0) {
          // Reads the equipment id before the shift below overwrites this slot; the sale refund is
          // half of that id's price, e.g. price 300 gives 150.
          byte byte0 = equipIndex[sellEquipMenu.selectedIndex()];
          int l1 = sellEquipMenu.selectedIndex();
          // Equipment in the weapon or armor slot cannot be sold; nothing changes and the sell
          // menu comes back.
          if (l1 == weaponSlot || l1 == armorSlot) {
            showInfo("此装备正在使用中！", 500, (byte) 0);
          }
          else {
            player.moveSpeed += bonusPrices[byte0] / 2;
            // Shifts later entries left by one to close the gap. The last array slot keeps its old
            // value, so equipCount, not equipIndex.length, gives how many entries are real.
            for (int j2 = l1; j2 < equipIndex.length - 1; j2++) {
              equipIndex[j2] = equipIndex[j2 + 1];
            }
            equipCount--;
            // weaponSlot and armorSlot are positions in equipIndex, so any slot after the removed
            // one moves down by one to keep pointing at the same equipment.
            if (weaponSlot > l1) {
              weaponSlot--;
            }
            if (armorSlot > l1) {
              armorSlot--;
            }
            sellEquipMenu.removeItem(l1);
          }
        }
        sellEquipMenu.makeCurrent();
        state = 35;
      }
      else if (confirmMenu2.title.compareTo("卖出物品") == 0) {
        if (j == 0) {
          int i2 = panelSell.selectedIndex();
          int k2 = itemIdAt(i2);
          // Only entries with a valid id are sold. itemList and panelSell are trimmed at the same
          // index so they stay aligned; the refund is half the item price.
          if (k2 >= 0) {
            itemList.removeElementAt(i2);
            panelSell.removeItem(i2);
            player.moveSpeed += itemPrice(k2) / 2;
          }
        }
        state = 22;
        panelSell.makeCurrent();
      }
      else if (confirmMenu2.title.compareTo("更换装备") == 0) {
        if (j == 0) {
          int j1 = changeWeaponMenu.selectedIndex();
          // Equipment with a positive attackBonus goes in the weapon slot, and anything else goes
          // in the armor slot. The old piece's bonus is taken off before the new one is added, so
          // bonuses never stack. A slot of -1 means nothing is equipped yet.
          if (attackBonus[equipIndex[j1]] > 0) {
            if (weaponSlot >= 0) {
              player.attack -= attackBonus[equipIndex[weaponSlot]];
            }
            player.attack += attackBonus[equipIndex[j1]];
            weaponSlot = j1;
          }
          else {
            if (armorSlot >= 0) {
              player.defense -= armorDefenses[equipIndex[armorSlot]];
            }
            player.defense += armorDefenses[equipIndex[j1]];
            armorSlot = j1;
          }
        }
        state = 30;
        changeWeaponMenu.makeCurrent();
      }
      else if (confirmMenu2.title.compareTo("使用物品") == 0) {
        int k = -1;
        if (j == 0) {
          int k1 = itemMenu.selectedIndex();
          if (k1 >= 0) {
            k = itemIdAt(k1);
            if (!applyUpgrade(k)) {
              return;
            }
            itemList.removeElementAt(k1);
            itemMenu.removeItem(k1);
            if (itemList.size() > 0) {
              itemMenu = buildItemMenu(0);
            }
            else {
              itemMenu = buildItemMenu(0);
            }
          }
        }
        state = prevScreenState;
        if (state == 19) {
          battleMenu.makeCurrent();
        }
        else {
          itemMenu.makeCurrent();
        }
        // hitIndex records the item just used, only during battle and only when an item was
        // actually used.
        if (state == 19 && k > -1) {
          hitIndex = k;
        }
      }
    }
  }

  /**
   * Adds i to player.hp and caps it at player.xp.
   */
  public void restoreMana(int i) {
    player.hp += i;
    if (player.hp > player.xp) {
      player.hp = player.xp;
    }
  }

  /**
   * Adds i to player.mp and caps it at player.maxXp.
   */
  public void restoreHealth(int i) {
    player.mp += i;
    if (player.mp > player.maxXp) {
      player.mp = player.maxXp;
    }
  }


  /**
   * Returns 0 when weaponSlot is -1, meaning nothing is equipped.
   */
  public int getWeaponAttack() {
    if (weaponSlot >= 0) {
      return attackBonus[equipIndex[weaponSlot]];
    }
    else {
      return 0;
    }
  }

  public int getArmorDefense() {
    if (armorSlot >= 0) {
      return armorDefenses[equipIndex[armorSlot]];
    }
    else {
      return 0;
    }
  }


  /**
   * With i == 1, which is used for item use and magic, the player deals no attack damage this
   * turn; the enemy's reply is still computed. Enemy stats grow with the player's own stats and
   * level, e.g. attack 40 at level 5 adds 40*5/95 = 2.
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
    enemyAttack = getUnit(currentMapIndex).attack + player.attack * player.level / 95;
    enemyDefense = getUnit(currentMapIndex).defense + player.defense * player.level / 100;
    // random.nextInt() % 6 lies in -5..5 and is scaled by level. E.g. attack 30, enemy defense 25,
    // roll 2, level 3 gives 30-25+6 = 11 damage.
    damageToEnemy = playerAttack - enemyDefense + (random.nextInt() % 6) * player.level;
    damageToPlayer = enemyAttack - playerDefense + (random.nextInt() % 5) * player.level;
    // A negative result is replaced by a small random amount under 20, so a hit still lands when
    // defense exceeds attack.
    if (damageToEnemy < 0) {
      damageToEnemy = Math.abs(random.nextInt() % 20);
    }
    if (damageToPlayer < 0) {
      damageToPlayer = Math.abs(random.nextInt() % 20);
    }
  }

  /**
   * Item ids 0-5 restore hp, 6-11 restore mp, and 12-15 restore both, by a flat amount or a
   * percentage of the cap. E.g. id 3 with xp 200 restores 100. Returns true for every id; unknown
   * ids change nothing.
   */
  public boolean applyUpgrade(int i) {
    switch (i) {

      case 0: // '\0'
        restoreMana(50);
        break;

      case 1: // '\001'
        restoreMana(100);
        break;

      case 2: // '\002'
        restoreMana(player.xp * 30 / 100);
        break;

      case 3: // '\003'
        restoreMana(player.xp * 50 / 100);
        break;

      case 4: // '\004'
        restoreMana(player.xp * 80 / 100);
        break;

      case 5: // '\005'
        restoreMana(player.xp);
        break;

      case 6: // '\006'
        restoreHealth(50);
        break;

      case 7: // '\007'
        restoreHealth(100);
        break;

      case 8: // '\b'
        restoreHealth(player.maxXp * 30 / 100);
        break;

      case 9: // '\t'
        restoreHealth(player.maxXp * 50 / 100);
        break;

      case 10: // '\n'
        restoreHealth(player.maxXp * 80 / 100);
        break;

      case 11: // '\013'
        restoreHealth(player.maxXp);
        break;

      case 12: // '\f'
        restoreMana(player.xp * 30 / 100);
        restoreHealth(player.maxXp * 30 / 100);
        break;

      case 13: // '\r'
        restoreMana(player.xp * 50 / 100);
        restoreHealth(player.maxXp * 50 / 100);
        break;

      case 14: // '\016'
        restoreMana(player.xp * 80 / 100);
        restoreHealth(player.maxXp * 80 / 100);
        break;

      case 15: // '\017'
        restoreMana(player.xp);
        restoreHealth(player.maxXp);
        break;

      default:
        break;
    }
    return true;
  }

  /**
   * Deducts the spell's mp cost before anything loads. It then sets damageToEnemy to the fixed
   * attackBase value, replacing the damage computeBattleStats(1) just worked out. damageToPlayer
   * from that call is kept.
   */
  public void loadMagicImages(int i) {
    System.gc();
    computeBattleStats(1);
    player.mp -= attackPoints[i];
    damageToEnemy = attackBase[i];
    try {
      switch (i) {

        case 0: // '\0'
          frameImages[0] = Image.createImage("/magic/1/fire1.m");
          frameImages[1] = Image.createImage("/magic/1/fire2.m");
          frameImages[2] = Image.createImage("/magic/1/fire3.m");
          break;

        case 1: // '\001'
          frameImages[0] = Image.createImage("/magic/2/sky1.m");
          frameImages[1] = Image.createImage("/magic/2/sky2.m");
          frameImages[2] = Image.createImage("/magic/2/sky3.m");
          frameImages[3] = Image.createImage("/magic/2/sky4.m");
          break;

        case 2: // '\002'
          frameImages[0] = Image.createImage("/magic/3/turn1.m");
          frameImages[1] = Image.createImage("/magic/3/turn2.m");
          frameImages[2] = Image.createImage("/magic/3/turn3.m");
          frameImages[3] = Image.createImage("/magic/3/turn4.m");
          break;

        case 3: // '\003'
          frameImages[0] = Image.createImage("/magic/4/blood1.m");
          frameImages[1] = Image.createImage("/magic/4/blood2.m");
          frameImages[2] = Image.createImage("/magic/4/blood3.m");
          frameImages[3] = Image.createImage("/magic/4/blood4.m");
          break;

        // This spell fills seven frame slots, so frameImages must hold at least seven entries.
        case 4: // '\004'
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
   * frame restarts only outside a magic animation, so while battleActive is set the frame count
   * runs on across the chained events.
   */
  public void startEvent(int i) {
    refresh();
    eventId = i;
    if (!battleActive) {
      frame = 0;
    }
    autoPlay = true;
    switch (i) {

      case 50: // '2'
        busy2 = true;
        break;

      case 51: // '3'
        battleMenu.enabled = false;
        aiActive = true;
        break;

      case 52: // '4'
        aiActive = false;
        battleMenu.enabled = false;
        healing = true;
        break;

      case 53: // '5'
        attacking = true;
        break;

      case 54: // '6'
        attacking = false;
        healing = false;
        battleMenu.enabled = false;
        heroDodging = true;
        break;

      case 55: // '7'
        enemyHit = true;
        break;

      case 56: // '8'
        aiActive = false;
        fleeing = true;
        battleMenu.enabled = false;
        break;

      case 57: // '9'
        battleMenu.enabled = false;
        break;

      case 58: // ':'
        aiActive = false;
        cursorImage2 = imageArchive.getImage("/rf.i");
        battleActive = true;
        battleMenu.enabled = false;
        player.startEffect(0, 100);
        break;

      default:
        break;
    }
  }

  public void refresh() {
    repaint();
    serviceRepaints();
  }

  public void tick2() {
    frame++;
    switch (eventId) {

      case 50: // '2'
        // Each tick moves the shake offsets and the view offsets one shakeAmount step toward zero.
        // The event ends only when both offsets are exactly 0, so they must start as multiples of
        // shakeAmount.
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

      case 51: // '3'
        if (frame > 20) {
          finishEvent(51);
        }
        break;

      case 52: // '4'
        if (frame > 6) {
          finishEvent(52);
        }
        // The player effect starts at frame 5 and the event ends once frame passes 6.
        if (frame == 5) {
          player.startEffect(0, 200);
        }
        break;

      case 53: // '5'
        if (frame >= 3) {
          finishEvent(53);
        }
        break;

      case 54: // '6'
        if (frame >= 9) {
          finishEvent(54);
        }
        break;

      case 55: // '7'
        if (frame >= 3) {
          finishEvent(55);
        }
        break;

      case 57: // '9'
        finishEvent(57);
        break;

      default:
        break;
    }
    refresh();
  }

  /**
   * Battle events chain here. 52 leads to 53, which applies damage to the enemy. 53 leads to 54,
   * or to 57 when the enemy's hp reaches 0. 54 leads to 55, which applies damage to the player. 58
   * ends a spell and goes to 53 or 54.
   */
  public void finishEvent(int i) {
    autoPlay = false;
    eventId = -1;
    if (!battleActive) {
      frame = 0;
    }
    switch (i) {

      case 50: // '2'
        busy2 = false;
        state = 11;
        setState(3);
        break;

      case 51: // '3'
        battleMenu.enabled = true;
        busy2 = false;
        if (battleStage == 1) {
          startEvent(54);
        }
        state = 19;
        break;

      case 52: // '4'
        healing = false;
        if (!battleActive) {
          startEvent(53);
        }
        break;

      case 53: // '5'
        attacking = false;
        getUnit(currentMapIndex).hp -= damageToEnemy;
        if (getUnit(currentMapIndex).hp <= 0) {
          startEvent(57);
        }
        else {
          startEvent(54);
        }
        break;

      case 54: // '6'
        // Releases the image loaded when event 58 started.
        cursorImage2 = null;
        System.gc();
        heroDodging = false;
        startEvent(55);
        break;

      case 55: // '7'
        // Each enemy hit lowers the unit's mp by a tenth of its maxXp, floored at 0, e.g. maxXp 95
        // takes 9.
        int k = getUnit(currentMapIndex).maxXp / 10;
        getUnit(currentMapIndex).mp -= k;
        if (getUnit(currentMapIndex).mp < 0) {
          getUnit(currentMapIndex).mp = 0;
        }
        enemyHit = false;
        battleMenu.enabled = true;
        player.hp -= damageToPlayer;
        // hp is clamped at 0 before the battle-end event runs, so the check in event 57 treats it
        // as a loss.
        if (player.hp <= 0) {
          player.hp = 0;
          startEvent(57);
        }
        aiActive = true;
        break;

      case 56: // '8'
        fleeing = false;
        startEvent(54);
        break;

      case 57: // '9'
        releaseCaches();
        System.gc();
        if (player.hp > 0) {
          String s = new String("");
          // The experience reward is 80 to 119 percent of the unit's energy, e.g. energy 50 gives
          // 40 to 59.
          int l = getUnit(currentMapIndex).energy * (80 + Math.abs(random.nextInt()) % 40) / 100;
          player.energy = player.energy + l;
          s = s + "经验增加：" + l;
          if (Math.abs(random.nextInt()) % 20 == 1) {
            int j1 = Math.abs(random.nextInt() % 150);
            addCoins(j1, false);
            s = s + "\n得到金钱：" + j1;
          }
          else if (random.nextInt() % 30 == 1) {
            // Drops come only from the first itemIds.length - 4 ids. herbNames is indexed with the
            // same value, so it must be at least that long.
            int k1 = Math.abs(random.nextInt()) % (itemIds.length - 4);
            addItem(k1, false);
            s = s + "\n得到：" + herbNames[k1];
          }
          // The level-up line is put in front of the reward text, so it is shown first.
          if (player.energy >= getExpForLevel()) {
            levelUp();
            s = "升级至：" + player.level + "\n" + s;
          }
          // A defeated unit either runs its script, when it has text, or is spawned again on the
          // same map index.
          if (getUnit(currentMapIndex).hp <= 0) {
            if (getUnit(currentMapIndex).text != null) {
              playScript(fontCache, getUnit(currentMapIndex).text);
            }
            else {
              respawn();
            }
          }
          hits = 0;
          // The result text is inserted at the front of loadQueue with a leading "4".
          loadQueue.insertElementAt( (new StringBuffer()).append("4").append(s).toString(), 0);
          battleStage = 0;
        }
        else {
          // A loss plays the end script instead of giving rewards; both paths then return to state
          // 11.
          playScript(imageArchive, "/end.s");
          battleStage = 0;
        }
        state = 11;
        itemContext = 11;
        setState(3);
        break;

      case 58: // ':'
        battleActive = false;
        // Drops the spell frames once the animation ends so the next spell loads into empty slots.
        for (int i1 = 0; i1 < frameImages.length; i1++) {
          frameImages[i1] = null;
        }
        System.gc();
        // A spell whose attackBase entry is 0 skips the damage step and goes straight to the
        // enemy's turn.
        if (attackBase[coins] != 0) {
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
    spawnUnit(currentMapIndex);
  }

  /**
   * Runs only in gameMode 5 and moves at most one direction per call, in the order busy, keyUp,
   * dirty, keyRight.
   */
  public void handleDirectionKeys() {
    if (gameMode != 5) {
      return;
    }
    if (busy) {
      moveHero(3);
    }
    else if (keyUp) {
      moveHero(1);
    }
    else if (dirty) {
      moveHero(2);
    }
    else if (keyRight) {
      moveHero(4);
    }
    if (fireHeld) {
      idleTimer++;
    }
  }

  /**
   * Acts only once the unit's tick passes 10. Distances are counted in whole tiles, and only a gap
   * of 1 to 2 tiles turns the unit, with the horizontal axis checked first. If the unit cannot
   * move the new way, its previous direction is restored.
   */
  public void chasePlayer(FighterSprite conversation) {
    if (conversation.tick > 10) {
      int i = Math.abs(conversation.posX - player.posX) / tileWidth;
      int j = Math.abs(conversation.posY - player.posY) / tileHeight;
      byte byte0 = conversation.direction;
      if (i <= 2 && i > 0) {
        if (conversation.posX > player.posX) {
          conversation.setDirection(2);
        }
        else if (conversation.posX < player.posX) {
          conversation.setDirection(4);
        }
      }
      else if (j <= 2 && j > 0) {
        if (conversation.posY > player.posY) {
          conversation.setDirection(3);
        }
        else if (conversation.posY < player.posY) {
          conversation.setDirection(1);
        }
      }
      if (!canMoveUnit(conversation)) {
        conversation.direction = (byte) byte0;
      }
    }
  }
}
