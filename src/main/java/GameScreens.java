/*
 * Runs the game's non-gameplay screens: timed logo screens, a main menu, a paged name list with
 * multi-tap text entry, a paged song list, a score table, key remapping, two text screens,
 * downloaded-song management, an online song list and a download wait screen. The canvas calls
 * update once per frame. It applies any pending nextState through setState, runs one-time setup
 * through loadScreen on the first frame of a state, then calls render. render draws whatever
 * screenId selects and ends by calling handleInput, whose result update turns into the next
 * nextState. handleInput returns 1 to stay, STATE_HUNDRED as a generic accept, or a state number.
 * cursor, pageIndex, confirming, editing and dialogText are shared by every screen; the song
 * lists, key slots and loaded pvfFile live on the canvas.
 */
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Image;

// 游戏屏幕类
// 负责菜单类屏幕的渲染与输入处理
public class GameScreens {
    static final byte CMD_SIX = 6;
    static final byte CMD_FIVE = 5;
    static final byte CMD_THIRTEEN = 13;
    static final byte CMD_EIGHT = 8;
    static final byte CMD_SEVEN = 7;
    static final byte CMD_FOURTEEN = 14;
    static final byte CMD_ZERO = 0;
    static final byte CMD_TWELVE = 12;
    static final byte CMD_ELEVEN = 11;
    static final byte CMD_TEN = 10;
    static final byte CMD_TWO = 2;
    static final byte CMD_ONE = 1;
    static final byte CMD_FOUR = 4;
    static final byte CMD_THREE = 3;
    // 界面状态ID
    public static final byte STATE_EIGHT = 8;   // 关于界面
    public static final byte STATE_TWELVE = 12;
    /**
     * handleInput returns 9 from the downloaded-song screen for flag 262144, and update for state
     * 16 compares against this name.
     */
    public static final byte STATE_NINE = 9;
    public static final byte STATE_SEVEN = 7;   // 帮助界面
    public static final byte STATE_ZERO = 0;
    public static final byte STATE_NINETEEN = 19; // 下载等待界面
    public static final byte STATE_FOURTEEN = 14;
    public static final byte STATE_THIRTEEN = 13;
    /**
     * Middle state of the logo chain 13, 20, 14; loadScreen gives it screenId 14, a white
     * background and a 40-frame timer.
     */
    public static final byte STATE_TWENTY = 20;
    public static final byte STATE_TWO = 2;     // 主菜单界面
    public static final byte STATE_EIGHTEEN = 18;
    public static final byte STATE_SEVENTEEN = 17; // 在线下载歌曲列表
    public static final byte STATE_SIXTEEN = 16; // 下载歌曲管理
    /**
     * handleInput and update also return this value to mean "no transition". update calls setState
     * only when nextState differs from it, and setState puts nextState back to it.
     */
    public static final byte STATE_ONE = 1;     // 保持当前状态
    public static final byte STATE_ELEVEN = 11;
    public static final byte STATE_TEN = 10;
    /**
     * Not a screen of its own: handleInput returns it as a generic accept, and each branch of
     * update that can receive it replaces it with a concrete state or action.
     */
    public static final byte STATE_HUNDRED = 100; // 确认选择
    public static final byte STATE_FOUR = 4;    // 歌曲选择界面
    public static final byte STATE_THREE = 3;   // 用户名选择界面
    public static final byte STATE_SIX = 6;     // 按键设置界面
    public static final byte STATE_FIVE = 5;    // 关卡结算界面

    // 资源和状态
    GameCanvas canvas;           // 游戏画布引用
    /**
     * Seeded with the current time in the constructor. In the shown code, randomInt is its only
     * user, and drawBackground is the only caller of randomInt, for the bubbles.
     */
    Random rng;                  // 随机数生成器
    /**
     * The ten Bubble objects are created once in the constructor and are never replaced.
     * drawBackground respawns each one below the screen after it rises above y -35.
     */
    Bubble[] bubbles;            // 背景气泡数组
    /**
     * Row within the current page on the paged lists, so the absolute index is pageIndex times the
     * page size plus cursor. It is the item index on the main menu, the option row on key
     * settings, and on the results screen the rank just written, where 5 means unranked.
     */
    int cursor;                  // 光标位置
    /**
     * Page number on lists with 7, 6 or 3 rows per page. It is the sub-page (0 or 1) on key
     * settings and on the two-page text screen. enterScreen resets it to 0.
     */
    int pageIndex;               // 当前页面索引
    /**
     * Counts down once per handleInput call on the logo screens; loadScreen sets it to 60 or 40.
     */
    int timer;                   // 界面超时或动画计时器
    /**
     * Clear colour for render and drawBackground. enterScreen resets it to 0, and the logo screens
     * set it to 16777215.
     */
    int bgColor;                 // 背景颜色
    /**
     * render draws this centred whenever it is non-null, before any screen content, so it shows
     * until releaseImages clears it.
     */
    Image logoImg;               // 标志图像
    Image startMenuImg;          // 启动菜单背景图像
    Image topImg;                // 顶部图像
    Image menuCharImg;           // 菜单字符图像
    Image menuChar2Img;          // 菜单字符图像2
    Image titleImg;              // 标题图像
    Image helpCharImg;           // 帮助界面字符图像
    Image keyboardImg;           // 键盘/虚拟按键区域图像
    Image arrowImg;              // 箭头图像
    Image bubbleImg;             // 气泡图像
    public byte state;           // 当前游戏状态
    /**
     * Written from render's result in every update and applied at the start of the next update, so
     * a transition takes effect one frame after the input that chose it.
     */
    public byte nextState;       // 下一个游戏状态
    /**
     * Both download starts in update set this to 17. The wait screen returns it once downloading
     * is false.
     */
    public byte nextOnDone;      // 下载完成后的状态
    /**
     * Numbered apart from state. States 2, 3, 4, 5, 6, 7, 8, 17, 13, 14 and 20 map to screens 0,
     * 1, 2, 3, 4, 5, 6, 11, 7, 8 and 14 in loadScreen. update sets 10 for state 16 and 13 for
     * state 19.
     */
    byte screenId;               // 当前绘制的屏幕ID
    /**
     * Index of the first of the eight helpLines drawn. handleInput keeps it from 0 to
     * helpLines.length - 8, which is 4 for the twelve lines render builds.
     */
    int scrollPos;               // 关于屏幕滚动位置
    /**
     * Set true by update when it enters the wait screen; handleInput leaves that screen for
     * nextOnDone once it reads false.
     */
    boolean downloading;         // 是否在下载中
    /**
     * Reassigned on every render of screen 6; handleInput reads its length for the scroll limit in
     * the same frame.
     */
    String[] helpLines;          // 关于屏幕文本行
    int pendingCount;
    /**
     * Set by setState and cleared at the end of loadScreen, so each state's setup block in update
     * runs on its first frame only.
     */
    private boolean stateChanged; // 状态改变标志
    public boolean dirty;        // 脏标志，指示需要重绘

    // 菜单相关
    public byte prevState;       // 上一个游戏状态

    // 用户名编辑相关
    byte charPos;                // 字符位置
    /**
     * Each character key reloads this to 40. handleInput counts it down once per call, and when it
     * reaches 0 charPos moves to the next slot if charPos is below 6.
     */
    byte holdTimer;             // 按键后自动确认当前字符的计时器
    /**
     * Slot charPos holds the character being cycled, and 0 marks an empty slot. After a key press
     * the stored name is slots 0 to charPos; after a deletion it is slots before charPos.
     */
    byte[] nameBuf = new byte[7]; // 用户名缓冲区（最大长度7）
    /**
     * Body of the confirmation box drawn by render while confirming, and the message shown on the
     * wait screen.
     */
    String dialogText;          // 对话框文本
    /**
     * True while a new name is typed on screen 1, or while key slots are captured on page 1 of
     * screen 4; both screens test it before their normal navigation.
     */
    public boolean editing = false; // 编辑状态
    /**
     * While true, render draws the dialog box over any screen. Screens 1, 4, 10 and 11 route their
     * soft-key flags to the dialog instead of normal input.
     */
    boolean confirming;          // 确认对话框状态

    // 波浪效果相关
    byte[] waveTable = new byte[]{
        0, 0, 0, 1, 1, 0, 1, 0, 1, 1, 0, 1, 1, 0, 1, 1, 1, 0, 1, 1, 0, 1, 0, 0, 0, 0, 0, 
        -1, 0, -1, -1, -1, 0, -1, -1, 0, -1, 0, -1, 0, -1, -1, -1, 0, -1, 0, 0
    };

    /**
     * Start index into waveTable for the title wave. render decrements it every second frame and
     * wraps it from -1 to waveTable.length - 1.
     */
    int waveOffset = 0;          // 波浪偏移

    /**
     * canvas is assigned before the setState calls because setState calls canvas.clearInput.
     * setState(0) followed by setState(14) leaves state 14 with prevState 0, so the first update
     * runs the setup for state 14.
     */
    public GameScreens(GameCanvas canvas) {
        this.bubbles = new Bubble[10];
        this.scrollPos = 0;
        this.downloading = false;
        this.canvas = canvas;
        setState((byte) 0);
        setState((byte) 14);
        this.rng = new Random(System.currentTimeMillis());
        for (int i = 0; i < this.bubbles.length; i++) {
            this.bubbles[i] = new Bubble();
        }
    }

    // 设置游戏状态
    public void setState(byte newState) {
        // stateChanged makes the next update run its one-time setup. nextState is reset to 1 so
        // the same transition is not applied again on the next frame. canvas.clearInput is called
        // on every transition.
        this.stateChanged = true;
        // The wait screen returns to prevState when a download is left or cancelled.
        this.prevState = this.state;
        this.state = newState;
        this.nextState = 1;
        this.dirty = true;
        this.canvas.clearInput();
    }

    // 释放图像资源以节省内存
    public void releaseImages() {
        // Drops the references to seven screen images, logoImg included, then calls System.gc.
        // loadScreen always does this through enterScreen(true, -1), so the images it loads next
        // replace those of the previous screen.
        this.logoImg = null;
        this.startMenuImg = null;
        this.topImg = null;
        this.menuCharImg = null;
        this.helpCharImg = null;
        this.keyboardImg = null;
        this.titleImg = null;
        System.gc();
    }

    // 处理用户输入并返回下一个状态
    private byte handleInput() {
        // Reads input for the screen chosen by screenId. It returns 1 to stay, STATE_HUNDRED for
        // accept, 101 for replay on the results screen, or a state number. It runs at the end of
        // render, so any field it changes is drawn on the following frame.
        switch (screenId) {
            case 0: // 主菜单
                // Any of three flags accepts at once, and update then picks the destination from
                // cursor.
                if (canvas.consumeFlag(131072, true) || canvas.consumeFlag(4096, true) || canvas.consumeFlag(32, true)) {
                    return STATE_HUNDRED;
                }
                if (canvas.consumeFlag(1024, true) || canvas.consumeFlag(4, true)) {
                    // COORDS_B holds two values per menu item, so half its length is the item
                    // count. Adding the count before % keeps the result non-negative; with 7
                    // items, cursor 0 moves to (0 - 1 + 7) % 7 = 6.
                    int menuItemCount = ScreenConfig.COORDS_B.length / 2;
                    cursor = (byte) ((cursor - 1 + menuItemCount) % menuItemCount);
                } else if (canvas.consumeFlag(16384, true) || canvas.consumeFlag(256, true)) {
                    int menuItemCount = ScreenConfig.COORDS_B.length / 2;
                    cursor = (byte) ((cursor + 1 + menuItemCount) % menuItemCount);
                } else if (canvas.hasFlag(131072, true)) {
                    return STATE_HUNDRED;
                } else if (canvas.hasFlag(262144, true)) {
                    cursor = 6;
                    return STATE_HUNDRED;
                }
                break;
            case 1: // 选择用户名界面
                // While the delete dialog is open, only the two dialog flags act, and every other
                // key returns 1 so the list stays put.
                if (confirming) {
                    if (canvas.hasFlag(131072, true)) {
                        // Removes the name at the absolute index and saves at once. The selection
                        // then steps back one row unless it was already on the first entry,
                        // crossing to the previous page when cursor drops below 0; page 1 row 0
                        // becomes page 0 row 6.
                        canvas.settings.names.removeElementAt(pageIndex * 7 + cursor);
                        canvas.settings.save();
                        if ((pageIndex * 7 + cursor - 1) >= 0) {
                            cursor--;
                            if (cursor < 0) {
                                pageIndex--;
                                cursor += 7;
                            }
                        }
                        confirming = false;
                        canvas.setMessages("\u9009\u62e9", "\u8fd4\u56de");
                    } else if (canvas.hasFlag(262144, true)) {
                        confirming = false;
                        canvas.setMessages("\u9009\u62e9", "\u8fd4\u56de");
                    }
                    return STATE_ONE;
                }
                // Counts down on every call, even with no key held. After 40 idle calls the
                // current character is kept and entry moves to the next slot. At slot 6 there is
                // no next slot, so charPos stays.
                if (holdTimer > 0) {
                    holdTimer--;
                    if (holdTimer == 0 && charPos + 1 < 7) {
                        charPos++;
                    }
                }
                // New-name entry. The name being typed is always the last element of
                // settings.names, appended when entry started, and each edit rewrites that element
                // with setElementAt.
                if (editing) {
                    if (canvas.consumeFlag(2048, true) || canvas.consumeFlag(524288, true)) {
                        // Deletion: a filled current slot is cleared in place; an empty one makes
                        // charPos step back and clears the previous slot. The stored name is
                        // rebuilt from the slots before charPos, so with slots 0 and 1 filled and
                        // charPos 1, only slot 0 remains in the name.
                        if (charPos > 0) {
                            if (nameBuf[charPos] != 0) {
                                nameBuf[charPos] = 0;
                                holdTimer = 0;
                            } else {
                                charPos--;
                                nameBuf[charPos] = 0;
                            }
                            canvas.settings.names.setElementAt(new String(nameBuf, 0, charPos), canvas.settings.names.size() - 1);
                        } else if (nameBuf[charPos] != 0) {
                            nameBuf[charPos] = 0;
                            holdTimer = 0;
                        }
                    } else if (canvas.consumeFlag(4096, true) || canvas.hasFlag(131072, true)) {
                        editing = false;
                        canvas.setMessages("\u9009\u62e9", "\u8fd4\u56de");
                        if (charPos == 0 && nameBuf[charPos] == 0) {
                            canvas.settings.names.removeElementAt(canvas.settings.names.size() - 1);
                            pageIndex = 0;
                            cursor = 0;
                        } else {
                            String name = (String) canvas.settings.names.elementAt(canvas.settings.names.size() - 1);
                            for (int i = 0; i < canvas.settings.names.size() - 1; i++) {
                                if (name.equals((String) canvas.settings.names.elementAt(i))) {
                                    canvas.settings.names.removeElementAt(canvas.settings.names.size() - 1);
                                    canvas.settings.label = name;
                                    syncCursor();
                                    break;
                                }
                            }
                            canvas.settings.save();
                        }
                    } else if (canvas.hasFlag(262144, true)) {
                        editing = false;
                        canvas.setMessages("\u9009\u62e9", "\u8fd4\u56de");
                        canvas.settings.names.removeElementAt(canvas.settings.names.size() - 1);
                        pageIndex = 0;
                        cursor = 0;
                    } else if (canvas.consumeFlag(1, true)) {
                        switch (nameBuf[charPos]) {
                            case 0:
                                nameBuf[charPos] = 48;
                                break;
                            case 32:
                                nameBuf[charPos] = 48;
                                break;
                            case 48:
                                nameBuf[charPos] = 32;
                                break;
                            default:
                                if (charPos + 1 < 7) {
                                    charPos++;
                                    nameBuf[charPos] = 48;
                                }
                                break;
                        }
                        holdTimer = 40;
                        canvas.settings.names.setElementAt(new String(nameBuf, 0, charPos + 1), canvas.settings.names.size() - 1);
                    } else if (canvas.consumeFlag(2, true)) {
                        switch (nameBuf[charPos]) {
                            case 0:
                                nameBuf[charPos] = 49;
                                break;
                            case 46:
                                nameBuf[charPos] = 49;
                                break;
                            default:
                                if (charPos + 1 < 7) {
                                    charPos++;
                                    nameBuf[charPos] = 49;
                                }
                                break;
                            case 49:
                                nameBuf[charPos] = 46;
                                break;
                        }
                        holdTimer = 40;
                        canvas.settings.names.setElementAt(new String(nameBuf, 0, charPos + 1), canvas.settings.names.size() - 1);
                    } else if (canvas.consumeFlag(4, true)) {
                        switch (nameBuf[charPos]) {
                            case 0:
                                nameBuf[charPos] = 65;
                                break;
                            case 50:
                                nameBuf[charPos] = 65;
                                break;
                            case 65:
                                nameBuf[charPos] = 66;
                                break;
                            case 66:
                                nameBuf[charPos] = 67;
                                break;
                            case 67:
                                nameBuf[charPos] = 50;
                                break;
                            default:
                                if (charPos + 1 < 7) {
                                    charPos++;
                                    nameBuf[charPos] = 65;
                                }
                                break;
                        }
                        holdTimer = 40;
                        canvas.settings.names.setElementAt(new String(nameBuf, 0, charPos + 1), canvas.settings.names.size() - 1);
                    } else if (canvas.consumeFlag(8, true)) {
                        switch (nameBuf[charPos]) {
                            case 0:
                                nameBuf[charPos] = 68;
                                break;
                            case 51:
                                nameBuf[charPos] = 68;
                                break;
                            case 68:
                                nameBuf[charPos] = 69;
                                break;
                            case 69:
                                nameBuf[charPos] = 70;
                                break;
                            case 70:
                                nameBuf[charPos] = 51;
                                break;
                            default:
                                if (charPos + 1 < 7) {
                                    charPos++;
                                    nameBuf[charPos] = 68;
                                }
                                break;
                        }
                        holdTimer = 40;
                        canvas.settings.names.setElementAt(new String(nameBuf, 0, charPos + 1), canvas.settings.names.size() - 1);
                    } else if (canvas.consumeFlag(16, true)) {
                        switch (nameBuf[charPos]) {
                            case 0:
                                nameBuf[charPos] = 71;
                                break;
                            case 52:
                                nameBuf[charPos] = 71;
                                break;
                            case 71:
                                nameBuf[charPos] = 72;
                                break;
                            case 72:
                                nameBuf[charPos] = 73;
                                break;
                            case 73:
                                nameBuf[charPos] = 52;
                                break;
                            default:
                                if (charPos + 1 < 7) {
                                    charPos++;
                                    nameBuf[charPos] = 71;
                                }
                                break;
                        }
                        holdTimer = 40;
                        canvas.settings.names.setElementAt(new String(nameBuf, 0, charPos + 1), canvas.settings.names.size() - 1);
                    } else if (canvas.consumeFlag(32, true)) {
                        switch (nameBuf[charPos]) {
                            case 0:
                                nameBuf[charPos] = 74;
                                break;
                            case 53:
                                nameBuf[charPos] = 74;
                                break;
                            case 74:
                                nameBuf[charPos] = 75;
                                break;
                            case 75:
                                nameBuf[charPos] = 76;
                                break;
                            case 76:
                                nameBuf[charPos] = 53;
                                break;
                            default:
                                if (charPos + 1 < 7) {
                                    charPos++;
                                    nameBuf[charPos] = 74;
                                }
                                break;
                        }
                        holdTimer = 40;
                        canvas.settings.names.setElementAt(new String(nameBuf, 0, charPos + 1), canvas.settings.names.size() - 1);
                    } else if (canvas.consumeFlag(64, true)) {
                        switch (nameBuf[charPos]) {
                            case 0:
                                nameBuf[charPos] = 77;
                                break;
                            case 54:
                                nameBuf[charPos] = 77;
                                break;
                            case 77:
                                nameBuf[charPos] = 78;
                                break;
                            case 78:
                                nameBuf[charPos] = 79;
                                break;
                            case 79:
                                nameBuf[charPos] = 54;
                                break;
                            default:
                                if (charPos + 1 < 7) {
                                    charPos++;
                                    nameBuf[charPos] = 77;
                                }
                                break;
                        }
                        holdTimer = 40;
                        canvas.settings.names.setElementAt(new String(nameBuf, 0, charPos + 1), canvas.settings.names.size() - 1);
                    } else if (canvas.consumeFlag(128, true)) {
                        switch (nameBuf[charPos]) {
                            case 0:
                                nameBuf[charPos] = 80;
                                break;
                            case 55:
                                nameBuf[charPos] = 80;
                                break;
                            case 80:
                                nameBuf[charPos] = 81;
                                break;
                            case 81:
                                nameBuf[charPos] = 82;
                                break;
                            case 82:
                                nameBuf[charPos] = 83;
                                break;
                            case 83:
                                nameBuf[charPos] = 55;
                                break;
                            default:
                                if (charPos + 1 < 7) {
                                    charPos++;
                                    nameBuf[charPos] = 80;
                                }
                                break;
                        }
                        holdTimer = 40;
                        canvas.settings.names.setElementAt(new String(nameBuf, 0, charPos + 1), canvas.settings.names.size() - 1);
                    } else if (canvas.consumeFlag(256, true)) {
                        switch (nameBuf[charPos]) {
                            case 0:
                                nameBuf[charPos] = 84;
                                break;
                            case 56:
                                nameBuf[charPos] = 84;
                                break;
                            case 84:
                                nameBuf[charPos] = 85;
                                break;
                            case 85:
                                nameBuf[charPos] = 86;
                                break;
                            case 86:
                                nameBuf[charPos] = 56;
                                break;
                            default:
                                if (charPos + 1 < 7) {
                                    charPos++;
                                    nameBuf[charPos] = 84;
                                }
                                break;
                        }
                        holdTimer = 40;
                        canvas.settings.names.setElementAt(new String(nameBuf, 0, charPos + 1), canvas.settings.names.size() - 1);
                    } else if (canvas.consumeFlag(512, true)) {
                        switch (nameBuf[charPos]) {
                            case 0:
                                nameBuf[charPos] = 87;
                                break;
                            case 57:
                                nameBuf[charPos] = 87;
                                break;
                            case 87:
                                nameBuf[charPos] = 88;
                                break;
                            case 88:
                                nameBuf[charPos] = 89;
                                break;
                            case 89:
                                nameBuf[charPos] = 90;
                                break;
                            case 90:
                                nameBuf[charPos] = 57;
                                break;
                            default:
                                if (charPos + 1 < 7) {
                                    charPos++;
                                    nameBuf[charPos] = 87;
                                }
                                break;
                        }
                        holdTimer = 40;
                        canvas.settings.names.setElementAt(new String(nameBuf, 0, charPos + 1), canvas.settings.names.size() - 1);
                    } else if (canvas.consumeFlag(32768, true)) {
                        switch (nameBuf[charPos]) {
                            case 0:
                                nameBuf[charPos] = 42;
                                break;
                            case 42:
                                nameBuf[charPos] = 43;
                                break;
                            case 43:
                                nameBuf[charPos] = 42;
                                break;
                            default:
                                if (charPos + 1 < 7) {
                                    charPos++;
                                    nameBuf[charPos] = 42;
                                }
                                break;
                        }
                        holdTimer = 40;
                        canvas.settings.names.setElementAt(new String(nameBuf, 0, charPos + 1), canvas.settings.names.size() - 1);
                    } else if (canvas.consumeFlag(65536, true)) {
                        switch (nameBuf[charPos]) {
                            case 0:
                                nameBuf[charPos] = 35;
                                break;
                            case 35:
                                nameBuf[charPos] = 45;
                                break;
                            case 45:
                                nameBuf[charPos] = 95;
                                break;
                            case 95:
                                nameBuf[charPos] = 35;
                                break;
                            default:
                                if (charPos + 1 < 7) {
                                    charPos++;
                                    nameBuf[charPos] = 35;
                                }
                                break;
                        }
                        holdTimer = 40;
                        canvas.settings.names.setElementAt(new String(nameBuf, 0, charPos + 1), canvas.settings.names.size() - 1);
                    }
                } else {
                    // List navigation over settings.names, seven rows per page, with the absolute
                    // index pageIndex * 7 + cursor.
                    if (canvas.consumeFlag(4096, true)) {
                        return STATE_HUNDRED;
                    }
                    // Up from the first entry wraps to the last: with 16 names that is page 15 / 7
                    // = 2, row 15 % 7 = 1. An empty list leaves the selection as it is.
                    if (canvas.consumeFlag(1024, true)) {
                        if ((pageIndex * 7 + cursor - 1) >= 0) {
                            cursor--;
                            if (cursor < 0) {
                                pageIndex--;
                                cursor += 7;
                            }
                        } else if (canvas.settings.names.size() > 0) {
                            pageIndex = (canvas.settings.names.size() - 1) / 7;
                            cursor = (canvas.settings.names.size() - 1) % 7;
                        }
                    } else if (canvas.consumeFlag(16384, true)) {
                        if (pageIndex * 7 + cursor + 1 < canvas.settings.names.size()) {
                            cursor++;
                            if (cursor >= 7) {
                                pageIndex++;
                                cursor -= 7;
                            }
                        } else {
                            pageIndex = 0;
                            cursor = 0;
                        }
                    } else if (canvas.consumeFlag(2048, true)) {
                        // Since cursor is below 7, (pageIndex - 1) * 7 + cursor is non-negative
                        // only when pageIndex is at least 1, so this stops at page 0 and keeps the
                        // row.
                        if ((pageIndex - 1) * 7 + cursor >= 0) {
                            pageIndex--;
                        }
                    } else if (canvas.consumeFlag(8192, true)) {
                        // Keeps the row when the next page has it, otherwise lands on that page's
                        // last entry. With 10 names on page 0 row 5, 7 + 5 = 12 is not below 10
                        // but 7 is, so the result is page 1, row 10 - 7 - 1 = 2.
                        if ((pageIndex + 1) * 7 + cursor < canvas.settings.names.size()) {
                            pageIndex++;
                        } else if ((pageIndex + 1) * 7 < canvas.settings.names.size()) {
                            pageIndex++;
                            cursor = canvas.settings.names.size() - pageIndex * 7 - 1;
                        }
                    } else if (canvas.hasFlag(131072, true)) {
                        return STATE_HUNDRED;
                    } else if (canvas.hasFlag(262144, true)) {
                        cursor = 0;
                        canvas.setMessages("", "");
                        return 2;
                    } else if (canvas.consumeFlag(32768, true)) {
                        editing = true;
                        canvas.setMessages("\u786e\u5b9a", "\u53d6\u6d88");
                        for (int i = 0; i < 7; i++) {
                            nameBuf[i] = 0;
                        }
                        charPos = 0;
                        canvas.settings.names.addElement(new String(nameBuf, 0, charPos));
                        pageIndex = (canvas.settings.names.size() - 1) / 7;
                        cursor = (canvas.settings.names.size() - 1) % 7;
                    } else if (canvas.consumeFlag(524288, true) && canvas.settings.names.size() > 0) {
                        confirming = true;
                        dialogText = "\u60a8\u786e\u8ba4\u8981\u5220\u9664\u8be5\u7528\u6237\u540d\u5417?";
                        canvas.setMessages("\u662f", "\u5426");
                    }
                }
                int visibleItemCount = canvas.settings.names.size() - pageIndex * 7 > 7 ? 7 : canvas.settings.names.size() - pageIndex * 7;
                break;
            case 2: // 歌曲选择界面
                // Song list over settings.musicEntries with the same seven-row paging as the name
                // list; each direction also responds to a second flag.
                if (canvas.consumeFlag(4096, true) || canvas.consumeFlag(32, true)) {
                    return STATE_HUNDRED;
                }
                if (canvas.consumeFlag(1024, true) || canvas.consumeFlag(4, true)) {
                    if ((pageIndex * 7 + cursor - 1) >= 0) {
                        cursor--;
                        if (cursor < 0) {
                            pageIndex--;
                            cursor += 7;
                        }
                    } else if (canvas.settings.musicEntries.size() > 0) {
                        pageIndex = (canvas.settings.musicEntries.size() - 1) / 7;
                        cursor = (canvas.settings.musicEntries.size() - 1) % 7;
                    }
                } else if (canvas.consumeFlag(16384, true) || canvas.consumeFlag(256, true)) {
                    if (pageIndex * 7 + cursor + 1 < canvas.settings.musicEntries.size()) {
                        cursor++;
                        if (cursor >= 7) {
                            pageIndex++;
                            cursor -= 7;
                        }
                    } else {
                        pageIndex = 0;
                        cursor = 0;
                    }
                } else if (canvas.consumeFlag(2048, true) || canvas.consumeFlag(16, true)) {
                    if ((pageIndex - 1) * 7 + cursor >= 0) {
                        pageIndex--;
                    }
                } else if (canvas.consumeFlag(8192, true) || canvas.consumeFlag(64, true)) {
                    if ((pageIndex + 1) * 7 + cursor < canvas.settings.musicEntries.size()) {
                        pageIndex++;
                    } else if ((pageIndex + 1) * 7 < canvas.settings.musicEntries.size()) {
                        pageIndex++;
                        cursor = canvas.settings.musicEntries.size() - pageIndex * 7 - 1;
                    }
                } else if (canvas.hasFlag(131072, true)) {
                    return STATE_HUNDRED;
                } else if (canvas.hasFlag(262144, true)) {
                    // Returning 3 goes back to the name screen.
                    return 3;
                }
                break;
            case 3: // 关卡结算界面
                // Results screen: 101 makes update reload and replay the same song, and both other
                // flags return 4, the song list.
                if (canvas.hasFlag(131072, true)) {
                    return 101;
                }
                if (canvas.hasFlag(262144, true)) {
                    return 4;
                }
                if (canvas.consumeFlag(4096, true)) {
                    return 4;
                }
                break;
            case 4: // 按键设置界面
                // Page 0 shows instructions. Page 1 holds the five key slots and three option
                // rows, and switching pages also sets the soft-key labels.
                if (canvas.consumeFlag(2048, true) || canvas.consumeFlag(16, true)) {
                    pageIndex = 0;
                    canvas.setMessages("", "");
                }
                if (canvas.consumeFlag(8192, true) || canvas.consumeFlag(64, true)) {
                    pageIndex = 1;
                    canvas.setMessages("\u4fee\u6539", "\u9000\u51fa");
                }
                if (pageIndex == 1) {
                    // Exit dialog. Accepting saves the settings; declining calls clearLists then
                    // load, so unsaved changes are replaced by the stored ones. Both paths return
                    // 2 after enterScreen(true, 1), which leaves the main menu on item 1.
                    if (confirming) {
                        if (canvas.hasFlag(131072, true)) {
                            confirming = false;
                            editing = false;
                            canvas.settings.save();
                            enterScreen(true, 1);
                            canvas.setMessages("", "");
                            return 2;
                        }
                        if (canvas.hasFlag(262144, true)) {
                            confirming = false;
                            editing = false;
                            canvas.settings.clearLists();
                            canvas.settings.load();
                            enterScreen(true, 1);
                            canvas.setMessages("", "");
                            return 2;
                        }
                        return STATE_ONE;
                    }
                    // While editing, flags 4096 and 32 are not tested here, so they stay for the
                    // key-capture loop below and only flag 131072 acts. Row 0 toggles editing and
                    // calls backupThresholds when editing starts. Row 1 calls initThresholds, row
                    // 2 flips initialized, and row 3 saves and leaves.
                    if (!editing && canvas.consumeFlag(4096, true) || !editing && canvas.consumeFlag(32, true) || canvas.hasFlag(131072, true)) {
                        if (cursor == 0) {
                            if (editing) {
                                editing = false;
                                canvas.setMessages("\u4fee\u6539", "\u9000\u51fa");
                            } else {
                                editing = true;
                                canvas.settings.backupThresholds();
                                canvas.setMessages("\u786e\u8ba4", "\u53d6\u6d88");
                                charPos = 0;
                            }
                        } else if (cursor == 1) {
                            canvas.settings.initThresholds();
                        } else if (cursor == 2) {
                            canvas.settings.initialized = !canvas.settings.initialized;
                        } else if (cursor == 3) {
                            editing = false;
                            canvas.settings.save();
                            enterScreen(true, 1);
                            canvas.setMessages("", "");
                            return 2;
                        }
                    } else if (canvas.hasFlag(262144, true)) {
                        // On row 0 while editing, flag 262144 ends editing with restoreThresholds.
                        // Anywhere else it opens the save dialog.
                        if (cursor == 0 && editing) {
                            editing = false;
                            canvas.settings.restoreThresholds();
                            canvas.setMessages("\u4fee\u6539", "\u9000\u51fa");
                        } else {
                            confirming = true;
                            dialogText = "\u662f\u5426\u4fdd\u5b58\u8bbe\u7f6e?";
                            canvas.setMessages("\u662f", "\u5426");
                        }
                    }
                    if (editing) {
                        // Key capture: each listed flag that is consumed is written to slot
                        // charPos, which then advances round the five slots. If the key is already
                        // in slot j, the two slots swap instead, so keys that start distinct stay
                        // distinct. With charPos 0 and the key in slot 2, slot 2 takes slot 0's
                        // old key, slot 0 takes the new key, and charPos becomes 1. The list
                        // includes the movement flags, so they are bound rather than used for
                        // navigation.
                        int[] keyCodes = new int[]{1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 32768, 65536, 1024, 16384, 2048, 8192, 4096};
                        for (int i = 0; i < keyCodes.length; i++) {
                            if (canvas.consumeFlag(keyCodes[i], true)) {
                                boolean assigned = false;
                                for (int j = 0; j < 5; j++) {
                                    if (canvas.settings.LEVEL_THRESHOLDS[j] == keyCodes[i]) {
                                        assigned = true;
                                        canvas.settings.LEVEL_THRESHOLDS[j] = canvas.settings.LEVEL_THRESHOLDS[charPos];
                                        canvas.settings.LEVEL_THRESHOLDS[charPos] = keyCodes[i];
                                        charPos = (byte) ((charPos + 1) % 5);
                                        break;
                                    }
                                }
                                if (!assigned) {
                                    canvas.settings.LEVEL_THRESHOLDS[charPos] = keyCodes[i];
                                    charPos = (byte) ((charPos + 1) % 5);
                                }
                            }
                        }
                    } else {
                        // Four option rows, 0 to 3, with no wrap; each move sets the soft-key
                        // labels for the new row.
                        if ((canvas.consumeFlag(1024, true) || canvas.consumeFlag(4, true)) && cursor > 0) {
                            cursor--;
                            switch (cursor) {
                                case 0:
                                    canvas.setMessages("\u4fee\u6539", "\u9000\u51fa");
                                    break;
                                case 1:
                                    canvas.setMessages("\u6062\u590d", "\u9000\u51fa");
                                    break;
                                case 2:
                                    canvas.setMessages("\u4fee\u6539", "\u9000\u51fa");
                                    break;
                                case 3:
                                    canvas.setMessages("\u786e\u5b9a", "\u9000\u51fa");
                                    break;
                            }
                        } else if ((canvas.consumeFlag(16384, true) || canvas.consumeFlag(256, true)) && cursor < 3) {
                            cursor++;
                            switch (cursor) {
                                case 0:
                                    canvas.setMessages("\u4fee\u6539", "\u9000\u51fa");
                                    break;
                                case 1:
                                    canvas.setMessages("\u6062\u590d", "\u9000\u51fa");
                                    break;
                                case 2:
                                    canvas.setMessages("\u4fee\u6539", "\u9000\u51fa");
                                    break;
                                case 3:
                                    canvas.setMessages("\u786e\u5b9a", "\u9000\u51fa");
                                    break;
                            }
                        }
                    }
                }
                break;
            case 5: // 帮助界面
                // Two-page text screen: up and down pick page 0 or 1. Flag 262144 returns 2
                // straight to the main menu, and the accept flags reset the page and return
                // STATE_HUNDRED.
                if (canvas.hasFlag(131072, true)) {
                    pageIndex = 0;
                    return STATE_HUNDRED;
                }
                if (canvas.hasFlag(262144, true)) {
                    canvas.setMessages("", "");
                    return 2;
                }
                if (canvas.consumeFlag(4096, true) || canvas.consumeFlag(32, true)) {
                    pageIndex = 0;
                    return STATE_HUNDRED;
                }
                if (canvas.consumeFlag(1024, true) || canvas.consumeFlag(4, true)) {
                    pageIndex = 0;
                } else if (canvas.consumeFlag(16384, true) || canvas.consumeFlag(256, true)) {
                    pageIndex = 1;
                }
                break;
            case 6: // 关于界面
                // The scroll limit reads helpLines, which render has already filled this frame
                // because handleInput runs at its end.
                if (canvas.hasFlag(131072, true)) {
                    scrollPos = 0;
                    return STATE_HUNDRED;
                }
                if (canvas.hasFlag(262144, true)) {
                    canvas.setMessages("", "");
                    return 2;
                }
                if (canvas.consumeFlag(4096, true) || canvas.consumeFlag(32, true)) {
                    scrollPos = 0;
                    return STATE_HUNDRED;
                }
                if ((canvas.consumeFlag(1024, true) || canvas.consumeFlag(4, true)) && scrollPos > 0) {
                    scrollPos--;
                } else if ((canvas.consumeFlag(16384, true) || canvas.consumeFlag(256, true)) && scrollPos < helpLines.length - 8) {
                    scrollPos++;
                }
                break;
            case 7: // 标志画面
            case 8:
            case 14:
                // Logo screens: timer drops once per call, two flags skip early, and at 0 the
                // screen returns STATE_HUNDRED. A timer of 60 therefore lasts 61 calls.
                if (timer > 0) {
                    timer--;
                    if (canvas.consumeFlag(4096, true) || canvas.consumeFlag(32, true)) {
                        return STATE_HUNDRED;
                    }
                } else {
                    return STATE_HUNDRED;
                }
                break;
            case 10: // 歌曲管理界面
                // Downloaded-song list over fileEntries, six rows per page. The accept and
                // flag-262144 checks come before the dialog guard so that update can answer the
                // delete dialog; other input is ignored while confirming.
                if (canvas.hasFlag(131072, true)) {
                    return STATE_HUNDRED;
                }
                if (canvas.hasFlag(262144, true)) {
                    return 9;
                }
                if (confirming) {
                    return STATE_ONE;
                }
                if (canvas.consumeFlag(1024, true) || canvas.consumeFlag(4, true)) {
                    if ((pageIndex * 6 + cursor - 1) >= 0) {
                        cursor--;
                        if (cursor < 0) {
                            pageIndex--;
                            cursor += 6;
                        }
                    } else if (canvas.settings.fileEntries.size() > 0) {
                        pageIndex = (canvas.settings.fileEntries.size() - 1) / 6;
                        cursor = (canvas.settings.fileEntries.size() - 1) % 6;
                    }
                } else if (canvas.consumeFlag(16384, true) || canvas.consumeFlag(256, true)) {
                    if (pageIndex * 6 + cursor + 1 < canvas.settings.fileEntries.size()) {
                        cursor++;
                        if (cursor >= 6) {
                            pageIndex++;
                            cursor -= 6;
                        }
                    } else {
                        pageIndex = 0;
                        cursor = 0;
                    }
                } else if (canvas.consumeFlag(2048, true) || canvas.consumeFlag(16, true)) {
                    if ((pageIndex - 1) * 6 + cursor >= 0) {
                        pageIndex--;
                    }
                } else if (canvas.consumeFlag(8192, true) || canvas.consumeFlag(64, true)) {
                    if ((pageIndex + 1) * 6 + cursor < canvas.settings.fileEntries.size()) {
                        pageIndex++;
                    } else if ((pageIndex + 1) * 6 < canvas.settings.fileEntries.size()) {
                        pageIndex++;
                        cursor = canvas.settings.fileEntries.size() - pageIndex * 6 - 1;
                    }
                } else if (canvas.consumeFlag(524288, true)) {
                    // Only opens the dialog; update deletes the song when the dialog is accepted.
                    if (canvas.settings.fileEntries.size() > 0) {
                        confirming = true;
                        dialogText = "\u5220\u9664\u64cd\u4f5c\u5c06\u4f7f\u8be5\u6b4c\u66f2\u4ece\u624b\u673a\u79fb\u9664,\u82e5\u60f3\u518d\u73a9\u9700\u91cd\u65b0\u4e0b\u8f7d,\u60a8\u786e\u8ba4\u8981\u5220\u9664\u5417?";
                        canvas.setMessages("\u662f", "\u5426");
                    }
                }
                break;
            case 11: // 在线下载歌曲列表
                // Online list over listEntries, three rows per page. Its dialog is the
                // duplicate-song notice, which flag 262144 closes while restoring the soft-key
                // labels.
                if (confirming) {
                    if (canvas.hasFlag(131072, true)) {
                        return STATE_HUNDRED;
                    }
                    if (canvas.hasFlag(262144, true)) {
                        confirming = false;
                        dialogText = "";
                        canvas.setMessages("\u4e0b\u8f7d", "\u8fd4\u56de");
                    }
                    return STATE_ONE;
                }
                if (canvas.consumeFlag(4096, true) || canvas.consumeFlag(32, true)) {
                    return STATE_HUNDRED;
                }
                if (canvas.consumeFlag(1024, true) || canvas.consumeFlag(4, true)) {
                    if ((pageIndex * 3 + cursor - 1) >= 0) {
                        cursor--;
                        if (cursor < 0) {
                            pageIndex--;
                            cursor += 3;
                        }
                    } else if (canvas.settings.listEntries.size() > 0) {
                        pageIndex = (canvas.settings.listEntries.size() - 1) / 3;
                        cursor = (canvas.settings.listEntries.size() - 1) % 3;
                    }
                } else if (canvas.consumeFlag(16384, true) || canvas.consumeFlag(256, true)) {
                    if (pageIndex * 3 + cursor + 1 < canvas.settings.listEntries.size()) {
                        cursor++;
                        if (cursor >= 3) {
                            pageIndex++;
                            cursor -= 3;
                        }
                    } else {
                        pageIndex = 0;
                        cursor = 0;
                    }
                } else if (canvas.consumeFlag(2048, true) || canvas.consumeFlag(16, true)) {
                    if ((pageIndex - 1) * 3 + cursor >= 0) {
                        pageIndex--;
                    }
                } else if (canvas.consumeFlag(8192, true) || canvas.consumeFlag(64, true)) {
                    if ((pageIndex + 1) * 3 + cursor < canvas.settings.listEntries.size()) {
                        pageIndex++;
                    } else if ((pageIndex + 1) * 3 < canvas.settings.listEntries.size()) {
                        pageIndex++;
                        cursor = canvas.settings.listEntries.size() - pageIndex * 3 - 1;
                    }
                } else if (canvas.hasFlag(131072, true)) {
                    return STATE_HUNDRED;
                } else if (canvas.hasFlag(262144, true)) {
                    // Returns 16, the downloaded-song screen.
                    return 16;
                }
                break;
            case 13: // 下载中界面
                // Wait screen. Once downloading is false it moves on to nextOnDone. While a
                // download runs, it returns to prevState, the screen that started the wait, on any
                // of three inputs: flag 131072; an accept flag while either soft-key label equals
                // the given text; or flag 262144, which also calls optionScreen.cancel.
                if (!this.downloading) {
                    return nextOnDone;
                }
                if (!canvas.hasFlag(131072, true)) {
                    if ((canvas.topText.equals("\u786e\u5b9a") || canvas.bottomText.equals("\u786e\u5b9a")) && (canvas.consumeFlag(32, true) || canvas.consumeFlag(4096, true))) {
                        return prevState;
                    }
                    if (canvas.hasFlag(262144, true)) {
                        canvas.optionScreen.cancel();
                        return prevState;
                    }
                } else {
                    return prevState;
                }
                break;
        }
        // Reached when no screen branch chose anything: stay in the current state.
        return 1;
    }

    // 生成0到bound-1的随机整数
    private int randomInt(int bound) {
        // Maps any int to 0 to bound - 1 for a positive bound. The add-then-modulo corrects Java's
        // negative remainders: -7 with bound 12 gives -7 % 12 = -7, then (-7 + 12) % 12 = 5.
        return ((rng.nextInt() % bound) + bound) % bound;
    }

    // 加载指定屏幕
    private void loadScreen(byte screen) {
        // Every screen first runs enterScreen(true, -1), which drops the old images, releases
        // frameTimer, resets pageIndex and bgColor and keeps cursor. A caller that wants a
        // particular cursor sets it through enterScreen before the transition or after this call.
        enterScreen(true, -1);
        switch (screen) {
            case 2:
                screenId = 0;
                try {
                    startMenuImg = Image.createImage("/startMenu.png");
                    menuCharImg = Image.createImage("/menuChar.png");
                    menuChar2Img = Image.createImage("/menuChar2.png");
                    titleImg = Image.createImage("/mainTitle.png");
                    arrowImg = Image.createImage("/jiantou.png");
                } catch (IOException e) {
                    // ignore
                }
                break;
            // These states start frameTimer sequence 2 with -1 and then fall through into case 5,
            // which skips that step. Each picks its screenId and any extra image, and all share
            // the bubble, top and helpChar images. State 16 matches none of the branches and gets
            // screenId 10 from update.
            case 3:
            case 4:
            case 6:
            case 7:
            case 8:
            case 16:
            case 17:
                canvas.frameTimer.play((byte) 2, -1);
                canvas.frameTimer.resume();
            case 5:
                if (screen == 3) {
                    screenId = 1;
                    try {
                        keyboardImg = Image.createImage("/keyboard.png");
                    } catch (IOException e) {
                        // ignore
                    }
                } else if (screen == 4) {
                    screenId = 2;
                } else if (screen == STATE_SIX) {
                    screenId = 4;
                    try {
                        keyboardImg = Image.createImage("/pad1.png");
                        // cursor is reset only when pad1.png loads, because the assignment sits
                        // inside the try.
                        cursor = 0;
                    } catch (IOException e) {
                        // ignore
                    }
                } else if (screen == STATE_EIGHT) {
                    screenId = 6;
                } else if (screen == 5) {
                    screenId = 3;
                } else if (screen == 17) {
                    screenId = 11;
                } else if (screen == 7) {
                    screenId = 5;
                    bgColor = 0;
                    try {
                        menuCharImg = Image.createImage("/greenbtn.png");
                        menuChar2Img = Image.createImage("/redbtn.png");
                    } catch (IOException e) {
                        // ignore
                    }
                }
                try {
                    bubbleImg = Image.createImage("/bubble.png");
                    topImg = Image.createImage("/setTop.png");
                    helpCharImg = Image.createImage("/helpChar.png");
                } catch (IOException e) {
                    // ignore
                }
                break;
            // Logo screens: white background, logoImg drawn by render, and a timer of 60 or 40
            // calls.
            case STATE_THIRTEEN:
                screenId = 7;
                bgColor = 16777215;
                timer = 60;
                try {
                    logoImg = Image.createImage("/monternet.png");
                } catch (IOException e) {
                    // ignore
                }
                break;
            case STATE_FOURTEEN:
                screenId = 8;
                bgColor = 16777215;
                timer = 60;
                try {
                    logoImg = Image.createImage("/logoMET.png");
                } catch (IOException e) {
                    // ignore
                }
                break;
            case STATE_TWENTY:
                screenId = 14;
                bgColor = 16777215;
                timer = 40;
                try {
                    logoImg = Image.createImage("/splogo.png");
                } catch (IOException e) {
                    // ignore
                }
                break;
        }
        // Cleared last so that the setup block in update runs only on the first frame after
        // setState.
        this.stateChanged = false;
    }

    // 准备进入新屏幕
    public void enterScreen(boolean reset, int index) {
        // Releases frameTimer, and also the screen images when reset is true. Index -1 keeps
        // cursor and any other value places it. This returns the main menu to the item that opened
        // a screen: 1, 2 and 3 from key settings, the info screen and the text screen, and 0 from
        // the logo and results screens.
        canvas.frameTimer.release();
        if (reset) {
            releaseImages();
        }
        if (index >= 0) {
            cursor = index;
        }
        pageIndex = 0;
        bgColor = 0;
    }

    // 渲染当前状态屏幕并返回下一个状态
    private byte render() {
        // Clears to bgColor and draws logoImg centred (anchor 3) when loaded. It then draws the
        // screen chosen by screenId, overlays the dialog while confirming, draws the soft-key
        // labels, and finally returns handleInput's result, so input is read after drawing.
        canvas.graphics.setColor(bgColor);
        canvas.graphics.fillRect(0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight);
        if (logoImg != null) {
            canvas.graphics.drawImage(logoImg, ScreenConfig.screenWidth >> 1, ScreenConfig.screenHeight >> 1, 3);
        }
        switch (screenId) {
            case 0: // 主菜单
                canvas.graphics.drawImage(startMenuImg, 0, 0, 20);
                // The item equal to cursor is drawn from menuChar2Img and the rest from
                // menuCharImg, each with its own pair of COORDS_A and COORDS_B values.
                for (int i = 0; i < ScreenConfig.COORDS_B.length / 2; i++) {
                    if (cursor == i) {
                        GraphicsUtil.drawImageClipped(canvas.graphics, menuChar2Img, 0, ScreenConfig.COORDS_B[cursor * 2], ScreenConfig.COORDS_A[cursor * 2], ScreenConfig.COORDS_A[cursor * 2 + 1], 51, ScreenConfig.COORDS_B[cursor * 2 + 1]);
                    } else {
                        GraphicsUtil.drawImageClipped(canvas.graphics, menuCharImg, 0, ScreenConfig.COORDS_B[i * 2], ScreenConfig.COORDS_A[i * 2], ScreenConfig.COORDS_A[i * 2 + 1], 51, ScreenConfig.COORDS_B[i * 2 + 1]);
                    }
                }
                // waveY starts at minus the entry that strip 0 adds, so strip 0 always sits at
                // offset 0. Strip i then sits at the running sum of the next i entries, which
                // makes the title ripple as waveOffset changes.
                int waveY = -waveTable[(waveTable.length - 1) - waveOffset % waveTable.length];
                for (int i = 0; i < 74; i++) {
                    waveY += waveTable[(waveTable.length - 1) - (waveOffset + i) % waveTable.length];
                    // Strip i uses i * 2 and i * 2 + 14 as its x values and 18 + waveY as its y,
                    // so only the vertical position varies along the title.
                    GraphicsUtil.drawImageClipped(canvas.graphics, titleImg, i * 2, 0, i * 2 + 14, 18 + waveY, 2, 37);
                }
                // Every second frame the start index steps back by one entry, wrapping to the
                // table's last index, which moves the ripple along.
                if (canvas.frameCount % 2 == 0) {
                    waveOffset--;
                    if (waveOffset < 0) {
                        waveOffset = waveTable.length - 1;
                    }
                }
                break;
            case 1: // 选择用户名界面
                drawBackground((byte) 5);
                GraphicsUtil.drawWrappedString(canvas.graphics, "\u8bf7\u9009\u62e9\u7528\u6237\u540d\uff0c\u6309*\u952e\u65b0\u5efa\uff0cC\u952e\u5220\u9664", ScreenConfig.screenWidth >> 1, 36, ScreenConfig.screenWidth - 20, 17, 10066431);
                // Shows up to seven names of the current page; rows past the end of the list are
                // skipped.
                for (int i = 0; i < 7; i++) {
                    if (pageIndex * 7 + i < canvas.settings.names.size()) {
                        if (i == cursor) {
                            canvas.graphics.setColor(16711680);
                        } else {
                            canvas.graphics.setColor(16777215);
                        }
                        // The row being edited shows the committed slots and then blinks: for 4
                        // frames out of 8 it shows the current character, or an underscore if the
                        // slot is empty, and a space otherwise.
                        if (editing && i == cursor) {
                            String editText = "";
                            String currentText = new String(nameBuf, 0, charPos);
                            if (canvas.frameCount % 8 < 4) {
                                if (nameBuf[charPos] == 0) {
                                    editText = currentText + '_';
                                } else {
                                    editText = currentText + (char) nameBuf[charPos];
                                }
                            } else {
                                editText = currentText + ' ';
                            }
                            // Name rows sit at 54 + (i + 1) * 18, one row lower than the song list
                            // rows on the next screen.
                            canvas.graphics.drawString(editText, ScreenConfig.screenWidth >> 1, 54 + (i + 1) * 18, 17);
                        } else if (cursor == i) {
                            GraphicsUtil.drawShadowString(canvas.graphics, 12504061, 408057, (String) canvas.settings.names.elementAt(pageIndex * 7 + i), ScreenConfig.screenWidth >> 1, 54 + (i + 1) * 18, 17);
                        } else {
                            canvas.graphics.drawString((String) canvas.settings.names.elementAt(pageIndex * 7 + i), ScreenConfig.screenWidth >> 1, 54 + (i + 1) * 18, 17);
                        }
                    }
                }
                // Paging arrows appear only when a page exists in that direction: left when
                // pageIndex > 0, right when (pageIndex + 1) * 7 is still below the list size.
                if (pageIndex > 0) {
                    GraphicsUtil.drawImageClipped(canvas.graphics, helpCharImg, ScreenConfig.SPRITE_TABLE_A[0], ScreenConfig.SPRITE_TABLE_A[0 + 1], 52, ScreenConfig.screenHeight - 17, ScreenConfig.SPRITE_TABLE_A[0 + 2], ScreenConfig.SPRITE_TABLE_A[0 + 3]);
                    canvas.graphics.setColor(16777215);
                    canvas.graphics.drawString("\u7ffb\u9875", ScreenConfig.screenWidth >> 1, ScreenConfig.screenHeight - 5, 33);
                }
                if ((pageIndex + 1) * 7 < canvas.settings.names.size()) {
                    GraphicsUtil.drawImageClipped(canvas.graphics, helpCharImg, ScreenConfig.SPRITE_TABLE_A[4], ScreenConfig.SPRITE_TABLE_A[4 + 1], ScreenConfig.screenWidth - ScreenConfig.SPRITE_TABLE_A[4 + 2] - 52, ScreenConfig.screenHeight - 17, ScreenConfig.SPRITE_TABLE_A[4 + 2], ScreenConfig.SPRITE_TABLE_A[4 + 3]);
                    canvas.graphics.setColor(16777215);
                    canvas.graphics.drawString("\u7ffb\u9875", ScreenConfig.screenWidth >> 1, ScreenConfig.screenHeight - 5, 33);
                }
                break;
            case 2: // 歌曲选择界面
                drawBackground((byte) 3);
                for (int i = 0; i < 7; i++) {
                    if (pageIndex * 7 + i < canvas.settings.musicEntries.size()) {
                        if (i == cursor) {
                            canvas.graphics.setColor(16711680);
                        } else {
                            canvas.graphics.setColor(16777215);
                        }
                        FileEntry fileEntry = (FileEntry) canvas.settings.musicEntries.elementAt(pageIndex * 7 + i);
                        String displayName = fileEntry.name;
                        // Entries with source 0 get an extra suffix; in update these are the ones
                        // loaded through settings.loadFile rather than from a resource path.
                        if (fileEntry.source == 0) {
                            displayName = displayName + "(\u8f7d)";
                        }
                        if (cursor == i) {
                            GraphicsUtil.drawShadowString(canvas.graphics, 12504061, 408057, displayName, ScreenConfig.screenWidth >> 1, 54 + i * 18, 17);
                        } else {
                            canvas.graphics.drawString(displayName, ScreenConfig.screenWidth >> 1, 54 + i * 18, 17);
                        }
                    }
                }
                if (pageIndex > 0) {
                    GraphicsUtil.drawImageClipped(canvas.graphics, helpCharImg, ScreenConfig.SPRITE_TABLE_A[0], ScreenConfig.SPRITE_TABLE_A[0 + 1], 52, ScreenConfig.screenHeight - 17, ScreenConfig.SPRITE_TABLE_A[0 + 2], ScreenConfig.SPRITE_TABLE_A[0 + 3]);
                    canvas.graphics.setColor(16777215);
                    canvas.graphics.drawString("\u7ffb\u9875", ScreenConfig.screenWidth >> 1, ScreenConfig.screenHeight - 5, 33);
                }
                if ((pageIndex + 1) * 7 < canvas.settings.musicEntries.size()) {
                    GraphicsUtil.drawImageClipped(canvas.graphics, helpCharImg, ScreenConfig.SPRITE_TABLE_A[4], ScreenConfig.SPRITE_TABLE_A[4 + 1], ScreenConfig.screenWidth - ScreenConfig.SPRITE_TABLE_A[4 + 2] - 52, ScreenConfig.screenHeight - 17, ScreenConfig.SPRITE_TABLE_A[4 + 2], ScreenConfig.SPRITE_TABLE_A[4 + 3]);
                    canvas.graphics.setColor(16777215);
                    canvas.graphics.drawString("\u7ffb\u9875", ScreenConfig.screenWidth >> 1, ScreenConfig.screenHeight - 5, 33);
                }
                break;
            case 3: // 关卡结算界面
                drawBackground((byte) 4);
                canvas.graphics.setColor(16711680);
                // Score, then the three counters from settings on one line.
                canvas.graphics.drawString("\u60a8\u7684\u5206\u6570\u4e3a\uff1a" + canvas.settings.counter, ScreenConfig.screenWidth >> 1, 42, 17);
                canvas.graphics.setColor(14540287);
                canvas.graphics.drawString("\u5b8c\u7f8e:" + canvas.settings.offset + " \u51fb\u4e2d:" + canvas.settings.state + " \u5931\u8bef:" + canvas.settings.flags, ScreenConfig.screenWidth >> 1, 64, 17);
                // Integer percentage of offset plus state over the song's note count; 45 + 30 hits
                // on 100 notes gives 75.
                canvas.graphics.drawString("\u51fb\u4e2d\u7387\u4e3a" + (canvas.settings.offset + canvas.settings.state) * 100 / canvas.pvfFile.notes.size() + "%", ScreenConfig.screenWidth >> 1, 86, 17);
                int xPos = 10;
                // Shows the five ranking slots for the current song; settings.cursor indexes
                // slotGroups in parallel with musicEntries. The row at cursor, the rank update
                // just wrote, is highlighted, and no row is when cursor is 5. Other rows whose
                // name equals label get a second colour.
                SlotInfo[] slotInfo = (SlotInfo[]) canvas.settings.slotGroups.elementAt(canvas.settings.cursor);
                for (int i = 0; i < 5; i++) {
                    if (cursor == i) {
                        canvas.graphics.setColor(16776960);
                    } else if (slotInfo[i].name.equals(canvas.settings.label)) {
                        canvas.graphics.setColor(16711680);
                    } else {
                        canvas.graphics.setColor(16777215);
                    }
                    // Name, score and accuracy columns start at x 10, 85 and 145, with top-left
                    // anchor 20.
                    canvas.graphics.drawString(new StringBuffer().append(i + 1).append(". ").append(slotInfo[i].name).toString(), xPos, 54 + (3 + i) * 18, 20);
                    canvas.graphics.drawString(new StringBuffer().append(slotInfo[i].score).append("").toString(), xPos + 75, 54 + (3 + i) * 18, 20);
                    canvas.graphics.drawString(new StringBuffer().append(slotInfo[i].accuracy).append("%").toString(), xPos + 135, 54 + (3 + i) * 18, 20);
                }
                canvas.graphics.setFont(ScreenConfig.defaultFont);
                break;
            case 4: // 按键设置界面
                drawBackground((byte) 0);
                GraphicsUtil.drawWrappedString(canvas.graphics, "\u81ea\u5b9a\u4e49\u6309\u952e\u8bbe\u7f6e", ScreenConfig.screenWidth >> 1, 32, ScreenConfig.screenWidth - 20, 17, 10066431);
                canvas.graphics.drawString("(\u5de6\u53f3\u7ffb\u9875)", ScreenConfig.screenWidth >> 1, ScreenConfig.screenHeight - 2, 33);
                if (pageIndex == 0) {
                    GraphicsUtil.drawWrappedString(canvas.graphics, "\u4e0a\u4e0b\u9009\u62e9\u9009\u9879\uff0c\u6309\u5de6\u8f6f\u952e\u6216\u786e\u8ba4\u952e\u5f00\u59cb\u4fee\u6539\uff1b\u5de6\u8f6f\u952e\u786e\u8ba4\u81ea\u5b9a\u4e49\u6309\u952e\uff0c\u53f3\u8f6f\u952e\u53d6\u6d88\u6216\u9000\u51fa\u3002", ScreenConfig.screenWidth >> 1, 42 + ScreenConfig.defaultFont.getHeight(), ScreenConfig.screenWidth - 25, 17, 16777215);
                    canvas.graphics.setFont(ScreenConfig.defaultFont);
                }
                if (pageIndex == 1) {
                    // Five equal columns, one per key slot; on a 240-pixel screen each is 48 wide,
                    // and labels centre at i * 48 + 24.
                    int columnWidth = ScreenConfig.screenWidth / 5;
                    for (int i = 0; i < 5; i++) {
                        canvas.graphics.drawImage(keyboardImg, columnWidth * i, 50, 20);
                    }
                    for (int i = 0; i < 5; i++) {
                        int color1 = 16777215;
                        int color2 = 16777215;
                        // The slot being captured gets its own colour pair; while cursor is on row
                        // 0, all other slots use the selected pair.
                        if (cursor == 0 && editing && charPos == i) {
                            color1 = 16768256;
                            color2 = 0;
                        } else if (cursor == 0) {
                            color1 = 12504061;
                            color2 = 408057;
                        }
                        GraphicsUtil.drawShadowString(canvas.graphics, color1, color2, GraphicsUtil.keyToText(canvas.settings.LEVEL_THRESHOLDS[i]), i * columnWidth + columnWidth / 2, (40 - ScreenConfig.defaultFont.getHeight()) / 2 + 50, 17);
                    }
                    // Option rows i = 0 to 2 match cursor rows 1 to 3. The second row's text ends
                    // with one of two labels depending on settings.initialized.
                    for (int i = 0; i < 3; i++) {
                        String buttonText = "";
                        if (cursor == i + 1) {
                            canvas.graphics.setColor(16711680);
                        } else {
                            canvas.graphics.setColor(16777215);
                        }
                        if (i == 0) {
                            buttonText = buttonText + "\u6062\u590d\u9ed8\u8ba4\u6309\u952e\u8bbe\u7f6e";
                        } else if (i == 1) {
                            buttonText = buttonText + "\u5f39\u594f\u65f6\u663e\u793a\u952e\u4f4d:" + (canvas.settings.initialized ? "\u5f00" : "\u5173");
                        } else if (i == 2) {
                            buttonText = buttonText + "\u4fdd\u5b58\u5e76\u9000\u51fa";
                        }
                        if (cursor == i + 1) {
                            GraphicsUtil.drawShadowString(canvas.graphics, 12504061, 408057, buttonText, 5, 100 + i * (ScreenConfig.defaultFont.getHeight() + 2), 20);
                        } else {
                            canvas.graphics.drawString(buttonText, 5, 100 + i * (ScreenConfig.defaultFont.getHeight() + 2), 20);
                        }
                    }
                }
                break;
            case 5: // 帮助界面
                drawBackground((byte) 2);
                if (pageIndex == 0) {
                    GraphicsUtil.drawWrappedString(canvas.graphics, "\u6e38\u620f\u4e2d\u4f1a\u968f\u7740\u97f3\u4e50\u4e0d\u65ad\u6709\u97f3\u7b26\u843d\u4e0b\uff0c\u4f60\u7684\u76ee\u6807\u5c31\u662f\u5728\u5b83\u4eec\u843d\u5165\u952e\u76d8\u4e0a\u9762\u7684\u6d45\u767d\u8272\u533a\u57df\u65f6\u5019\u6309\u4e0b\u76f8\u5e94\u7684\u6309\u952e\uff0c\u6839\u636e\u4f60\u7684\u6309\u952e\u65f6\u95f4\u5c06\u4f1a\u5f97\u5230\u4e0d\u540c\u7684\u5206\u6570\u548c\u7b49\u7ea7", ScreenConfig.screenWidth >> 1, 32, ScreenConfig.screenWidth - 10, 17, 16777215);
                    // The clip limits arrowImg to a 10 by 5 window near the bottom centre; the
                    // full clip is restored right after.
                    canvas.graphics.setClip((ScreenConfig.screenWidth >> 1) - 5, ScreenConfig.screenHeight - 18, 10, 5);
                    canvas.graphics.drawImage(arrowImg, ScreenConfig.screenWidth >> 1, ScreenConfig.screenHeight - 23, 17);
                    canvas.graphics.setClip(0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight);
                } else if (pageIndex == 1) {
                    canvas.graphics.drawImage(menuCharImg, 5, 42, 20);
                    GraphicsUtil.drawWrappedString(canvas.graphics, "\u8fd9\u662f\u4e00\u4e2a\u6807\u51c6\u7684\u97f3\u7b26", 55, 42, ScreenConfig.screenWidth - 67, 20, 16777215);
                    canvas.graphics.drawImage(menuChar2Img, 5, 78, 20);
                    GraphicsUtil.drawWrappedString(canvas.graphics, "\u5f53\u6709\u4e24\u4e2a\u6216\u4ee5\u4e0a\u7684\u97f3\u7b26\u540c\u65f6", 55, 78, ScreenConfig.screenWidth - 67, 20, 16777215);
                    GraphicsUtil.drawWrappedString(canvas.graphics, "\u5230\u8fbe\u6309\u952e\u533a\u57df\uff0c\u5176\u4e2d\u4e00\u4e2a\u97f3\u7b26\u5c06\u4f1a\u662f\u6a59\u8272\uff0c\u4f60\u53ea\u9700\u8981\u51fb\u4e2d\u8fd9\u4e2a\u97f3\u7b26\u5c31\u7b97\u6210\u529f", 5, 114, ScreenConfig.screenWidth - 5, 20, 16777215);
                    canvas.graphics.setClip((ScreenConfig.screenWidth >> 1) - 5, ScreenConfig.screenHeight - 18, 10, 5);
                    canvas.graphics.drawImage(arrowImg, ScreenConfig.screenWidth >> 1, ScreenConfig.screenHeight - 18, 17);
                    canvas.graphics.setClip(0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight);
                }
                canvas.graphics.setFont(ScreenConfig.defaultFont);
                break;
            case 6: // 关于界面
                drawBackground((byte) 1);
                canvas.graphics.setColor(16777215);
                // Rebuilt on every frame; twelve lines with eight visible give scrollPos a maximum
                // of 4.
                helpLines = new String[]{"\u5382\u5546\uff1a", "\u793a\u4f8b\u5382\u5546", "www.vendor.example", "\u7535\u8bdd\uff1a", "000-00000000", "\u90ae\u7bb1\uff1a", "info@vendor.example", "", "", "\u8be5\u7248\u672c\u4e3a\u6f14\u793a\u7248", "\u66f4\u591a\u6e38\u620f\u8bf7\u8bbf\u95ee", "wap.games.example"};
                for (int i = 0; i < 8; i++) {
                    canvas.graphics.drawString(helpLines[i + scrollPos], 5, 32 + ScreenConfig.defaultFont.getHeight() * i, 20);
                }
                // Different clip windows at the top, middle and end of the scroll range expose
                // different bands of arrowImg. The clip is reset to the whole screen after them.
                if (scrollPos == 0) {
                    canvas.graphics.setClip((ScreenConfig.screenWidth >> 1) - 5, ScreenConfig.screenHeight - 13, 10, 5);
                    canvas.graphics.drawImage(arrowImg, ScreenConfig.screenWidth >> 1, ScreenConfig.screenHeight - 18, 17);
                }
                if (scrollPos > 0 && scrollPos < helpLines.length - 8) {
                    canvas.graphics.setClip((ScreenConfig.screenWidth >> 1) - 5, ScreenConfig.screenHeight - 18, 10, 10);
                    canvas.graphics.drawImage(arrowImg, ScreenConfig.screenWidth >> 1, ScreenConfig.screenHeight - 18, 17);
                }
                if (scrollPos == helpLines.length - 8) {
                    canvas.graphics.setClip((ScreenConfig.screenWidth >> 1) - 5, ScreenConfig.screenHeight - 18, 10, 5);
                    canvas.graphics.drawImage(arrowImg, ScreenConfig.screenWidth >> 1, ScreenConfig.screenHeight - 18, 17);
                }
                canvas.graphics.setClip(0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight);
                break;
            case 10: // 歌曲管理界面
                // (byte) 255 is -1, so drawBackground skips its header sprite, and the shadowed
                // heading below is drawn instead.
                drawBackground((byte) 255);
                GraphicsUtil.drawShadowString(canvas.graphics, 15658751, 14496529, "\u4e0b\u8f7d\u6b4c\u66f2\u7ba1\u7406", ScreenConfig.screenWidth >> 1, 30, 17);
                for (int i = 0; i < 6; i++) {
                    if (pageIndex * 6 + i < canvas.settings.fileEntries.size()) {
                        if (i == cursor) {
                            canvas.graphics.setColor(16711680);
                        } else {
                            canvas.graphics.setColor(16777215);
                        }
                        FileEntry fileEntry = (FileEntry) canvas.settings.fileEntries.elementAt(pageIndex * 6 + i);
                        String displayName = fileEntry.name;
                        if (cursor == i) {
                            GraphicsUtil.drawShadowString(canvas.graphics, 12504061, 408057, displayName, ScreenConfig.screenWidth >> 1, 54 + i * 18, 17);
                        } else {
                            canvas.graphics.drawString(displayName, ScreenConfig.screenWidth >> 1, 54 + i * 18, 17);
                        }
                    }
                }
                if (pageIndex > 0) {
                    GraphicsUtil.drawImageClipped(canvas.graphics, helpCharImg, ScreenConfig.SPRITE_TABLE_A[0], ScreenConfig.SPRITE_TABLE_A[0 + 1], 52, ScreenConfig.screenHeight - 17, ScreenConfig.SPRITE_TABLE_A[0 + 2], ScreenConfig.SPRITE_TABLE_A[0 + 3]);
                    canvas.graphics.setColor(16777215);
                    canvas.graphics.drawString("\u7ffb\u9875", ScreenConfig.screenWidth >> 1, ScreenConfig.screenHeight - 5, 33);
                }
                if ((pageIndex + 1) * 6 < canvas.settings.fileEntries.size()) {
                    GraphicsUtil.drawImageClipped(canvas.graphics, helpCharImg, ScreenConfig.SPRITE_TABLE_A[4], ScreenConfig.SPRITE_TABLE_A[4 + 1], ScreenConfig.screenWidth - ScreenConfig.SPRITE_TABLE_A[4 + 2] - 52, ScreenConfig.screenHeight - 17, ScreenConfig.SPRITE_TABLE_A[4 + 2], ScreenConfig.SPRITE_TABLE_A[4 + 3]);
                    canvas.graphics.setColor(16777215);
                    canvas.graphics.drawString("\u7ffb\u9875", ScreenConfig.screenWidth >> 1, ScreenConfig.screenHeight - 5, 33);
                }
                GraphicsUtil.drawWrappedString(canvas.graphics, "\u6309C\u952e\u5220\u9664\u6b4c\u66f2", ScreenConfig.screenWidth >> 1, ScreenConfig.screenHeight - 42, ScreenConfig.screenWidth - 22, 17, 16777011);
                break;
            case 11: // 在线下载歌曲列表
                drawBackground((byte) 255);
                GraphicsUtil.drawShadowString(canvas.graphics, 15658751, 14496529, "\u4e0b\u8f7d\u6b4c\u66f2\u5217\u8868", ScreenConfig.screenWidth >> 1, 30, 17);
                for (int i = 0; i < 3; i++) {
                    if (pageIndex * 3 + i < canvas.settings.listEntries.size()) {
                        if (i == cursor) {
                            canvas.graphics.setColor(16711680);
                        } else {
                            canvas.graphics.setColor(16777215);
                        }
                        if (cursor == i) {
                            GraphicsUtil.drawShadowString(canvas.graphics, 12504061, 408057, ((ListEntry) canvas.settings.listEntries.elementAt(pageIndex * 3 + i)).name, ScreenConfig.screenWidth >> 1, 54 + i * 18, 17);
                        } else {
                            canvas.graphics.drawString(((ListEntry) canvas.settings.listEntries.elementAt(pageIndex * 3 + i)).name, ScreenConfig.screenWidth >> 1, 54 + i * 18, 17);
                        }
                    }
                }
                if (pageIndex > 0) {
                    GraphicsUtil.drawImageClipped(canvas.graphics, helpCharImg, ScreenConfig.SPRITE_TABLE_A[0], ScreenConfig.SPRITE_TABLE_A[0 + 1], 52, ScreenConfig.screenHeight - 17, ScreenConfig.SPRITE_TABLE_A[0 + 2], ScreenConfig.SPRITE_TABLE_A[0 + 3]);
                    canvas.graphics.setColor(16777215);
                    canvas.graphics.drawString("\u7ffb\u9875", ScreenConfig.screenWidth >> 1, ScreenConfig.screenHeight - 5, 33);
                }
                if ((pageIndex + 1) * 3 < canvas.settings.listEntries.size()) {
                    GraphicsUtil.drawImageClipped(canvas.graphics, helpCharImg, ScreenConfig.SPRITE_TABLE_A[4], ScreenConfig.SPRITE_TABLE_A[4 + 1], ScreenConfig.screenWidth - ScreenConfig.SPRITE_TABLE_A[4 + 2] - 52, ScreenConfig.screenHeight - 17, ScreenConfig.SPRITE_TABLE_A[4 + 2], ScreenConfig.SPRITE_TABLE_A[4 + 3]);
                    canvas.graphics.setColor(16777215);
                    canvas.graphics.drawString("\u7ffb\u9875", ScreenConfig.screenWidth >> 1, ScreenConfig.screenHeight - 5, 33);
                }
                // A fixed 176 by 80 box sits 23 pixels above the bottom and lists the selected
                // entry's four fields in 20-pixel rows. It reads listEntries at pageIndex * 3 +
                // cursor, so this screen needs at least one entry.
                int dialogWidth = 176;
                int dialogHeight = 80;
                int dialogOffsetY = 23;
                int textColor = 13421772;
                canvas.graphics.setColor(textColor);
                // >> binds looser than + and -, so the x value is (screenWidth - dialogWidth + 2)
                // >> 1, which centres the box.
                canvas.graphics.fillRect(ScreenConfig.screenWidth - dialogWidth + 2 >> 1, ScreenConfig.screenHeight - dialogHeight + 2 - dialogOffsetY, dialogWidth - 2, dialogHeight - 2);
                canvas.graphics.setColor(4351); // 硬编码
                canvas.graphics.drawRect(ScreenConfig.screenWidth - dialogWidth >> 1, ScreenConfig.screenHeight - dialogHeight + 1 - dialogOffsetY, dialogWidth, dialogHeight);
                canvas.graphics.setColor(1052768); // 硬编码
                canvas.graphics.drawRect(ScreenConfig.screenWidth - dialogWidth + 2 >> 1, ScreenConfig.screenHeight - dialogHeight + 2 - dialogOffsetY, dialogWidth - 2, dialogHeight - 2);
                ListEntry listEntry = (ListEntry) canvas.settings.listEntries.elementAt(pageIndex * 3 + cursor);
                int textColor2 = 12543; // 硬编码
                GraphicsUtil.drawWrappedString(canvas.graphics, new StringBuffer().append("\u6b4c\u66f2\u540d\u79f0: ").append(listEntry.name).toString(), 10, ScreenConfig.screenHeight - dialogHeight - dialogOffsetY + 5, dialogWidth - 10, 20, textColor2);
                GraphicsUtil.drawWrappedString(canvas.graphics, new StringBuffer().append("\u6b4c\u66f2\u7b49\u7ea7: ").append(listEntry.level).toString(), 10, ScreenConfig.screenHeight - dialogHeight - dialogOffsetY + 25, dialogWidth - 10, 20, textColor2);
                GraphicsUtil.drawWrappedString(canvas.graphics, new StringBuffer().append("\u6587\u4ef6\u4f53\u79ef: ").append(listEntry.sizeText).toString(), 10, ScreenConfig.screenHeight - dialogHeight - dialogOffsetY + 45, dialogWidth - 10, 20, textColor2);
                GraphicsUtil.drawWrappedString(canvas.graphics, new StringBuffer().append("\u65f6\u95f4\u957f\u5ea6: ").append(listEntry.duration).toString(), 10, ScreenConfig.screenHeight - dialogHeight - dialogOffsetY + 65, dialogWidth - 10, 20, textColor2);
                break;
            case 13: // 下载中界面
                // With both soft-key labels empty, the message gets a spinner: frameCount % 80 /
                // 20 yields 0 to 3, and each frame of animFrames shows for 20 ticks.
                if (canvas.topText == "" && canvas.bottomText == "") {
                    String[] animFrames = new String[]{"--", "\\", "|", "/"};
                    GraphicsUtil.drawWrappedString(canvas.graphics, new StringBuffer().append(dialogText).append("...").append(animFrames[(int) (canvas.frameCount % 80) / 20]).toString(), ScreenConfig.screenWidth >> 1, (ScreenConfig.screenHeight >> 1) - 50, ScreenConfig.screenWidth - 30, 17, 16777215);
                } else {
                    GraphicsUtil.drawWrappedString(canvas.graphics, dialogText, ScreenConfig.screenWidth >> 1, (ScreenConfig.screenHeight >> 1) - 50, ScreenConfig.screenWidth - 30, 17, 16777215);
                }
                break;
        }
        if (confirming) {
            // The dialog is 4/5 of the screen wide. Its height is 10 plus one font height per
            // wrapped line of dialogText, so three lines of a 16-pixel font give 58. A shadow is
            // filled 4 pixels down and right first, then the face, two borders and the text.
            int dialogWidth = ScreenConfig.screenWidth * 4 / 5;
            int dialogOffsetY = 100;
            int textLinesHeight = 10 + GraphicsUtil.wrapText(dialogText, canvas.graphics.getFont(), dialogWidth - 10, " ,?!").size() * canvas.graphics.getFont().getHeight();
            canvas.graphics.setColor(4473958); // 硬编码
            canvas.graphics.fillRect((ScreenConfig.screenWidth - dialogWidth >> 1) + 4, (ScreenConfig.screenHeight - textLinesHeight >> 1) + 4, dialogWidth, textLinesHeight);
            canvas.graphics.setColor(12303291); // 硬编码
            canvas.graphics.fillRect(ScreenConfig.screenWidth - dialogWidth + 2 >> 1, ScreenConfig.screenHeight - textLinesHeight + 2 >> 1, dialogWidth - 2, textLinesHeight - 2);
            canvas.graphics.setColor(4351); // 硬编码
            canvas.graphics.drawRect(ScreenConfig.screenWidth - dialogWidth >> 1, ScreenConfig.screenHeight - textLinesHeight >> 1, dialogWidth, textLinesHeight);
            canvas.graphics.setColor(1052768); // 硬编码
            canvas.graphics.drawRect(ScreenConfig.screenWidth - dialogWidth + 2 >> 1, ScreenConfig.screenHeight - textLinesHeight + 2 >> 1, dialogWidth - 2, textLinesHeight - 2);
            GraphicsUtil.drawWrappedString(canvas.graphics, dialogText, ScreenConfig.screenWidth >> 1, (ScreenConfig.screenHeight - textLinesHeight + 2 >> 1) + 5, dialogWidth - 10, 17, 14487808); // 硬编码
        }
        // The labels are drawn last so they sit above everything, and handleInput runs only after
        // all drawing.
        canvas.drawMessages();
        return handleInput();
    }

    // 绘制背景及气泡
    private void drawBackground(byte index) {
        // Clears the screen, draws topImg and moves and draws every bubble. For index >= 0 it also
        // draws entry index of HUD_TABLE, four values per entry, centred horizontally and within
        // the top 28 pixels.
        canvas.graphics.setColor(bgColor);
        canvas.graphics.fillRect(0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight);
        canvas.graphics.drawImage(topImg, 0, 0, 20);
        for (int i = 0; i < bubbles.length; i++) {
            // A bubble above y -35 respawns 5 to 24 pixels below the bottom. randomInt(12) is
            // folded into sizes 0 to 3: 7 to 11 give 3, 3 to 6 give 2, 2 gives 1, and 0 or 1 stay
            // 0, so size 3 has 5 chances in 12.
            if (bubbles[i].y < -35) {
                bubbles[i].size = (byte) randomInt(12);
                if (bubbles[i].size > 6) {
                    bubbles[i].size = 3;
                } else if (bubbles[i].size > 2) {
                    bubbles[i].size = 2;
                } else if (bubbles[i].size > 1) {
                    bubbles[i].size = 1;
                }
                bubbles[i].x = 10 + randomInt(ScreenConfig.screenWidth - 20);
                bubbles[i].y = ScreenConfig.screenHeight + 5 + randomInt(20);
                // Bigger bubbles swing less and rise faster: a size-3 bubble gets a range of 4 to
                // 17 and a rise of 5 to 10 per frame.
                bubbles[i].swingRange = (byte) (10 + randomInt(14) - bubbles[i].size * 2);
                bubbles[i].swingStep = (byte) randomInt(4);
                bubbles[i].riseSpeed = (byte) (2 + randomInt(6) + bubbles[i].size);
            }
            // swingOffset moves by swingStep, and the step flips sign once the offset passes plus
            // or minus swingRange, so the bubble sways. A step of 0 means no sway.
            bubbles[i].swingOffset += bubbles[i].swingStep;
            if (bubbles[i].swingOffset < -bubbles[i].swingRange || bubbles[i].swingOffset > bubbles[i].swingRange) {
                bubbles[i].swingStep = (byte) -bubbles[i].swingStep;
            }
            bubbles[i].y -= bubbles[i].riseSpeed;
            // size selects a pair in SPRITE_TABLE_B; the pair's second value is passed for both
            // the width and the height.
            GraphicsUtil.drawImageClipped(canvas.graphics, bubbleImg, ScreenConfig.SPRITE_TABLE_B[bubbles[i].size * 2], 0, bubbles[i].x + bubbles[i].swingOffset, bubbles[i].y, ScreenConfig.SPRITE_TABLE_B[bubbles[i].size * 2 + 1], ScreenConfig.SPRITE_TABLE_B[bubbles[i].size * 2 + 1]);
        }
        // Callers pass 255 cast to a byte, which is negative, to skip the header sprite.
        if (index >= 0) {
            GraphicsUtil.drawImageClipped(canvas.graphics, helpCharImg, ScreenConfig.HUD_TABLE[4 * index], ScreenConfig.HUD_TABLE[4 * index + 1], (ScreenConfig.screenWidth - ScreenConfig.HUD_TABLE[4 * index + 2]) / 2, (28 - ScreenConfig.HUD_TABLE[4 * index + 3]) / 2, ScreenConfig.HUD_TABLE[4 * index + 2], ScreenConfig.HUD_TABLE[4 * index + 3]);
        }
    }

    // 更新当前状态并返回下一个状态
    public byte update() {
        // Applies last frame's transition, then runs this state's branch: one-time setup while
        // stateChanged is set, render, and handling of render's result. It returns 1 except where
        // a branch returns 3, 4 or 5 to its caller.
        if (nextState != 1) {
            setState(nextState);
        }
        switch (state) {
            case 2: // 主菜单
                // loadScreen releases frameTimer through enterScreen, so sequence 2 is started
                // after it, not before.
                if (stateChanged) {
                    loadScreen(state);
                    canvas.setMessages("", "");
                    canvas.frameTimer.play((byte) 2, -1);
                    canvas.frameTimer.resume();
                }
                nextState = render();
                // Accept becomes the state for the highlighted item: 0 gives 3, 1 gives 6, 2 and 4
                // give 8, and 3 gives 7. Items 5 and 6 end this update with return values 5 and 4
                // and leave nextState at 1.
                if (nextState == STATE_HUNDRED) {
                    switch (cursor) {
                        case 0: // 用户名选择
                            nextState = 3;
                            break;
                        case 1: // 按键设置
                            nextState = 6;
                            break;
                        case 2: // 关于
                            nextState = STATE_EIGHT;
                            break;
                        case 3: // 帮助
                            nextState = 7;
                            break;
                        case 4: // 关于
                            nextState = STATE_EIGHT;
                            break;
                        case 5:
                            nextState = 1;
                            return 5;
                        case 6:
                            nextState = 1;
                            return 4;
                    }
                }
                break;
            case 3: // 用户名选择
                if (stateChanged) {
                    loadScreen(state);
                    // syncCursor runs after loadScreen because loadScreen resets pageIndex.
                    syncCursor();
                    canvas.setMessages("\u9009\u62e9", "\u8fd4\u56de");
                }
                nextState = render();
                // Accept on an empty list becomes 1, so nothing happens.
                if (nextState == STATE_HUNDRED && canvas.settings.names.size() > 0) {
                    canvas.settings.label = (String) canvas.settings.names.elementAt(pageIndex * 7 + cursor);
                    nextState = 4;
                } else if (nextState == STATE_HUNDRED) {
                    nextState = 1;
                }
                break;
            case 4: // 歌曲选择
                if (stateChanged) {
                    loadScreen(state);
                    // Puts the selection back on the song stored in settings.cursor, after
                    // loadScreen has reset pageIndex.
                    restoreCursor();
                    canvas.setMessages("\u9009\u62e9", "\u8fd4\u56de");
                }
                nextState = render();
                if (nextState == STATE_HUNDRED) {
                    // The absolute index goes into settings.cursor; restoreCursor reads it on
                    // return, and the results screen uses it for slotGroups and replay.
                    canvas.settings.cursor = pageIndex * 7 + cursor;
                    // A loading message is drawn and flushed with repaint and serviceRepaints
                    // before the song loads, since the load runs inside this call.
                    canvas.graphics.setColor(0);
                    canvas.graphics.fillRect(0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight);
                    canvas.graphics.setColor(16777215);
                    canvas.graphics.drawString("\u6b63\u5728\u52a0\u8f7d,\u8bf7\u7a0d\u5019...", ScreenConfig.screenWidth >> 1, ScreenConfig.screenHeight >> 1, 17);
                    canvas.repaint();
                    canvas.serviceRepaints();
                    enterScreen(true, -1);
                    canvas.setMessages("", "");
                    // The previous pvfFile is disposed and dropped, and gc is requested, before
                    // the new one is created.
                    if (canvas.pvfFile != null) {
                        canvas.pvfFile.dispose();
                        canvas.pvfFile = null;
                        System.gc();
                    }
                    FileEntry fileEntry = (FileEntry) canvas.settings.musicEntries.elementAt(canvas.settings.cursor);
                    // source 1 loads from resourcePath; any other source loads the record recordId
                    // through settings.loadFile.
                    if (fileEntry.source == 1) {
                        canvas.pvfFile = canvas.loadPvfResource(fileEntry.resourcePath);
                    } else {
                        canvas.pvfFile = canvas.loadPvf(canvas.settings.loadFile(fileEntry.recordId));
                    }
                    canvas.settings.resetCounters();
                    nextState = 1;
                    return 3;
                }
                break;
            case 5: // 关卡结算
                if (stateChanged) {
                    loadScreen(state);
                    // Finds the first rank this result beats: a higher score, or an equal score
                    // with better accuracy. With scores 900, 800, 800, 500, 100 and accuracies 90,
                    // 85, 70, 60, 50, a score of 800 at 88 stops at i = 1.
                    SlotInfo[] slotInfo = (SlotInfo[]) canvas.settings.slotGroups.elementAt(canvas.settings.cursor);
                    byte accuracy = (byte) ((canvas.settings.offset + canvas.settings.state) * 100 / canvas.pvfFile.notes.size());
                    int i;
                    for (i = 0; i < 5; i++) {
                        if (canvas.settings.counter > slotInfo[i].score || accuracy > slotInfo[i].accuracy && canvas.settings.counter == slotInfo[i].score) {
                            break;
                        }
                    }
                    cursor = i;
                    // Entries from the new rank down move one place, and the old fifth entry drops
                    // out. An unranked result leaves cursor at 5 and the table as it was.
                    if (cursor < 5) {
                        for (int j = 4; j > cursor; j--) {
                            slotInfo[j].name = slotInfo[j - 1].name;
                            slotInfo[j].score = slotInfo[j - 1].score;
                            slotInfo[j].accuracy = slotInfo[j - 1].accuracy;
                        }
                        slotInfo[cursor].name = canvas.settings.label;
                        slotInfo[cursor].score = canvas.settings.counter;
                        slotInfo[cursor].accuracy = accuracy;
                    }
                    // Saved at once, whether or not the table changed.
                    canvas.settings.save();
                    canvas.setMessages("\u91cd\u73a9", "\u8fd4\u56de");
                    // The song's player is stopped, deallocated and closed; any exception on the
                    // way is ignored.
                    if (canvas.pvfFile.player != null) {
                        try {
                            canvas.pvfFile.player.stop();
                            canvas.pvfFile.player.deallocate();
                            canvas.pvfFile.player.close();
                            canvas.pvfFile.player = null;
                        } catch (Exception e) {
                            // ignore
                        }
                    }
                    // frameTimer plays sequence 7 for a new first place, 5 for any other result of
                    // at least 60 (including an unranked one), and 6 below 60, each with count 1.
                    if (accuracy >= 60) {
                        if (cursor == 0) {
                            canvas.frameTimer.play((byte) 7, 1);
                        } else {
                            canvas.frameTimer.play((byte) 5, 1);
                        }
                    } else {
                        canvas.frameTimer.play((byte) 6, 1);
                    }
                    canvas.frameTimer.resume();
                }
                nextState = render();
                // Replays the song at settings.cursor with the same load steps as the song list.
                // frameTimer is released before loading and enterScreen is not called.
                if (nextState == 101) {
                    canvas.graphics.setColor(0);
                    canvas.graphics.fillRect(0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight);
                    canvas.graphics.setColor(16777215);
                    canvas.graphics.drawString("\u6b63\u5728\u52a0\u8f7d,\u8bf7\u7a0d\u5019...", ScreenConfig.screenWidth >> 1, ScreenConfig.screenHeight >> 1, 17);
                    canvas.repaint();
                    canvas.serviceRepaints();
                    canvas.setMessages("", "");
                    if (canvas.pvfFile != null) {
                        canvas.pvfFile.dispose();
                        canvas.pvfFile = null;
                        System.gc();
                    }
                    FileEntry fileEntry = (FileEntry) canvas.settings.musicEntries.elementAt(canvas.settings.cursor);
                    canvas.frameTimer.release();
                    if (fileEntry.source == 1) {
                        canvas.pvfFile = canvas.loadPvfResource(fileEntry.resourcePath);
                    } else {
                        canvas.pvfFile = canvas.loadPvf(canvas.settings.loadFile(fileEntry.recordId));
                    }
                    canvas.settings.resetCounters();
                    nextState = 1;
                    return 3;
                }
                if (nextState == STATE_HUNDRED) {
                    // Cursor 0 returns the main menu to its first item.
                    enterScreen(true, 0);
                    nextState = 2;
                }
                break;
            case 6: // 按键设置
                if (stateChanged) {
                    loadScreen(state);
                    canvas.setMessages("", "");
                }
                nextState = render();
                if (nextState == STATE_HUNDRED) {
                    // Cursor 1 returns the main menu to the item that opens this screen.
                    enterScreen(true, 1);
                    nextState = 2;
                }
                break;
            case 7: // 帮助界面
                if (stateChanged) {
                    loadScreen(state);
                    canvas.setMessages("\u786e\u5b9a", "");
                }
                nextState = render();
                if (nextState == STATE_HUNDRED) {
                    // Cursor 3 returns the main menu to the item that opens this screen.
                    enterScreen(true, 3);
                    nextState = 2;
                }
                break;
            case STATE_EIGHT: // 关于界面
                if (stateChanged) {
                    System.out.println(stateChanged);
                    loadScreen(state);
                    canvas.setMessages("\u786e\u5b9a", "");
                }
                nextState = render();
                if (nextState == STATE_HUNDRED) {
                    // Cursor 2 returns the main menu to one of the two items that open this
                    // screen.
                    enterScreen(true, 2);
                    nextState = 2;
                }
                break;
            case STATE_THIRTEEN: // 标志画面
                if (stateChanged) {
                    loadScreen(state);
                    canvas.setMessages("", "");
                }
                nextState = render();
                if (nextState == STATE_HUNDRED) {
                    // Logo chain: 13 leads to 20, 20 to 14, and 14 to the main menu.
                    enterScreen(true, -1);
                    nextState = 20;
                }
                break;
            case STATE_FOURTEEN: // 标志画面
                if (stateChanged) {
                    loadScreen(state);
                    canvas.setMessages("", "");
                }
                nextState = render();
                if (nextState == STATE_HUNDRED) {
                    enterScreen(true, 0);
                    nextState = 2;
                }
                break;
            case STATE_SIXTEEN:{ // 下载歌曲管理
                // loadScreen leaves screenId unchanged for state 16, so it is set here.
                // fileEntries is rebuilt from the source-0 entries of musicEntries, keeping their
                // order, and the view starts on the first row.
                if (stateChanged) {
                    loadScreen(state);
                    screenId = 10;
                    bgColor = 0;
                    canvas.settings.fileEntries.removeAllElements();
                    for (int i = 0; i < canvas.settings.musicEntries.size(); i++) {
                        FileEntry fileEntry = (FileEntry) canvas.settings.musicEntries.elementAt(i);
                        if (fileEntry.source == 0) {
                            canvas.settings.fileEntries.addElement(fileEntry);
                        }
                    }
                    pageIndex = 0;
                    cursor = 0;
                    canvas.setMessages("\u4e0b\u8f7d", "\u8fd4\u56de");
                }
                nextState = render();
                if (nextState == STATE_HUNDRED) {
                    // fileEntries holds only source-0 songs, so the selected row is mapped back to
                    // a musicEntries index by counting source-0 entries. With sources 1, 0, 1, 0
                    // and row 1 chosen, the match is index 3. The same index is removed from
                    // slotGroups, which runs parallel to musicEntries.
                    if (confirming) {
                        FileEntry fileEntry = (FileEntry) canvas.settings.fileEntries.elementAt(pageIndex * 6 + cursor);
                        try {
                            // A failed record delete is ignored, and the lists are still updated
                            // and saved.
                            canvas.settings.deleteFile(fileEntry.recordId);
                        } catch (Exception e) {
                            // ignore
                        }
                        int matchCount = 0;
                        for (int i = 0; i < canvas.settings.musicEntries.size(); i++) {
                            FileEntry mFileEntry = (FileEntry) canvas.settings.musicEntries.elementAt(i);
                            if (mFileEntry.source == 0) {
                                if (matchCount == pageIndex * 6 + cursor) {
                                    canvas.settings.musicEntries.removeElementAt(i);
                                    canvas.settings.slotGroups.removeElementAt(i);
                                    break;
                                }
                                matchCount++;
                            }
                        }
                        canvas.settings.fileEntries.removeElementAt(pageIndex * 6 + cursor);
                        canvas.settings.save();
                        // settings.cursor is reset because the indices after the removed song have
                        // shifted.
                        canvas.settings.cursor = 0;
                        pageIndex = 0;
                        cursor = 0;
                        canvas.setMessages("\u4e0b\u8f7d", "\u8fd4\u56de");
                        confirming = false;
                        nextState = STATE_ONE;
                    } else {
                        // Starts task 0 on optionScreen and waits in state 19. When the wait ends,
                        // it continues to 17, the online list.
                        nextOnDone = 17;
                        downloading = true;
                        dialogText = "\u6b63\u5728\u4e0b\u8f7d\u7f51\u4e0a\u6b4c\u66f2\u7684\u5217\u8868,\u8bf7\u7a0d\u5019";
                        canvas.optionScreen.setTask((byte) 0, "http://www.games.example/songs/voslist.asp");
                        canvas.optionScreen.start();
                        canvas.setMessages("", "\u53d6\u6d88");
                        nextState = 19;
                    }
                } else if (nextState == STATE_NINE) {
                    // 9 means flag 262144: it closes an open delete dialog, or otherwise leaves
                    // for the main menu on item 4 after clearing listEntries.
                    if (confirming) {
                        confirming = false;
                        dialogText = "";
                        canvas.setMessages("\u4e0b\u8f7d", "\u8fd4\u56de");
                        nextState = STATE_ONE;
                    } else {
                        enterScreen(true, 4);
                        canvas.settings.listEntries.removeAllElements();
                        nextState = 2;
                    }
                }
                break;
            }
            case STATE_SEVENTEEN:{
                if (stateChanged) {
                    loadScreen(state);
                    cursor = 0;
                    canvas.setMessages("\u4e0b\u8f7d", "\u8fd4\u56de");
                }
                nextState = render();
                if (nextState == STATE_HUNDRED) {
                    // The list entry's songId is a string and is parsed before comparison with
                    // each stored song's numeric songId.
                    ListEntry listEntry = (ListEntry) canvas.settings.listEntries.elementAt(pageIndex * 3 + cursor);
                    boolean isDuplicate = false;
                    for (int i = 0; i < canvas.settings.musicEntries.size(); i++) {
                        FileEntry fileEntry = (FileEntry) canvas.settings.musicEntries.elementAt(i);
                        if (fileEntry.songId == Integer.parseInt(listEntry.songId)) {
                            isDuplicate = true;
                            break;
                        }
                    }
                    if (isDuplicate) {
                        confirming = true;
                        dialogText = "\u624b\u673a\u4e0a\u5df2\u7ecf\u5b58\u5728\u4e86\u76f8\u540c\u7684\u6b4c\u66f2,\u8bf7\u9009\u62e9\u5176\u4ed6\u6b4c\u66f2\u540e\u4e0b\u8f7d\u3002";
                        canvas.setMessages("", "\u8fd4\u56de");
                        nextState = STATE_ONE;
                    } else {
                        downloading = true;
                        // The store must exceed the file size by more than 1000; a size of 50000
                        // needs more than 51000. Otherwise the wait screen shows a message with
                        // only a back label and no task starts.
                        if (canvas.settings.getStoreSize() > listEntry.size + 1000) {
                            dialogText = "\u6b63\u5728\u4e0b\u8f7d\u7f51\u4e0a\u6b4c\u66f2--" + listEntry.name + "\uff0c\u89c6\u6587\u4ef6\u5927\u5c0f\uff0c\u53ef\u80fd\u9700\u8981\u8f83\u591a\u65f6\u95f4\uff0c\u8bf7\u7a0d\u5019";
                            canvas.optionScreen.setTask((byte) 1, listEntry.url);
                            canvas.optionScreen.start();
                            canvas.setMessages("", "\u53d6\u6d88");
                        } else {
                            dialogText = "\u6240\u5269RMS\u5b58\u50a8\u7a7a\u95f4\u4e0d\u8db3\uff0c\u4e0d\u80fd\u4e0b\u8f7d\uff0c\u8bf7\u8fd4\u56de";
                            canvas.setMessages("", "\u8fd4\u56de");
                        }
                        // Both paths enter state 19 with nextOnDone 17, so finishing or leaving
                        // comes back to this list, which is also prevState there.
                        nextState = 19;
                        nextOnDone = 17;
                    }
                }
                break;
            }
            case 19: // 下载中
                // There is no loadScreen call here, so stateChanged is not cleared, and this block
                // repeats on every frame of the wait.
                if (stateChanged) {
                    screenId = 13;
                    bgColor = 0;
                }
                // render's result is stored directly: 1 while waiting, then nextOnDone or
                // prevState.
                nextState = render();
                break;
            case STATE_TWENTY: // 标志画面
                if (stateChanged) {
                    loadScreen(state);
                    canvas.setMessages("", "");
                }
                nextState = render();
                if (nextState == STATE_HUNDRED) {
                    enterScreen(true, 0);
                    nextState = 14;
                }
                break;
        }
        return 1;
    }

    // 恢复歌曲选择光标位置
    private void restoreCursor() {
        // A value of -1 in settings.cursor is treated as index 0. Other values split into page and
        // row, so 15 becomes page 2, row 1.
        int selectedIndex = canvas.settings.cursor;
        if (selectedIndex == -1) {
            selectedIndex = 0;
        }
        pageIndex = selectedIndex / 7;
        cursor = selectedIndex % 7;
    }

    // 同步光标位置，设置到当前登录用户位置
    private void syncCursor() {
        // A label equal to the empty literal, or one missing from names, selects the first entry.
        // Otherwise the label's index is split into page and row, so index 9 gives page 1, row 2.
        if (canvas.settings.label == "") {
            pageIndex = 0;
            cursor = 0;
        } else {
            int userIndex = canvas.settings.names.indexOf(canvas.settings.label);
            if (userIndex == -1) {
                userIndex = 0;
            }
            pageIndex = userIndex / 7;
            cursor = userIndex % 7;
        }
    }
}
