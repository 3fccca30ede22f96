package unnamed;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main game screen. tick() advances timers and unit movement. paint() draws whatever the current
 * state value selects. The two methods share the state byte, so a state number added to one switch
 * usually needs handling in the other.
 */
public class GameCanvas extends Canvas implements Runnable, CommandListener, ProgressListener, GameEventListener
{
    public static byte gameSpeed;
    static final String[] equipNames;
    static int[] attackBase;
    static final String[] stateMenuLabels;
    static byte state;
    /**
     * Added to fadeTime and msgSize on every tick, so those timers count in frameDelay units.
     */
    public static int frameDelay;
    static final Font smallFont;
    static final Font textFont;
    Image backdrop;
    Image addImage;
    Image addUpImage;
    int blinkTick;
    MenuList backPanel;
    MenuList listListMenu;
    Command exitCommand;
    Image logoImage;
    Image badgeImage;
    Image badgeGlowA;
    Image badgeGlowB;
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
    static String[] questLabels;
    static int faceIndex;
    byte itemContext;
    int coins;
    int moveTimer;
    Image[] tileImages;
    static FighterSprite player;
    static Vector units; // 元素都是 FighterSprite 对象
    byte depth;
    int offsetX, offsetY; // horizontal and vertical camera offset
    String mapName;
    int tileWidth;
    int tileHeight;
    int delay;
    boolean autoPlay;
    boolean paused;
    int frame;
    String message;
    boolean pendingReturn;
    String mapKey;
    int weaponSlot;
    int armorSlot;
    int itemFlag;
    boolean aiActive;
    static byte[] equipCodes;
    MenuList actionMenu;
    MenuList itemMenu;
    MenuList dialogMenu;
    MenuList dialogB;
    MenuList infoMenu;
    MenuList bagMenu;
    MenuList buyItemMenu;
    MenuList panelSell;
    MenuList dialog;
    MenuList equipRootMenu;
    MenuList confirmMenu2;
    MenuList armorMenu;
    MenuList changeWeaponMenu;
    MenuList panelSkill;
    MenuList buyEquipMenu;
    MenuList sellEquipMenu;
    MenuList confirmMenu;
    static String[] dialogLines;
    String currentTown;
    int cursorFrame;
    int messageDuration;
    int msgSize;
    int transitionTime;
    int fadeTime;
    boolean infoPending;
    int msgScroll;
    String stateKey;
    boolean needsRedraw;
    int cameraRow;
    int moveCounter;
    int lastEventIndex;
    /**
     * -1 when no event is running.
     */
    int selectedUnit; // active unit index during an event
    static String[] dialogLines2;
    String statusText;
    private static int hits;
    private static Vector loadQueue;
    MenuList mainMenu;
    MenuList subMenu;
    public String questText;
    public boolean fadeActive;
    public Image[] portraitImages;
    public byte menuMode;
    public byte soundMode;
    public Image backgroundImage;
    GameSession session;
    public boolean musicEnabled;
    Image coverImage;
    WeatherEffects[] actors;
    private boolean spritesVisible;
    WeatherEffects[] sparks;
    private boolean paused2;
    WeatherEffects[] dust;
    private boolean overlayVisible;
    private boolean hudVisible;
    private Image hudCache;
    private static String[] menuStrings;
    private int textIndex = 0;
    private Image splashImage;
    private long digestLength;
    private static int debugEnabled;

    public void tick()
    {
        if (infoPending)
        {
            // fadeTime counts up in frameDelay steps. With frameDelay 50 and transitionTime 1000,
            // the info overlay stays for 20 ticks before the pending return runs.
            fadeTime += frameDelay;
            if (fadeTime >= transitionTime)
            {
                infoPending = false;
                if (pendingReturn)
                {
                    if (mapName != null)
                    {
                        setState(5);
                        // The queue is emptied before loadTiles(mapKey) is called. setState(5)
                        // runs first, and then state is written straight to 11 without going
                        // through setState.
                        loadQueue.removeAllElements();
                        loadTiles(mapKey);
                        state = 11;
                    } else
                    {
                        changeScene(0);
                    }
                    pendingReturn = false;
                }
            }
        }

        loadNext();
        ++frame;
        switch (state)
        {
            case 11:
                handleDirectionKeys();
                // Index 0 is never moved here. In state 36 index 0 is driven by moveHero, so this
                // loop starts at 1.
                for (int unitIndex = 1; unitIndex < units.size(); ++unitIndex)
                {
                    FighterSprite unit = (FighterSprite) units.elementAt(unitIndex);
                    // The unit currently running an event is left to case 36, and units not marked
                    // ready do nothing this tick.
                    if (selectedUnit == unitIndex || !unit.ready)
                    {
                        ;
                    } else
                    {
                        maybeTurn(unit, 30);
                        // Only units inside the view move. Off-screen units may still turn through
                        // the call above but never chase.
                        if (isOnScreen(unit))
                        {
                            if (canMoveUnit(unit))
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
                // Post-increment makes cursorFrame cycle 0,1,2,3,4,0. That is five ticks per
                // cycle. paint picks the arrow image by cursorFrame % 2.
                if (cursorFrame++ > 3)
                {
                    cursorFrame = 0;
                }
                break;

            case 14:
                // msgSize is reused as an elapsed-time counter for the message. It is reset to 0
                // so the next message starts its timing from zero.
                msgSize += frameDelay;
                if (msgSize >= messageDuration)
                {
                    needsRedraw = false;
                    msgSize = 0;
                    setState(3);
                    // A message raised from state 19 returns to 19. Every other context returns to
                    // the map (11). itemContext is cleared so the next message does not inherit
                    // it.
                    if (itemContext == 19)
                    {
                        state = 19;
                    } else
                    {
                        state = 11;
                    }
                    itemContext = 0;
                }
                break;

            case 36:
                // moveCounter is compared before it is incremented. Starting from 0 with
                // lastEventIndex 3, four moves run, and the fifth tick ends the event.
                if (moveCounter++ <= lastEventIndex)
                {
                    if (selectedUnit == 0)
                    {
                        moveHero(cameraRow);
                    } else
                    {
                        FighterSprite unit = getUnit(selectedUnit);
                        if (canMoveUnit(unit))
                        {
                            tickUnit(unit);
                        }
                    }
                } else
                {
                    setState(3);
                    state = 11;
                    // -1 means no unit is running an event, so the state-11 loop above skips none
                    // of them.
                    selectedUnit = -1;
                }
                break;
        }
        // During loading (state 13) the automatic step is held back. When autoPlay is off, player
        // input is read instead. Exactly one of the two runs per tick.
        if (autoPlay && state != 13)
        {
            tick2();
        }

        if (!autoPlay)
        {
            processInput();
        }
    }

    public void paint(Graphics graphics)
    {

        // Until debugEnabled reaches 1, only the splash screen is drawn. Each call decodes one of
        // the first 20 menuStrings, so the decoding is spread over 20 repaints rather than done at
        // once.
        if (debugEnabled < 1)
        {
            if (textIndex < 20)
            {
                menuStrings[textIndex] = decodeString(menuStrings[textIndex]);
                textIndex++;
            }
            graphics.setColor(0);
            graphics.fillRect(0, 0, getWidth(), getHeight());
            graphics.setColor(0xffffff);
            if (splashImage != null)
            {
                // Anchor 3 is HCENTER|VCENTER, which centres the splash image on the canvas.
                graphics.drawImage(splashImage, getWidth() / 2, getHeight() / 2, 3);
            }
            return;
        }

        graphics.setFont(textFont);
        switch (state)
        {
            case -100:
                graphics.setColor(0);
                graphics.fillRect(0, 0, iApp.screenWidth, iApp.screenHeight);
                graphics.drawImage(badgeImage, (iApp.screenWidth - badgeImage.getWidth()) / 2, (iApp.screenHeight - badgeImage.getHeight()) / 2, 0);
                // flashCounter is a byte and can wrap negative. Math.abs keeps the parity test
                // working, and -128 is widened to int before abs, giving 128. Each parity draws a
                // different glow image at its own offset.
                if (Math.abs(flashCounter) % 2 == 0)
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
                if (backgroundImage != null)
                {
                    drawBackground(graphics);
                }
                break;

            case 27:
                graphics.setColor(0);
                graphics.fillRect(0, 0, iApp.screenWidth, iApp.screenHeight);
                graphics.setColor(faceIndex);
                if (message != null)
                {
                    graphics.drawString(message, 10, 50, 20);
                }
                break;

            case 38:
                // Pause notice shown in state 38. It is wrapped to the screen width and drawn
                // centred, shifted 10 px left, at 18 px line spacing from y = 40.
                String s = "QM友情提示\n游戏暂停\n按右软键返回\n\n如果您在打电话，请\n挂断电话后返回游戏";
                String lines[] = wrapText(s, iApp.screenWidth);
                System.gc();
                graphics.setColor(0);
                graphics.fillRect(0, 0, iApp.screenWidth, iApp.screenHeight);
                graphics.setColor(0xff);
                for (int i = 0; i < lines.length; i++)
                {
                    graphics.drawString(lines[i], (iApp.screenWidth - smallFont.stringWidth(lines[i])) / 2 - 10, 40 + i * 18, 20);
                }

                // Requests another paint while in this state, so the screen keeps redrawing until
                // the state changes.
                repaint();
                break;

            case 51:
                // delay is counted per paint call, not per tick. finishEvent(51) fires once it
                // passes 2.
                delay++;
                if (delay > 2)
                {
                    finishEvent(51);
                }
                break;

            case 92:
                mainMenu.paintItems(graphics);
                subMenu.paintItems(graphics);
                break;

        }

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
                    // The map is drawn only after the tile size is known. A zero tileWidth or
                    // tileHeight would put every tile at the same spot.
                    if (tileWidth != 0 && tileHeight != 0 && state != 13)
                    {
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, iApp.screenWidth, iApp.screenHeight);

                        updateScroll();
                        paintMap(graphics);
                        if (hudVisible)
                        {
                            // When the night overlay is off, its cached image is dropped so the
                            // memory can be reclaimed.
                            drawNightOverlay(graphics);
                        } else if (hudCache != null)
                        {
                            // 释放遮罩缓存
                            hudCache = null;
                        }

                        drawArrows(graphics);
                        int[] sortKeys = new int[units.size()];
                        int[] sortOrder = new int[units.size()];
                        if (state != 19 && state != 25 && state != 26)
                        {
                            for (int i = 0; i < sortKeys.length; i++)
                            {
                                // The sort key is the unit's bottom edge (posY + height). Units
                                // lower on screen are drawn later and overlap those behind them.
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

                            // The unit named "sp" is always drawn first, beneath every other unit.
                            // It is excluded from the sorted pass below so it is not drawn twice.
                            FighterSprite unit = findActor("sp");
                            if (unit != null)
                                unit.drawSprite(graphics, offsetX, offsetY);
                            for (int i = 0; i < sortOrder.length; i++)
                            {
                                FighterSprite unit2 = (FighterSprite) units.elementAt(sortOrder[i]);
                                if (isOnScreen(unit2) && unit2.name.compareTo("sp") != 0)
                                    unit2.drawSprite(graphics, offsetX, offsetY);
                            }

                        }
                        // Layer 1 of the map is drawn after the units so those tiles cover
                        // sprites. A cell value of 0 means empty; any other value v uses
                        // tileImages[v - 1].
                        for (int row = getRowCount(); row < getRowCount() + getLastRow(); row++)
                        {
                            for (int column = getColumnCount(); column < getColumnCount() + getLastColumn(); column++)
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
                    drawOutlinedText(graphics, statusText, 2, 2, 0, faceIndex);
                }
                if (fadeActive)
                {
                    drawFade(graphics);
                }
                // Each weather layer drops its objects when switched off. Rain, lightning and
                // flower images are static, so nulling them releases them for every instance.
                if (spritesVisible)
                {
                    drawParticles(graphics);
                } else if (actors != null)
                {
                    for (int i = 0; i < actors.length; i++)
                    {
                        actors[i] = null;
                    }

                }
                if (paused2)
                {
                    drawSparks(graphics);
                } else if (sparks != null)
                {
                    for (int i = 0; i < sparks.length; i++)
                    {
                        sparks[i] = null;
                    }

                    WeatherEffects.rainImage1 = null;
                    WeatherEffects.rainImage2 = null;
                    WeatherEffects.lightningImage1 = null;
                    WeatherEffects.lightningImage2 = null;
                }
                if (overlayVisible)
                {
                    drawDust(graphics);
                } else if (dust != null)
                {
                    for (int i = 0; i < dust.length; i++)
                    {
                        dust[i] = null;
                    }

                    WeatherEffects.flowerImage = null;
                }
                // The portrait is synchronised just before drawPicture draws it.
                syncPlayerPortrait();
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
                dialog.paintItems(graphics);
                break;

            case 33:
                equipRootMenu.paintItems(graphics);
                break;
        }
        switch (state)
        {
            case 12:
                int unitIndex = indexOfUnit(currentTown);
                int nameOffset = 0;
                // If the speaker is not among the units, nameOffset 20 moves the name box and name
                // text 20 px left.
                if (unitIndex < 0)
                {
                    nameOffset = 20;
                }
                Image image = null;
                try
                {
                    // The dialog frame image is loaded on every paint in this state. All positions
                    // below are measured up from its top edge.
                    image = Image.createImage("/head/kuang.i");
                } catch (IOException ioexception)
                {
                    System.out.print("sayImg = null");
                }
                if (unitIndex >= 0)
                {
                    // Only these three speakers have their own head image. The position in this
                    // array is the file number under /head/.
                    String names[] =
                    {
                        "乔云", "上官依罗", "肖扬"
                    };
                    Image headImg = null;
                    for (int nameIndex = 0; nameIndex < names.length; nameIndex++)
                    {
                        if (currentTown.compareTo(names[nameIndex]) == 0)
                        { // 判断 乔云、上官依罗、肖扬 对话框，头像位置
                            try
                            {
                                headImg = Image.createImage((new StringBuffer()).append("/head/").append(nameIndex).append(".h").toString());
                            } catch (IOException ioexception2)
                            {
                                System.out.println("head=null");
                            }

                            drawOutlinedText(graphics, currentTown, headImg.getWidth() + 5, iApp.screenHeight - image.getHeight() - headImg.getHeight() / 2, 0, 0xffb000);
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
                        FighterSprite speaker = getUnit(unitIndex);
                        int frameIndex = 0 * speaker.frameCount;
                        if (frameIndex >= speaker.frames.length)
                        {
                            frameIndex = speaker.frames.length - 1;
                        }
                        // The name box width grows with the name: a 2-character name gives (2 + 4)
                        // * 13 = 78 px, minus nameOffset.
                        drawTileLayer(graphics, (currentTown.length() + 4) * 13 - nameOffset, 4, iApp.screenHeight - image.getHeight() - 24);
                        drawOutlinedText(graphics, currentTown, 38 - nameOffset, iApp.screenHeight - image.getHeight() - 21, 0, 0xffb000);
                        graphics.setClip(8, iApp.screenHeight - image.getHeight() - 21, 24, 18);
                        drawImage(graphics, speaker.frames[frameIndex], 14, iApp.screenHeight - image.getHeight() - 21);
                        graphics.setClip(0, 0, iApp.screenWidth, iApp.screenHeight);
                    }
                }
                int lineCount = 0;
                graphics.drawImage(image, 0, iApp.screenHeight - image.getHeight(), 0);
                // At most two dialog lines are shown, starting at msgScroll and spaced 20 px
                // apart.
                for (int k = msgScroll; k < dialogLines.length; k++)
                {
                    drawOutlinedText(graphics, dialogLines[k], 25, iApp.screenHeight - image.getHeight() + 18 + (k - msgScroll) * 20, 0, faceIndex);
                    lineCount++;
                    if (lineCount >= 2)
                    {
                        break;
                    }
                }

                // With the 0–4 cycle from tick, frames 0, 2 and 4 show the raised arrow and frames
                // 1 and 3 show the other.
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
                    dialogB.paintItems(graphics);
                }
                break;

            case 17:
                graphics.drawImage(stateImage, (iApp.screenWidth - stateImage.getWidth()) / 2, (iApp.screenHeight - stateImage.getHeight()) / 2, 0);
                drawOutlinedText(graphics, (new StringBuffer()).append(Integer.toString(player.level)).append("  级").toString(), (iApp.screenWidth - stateImage.getWidth()) / 2 + 115, (iApp.screenHeight - stateImage.getHeight()) / 2 + 9, 0, 0xffff00);
                drawOutlinedText(graphics, Integer.toString(player.energy), (iApp.screenWidth - stateImage.getWidth()) / 2 + 115, (iApp.screenHeight - stateImage.getHeight()) / 2 + 29, 0, 0xffff00);
                graphics.drawImage(headImage, (iApp.screenWidth - stateImage.getWidth()) / 2 + 3, (iApp.screenHeight - stateImage.getHeight()) / 2 + 7, 0);
                graphics.drawImage(bloodBackImage, (iApp.screenWidth - stateImage.getWidth()) / 2 + 75, (iApp.screenHeight - stateImage.getHeight()) / 2 + 50, 0);
                graphics.drawImage(bloodFrontImage, (iApp.screenWidth - stateImage.getWidth()) / 2 + 86, (iApp.screenHeight - stateImage.getHeight()) / 2 + 51, 0);
                graphics.drawImage(portraitFrame, (iApp.screenWidth - stateImage.getWidth()) / 2 + 6, (iApp.screenHeight - stateImage.getHeight()) / 2 + 77, 0);
                // The parity of pulseCounter selects the status page. Even shows equipment,
                // attack/defence and the quest. Odd shows the SMS offer. The highlight box is
                // moved to match the page.
                if (Math.abs(pulseCounter) % 2 == 0)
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
                // Anchor 0x18 is TOP|RIGHT, so these numbers are right-aligned against their x
                // positions.
                graphics.drawString(Integer.toString(player.hp), (iApp.screenWidth - stateImage.getWidth()) / 2 + 120, (iApp.screenHeight - stateImage.getHeight()) / 2 + 44, 0x18);
                graphics.drawString(" / ", (iApp.screenWidth - stateImage.getWidth()) / 2 + 130, (iApp.screenHeight - stateImage.getHeight()) / 2 + 44, 0x18);
                graphics.drawString(Integer.toString(player.xp), (iApp.screenWidth - stateImage.getWidth()) / 2 + 160, (iApp.screenHeight - stateImage.getHeight()) / 2 + 44, 0x18);
                graphics.drawString(Integer.toString(player.mp), (iApp.screenWidth - stateImage.getWidth()) / 2 + 120, (iApp.screenHeight - stateImage.getHeight()) / 2 + 57, 0x18);
                graphics.drawString(" / ", (iApp.screenWidth - stateImage.getWidth()) / 2 + 130, (iApp.screenHeight - stateImage.getHeight()) / 2 + 57, 0x18);
                graphics.drawString(Integer.toString(player.maxXp), (iApp.screenWidth - stateImage.getWidth()) / 2 + 160, (iApp.screenHeight - stateImage.getHeight()) / 2 + 57, 0x18);
                // player.moveSpeed is the value shown as money, here and in the shop headers.
                drawOutlinedText(graphics, (new StringBuffer()).append(Integer.toString(player.moveSpeed)).append("钱").toString(), (iApp.screenWidth - stateImage.getWidth()) / 2 + 110, (iApp.screenHeight - stateImage.getHeight()) / 2 + 83, 0, 0xffff00);
                switch (Math.abs(pulseCounter) % 2)
                {
                    case 0:
                        String weaponName = "空";
                        // -1 means the slot is empty and shows the empty label. Otherwise the slot
                        // indexes equipCodes, whose value indexes equipNames.
                        if (weaponSlot != -1)
                        {
                            weaponName = equipNames[equipCodes[weaponSlot]];
                        }
                        drawOutlinedText(graphics, (new StringBuffer()).append("武器 : ").append(weaponName).toString(), (iApp.screenWidth - stateImage.getWidth()) / 2 + 73, (iApp.screenHeight - stateImage.getHeight()) / 2 + 100, 0, 0xffff00);
                        String armorName = "空";
                        if (armorSlot != -1)
                        {
                            armorName = equipNames[equipCodes[armorSlot]];
                        }
                        drawOutlinedText(graphics, (new StringBuffer()).append("护具 : ").append(armorName).toString(), (iApp.screenWidth - stateImage.getWidth()) / 2 + 73, (iApp.screenHeight - stateImage.getHeight()) / 2 + 120, 0, 0xffff00);
                        drawOutlinedText(graphics, (new StringBuffer()).append("攻/ 防 : ").append(Integer.toString(player.attack)).append("/").append(Integer.toString(player.defense)).toString(), (iApp.screenWidth - stateImage.getWidth()) / 2 + 73, (iApp.screenHeight - stateImage.getHeight()) / 2 + 140, 0, 0xffff00);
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
                dialogMenu.paintItems(graphics);
                break;
            case 19:
            case 25:
            case 26:
            case 31:
            case 32:
                renderScene(graphics);
                if (state == 31)
                {
                    bagMenu.paintItems(graphics);
                }
                if (state == 32)
                {
                    // When selectedIndex() is negative, the list shows a title saying there is
                    // nothing to choose.
                    if (panelSkill.selectedIndex() >= 0)
                    {
                        panelSkill.title = null;
                    } else
                    {
                        panelSkill.title = "没有任何武术";
                    }
                    panelSkill.paintItems(graphics);
                }
                break;
            case 21:
                buyItemMenu.paintItems(graphics);
                drawOutlinedText(graphics, (new StringBuffer()).append("剩余金钱：").append(player.moveSpeed).toString(), 2, 1, faceIndex, 0);
                break;
            case 22:
                panelSell.paintItems(graphics);
                break;
            case 28:
                armorMenu.paintItems(graphics);
                break;
            case 30:
                changeWeaponMenu.paintItems(graphics);
                break;
            case 34:
                buyEquipMenu.paintItems(graphics);
                drawOutlinedText(graphics, (new StringBuffer()).append("剩余金钱：").append(player.moveSpeed).toString(), 2, 1, faceIndex, 0);
                break;
            case 35:
                sellEquipMenu.paintItems(graphics);
                break;
            case 40:
                confirmMenu.paintItems(graphics);
                break;

        }

        switch (state)
        {
            case 24:
            case 25:
            case 26:
                if (itemMenu != null)
                {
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
                // confirmMenu2.title decides which list is drawn beneath the confirmation box, so
                // it must be non-null in states 23 and 26. The item titles and equipment titles
                // are checked in two separate chains. The confirmation box is painted last, on
                // top.
                if (confirmMenu2.title.compareTo("购买物品") == 0)
                {
                    buyItemMenu.paintItems(graphics);
                    drawOutlinedText(graphics, (new StringBuffer()).append("剩余金钱：").append(player.moveSpeed).toString(), 2, 1, faceIndex, 0);
                } else if (confirmMenu2.title.compareTo("卖出物品") == 0)
                {
                    panelSell.paintItems(graphics);
                } else if (confirmMenu2.title.compareTo("使用物品") == 0)
                {
                    itemMenu.paintItems(graphics);
                }
                if (confirmMenu2.title.compareTo("购买装备") == 0)
                {
                    buyEquipMenu.paintItems(graphics);
                    drawOutlinedText(graphics, (new StringBuffer()).append("剩余金钱：").append(player.moveSpeed).toString(), 2, 1, faceIndex, 0);
                } else if (confirmMenu2.title.compareTo("卖出装备") == 0)
                {
                    sellEquipMenu.paintItems(graphics);
                } else if (confirmMenu2.title.compareTo("更换装备") == 0)
                {
                    changeWeaponMenu.paintItems(graphics);
                }
                confirmMenu2.paintItems(graphics);
                break;

            case 100:
                try
                {
                    // frame is advanced by tick. The logo appears only during the first 25 frames;
                    // after that nothing is drawn in this state.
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
                graphics.drawImage(backdrop, 0, 0, 20);
                // blinkTick cycles 1,2,3,0 after the update. Values 2 and 3 show addImage and
                // values 1 and 0 show addUpImage, giving two frames each.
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
                    // The background is loaded on every paint in this state. If loading fails,
                    // only the menu is drawn over black.
                    backImage = Image.createImage("/logo/back.l");
                } catch (IOException ioexception3)
                {
                    System.out.print("backImg=null");
                }
                if (backImage != null)
                {
                    graphics.drawImage(backImage, (iApp.screenWidth - backImage.getWidth()) / 2, (iApp.screenHeight - backImage.getHeight()) / 2, 0);
                }
                backPanel.paintItems(graphics);
                Object released = null;
                break;
            case 104:
                graphics.drawImage(backdrop, 0, 0, 20);
                listListMenu.paintItems(graphics);
                // Keeps this menu screen repainting continuously.
                repaint();
                break;

            case 109:
                graphics.setColor(0xffffff);
                graphics.fillRect(0, 0, iApp.screenWidth, iApp.screenHeight);
                if (logoImage != null)
                    graphics.drawImage(logoImage, (iApp.screenWidth - logoImage.getWidth()) / 2, (iApp.screenHeight - logoImage.getHeight()) / 2, 0);
                break;

        }

        // The info overlay is painted last, over every state. tick clears infoPending once
        // fadeTime reaches transitionTime.
        if (infoPending)
        {
            infoMenu.paintItems(graphics);
        }
    }

}
