/*
 * Loads a binary sprite description and the PNG sheets its frames are cut from, then draws sprites
 * and keeps a most-recently-used cache of per-sprite alpha images. The constructor runs
 * loadObjset, which parses the header and the column-stored sprite and frame tables, and then
 * loadSheets. A sprite index leads through frameOffsets to a frame record in frameData that gives
 * a source rectangle and a sheet index. compactFormat selects one of two record layouts. The
 * drawing methods decode these records and apply Engine scroll, clip and mask values. The cache
 * arrays stay in recency order, with index 0 the newest.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class SpriteSet {
	/**
	 * One image id per sheet, tested against Engine.sheetGroupMask to decide whether the sheet is
	 * loaded.
	 */
	private int[] imageIds; // allocated in loadObjset

	/**
	 * Frame records in row-major order: 5 bytes each, or 7 in the compact layout, holding the
	 * source x, y, width, height and sheet index.
	 */
	private byte[] frameData;

	/**
	 * Sprite records of 4 bytes, or 6 when compact, holding the draw offset, the frame number and
	 * the flip bits.
	 */
	private byte[] frameOffsets;

	/**
	 * True when the version byte is 6; coordinates and sizes then take 12 bits instead of 8.
	 */
	public boolean compactFormat = false;

	int entryCount;

	int spriteCount;

	/**
	 * Alpha used by paintSprite: at 100 sprites draw straight from the sheet, and other values go
	 * through the cache, whose entries are tagged with it.
	 */
	public static byte alphaPercent = 100;

	/**
	 * The cache arrays are sized from this when each set is constructed, so a later change only
	 * affects sets built afterwards.
	 */
	public static int maxCacheSize = 300;

	/**
	 * Budget for the summed width × height of all cached images.
	 */
	public static int maxCacheArea = 76800;

	/**
	 * Entries in use in this set's cache arrays.
	 */
	public int cachedCount = 0;

	public int[] cachedKeys = new int[maxCacheSize];

	public byte[] cachedAlphas = new byte[maxCacheSize];

	public Image[] cachedImages = new Image[maxCacheSize];

	public Image[] sheetImages;

	public boolean[] sheetLoaded;

	private String objsetName;

	private int sheetCount;

	/**
	 * When false, paintSprite adds Engine.scrollX and scrollY to the destination.
	 */
	public static boolean useOffsets;

	/**
	 * False after a failed loadObjset, in which case sheetImages and sheetLoaded stay null.
	 */
	public boolean loaded;

	/**
	 * Only images are nulled; stale keys past cachedCount are unreachable once the count is zero.
	 */
	public void clearCache() {
		for (int ic = 0; ic < cachedCount; ic++)
			cachedImages[ic] = null;
		cachedCount = 0;
	}

	/**
	 * Linear search over live entries; returns the first match, or -1.
	 */
	public int indexOfKey(int key) {
		for (int ic = 0; ic < cachedCount; ic++)
			if (cachedKeys[ic] == key)
				return ic;
		return -1;
	}

	public int cachedPixelArea() {
		int area = 0;
		for (int ic = 0; ic < cachedCount; ic++)
			if (cachedImages[ic] != null)
				area += cachedImages[ic].getWidth() * cachedImages[ic].getHeight();
		return area;
	}

	/**
	 * Rotates entries 0..index right by one so the chosen entry lands at 0; keys [a,b,c] with
	 * index 2 become [c,a,b], and all three arrays move together.
	 */
	public void moveToFront(int index) {
		int key = cachedKeys[index];
		byte alpha = cachedAlphas[index];
		Image img = cachedImages[index];
		int ic;
		for (ic = index; ic > 0; ic--) {
			cachedKeys[ic] = cachedKeys[ic - 1];
			cachedAlphas[ic] = cachedAlphas[ic - 1];
			cachedImages[ic] = cachedImages[ic - 1];
		}
		cachedKeys[0] = key;
		cachedAlphas[0] = alpha;
		cachedImages[0] = img;
	}

	public Image getImage(int spriteIndex, int alpha) {
		int index = indexOfKey(spriteIndex);
		if (index != -1) {
			// A cached image is reused only if it was made with the current alpha;
			// otherwise it is dropped and rebuilt.
			if (cachedAlphas[index] == alphaPercent) {
				moveToFront(index);
				return cachedImages[0];
			}
			evictAt(index);
		}
		// On a miss the new image is appended at the tail and then moved to the front; null means
		// the image could not be built.
		index = cacheImage(spriteIndex, alpha);
		if (index == -1)
			return null;
		moveToFront(index);
		return cachedImages[0];
	}

	public int cacheImage(int spriteIndex, int alpha) {
		int pointer = frameOffset(spriteIndex);
		// In the compact layout each 12-bit value shares a byte: width takes the low nibble of
		// byte 3 and x its high nibble. With byte 0 = 0x10 and byte 3 = 0x21, x is 0x10 | 0x200 =
		// 528 and width is byte 2 + 256.
		int width = compactFormat ? frameData[pointer + 2] & 0xff | (frameData[pointer + 3] & 0x0f) << 8 : frameData[pointer + 2] & 0xff;
		int height = compactFormat ? frameData[pointer + 4] & 0xff | (frameData[pointer + 5] & 0x0f) << 8 : frameData[pointer + 3] & 0xff;
		int sx = compactFormat ? frameData[pointer] & 0xff | (frameData[pointer + 3] & 0xf0) << 4 : frameData[pointer] & 0xff;
		int sy = compactFormat ? frameData[pointer + 1] & 0xff | (frameData[pointer + 5] & 0xf0) << 4 : frameData[pointer + 1] & 0xff;
		int index = compactFormat ? (frameData[pointer + 6] & 0xff) : frameData[pointer + 4] & 0xff;
		// When only one slot is left before maxCacheSize, the least recent entry is dropped so the
		// append below has room.
		if (cachedCount == maxCacheSize - 1)
			evictAt(cachedCount - 1);
		int area = cachedPixelArea() + width * height;
		// Walks from the tail down to index 1, clearing each non-null entry and shrinking
		// cachedCount, so only the newest entry at 0 survives; the loop does not stop once the
		// area fits.
		if (area > maxCacheArea) {
			for (int i = cachedCount - 1; i > 0; i--)
				if (cachedImages[i] != null) {
					area -= cachedImages[i].getWidth() * cachedImages[i].getHeight();
					cachedImages[i] = null;
					cachedCount--;
				}
		}
		Image img;
		img = GameView.createAlphaImage(sheetImages[index], sx, sy, width, height, alpha);
		// Nothing is stored when createAlphaImage fails.
		if (img == null)
			return -1;
		cachedKeys[cachedCount] = spriteIndex;
		cachedAlphas[cachedCount] = (byte) alpha;
		cachedImages[cachedCount] = img;
		cachedCount++;
		return cachedCount - 1;
	}

	/**
	 * Later entries shift left over the removed one; index must be below cachedCount.
	 */
	public void evictAt(int index) {
		cachedImages[index] = null;
		for (int ic = index; ic < cachedCount - 1; ic++) {
			cachedKeys[ic] = cachedKeys[ic + 1];
			cachedAlphas[ic] = cachedAlphas[ic + 1];
			cachedImages[ic] = cachedImages[ic + 1];
		}
		cachedCount--;
	}

	public void validateArrays() {
		if (sheetImages != null)
			for (int i = 0; i < sheetImages.length; i++) {
			}
		if (cachedImages != null)
			for (int i = 0; i < cachedImages.length; i++) {
			}
	}

	private boolean loadObjset(String name, boolean skipInstances) {
		int[] instanceIds = null;
		int instanceCount = 0;
		InputStream in = null;
		try {
			objsetName = name;
			in = Engine.openResource((name + ".bin"));
			if (in == null)
				return false;
			// The header is a zero byte, a version byte, u16 frame count, u16 sprite count, u8
			// sheet count, one skipped byte, then a u16 image id per sheet, followed by an
			// instance count byte and its u16 ids.
			int firstByte = in.read() & 0xff;
			Engine.objsetVersion = (short) (in.read() & 0xff);
			compactFormat = Engine.objsetVersion == 6;
			// A version below 5 or a non-zero first byte goes to Engine.reportError.
			if (firstByte != 0 || Engine.objsetVersion < 5)
				Engine.reportError("Unsupported objset. Maybe too old version?");
			entryCount = Engine.readUnsignedShort(in);
			spriteCount = Engine.readUnsignedShort(in);
			sheetCount = in.read() & 0xff;
			imageIds = new int[sheetCount];
			in.read();
			for (int i = 0; i < sheetCount; i++) {
				int id = Engine.readUnsignedShort(in);
				imageIds[i] = id;
			}
			// The high bit of the count byte is masked off, so at most 127 instance ids are read.
			instanceCount = in.read() & 0x7f;
			if (instanceCount != 0) {
				instanceIds = new int[instanceCount];
				for (int i = 0; i < instanceCount; i++)
					instanceIds[i] = Engine.readUnsignedShort(in);
			}
			int entrySize = 5;
			int spriteSize = 4;
			if (compactFormat) {
				entrySize = 7;
				spriteSize = 6;
			}
			frameData = new byte[entryCount * entrySize];
			frameOffsets = new byte[spriteCount * spriteSize];
			int maxLen = spriteCount;
			if (entryCount > maxLen)
				maxLen = entryCount;
			// Sized to the larger count so that one buffer serves both table passes.
			byte[] temp = new byte[maxLen];
			// The file stores each field column by column (all entries' field 0, then field 1,
			// ...); this loop interleaves them into row-major records of entrySize bytes.
			for (int i = 0; i < entrySize; ++i) {
				Engine.readFully(in, temp, 0, entryCount);
				for (int j = 0; j < entryCount; j++)
					frameData[(j * entrySize) + i] = temp[j];
			}
			// Same column-to-row transpose for sprite records; with spriteSize 4, the first read
			// fills byte 0 of sprite 0 at offset 0 and of sprite 1 at offset 4.
			for (int i = 0; i < spriteSize; ++i) {
				Engine.readFully(in, temp, 0, spriteCount);
				for (int j = 0; j < spriteCount; j++) {
					frameOffsets[(j * spriteSize) + i] = temp[j];
				}
			}
			in.close();
			if (!skipInstances) {
				Engine.prepareInstances();
				// With keepInstances, persistent entries in the 32-slot array survive and the rest
				// are cleared. New instances then fill the first free slots, and any that find no
				// free slot are not added.
				if (Engine.keepInstances) {
					if (Engine.spriteInstances == null)
						Engine.spriteInstances = new Slot2[32];
					for (int i = 0; i < 32; i++)
						if (Engine.spriteInstances[i] != null && Engine.spriteInstances[i].persistent == false) {
							Engine.spriteInstances[i] = null;
						}
					for (int i = 0; i < instanceCount; i++)
						for (int j = 0; j < 32; j++)
							if (Engine.spriteInstances[j] == null) {
								Engine.spriteInstances[j] = new SpriteInstance(this, instanceIds[i]);
								break;
							}
				} else { // removing all sprites
					// Otherwise the array is replaced by exactly one new instance per id read.
					Engine.spriteInstances = null;
					Engine.spriteInstances = new Slot2[instanceCount];
					for (int i = 0; i < instanceCount; i++)
						Engine.spriteInstances[i] = new SpriteInstance(this, instanceIds[i]);
				}
			}
			return true;
		} catch (Exception ex) {
			// Any read or parse exception is reported with the file name, and the set counts as
			// not loaded.
			Engine.reportError(("Unable to load objset: " + name + ".bin " + ex.toString()));
			try {
				in.close();
			} catch (Exception e) {
			}
			return false;
		}
	}

	/**
	 * loaded starts true and is set false on a failed parse; on that path the sheet arrays are
	 * never allocated.
	 */
	public SpriteSet(String name, boolean skipInstances) { // objset
		RmsStore.loading = true;
		loaded = true;
		if (!loadObjset(name, skipInstances)) {
			loaded = false;
			return;
		}
		sheetImages = new Image[sheetCount];
		sheetLoaded = new boolean[sheetCount];
		loadSheets();
		RmsStore.loading = false;
	}

	/**
	 * The cache is emptied first because cached images are cut from sheets that may be replaced
	 * here.
	 */
	public void loadSheets() {
		clearCache();
		int num = 0;
		for (int i = 0; i < sheetCount; i++) {
			int imageId = imageIds[i];
			// A sheet is kept when its id's bit is set in sheetGroupMask or the id is 0xFFFF;
			// other sheets are released. Java masks the shift count to 5 bits, so id 33 tests bit
			// 1.
			if ((Engine.sheetGroupMask & (1 << imageId)) != 0 || imageId == 0xFFFF) {
				if (sheetImages[i] == null)
					num++;
			} else
				sheetImages[i] = null;
		}
		int percent = 0;
		boolean progress = false;
		// If no other loader owns the progress display, this call takes it, reports 0–99% and
		// resets the flags at the end; a nested call maps into 20–39%. With 4 sheets, sheet 2
		// shows 50 or 30.
		if (!Engine.loadingProgress) {
			Engine.loadingProgress = true;
			progress = true;
		}
		for (int imagei = 0; imagei < sheetCount; imagei++) {
			int imageId = imageIds[imagei];
			if ((Engine.sheetGroupMask & (1 << imageId)) != 0 || imageId == 0xFFFF) {
				String filename = objsetName + imagei + ".png";
				if (progress)
					percent = (100 * imagei) / (sheetCount);
				else
					percent = 20 + (20 * imagei) / (sheetCount);
				// Progress is shown only when at least one sheet still needs loading.
				if (num != 0)
					Engine.showProgress(percent);
				// Sheets already present are kept; a freshly loaded one gets sheetLoaded false,
				// which lets paintSprite use the alpha cache for it.
				if (sheetImages[imagei] == null) {
					sheetImages[imagei] = Engine.loadImage(filename, null);
					sheetLoaded[imagei] = false;
					if (sheetImages[imagei] == null)
						Engine.reportError("Failed to load objset gfx: " + filename);
				}
			}
		}
		if (progress) {
			Engine.loadingProgress = false;
			Engine.progressPainted = false;
			Engine.progressUpdated = false;
		}
	}

	/**
	 * The frame number is read little-endian from bytes 2–3 masked to 12 bits and multiplied by 5,
	 * or from bytes 4–5 masked to 14 bits and multiplied by 7 when compact. Bytes 0x03, 0x41 give
	 * 0x103 = 259, so the offset is 1295; the masked high bits carry the sign and flip flags.
	 */
	int frameOffset(int spriteIndex) {
		int offset;
		if (compactFormat) {
			offset = spriteIndex * 6;
			return ((0xffff & ((frameOffsets[offset + 4] & 0xff | ((frameOffsets[offset + 5] & 0xff) << 8))) & 0x3fff) * 7);
		}
		offset = spriteIndex << 2;
		return (0xffff & ((frameOffsets[offset + 2] & 0xff | ((frameOffsets[offset + 3] & 0xff) << 8))) & 0xfff) * 5;
	}

	/**
	 * Non-compact: byte 0 is sign-extended by bit 6 of byte 3 and then negated, so 0xF0 with that
	 * bit set gives 16. Compact: bytes 0–1 form a signed 16-bit value, which is negated.
	 */
	public int getOffsetX(int spriteIndex) {
		int res = 0;
		if (compactFormat) {
			res = spriteIndex * 6;
			return -(short) (0xffff & ((frameOffsets[res] & 0xff | ((frameOffsets[res + 1] & 0xff) << 8))));
		}
		res = spriteIndex << 2;
		int a = frameOffsets[res] & 0xff;

		// (negative numbers) two's complement signing
		if ((frameOffsets[res + 3] & 64) != 0)
			a |= 0xffffff00;
		return -a;
	}

	/**
	 * Same as getOffsetY's x counterpart, using byte 1 and bit 7 of byte 3, or bytes 2–3 when
	 * compact.
	 */
	public int getOffsetY(int spriteIndex) {
		int res = 0;
		if (compactFormat) {
			res = spriteIndex * 6;
			return -(short) (0xffff & ((frameOffsets[res + 2] & 0xff | ((frameOffsets[res + 3] & 0xff) << 8))));
		}
		res = spriteIndex << 2;
		int a = frameOffsets[res + 1] & 0xff;

		// (negative numbers) two's complement signing
		if ((frameOffsets[res + 3] & 128) != 0)
			a |= 0xffffff00;
		return -a;
	}

	/**
	 * Bits 4–5 of byte 3, or bits 6–7 of byte 5 when compact; paintSprite reads 1 as left-right, 2
	 * as up-down and 3 as both.
	 */
	public int getFlip(int spriteIndex) { // sprite flipping
		if (compactFormat)
			return (frameOffsets[spriteIndex * 6 + 5] >> 6) & 0x3;
		return (frameOffsets[(spriteIndex << 2) + 3] >> 4) & 0x3;
	}

	public int getSourceWidth(int spriteIndex) {
		int offset = frameOffset(spriteIndex);
		return (compactFormat ? (frameData[offset + 2] & 0xff | ((frameData[offset + 3] & 0x0f) << 8)) : frameData[offset + 2] & 0xff);
	}

	public int getSourceHeight(int spriteIndex) {
		int offset = frameOffset(spriteIndex);
		return (compactFormat ? (frameData[offset + 4] & 0xff | ((frameData[offset + 5] & 0x0f) << 8)) : frameData[offset + 3] & 0xff);
	}

	/**
	 * When any Engine clip edge is non-zero, the rectangle is intersected with it; clipLeft 10, x
	 * 4, w 20 gives x 10, w 14. It returns false with no clip set for a null painter or an empty
	 * intersection.
	 */
	public static boolean clipToBounds(Painter g, int x, int y, int w, int h) {
		if (g == null)
			return false;
		if (Engine.clipLeft != 0 || Engine.clipRight != 0 || Engine.clipTop != 0 || Engine.clipBottom != 0) {
			if (Engine.clipLeft > x) {
				w -= Engine.clipLeft - x;
				x = Engine.clipLeft;
			}
			if (Engine.clipTop > y) {
				h -= Engine.clipTop - y;
				y = Engine.clipTop;
			}
			if (Engine.clipRight < x + w)
				w = Engine.clipRight - x;
			if (Engine.clipBottom < y + h)
				h = Engine.clipBottom - y;
			if (w <= 0 || h <= 0)
				return false;
		}
		g.setClip(x, y, w, h);
		return true;
	}

	/**
	 * An out-of-range index, an empty frame or an unloaded sheet draws nothing, and exceptions are
	 * swallowed. -imgX restores the stored offset, since getOffsetX returns it negated.
	 */
	public void drawSprite(Painter g, int spriteIndex, int x, int y, int anchor, int transform, int alpha, int dx, int dy, boolean fix) {
		try {
			if ((spriteIndex < 0) || (spriteIndex >= spriteCount))
				return;
			int offset = frameOffset(spriteIndex);
			int srcX = compactFormat ? (frameData[offset] & 0xff | ((frameData[offset + 3] & 0xf0) << 4)) : frameData[offset] & 0xff;
			int srcY = compactFormat ? (frameData[offset + 1] & 0xff | ((frameData[offset + 5] & 0xf0) << 4)) : frameData[offset + 1] & 0xff;
			int srcWidth = compactFormat ? (frameData[offset + 2] & 0xff | ((frameData[offset + 3] & 0x0f) << 8)) : frameData[offset + 2] & 0xff;
			int srcHeight = compactFormat ? (frameData[offset + 4] & 0xff | ((frameData[offset + 5] & 0x0f) << 8)) : frameData[offset + 3] & 0xff;
			int flip = getFlip(spriteIndex);
			if (srcWidth <= 0 || srcHeight <= 0)
				return;
			int w = srcWidth;
			int h = srcHeight;
			int imgX = getOffsetX(spriteIndex);
			int imgY = getOffsetY(spriteIndex);
			int index = compactFormat ? (frameData[offset + 6] & 0xff) : frameData[offset + 4] & 0xff;
			if (sheetImages[index] == null)
				return;
			g.drawRegion(sheetImages[index], x, y, srcX, srcY, w, h, anchor, transform, alpha, -imgX + dx, -imgY + dy, flip);
		} catch (Exception e) {
		}
	}

	public void drawSpriteDirect(int spriteIndex, int x, int y, int anchor) {
		try {
			if ((spriteIndex < 0) || (spriteIndex >= spriteCount))
				return;
			int offset = frameOffset(spriteIndex);
			int srcX = compactFormat ? (frameData[offset] & 0xff | ((frameData[offset + 3] & 0xf0) << 4)) : frameData[offset] & 0xff;
			int srcY = compactFormat ? (frameData[offset + 1] & 0xff | ((frameData[offset + 5] & 0xf0) << 4)) : frameData[offset + 1] & 0xff;
			int srcWidth = compactFormat ? (frameData[offset + 2] & 0xff | ((frameData[offset + 3] & 0x0f) << 8)) : frameData[offset + 2] & 0xff;
			int srcHeight = compactFormat ? (frameData[offset + 4] & 0xff | ((frameData[offset + 5] & 0x0f) << 8)) : frameData[offset + 3] & 0xff;
			int flip = getFlip(spriteIndex);
			if (srcWidth <= 0 || srcHeight <= 0)
				return;
			int w = srcWidth;
			int h = srcHeight;
			int imgX = getOffsetX(spriteIndex);
			int imgY = getOffsetY(spriteIndex);
			int index = compactFormat ? (frameData[offset + 6] & 0xff) : frameData[offset + 4] & 0xff;
			if (sheetImages[index] == null)
				return;

			// This path applies the flip but no transform or alpha, and draws through Sequencer
			// rather than a Painter.
			Sequencer.drawRegion(sheetImages[index], srcX, srcY, w, h, x, y, anchor, flip);

		} catch (Exception e) {
		}
	}

	public void paintSprite(Painter g, int spriteIndex, int x, int y, boolean aRectangle) {
		if ((spriteIndex >= 0) && (spriteIndex < spriteCount)) {
			if (spriteIndex > spriteCount)
				Engine.reportError("Spritenumber too large.");
			int offset = frameOffset(spriteIndex);
			int srcWidth = compactFormat ? (frameData[offset + 2] & 0xff | ((frameData[offset + 3] & 0x0f) << 8)) : frameData[offset + 2] & 0xff;
			int srcHeight = compactFormat ? (frameData[offset + 4] & 0xff | ((frameData[offset + 5] & 0x0f) << 8)) : frameData[offset + 3] & 0xff;
			int flip = getFlip(spriteIndex);
			int w = srcWidth;
			int h = srcHeight;
			int imgX = getOffsetX(spriteIndex);
			int imgY = getOffsetY(spriteIndex);
			int index = compactFormat ? (frameData[offset + 6] & 0xff) : frameData[offset + 4] & 0xff;
			Image imgAll = sheetImages[index];
			if (imgAll == null)
				return;

			// The destination is the position minus the stored offset, plus scroll unless
			// useOffsets is set.
			int destX = x + imgX;
			int destY = y + imgY;

			int boundsX = destX;
			int boundsY = destY;
			if (srcWidth > 0 && srcHeight > 0) {
				if (!useOffsets) {
					destX += Engine.scrollX;
					destY += Engine.scrollY;
					boundsX += Engine.scrollX;
					boundsY += Engine.scrollY;
				}

				// This first clip rejects sprites lying wholly outside the clip area.
				if (clipToBounds(g, boundsX, boundsY, srcWidth, srcHeight) == false)
					return;
				int srcX = compactFormat ? (frameData[offset] & 0xff | ((frameData[offset + 3] & 0xf0) << 4)) : frameData[offset] & 0xff;
				int srcY = compactFormat ? (frameData[offset + 1] & 0xff | ((frameData[offset + 5] & 0xf0) << 4)) : frameData[offset + 1] & 0xff;

				Image img = imgAll;
				// With reduced alpha, a per-sprite cached image is drawn instead; it starts at
				// 0,0, so the source origin resets. The full sheet is used if the image cannot be
				// made.
				if (alphaPercent != 100 && !sheetLoaded[index]) {

					img = getImage(spriteIndex, alphaPercent);
					if (img != null) {
						srcX = srcY = 0;

					} else
						img = imgAll;
				}

				boolean emptyClip = Engine.maskLeft == 0 && Engine.maskRight == 0 && Engine.maskTop == 0 && Engine.maskBottom == 0;
				int bl = Engine.maskLeft;
				int br = Engine.maskRight;
				int bt = Engine.maskTop;
				int bb = Engine.maskBottom;

				int l = boundsX;
				int t = boundsY;
				int r = boundsX + srcWidth;
				int b = boundsY + srcHeight;

				if (Engine.maskDisabled != 0) {
					bl = bt = br = bb = 0;
				}

				int srcpx = img.getWidth();
				int srcpy = img.getHeight();
				// sx and sy place the whole image so that the source rectangle lands at destX and
				// destY; mirrored axes measure from the far edge. Flip 1 with an image 100 wide,
				// srcX 10, srcWidth 20 and destX 50 gives sx -20, so source columns 29..10 appear
				// at 50..69.
				int sx = destX - srcX, sy = destY - srcY;
				switch (flip) {
				case 0:
					sx = destX - srcX;
					sy = destY - srcY;
					break;
				case 3: // 180 mirroring
					sx = destX - srcpx + srcX + srcWidth;
					sy = destY - srcpy + srcY + srcHeight;
					break;
				case 1: // left-right mirroring
					sx = destX - srcpx + srcX + srcWidth;
					sy = destY - srcY;
					break;
				case 2: // up-down mirroring
					sx = destX - srcX;
					sy = destY - srcpy + srcY + srcHeight;
					break;
				default:
					break;
				}

				if ((emptyClip == false) && (r > bl && l < br && t < bb && b > bt)) {
					// draw only the parts of the sprite outside the mask rectangle
					if (b > bt && t < bt) {
						if (clipToBounds(g, l, t, r - l, bt - t))
							g.drawImage(img, sx, sy, flip, true);
					}
					if (t < bb && b > bb) {
						if (clipToBounds(g, l, bb, r - l, b - bb))
							g.drawImage(img, sx, sy, flip, true);
					}
					if (r > bl && l < bl) {
						if (clipToBounds(g, l, t, bl - l, b - t))
							g.drawImage(img, sx, sy, flip, true);
					}
					if (l < br && r > br) {
						if (clipToBounds(g, br, t, r - br, b - t))
							g.drawImage(img, sx, sy, flip, true);
					}
				} else {
					// With no mask, or a mask that does not overlap, the sprite is drawn once,
					// clipped to its own bounds.
					if (clipToBounds(g, boundsX, boundsY, srcWidth, srcHeight)) {
						g.drawImage(img, sx, sy, flip, true);
					}
				}
			}
		}
	}
}
