import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
	private String serverUrl = "http://games.example/gamecms/go/jpgd";
	private boolean paused;
	private Image[] images;
	private byte pendingState;
	private static byte gameState;
	public static int screenWidth;
	public static int screenHeight;
	private boolean keyPending;
	private int pendingKey;
	private int offsetY;
	private int lastKey;

	// Maps game actions to direction codes, soft and fire keys to -5..-7,
	// and QWERTY letter keys to their keypad digit equivalents.
	private int mapKeyCode2(int paramInt) {
		// The raw code is made positive first, so a soft key sent as -6 is matched as 6 by the
		// switch further down.
		this.lastKey = Math.abs(paramInt);
		// This keeps the unmapped code, so the letter-to-digit switch still applies after a game
		// action has replaced lastKey.
		int i = this.lastKey;
		try {
			// getGameAction throws IllegalArgumentException for a code the device does not know;
			// the catch keeps the absolute value in that case.
			switch (getGameAction(paramInt)) {
			case 6:
				this.lastKey = -2;
				break;
			case 1:
				this.lastKey = -1;
				break;
			case 5:
				this.lastKey = -4;
				break;
			case 2:
				this.lastKey = -3;
			case 3:
			case 4:
			default:
			}
		} catch (Exception localException) {

		}
		// Raw soft and fire codes from different handsets become -5 (fire), -6 and -7.
		switch (this.lastKey) {
		case 20:
		case 8:
		case 5:
			this.lastKey = -5;
			break;
		case 21:
		case 6:
			this.lastKey = -6;
			break;
		case 22:
		case 7:
			this.lastKey = -7;
		}
		// Runs last, so it overrides the mappings above. For example, 'r' (114) becomes '1' (49).
		switch (i) {
		case 106:
		case 35:
			this.lastKey = 35;
			break;
		case 117:
		case 42:
			this.lastKey = 42;
			break;
		case 109:
		case 48:
			this.lastKey = 48;
			break;
		case 114:
		case 49:
			this.lastKey = 49;
			break;
		case 116:
		case 50:
			this.lastKey = 50;
			break;
		case 121:
		case 51:
			this.lastKey = 51;
			break;
		case 102:
		case 52:
			this.lastKey = 52;
			break;
		case 103:
		case 53:
			this.lastKey = 53;
			break;
		case 104:
		case 54:
			this.lastKey = 54;
			break;
		case 118:
		case 55:
			this.lastKey = 55;
			break;
		case 98:
		case 56:
			this.lastKey = 56;
			break;
		case 110:
		case 57:
			this.lastKey = 57;
		}
		return this.lastKey;
	}

	/**
	 * The bounds are strict, so a touch exactly on a rectangle's edge counts as outside.
	 */
	private static boolean inRect(int xPoint, int yPoint, int rectX, int rectY,
			int rectW, int rectH) {
		if (xPoint > rectX && xPoint < rectX + rectW && yPoint > rectY
				&& yPoint < rectY + rectH)
			return true;
		return false;
	}

	protected final void pointerPressed(int paramInt1, int paramInt2) {
		int i = screenWidth;
		int j = screenHeight;
		// The 40x40 bottom corners act as the left (-6) and right (-7) soft keys.
		if (inRect(paramInt1, paramInt2, 0, j - 40, 40, 40)) {
			keyPressed(-6);
			return;
		}
		if (inRect(paramInt1, paramInt2, i - 40, j - 40, 40, 40)) {
			keyPressed(-7);
			return;
		}
		// With offsetY under 22 the keypad column sits at the right edge. The branch below it is
		// reached only when offsetY is 22 or more, and then the column sits at x=1.
		if (this.offsetY < 22) {
			if (inRect(paramInt1, paramInt2, i - 22, 40, 22, 22)) {
				keyPressed(49);
			} else if (inRect(paramInt1, paramInt2, i - 22, 66, 22, 22)) {
				keyPressed(51);
			} else if (inRect(paramInt1, paramInt2, i - 22, 94, 22, 22)) {
				keyPressed(55);
			} else if (inRect(paramInt1, paramInt2, i - 22, 121, 22, 22)) {
				keyPressed(57);
			} else if (inRect(paramInt1, paramInt2, i - 22, 148, 22, 22)) {
				keyPressed(48);
			} else if (inRect(paramInt1, paramInt2, i - 22, 175, 22, 22)) {
				keyPressed(42);
			} else if (inRect(paramInt1, paramInt2, i - 22, 202, 22, 22)) {
				keyPressed(35);
				return;
			}
			return;
		}
		if (this.offsetY > 0) {
			if (inRect(paramInt1, paramInt2, 1, 40, 22, 22)) {
				keyPressed(49);
			} else if (inRect(paramInt1, paramInt2, 1, 66, 22, 22)) {
				keyPressed(51);
			} else if (inRect(paramInt1, paramInt2, 1, 94, 22, 22)) {
				keyPressed(55);
			} else if (inRect(paramInt1, paramInt2, 1, 121, 22, 22)) {
				keyPressed(57);
			} else if (inRect(paramInt1, paramInt2, 1, 148, 22, 22)) {
				keyPressed(48);
			} else if (inRect(paramInt1, paramInt2, 1, 175, 22, 22)) {
				keyPressed(42);
			} else if (inRect(paramInt1, paramInt2, 1, 202, 22, 22)) {
				keyPressed(35);
				return;
			}
			return;
		}
	}

	/**
	 * This mirrors pointerPressed, so each touch sends a release for the same key it pressed.
	 */
	protected final void pointerReleased(int paramInt1, int paramInt2) {
		int i = screenWidth;
		int j = screenHeight;
		if (inRect(paramInt1, paramInt2, 0, j - 40, 40, 40)) {
			keyReleased(-6);
			return;
		}
		if (inRect(paramInt1, paramInt2, i - 40, j - 40, 40, 40)) {
			keyReleased(-7);
			return;
		}
		if (this.offsetY < 22) {
			if (inRect(paramInt1, paramInt2, i - 22, 40, 22, 22)) {
				keyReleased(49);
			} else if (inRect(paramInt1, paramInt2, i - 22, 66, 22, 22)) {
				keyReleased(51);
			} else if (inRect(paramInt1, paramInt2, i - 22, 94, 22, 22)) {
				keyReleased(55);
			} else if (inRect(paramInt1, paramInt2, i - 22, 121, 22, 22)) {
				keyReleased(57);
			} else if (inRect(paramInt1, paramInt2, i - 22, 148, 22, 22)) {
				keyReleased(48);
			} else if (inRect(paramInt1, paramInt2, i - 22, 175, 22, 22)) {
				keyReleased(42);
			} else if (inRect(paramInt1, paramInt2, i - 22, 202, 22, 22)) {
				keyReleased(35);
				return;
			}
			return;
		}
		if (this.offsetY > 0) {
			if (inRect(paramInt1, paramInt2, 1, 40, 22, 22)) {
				keyReleased(49);
			} else if (inRect(paramInt1, paramInt2, 1, 66, 22, 22)) {
				keyReleased(51);
			} else if (inRect(paramInt1, paramInt2, 1, 94, 22, 22)) {
				keyReleased(55);
			} else if (inRect(paramInt1, paramInt2, 1, 121, 22, 22)) {
				keyReleased(57);
			} else if (inRect(paramInt1, paramInt2, 1, 148, 22, 22)) {
				keyReleased(48);
			} else if (inRect(paramInt1, paramInt2, 1, 175, 22, 22)) {
				keyReleased(42);
			} else if (inRect(paramInt1, paramInt2, 1, 202, 22, 22)) {
				keyReleased(35);
				return;
			}
			return;
		}
	}

	public final void keyPressed(int paramInt) {
		paramInt = mapKeyCode2(paramInt);
		// In state 5 any key starts level loading and is not queued.
		if (gameState == 5) {
			this.pendingState = 5;
			this.loadLevelImages();
			return;
		}
		this.keyPending = true;
		// -11 is treated as the right soft key.
		this.pendingKey = paramInt == -11 ? -7 : paramInt;
	}
}
