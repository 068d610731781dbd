import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Canvas holding a two-slot work area (slotItems, slotVariants, slotLevels) beside parallel
 * inventory arrays indexed by inventoryIndex; all three arrays of each group must stay the same
 * length.
 */
public final class GameCanvas extends Canvas implements Runnable {
	public static Image[] images;
	private byte lastState;
	private Image screenImage;
	private Image[] frameImages;
	private Image[] spriteImages;
	private RecordStore saveStore;
	private byte pendingState;
	private static byte gameState;
	private byte bonusTier;
	private static byte[] inventoryItems;
	private static byte[] inventoryVariants;
	private static byte[] inventoryLevels;
	private byte[] slotItems;
	private byte[] slotVariants;
	private byte[] slotLevels;
	private int screenMode;
	private int inventoryIndex;
	private int selectedRow;

	/**
	 * Applies the tool item in one slot to the item in the other slot, or, when an
	 * inventory entry is selected, moves it into the first free slot.
	 */
	private void combineItems() {
		// tier of the tool held in each slot (items 26..33), 0 when the slot holds no tool
		byte[] toolTiers = new byte[2];
		// Stays 0 when no slot holds a tool; it is only used after the check below confirms
		// exactly one slot does. toolTiers has two entries, so slotItems must not be longer.
		byte toolSlot = 0;
		for (byte slot = 0; slot < slotItems.length; slot++) {
			if (slotItems[slot] >= 26 && slotItems[slot] <= 33) {
				if (slotItems[slot] <= 29) {
					toolTiers[slot] = 2;
				} else if (slotItems[slot] <= 31) {
					toolTiers[slot] = 3;
				} else {
					toolTiers[slot] = 4;
				}
				toolSlot = slot;
			}
		}
		// Slots are combined unless the inventory is focused (screenMode 2 or more) with a
		// non-empty entry selected, in which case that entry is moved instead.
		if (screenMode < 2 || inventoryItems[inventoryIndex] <= 0) {
			// both slots filled, exactly one of them with a tool
			if (slotItems[0] != 0 && slotItems[1] != 0 && (toolTiers[0] <= 0 || toolTiers[1] <= 0)
					&& (toolTiers[0] > 0 || toolTiers[1] > 0)) {
				// Item ids start at 1, so the table row is id - 1. Tier-4 tools (32, 33) are
				// refused on targets whose column 0 is 0 and tier-3 tools (30, 31) on those whose
				// column 0 is 1. So tools 30/31 only reach the 10..24 variant family and 32/33
				// only the 25..39 family.
				if (itemTable[slotItems[1 - toolSlot] - 1][0] == 0 && toolTiers[toolSlot] == 4
						|| itemTable[slotItems[1 - toolSlot] - 1][0] == 1 && toolTiers[toolSlot] == 3) {
					pendingState = gameState;
					showMessage(27);
					return;
				}
				// Read before any tool changes the variant, so the success roll uses the target's
				// original trait.
				boolean primaryTrait = hasPrimaryTrait(slotVariants[1 - toolSlot]);
				int variantTier = 0;
				bonusTier = 0;
				// The two variant families run in parallel, 15 apart: 10..13/25..28 are tier 1,
				// 14..19/29..34 tier 2, 20..23/35..38 tier 3, 24/39 tier 4, and anything else tier
				// 0.
				if (slotVariants[1 - toolSlot] > 9 && slotVariants[1 - toolSlot] < 14
						|| slotVariants[1 - toolSlot] > 24 && slotVariants[1 - toolSlot] < 29) {
					variantTier = 1;
				} else if (slotVariants[1 - toolSlot] > 13 && slotVariants[1 - toolSlot] < 20
						|| slotVariants[1 - toolSlot] > 28 && slotVariants[1 - toolSlot] < 35) {
					variantTier = 2;
				} else if (slotVariants[1 - toolSlot] > 19 && slotVariants[1 - toolSlot] < 24
						|| slotVariants[1 - toolSlot] > 34 && slotVariants[1 - toolSlot] < 39) {
					variantTier = 3;
				} else if (slotVariants[1 - toolSlot] == 24 || slotVariants[1 - toolSlot] == 39) {
					variantTier = 4;
				}
				// Every rejection returns before the tool slot is cleared, so the tool is kept.
				// Once a roll is made, the tool is used up whether it succeeds (message 10) or
				// fails (message 9).
				switch (slotItems[toolSlot]) {
					case 26:
						{
							// Raises a level below 5 by one on success; a failure leaves the level
							// unchanged.
							if (slotLevels[1 - toolSlot] >= 5) {
								pendingState = gameState;
								showMessage(27);
								return;
							}
							int roll;
							// Success when the roll is even, a multiple of 3, or equals 7 or 11
							// depending on the trait test. For example, 4 and 9 succeed, and 5
							// fails.
							if ((roll = random(10)) % 2 != 0 && roll % 3 != 0
									&& (hasPrimaryTrait(slotLevels[1 - toolSlot]) ? roll != 7 : roll != 11)) {
								pendingState = gameState;
								showMessage(9);
							} else {
								slotLevels[1 - toolSlot]++;
								pendingState = gameState;
								showMessage(10);
							}
							slotLevels[toolSlot] = 0;
							slotItems[toolSlot] = 0;
							slotVariants[toolSlot] = 0;
							return;
						}
					case 27:
						{
							// Only levels 5..7 are accepted. Success raises the level by one, and
							// failure lowers it by one.
							if (slotLevels[1 - toolSlot] >= 8) {
								pendingState = gameState;
								showMessage(28);
								return;
							}
							if (slotLevels[1 - toolSlot] <= 4) {
								pendingState = gameState;
								showMessage(27);
								return;
							}
							int roll;
							// Success only when the roll is a multiple of 3. A primary-trait
							// target also succeeds on 7, and any other target on 11.
							if ((roll = random(10)) % 3 != 0 && (primaryTrait ? roll != 7 : roll != 11)) {
								slotLevels[1 - toolSlot]--;
								pendingState = gameState;
								showMessage(9);
							} else {
								slotLevels[1 - toolSlot]++;
								pendingState = gameState;
								showMessage(10);
							}
							slotLevels[toolSlot] = 0;
							slotItems[toolSlot] = 0;
							slotVariants[toolSlot] = 0;
							return;
						}
					case 28:
						{
							// Every result below is in hasPrimaryTrait's set (e.g. 11 becomes 14,
							// and 19 is raised by 4 to 23), so this tool never applies twice to
							// one target.
							if (hasPrimaryTrait(slotVariants[1 - toolSlot])) {
								pendingState = gameState;
								showMessage(29);
								return;
							}
							int roll;
							if ((roll = random(10)) % 3 != 0 && (primaryTrait ? roll != 7 : roll != 11)) {
								pendingState = gameState;
								showMessage(9);
							} else {
								// Tier 0 starts the target's family at its base: 10 when column 0
								// is 0, 25 otherwise.
								if (variantTier == 0) {
									if (itemTable[slotItems[1 - toolSlot] - 1][0] == 0) {
										slotVariants[1 - toolSlot] = 10;
									} else {
										slotVariants[1 - toolSlot] = 25;
									}
								} else if (variantTier == 1) {
									if (slotVariants[1 - toolSlot] == 11) {
										slotVariants[1 - toolSlot] = 14;
									} else if (slotVariants[1 - toolSlot] == 12) {
										slotVariants[1 - toolSlot] = 16;
									} else if (slotVariants[1 - toolSlot] == 13) {
										slotVariants[1 - toolSlot] = 15;
									} else if (slotVariants[1 - toolSlot] == 26) {
										slotVariants[1 - toolSlot] = 29;
									} else if (slotVariants[1 - toolSlot] == 27) {
										slotVariants[1 - toolSlot] = 31;
									}
									if (slotVariants[1 - toolSlot] == 28) {
										slotVariants[1 - toolSlot] = 30;
									}
								} else if (variantTier == 2) {
									if (slotVariants[1 - toolSlot] != 19 && slotVariants[1 - toolSlot] != 34) {
										if (slotVariants[1 - toolSlot] == 17 || slotVariants[1 - toolSlot] == 18
												|| slotVariants[1 - toolSlot] == 32
												|| slotVariants[1 - toolSlot] == 33) {
											slotVariants[1 - toolSlot] += 3;
										}
									} else {
										slotVariants[1 - toolSlot] += 4;
									}
								} else if (variantTier == 3) {
									if (itemTable[slotItems[1 - toolSlot] - 1][0] == 0) {
										slotVariants[1 - toolSlot] = 24;
									} else {
										slotVariants[1 - toolSlot] = 39;
									}
								}
								pendingState = gameState;
								showMessage(10);
							}
							slotLevels[toolSlot] = 0;
							slotItems[toolSlot] = 0;
							slotVariants[toolSlot] = 0;
							return;
						}
					case 29:
						{
							byte variant;
							// The refused variants are exactly the results this tool can produce
							// (e.g. 15 is raised by 5 to 20, and 19 by 3 to 22), so it also
							// applies once per target.
							if (((variant = slotVariants[1 - toolSlot]) != 11 && variant != 14 && variant != 17
									&& variant != 18 && variant != 20 && variant != 21 && variant != 22
									&& variant != 24 && variant != 26 && variant != 29 && variant != 32
									&& variant != 33 && variant != 35 && variant != 36 && variant != 37
									&& variant != 39 ? 0 : 1) != 0) {
								pendingState = gameState;
								showMessage(29);
								return;
							}
							int roll;
							if ((roll = random(10)) % 3 != 0 && (primaryTrait ? roll != 7 : roll != 11)) {
								pendingState = gameState;
								showMessage(9);
							} else {
								if (variantTier == 0) {
									if (itemTable[slotItems[1 - toolSlot] - 1][0] == 0) {
										slotVariants[1 - toolSlot] = 11;
									} else {
										slotVariants[1 - toolSlot] = 26;
									}
								} else if (variantTier == 1) {
									if (slotVariants[1 - toolSlot] == 10) {
										slotVariants[1 - toolSlot] = 14;
									} else if (slotVariants[1 - toolSlot] == 12) {
										slotVariants[1 - toolSlot] = 18;
									} else if (slotVariants[1 - toolSlot] == 13) {
										slotVariants[1 - toolSlot] = 17;
									} else if (slotVariants[1 - toolSlot] == 25) {
										slotVariants[1 - toolSlot] = 29;
									} else if (slotVariants[1 - toolSlot] == 27) {
										slotVariants[1 - toolSlot] = 33;
									}
									if (slotVariants[1 - toolSlot] == 28) {
										slotVariants[1 - toolSlot] = 32;
									}
								} else if (variantTier == 2) {
									if (slotVariants[1 - toolSlot] != 19 && slotVariants[1 - toolSlot] != 34) {
										if (slotVariants[1 - toolSlot] == 15 || slotVariants[1 - toolSlot] == 16
												|| slotVariants[1 - toolSlot] == 30
												|| slotVariants[1 - toolSlot] == 31) {
											slotVariants[1 - toolSlot] += 5;
										}
									} else {
										slotVariants[1 - toolSlot] += 3;
									}
								} else if (variantTier == 3) {
									if (itemTable[slotItems[1 - toolSlot] - 1][0] == 0) {
										slotVariants[1 - toolSlot] = 24;
									} else {
										slotVariants[1 - toolSlot] = 39;
									}
								}
								pendingState = gameState;
								showMessage(10);
							}
							slotLevels[toolSlot] = 0;
							slotItems[toolSlot] = 0;
							slotVariants[toolSlot] = 0;
							return;
						}
					case 30:
						{
							byte variant;
							// Refused on any variant this tool could already have produced.
							if (((variant = slotVariants[1 - toolSlot]) != 12 && variant != 16 && variant != 18
									&& variant != 19 && variant != 21 && variant != 22 && variant != 23
									&& variant != 24 ? 0 : 1) != 0) {
								pendingState = gameState;
								showMessage(29);
								return;
							}
							int roll;
							if ((roll = random(10)) % 3 != 0 && (primaryTrait ? roll != 7 : roll != 11)) {
								pendingState = gameState;
								showMessage(9);
							} else {
								// No family check is made here because tools 30 and 31 have
								// already been limited to targets whose column 0 is not 1.
								if (variantTier == 0) {
									slotVariants[1 - toolSlot] = 12;
								} else if (variantTier == 1) {
									if (slotVariants[1 - toolSlot] == 10) {
										slotVariants[1 - toolSlot] = 16;
									} else if (slotVariants[1 - toolSlot] == 11) {
										slotVariants[1 - toolSlot] = 18;
									} else if (slotVariants[1 - toolSlot] == 13) {
										slotVariants[1 - toolSlot] = 19;
									}
								} else if (variantTier == 2) {
									if (slotVariants[1 - toolSlot] == 14) {
										slotVariants[1 - toolSlot] = 21;
									} else if (slotVariants[1 - toolSlot] == 15) {
										slotVariants[1 - toolSlot] = 23;
									} else if (slotVariants[1 - toolSlot] == 17) {
										slotVariants[1 - toolSlot] = 22;
									}
								} else if (variantTier == 3 && itemTable[slotItems[1 - toolSlot] - 1][0] == 0) {
									slotVariants[1 - toolSlot] = 24;
								}
								pendingState = gameState;
								showMessage(10);
							}
							slotLevels[toolSlot] = 0;
							slotItems[toolSlot] = 0;
							slotVariants[toolSlot] = 0;
							return;
						}
					case 31:
						{
							byte variant;
							// Same scheme as tool 30, with 13 as the base variant.
							if (((variant = slotVariants[1 - toolSlot]) != 13 && variant != 15 && variant != 17
									&& variant != 19 && variant != 20 && variant != 22 && variant != 23
									&& variant != 24 ? 0 : 1) != 0) {
								pendingState = gameState;
								showMessage(29);
								return;
							}
							int roll;
							if ((roll = random(10)) % 3 != 0 && (primaryTrait ? roll != 7 : roll != 11)) {
								pendingState = gameState;
								showMessage(9);
							} else {
								if (variantTier == 0) {
									slotVariants[1 - toolSlot] = 13;
								} else if (variantTier == 1) {
									if (slotVariants[1 - toolSlot] == 10) {
										slotVariants[1 - toolSlot] = 15;
									} else if (slotVariants[1 - toolSlot] == 11) {
										slotVariants[1 - toolSlot] = 17;
									} else if (slotVariants[1 - toolSlot] == 13) {
										slotVariants[1 - toolSlot] = 19;
									}
								} else if (variantTier == 2) {
									if (slotVariants[1 - toolSlot] == 14) {
										slotVariants[1 - toolSlot] = 20;
									} else if (slotVariants[1 - toolSlot] == 16) {
										slotVariants[1 - toolSlot] = 23;
									} else if (slotVariants[1 - toolSlot] == 18) {
										slotVariants[1 - toolSlot] = 22;
									}
								} else if (variantTier == 3 && itemTable[slotItems[1 - toolSlot] - 1][0] == 0) {
									slotVariants[1 - toolSlot] = 24;
								}
								pendingState = gameState;
								showMessage(10);
							}
							slotLevels[toolSlot] = 0;
							slotItems[toolSlot] = 0;
							slotVariants[toolSlot] = 0;
							return;
						}
					case 32:
						{
							byte variant;
							// Mirror of tool 30 in the 25..39 family (12 plus 15 gives 27); at
							// tier 3 the result is always 39.
							if (((variant = slotVariants[1 - toolSlot]) != 27 && variant != 31 && variant != 33
									&& variant != 34 && variant != 36 && variant != 37 && variant != 38
									&& variant != 39 ? 0 : 1) != 0) {
								pendingState = gameState;
								showMessage(29);
								return;
							}
							int roll;
							if ((roll = random(10)) % 3 != 0 && (primaryTrait ? roll != 7 : roll != 11)) {
								pendingState = gameState;
								showMessage(9);
							} else {
								if (variantTier == 0) {
									slotVariants[1 - toolSlot] = 27;
								} else if (variantTier == 1) {
									if (slotVariants[1 - toolSlot] == 25) {
										slotVariants[1 - toolSlot] = 31;
									} else if (slotVariants[1 - toolSlot] == 26) {
										slotVariants[1 - toolSlot] = 33;
									} else if (slotVariants[1 - toolSlot] == 28) {
										slotVariants[1 - toolSlot] = 34;
									}
								} else if (variantTier == 2) {
									if (slotVariants[1 - toolSlot] == 29) {
										slotVariants[1 - toolSlot] = 36;
									} else if (slotVariants[1 - toolSlot] == 30) {
										slotVariants[1 - toolSlot] = 38;
									} else if (slotVariants[1 - toolSlot] == 32) {
										slotVariants[1 - toolSlot] = 37;
									}
								} else if (variantTier == 3) {
									slotVariants[1 - toolSlot] = 39;
								}
								pendingState = gameState;
								showMessage(10);
							}
							slotLevels[toolSlot] = 0;
							slotItems[toolSlot] = 0;
							slotVariants[toolSlot] = 0;
							return;
						}
					case 33:
						{
							byte variant;
							if (((variant = slotVariants[1 - toolSlot]) != 28 && variant != 30 && variant != 32
									&& variant != 34 && variant != 35 && variant != 37 && variant != 38
									&& variant != 39 ? 0 : 1) != 0) {
								pendingState = gameState;
								showMessage(29);
								return;
							}
							int roll;
							if ((roll = random(10)) % 3 != 0 && (primaryTrait ? roll != 7 : roll != 11)) {
								pendingState = gameState;
								showMessage(9);
							} else {
								if (variantTier == 0) {
									slotVariants[1 - toolSlot] = 28;
								} else if (variantTier == 1) {
									if (slotVariants[1 - toolSlot] == 25) {
										slotVariants[1 - toolSlot] = 30;
									} else if (slotVariants[1 - toolSlot] == 26) {
										slotVariants[1 - toolSlot] = 32;
									} else if (slotVariants[1 - toolSlot] == 27) {
										slotVariants[1 - toolSlot] = 34;
									}
								} else if (variantTier == 2) {
									if (slotVariants[1 - toolSlot] == 29) {
										slotVariants[1 - toolSlot] = 35;
									} else if (slotVariants[1 - toolSlot] == 31) {
										slotVariants[1 - toolSlot] = 38;
									} else if (slotVariants[1 - toolSlot] == 33) {
										slotVariants[1 - toolSlot] = 37;
									}
								} else if (variantTier == 3) {
									slotVariants[1 - toolSlot] = 39;
								}
								pendingState = gameState;
								showMessage(10);
							}
							slotLevels[toolSlot] = 0;
							slotItems[toolSlot] = 0;
							slotVariants[toolSlot] = 0;
							break;
						}
					default:
						break;
				}
				return;
			}
			pendingState = gameState;
			showMessage(8);
			return;
		}
		// move the selected inventory entry into every empty slot
		int moved = 0;
		// After the first empty slot is filled, the inventory entry is zero, so any later empty
		// slot is written with zeros.
		for (int slot = 0; slot < slotItems.length; slot++) {
			if (slotItems[slot] == 0) {
				moved = 1;
				slotItems[slot] = inventoryItems[inventoryIndex];
				slotVariants[slot] = inventoryVariants[inventoryIndex];
				slotLevels[slot] = inventoryLevels[inventoryIndex];
				inventoryItems[inventoryIndex] = 0;
				inventoryVariants[inventoryIndex] = 0;
				inventoryLevels[inventoryIndex] = 0;
				refreshInventory(selectedRow);
			}
		}
		// Set on both outcomes; message 7 is shown only when no slot was empty.
		pendingState = gameState;
		if (moved == 0) {
			showMessage(7);
		}
	}

	/**
	 * True for 10, 14, 15, 16, 20, 21, 23 and 24 and for the same values plus 15 in the second
	 * family (25, 29, 30, 31, 35, 36, 38, 39); false for every other value, including 0.
	 */
	private static boolean hasPrimaryTrait(byte variant) {
		if (variant != 10 && variant != 14 && variant != 15 && variant != 16 && variant != 20 && variant != 21
				&& variant != 23 && variant != 24 && variant != 25 && variant != 29 && variant != 30
				&& variant != 31 && variant != 35 && variant != 36 && variant != 38 && variant != 39) {
			return false;
		}
		return true;
	}
}
