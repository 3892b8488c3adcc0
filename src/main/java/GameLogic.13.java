import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class GameLogic implements PlayerListener {
	
	public int state;
	
	public int level = 0;
	
	public int cursor;
	
	private int cursorPos;
	
	public int attempts;
	
	public boolean confirmed;
	
	public int[] selectionFlags;
	
	public int[] currentHash;
	
	public int[] savedHash;
	
	public int[] levelStars;
	
	private int[] bestTimes;
	
	private int[] checkpoints;
	
	public int cursorSpeed;
	
	public int cursorFrame;
	
	public boolean flagActive;
	
	public int languageCount;
	
	public int flags;
	
	public boolean isInitialized;
	
	private int bonusCount;
	
	public int bonus;
	
	public int difficulty;
	
	public int currentLevel = -1;
	
	public boolean altTheme;
	
	public int endCol;
	
	private int camX;
	
	public int codeEnd;
	
	private int charIndex;
	
	private boolean blinkOn;
	
	private Image badgeImage;
	
	private Image backgroundImage3;
	
	private boolean needsRedraw;
	
	public int recordKind;
	
	private boolean flashEnabled;
	
	public SlotLayout boardLayer;
	
	public SlotLayout leftLayer;
	
	public byte[] buffer;
	
	public SlotLayout activeList;
	
	public Image backgroundImage;
	
	public byte[] saveBuffer;
	
	public RecordStore recordStore;

	public GameEngine canvas;
	
	private Player musicPlayer;
	
	private void buildMenus() {
		selectLanguage(level);
		activeList = null;
		leftLayer = new SlotLayout(canvas);
		leftLayer.addPositioned(0, 17, 100, 83, 17);
		leftLayer.addImage(26, backgroundImage);

		int acquiredEpisodes = 0;

		// the top three bits of a flag entry mark it as acquired
		for (int i = 0; i < 32; i++)
			if (selectionFlags[i] >> 29 > 0)
				acquiredEpisodes++;

		byte[] episodeBytes = GameEngine.intToBytes(acquiredEpisodes);
		canvas.writeTextBytes(27, 0, 2, episodeBytes);
		leftLayer.addImage(27, backgroundImage);
		leftLayer.addImage(28, backgroundImage);

		int cleared = 0;
		int r = 0;

		for (int j = 0; j < 40; j++) {
			// Stars are kept in groups of four; only the second value of each group is read, so 40
			// groups span 160 entries.
			if (levelStars[r + 1] > 0)
				cleared++;

			r += 4;
		}

		byte[] clearBytes = GameEngine.intToBytes(cleared - 8);
		canvas.writeTextBytes(29, 0, 2, clearBytes);
		leftLayer.addImage(29, backgroundImage);
		leftLayer.addImage(30, backgroundImage);
		int historyLen = canvas.writeDecimal(31, 0, attempts);
		// The length returned by writeDecimal marks where the terminating zero byte goes.
		canvas.setTextByte(31, historyLen, (byte) 0);
		leftLayer.addImage(31, backgroundImage);
		camX = leftLayer.data[4];
	}
	
	public final void updateUnlockFlag(int value, int flag, int row, int col) {
		// Four entries per row: row 2, col 1 gives index 9.
		int index = (row << 2) + col;
		
		// the low 29 bits hold the value, the upper bits the flag
		if (value > selectionFlags[index] << 3 >> 3 || col < 3)
			selectionFlags[index] = value | flag;
		

		// An entry of -1 is not yet reached (see initTables); setting the next one to 0 opens it
		// without giving it a value.
		if (index + 1 < 32 && selectionFlags[index + 1] == -1)
			selectionFlags[index + 1] = 0;
		
	}
	
	public final void resetState() {
		recordKind = 0;
		attempts = 0;
		flags = 0;
		cursorPos = 0;
		initTables();
		loadPages();
		initHeader();
		if (languageCount > 1)
			level = -1;
		
		selectionFlags[0] = 0;
		confirmed = true;
	}
	
	private void initTables() {

		for (int i = 0; i < 32; i++)
			selectionFlags[i] = -1;
		

		for (int i = 0; i < 8; i++) {
			// Gives 0, 20, 40 up to 140.
			currentHash[i] = (i << 2) * 5;
			savedHash[i] = currentHash[i];
		}
		
	}
	
	// fills the 10-byte name buffer with its default text
	private void initHeader() {
		buffer[0] = 80;
		
		buffer[1] = 85;
		buffer[2] = 90;
		
		buffer[3] = 76;
		buffer[4] = 73;
		
		buffer[5] = 84;
		buffer[6] = 79;
		
		buffer[7] = 95;
		buffer[8] = 95;
		
		buffer[9] = 95;
		charIndex = 0;
	}
	
	public final boolean createRecordStore() {
		try {
			recordStore = RecordStore.openRecordStore("_RMS_NAME_", true);
			return true;
		} catch (Exception ex) {
			System.out.println(new StringBuffer().append("Could not create RMS error: ").append(ex).toString());
		}
		return false;
	}
	
	public final boolean openRecordStore() {
		try {
			recordStore = RecordStore.openRecordStore("_RMS_NAME_", false);
			return true;
		} catch (Exception ex) {
			System.out.println(new StringBuffer().append("Could not open RMS error: ").append(ex).toString());
		}
		return false;
	}
	
	public final boolean closeRecordStore() {
		try {
			recordStore.closeRecordStore();
			return true;
		} catch (Exception ex) {
			System.out.println(new StringBuffer().append("Could not close RMS error: ").append(ex).toString());
		}
		return false;
	}
	
	public final void saveRecords() {

		if (!isInitialized)
			return;
		
		if (blinkOn)
			return;
		
		// Falls back to creating the store when it does not exist yet.
		if (!openRecordStore())
			createRecordStore();

		if (recordStore != null) {
			// Layout: 4 length bytes, 1 kind byte, 32 flag ints, 8 hash ints, 40 zero ints,
			// attempts, flags, level, 40 star bytes, 10 name bytes; that is
			// 4+1+128+32+160+12+40+10 = 387, so pos ends at exactly 387.
			saveBuffer = new byte[387];
			// the first four bytes receive the written length at the end
			int pos = 4;
			// The kind is stored as the character '0' plus recordKind, so it fits one digit only
			// for values 0 to 9.
			saveBuffer[pos++] = (byte) (48 + recordKind);

			for (int j = 0; j < 32; j++) {
				byte[] bytes = intToBytes(selectionFlags[j]);

				for (int k = 0; k < 4; k++) {
					saveBuffer[pos++] = bytes[k];
				}

			}

			for (int j = 0; j < 8; j++) {
				byte[] bytes = intToBytes(currentHash[j]);

				for (int k = 0; k < 4; k++) {
					saveBuffer[pos++] = bytes[k];
				}

			}

			for (int j = 0; j < 40; j++) {
				byte[] bytes = intToBytes(0);

				for (int k = 0; k < 4; k++) {
					saveBuffer[pos++] = bytes[k];
				}

			}

			byte[] bytes = intToBytes(attempts);
			for (int k = 0; k < 4; k++) {
				saveBuffer[pos++] = bytes[k];
			}

			byte[] bytes1 = intToBytes(flags);

			for (int k = 0; k < 4; k++) {
				saveBuffer[pos++] = bytes1[k];
			}

			byte[] bytes2 = intToBytes(level);
			
			for (int k = 0; k < 4; k++) {
				saveBuffer[pos++] = bytes2[k];
			}

			int j = 0;

			for (int k = 0; k < 40; k++) {
				saveBuffer[pos++] = (byte) levelStars[j + 1];
				j += 4;
			}

			for (int l = 0; l < 10; l++)
				saveBuffer[pos++] = buffer[l];
			

			byte[] finalBytes = intToBytes(pos);

			for (int m = 0; m < 4; m++)
				saveBuffer[m] = finalBytes[m];
			

			try {
				// Record 1 must exist before setRecord, which throws on a missing id; the first
				// save adds it, and every save then overwrites it.
				if (recordStore.getNumRecords() == 0)
					recordStore.addRecord(saveBuffer, 0, 387);
				

				recordStore.setRecord(1, saveBuffer, 0, 387);
			} catch (Exception ex)
			{
				System.out.println(new StringBuffer().append("Error writing RMS error:").append(ex).toString());
			}
			closeRecordStore();
		}
	}
	
	private static byte[] intToBytes(int value) {
		byte[] bytes = new byte[4];
		bytes[0] = (byte) (value >> 24);
		bytes[1] = (byte) (value >> 16);
		bytes[2] = (byte) (value >> 8);
		bytes[3] = (byte) value;
		return bytes;
	}
	
	public static int readInt(byte[] data, int index) {
		// Reassembles a big-endian int written by intToBytes; masking each shifted byte stops sign
		// extension, so only the top byte carries the sign. Bytes 0,0,1,0x80 give 384.
		return data[index++] << 24 & ~0xffffff | data[index++] << 16 & 0xff0000 | data[index++] << 8 & 0xff00 | data[index] & 0xff;
	}
	
	public final void setTrack(int i) {
		// -1 leaves the current track playing.
		if (i == -1)
			return;
		
		// The old player is released before currentLevel changes, since stopPlayback releases the
		// resource by that index.
		stopPlayback();
		currentLevel = i;

		if (flagActive && i >= 0) {
			musicPlayer = (Player) canvas.loadResource(i);
		}
	}
	
	public final void startPlayback() {
		if (flagActive && currentLevel >= 0 && musicPlayer != null) {
			try {
				musicPlayer.realize();
				musicPlayer.prefetch();
				if (DeviceConfig.setVolume) {
					VolumeControl volControl = (VolumeControl) musicPlayer.getControl("javax.microedition.media.control.VolumeControl");

					if (volControl != null) {
						volControl.setLevel(DeviceConfig.volume);
					}
				}
				// A loop count of -1 repeats the track until stopped.
				musicPlayer.setLoopCount(-1);
				musicPlayer.start();
			} catch (Exception ex) {
				// Any media failure leaves the game running without music.
				return;
			}
		}
	}
	
	public final void playerUpdate(Player player, String event, Object eventData) {

	}
	
	public final void stopPlayback() {
		if (musicPlayer == null)
			return;

		try {
			musicPlayer.stop();
			if (DeviceConfig.deallocatePlayer) {
				musicPlayer.deallocate();
			}
		} catch (Exception ex) {
		} finally {
			if (DeviceConfig.closePlayer) {
				musicPlayer.close();
				canvas.releaseResource(currentLevel);
			}
			musicPlayer = null;
		}
	}
	
	private static void drawClippedImage(Graphics g, Image img, int fx, int fy, int width, int height, int dx, int dy, int anchor) {
		int clipX;
		int clipY;
		int clipWidth;
		int clipHeight;

		// The anchor bits are the Graphics constants; with RIGHT, a width of 16 and dx 100, the
		// clip starts at 84.
		if ((anchor & 4) > 0) {
		} else if ((anchor & 8) > 0) {
			dx -= width;
		} else if ((anchor & 1) > 0)
			dx -= width >> 1;
		

		if ((anchor & 16) > 0) {
		} else if ((anchor & 32) > 0 || (anchor & 64) > 0) {
			dy -= height;
		} else if ((anchor & 2) > 0) {
			dy -= height >> 1;
		}

		clipX = g.getClipX();
		clipY = g.getClipY();
		clipWidth = g.getClipWidth();
		clipHeight = g.getClipHeight();
		g.setClip(dx, dy, width, height);
		// The image is shifted left by fx so that only its frame at fx shows inside the clip.
		g.drawImage(img, dx - fx, dy, Graphics.TOP | Graphics.LEFT);
		// The caller's clip is restored so later drawing is not cut to this frame.
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

}
