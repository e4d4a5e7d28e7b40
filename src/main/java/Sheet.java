/*
 * Models one page that is first filled, then painted and polled. configure sizes the item arrays,
 * and setTitle, addItem and addCommand fill them. setSize gives the area that paint and
 * pointerPressed use. paint draws the title, each item as an image frame or as text lines, and a
 * boxed caption for each slot that has a command. pointerPressed stores a press on such a slot,
 * and update hands it on once. configure must run before addItem, and setSize before
 * pointerPressed, which divides by width.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One page of the trial screen: a title, items from top to bottom and two button slots at
 * the bottom (slot 0 left, slot 1 right).
 */

public final class Sheet {

    private String title;
    private String[] texts;
    /**
     * For each item, an array of frames, or null for a text item.
     */
    private Image[][] images;
    /**
     * For each item, the index of the frame in its image array to draw.
     */
    private int[] frames;
    private int[] commands = new int[2]; //0 = no button
    private int width;
    private int height;
    /**
     * Slot of a press not yet collected by update, or -1 for none.
     */
    private int chosen = -1;

    //only the number of items is used here
    public final void configure(int layout, int items, int style) {
        texts = new String[items];
        images = new Image[items][];
        frames = new int[items];
    }

    public final void setTitle(String title, Image icon) {
        this.title = title;
    }

    public final void addItem(int index, int type, String text, Image[] images, int frame) {
        // index must be below the item count given to configure.
        texts[index] = text;
        this.images[index] = images;
        frames[index] = frame;
    }

    public final void addCommand(int command, int slot) {
        // slot is 0 or 1; command 0 leaves the slot without a button.
        commands[slot] = command;
    }

    public final void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public final void activate() {
        // Discards a press that was recorded but not yet collected.
        chosen = -1;
    }

    public final void paint(Graphics g, int x, int y) {
        int lh = Font.getDefaultFont().getHeight();
        int mid = x + width / 2;
        g.setColor(0xffffff);
        g.fillRect(x, y, width, height);
        g.setColor(0);
        g.drawString(title, mid, y + 2, Graphics.TOP | Graphics.HCENTER);
        // Items start one line height plus a 6-pixel margin below the top.
        int top = y + lh + 6;
        for (int i = 0; i < texts.length; i++) {
            if (images[i] != null) {
                Image img = images[i][frames[i]];
                g.drawImage(img, mid, top, Graphics.TOP | Graphics.HCENTER);
                top += img.getHeight() + 4;
            } else {
                //the text breaks at each backslash-n
                for (String s = texts[i]; s != null; top += lh) {
                    // Each pass draws one piece and moves top down by a line height, so "a\\nb"
                    // draws "a" and then "b" on the next line.
                    int n = s.indexOf("\\n");
                    g.drawString(n < 0 ? s : s.substring(0, n), mid, top, Graphics.TOP | Graphics.HCENTER);
                    s = n < 0 ? null : s.substring(n + 2);
                }
            }
        }
        int bh = buttonHeight();
        for (int slot = 0; slot < 2; slot++) {
            if (commands[slot] != 0) {
                // Each slot takes half the width; with width 240, the boxes start at x and x+120
                // and their captions are centred at x+60 and x+180.
                int bx = x + slot * width / 2;
                g.drawRect(bx + 1, y + height - bh, width / 2 - 3, bh - 1);
                g.drawString((String) AppUtil.labels.get(new Integer(commands[slot])),
                        bx + width / 4, y + height - bh + 2, Graphics.TOP | Graphics.HCENTER);
            }
        }
    }

    public final void pointerPressed(int x, int y) {
        // x is relative to the sheet and is scaled into halves: with width 240, x 130 gives
        // 260/240 = 1, and x 240 gives 2, which is rejected below.
        int slot = x * 2 / width;
        // A press counts only in the bottom band of button height, and only on a slot that has a
        // command.
        if (y >= height - buttonHeight() && slot >= 0 && slot < 2
                && commands[slot] != 0) {
            chosen = slot;
        }
    }

    private static int buttonHeight() {
        return Font.getDefaultFont().getHeight() + 4;
    }

    /**
     * Returns {slot, command} once after a button was chosen, else null.
     */
    public final int[] update(int step) {
        if (chosen < 0) {
            return null;
        }
        int[] rs = {chosen, commands[chosen]};
        // Clearing it here makes each press come out of update once.
        chosen = -1;
        return rs;
    }
}
