/*
 * Draws a vertical list of text items in a framed panel, optionally under a title, and moves a
 * highlighted selection through it on key presses. The constructor used fixes whether there is a
 * title, and draw picks the matching layout. setColors must be called before drawing, since every
 * colour otherwise stays 0. On FIRE, onKey hands the current index to GameCanvas.onMenuAction, so
 * the canvas passed in must be a GameCanvas; only onKey changes the selection after construction,
 * so it is kept between visits.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class Menu {

    private String title;
    private boolean noTitle;
    private int width;
    private int height;
    private String[] items;
    private int selectedIndex;
    private int backgroundColor;
    private int textColor;
    private int panelColor;
    private int selectionColor;
    private int borderColor;
    private Font itemFont;
    private Font titleFont;

    Menu(String[] items, String title, Font itemFont, Font titleFont, int width, int height) {
        this.noTitle = false;
        this.selectedIndex = 0;
        this.items = items;
        this.title = title;
        this.itemFont = itemFont;
        this.titleFont = titleFont;
        this.width = width;
        this.height = height;
    }

    /**
     * Leaves title and titleFont null; noTitle keeps draw from ever using them.
     */
    Menu(String[] items, Font itemFont, int width, int height) {
        this.noTitle = true;
        this.selectedIndex = 0;
        this.items = items;
        this.itemFont = itemFont;
        this.width = width;
        this.height = height;
    }

    final void setColors(int backgroundColor, int textColor, int panelColor, int selectionColor, int borderColor) {
        this.backgroundColor = backgroundColor;
        this.textColor = textColor;
        this.panelColor = panelColor;
        this.selectionColor = selectionColor;
        this.borderColor = borderColor;
    }

    public final void draw(Graphics g) {
        if (this.noTitle) {
            drawWithoutTitle(g);
        } else {
            drawWithTitle(g);
        }
    }

    /**
     * keyCode is a game action rather than a raw key code; anything other than UP, DOWN or FIRE is
     * ignored.
     */
    public final void onKey(Canvas canvas, int keyCode) {
        switch (keyCode) {
            case Canvas.UP:
                // Adding items.length keeps the sum non-negative before the modulo, so the
                // selection wraps both ways: with 7 items, UP from 0 gives 6 and DOWN from 6 gives
                // 0.
                this.selectedIndex = (this.selectedIndex + this.items.length - 1) % this.items.length;
                canvas.repaint();
                break;
            case Canvas.DOWN:
                this.selectedIndex = (this.selectedIndex + this.items.length + 1) % this.items.length;
                canvas.repaint();
                break;
            case Canvas.FIRE:
                ((GameCanvas)canvas).onMenuAction(this.selectedIndex);
                canvas.repaint();
            default: {
                break;
            }
        }
    }

    private void drawWithTitle(Graphics g) {
        g.setColor(this.backgroundColor);
        g.fillRect(0, 0, this.width, this.height);
        g.setColor(this.textColor);
        g.setFont(this.titleFont);
        g.drawString(this.title, this.width / 2, 5, Graphics.HCENTER | Graphics.TOP);
        int titleBottom = 5 + this.titleFont.getHeight();
        g.setFont(this.itemFont);
        int itemHeight = this.itemFont.getHeight();
        int totalMenuHeight = itemHeight * this.items.length;
        int availableSpace = this.height - totalMenuHeight;
        // Centre the item panel in the space below the title.
        int startY = availableSpace - (availableSpace - titleBottom) / 2;
        int maxWidth = 0;
        for (int n = 0; n < this.items.length; ++n) {
            int strWidth = this.itemFont.stringWidth(this.items[n]);
            if (strWidth > maxWidth) {
                maxWidth = strWidth;
            }
        }
        // The panel is 30 pixels wider than the widest item, 15 per side, and extends 4 pixels
        // above and below the item rows.
        maxWidth += 30;
        g.setColor(this.panelColor);
        g.fillRect((this.width - maxWidth) / 2, startY - 4, maxWidth, totalMenuHeight + 8);
        g.setColor(this.borderColor);
        g.drawRect((this.width - maxWidth) / 2, startY - 4, maxWidth, totalMenuHeight + 8);
        g.drawRect((this.width - maxWidth) / 2 + 1, startY - 4 + 1, maxWidth - 2, totalMenuHeight + 6);
        g.setColor(this.selectionColor);
        // The highlight is drawn before the text so the items appear on top of it, 5 pixels in
        // from each side of the panel.
        g.fillRect((this.width - (maxWidth - 10)) / 2, startY + this.selectedIndex * itemHeight, maxWidth - 10, itemHeight);
        g.setColor(this.textColor);
        for (int n = 0; n < this.items.length; ++n) {
            g.drawString(this.items[n], this.width / 2, startY, Graphics.HCENTER | Graphics.TOP);
            startY += itemHeight;
        }
    }

    private void drawWithoutTitle(Graphics g) {
        // Unlike the titled layout, this fills no background, so whatever was drawn before stays
        // visible around the panel.
        g.setColor(this.textColor);
        g.setFont(this.itemFont);
        int itemHeight = this.itemFont.getHeight();
        int totalMenuHeight = itemHeight * this.items.length;
        int startY = (this.height - totalMenuHeight) / 2;
        int maxWidth = 0;
        for (int n = 0; n < this.items.length; ++n) {
            int strWidth = g.getFont().stringWidth(this.items[n]);
            if (strWidth > maxWidth) {
                maxWidth = strWidth;
            }
        }
        maxWidth += 30;
        g.setColor(this.panelColor);
        g.fillRect((this.width - maxWidth) / 2, startY - 4, maxWidth, totalMenuHeight + 8);
        g.setColor(this.borderColor);
        g.drawRect((this.width - maxWidth) / 2, startY - 4, maxWidth, totalMenuHeight + 8);
        g.drawRect((this.width - maxWidth) / 2 + 1, startY - 4 + 1, maxWidth - 2, totalMenuHeight + 6);
        g.setColor(this.selectionColor);
        // Here the highlight is inset 4 pixels per side instead of 5.
        g.fillRect((this.width - (maxWidth - 8)) / 2, startY + this.selectedIndex * itemHeight, maxWidth - 8, itemHeight);
        g.setColor(this.textColor);
        for (int n = 0; n < this.items.length; ++n) {
            g.drawString(this.items[n], this.width / 2, startY, Graphics.HCENTER | Graphics.TOP);
            startY += itemHeight;
        }
    }
}
