/*
 * Implements a menu widget drawn on a 128-pixel-square screen, holding a fixed-capacity array of
 * item strings and an optional title. The constructor stores the style and flags and sizes the
 * arrays; addItem fills slots; layout derives width and height from the font and texts; paint then
 * draws background, title, rows, cursor or checkboxes, clipped and marquee-scrolled text, caret,
 * scrollbar, border and command panel. paint also records how many rows fit in visibleRows, which
 * handleKey reads to keep the selection on screen. handleKey moves or toggles the selection and
 * reports OK or BACK to the listener; in INPUT style it edits items[0] through multiTapInput,
 * using keyLabels and timing kept in the tap fields.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** 
 This class is used to implement various menus 
 */
public final class Menu {

    //  Menu styles
    public static final int DEFAULT = 0;
    /**
     * DEFAULT and CHECKBOX draw a selection cursor, NAVIGATION keeps the selected item as the top
     * row, and INPUT treats items[0] as editable text.
     */
    public static final int CHECKBOX = 1;
    public static final int NAVIGATION = 2;
    public static final int INPUT = 3;

    //  Styling properties
    public static final int ALIGN_LEFT = 1 << 0;
    /**
     * Flags are single bits combined with OR; with neither ALIGN_LEFT nor ALIGN_CENTER set, paint
     * right-aligns each item in the text region.
     */
    public static final int ALIGN_CENTER = 1 << 1;
    /**
     * Negates the marquee offset of the selected item, so overflowing text scrolls the other way.
     */
    public static final int SCROLL_REVERSE = 1 << 2;
    /**
     * The centering flags recompute x or y on every paint, so manual positions are overwritten
     * while they are set.
     */
    public static final int HCENTERED = 1 << 3;
    public static final int VCENTERED = 1 << 4;
    public static final int CMD_PANEL = 1 << 5;
    public static final int OUTLINED = 1 << 6;
    public static final int BACKGROUND = 1 << 7;
    public static final int BORDERED = 1 << 8;
    public static final int ROUNDED = 1 << 9;


    //  Position
    public int x, y;
    public int width, height;
    /**
     * paint reads items[scrollTop + i] for each drawn row, so scrollTop must stay within
     * 0..itemCount.
     */
    public int scrollTop;  // first item to show in the window
    public int style;
    public int flags;
    /**
     * layout sets this to Integer.MAX_VALUE; only paint sets the real number of drawn rows, so key
     * handling should follow at least one paint.
     */
    public int visibleRows;
    public String title;
    public String[] items;
    public boolean[] checked;
    public int selectedIndex;
    /**
     * Number of filled slots, never above items.length because addItem stops at capacity.
     */
    public int itemCount;
    /**
     * Drives the marquee delay; zero means unset and paint replaces it with the current clock.
     */
    public long lastMoveTime;  //  Time of the last focus change
    public Font font;
    /**
     * Static, so one cursor icon is shared by every menu; when null, paint draws a full-width
     * highlight bar instead.
     */
    public static Icon cursor = null;
    public int bgColor, textColor, borderColor, selectColor;  //  Color themes
    /**
     * Indexed by digit value; each string lists the characters that repeated presses of that digit
     * cycle through.
     */
    public String[] keyLabels;
    /**
     * Compared with the current clock to decide whether a repeat press cycles the last character
     * or starts a new one.
     */
    public long lastKeyTime;  // for multitap input
    public byte tapIndex;
    public int lastKey;
    /**
     * Case lock toggled by key code 22; applied to the key label before a character is chosen.
     */
    public boolean upperCase;
    /**
     * handleKey casts the listener to Displayable, so the object given here must be both.
     */
    public CommandListener listener;
    public Image background;
    /**
     * The caret is visible during the first 500 ms of each second measured from this time.
     */
    public long blinkStart;

    /**  Creates a new instance of Menu<P>
     *
     * @param style Menu Style
     * @param capacity Maximum number of items
     * @param title Menu Title
     * @param font Font
     * @param flags Menu Properties
     * @param bgColor 
     * @param textColor 
     * @param borderColor 
     * @param selectColor  Selection RGB color values
     */
    public Menu(int style, int capacity, String title, int flags, Font font, int bgColor, int textColor, int borderColor, int selectColor) {
        this.style = style;
        // style is assigned first because setCapacity reads it to decide whether to allocate the
        // checked array.
        setCapacity(capacity);
        this.title = title;
        this.flags = flags;
        this.font = font;
        this.bgColor = bgColor;
        this.textColor = textColor;
        this.borderColor = borderColor;
        this.selectColor = selectColor;
    }

    /** Calculates menu dimensions
     */
    public final void layout() {
        width = 0;
        // Each row is font height plus 2, minus the gap after the last row, plus a 1-pixel margin
        // top and bottom; font height 10 with 3 items gives 12*3-2+2 = 36.
        height = ((font.getHeight() + 2) * itemCount - 2) + 1 + 1;
        if ((flags & ROUNDED) != 0) {
            // Rounded rows, the title's among them, are 2 pixels taller, which matches rowHeight in
            // paint.
            height += (2 * itemCount) + (title.length() > 0 ? 2 : 0);
        }

        // The title row adds font height plus 4 pixels and seeds width, so the menu is at least as
        // wide as the title.
        if (title.length() > 0) {
            height += font.getHeight() + 4;
            width = font.stringWidth(title);
        }

        for (int i = 0; i < itemCount; i++) {
            if (font.stringWidth(items[i]) > width) {
                width = font.stringWidth(items[i]);
            }
        }
        visibleRows = Integer.MAX_VALUE;

        switch (style) {
            case CHECKBOX:
                // Checkbox menus reserve 7 pixels of gap and 8 pixels for the box ahead of the
                // text.
                width += 7 + 8;
                break;
        }
        // Adds 8 pixels of horizontal padding around the widest text.
        width += 8;
    }

    /** Adds an item
     */
    public final void addItem(String item) {
        // When the array is full the item is silently dropped.
        if (itemCount == items.length) {
            return;
        }

        items[itemCount] = item;
        itemCount++;
    }

    /** Sets menu capacity
     */
    public final void setCapacity(int c) {
        // Any earlier items are discarded; the checked array exists only for CHECKBOX style.
        Game.clearArray(items, 0);
        items = new String[c];
        if (style == CHECKBOX) {
            checked = new boolean[c];
        }
    }

    public final void paint(Graphics g) {

        final int MARGIN_LEFT = 4;

        int tmpTextWidth = 0;
        int scrollOffset;

        g.setFont(font);

        if (lastMoveTime == 0) {
            lastMoveTime = Clock.currentTime;
        }

        if ((flags & HCENTERED) != 0) {
            // Centers in a 128-pixel screen: width 60 gives x = 34.
            x = (128 - width) >> 1;
        }
        if ((flags & VCENTERED) != 0) {
            y = (128 - height) >> 1;
        }

        //  Draw background
        if ((flags & BACKGROUND) != 0) {
            if (background == null) {
                g.setColor(bgColor);
                g.fillRect(x, y, width, height);
            } else {

                // The clip is saved so the background image can be clipped to the menu rectangle
                // and the outer clip restored.
                int clipX = g.getClipX();
                int clipY = g.getClipY();
                int clipW = g.getClipWidth();
                int clipH = g.getClipHeight();

                g.setClip(x, y, width, height);
                g.drawImage(background, x, y, 0);

                // The restored clip is one pixel larger on every side than the saved one.
                g.setClip(clipX - 1, clipY - 1, clipW + 1 + 1, clipH + 1 + 1);
            }
        }

        // Excludes the 1-pixel top and bottom margins counted in layout.
        int availableHeight = (height - 1) - 1;
        int rowHeight = font.getHeight() + 2;
        if ((flags & ROUNDED) != 0) {
            rowHeight += 2;
        }

        int tX = x + MARGIN_LEFT;
        int tY = y + 1;
        int rY;

        if (title.length() > 0) {
            int tmpTitleX;
            // Subtraction binds tighter than the shift, so this is x + (width - titleWidth) / 2;
            // width 80 and title 40 give x + 20.
            tmpTitleX = x + (width - font.stringWidth(title) >> 1);
            // The four diagonal copies in borderColor form an outline, and the text drawn
            // afterwards sits on top.
            if ((flags & OUTLINED) != 0) {
                g.setColor(borderColor);
                g.drawString(title, tmpTitleX - 1, tY + 1, Graphics.LEFT | Graphics.TOP);
                g.drawString(title, tmpTitleX + 1, tY - 1, Graphics.LEFT | Graphics.TOP);
                g.drawString(title, tmpTitleX - 1, tY - 1, Graphics.LEFT | Graphics.TOP);
                g.drawString(title, tmpTitleX + 1, tY + 1, Graphics.LEFT | Graphics.TOP);
            }
            g.setColor(textColor);
            g.drawString(title, tmpTitleX, tY, Graphics.LEFT | Graphics.TOP);

            tY += rowHeight;
            g.setColor(borderColor);

            // Steps past the title row plus a 2-pixel separator and removes both from the space
            // left for items.
            tY += 1 + 1;
            availableHeight -= (rowHeight + 2);
        }

        int visibleItemCount;
        // Adding 2 accounts for the gap not needed after the last row; availableHeight 34 with
        // rowHeight 12 gives 36/12 = 3 rows.
        visibleItemCount = (availableHeight + 2) / rowHeight;  // draw extra row
        if (visibleItemCount > (itemCount - scrollTop)) {
            visibleItemCount = itemCount - scrollTop;  // avoid drawing extra rows at the end
        }
        visibleRows = visibleItemCount;

        // Leftover space is split evenly above and below the rows; 34 - 3*12 = -2 starts the rows
        // 1 pixel higher.
        int offset = availableHeight - visibleItemCount * rowHeight;
        int itemsStartY = tY + (offset >> 1);
        tY = itemsStartY;
        int labelHeight = availableHeight - offset;

        // Reserves 3 pixels at the right for the scrollbar only when some items are hidden.
        int tmpScrollRight = (visibleItemCount < itemCount) ? 3 : 0;

        // Each rounded row is a black rectangle shifted 2 pixels right and down as a shadow, then
        // a fill in selectColor or bgColor, so the selection needs no separate cursor.
        if ((flags & ROUNDED) != 0) {
            rY = itemsStartY;
            for (int i = 0; i < visibleItemCount; ++i) {
                g.setColor(0);
                g.fillRoundRect(x + 3, rY + 3, (width - 3) - tmpScrollRight, rowHeight - 2 - 2, 5, 5);
                g.setColor(((scrollTop + i) == selectedIndex) ? selectColor : bgColor);
                g.fillRoundRect(x + 1, rY + 1, (width - 3) - tmpScrollRight, rowHeight - 2 - 2, 5, 5);
                rY += rowHeight;
            }
        }

        // Non-rounded DEFAULT and CHECKBOX menus mark the selection here; an empty menu draws no
        // cursor.
        if ((style == DEFAULT || style == CHECKBOX) && itemCount != 0 && (flags & ROUNDED) == 0) {
            g.setColor(selectColor);
            // Row position of the selection relative to the first drawn row; it assumes
            // selectedIndex is between scrollTop and the last visible row.
            int cursorY = itemsStartY + ((selectedIndex - scrollTop) * rowHeight);
            if (cursor == null) {
                g.fillRect(0, cursorY - 1, 128, rowHeight - 2 + 2);
            } else {
                // The icon sits left of text centered on the 128-pixel screen, so checkbox menus
                // widen the measured text by the box and gaps.
                int cursorTextWidth = g.getFont().stringWidth(items[selectedIndex]);
                if (style == CHECKBOX) {
                    cursorTextWidth += ((7 + 8) + 7);
                }
                // With text width 40 the icon's x is (128 - 40) / 2 - cellWidth - 4 = 40 -
                // cellWidth, and it is centered vertically in the row.
                cursor.drawFrame(
                        g, 0, ((128 - cursorTextWidth >> 1) - cursor.cellWidth) - 4, cursorY + (rowHeight - cursor.cellHeight >> 1));
            }
        }

        if (style == CHECKBOX) {
            // The 8-pixel box is centered vertically in each row.
            rY = itemsStartY + (rowHeight - 8 >> 1);
            for (int i = 0; i < visibleItemCount; ++i) {
                // draw checkbox left of the centered item text
                int itemTextStart = 128 - g.getFont().stringWidth(items[scrollTop + i]) >> 1;
                // The box starts 7 pixels left of the centered text; a bgColor frame one pixel
                // wider is drawn first as a halo.
                int chboxX = itemTextStart - 7;
                g.setColor(bgColor);
                g.drawRect(chboxX - 1, rY - 1, 8 + 2, 8 + 2);
                g.setColor(textColor);
                g.drawRect(chboxX, rY, 8, 8);
                if (checked[scrollTop + i]) {
                    g.setColor(textColor);
                    g.fillRect(chboxX + 1 + 1, rY + 1 + 1, 5, 5);
                }
                rY += rowHeight;
            }
            // Text for checkbox rows starts after the box width plus gap.
            tX += 7 + 8;
        }

        final int textRegionX = tX;
        final int textRegionY = itemsStartY;
        // Width left after the left offset, 3 pixels of right padding and any scrollbar strip.
        final int textRegionWidth = (width - (tX - x)) - 1 - 2 - tmpScrollRight;
        final int textRegionHeight = visibleItemCount * rowHeight;
        final int MAX_SCROLL_DELAY = 2000;
        final int SCROLL_STEP_DELAY_MS = 100;
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        // Clipping keeps long or scrolling text inside the region, with a 2-pixel margin so
        // outlines are not cut.
        g.setClip(textRegionX - 2, textRegionY - 2, textRegionWidth + 2 + 2, textRegionHeight + 2 + 2);
        int centeredOffset = 0;
        for (int i = 0; i < visibleItemCount; ++i) {
            scrollOffset = 0;
            tmpTextWidth = font.stringWidth(items[scrollTop + i]);
            if ((scrollTop + i) == selectedIndex) {
                if (style == DEFAULT || style == CHECKBOX) {
                    int textOverflow = tmpTextWidth - textRegionWidth;
                    if (textOverflow > 0) {
                        // after a delay the selected text scrolls back and forth
                        int scrollDelay = (int) (Clock.currentTime - lastMoveTime - MAX_SCROLL_DELAY) / SCROLL_STEP_DELAY_MS;
                        if (scrollDelay > 0) {
                            scrollOffset = ((scrollDelay / textOverflow) & 1) == 0 ? (scrollDelay % textOverflow) : textOverflow - (scrollDelay % textOverflow);
                            if ((flags & SCROLL_REVERSE) != 0) {
                                scrollOffset = -scrollOffset;
                            }
                        }
                    }
                }
            }

            // applying alignment style
            centeredOffset = (flags & ALIGN_LEFT) != 0 ? 0 : textRegionWidth - tmpTextWidth;
            if ((flags & ALIGN_CENTER) != 0) {
                centeredOffset >>= 1;
            }

            tX = textRegionX - scrollOffset + centeredOffset;

            if ((flags & OUTLINED) != 0) {
                g.setColor(bgColor);
                g.drawString(items[scrollTop + i], tX - 1, tY + 1, Graphics.LEFT | Graphics.TOP);
                g.drawString(items[scrollTop + i], tX + 1, tY - 1, Graphics.LEFT | Graphics.TOP);
                g.drawString(items[scrollTop + i], tX - 1, tY - 1, Graphics.LEFT | Graphics.TOP);
                g.drawString(items[scrollTop + i], tX + 1, tY + 1, Graphics.LEFT | Graphics.TOP);
            }
            g.setColor(textColor);
            g.drawString(items[scrollTop + i], tX, tY, Graphics.LEFT | Graphics.TOP);
            tY += rowHeight;
        }
        g.setClip(clipX, clipY, clipW, clipH);

        // draw the blinking caret
        if (style == INPUT && ((Clock.currentTime - blinkStart) / 500 & 1L) == 0) {
            g.setColor(selectColor);
            g.drawLine((textRegionX + tmpTextWidth + centeredOffset) - 1, (tY - rowHeight) + 1, (textRegionX + tmpTextWidth + centeredOffset) - 1, tY - 2);
        }

        // draw scrollbar
        if (visibleItemCount < itemCount) {
            
            g.setColor(0xC0C0F0);  // background
            g.fillRect(x + width - 3 - 1, itemsStartY, 3, labelHeight);
            // Thumb size and position are proportional: labelHeight 36 with 3 of 6 items shown
            // gives a thumb of 18 pixels, starting 18 pixels down when scrollTop is 3.
            int scrollbarHeight = labelHeight * visibleItemCount / itemCount;

            g.setColor(0x606060);  // cursor
            g.fillRect(x + width - 3 - 1, itemsStartY + ((labelHeight * scrollTop) / itemCount), 3, scrollbarHeight);
        }

        // draw bounding rect
        if ((flags & BORDERED) != 0) {
            g.setColor(borderColor);
            g.drawRect(x, y, width - 1, height - 1);
        }

        // draw cmd bar
        if ((flags & CMD_PANEL) != 0) {
            // Fixed labels drawn in the bottom corners; both panels take the width of "select"
            // plus 4 pixels.
            String selString = "select";
            String backString = "back";
            int panelWidth = font.stringWidth(selString) + 4;
            int panelHeight = font.getHeight();
            g.setColor(0xffffff);
            g.fillRect(0, 128 - panelHeight, panelWidth, panelHeight);
            g.fillRect(128 - panelWidth, 128 - panelHeight, panelWidth, panelHeight);
            g.setColor(0x000000);
            g.drawString(selString, 2, 128 - panelHeight, 0);
            g.drawString(backString, (128 - panelWidth) + ((panelWidth - font.stringWidth(backString)) >> 1), 128 - panelHeight, 0);
            g.drawRect(0, 128 - panelHeight, panelWidth - 1, panelHeight - 1);
            g.drawRect(128 - panelWidth, 128 - panelHeight, panelWidth - 1, panelHeight - 1);
        }
    }

    /** Handles input from the user
     */
    public final void handleKey(int key) {

        int commandType;
        // Internal codes: 1 and 3 move the selection back, 2 and 4 move it forward, 20 confirms
        // and 21 goes back.
        int internal = Game.mapKeyToCode(key);
        String command = "";

        // input mode
        if (style == INPUT) {
            switch (internal) {
                case 20:
                    // the 5 key goes on to text entry instead of confirming
                    if (Game.mapKeyCode(key) != Canvas.KEY_NUM5) {
                        commandType = Command.OK;
                        listener.commandAction(new Command(command, commandType, 1),
                                    (Displayable) listener);
                        return;
                    }
                    break;
                case 21:
                    // Code 21 deletes the last character of the input text and does not report
                    // BACK.
                    if (items[0].length() > 0) {
                        items[0] = items[0].substring(0, items[0].length() - 1);
                    }
                    return;
                default:
                    break;
            }
            // Every other key, and the 5 key under code 20, goes to multitap editing of items[0].
            items[0] = multiTapInput(items[0], key);
            return;
        }


        switch (internal) {
            case 1:
            case 3:
                // Moving before the first item clamps at 0 for NAVIGATION; other styles wrap to
                // the last item and scroll so the last page is shown.
                --selectedIndex;
                if (selectedIndex < 0) {
                    if (style == NAVIGATION) {
                        selectedIndex = 0;
                    } else {
                        selectedIndex = itemCount - 1;
                        scrollTop = itemCount - visibleRows;
                    }
                }
                lastMoveTime = Clock.currentTime;
                // NAVIGATION always keeps the selected item as the top visible row.
                if (scrollTop > selectedIndex || style == NAVIGATION) {
                    scrollTop = selectedIndex;
                }
                return;
            case 2:
            case 4:
                ++selectedIndex;
                // NAVIGATION stops where the last page is full: 10 items with 4 visible rows allow
                // at most index 6.
                if (style == NAVIGATION) {
                    if (selectedIndex > itemCount - visibleRows) {
                        selectedIndex = itemCount - visibleRows;
                    }
                    scrollTop = selectedIndex;
                } else if (selectedIndex >= itemCount) {
                    scrollTop = 0;
                    selectedIndex = 0;
                }

                lastMoveTime = Clock.currentTime;

                // Scrolls just enough for the selection to be the last visible row: 4 visible
                // rows, selection 5 and scrollTop 1 give scrollTop 2.
                if ((scrollTop <= selectedIndex - visibleRows) && itemCount != 0) {
                    scrollTop = selectedIndex - visibleRows + 1;
                }
                break;
            case 20:
                // The box is toggled before the listener is called so it sees the new state.
                if (style == CHECKBOX) {
                    //  Toggle checked state
                    checked[selectedIndex] = !checked[selectedIndex];
                }
                // The command label is empty, so the listener can only tell commands apart by
                // type.
                commandType = Command.OK;
                listener.commandAction(new Command(command, commandType, 1),
                        (Displayable) listener);
                return;
            case 21:
                commandType = Command.BACK;
                listener.commandAction(new Command(command, commandType, 1),
                        (Displayable) listener);
                return;
            default:
                break;
        }
    }

    public final String multiTapInput(String text, int key) {
        int internal = Game.mapKeyToCode(key);
        int val = Game.mapKeyCode(key);
        // Time since the previous key decides between cycling the last character and starting a
        // new one.
        long idle = Clock.currentTime - lastKeyTime;
        lastKeyTime = Clock.currentTime;
        // case lock
        if (internal == 22) {
            upperCase = !upperCase;
            if (text.length() > 0 && idle < 1000) {
                text = text.substring(0, text.length() - 1) + (upperCase ? Character.toUpperCase(text.charAt(text.length() - 1)) : Character.toLowerCase(text.charAt(text.length() - 1)));
            }
            lastKey = val;
        } // backspace
        else if (internal == 37) {
            if (text.length() > 0) {
                text = text.substring(0, text.length() - 1);
            }
        } // number input
        else {
            // Keys that map to no digit leave the text unchanged.
            if (val < '0' || val > '9') {
                return text;
            }
            String ks = keyLabels[val - '0'];
            if (upperCase) {
                ks = ks.toUpperCase();
            }
            // A new key, or empty text, appends the label's first character, but only while the
            // text is under 15 characters.
            if (text.length() == 0 || lastKey != val) {
                lastKey = val;
                tapIndex = 0;
                if (text.length() < 15) {
                    text += ks.charAt(0);
                }
            } else {
                // The same key after a pause of one second or more starts a new character.
                if (idle >= 1000) {
                    tapIndex = 0;
                    if (text.length() < 15) {
                        text += ks.charAt(0);
                    }
                } else {
                    // A quick repeat replaces the last character with the next one in the label
                    // and wraps, so "abc" gives a, b, c, a.
                    ++tapIndex;
                    if (tapIndex >= ks.length()) {
                        tapIndex = 0;
                    }
                    text = text.substring(0, text.length() - 1) + ks.charAt(tapIndex);
                }
            }
        }
        return text;
    }

    /**
     * After release, the menu's fields must be set up again before it is painted or given keys.
     */
    public final void release() {
        Game.clearArray(items, 0);
        Game.clearArray(keyLabels, 0);
        keyLabels = null;
        items = null;
        checked = null;
        title = null;
        background = null;
        listener = null;
        font = null;
    }
}
