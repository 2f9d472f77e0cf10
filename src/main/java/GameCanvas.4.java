import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameCanvas extends Canvas implements Runnable {

	private static boolean bonusStage;

	private static DataInputStream dataStream;
	private static String[] textLines;
	private static short[] shortTable;
	private static short[] altSpawnTable;
	private static short[] glyphKerning;
	private static short[] angleTable;
	private static short[] bonusIds;
	static int screenState;
	private static boolean isLoading;
	static boolean firstOption;
	static boolean secondOption;
	private static String[] menuTexts;
	private static String[] titleTexts;
	private static String[] dialogText;

	static Graphics graphics;
	static Sprite[] spriteSheets;
	private static Sprite activeTileSet;
	private static boolean layerFlag;
	public static int gameCounter;
	private static Sprite[] layerSprites;
	private static byte[][] flipBits;
	private static byte[] layout;
	private static byte[][] animTable;
	public static int[] cellIndices;
	public static int[] mapHeights;
	private static int mapType;
	private static byte[] mapData;
	public static int cameraX;
	public static int cameraY;
	private static int backdropX;
	private static int backdropY;
	public static int frameCounter;
	static Sprite2 linkedActor;
	private static Sprite2[] sprites;
	private static int spriteCount;
	public static Sprite2[] activeActors;
	public static int activeCount;
	private static Sprite2[] drawList;
	private static int drawListCount;
	public static ActorSprite[] particles;
	public static int particleCount;
	private static int removedCount;
	private static short[] removedIds;
	private static final Random random;
	private static int[] curveTable;
	private static long[] keyDownTime;
	private static long[] keyHoldTime;
	private static int keysReleased;
	private static int keysPressed;
	private static int heldNow;
	private static int heldPrev;
	public static int animTick;
	private static int hintIndex;
	private static int hintTimer;
	private static int hintCount;
	private static boolean exitRequested;
	private static int[] fadeFrom;
	private static int[] fadeTo;
	private static int[] fadeStep;
	private static int[] fadeValue;
	private static int clipX, clipY, clipW, clipH;
	private static Graphics backdropGraphics;
	private static Graphics mapGraphics;
	private static boolean actorsDirty;
	private static int[] digits;
	private static boolean digitsReady;
	private static int dialogLines;

	private static final int FRAME_WIDTH = 22;
	private static final int FRAME_HEIGHT = 22;

	private static void drawLayer(int layer, int startX, int startY,
			int endX, int endY) {

		if (endX > cellIndices[layer])
			endX = cellIndices[layer];

		if (endY > mapHeights[layer])
			endY = mapHeights[layer];

		if (startX != endX && startY != endY) {
			// Here y walks columns and x walks rows. The tile index is column + row * layer width.
			for (int y = startX; y < endX; y++) {
				for (int x = startY; x < endY; x++) {
					int tile = y + x * cellIndices[layer];
					// Tiles go into a 352x264 (16x12 tiles) buffer that wraps, so each cell has a
					// fixed slot whatever the scroll position.
					int paramX = (y * FRAME_WIDTH) % 352;
					int paramY = (x * FRAME_HEIGHT) % 264;
					if (layer == 0) {
						drawTile(mapGraphics, tile, paramX, paramY, 0);
						// Layer 0 draws both layer 0 and layer 1 tiles into the map buffer, except
						// when mapType is 4.
						if (mapType != 4)
							drawTile(mapGraphics, tile, paramX, paramY, 1);
					} else {
						drawTile(backdropGraphics, tile, paramX, paramY, layer);
					}
				}
			}
		}
	}

	private static void reloadTiles(int state) {
		Sprite map;
		int l = 0;
		for (l = 0; l < layerSprites.length; l++) {
			map = layerSprites[l];
			if (map != null)
				map.setFrame(state);
		}

		// After the frame set changes, the cached view is invalidated and fully redrawn from the
		// origin.
		setDrawState(0);
		drawView(0, 0);
	}

	// Redraws only the strips of tiles that scrolled into view since the last call
	private static void updateTileView(int x, int y, int view, int layer,
			int tileWidth, int tileHeight, int endRow, int endCol) {
		int xTile = x / 22;
		int yTile = y / 22;
		int oldX = fadeFrom[view] / 22;
		int oldY = fadeTo[view] / 22;
		if (xTile == fadeStep[view] && yTile == fadeValue[view]) {
			fadeFrom[view] = x;
			fadeTo[view] = y;
			return;
		}
		// On the first call after setDrawState (both -1), or on a jump of a full view (16 columns
		// or 12 rows), no old tiles overlap, so the whole view is redrawn.
		if (fadeStep[view] == -1 && fadeValue[view] == -1
				|| (xTile - oldX > 0 ? xTile - oldX : -(xTile - oldX)) >= 16
				|| (yTile - oldY > 0 ? yTile - oldY : -(yTile - oldY)) >= 12) {
			drawLayer(layer, xTile, yTile, xTile + 16, yTile + 12);
		} else {

			// The old and new tile positions bound the region already drawn. Only the newly
			// exposed column strip is drawn first, then the newly exposed row strip.
			int crossX = x >= fadeFrom[view] ? oldX : xTile;
			int crossY = y >= fadeTo[view] ? oldY : yTile;
			int crossXOpp = xTile + oldX - crossX;
			int crossYOpp = yTile + oldY - crossY;

			int vertStart = fadeFrom[view] < x ? crossX + 16 : crossX;
			int vertEnd = vertStart - crossX + crossXOpp;

			if (vertStart == vertEnd) {
				if (x > fadeFrom[view])
					vertStart--;
				else if (x < fadeFrom[view])
					vertEnd++;
			}

			int horzStart = fadeTo[view] <= y ? crossYOpp : crossY;
			drawLayer(layer, vertStart, horzStart, vertEnd, horzStart + 12);

			vertStart = crossXOpp;

			vertEnd = crossX + 16;
			horzStart = fadeTo[view] < y ? crossY + 12 : crossY;
			int horzEnd = fadeTo[view] < y ? crossYOpp + 12 : crossYOpp;
			if (horzStart == horzEnd) {
				if (y > fadeTo[view])
					horzStart--;
				else if (y < fadeTo[view])
					horzEnd++;
			}
			drawLayer(layer, vertStart, horzStart, vertEnd, horzEnd);
		}

		fadeStep[view] = xTile;
		fadeValue[view] = yTile;
		fadeFrom[view] = x;
		fadeTo[view] = y;
	}

	static void drawView(int x, int y) {
		// View 0 tracks the backdrop (layer 2). View 1 tracks layer 0 at the camera position.
		if (mapType != 4)
			updateTileView(x, y, 0, 2, 22, 22, 16, 12);
		if (bonusStage || mapType == 4)
			updateTileView(cameraX, cameraY, 1, 0, 22, 22, 16, 12);
	}

	private static void setDrawState(int state) {
		// -1 in all four slots forces the next updateTileView for this view to redraw everything.
		fadeStep[state] = fadeValue[state] = fadeFrom[state] = fadeTo[state] = -1;
		resetClip();
	}

	private static void resetClip() {
		clipX = 0;
		clipY = 0;
		clipW = 320;
		clipH = 240;
	}

	public static void drawVisibleTiles(Graphics g, int minX, int minY,
			int maxX, int maxY, int width) {
		int tileSize = 22;
		int startx = minX / 22;
		int starty = minY / 22;
		int endx = maxX / 22;
		int endy = maxY / 22;
		if (startx < 0)
			startx = 0;
		else if (endx >= cellIndices[3])
			endx = cellIndices[3] - 1;
		if (starty < 0)
			starty = 0;
		else if (endy >= mapHeights[3])
			endy = mapHeights[3] - 1;
		for (int x = startx; x <= endx; x++) {
			for (int y = starty; y <= endy; y++) {
				int tile = x + y * cellIndices[3];
				int px = x * tileSize - cameraX;
				int py = y * tileSize - cameraY;
				// Layer 1 tiles are redrawn over actors only where the map cell is solid.
				if (animTable[3] != null && tile < animTable[3].length
						&& Sprite2.isSolid(getTile(tile % cellIndices[0],
								tile / cellIndices[0])))
					drawTile(g, tile, px, py, 1);
			}
		}
	}

	private static void drawTile(Graphics g, int tile, int x, int y, int layer) {
		if (animTable[layer] != null && tile < animTable[layer].length && tile >= 0) {
			int frame;
			// A frame of 255 marks an empty cell, so nothing is drawn.
			if ((frame = animTable[layer][tile] & 0xff) != 255) {
				int flip = 0;
				int drawX = x;
				int drawY = y;
				byte bits = 0;
				if (layer < flipBits.length && flipBits[layer] != null)
					bits = flipBits[layer][tile >> 2];
				// Each tile owns two bits: vertical flip, then horizontal flip
				int mask = 1 << 7 - ((tile & 3) << 1);
				if ((bits & mask) != 0) {
					flip = 2;
					// A flipped frame is drawn from its opposite corner, so the anchor moves one
					// tile (22 px) to keep it in the same cell.
					drawY += 22;
				}
				if ((bits & mask >> 1) != 0) {
					flip |= 1;
					drawX += 22;
				}
				layerSprites[layer].drawFrame(g, frame, drawX, drawY, flip);
			}
		}
	}

	// Draws a 352x264 wrapping buffer image as four clipped quadrants
	private static void drawWrappedImage(int x, int y, Image image) {
		// For x = 100, the left 252 px of the screen show buffer columns 100-351 and the right 100
		// px show columns 0-99. The same split applies vertically.
		int offsetX = x % 352;
		int offsetY = y % 264;
		int leftWidth = 352 - offsetX;
		int rightWidth = offsetX;
		int topHeight = 264 - offsetY;
		int bottomHeight = offsetY;
		drawClippedImage(0, 0, leftWidth, topHeight, 0 - offsetX, 0 - offsetY, image);
		drawClippedImage(leftWidth + 0, 0, rightWidth, topHeight, leftWidth + 0, 0 - offsetY, image);
		drawClippedImage(0, topHeight + 0, leftWidth, bottomHeight, 0 - offsetX, topHeight + 0, image);
		drawClippedImage(leftWidth + 0, topHeight + 0, rightWidth, bottomHeight, leftWidth + 0, topHeight + 0, image);
	}

	private static void drawClippedImage(int x, int y, int width, int height,
			int imageX, int imageY, Image image) {
		Graphics target = graphics;
		if (x < clipX) {
			width = width - clipX + x;
			x = clipX;
		}
		if (y < clipY) {
			height = height - clipY + y;
			y = clipY;
		}
		if (x + width > clipX + clipW)
			width = clipX + clipW - x;
		if (y + height > clipY + clipH)
			height = clipY + clipH - y;
		if (width > 0 && height > 0) {
			target.setClip(x, y, width, height);
			// Anchor 20 is Graphics.TOP | Graphics.LEFT.
			target.drawImage(image, imageX, imageY, 20);
		}
	}

	private static int toTileIndex(int layer, int x, int y) {
		// The layer argument is ignored. Bounds and indices always use layer 3.
		layer = 3;
		if (x < 0 || x >= cellIndices[layer] || y < 0 || y >= mapHeights[layer])
			return -1;
		else
			return x + y * cellIndices[layer];
	}

	static int getTile(int x, int y) {
		int layer = 3;
		int index = toTileIndex(layer, x, y);
		if (index < 0)
			return -1;
		else
			return mapData[index];
	}

	static boolean setTile(int x, int y, int tile) {
		int layer = 3;
		int index = toTileIndex(layer, x, y);
		if (index < 0)
			return false;
		mapData[index] = (byte) tile;
		return true;
	}

	static void centerView(int x, int y) {
		if (mapType != 4) {
			// Scale the view position onto the backdrop layer for parallax scrolling
			int centerX = (x + 160) * cellIndices[2] / cellIndices[0];
			int centerY = (y + 120) * mapHeights[2] / mapHeights[0];
			backdropX = centerX - 160;
			backdropY = centerY - 120;
			if (backdropX > cellIndices[2] * 22 - 320)
				backdropX = cellIndices[2] * 22 - 320;
			else if (backdropX < 0)
				backdropX = 0;
			if (backdropY > mapHeights[2] * 22 - 240)
				backdropY = mapHeights[2] * 22 - 240;
			else if (backdropY < 0)
				backdropY = 0;
			updateTileView(backdropX, backdropY, 0, 2, 22, 22, 16, 12);
		}
		if (bonusStage || mapType == 4)
			updateTileView(x, y, 1, 0, 22, 22, 16, 12);
	}

	private static void drawRegion(int viewX, int viewY, int offsetX,
			int offsetY, int width, int height) {
		int startCol = (viewX + offsetX) / 22;
		int startRow = (viewY + offsetY) / 22;
		int endCol = (viewX + width + offsetX) / 22;
		int endRow = (viewY + height + offsetY) / 22;
		int px = startCol * 22 - viewX;
		for (int col = startCol; col <= endCol; col++) {
			int py = startRow * 22 - viewY;
			for (int row = startRow; row <= endRow; row++) {
				drawTile(graphics, col + row * cellIndices[0], px, py, 0);
				drawTile(graphics, col + row * cellIndices[1], px, py, 1);
				py += 22;
			}
			px += 22;
		}
	}

	private static void sortSprites(int ignored) {
		for (int i = 0; i < spriteCount - 1; i++) {
			for (int k = i; k < spriteCount; k++) {
				if (sprites[i].id > sprites[k].id) {
					Sprite2 swap = sprites[i];
					sprites[i] = sprites[k];
					sprites[k] = swap;
				}
			}
		}
	}

	// Binary search over sprites, which are kept ordered by id
	public static Sprite2 findSprite(int id) {
		if (id < 0)
			return null;
		int high = Math.min(spriteCount - 1, id);
		int low = 0;
		while (low <= high) {
			int mid = (low + high) / 2;
			int midId;
			if ((midId = sprites[mid].id) > id) {
				high = mid - 1;
				continue;
			}
			if (midId >= id)
				return sprites[mid];
			low = mid + 1;
		}
		return null;
	}

	private static void insertAt(Sprite2[] list, Sprite2 actor, int index, int count) {
		if (index >= 0 && index < list.length) {
			// This writes list[count], so count must be below list.length.
			for (int i = count; i > index; i--)
				list[i] = list[i - 1];
			list[index] = actor;
		}
	}

	private static void addActive(Sprite2 actor) {
		// Above 150 active actors, further ones are silently dropped.
		if (activeCount < 150) {
			activeActors[activeCount] = actor;
			activeCount++;
		}
	}

	static void addSprite(Sprite2 actor) {
		// Above 500 sprites, further ones are silently dropped.
		if (spriteCount < 500) {
			sprites[spriteCount] = actor;
			spriteCount++;
		}
	}

	static void removeSprite(Sprite2 actor) {
		if (actor == null)
			return;
		if (actor.spawnId != -1 && removedCount < removedIds.length)
			removedIds[removedCount++] = (short) actor.spawnId;
		// Removal is deferred. The actor is only flagged and actorsDirty set, and the sprite
		// arrays are left untouched here.
		actor.flags |= 0x40000;
		actorsDirty = true;
		if (actor.type == 35 && actor.status == 1 && linkedActor == actor) {
			linkedActor.status = 0;
			linkedActor = null;
			actor.release();
		}
	}

	static void removeParticle(ActorSprite particle) {
		int kept = 0;
		for (int i = 0; i < particleCount; i++) {
			// Every occurrence is removed, and the remaining particles are compacted in place,
			// keeping their order.
			if (particle == particles[i]) {
				particles[i] = null;
			} else {
				if (kept != i) {
					particles[kept] = particles[i];
					particles[i] = null;
				}
				kept++;
			}
		}
		particleCount = kept;
	}

	// Inserts the actor into the draw list, ordered by layer and then by position
	private static void insertDrawList(Sprite2 actor) {
		for (int i = 0; i < drawListCount; i++) {
			Sprite2 other = drawList[i];
			// With equal layers in row order, a new actor goes before others of equal sortY. In
			// column order, higher sortX comes first.
			boolean before = actor.layer == other.layer
					? (useRowOrder() ? actor.sortY <= other.sortY : actor.sortX >= other.sortX)
					: actor.layer < other.layer;
			if (before) {
				insertAt(drawList, actor, i, drawListCount);
				// When the list is full the count stays at length - 1. insertAt then shifts the
				// last entry out, so the last-ordered actor is dropped.
				if (++drawListCount >= drawList.length)
					drawListCount = drawList.length - 1;
				return;
			}
		}
		insertAt(drawList, actor, drawListCount, drawListCount);
		if (++drawListCount >= drawList.length)
			drawListCount = drawList.length - 1;
	}

	public static boolean isActive(Sprite2 actor) {
		if ((actor.flags & 0x40000000) != 0)
			return true;
		if ((actor.flags & 0x200000) != 0
				&& ((actor.options & 1) != 0 || (actor.flags & 0x400000) != 0))
			return true;
		return false;
	}

	private static boolean isUpdatable(Sprite2 actor) {
		switch (actor.type) {
		case 19:
		case 20:
		case 24:
		case 25:
		case 27:
		case 28:
		case 35:
		case 37:
		case 53:
		case 1025:
		case 1026:
		case 1027:
			return false;
		default:
			// The listed types are never updated, whatever their flags. Other types follow the
			// rule in isActive, plus flag 0x80000000.
			if ((actor.flags & 0x80000000) == 0 && (actor.flags & 0x40000000) == 0) {
				if ((actor.flags & 0x200000) != 0
						&& ((actor.options & 1) != 0 || (actor.flags & 0x400000) != 0))
					return true;
				return false;
			}
			return true;
		}
	}

	// The second argument is not used
	private static void fillRect(int color, int x, int y, int width, int height) {
		graphics.setColor(color);
		graphics.fillRect(0, y, width, height);
	}

	public static final int randomInRange(int min, int max) {

		if (max == min)
			return max;
		int v;
		if ((v = random.nextInt()) < 0)
			v = -v;
		// The result includes both min and max.
		return min + v % (max - min + 1);

	}

	public static final int randomInt() {
		return random.nextInt();
	}

	private static int sinTableLookup(int angle) {
		// An angle of 90 would read curveTable[11], so it maps straight to the last entry. The
		// table holds 11 values at 9-degree steps from 0 to 90.
		if (angle == 90)
			return curveTable[10];
		int diffIdx = angle / 9;
		int rem = angle % 9;
		int entry1 = curveTable[diffIdx];
		int entry2 = curveTable[diffIdx + 1] - entry1;
		// Linear interpolation. For 40 degrees: entry 4 plus 4/9 of the gap to entry 5.
		return entry1 + rem * entry2 / 9;
	}

	public static final int sinDegrees(int angle) {
		int theta;
		if ((theta = angle % 360) < 0)
			theta = 360 + theta;
		if (theta <= 90)
			return sinTableLookup(theta);
		else if (theta <= 180)
			return sinTableLookup(180 - theta);
		else if (theta <= 270)
			return -sinTableLookup(theta - 180);
		else
			return -sinTableLookup(360 - theta);
	}

	public static final int cosByte(int angle) {
		return sinDegrees(90 - angle * 360 / 256);
	}

	public static final int cosDegrees(int angle) {
		return sinDegrees(90 - angle);
	}

	public static final int sinByte(int angle) {
		// Byte angles use 256 units per circle, so 64 is 90 degrees.
		return sinDegrees(angle * 360 / 256);
	}

	/**
	 * Returns floor(log2(value)) by halving the search range. For 4096 this gives 12. Zero and
	 * negative values give 0.
	 */
	public static int log2(int value) {
		int theLeadingZeros = 0;
		int theComparisonValue = 0;
		if (value >= 65536) {
			theLeadingZeros = 16;
			theComparisonValue = 16777216;
		} else {
			theLeadingZeros = 0;
			theComparisonValue = 256;
		}
		if (value >= theComparisonValue) {
			theLeadingZeros += 8;
			theComparisonValue <<= 4;
		} else
			theComparisonValue >>= 4;
		if (value >= theComparisonValue) {
			theLeadingZeros += 4;
			theComparisonValue <<= 2;
		} else
			theComparisonValue >>= 2;
		if (value >= theComparisonValue) {
			theLeadingZeros += 2;
			theComparisonValue <<= 1;
		} else
			theComparisonValue >>= 1;
		if (value >= theComparisonValue)
			theLeadingZeros++;
		return theLeadingZeros;
	}

	public static int readUnsignedShort(DataInputStream i) {
		try {
			// Little-endian. At end of stream read() returns -1, which masks to 0xFF rather than
			// failing.
			return (i.read() & 0xff) + ((i.read() & 0xff) << 8);
		} catch (Throwable R) {
			throw rethrow(R);
		}
	}

	public static short readShort(DataInputStream i) {
		try {
			return (short) ((i.read() & 0xff) + ((i.read() & 0xff) << 8));
		} catch (Throwable R) {
			throw rethrow(R);
		}
	}

	public static int readInt2(DataInputStream i) {
		try {
			return (i.read() & 0xff) + ((i.read() & 0xff) << 8)
					+ ((i.read() & 0xff) << 16) + ((i.read() & 0xff) << 24);
		} catch (Throwable R) {
			throw rethrow(R);
		}
	}

	private static byte[] readBytes(DataInputStream i, int size) {
		byte[] array = new byte[size];
		try {
			// A single read may fill less than size bytes. Any bytes not read, including after an
			// exception, stay zero.
			i.read(array);
		} catch (Exception e) {
		}
		return array;

	}

	private static int readShortAt(byte[] array, int index) {
		// The high byte is not masked, so the result is sign-extended. Bytes 0x34, 0xFF give -204.
		return (array[index++] & 0xFF) | (array[index] << 8);
	}

	private static int readUnsignedShortAt(byte[] array, int index) {
		return (array[index++] & 0xFF) | ((array[index] & 0xFF) << 8);
	}

	private static int readIntAt(byte[] array, int index) {
		return (array[index++] & 0xFF) + ((array[index++] & 0xFF) << 8)
				+ ((array[index++] & 0xFF) << 16)
				+ ((array[index] & 0xFF) << 24);
	}

	protected final void keyPressed(int keyCode) {
		if (screenState == 3 && keyCode == 53)
			exitRequested = true;
		int key = keyToMask(keyCode);

		// Ignore keys that are currently locked
		if (hintTimer > 0 && (hintCount & key) != 0)
			return;
		heldNow |= key;
		keysPressed &= ~key;

		// Mask 0 from an unmapped key also gives index 0, so its timing shares the slot of key
		// '0'.
		int index = log2(key);
		long now = System.currentTimeMillis();
		// This is the gap between the last two presses of this key, not how long it was held.
		// isRecentlyPressed compares it to 500 ms.
		keyHoldTime[index] = now - keyDownTime[index];
		keyDownTime[index] = now;
	}

	protected final void keyReleased(int keyCode) {

		// A ring buffer of digit values (keyCode - 48) that wraps at digits.length. '#' marks the
		// entry as complete.
		digits[dialogLines] = keyCode - 48;
		if (keyCode == 35)
			digitsReady = true;
		if (++dialogLines >= digits.length)
			dialogLines = 0;

		int key = keyToMask(keyCode);
		// Ignore keys that are currently locked
		if (hintTimer > 0 && (hintCount & key) != 0)
			return;
		// A key released before the frame saw it held stays in heldNow and is marked as a pending
		// release, so a quick tap is still seen.
		if ((key & heldPrev) == 0) {
			keysReleased |= key;
			return;
		}
		heldNow &= ~key;

	}

	public static void setKeyLock(int keys, int keyType) {
		// While keyType is positive, the keys in this mask are ignored by both key handlers. Their
		// bits are cleared from every key state here.
		hintCount = keys;
		hintTimer = keyType;
		int l = ~hintCount;
		heldNow &= l;
		heldPrev &= l;
		animTick &= l;
		hintIndex &= l;
		keysPressed &= l;
		keysReleased &= l;
	}

	public static boolean isHeld(int mask) {
		return (heldNow & mask) != 0;
	}

	public static boolean isTouched(int mask) {
		return (animTick & mask) != 0;
	}

	public static boolean isHeldOrTouched(int mask) {
		return ((animTick | heldNow) & mask) != 0;
	}

	public static boolean isLatched(int mask) {
		return (hintIndex & mask) != 0;
	}

	public static boolean isRecentlyPressed(int filter) {
		for (int i = 0; i < 22; i++) {
			int key = 1 << i;
			// Only the lowest-numbered touched key in the filter decides the result.
			if ((key & filter) != 0 && isTouched(key))
				return keyHoldTime[i] < 500;
		}
		return false;

	}

	private static int keyToMask(int keyCode) {
		switch (keyCode) {
		// Negative codes map to bits 10-16, digits '0'-'9' to bits 0-9, '*' to bit 18 and '#' to
		// bit 19.
		case -7:
			return 65536;
		case -6:
			return 32768;
		case -5:
			return 16384;
		case -4:
			return 8192;
		case -3:
			return 4096;
		case -2:
			return 2048;
		case -1:
			return 1024;
		case 35:
			return 524288;
		case 42:
			return 262144;
		case 48:
			return 1;
		case 49:
			return 2;
		case 50:
			return 4;
		case 51:
			return 8;
		case 52:
			return 16;
		case 53:
			return 32;
		case 54:
			return 64;
		case 55:
			return 128;
		case 56:
			return 256;
		case 57:
			return 512;
		default:
			return 0;
		}
	}

	public static void clearKeys() {
		heldNow = 0;
		heldPrev = 0;
		animTick = 0;
		hintIndex = 0;
		keysPressed = 0;
		keysReleased = 0;
	}

}
