/*
 * Abstract base for full-screen canvas screens: subclasses supply paint and onKeyAction, and this
 * class adds shared drawing helpers, two soft-key command slots, a lock counter that holds back
 * repaints, and the static 32-color palette and background image that every screen shares.
 * Repaints go through DisplayManager, and refresh skips them while the screen is locked.
 * paintMenuBar both draws the bottom bar and hit-tests pointer taps on it, sending each tap to the
 * left or right command or to a select key event. The gradient helpers fill scratchBuffer, draw it
 * with drawRGB and then reset it to an empty array. loadPaletteFromImage or setPalette fills the
 * palette that the drawing code reads.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import jimm.AppRoot;

public abstract class BaseScreen {
    /**
     * Colors in 0xRRGGBB form: index 0 is the menu bar base, 2 the scrollbar base and 15 the menu
     * text, and loadPaletteFromImage may reset entries 27 to 31 to their defaults.
     */
    public static int[] palette = new int[32];

    /**
     * Nesting count: lock adds one, unlock takes one off but never goes below zero, and refresh
     * does nothing while the count is nonzero.
     */
    private int lockDepth = 0;

    public static int[] scratchBuffer = new int[0];

    private static Image scratchImage;

    /**
     * Set by the first screen constructed to 2% of the display width, at least 4 px; a 240 px
     * display gives 480 / 100 = 4.
     */
    public static int scrollBarWidth;

    /**
     * thumbTop and thumbBottom keep the last thumb that drawScrollBar drew and stay -1 until a
     * thumb is first drawn.
     */
    public static int thumbTop = -1;

    public static int thumbBottom = -1;

    public boolean transitionPending;

    public int scrollOffset = 0;

    public boolean dirty = false;

    public int index = -1;

    protected long timestamp = 0;

    public int focusIndex = -1;

    public int pressedIndex = -1;

    public int hoverIndex = -1;

    public boolean active = false;

    protected boolean needsRedraw = false;

    /**
     * 1x1 image with alpha, used as the background whenever no usable image is set, so
     * getBackgroundImage never returns null.
     */
    protected static final Image transparentImage = Image.createRGBImage(new int[] { 0xffffff }, 1, 1, true);

    private static Image backgroundImage = null;

    public static boolean hasBackgroundImage = false;

    /**
     * A negative value means not yet computed; getBackgroundOffset fills it and setBackgroundImage
     * resets it to -1.
     */
    private static int backgroundOffset = -1;

    // set the font used for drawing the menu bar
    private static final Font menuFont = Font.getFont(Font.FACE_PROPORTIONAL, getFontStyle(), getFontSize());

    public Command leftCommand;

    public Command rightCommand;

    /**
     * When nonzero, the menu bar is painted as a translucent band with alpha 255 - fadeAlpha
     * instead of the opaque gradient.
     */
    protected static int fadeAlpha = 0;

    public static int pendingCount = 0;

    /**
     * The menu bar takes space only when both this and menuEnabled are true; otherwise
     * getMenuHeight is 0.
     */
    protected static boolean showMenu;

    public boolean softKeysSwapped;

    public boolean menuEnabled = true;

    public CommandListener commandListener;

    /**
     * Optional row drawn above the soft-key row: its height adds to the menu height, and it gets
     * pointer events before the soft keys.
     */
    protected SubMenu extraItem;

    public static boolean isAvailable() {
        return true;
    }

    public BaseScreen() {
        if (scrollBarWidth == 0) {
            scrollBarWidth = Math.max((DisplayManager.getWidth() << 1) / 100, 4);
        }
    }

    public void onActivate() {
    }

    public void onDeactivate() {
    }

    protected void onLayout() {
    }

    public void resetTransition() {
        transitionPending = false;
    }

    /**
     * Returns false when it starts the slide and true when one is already pending, so a second
     * call before resetTransition starts nothing. The two offsets passed to the task are mirrored,
     * with the signs flipped when the next screen has a lower index; with width 240 and a higher
     * next index they are -240 and 240.
     */
    public boolean startTransition(BaseScreen next) {
        if (!transitionPending) {
            int screenWidth = DisplayManager.getWidth();
            int direction = 1;
            if (next.index < index) {
                direction = -1;
            }

            AppRoot.runTask(new TransitionTask(this, next, -direction * screenWidth, direction * screenWidth));
            transitionPending = true;
            return false;
        }
        return true;
    }

    /**
     * Renders the screen into a new off-screen image the size of the display by calling paint on
     * its Graphics.
     */
    public Image snapshot() {
        int width = DisplayManager.getWidth();
        int height = DisplayManager.getHeight();
        Image img = Image.createImage(width, height);
        Graphics g = img.getGraphics();
        paint(g);
        return img;
    }

    public int getScreenWidth() {
        return DisplayManager.getWidth();
    }

    public abstract void paint(Graphics g);

    public void onPointerPressed(int x, int y) {
    }

    public void onPointerReleased(int x, int y) {
    }

    public void onPointerDragged(int x, int y) {
    }

    public abstract void onKeyAction(int keyCode, int type);

    public static int getDisplayValue(int param, boolean fromTop) {
        return DisplayManager.getValue(param, fromTop);
    }

    public String getTitle() {
        return null;
    }

    /**
     * A negative delta does not move the offset; it only clamps a negative offset back to 0 and
     * repaints. A positive delta is subtracted from the offset without a repaint.
     */
    public void scrollBy(int delta) {
        if (delta < 0) {
            if (scrollOffset < 0) {
                scrollOffset = 0;
                refresh();
            }
        } else {
            scrollOffset -= delta;
        }
    }

    public void enterFullScreen() {
        ((Canvas) DisplayManager.getCanvas()).setFullScreenMode(true);
    }

    public void refresh() {
        if (!isLocked()) {
            DisplayManager.repaint(this);
        }
    }

    /**
     * The image is created lazily once; each call returns a Graphics for it, so anything drawn
     * with it lands on a 1x1 off-screen image.
     */
    public static Graphics getScratchGraphics() {
        if (scratchImage == null) {
            scratchImage = Image.createImage(1, 1);
        }
        return scratchImage.getGraphics();
    }

    /**
     * Setting 241 maps 0 to small and 2 to large. 1 and any other value give medium.
     */
    public static int getFontSize() {
        switch (Settings.getByte(241)) {
        case 0:
            return Font.SIZE_SMALL;
        case 1:
            return Font.SIZE_MEDIUM;
        case 2:
            return Font.SIZE_LARGE;
        default:
            return Font.SIZE_MEDIUM;
        }
    }

    /**
     * Setting 240 maps 0 to plain, 1 to bold and 2 to italic; any other value gives plain.
     */
    public static int getFontStyle() {
        switch (Settings.getByte(240)) {
        case 0:
            return Font.STYLE_PLAIN;
        case 1:
            return Font.STYLE_BOLD;
        case 2:
            return Font.STYLE_ITALIC;
        default:
            return Font.STYLE_PLAIN;
        }
    }

    public static void drawString(Graphics g, String text, int x, int y, int anchor) {
        g.drawString(text, x, y, anchor);
    }

    public static int getFontHeight(Font font) {
        return font.getHeight();
    }

    public static int getStringWidth(Font font, String text) {
        return font.stringWidth(text);
    }

    /**
     * The base gradient darkens by 64 toward the bottom. A white gloss covering the top half is
     * added only when setting 180 is on. The half is kept at least 2 rows so height - 1 is never
     * zero.
     */
    public static void fillGradient(Graphics g, int topColor, int left, int top, int right, int bottom) {
        int bottomColor = adjustBrightness(topColor, -64);
        fillColorGradient(g, topColor, bottomColor, left, top, right - left, bottom - top);
        int height = Math.max((bottom - top) / 2, 2);
        int width = right - left;
        if (!Settings.getBoolean(180)) {
            return;
        }
        synchronized(scratchBuffer) {
            scratchBuffer = new int[width * height];
            int rowIndex = height - 1;
            while (rowIndex >= 0) {
                // The alpha runs from 85 on the first row down to 35 on the last row and is
                // combined with white; with height 10, row 0 gives 85 and row 9 gives 85 - 50 =
                // 35.
                int alpha = (85 - rowIndex * 50 / (height - 1)) << 24 | 0xFFFFFF;
                int startPos = rowIndex * width;
                int colIndex = width - 1;
                while (colIndex >= 0) {
                    scratchBuffer[startPos + colIndex] = alpha;
                    colIndex--;
                }
                rowIndex--;
            }
            g.drawRGB(scratchBuffer, 0, width, left, top, width, height, true);
            scratchBuffer = new int[0];
        }
    }

    /**
     * Draws horizontal bands, about one per 3 rows and at least 8, each filled with a color
     * linearly interpolated from startColor (first band) to endColor (last band). A height of 30
     * gives 10 bands of 3 px; when height is less than the band count, empty bands are skipped
     * because y1 equals y2.
     */
    public static void fillColorGradient(Graphics g, int startColor, int endColor, int xOffset, int yOffset, int width, int height) {
        if (startColor == endColor) {
            g.setColor(startColor);
            g.fillRect(xOffset, yOffset, width, height);
        } else {
            int r1 = startColor >> 16 & 0xFF, g1 = startColor >> 8 & 0xFF, b1 = startColor & 0xFF;
            int r2 = endColor >> 16 & 0xFF, g2 = endColor >> 8 & 0xFF, b2 = endColor & 0xFF;
            int rDiff = r2 - r1, gDiff = g2 - g1, bDiff = b2 - b1;
            int steps = height / 3;
            // Takes the absolute value so that a negative height still yields a positive band
            // count.
            if (steps < 0) {
                steps = -steps;
            }
            if (steps < 8) {
                steps = 8;
            }
            for (int step = steps - 1; step >= 0; step--) {
                int y1 = step * height / steps + yOffset;
                int y2 = (step + 1) * height / steps + yOffset;
                if (y1 != y2) {
                    g.setColor(step * rDiff / (steps - 1) + r1, step * gDiff / (steps - 1) + g1, step * bDiff / (steps - 1) + b1);
                    g.fillRect(xOffset, y1, width, y2 - y1);
                }
            }
        }
    }

    /**
     * Each row gets baseColor shifted in brightness from startBrightness at the top to
     * endBrightness at the bottom, and every pixel carries transparency as its alpha byte. A
     * transparency of 0 would draw nothing visible, so the method returns at once.
     */
    public static void fillAlphaBand(Graphics g, int xOffset, int yOffset, int width, int height, int baseColor, int startBrightness, int endBrightness, int transparency) {
        int y;
        int x;
        int color;
        if (transparency == 0) {
            return;
        }
        synchronized(scratchBuffer) {
            scratchBuffer = new int[width * height];
            int alphaBits = transparency << 24;
            for (y = height - 1; y >= 0; y--) {
                color = adjustBrightness(baseColor, (endBrightness - startBrightness) * y / (height - 1) + startBrightness) | alphaBits;
                for (x = width - 1; x >= 0; x--) {
                    scratchBuffer[(y * width) + x] = color;
                }
            }
            g.drawRGB(scratchBuffer, 0, width, xOffset, yOffset, width, height, true);
            scratchBuffer = new int[0];
        }
    }

    /**
     * Draws 16 bands whose brightness offset rises from -32 at the top (i = 0) to (15 << 6) / 15 -
     * 32 = 32 at the bottom. The integer band bounds cover the whole height without gaps.
     */
    public static void fillSteppedGradient(Graphics g, int xOffset, int yOffset, int width, int height, int color) {
        for (int i = 15; i >= 0; i--) {
            g.setColor(adjustBrightness(color, (i << 6) / 15 - 32));
            int y1 = i * height / 16 + yOffset;
            int y2 = (i * height + height) / 16 + yOffset;
            g.fillRect(xOffset, y1, width, y2 - y1);
        }
    }

    /**
     * The track's left edge is x; it runs from y = top to y = bottom. A thumb is drawn only when
     * the total exceeds the visible amount. With adjustBottom, nothing is drawn without a thumb,
     * and bottom counts from top.
     */
    public static void drawScrollBar(Graphics g, int position, int top, int visible, int x, int bottom, int total, boolean adjustBottom) {
        boolean shouldDraw = total > visible && total > 0;
        if (adjustBottom) {
            if (!shouldDraw) {
                return;
            }
            bottom += top;
        }
        // Brightening and then darkening clips channels at the extremes, so a channel of 240
        // becomes 255 and then 223. A black result is replaced with grey so that the bar stays
        // visible.
        int barColor = adjustBrightness(adjustBrightness(palette[2], 32), -32);
        if (barColor == 0) {
            barColor = 0x808080;
        }

        g.setStrokeStyle(0);
        g.setColor(barColor);
        g.fillRect(x + 1, top, scrollBarWidth - 1, bottom - top);

        g.setColor(adjustBrightness(barColor, -64));
        g.drawLine(x, top, x, bottom);

        if (shouldDraw) {
            int scrollHeight = bottom - top;
            // Thumb length is proportional to the visible part, at least 7 px. For a 100 px track,
            // visible 50 and total 200, the thumb is 25 px. Position 75 puts its top at 75 * 75 /
            // 150 = 37 px down.
            int visibleHeight = visible * scrollHeight / total;
            if (visibleHeight < 7) {
                visibleHeight = 7;
            }
            thumbTop = position * (scrollHeight - visibleHeight) / (total - visible) + top;
            thumbBottom = thumbTop + visibleHeight;

            g.setColor(barColor);
            // The thumb is a fill inset by 2 px, with a much darker outline and a lighter
            // highlight line along its left and top edges.
            g.fillRect(x + 2, thumbTop + 2, scrollBarWidth - 3, thumbBottom - thumbTop - 3);

            g.setColor(adjustBrightness(barColor, -192));
            g.drawRect(x, thumbTop, scrollBarWidth - 1, thumbBottom - thumbTop - 1);

            g.setColor(adjustBrightness(barColor, 96));
            g.drawLine(x + 1, thumbTop + 1, x + 1, thumbBottom - 2);
            g.drawLine(x + 1, thumbTop + 1, x + scrollBarWidth - 2, thumbTop + 1);
        }
    }

    /**
     * Adds delta to each RGB channel and clamps each one to 0..255; the alpha byte is dropped
     * except when delta is 0. For example, 0x204060 with -64 gives 0x000020.
     */
    public static int adjustBrightness(int color, int delta) {
        if (delta == 0) {
            return color;
        } else {
            int blue = (color & 0xFF) + delta;
            int green = ((color >> 8) & 0xFF) + delta;
            int red = ((color >> 16) & 0xFF) + delta;
            if (blue < 0) {
                blue = 0;
            } else if (blue > 255) {
                blue = 255;
            }
            if (green < 0) {
                green = 0;
            } else if (green > 255) {
                green = 255;
            }
            if (red < 0) {
                red = 0;
            } else if (red > 255) {
                red = 255;
            }

            return blue | green << 8 | red << 16;
        }
    }

    public final void lock() {
        lockDepth++;
    }

    protected void onUnlocked() {
    }

    /**
     * onUnlocked and refresh run on every call, even when an outer lock still holds; refresh then
     * repaints nothing until the count reaches 0.
     */
    public final void unlock() {
        lockDepth = Math.max(lockDepth - 1, 0);
        onUnlocked();
        refresh();
    }

    /**
     * Clears every nesting level, so onUnlocked and a repaint follow however many locks were
     * taken.
     */
    public final void forceUnlock() {
        lockDepth = 0;
        unlock();
    }

    public final boolean isLocked() {
        return (lockDepth != 0);
    }

    /**
     * The bounds are inclusive on all four sides.
     */
    public static boolean isPointInRect(int x, int y, int left, int top, int right, int bottom) {
        return left <= x && x <= right && top <= y && y <= bottom;
    }

    public static Image getBackgroundImage() {
        if (backgroundImage == null) {
            backgroundImage = transparentImage;
        }
        return backgroundImage;
    }

    /**
     * Computed once per image: one third of how much the image is taller than the display, minus
     * twice setting 115. An image of 400 px on a 320 px display with setting 5 gives (400 - 320 -
     * 1) / 3 - 10 = 16. A negative result is computed again on the next call.
     */
    public static int getBackgroundOffset() {
        if (backgroundOffset < 0) {
            if (getBackgroundImage() == transparentImage) {
                backgroundOffset = 0;
            } else {
                backgroundOffset = (backgroundImage.getHeight() - DisplayManager.getHeight() - 1) / 3;
            }
            backgroundOffset -= 2 * Settings.getInt(115);
        }
        return backgroundOffset;
    }

    /**
     * Images shorter than 64 px are rejected and replaced by the transparent image. A kept image
     * counts as a background only when setting 163 is on. The cached offset is always reset.
     */
    public static Image setBackgroundImage(Image image) {
        backgroundOffset = -1;
        if (image == null || image.getHeight() < 64) {
            hasBackgroundImage = false;
            backgroundImage = transparentImage;
        } else {
            backgroundImage = image;
            hasBackgroundImage = Settings.getBoolean(163) && backgroundImage != null;
        }
        return backgroundImage;
    }

    /**
     * Slot 1 is the left soft key and slot 2 the right; any other slot stores nothing. Once
     * softKeysSwapped is set to true, this method never sets it back to false.
     */
    public final void addCommand(Command command, int slot) {
        // swap the left and right soft key slots when the setting asks for it
        if (Settings.getBoolean(183)) {
            softKeysSwapped = true;
            switch (slot) {
            case 1:
                slot = 2;
                break;
            case 2:
                slot = 1;
                break;
            }
        }

        switch (slot) {
        case 1:
            leftCommand = command;
            break;
        case 2:
            rightCommand = command;
            break;
        }
    }

    /**
     * The search order follows setting 183: the left command is checked first normally and the
     * right command first when the keys are swapped.
     */
    public Command findCommand(int type) {
        if (!Settings.getBoolean(183)) {
            if (leftCommand != null && leftCommand.getCommandType() == type) {
                return leftCommand;
            } else if (rightCommand != null && rightCommand.getCommandType() == type) {
                return rightCommand;
            }
        } else {
            if (rightCommand != null && rightCommand.getCommandType() == type) {
                return rightCommand;
            } else if (leftCommand != null && leftCommand.getCommandType() == type) {
                return leftCommand;
            }
        }
        return null;
    }

    public final void invokeLeftCommand() {
        if (leftCommand != null) {
            dispatchCommand(leftCommand);
        }
    }

    public final void invokeRightCommand() {
        if (rightCommand != null) {
            dispatchCommand(rightCommand);
        }
    }

    public final void setCommandListener(CommandListener listener) {
        commandListener = listener;
    }

    /**
     * Returns true when a listener received the command, which is passed with a null displayable.
     */
    public boolean dispatchCommand(Command command) {
        if (commandListener != null && command != null) {
            commandListener.commandAction(command, null);
            return true;
        }
        return false;
    }

    /**
     * Clears only a slot that holds this same instance, and it repaints in every case.
     */
    public final void removeCommand(Command command) {
        if (command == leftCommand) {
            leftCommand = null;
        } else if (command == rightCommand) {
            rightCommand = null;
        }
        refresh();
    }

    public void clearCommands() {
        leftCommand = null;
        rightCommand = null;
    }

    /**
     * The bar row is the taller of the menu font plus 2 px and the icon height, with the extra
     * item's height added on top.
     */
    public int getMenuHeight() {
        if (menuEnabled && showMenu) {
            int height = getMenuBarHeight();
            int iconHeight = Icon.height;
            int menuHeight = Math.max(height, iconHeight);
            if (extraItem != null) {
                menuHeight += extraItem.getHeight();
            }
            return menuHeight;
        }
        return 0;
    }

    private static int getMenuBarHeight() {
        return menuFont.getHeight() + 2;
    }

    private static String getCommandLabel(Command command) {
        return (command != null) ? command.getLabel() : null;
    }

    // action 0 paints the bar, 1 and 2 handle a pointer event at (pointerX, pointerY)
    public final boolean paintMenuBar(Graphics g, int bottom, int width, int action, int pointerX, int pointerY) {
        String center = DateUtil.timeText;
        String leftText = getCommandLabel(leftCommand);
        String rightText = getCommandLabel(rightCommand);

        int menuHeight = getMenuHeight();
        if (menuHeight == 0) {
            return false;
        }
        int top = bottom - menuHeight;

        if (!menuEnabled) {
            return false;
        }

        if (action == 0) {
            int extraHeight = 0;
            if (extraItem != null) {
                extraHeight = extraItem.getHeight();
            }

            // The background image is centered into a clip covering the bar row, and then into the
            // extra item's row anchored at its bottom edge, so the image continues across both
            // rows; the caller's clip is restored afterwards.
            if (hasBackgroundImage) {
                top += extraHeight;

                int clipX = g.getClipX();
                int clipY = g.getClipY();
                int clipWidth = g.getClipWidth();
                int clipHeight = g.getClipHeight();
                g.setClip(0, top, width, getMenuBarHeight());

                g.drawImage(getBackgroundImage(), width / 2, top, Graphics.HCENTER | Graphics.TOP);
                if (extraHeight != 0) {
                    g.setClip(0, top - extraHeight, width, extraHeight);
                    g.drawImage(getBackgroundImage(), width / 2, top + 1, Graphics.HCENTER | Graphics.BOTTOM);
                }
                g.setClip(clipX, clipY, clipWidth, clipHeight);
            } else if (fadeAlpha != 0) {
                fillAlphaBand(g, 0, top, width, menuHeight, palette[0], 0, -48, 255 - fadeAlpha);
            } else {
                fillGradient(g, palette[0], 0, top, width, bottom);
                g.setColor(adjustBrightness(palette[0], -48));
                g.drawLine(0, top, width, top);
            }

            if (extraItem != null) {
                extraItem.paint(g);
                if (!hasBackgroundImage) {
                    // Moves top below the extra item so that the soft-key labels are centered in
                    // the bar row only; with a background image this was already done above.
                    top += extraHeight;
                }
            }
        } else if (extraItem != null) {
            if (extraItem.handlePointer(pointerX, pointerY, action == 2)) {
                return true;
            }
        }

        g.setFont(menuFont);

        // Centers the menu font vertically between top and bottom, one pixel lower.
        int offset = (top + bottom - menuFont.getHeight()) / 2 + 1;

        g.setColor(palette[15]);
        if (leftCommand != null) {
            if (action == 1 && isPointInRect(pointerX, pointerY, 0, top, width / 3, bottom)) {
                invokeLeftCommand();
                refresh();
                return true;
            }
            drawString(g, leftText, 4, offset, Graphics.TOP | Graphics.LEFT);
        }
        if (rightCommand != null) {
            if (action == 1 && isPointInRect(pointerX, pointerY, (width << 1) / 3, top, width, bottom)) {
                invokeRightCommand();
                refresh();
                return true;
            }
            drawString(g, rightText, width - 4 - menuFont.stringWidth(rightText), offset, Graphics.TOP | Graphics.LEFT);
        }

        // a pointer tap on the middle third of the bar acts as select
        if (action == 1 && isPointInRect(pointerX, pointerY, width / 3, top, (width << 1) / 3, bottom)) {
            fireSelect();
            refresh();
            return true;
        }

        if (center != null) {
            drawString(g, center, (width - menuFont.stringWidth(center)) / 2, offset, Graphics.TOP | Graphics.LEFT);
        }
        return false;
    }

    /**
     * Select is sent as key 5 with action type 1 through onKeyAction.
     */
    protected void fireSelect() {
        fireKey(1);
    }

    protected void fireKey(int type) {
        onKeyAction(Canvas.KEY_NUM5, type);
    }

    // reads the first pixel row of the image into the array
    private static void loadPalette(int[] colorPalette, Image source) {
        // Copies at most the palette length or the image width, whichever is smaller, and then
        // masks the alpha byte off every entry in the array.
        int targetLength = Math.min(source.getWidth(), colorPalette.length);
        source.getRGB(colorPalette, 0, targetLength, 0, 0, targetLength, 1);

        // remove the alpha bits from each color in the colors array
        int colorIndex = colorPalette.length - 1;
        while (colorIndex >= 0) {
            colorPalette[colorIndex] &= 0xFFFFFF;
            colorIndex--;
        }
    }

    // loads the color palette from the bottom pixel row of the given image, falling back to the default palette
    public static void loadPaletteFromImage(Image image) {
        Image tempImage = null;
        int[] originalPalette = new int[32];

        try {
            // The default colors come from the /defcs.png resource; originalPalette keeps them for
            // the fallbacks below.
            tempImage = Image.createImage("/defcs.png");
        } catch (Exception e) {
        }
        loadPalette(originalPalette, tempImage);

        // With setting 171 off or no image, saved colors are used if they load; otherwise the
        // defaults are copied in and saved.
        if (!Settings.getBoolean(171) || image == null) {
            if (!Settings.loadColors(palette, image != null)) {
                System.arraycopy(originalPalette, 0, palette, 0, 32);
                Settings.saveColors(image != null);
            }
            return;
        }

        try {
            // Takes the bottom pixel row of the image, at most 32 px wide.
            tempImage = Image.createImage(image, 0, image.getHeight() - 1, Math.min(32, image.getWidth()), 1, 0);
        } catch (Exception e) {
        }

        if (tempImage != null) {
            int count = tempImage.getWidth();
            // A row under 27 px is rejected; the null image then makes loadPalette throw, and the
            // catch copies the full default palette. For 27 to 31 px, entries 27 to 31 are first
            // set to white, and the pixels read from the row overwrite the first ones.
            if (count < 27) {
                tempImage = null;
            } else if (count < 32) {
                for (int i = 27; i < 32; i++) {
                    palette[i] = 0xFFFFFF;
                }
            }
        }

        try {
            loadPalette(palette, tempImage);

            // If entries 27 to 31 are all equal, as with the white filling, those five are taken
            // from the defaults instead.
            int firstColor = palette[27];
            for (int i = 28; i < 32; i++) {
                if (palette[i] != firstColor) {
                    return;
                }
            }
            System.arraycopy(originalPalette, 27, palette, 27, 32 - 27);
        } catch (Exception e) {
            System.arraycopy(originalPalette, 0, palette, 0, originalPalette.length);
        }
    }

    public static int getColor(int index) {
        return palette[index];
    }

    /**
     * Keeps the given array itself as the palette; null is ignored.
     */
    public static void setPalette(int[] newPalette) {
        if (newPalette != null) {
            palette = newPalette;
        }
    }
}
