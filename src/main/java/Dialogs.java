/*
 * Static drawing helpers that paint full-screen fills, a title screen and centred framed boxes of
 * one to three text lines. All positions come from screenWidth and screenHeight, which
 * setScreenSize copies from a Canvas; until it runs both are 0, so boxes land off centre and
 * fillBackground covers nothing. Each box has the same layout: its width is the widest line plus
 * 15, it is centred on screen and filled white, and it is framed by three black rectangles inset
 * 0, 2 and 3 pixels.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class Dialogs {

    private static int screenHeight;
    private static int screenWidth;

    /**
     * Reads the canvas size once, so later size changes take effect only after another call.
     */
    public static final void setScreenSize(Canvas canvas) {
        screenHeight = canvas.getHeight();
        screenWidth = canvas.getWidth();
    }

    public static final void fillBackground(Graphics g, int color) {
        g.setColor(color);
        g.fillRect(0, 0, screenWidth, screenHeight);
    }

    public static final void fillColorRect(Graphics g, int color, int x, int y, int w, int h) {
        g.setColor(color);
        g.fillRect(x, y, w, h);
    }

    /**
     * The first line is drawn one font height above the vertical centre and the second starts at
     * the centre, so the pair straddles the middle of the screen.
     */
    public static final void drawTitleScreen(Graphics g) {
        fillBackground(g, 0xCC00);
        g.setColor(0);
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE));
        int h = g.getFont().getHeight();
        g.drawString("Killer Sudoku", screenWidth / 2, (screenHeight / 2) - h, Graphics.HCENTER | Graphics.TOP);
        g.drawString("(c) Example Games", screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.TOP);
    }

    public static final void drawBoldDialog(Graphics g, String line1, String line2) {
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        int width = g.getFont().stringWidth(line1) + 15;
        int width2 = g.getFont().stringWidth(line2) + 15;
        if (width2 > width) {
            width = width2;
        }
        int h = g.getFont().getHeight();
        // The height is two text rows plus 18 pixels: 9 above the first line and 9 below the
        // second. With a 16-pixel font the box is 50 high, and on a 208-pixel screen it starts at
        // y = 79.
        int height = (h * 2) + 18;
        int x = (screenWidth - width) / 2;
        int y = (screenHeight - height) / 2;
        g.setColor(0xFFFFFF);
        g.fillRect(x, y, width, height);
        g.setColor(0);
        g.drawRect(x, y, width, height);
        // The inner frames shrink by 4 and 6 pixels so they stay inside the outer one, leaving a
        // one-pixel gap between the outer and middle frame.
        g.drawRect(x + 2, y + 2, width - 4, height - 4);
        g.drawRect(x + 3, y + 3, width - 6, height - 6);
        g.drawString(line1, screenWidth / 2, y + 9, Graphics.HCENTER | Graphics.TOP);
        g.drawString(line2, screenWidth / 2, y + h + 9, Graphics.HCENTER | Graphics.TOP);
    }

    public static final void drawPlainDialog(Graphics g, String line1, String line2) {
        // Only the font differs from drawBoldDialog: small plain instead of medium bold.
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        int width = g.getFont().stringWidth(line1) + 15;
        int width2 = g.getFont().stringWidth(line2) + 15;
        if (width2 > width) {
            width = width2;
        }
        int h = g.getFont().getHeight();
        int height = (h * 2) + 18;
        int x = (screenWidth - width) / 2;
        int y = (screenHeight - height) / 2;
        g.setColor(0xFFFFFF);
        g.fillRect(x, y, width, height);
        g.setColor(0);
        g.drawRect(x, y, width, height);
        g.drawRect(x + 2, y + 2, width - 4, height - 4);
        g.drawRect(x + 3, y + 3, width - 6, height - 6);
        g.drawString(line1, screenWidth / 2, y + 9, Graphics.HCENTER | Graphics.TOP);
        g.drawString(line2, screenWidth / 2, y + h + 9, Graphics.HCENTER | Graphics.TOP);
    }

    public static final void drawThreeLineDialog(Graphics g, String line1, String line2, String line3) {
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        int width = g.getFont().stringWidth(line1) + 15;
        int width2 = g.getFont().stringWidth(line2) + 15;
        if (width2 > width) {
            width = width2;
        }
        int width3 = g.getFont().stringWidth(line3) + 15;
        if (width3 > width) {
            width = width3;
        }
        int h = g.getFont().getHeight();
        // Uses the two-line layout with a third row; line k is drawn at y + 9 + (k−1)·h.
        int height = (h * 3) + 18;
        int x = (screenWidth - width) / 2;
        int y = (screenHeight - height) / 2;
        g.setColor(0xFFFFFF);
        g.fillRect(x, y, width, height);
        g.setColor(0);
        g.drawRect(x, y, width, height);
        g.drawRect(x + 2, y + 2, width - 4, height - 4);
        g.drawRect(x + 3, y + 3, width - 6, height - 6);
        g.drawString(line1, screenWidth / 2, y + 9, Graphics.HCENTER | Graphics.TOP);
        g.drawString(line2, screenWidth / 2, y + h + 9, Graphics.HCENTER | Graphics.TOP);
        g.drawString(line3, screenWidth / 2, y + (2 * h) + 9, Graphics.HCENTER | Graphics.TOP);
    }

    public static final void drawBoldMessage(Graphics g, String message) {
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE));
        int width = g.getFont().stringWidth(message) + 15;
        // Single-line boxes add 15 rather than 18 to the font height and place the text 7 pixels
        // below the top edge.
        int height = g.getFont().getHeight() + 15;
        int x = (screenWidth - width) / 2;
        int y = (screenHeight - height) / 2;
        g.setColor(0xFFFFFF);
        g.fillRect(x, y, width, height);
        g.setColor(0);
        g.drawRect(x, y, width, height);
        g.drawRect(x + 2, y + 2, width - 4, height - 4);
        g.drawRect(x + 3, y + 3, width - 6, height - 6);
        g.drawString(message, screenWidth / 2, y + 7, Graphics.HCENTER | Graphics.TOP);
    }

    public static final void drawPlainMessage(Graphics g, String message) {
        // Draws the same box as drawBoldMessage, but with the small plain font.
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        int width = g.getFont().stringWidth(message) + 15;
        int height = g.getFont().getHeight() + 15;
        int x = (screenWidth - width) / 2;
        int y = (screenHeight - height) / 2;
        g.setColor(0xFFFFFF);
        g.fillRect(x, y, width, height);
        g.setColor(0);
        g.drawRect(x, y, width, height);
        g.drawRect(x + 2, y + 2, width - 4, height - 4);
        g.drawRect(x + 3, y + 3, width - 6, height - 6);
        g.drawString(message, screenWidth / 2, y + 7, Graphics.HCENTER | Graphics.TOP);
    }
}
