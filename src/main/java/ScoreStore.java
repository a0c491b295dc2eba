import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Keeps 5 best times for each of 6 grades in one record store, and keeps at most one saved game in
 * a second store.
 */
public final class ScoreStore {
	private static final String[] MODE_NAMES = {
		"GT - Easy", "GT - Medium", "GT - Hard",
		"Normal - Easy", "Normal - Medium", "Normal - Hard"
	};
	
	private Font bigFont;
	private Font smallFont;
	private int width;
	private int height;
	private int mode;
	
	private RecordStore scoreStore;
	private RecordStore gameStore;
	
	public boolean hasSavedGame = false;
	
	private String[][] names = new String[6][5];
	private int[][] times = new int[6][5];
	private int[][] recordIds = new int[6][5];
	
	/**
	 * If either store fails to open, construction stops early. hasSavedGame then stays false, and
	 * methods that check scoreStore for null do nothing.
	 */
	public ScoreStore (int width, int height) {
		bigFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
		smallFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		
		this.width = width;
		this.height = height;
		mode = 0;
		
		if (!openScoreStore()) return;
		if (!openGameStore()) return;
		
		try {
			int n = scoreStore.getNumRecords();
			if (n == 0) {
				// Add default score records
				for (int g = 0; g < 6; g++) {
					for (int t = 0; t < 5; t++) {
						// Fills every slot with time 0, which marks the slot as empty. Keys run 1
						// to 5 plus 10 times the grade, so grade 2 uses keys 21 to 25.
						scoreStore.addRecord(
								encodeRecord(t + 1 + 10*g, "", 0), 
								0, 16);
					}
				}
			}
			hasSavedGame = (gameStore.getNumRecords() > 0);
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Checks if the given score is a high score, meaning the timer is
	 * faster than at least one of the 5 best times.
	 * @param time The time for the puzzle in seconds
	 * @param grade The level of the puzzle
	 * @return True if the time would enter the best times list
	 */
	public final boolean isHighScore (int time, int grade) {
		if (scoreStore == null) return false;
		if (grade < 0 || grade >= 6) return false;
		loadScores();
		int beaten = 0;
		for (int s = 0; s < 5; s++) {
			// Ties count as beaten, so an equal time does not enter the list.
			if (time >= times[grade][s]) beaten++;
			if (times[grade][s] == 0) return true;
		}
		if (beaten >= 5) return false;
		return true;
	}
	
	/**
	 * Adds a new high score to the internal record store.
	 * @param time The total time taken to solve the puzzle in seconds
	 * @param grade The grade of the puzzle
	 * @param name The name of the user
	 * @return True if a new high score was added
	 */
	public final boolean addScore (int time, int grade, String name) {
		if (scoreStore == null) return false;
		loadScores();
		int beaten = 0;
		for (int s = 0; s < 5; s++) {
			// beaten ends up as the index the new time takes. For example, beating the entries at
			// index 2 onward gives beaten = 2.
			if (time >= times[grade][s] && times[grade][s] != 0) beaten++;
		}
		if (beaten >= 5) return false;	// Not high score
		try {
			// Shift all below up one place
			for (int s = beaten; s < 4; s++) {
				byte[] rec = scoreStore.getRecord(recordIds[grade][s]);
				rec[0] = (byte)(s+2+10*grade);
				scoreStore.setRecord(recordIds[grade][s], rec, 0, 16);
			}
			// Delete worst record
			scoreStore.deleteRecord(recordIds[grade][4]);
			// With beaten = 2 in grade 1 the new key is 13, so all five places stay filled.
			byte[] newRecord = encodeRecord(beaten + 1 + 10*grade, name, time);
			scoreStore.addRecord(newRecord, 0, 16);
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
		return true;
	}
	
	final boolean openScoreStore () {
		try {
			scoreStore = RecordStore.openRecordStore("GTSudoTms", true);
		} catch (RecordStoreException e) {}
		if (scoreStore == null) return false;
		return true;
	}
	
	final boolean openGameStore () {
		try {
			gameStore = RecordStore.openRecordStore("GTSudoGame", true);
		} catch (RecordStoreException e) {}
		if (gameStore == null) return false;
		return true;
	}
	
	final void closeStores () {
		try {
			if (scoreStore != null) scoreStore.closeRecordStore();
			if (gameStore != null) gameStore.closeRecordStore();
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Layout is 16 bytes: key at 0, name at 1 to 11, and time at 12 to 15. Shorter names are
	 * padded with spaces and longer names are cut to 11 characters. Each char keeps only its low 8
	 * bits.
	 */
	final byte[] encodeRecord (int key, String name, int time) {
		byte[] ret = new byte[16];
		ret[0] = (byte)(key & 0xFF);	// First byte is the record key
		if (name.length() < 11) {
			name = name + "                ";
		}
		for (int i = 1; i <= 11; i++) {
			ret[i] = (byte)name.charAt(i-1);
		}
		writeInt(ret, 12, time);
		return ret;
	}
	
	final int getRecordKey (byte[] record) {
		// The mask reads the key as 0 to 255 instead of a negative byte.
		return record[0] & 0xFF;
	}
	
	final String decodeName (byte[] record) {
		String ret = "";
		try {
			for (int i = 1; i <= 11; i++) {
				// The returned name includes any padding spaces.
				ret = ret + (char)record[i];
			}
		} catch (Exception e) {}
		return ret;
	}
	
	final int decodeTime (byte[] record) {
		return readInt(record, 12);
	}
	
	public final void loadScores () {
		if (scoreStore == null) return;
		try {
			RecordEnumeration en = scoreStore.enumerateRecords(null, null, false);
			while (en.hasNextElement()) {
				int id = en.nextRecordId();
				byte[] rec = scoreStore.getRecord(id);
				int recordKey = getRecordKey(rec);
				// The 1's place is the placing (index+1)
				int i = recordKey % 10 - 1;
				// The tens place is the grade index
				int g = recordKey / 10;
				if (i < 5) {
					recordIds[g][i] = id;
					names[g][i] = decodeName(rec);
					times[g][i] = decodeTime(rec);
				}
			}
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
	}
	
	public final void clearSavedGame () {
		try {
			// Deletes every record, so loadGame can read the first one it finds.
			RecordEnumeration en = gameStore.enumerateRecords(null, null, false);
			while (en.hasNextElement()) {
				int id = en.nextRecordId();
				gameStore.deleteRecord(id);
			}
			hasSavedGame = false;
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
	}
	
	public final void saveGame (byte[] data) {
		clearSavedGame();
		try {
			// Exactly 328 bytes are written, so data must be at least that long.
			gameStore.addRecord(data, 0, 328);
			hasSavedGame = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public final byte[] loadGame () {
		byte[] data = null;
		if (!hasSavedGame) return data;
		try {
			RecordEnumeration en = gameStore.enumerateRecords(null, null, false);
			data = en.nextRecord();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return data;
	}
	
	// Big-endian int helpers for record data
	public static final int readInt(byte[] record, int offset) {
		return (((record[offset+0] & 0xff) << 24) |
				((record[offset+1] & 0xff) << 16) |
				((record[offset+2] & 0xff) << 8) |
				((record[offset+3] & 0xff) << 0));
	}
	
	public static final void writeInt(byte[] record, int offset, int value) {
        // For example, 300 is written as bytes 00 00 01 2C.
        record[offset+0] = (byte)((value >> 24) & 0xff);
        record[offset+1] = (byte)((value >> 16) & 0xff);
        record[offset+2] = (byte)((value >>  8) & 0xff);
        record[offset+3] = (byte)((value >>  0) & 0xff);
	}
	
	public static final String formatTime (long time) {
		// For example, 125 becomes "2m5s". Zero or negative times print "Invalid Time".
		int min = (int)(time / 60);
		int sec = (int)(time % 60);
		
		if (time <= 0) return "Invalid Time";
		return "" + min + "m" + sec + "s"; 
	}
	
	public final void setMode (int m) {
		mode = m;
	}
	
	public final void paint (Graphics g) {
		// Reload scores when a table opens: Killer at mode 0, Normal at mode 3
		if (mode % 3 == 0)
			loadScores();
		
		g.setColor(0xFFFF66);
		g.fillRect(0,0,width,height);
		
		// Draw the title
		g.setColor(0);
		g.setFont(bigFont);
		int top = 0;
		int textHeight = bigFont.getHeight();
		g.drawString("Best Times", width/2, top, Graphics.TOP | Graphics.HCENTER);
		top += textHeight;
		g.drawString(MODE_NAMES[mode], width/2, top, Graphics.TOP | Graphics.HCENTER);
		
		// Get the height of the text 
		g.setFont(smallFont);
		boolean empty = true;
		textHeight = smallFont.getHeight();
		
		int infoPadding = 4;
		int infoWidth = width - 10;
		int infoHeight = 5*textHeight+2*infoPadding;
		// Half of the height left under the title and mode name. When it exceeds 10, the box grows
		// by the excess and the rows spread over it. For example, with height 200, big font 20 and
		// small font 12, the box goes from 68 to 104, rows become 19 high and top becomes 63.
		top = (height - 2*top - infoHeight)/2;
		if (top > 10) {
			// Adjust text height
			// space out lines evenly between text area top/bottom
			infoHeight += top-10;
			top /= 2;
			textHeight = (infoHeight-2*infoPadding)/5;
		}
		// Adjust top offset by how much the mode name has taken up
		top += 2*bigFont.getHeight();
		
		// Draw info box
		g.setColor(0xFFFFFF);
		g.fillRect(5, top, infoWidth, infoHeight);
		g.setColor(0);
		g.drawRect(5, top, infoWidth, infoHeight);
		g.drawRect(6, top+1, infoWidth-2, infoHeight-2);
		for (int i = 0; i < 5; i++) {
			// A time of 0 is an empty slot and is not drawn.
			if (times[mode][i] != 0) {
				String name = names[mode][i];
				String time = formatTime(times[mode][i]);
				g.drawString(name, 9, top+infoPadding+i*textHeight, Graphics.TOP | Graphics.LEFT);
				g.drawString(time, 5+infoWidth-4, top+infoPadding+i*textHeight, Graphics.TOP | Graphics.RIGHT);
				empty = false;
			}
		}
		if (empty)
			g.drawString("No scores", width/2, top+infoHeight/2-textHeight/2, Graphics.TOP | Graphics.HCENTER);
	}
	
	public final void handleKeyPress (Canvas c, int key) {
		// Any key moves to the next grade. Reaching index 0 or 3 leaves the table, so one pass
		// shows at most three grades.
		mode = (mode+1)%6;
		if (mode == 0 || mode == 3)
			((GameCanvas)c).returnToMain();
		c.repaint();
		
	}
}
