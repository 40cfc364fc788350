/*
 * Runs a menu screen that lists byte-record items in a window between a tiled top frame and a
 * bottom soft-key band, and turns menu commands into option, language, car and level changes.
 * paintScreen draws each frame in order: background, badge, prompt, soft keys, then the previous
 * menu's rows sliding out (drawTimerItems) and the current rows sliding in (drawItems).
 * reloadMenus handles each state change: it arms the static slide timer through refreshState,
 * recomputes the layout, and fills the records that the target menu needs. The timer fields are
 * static, so every instance shares one animation. Level records in the ranges 32–39, 41–48 and
 * 50–57 keep a game id in byte 8, which the level code reads through Game.lookup.
 */
package unnamed;

import com.sellaza.Flatout3D.Flatout3D;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameMenu extends GameScreen {
    /**
     * Maps the soft-key codes in bytes 6 and 7 of a menu record to indexes into Game2.strings;
     * drawSoftKeys indexes it directly, so those bytes must be -1 or 0..2.
     */
    private static final int[] slotTextIds = new int[]{20, 142, 143};

    /**
     * Each row pairs a group menu state (16, 17 or 18) with a level record id. The row order is
     * the play order: advanceSelection takes the row after the current level as the next level, so
     * {16,36} leads into {17,41} across groups. getWarning scans the rows whose first column
     * matches a group.
     */
    private static final int[][] stateTable = new int[][]{{16, 32}, {16, 33}, {16, 34}, {16, 35}, {16, 36}, {17, 41}, {17, 42}, {17, 43}, {17, 44}, {17, 45}, {18, 50}, {18, 52}, {18, 51}, {18, 53}, {18, 54}};
    /**
     * Bonus level records for each group, indexed by group state minus 16; getWarning unlocks them
     * and isBonusLevel tests membership.
     */
    private static final int[][] subStateTable = new int[][]{{37, 38}, {46, 47}, {55, 56}};
    /**
     * Inclusive record id ranges, one per group and parallel to rangeEnd; refreshGroup walks
     * rangeEnd - rangeStart + 1 = 8 records per group, and isInRange tests a single id against
     * them.
     */
    private static final int[] rangeStart = new int[]{32, 41, 50};
    private static final int[] rangeEnd = new int[]{39, 48, 57};

    static {
        new Random(100L);
    }

    /**
     * Group menu state (16..18) last entered through reloadMenus; setActive(false) returns to it
     * and advanceSelection uses it as the default next group.
     */
    private int savedState;
    /**
     * Game index read from byte 8 of the chosen level record, or -1 when that byte holds the
     * "none" marker.
     */
    public int selectedItem;
    private int selectedLevel;
    /**
     * Group and level record that reloadMenus jumps to after re-entering a group; pendingLevel 0
     * means no jump is queued.
     */
    private int pendingState;
    private int pendingLevel;
    /**
     * Record id of the level last picked through onEvent; advanceSelection looks it up in
     * stateTable.
     */
    private int currentItem;
    /**
     * Car index 0..4 kept across rebuilds of the car slots, or -1 when none is remembered;
     * rebuildSlots moves the cursor back to it.
     */
    public int cursorIndex;

    private MenuPanel menuPanel;
    private int highlightIndex;
    /**
     * -1 hides the badge; any other value selects badge image 2 + helpIndex in drawBadge.
     */
    private int helpIndex;
    private boolean skipTransition;
    /**
     * Car index shown in the panel on menu 1, or -1 for no panel.
     */
    private int previewLevel;
    /**
     * Set by openMenu and cleared by setActive and onCancel; cycleMode reads it to choose between
     * starting music 3 and the one-time tutorial music.
     */
    private boolean waitingForInput;
    private boolean promptShown;
    private boolean canPrompt;
    /**
     * Sized to one text row (screen width by font baseline); its pixels serve as the mask for
     * highlighted rows in drawItem, and paintScreen regenerates it every frame.
     */
    private Terrain backBuffer = null;
    /**
     * textWidth, listHeight, visibleLines and listTop describe the list window; layoutMenu and
     * relayout both write them, and each reloadMenus call goes through relayout.
     */
    private int textWidth;
    private int listHeight;
    private int visibleLines;
    /**
     * Scroll state of a mode-2 text block: the first shown line, a pixel offset into the line
     * being animated, the direction of that animation, and the highest allowed first line.
     */
    private int scrollIndex;
    private int scrollOffset;
    private int scrollDir;
    private int maxScroll;

    private int listTop;
    public boolean hideDetails = false;
    /**
     * Pixel offset added to every row's y after the window moves; updateScrollDelta eases it back
     * to zero.
     */
    private int scrollDelta = 0;
    private int lastSelectedSlot = -1;
    private int lastStateCode = -1;
    /**
     * Slide-in timer shared by all instances: -1 means stopped, any other value counts frames
     * since the animation was armed.
     */
    private static int timerTicks = 0;
    /**
     * Frame count at which every row of the outgoing menu had started moving; the value 1000, set
     * by startTimer, marks it as not yet recorded.
     */
    private static int bestTicks = 0;
    /**
     * canAdvance is true once drawItems has drawn every row at rest; stepOk is true once
     * drawTimerItems has pushed every outgoing row off screen. The timer stops only when both
     * hold.
     */
    private static boolean canAdvance = true;
    private static boolean stepOk = true;
    /**
     * pendingRedraw asks for the outgoing rows to be animated; visibleFlag records whether the
     * current menu's rows animate at all.
     */
    private static boolean pendingRedraw = false;
    private static boolean visibleFlag = false;
    /**
     * One row of ARGB pixels (screen width by baseline), refilled per highlighted or shadowed row
     * and turned into an image; its size must match the width by -step image that drawItem builds.
     */
    public int[] frameBuffer = new int[Game2.getWidth() * BitmapFont.getBaseline()];
    /**
     * Style bits built by computeItemFlags and read by drawItem; BACKGROUND is tested before
     * SHADOW, so a row with both draws as masked.
     */
    private static int ENABLED_FONT_FLAG = 0x00000001;
    private static int DISABLED_FONT_FLAG = 0x00000002;
    private static int SHADOW_FLAG = 0x00000004;
    private static int BLINK_FLAG = 0x00000008;
    private static int BORDER_FLAG = 0x00000010;
    private static int BACKGROUND_FLAG = 0x00000020;

    /**
     * Height of the prompt text drawn by drawPreview; getTopLimit keeps the list clip below it.
     */
    public int contentHeight;
    /**
     * Bumped on every state change; drawTimerItems seeds the random row delays with row index
     * times this value.
     */
    private static int timeScale = 1000;
    private static int lastTick = 0;
    private static String titleText = new String();
    /**
     * When true, rebuildSlots packs unlocked cars into the first slots and puts blanks after them;
     * when false, each locked car leaves a blank in its own place.
     */
    private static boolean showEmptySlots = true;
    private boolean initialized = false;

    public GameMenu() {
        this.menuPanel = new MenuPanel();
        this.helpIndex = -1;
        this.skipTransition = false;
        this.previewLevel = -1;
        this.cursorIndex = -1;
        this.waitingForInput = false;
        this.contentHeight = 0;
        this.promptShown = false;
        this.canPrompt = true;
        // Must match frameBuffer's dimensions, because drawItem uses its pixels as a per-pixel
        // mask for that buffer.
        this.backBuffer = new Terrain(Game2.getWidth(), BitmapFont.getBaseline());
    }

    /**
     * Menu 26 puts the list at five-sevenths of the screen height. Otherwise the list starts below
     * the frame plus a half-baseline gap, three gaps when a prompt is shown; with baseline 16 and
     * frame height 60 that gives 8 * 3 + 60 = 84.
     */
    private int computeListTop() {
        if (super.currentMenu == 26) {
            return (5 * Game2.getHeight() / 7);
        }
        int lineH = BitmapFont.getBaseline() >> 1;
        return lineH * (hasPrompt() ? 3 : 1) + getFrameHeight();
    }

    /**
     * Two-sevenths of the screen height; with height 208 this is 416 / 7 = 59.
     */
    private static int topBandHeight() {
        return 2 * Game2.getHeight() / 7;
    }

    /**
     * The bottom seventh holds the soft keys; with height 208 this returns 208 - 29 = 179.
     */
    private static int bottomBandTop() {
        int oneSeventh = Game2.getHeight() / 7;
        return Game2.getHeight() - oneSeventh;
    }

    public final void setItemTable(Car[] items) {
        this.menuPanel.cars = items;
    }

    public final void openMenu() {
        this.waitingForInput = true;
        super.figureOutTransition(20);
        super.gotoState(64);
    }

    private boolean showTutorialOnce() {
        if (promptShown) {
            return false;
        }
        Game2.playMusic(4, true);
        promptShown = true;
        return true;
    }

    /**
     * Gaining focus may start the tutorial music, then moves to state 29. Losing focus returns to
     * the saved group and level, and fireAction restores the difficulty badge, which the state
     * change had cleared.
     */
    public final void setActive(boolean focused) {
        waitingForInput = false;
        if (focused) {
            if (Game2.getOption(2) != 0 && canPrompt) {
                showTutorialOnce();
            }
            super.figureOutTransition(14);
            super.gotoState(29);
        } else {
            super.figureOutTransition(savedState);
            super.gotoState(currentItem);
            fireAction(0, currentItem);
        }
        canPrompt = true;
    }

    /**
     * Hides row 18 by giving it kind 2, which the draw loops skip, and sets byte 8 of the current
     * record to 0 so drawIcons shows no right icon.
     */
    public final void resetSelection() {
        super.figureOutTransition(13);
        setSlot(18, 2);
        byte[] rec = currentRecord();
        rec[8] = 0;
    }

    public final void onConfirm() {
        super.figureOutTransition(23);
        if (Game2.getOption(2) != 0) {
            super.gotoState(81);
        } else {
            super.gotoState(80);
        }
    }

    /**
     * A positive time shows a countdown in whole seconds, rounded up and capped at 10: 2500 ms
     * gives 3 and 20000 ms gives 10. The text goes to strings[3] and is attached to record 23.
     * Zero or less sets dirty bit 512 for the base class.
     */
    public final void onTimeout(long millis) {
        if (millis > 0L) {
            int timeout = (int) Math.min(10L, millis / 1000L + 1L);
            Game2.strings[3] = Game2.format(136, timeout + "");
            byte[] rec = getMenuRecord(23);
            GameScreen.setItemParam(rec, 3);
        } else {
            super.dirtyFlags |= 512;
        }
    }

    /**
     * Byte 8 set to 3 reaches the default case in drawIcons, which shows right icon 7.
     */
    public final void onShow() {
        setSlot(18, 20);
        byte[] rec = getMenuRecord(13);
        rec[8] = 3;
    }

    public final void onHide() {
        // helpIndex is kept across gotoState, which triggers reloadMenus and resets it to -1.
        int saved = this.helpIndex;
        super.figureOutTransition(22);
        super.gotoState(73);
        this.helpIndex = saved;
    }

    /**
     * Saves the cursor for menu 24 before leaving, then moves to state 79; onActivate calls this
     * once.
     */
    private void openHelp() {
        saveCursorTo(24);
        super.figureOutTransition(24);
        super.gotoState(79);
    }

    /**
     * Centres the list between the top and bottom bands. Example with height 208, baseline 16 and
     * line height 12: gap 4, bands at 59 and 179, visibleLines (120 + 4) / 16 = 7, listHeight 7 *
     * 16 - 4 = 108, listTop 59 + (12 >> 1) = 65.
     */
    public final void layoutMenu() {
        int gap = BitmapFont.getBaseline() - BitmapFont.getLineHeight();
        textWidth = Game2.getWidth() - 14;
        visibleLines = (bottomBandTop() - topBandHeight() + gap) / BitmapFont.getBaseline();
        listHeight = visibleLines * BitmapFont.getBaseline() - gap;
        this.listTop = topBandHeight() + (bottomBandTop() - topBandHeight() - listHeight >> 1);
    }

    /**
     * Draws a mode-2 text block from scrollIndex, shifted by scrollOffset pixels, and shows arrows
     * when there are lines above or below. It resets the clip to the whole screen before
     * returning, which replaces the list clip that paintScreen set.
     */
    private final void drawTextBlock(String[] lines, Graphics g) {
        int listY = listTop;
        // A negative value means every line fits; the scroll keys compare against it, so no
        // scrolling starts.
        maxScroll = lines.length - visibleLines;
        if (maxScroll < 0) {
            // Fewer lines than fit: center the block vertically
            int contentH = lines.length * BitmapFont.getBaseline() - (BitmapFont.getBaseline() - BitmapFont.getLineHeight());
            listY += listHeight - contentH >> 1;
        }
        // Clip to the list window so a line moving in or out of view is cut at its edges.
        g.setClip(7, listTop, textWidth, listHeight);

        BitmapFont.drawLines(lines, scrollIndex, scrollOffset, g, 7, listY, textWidth, bottomBandTop() - computeListTop(), 9, true);
        g.setClip(0, 0, Game2.getWidth(), Game2.getHeight());
        if (scrollIndex > 0) {
            drawScrollArrow(g, 0);
        }

        if (scrollIndex < maxScroll) {
            drawScrollArrow(g, 1);
        }
    }
    /**
     * Direction 0 loads the up image and places it just above the list top; direction 1 places the
     * down image just below the bottom band's top edge. Both are centred horizontally, and anchor
     * 20 is the top-left anchor.
     */
    private final void drawScrollArrow(Graphics g, int dir) {
        Image arrow = AssetCache.loadImage(dir);
        g.drawImage(arrow, Game2.getWidth() - arrow.getWidth() >> 1,
                dir == 0 ? computeListTop() - arrow.getHeight() - 1 : bottomBandTop() + 1, 20);
    }

    /**
     * Each line step takes two frames. Key 4 sets the offset to half a baseline, and the next
     * frame adds another half; on reaching a full baseline it clears the offset and increments
     * scrollIndex. Key 3 decrements scrollIndex at once and starts from the remaining half, which
     * then shrinks to 0. A new step starts only while the offset is 0.
     */
    private final void handleScrollInput(Event e) {
        if (scrollOffset != 0) {
            if (scrollDir > 0) {
                scrollOffset += BitmapFont.getBaseline() >> 1;
                if (scrollOffset >= BitmapFont.getBaseline()) {
                    scrollOffset = 0;
                    scrollIndex++;
                }
            } else {
                scrollOffset -= BitmapFont.getBaseline() >> 1;
                if (scrollOffset <= 0) {
                    scrollOffset = 0;
                }
            }
        }

        if (Event.isKeyLatched(3) && scrollOffset == 0 && scrollIndex > 0) {
            scrollIndex--;
            scrollDir = -1;
            scrollOffset = BitmapFont.getBaseline() - (BitmapFont.getBaseline() >> 1);
        }

        if (Event.isKeyLatched(4) && scrollOffset == 0 && scrollIndex < maxScroll) {
            scrollDir = 1;
            scrollOffset = BitmapFont.getBaseline() >> 1;
        }
    }

    public final void handleInput(Event e) {
        // The base class handles the keys first; this adds the text-block scrolling.
        super.handleInput(e);
        handleScrollInput(e);
    }

    /**
     * Byte 3 of the record is the item index drawn at the bottom of the window, and drawing walks
     * up from it. If the cursor is below it, the window moves down to the cursor. Otherwise the
     * loop counts upward, one row per selectable item, to find the top visible index, and moves
     * the window up by the cursor's distance above that index. Example: bottom 20, top visible 15,
     * cursor 13 gives a new bottom of 18.
     */
    private void trimVisibleItems() {
        byte[] rec = currentRecord();
        int step = BitmapFont.getBaseline();
        int y = getItemAreaBottom();
        int minY = this.listTop;
        int firstVisible;

        if (super.cursor > rec[3]) {
            rec[3] = (byte) super.cursor;
        } else if (rec[4] == 2) {
            return;
        } else {
            firstVisible = 0;
            int i = rec[3];
            // Item ids start at byte 12 of the record, so the walk stops there.
            while (i >= 12 && y >= minY) {
                byte[] item = recordAt(rec[i]);
                firstVisible = i;
                if (isSelectable(item))
                    y -= step;
                --i;
            }

            if (firstVisible <= super.cursor) return;

            rec[3] = (byte) (rec[3] - (firstVisible - super.cursor));
        }
    }

    /**
     * A row is drawn only if its kind is neither 2 nor 150 and its byte 7 is zero.
     */
    private static boolean isSelectable(byte[] rec) {
        if (GameScreen.kindOf(rec) != 2 && GameScreen.kindOf(rec) != 150 && rec[7] == 0)
            return true;
        return false;
    }

    /**
     * Stops track 4 when option 2 is on, and sets dirty bit 2 for the base class along with the
     * new mode.
     */
    private void setDetailMode(boolean hidden) {
        if (Game2.getOption(2) > 0) {
            Game2.stopTrack(4);
        }
        super.dirtyFlags |= 2;
        this.hideDetails = hidden;
    }

    private void drawBadge(Graphics g) {
        if (this.helpIndex >= 0) {
            Image badge = AssetCache.loadImage(2 + this.helpIndex);
            g.drawImage(badge, Game2.getWidth() - badge.getWidth() - 7, 0, 20);
        }
    }

    /**
     * Labels come from the soft-key codes in bytes 6 and 7. The two sides swap when
     * Game2.isOnscreen() is false. The right label is right-aligned against the 7-pixel margin.
     */
    private void drawSoftKeys(Graphics g) {
        String leftLabel = null;
        String rightLabel = null;
        byte[] rec = currentRecord();
        if (rec[6] != -1) {
            leftLabel = Game2.strings[slotTextIds[rec[6]]];
        }

        if (rec[7] != -1) {
            rightLabel = Game2.strings[slotTextIds[rec[7]]];
        }
        if (!Game2.isOnscreen()) {
            String tmp = rightLabel;
            rightLabel = leftLabel;
            leftLabel = tmp;
        }

        int labelY = Game2.getHeight() - 7 - BitmapFont.getLineHeight();
        if (leftLabel != null) {
            BitmapFont.drawString(leftLabel, g, 7, labelY, 9);
        }
        if (rightLabel != null) {
            int rw = BitmapFont.stringWidth(rightLabel);
            BitmapFont.drawString(rightLabel, g, Game2.getWidth() - 7 - rw, labelY, 9);
        }
    }
    /**
     * Text labels take priority over icons. Without them the left icon is 5, except in states 0,
     * 9, 10, 11, 12 and 24. The right icon depends on byte 8: 0 shows none, 1 shows icon 6, and
     * any other value shows icon 7.
     */
    private void drawIcons(Graphics g) {
        byte[] rec = currentRecord();
        int state = super.currentMenu;
        if (rec[6] != -1 || rec[7] != -1) {
            drawSoftKeys(g);
        } else {
            int leftIcon = -1;
            int rightIcon = -1;
            if (state != 0 && state != 10 && state != 12 && state != 11 && state != 9 && state != 24) {
                leftIcon = 5;
            }

            int field = rec[8];
            switch (field) {
                case 0:
                    rightIcon = -1;
                    break;
                case 1:
                    rightIcon = 6;
                    break;
                default:
                    rightIcon = 7;
            }

            if (!Game2.isOnscreen()) {
                int swap = leftIcon;
                leftIcon = rightIcon;
                rightIcon = swap;
            }

            if (leftIcon >= 0) {
                Image leftImage = AssetCache.loadImage(leftIcon);
                int leftHeight = leftImage.getHeight();
                g.drawImage(leftImage, 7, Game2.getHeight() - leftHeight - 7, 20);
            }

            if (rightIcon >= 0) {
                Image rightImage = AssetCache.loadImage(rightIcon);
                int rightWidth = rightImage.getWidth();
                int rightHeight = rightImage.getHeight();
                g.drawImage(rightImage, Game2.getWidth() - rightWidth - 7, Game2.getHeight() - rightHeight - 7, 20);
            }

        }
    }
    /**
     * When the window bottom moves by n rows, the rows start n baselines away from their new place
     * and ease back. The first reading only records the position, and a menu change cancels the
     * effect. Decay example with baseline 16 and a one-row move: 16 → 8 → 4 → 1 → -2, and the sign
     * flip makes it 0.
     */
    private void updateScrollDelta() {
        int step = BitmapFont.getBaseline();
        byte[] rec = currentRecord();
        if (rec[3] != lastSelectedSlot) {
            if (lastSelectedSlot != -1) {
                scrollDelta = (rec[3] - lastSelectedSlot) * step;
            }
            lastSelectedSlot = rec[3];
        }
        if (super.currentMenu != lastStateCode) {
            scrollDelta = 0;
            lastStateCode = super.currentMenu;
        }

        if (scrollDelta != 0) {
            int sign = Game2.sign(scrollDelta);
            scrollDelta -= sign * Math.max(Math.abs(scrollDelta >> 1), 3);
            if (Game2.sign(scrollDelta) != sign) {
                scrollDelta = 0;
            }
        }
    }

    private boolean isScrolling() {
        if (scrollDelta != 0) {
            return true;
        }
        return false;
    }

    // Marquee offset for text wider than the list; bounces between both ends
    private int computeItemOffset(byte[] rec) {
        int offset = 0;
        if (!isActive(rec)) {
            rec[0] = 0;
            return 0;
        }

        int overflow;
        if ((overflow = BitmapFont.stringWidth(textOf(rec)) - textWidth) > 4) {
            int current = rec[0] & 0xFF;
            if ((offset = current + Game2.sign(rec[1])) > overflow) {
                offset = overflow;
                rec[1] *= -1;
            } else if (offset < 0) {
                offset = 0;
                rec[1] *= -1;
            }

            rec[0] = (byte)offset;
        }

        return offset;
    }

    /**
     * Top y of the lowest row slot in the list window; both item loops start here and step upward.
     */
    private int getItemAreaBottom() {
        return listTop + listHeight - BitmapFont.getLineHeight();
    }

    /**
     * Draws the current rows from the window bottom upward, shifted by scrollDelta. Returns true
     * when the walk reached the lowest index, which tells drawScrollBars not to show the up arrow.
     * A mode-2 row draws the whole text block and leaves y unchanged.
     */
    private boolean drawItems(Graphics g) {
        trimVisibleItems();
        updateScrollDelta();
        byte[] rec;
        int mode = (rec = currentRecord())[4];
        int step = -BitmapFont.getBaseline();
        int y = getItemAreaBottom() + scrollDelta;
        int lowest = lowestIndex(rec);
        boolean reachedTop = false;
        // While scrolling, the walk goes one row higher so the row sliding in at the top is still
        // drawn.
        int minY = listTop + (isScrolling() ? step : 0);
        canAdvance = true;

        for(int i = rec[3]; i >= lowest && y >= minY; --i) {
            if (i == lowest) {
                reachedTop = true;
            }

            byte[] item;
            if (isSelectable(item = recordAt(rec[i]))) {
                if (mode == 2) {
                    String[] lines = Game2.getStrings(GameScreen.kindOf(item), textWidth);
                    drawTextBlock(lines, g);
                } else {

                    int slideX;
                    // While the timer runs, rows start to the left and slide in over 8 frames.
                    // With bestTicks 0: frame 0 gives -25 * 8 = -200, and frame 8 gives 0. While
                    // bestTicks is still 1000 the offset is far off screen, so the rows wait for
                    // the outgoing rows. Any negative offset clears canAdvance.
                    if ((slideX = -(timerActive() * 25 * (8 - (timerTicks - bestTicks)))) < 0) {
                        canAdvance = false;
                    } else {
                        slideX = 0;
                    }

                    // Group menus 16–18 pass onNormal false, which lets computeItemFlags add the
                    // shadow style.
                    y = drawItem(g, item, y, step, slideX, super.currentMenu != 16 && super.currentMenu != 17 && super.currentMenu != 18, GameScreen.kindOf(item) == 20);
                }
            }
        }

        return reachedTop;
    }

    /**
     * Clears the flags that start animations, so the next state change does not treat the previous
     * menu as visible.
     */
    public static void leave() {
        visibleFlag = false;
        pendingRedraw = false;
        bestTicks = 0;
    }

    private static int timerActive() {
        return isTimerRunning() ? 1 : 0;
    }

    private static boolean isTimerRunning() {
        if (timerTicks != -1) {
            return true;
        }
        return false;

    }

    /**
     * Rearms a stopped timer at frame 0 and clears stepOk, so the next stop waits for the outgoing
     * rows again.
     */
    private static void updateTimerState() {
        if (!isTimerRunning()) {
            timerTicks = 0;
            stepOk = false;
        }

    }

    /**
     * Stops the timer and resets bestTicks to the "not yet recorded" marker, so a later pending
     * transition holds the incoming rows until the outgoing ones have started.
     */
    private static void startTimer() {
        timerTicks = -1;
        bestTicks = 1000;
    }

    /**
     * paintScreen calls this before both item loops, so it reads the canAdvance and stepOk values
     * from the previous frame.
     */
    private void tickTimer() {
        if (isTimerRunning()) {
            if (isTimerDone()) {
                startTimer();
            } else {
                ++timerTicks;
            }
        }

    }

    private static boolean isTimerDone() {
        if (canAdvance && stepOk) {
            return true;
        }
        return false;

    }

    /**
     * Draws the previous menu's rows sliding right, each after its own random delay; the row for
     * GameScreen.lastEventId has no delay. Any row still short of the right margin clears stepOk.
     * Example with width 176 and delay 3: (t - 3) * 25 first reaches 169 at t = 10. When every row
     * has started moving, the current frame is stored in bestTicks and the incoming slide begins.
     */
    private void drawTimerItems(Graphics g) {
        if (isTimerRunning() && visibleFlag && pendingRedraw && previousRecord() != null) {
            byte[] rec = previousRecord();
            int mode = rec[4];
            int step = -BitmapFont.getBaseline();
            int y = getItemAreaBottom();
            int lowest = lowestIndex(rec);
            stepOk = true;
            boolean allStarted = true;

            for(int i = rec[3]; i >= lowest && y >= listTop; --i) {
                byte[] item;
                if (GameScreen.kindOf(item = recordAt(rec[i])) != 2 && item[7] == 0 && GameScreen.kindOf(item) != 150) {
                    if (mode == 2) {
                        String[] lines = Game2.getStrings(GameScreen.kindOf(item), textWidth);
                        drawTextBlock(lines, g);
                    } else {

                        int delay = 0;
                        if (rec[i] != GameScreen.lastEventId) {
                            // Seeding from the row index keeps each row's delay the same from
                            // frame to frame within one transition.
                            Game2.seedRandom(i * timeScale);
                            delay = Game2.randomBelow(10);
                        }

                        int slideX;
                        if ((slideX = (timerTicks - delay) * 25) < 0) {
                            slideX = 0;
                            allStarted = false;
                        }

                        if (slideX < Game2.getWidth() - 7) {
                            stepOk = false;
                        }

                        y = drawItem(g, item, y, step, slideX, super.currentMenu != 26 && super.currentMenu != 16 && super.currentMenu != 17 && super.currentMenu != 18, GameScreen.kindOf(item) == 20);
                    }
                }
            }

            if (allStarted && bestTicks == 1000) {
                bestTicks = timerTicks;
            }
        }

    }

    /**
     * Draws the highlight bar behind the active row only while the timer is stopped: a full-width
     * bar in one colour, with an inner bar inset by height/8 at top and bottom (2 pixels for
     * height 16).
     */
    private void drawDivider(Graphics g, byte[] rec, int top, int height) {
        if (isActive(rec) && !isTimerRunning() && GameScreen.kindOf(rec) != 2 && GameScreen.kindOf(rec) != 1 && textOf(rec).length() != 0) {
            int edge = height >> 3;
            g.setColor(-13623796);
            g.fillRect(0, top + 0, Game2.getWidth(), height);
            g.setColor(-13163761);
            g.fillRect(0, top + 0 + edge, Game2.getWidth(), height - (edge << 1));
        }
    }

    /**
     * Returns the y of the next row up, which is y + step for text rows. Font 9 is used for
     * enabled rows and font 10 for others. The x position combines the 7-pixel margin, the marquee
     * offset, the slide offset and any jitter.
     */
    private int drawItem(Graphics g, byte[] rec, int y, int step, int offset, boolean onNormal, boolean isSpecial) {
        int font = 0;
        int jitterX = 0;
        int jitterY = 0;
        int flags;
        if (((flags = computeItemFlags(onNormal, isActive(rec), isTimerRunning(), GameScreen.isEnabled(rec), GameScreen.isCompleted(rec), isSpecial)) & BLINK_FLAG) != 0) {
            jitterX = Game2.randomRange(-1, 1);
            jitterY = Game2.randomRange(-1, 1);
        }

        if ((flags & BORDER_FLAG) != 0) {
            drawDivider(g, rec, y, -step);
        }

        if ((flags & ENABLED_FONT_FLAG) != 0) {
            font = 9;
        }

        if ((flags & DISABLED_FONT_FLAG) != 0) {
            font = 10;
        }

        int nextY;
        // Text-field items that are not enabled draw nothing and consume no row height.
        if (isTextFieldItem(rec)) {
            if (!GameScreen.isEnabled(rec)) {
                return y;
            }

            byte idx = rec[8];
            Game2.setTextFieldColor(idx, isActive(rec) ? -20705 : -1);
            nextY = Game2.drawTextField(idx, 7, textWidth, y, step, font);
        } else {
            int scrollX = computeItemOffset(rec);
            if ((flags & BACKGROUND_FLAG) != 0) {
                // The buffer is reused for every row, so it is zeroed first; an all-zero ARGB
                // pixel is fully transparent in createRGBImage with alpha on.
                clearBuffer(this.frameBuffer);
                BitmapFont.drawToBufferMasked(textOf(rec), this.frameBuffer, Game2.getWidth(), 7 - scrollX + jitterX + offset, y + jitterY, font, this.backBuffer.pixels);
                g.drawImage(Image.createRGBImage(this.frameBuffer, Game2.getWidth(), -step, true), 0, y, 20);
            } else if ((flags & SHADOW_FLAG) != 0) {
                clearBuffer(this.frameBuffer);
                BitmapFont.drawToBuffer(textOf(rec), this.frameBuffer, Game2.getWidth(), 7 - scrollX + jitterX + offset, y + jitterY, font, -2245888);
                g.drawImage(Image.createRGBImage(this.frameBuffer, Game2.getWidth(), -step, true), 0, y, 20);
            } else {
                BitmapFont.drawString(textOf(rec), g, 7 - scrollX + jitterX + offset, y + jitterY, font);
            }

            nextY = y + step;
        }

        return nextY;
    }


    private static void clearBuffer(int[] buffer) {
        int length = buffer.length;

        for(int i = 0; i < length; ++i) {
            buffer[i] = 0;
        }

    }

    /**
     * Enabled rows get ENABLED and others DISABLED. Active rows get BACKGROUND while the timer is
     * stopped. On group menus, enabled rows that are not completed and not special also get SHADOW
     * while the timer is stopped. Example: an active, enabled row on menu 16 gets
     * ENABLED|BACKGROUND|SHADOW.
     */
    private static int computeItemFlags(boolean onNormal, boolean active, boolean timerRunning, boolean marked, boolean completed, boolean special) {
        int flags = 0;
        if (marked) {
            flags = ENABLED_FONT_FLAG;
        } else {
            flags = DISABLED_FONT_FLAG;
        }

        if (active && !timerRunning) {
            flags |= BACKGROUND_FLAG;
        }

        if (!onNormal && !timerRunning && !completed) {
            if (marked && !special) {
                flags |= SHADOW_FLAG;
            }
        }
        return flags;
    }

    /**
     * The image is a vertical strip of frameCount frames of equal height; the chosen frame is
     * repeated to cover the rectangle.
     */
    private static void tileImageRows(Image image, int frame, int frameCount, int left, int top, int right, int bottom) {
        int rowHeight = image.getHeight() / frameCount;

        for(int y = top; y < bottom; y += rowHeight) {
            for(int x = left; x < right; x += image.getWidth()) {
                Game2.drawImageFrame(image, x, y, 0, frame, frameCount);
            }
        }

    }

    private void drawHeaderBand(Image image, int top, int bottom) {
        tileImageRows(image, 0, 5, 0, top, Game2.getWidth(), bottom);
    }

    /**
     * Frame 0 forms the top row. When the frame is taller than one row, frames 1 and 2 fill the
     * next two rows, and logo image 22 is centred in the second row.
     */
    private void drawFrame(Graphics g, Image frame, int frameHeight, int rowHeight) {
        byte top = 0;
        drawHeaderBand(frame, top, rowHeight);
        int rowY = top + rowHeight;
        if (frameHeight > rowHeight) {
            tileImageRows(frame, 1, 5, 0, rowY, Game2.getWidth(), rowY + rowHeight);
            rowY += rowHeight;
            tileImageRows(frame, 2, 5, 0, rowY, Game2.getWidth(), rowY + rowHeight);
            Image logo;
            Game2.drawImageAt(logo = AssetCache.loadImage(22), Game2.getWidth() / 2 - logo.getWidth() / 2,
                    rowHeight + rowHeight / 2 - logo.getHeight() / 2, 0);
        }
    }

    /**
     * The frame image holds five stacked frames. With padding the frame is three rows tall: a row
     * height of 20 gives 60.
     */
    private int getFrameHeight() {
        Image frame;
        int rowHeight = (frame = AssetCache.loadImage(21)).getHeight() / 5;
        return rowHeight + (useExtraPadding() ? rowHeight * 2 : 0);
    }

    private static boolean useExtraPadding() {
        return true;
    }

    /**
     * Frame 3 fills the middle and frame 4 the bottom band, except on menu 26. The preview panel
     * is drawn before the header so the header covers the panel's top edge.
     */
    private void drawBackground(Graphics g) {
        Image frame;
        int rowHeight = (frame = AssetCache.loadImage(21)).getHeight() / 5;
        int headerY = getFrameHeight();
        if (super.currentMenu != 26) {
            tileImageRows(frame, 3, 5, 0, headerY, Game2.getWidth(), Game2.getHeight() - rowHeight);
        }

        drawPreviewPanel(g);
        drawFrame(g, frame, headerY, rowHeight);
        if (super.currentMenu != 26) {
            int i = Game2.getHeight();
            tileImageRows(frame, 4, 5, 0, i - rowHeight, Game2.getWidth(), i);
        }
    }

    /**
     * Text wraps when it is too wide or holds a newline character or the two-character sequence
     * backslash-n.
     */
    private static boolean needsWrap(int maxWidth, String text, int width) {
        if (width > maxWidth || text.indexOf(10) != -1 || text.indexOf("\\n") != -1) {
            return true;
        }

        return false;
    }

    /**
     * Returns the full text width when the text is at least that wide, and the fallback otherwise.
     */
    private int pickWidth(int width, int fallback) {
        int result = textWidth;
        if (width < textWidth) {
            result = fallback;
        }

        return result;
    }

    public final void paintScreen(Graphics g) {
        drawBackground(g);
        drawBadge(g);
        drawPreview(g);
        drawIcons(g);
        tickTimer();
        backBuffer.generate();

        // The list clip lies between the prompt and the bottom band, so sliding rows cannot draw
        // over either; drawScrollBars then restores the whole-screen clip for the arrows.
        g.setClip(0, getTopLimit(), Game2.getWidth(), getBottomLimit() - getTopLimit());
        drawTimerItems(g);
        drawScrollBars(g, drawItems(g));
    }

    /**
     * Any record whose group is not 2 has a prompt line, which computeListTop and drawPreview both
     * check.
     */
    private boolean hasPrompt() {
        if (GameScreen.groupOf(currentRecord()) != 2) {
            return true;
        }

        return false;
    }
    /**
     * Draws the prompt at the frame's bottom edge, wrapped when needed, and stores its height.
     * Three wrapped lines at baseline 16 give contentHeight 48, so getTopLimit returns at least
     * 62.
     */
    private void drawPreview(Graphics graphics) {
        byte[] rec = currentRecord();
        if (hasPrompt()) {
            int regionW = textWidth;
            int regionH = getFrameHeight();
            int lineW = BitmapFont.stringWidth(promptOf(rec));
            if (needsWrap(regionW, promptOf(rec), lineW)) {
                String[] lines = Game2.getStrings(GameScreen.groupOf(rec), pickWidth(lineW, regionW));
                contentHeight = lines.length * BitmapFont.getBaseline();
                BitmapFont.drawLines(lines, 0, 0, graphics, 7, regionH, textWidth, BitmapFont.getBaseline() * 5, 9, true);
            } else {
                contentHeight = BitmapFont.getBaseline();
                BitmapFont.drawString(promptOf(rec), graphics, 7, regionH, 9);
            }
        }
    }

    /**
     * The down arrow shows while the window bottom is below the record's last byte index; the up
     * arrow shows until drawItems reaches the lowest index.
     */
    private void drawScrollBars(Graphics graphics, boolean reachedTop) {
        byte[] rec = currentRecord();
        graphics.setClip(0, 0, Game2.getWidth(), Game2.getHeight());
        if (rec[3] < rec.length - 1) {
            drawScrollArrow(graphics, 1);
        }
        if (!reachedTop) {
            drawScrollArrow(graphics, 0);
        }
    }


    /**
     * On menu 26 the panel follows the car whose name id matches the current item's kind. On menu
     * 1 it shows previewLevel. Both panels start below the frame.
     */
    private void drawPreviewPanel(Graphics graphics) {
        if (super.currentMenu == 26) {
            int idx = indexOfId(GameScreen.kindOf(getCurrentItem()));
            if (idx != -1 && idx != menuPanel.selectedIndex) {
                highlightIndex = idx;
                menuPanel.select(highlightIndex);
            }
            if (highlightIndex != menuPanel.selectedIndex) {
                menuPanel.select(highlightIndex);
            }
            menuPanel.draw(75, graphics, getFrameHeight(), Game2.getHeight() - getFrameHeight());
        }

        if (super.currentMenu == 1 && previewLevel != -1) {
            if (previewLevel != menuPanel.selectedIndex) {
                menuPanel.select(previewLevel);
            }
            menuPanel.draw(75, graphics, getFrameHeight(), Game2.getHeight() - getFrameHeight());
        }
    }

    /**
     * Sets the language and dirty bit 256, then saves the options so the choice persists.
     */
    private void applySetting(int lang) {
        Game2.setLanguage(lang);
        super.dirtyFlags |= 256;
        Game2.saveOptions();
    }

    private static boolean isInRange(int idx, int target) {
        if (target < rangeStart[idx] || target > rangeEnd[idx]) {
            return false;
        }
        return true;
    }

    /**
     * Clears the badge, then shows the game's stars as a badge when the new state is a level
     * record.
     */
    public final void fireAction(int prevState, int newState) {
        super.fireAction(prevState, newState);
        helpIndex = -1;

        for (int i = 0; i < rangeStart.length; i++) {
            if (isInRange(i, newState)) {
                byte[] rec = recordAt(newState);
                Game g = Game.lookup(rec[8]);
                helpIndex = g.stars;
            }
        }
    }

    /**
     * Level ids are consumed here: currentItem is recorded, and the game index and stars are read.
     */
    private boolean selectMenuItem(int itemId) {
        for (int i = 0; i < rangeStart.length; i++) {
            if (isInRange(i, itemId)) {
                currentItem = itemId;
                selectItemAt(itemId);
                return true;
            }
        }
        return false;
    }

    /**
     * Ids 100..104 are the car slots that rebuildSlots fills; the slot's text index becomes the
     * remembered car.
     */
    private boolean handleSlotKey(int value) {
        if (value >= 100 && value <= 104) {
            setBackIndex(getItemTextIndexAt(value));
            setDetailMode(false);
            return true;
        }
        return false;
    }

    public final void onCancel() {
        waitingForInput = false;
        super.dirtyFlags |= 32;
    }

    /**
     * The base class sees every command first; level ids and car slots take priority over the
     * switch. Only commands 62 and 63 reach showOptions at the end, to refresh the option labels.
     */
    public final void onEvent(int cmd) {
        super.onEvent(cmd);
        if (selectMenuItem(cmd)) return;
        if (handleSlotKey(cmd)) return;
        switch (cmd) {
            case 3:
                super.dirtyFlags |= 128;
                return;
            case 5:
                Flatout3D.instance.exit();
                return;
            // Resets all game data, copies the data, saves the options, and clears the remembered
            // car, badge and preview.
            case 7:
                Game.resetAll();
                Game2.copyData();
                if (Game2.getOption(2) == 0) {
                    Game2.stopAllPlayers();
                }
                Game2.saveOptions();
                showOptions();
                cursorIndex = -1;
                helpIndex = -1;
                previewLevel = -1;
                return;
            case 9:
                setDetailMode(hideDetails);
                return;
            case 11:
                Game2.launchTarget(0);
                if (Game2.hasCatalog()) {
                    super.dirtyFlags |= 4;
                }
                return;
            case 19:
                applySetting(0);
                return;
            case 20:
                applySetting(1);
                return;
            case 21:
                applySetting(3);
                return;
            case 22:
                applySetting(2);
                return;
            case 23:
                applySetting(4);
                return;
            case 27:
                return;
            case 59:
                return;
            case 62:
                cycleMode(1);
                Game2.saveOptions();
                break;
            case 63:
                Game2.toggleOption(3);
                Game2.saveOptions();
                break;
            case 64:
                onCancel();
                return;
            case 80:
                super.dirtyFlags |= 512;
                Game2.setOption(2, 0);
                return;
            // Turns option 2 on only when it is off. Music 3 starts unless the menu is 23.
            case 81:
                super.dirtyFlags |= 512;
                if (Game2.getOption(2) == 0) {
                    Game2.setOption(2, 2);
                    if (super.currentMenu != 23) {
                        Game2.stopAllPlayers();
                        Game2.playMusic(3, false);
                    }
                    Game2.saveOptions();
                }
                return;
            default:
                return;
        }
        showOptions();
    }

    /**
     * Mode 0 only refreshes the label in strings[3]. Any other mode switches option 2 between 0
     * and 2 and starts or stops the music to match.
     */
    private void cycleMode(int mode) {
        if (mode != 0) {
            if (Game2.getOption(2) == 0) {
                Game2.setOption(2, 2);
                if (waitingForInput) {
                    Game2.playMusic(3, false);
                } else {
                    showTutorialOnce();
                }
            } else {
                Game2.setOption(2, 0);
                Game2.stopAllPlayers();
            }
        }
        Game2.strings[3] = Game2.format(134, Game2.getOption(2) == 0 ? Game2.strings[22] : Game2.strings[21]);
        if (mode != 0) {
            Game2.saveOptions();
        }
    }

    /**
     * Returns the car index 0..4 whose name id equals id, or -1.
     */
    private static int indexOfId(int id) {
        for(int i = 0; i < 5; ++i) {
            if (id == Car.getNameId(i)) {
                return i;
            }
        }

        return -1;
    }

    private void setBackIndex(int idx) {
        int pos = indexOfId(idx);
        if (pos != -1) {
            cursorIndex = pos;
        }

    }
    /**
     * Mode-2 text blocks do not animate, so only other modes count as visible for the slide timer.
     */
    private static boolean isEnabledSlot(byte[] rec) {
        if (rec[4] != 2) {
            return true;
        }

        return false;
    }

    public final void refreshState(boolean force) {
        // This runs once per change of Game2.repaintCount unless forced. timeScale is bumped so
        // the per-row delays in drawTimerItems get a new seed.
        if (lastTick != Game2.repaintCount || force) {
            lastTick = Game2.repaintCount;
            ++timeScale;
            // An outgoing animation is requested only when the change is not forced and the
            // previous menu was visible. When the new menu is visible and nothing is outgoing, the
            // timer restarts at frame 0 with stepOk set.
            pendingRedraw = !force && visibleFlag && isEnabledSlot(previousRecord());
            visibleFlag = isEnabledSlot(currentRecord());
            if (visibleFlag && !pendingRedraw) {
                timerTicks = 0;
                bestTicks = 0;
                stepOk = true;
            }

            updateTimerState();
        }
    }

    /**
     * refreshState must run first, because it compares the previous and current records. relayout
     * runs after the swap because the list top depends on the new record's prompt. Each target
     * menu then fills its own records.
     */
    public final void reloadMenus(int src, int dst) {
        refreshState(false);
        if (!skipTransition) {
            releaseMenuActions(src);
            loadMenuActions(dst);
        }

        helpIndex = -1;
        maxScroll = 0;
        scrollIndex = 0;
        relayout();
        switch(dst) {

            case 20:
                Game2.stopAllPlayers();
                bindSlots(20, -1, -1);
                return;

            case 26:
                rebuildSlots();
                return;

            default:
                switch(dst) {
                    case 16:
                    case 17:
                    case 18:
                        // After the group records are refreshed, a queued next level opens at once
                        // and its badge is restored.
                        refreshGroup(dst - 16);
                        savedState = dst;
                        if (pendingLevel != 0) {
                            super.gotoState(pendingLevel);
                            fireAction(0, pendingLevel);
                            pendingLevel = 0;
                            pendingState = 0;
                            return;
                        }
                        return;
                    case 19:
                        showOptions();
                        return;
                    case 21:
                        // Each group's entry record (70..72) is enabled only when that group's
                        // menu is enabled.
                        for(int group = 0; group < 3; ++group) {
                            refreshGroup(group);
                            byte[] rec = recordAt(70 + group);
                            if (!isGroupEnabled(16 + group)) {
                                GameScreen.disable(rec);
                            } else {
                                GameScreen.enable(rec);
                            }
                        }

                        return;
                    case 14:
                        checkSaveData();
                        return;
                    default:
                        switch(dst) {
                            case -1:
                                if (src == 20) {
                                    super.dirtyFlags |= 32;
                                }
                                return;
                            // Menu 0 is the only target that falls through to building the version
                            // text.
                            case 0:
                                break;
                            case 3:
                                return;

                            case 4:
                                return;

                            case 5:
                                return;

                            case 6:
                                return;

                            default:
                                return;
                        }
                }
        }

        buildVersionText();
    }

    /**
     * Builds the app name, the template text before "%1", the version, the title string and the
     * rest of the template, using the MIDlet-Name and MIDlet-Version properties.
     */
    private static void buildVersionText() {
        titleText = Game2.strings[153];
        String template = Game2.strings[54];
        StringBuffer buffer;
        (buffer = new StringBuffer()).append(Flatout3D.instance.getAppProperty("MIDlet-Name"));
        buffer.append("\n");
        int placeholder = template.indexOf("%1");
        // The built text replaces template 54, so a later visit finds no "%1" and keeps the text
        // built before, until a language load brings the template back.
        if (placeholder == -1) {
            return;
        }
        buffer.append(template.substring(0, placeholder));
        buffer.append(Flatout3D.instance.getAppProperty("MIDlet-Version"));
        buffer.append("\n");
        buffer.append(titleText);
        buffer.append(template.substring(placeholder + 2, template.length()));
        Game2.strings[54] = buffer.toString();
    }

    /**
     * Returns nothing if any level in the group has stars 2 or -1. If no level has stars 1, it
     * unlocks every bonus level of the group, saves after each unlock, and reports how many were
     * unlocked. Otherwise it unlocks only the first bonus level if that one is locked. The state
     * must be 16..18 to index subStateTable.
     */
    private String getWarning(int state) {
        int unlockedCount = 0;
        boolean allLocked = true;

        for (int j = 0; j < stateTable.length; j++) {
            if (stateTable[j][0] == state) {
                Game g = lookupItem(stateTable[j][1]);
                if (g.stars == 2 || g.stars == -1) return null;
                if (g.stars == 1) allLocked = false;
            }
        }

        int[] entries = subStateTable[state - 16];

        if (allLocked) {
            for (int j = 0; j < entries.length; j++) {
                Game g = lookupItem(entries[j]);
                if (g.unlock()) {
                    unlockedCount++;
                    Game.saveState();
                }
            }
            if (unlockedCount > 0) {
                return Game2.format(139, Game2.strings[43], unlockedCount + "");
            }
        } else {
            Game g = lookupItem(entries[0]);
            if (g.isLocked()) {
                g.unlock();
                Game.saveState();
                return Game2.format(139, Game2.strings[44], "1");
            }
        }
        return null;
    }

    private Game lookupItem(int slot) {
        return readItem(slot);
    }

    /**
     * Byte 8 is read as unsigned; -1 marks a record with no game, which gives null.
     */
    private Game readItem(int slot) {
        byte[] rec = recordAt(slot);
        int gameId = rec[8] & 0xFF;
        if (rec[8] == -1) {
            return null;
        }
        return Game.lookup(gameId);
    }

    private int readItemIndex(int slot) {
        byte[] rec = recordAt(slot);
        if (rec[8] == -1) {
            return -1;
        }
        return rec[8] & 0xFF;
    }

    /**
     * If the lookup finds nothing, selectedLevel keeps its previous value.
     */
    private void selectItemAt(int slot) {
        selectedItem = readItemIndex(slot);
        Game g = Game.lookup(selectedItem);
        if (g != null) {
            selectedLevel = g.stars;
        }
    }

    /**
     * Copies each level's icon, lock state and completion mark onto its record, then binds the
     * group menu to text 21 and the group's entry record.
     */
    private void refreshGroup(int group) {
        int count = rangeEnd[group] - rangeStart[group] + 1;

        for (int j = 0; j < count; j++) {
            byte[] rec = recordAt(rangeStart[group] + j);
            Game g = Game.lookup(rec[8]);

            GameScreen.setIcon(rec, g.COG_Y);

            if (g.isLocked()) {
                GameScreen.disable(rec);
            } else {
                GameScreen.enable(rec);
            }

            if (g.isCompleted()) {
                GameScreen.markCompleted(rec);
            }
        }

        int slotAlphaId = 21;
        int slotModeId = 70 + group;
        bindSlots(16 + group, slotAlphaId, slotModeId);
    }

    /**
     * Without a catalog URL, record 27 is disabled and hidden.
     */
    public final void checkSaveData() {
        if (Game2.getCatalogUrl() == null) {
            GameScreen.disable(recordAt(27));
            setSlot(27, 2);
        }

    }

    /**
     * Fills car slots 100..104. Example with cars 0 and 3 unlocked and packing on: slot 100 shows
     * car 0, slot 101 shows car 3, and 102–104 are disabled blanks of kind 150. The cursor then
     * goes to the slot showing the remembered car; otherwise the panel highlights the first filled
     * slot.
     */
    private void rebuildSlots() {
        int firstKeyedIdx = -1;
        int slotsBuilt = 0;
        for (int i = 0; i < 5; i++) {
            if (Game.isUnlocked(i)) {
                if (firstKeyedIdx == -1) {
                    firstKeyedIdx = slotsBuilt;
                }
                setSlot(100 + slotsBuilt, Car.getNameId(i));
                GameScreen.enable(recordAt(100 + slotsBuilt));
            } else if (showEmptySlots) {
                continue;
            } else {
                setSlot(100 + slotsBuilt, 150);
                GameScreen.disable(recordAt(100 + slotsBuilt));
            }
            slotsBuilt++;
        }
        if (showEmptySlots) {
            for (int i = slotsBuilt; i < 5; i++) {
                setSlot(100 + i, 150);
                GameScreen.disable(recordAt(100 + i));
            }
        }

        if (cursorIndex != -1) {
            for (int i = 0; i < slotsBuilt; i++) {
                int kind = kindOf(recordAt(100 + i));
                if (indexOfId(kind) == cursorIndex) {
                    super.gotoState(100 + i);
                    break;
                }
            }
            highlightIndex = cursorIndex;
            menuPanel.select(highlightIndex);
        } else {
            highlightIndex = indexOfId(kindOf(recordAt(100 + firstKeyedIdx)));
            menuPanel.select(highlightIndex);
        }
    }

    private boolean isBonusLevel() {
        return Game2.containsIndex(subStateTable, currentItem);
    }


    /**
     * By default the next pending target is the same group and level, so the level replays. If the
     * current level has a row after it in stateTable and that row's game is unlocked, the pending
     * target becomes that row; for example 36 leads to group 17, level 41. Returns false when the
     * level is the last row or is not listed.
     */
    private boolean advanceSelection() {
        pendingState = savedState;
        pendingLevel = currentItem;
        for (int i = 0; i < stateTable.length - 1; i++) {
            if (stateTable[i][1] == currentItem) {
                Game g = Game.lookup(readItemIndex(stateTable[i + 1][1]));
                if (!g.isLocked()) {
                    pendingState = stateTable[i + 1][0];
                    pendingLevel = stateTable[i + 1][1];
                }
                return true;
            }
        }
        return false;
    }


    /**
     * Adds the group's warning after a blank line. Computing it can unlock bonus levels, so it is
     * skipped entirely when details are hidden.
     */
    private String appendWarning(String body) {
        if (hideDetails) return body;
        String warning = getWarning(savedState);
        if (warning == null) return body;
        if (body != null) {
            return body + "\n\n" + warning;
        }
        return warning;
    }

    /**
     * Fills result rows 75..78 with an index, a truncated name, a column count and a formatted
     * time, and hides the unused rows. It then points record 73 at the next pending state, or at
     * 14 when details are hidden. A negative index stops after the rows. Otherwise it builds the
     * header with notices, sets the badge, saves the state and puts the header in record 1.
     */
    public final void showChoices(int[] options, long[] times, int index, int placement, boolean precise, String header, int selectedId) {
        boolean askWarning = false;

        // A warning is needed when there is no next level and the pending group is 18, which
        // happens after the last listed level or a level in group 18 that is not listed.
        if (!hideDetails) askWarning = !advanceSelection() && pendingState == 18;

        final String[] formattedTimes = new String[times.length];
        int column = 0;
        final String sample_time = Game2.formatTime(0);

        for (int i = 0; i < times.length; i++) {
            String estimate;
            if (precise) {
                formattedTimes[i] = Game2.formatTime((int) times[i]);
                estimate = sample_time;
            } else {
                formattedTimes[i] = times[i] + "";
                estimate = formattedTimes[i];
            }
            int width = BitmapFont.stringWidth(estimate);
            if (width > column) {
                column = width;
            }
        }

        // Example: textWidth 162 and a widest time of 40 pixels leave 122 pixels; with a 4-pixel
        // space that is 30 columns.
        int availAltWidth = textWidth - column;
        int charW = BitmapFont.charWidth(' ');
        int widthCols = availAltWidth / charW;


        for (int i = 0; i < options.length; i++) {
            int id = 75 + i;
            setSlot(id, 3 + i);
            String text;
            if (options.length > 1) {
                String name = BitmapFont.truncateWithSuffix(Game2.strings[options[i]], availAltWidth - BitmapFont.stringWidth("0. "), "...");
                text = Game2.format(129, "" + (i + 1), name, widthCols + "", formattedTimes[i] + "");
            } else {
                String label = BitmapFont.truncateWithSuffix(Game2.strings[options[i]], availAltWidth - BitmapFont.charWidth(' '), "...");
                text = label + "\\t" + widthCols + " " + (precise ? Game2.formatTime((int) times[i]) : times[i] + "");
            }
            Game2.strings[3 + i] = text;

            enable(recordAt(id));
        }

        for (int i = options.length; i < 4; i++) {
            setSlot(75 + i, 2);
        }

        byte[] adBtn = recordAt(73);
        int nextIfDone = pendingState;
        if (hideDetails) {
            nextIfDone = 14;
        }

        setItemAction(adBtn, 1, nextIfDone);
        setSlot(74, 2);

        if (index < 0) {
            Game2.strings[41] = Game2.strings[40];
            return;
        }

        // The notice in string 141 is added only for a non-bonus level whose stars were -1.
        if (askWarning && !isBonusLevel() && selectedLevel == -1) {
            if (header == null) {
                header = Game2.strings[141];
            } else {
                header = Game2.strings[141] + "\n\n" + header;
            }
        }

        header = appendWarning(header);

        helpIndex = index;
        Game2.strings[41] = index == 0 ? Game2.strings[39] : Game2.strings[1];

        if (!hideDetails) {
            Game.saveState();
            if (header != null) {
                byte[] info = recordAt(1);
                GameScreen.setText(info, 10, header);

                previewLevel = selectedId;
                if (previewLevel != -1) {
                    menuPanel.select(previewLevel);
                    cursorIndex = previewLevel;
                }

                setItemAction(info, 1, pendingState);
            }

            if (header != null) {
                setRecordField(73, 1, 1);
            }
        }

    }
    /**
     * Record 61 is disabled when byte 1 of the options record equals 20. Row 59 is hidden. The
     * labels of rows 62 and 63 show the on or off text of options 2 and 3.
     */
    private void showOptions() {
        byte[] record = getMenuRecord(19);
        if (record[1] == 20) {
            GameScreen.disable(recordAt(61));
        } else {
            GameScreen.enable(recordAt(61));
        }

        setSlot(59, 2);

        String modeValue = Game2.getOption(2) != 0 ? Game2.strings[21] : Game2.strings[22];
        String modeText = Game2.format(133, modeValue);
        setLabel(62, 8, modeText);
        String debugValue = Game2.getOption(3) != 0 ? Game2.strings[21] : Game2.strings[22];
        String debugText = Game2.format(131, debugValue);
        setLabel(63, 9, debugText);

        cycleMode(0);
    }

    /**
     * Opens the help screen on the first activation only.
     */
    public final void onActivate() {
        if (!initialized) {
            openHelp();
            initialized = true;
        }
    }


    /**
     * The list clip starts 14 pixels below the prompt or at the list top, whichever is lower on
     * screen.
     */
    private int getTopLimit() {
        return Math.max(contentHeight + 14, computeListTop());
    }

    private int getBottomLimit() {
        return bottomBandTop() - 1;
    }

    /**
     * Like layoutMenu, but measures from computeListTop, so the list sits under the frame and the
     * prompt. Example with frame height 60, a prompt, baseline 16, line height 12 and height 208:
     * top 84, space 95, visibleLines 99 / 16 = 6, listHeight 92, listTop 85.
     */
    private void relayout() {
        int baselineOffset = BitmapFont.getBaseline() - BitmapFont.getLineHeight();
        int textMargin = 7;
        int leftTextMargin = textMargin * 2;
        textWidth = Game2.getWidth() - leftTextMargin;

        int availH = bottomBandTop() - computeListTop();
        visibleLines = (availH + baselineOffset) / BitmapFont.getBaseline();
        listHeight = visibleLines * BitmapFont.getBaseline() - baselineOffset;
        listTop = computeListTop() + ((bottomBandTop() - computeListTop() - listHeight) >> 1);

        menuPanel.setViewport(0, 0, Game2.getWidth(), Game2.getHeight());

        if (!Game2.isOffscreen()) {
            setSlot(13, 42);
            setSlot(30, 57);
        }
    }

}
