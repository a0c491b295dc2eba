/*
 * Draws an ad button as a fixed 20-pixel strip of the given width, with an optional icon at its
 * left and bold text beside it. Traversal callbacks set a focus flag that paint reads to pick the
 * fill colour. keyPressed passes the FIRE game action to the command and listener that
 * setItemCommand stored, so that call must come first.
 */
package si.galdatia.platform.framework;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;

/**
 * <p> Ikona za spletne oglase s slikico in napisom. Ko je ikona
 *     izbrana z gumbi na tipkovnici, se ozadje obarva drugace; ob
 *     pritisku na FIRE sprozi nastavljeni ukaz.</p>
 *
 *
 */

final public class AdButtonItem extends CustomItem {

    private int width;
    private Image icon;
    private String text;

	private int highlightColor = 0x4C67CC;
	private int normalColor = 0x183292;
	private int textColor = 0xFFFFFF;

    private Font font = Font.getFont(
                Font.FACE_SYSTEM,
                Font.STYLE_BOLD,
                Font.SIZE_MEDIUM);

	private boolean focused = false;
	private boolean hidden = false;

	/**
	 * Both stay null until setItemCommand; until then keyPressed ignores FIRE.
	 */
	private Command command = null;
	private ItemCommandListener commandListener = null;

	public AdButtonItem(Image icon, String text, int width) {
		super(null);
        this.icon = icon;
        this.width = width;
        this.text = text;
		font = Font.getFont(Font.FACE_SYSTEM,
                Font.STYLE_BOLD,
                Font.SIZE_MEDIUM);
		setLayout(Item.LAYOUT_CENTER|Item.LAYOUT_NEWLINE_AFTER);
		System.out.println(0);
		focused = false;
		repaint();
	}

	protected void keyPressed(int keyCode) {
		int gameAction = getGameAction(keyCode);
		if (gameAction == Canvas.FIRE && command != null && commandListener != null) {
                System.out.println("KeyCode = " +keyCode);
                System.out.println("Game Canvas enter = " +gameAction);
            commandListener.commandAction(command, this);
        }
	}

	protected int getMinContentHeight() {
        return 20;
	}

	protected int getMinContentWidth() {
		return width;
	}

	protected int getPrefContentHeight(int i) {
        return 20;
	}

	protected int getPrefContentWidth(int i) {
		return width;
	}

	public void setFocused(boolean b) {
		focused = b;
	}


		/**
		 * Skrije vsebino ikone
		 * @param flag Hide request
		 */
		public void setHidden(boolean flag) {
			hidden = flag;
			repaint();
		}

	protected void paint(Graphics g, int w, int h) {
			// When hidden, nothing is drawn, but the item keeps its 20-pixel space.
			if (!hidden) {
							g.setStrokeStyle(Graphics.DOTTED);
							if (focused) {
									 g.setColor(highlightColor);
							}
							else {
									 g.setColor(normalColor);
							}
							// Uses the stored width, not the w passed in.
							g.fillRect(0, 0, width, 20);
							g.setStrokeStyle(Graphics.SOLID);
							g.setFont(font);
							g.setColor(textColor);
							// Text starts at x=25 to leave room for the icon, which is drawn
							// afterwards and covers the text if it is wider than 25 pixels.
							g.drawString(text, 25, 0, Graphics.TOP | Graphics.LEFT);
							if (icon != null) {
									 g.drawImage(icon, 0, 0, Graphics.TOP | Graphics.LEFT);

							}
			}
	}

	protected void traverseOut() {
		super.traverseOut();
		focused = false;
		repaint();
	}

	protected boolean traverse(int dir, int viewportWidth, int viewportHeight,
										 int[] visRect_inout) {
		// Any traversal marks the item focused; traverseOut clears the flag again.
		focused = true;
		repaint();
		// Returning false on vertical moves lets the form pass focus to the next item, while
		// horizontal moves keep focus here.
		if (dir == Canvas.DOWN || dir == Canvas.UP) {
			repaint();
			return false;
		}
		return true;

	}

	public void setItemCommand(Command comm, ItemCommandListener listen) {
		command = comm;
		this.commandListener = listen;
		// Registering with the item as well lets the command also run from the soft-key menu, not
		// only from FIRE.
		addCommand(command);
		setItemCommandListener(listen);
	}
}
