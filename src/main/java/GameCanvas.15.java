/*
 * Draws a packed ARGB image or a palette-indexed byte image with whichever effect the shared
 * static activeFlags selects, reading that effect's settings from effectParams. The 8192 bit wins
 * and runs an inline nearest-neighbour scaler: it transforms, scales by two percentages, clips to
 * the FontRenderer bounds and fills the scratch buffer in row chunks that drawRegionWithFilter
 * draws. Otherwise, unless 65536 is set, exactly one helper runs in a fixed priority order. Each
 * render call overwrites flipped, imageWidth, imageHeight, scaledWidth and scaledHeight, so read
 * them right after the call that produced the image.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements LayoutConstants, SpriteData, Updatable, TableData, ScreenFlags, Runnable, LayoutOffsets, ActionTable {

	public static int frameCounter;

	public static boolean fastMode;

	private static int[][] effectSettingsTable;

	/**
	 * Bit set that picks the effect. Both render methods only read it, testing the 8192 bit before
	 * any other.
	 */
	static int activeFlags;

	/**
	 * Per-effect settings addressed by the flag's effect number: row 13 is used by the scaler,
	 * rows 12, 9, 10, 5, 6 and 14 by the helpers.
	 */
	static int[][] effectParams;

	static boolean flipped;

	/**
	 * Width after any swap by transform bit 4. Together with imageHeight it gives the source size
	 * that was actually sampled.
	 */
	static int imageWidth;

	static int imageHeight;

	/**
	 * Size after percentage scaling but before clipping, so it can be larger than what was drawn.
	 */
	static int scaledWidth;

	static int scaledHeight;

	/**
	 * Returns null whenever it draws or exits early. The scaler returns its scratch buffer only
	 * when drawNow is false, and the helpers return whatever they produce.
	 */
	static final int[] renderImage(Graphics g, int[] pixels, int x, int y, int w, int h, int flags, boolean flip, boolean blendDefault, boolean drawNow) {
		flipped = flip;
		imageWidth = w;
		imageHeight = h;
		scaledWidth = w;
		scaledHeight = h;
		// The mask covers the 16384, 4096, 1024 and 512 effects but not 8192, which runs its own
		// transform below. Flag bit 4 swaps width and height.
		if ((activeFlags & 22016) != 0) {
			if ((flags & 4) != 0) {
				int temp = w;
				w = h;
				h = temp;
				imageWidth = w;
				imageHeight = h;
			}
			pixels = FontRenderer.transformPixels(pixels, w, h, flags, null);
		}
		// Scratch buffer passed to every helper and used as the scaler's chunk buffer when no
		// transform replaces it.
		int[] result = FontRenderer.createBuffer(pixels, w, h);
		if ((activeFlags & 8192) != 0) {
			int blendMode = effectParams[13][0];
			boolean blend = blendDefault;
			// An override of 1 forces blending off, 2 forces it on, and any other value keeps the
			// caller's blendDefault. Each effect below repeats this rule.
			if (blendMode == 1) {
				blend = false;
			} else if (blendMode == 2) {
				blend = true;
			}
			int widthPercent = getTargetOpacity();
			int heightPercent = getFadeOpacity();
			int alpha = effectParams[13][2];
			boolean draw = drawNow;
			int mode = flags;
			int width = w;
			int height = h;
			int dstX = x;
			int dstY = y;
			int[] scratch = result;
			int[] source = pixels;
			Graphics gfx = g;
			int i = 0;
			// the mirror bit is applied while sampling, any other transform beforehand
			int transform = mode & ~1;
			// With bit 4 the whole mode, mirror included, is applied up front, and mode is cleared
			// so sampling does not mirror a second time.
			if ((mode & 4) != 0) {
				transform = mode;
				mode = 0;
			}
			if (transform != 0) {
				if ((transform & 4) != 0) {
					imageWidth = height;
					imageHeight = width;
					width = imageWidth;
					height = imageHeight;
				}
				source = FontRenderer.transformPixels(source, width, height, transform, null);
				scratch = FontRenderer.createBuffer(source, width, height);
			}
			// Rounds up, for example width 10 at 33 percent: 330 / 100 = 3 with remainder 30, so
			// targetWidth is 4.
			int targetWidth = width * widthPercent / 100;
			if (width * widthPercent % 100 != 0) {
				targetWidth++;
			}
			int targetHeight = height * heightPercent / 100;
			if (height * heightPercent % 100 != 0) {
				targetHeight++;
			}
			scaledWidth = targetWidth;
			scaledHeight = targetHeight;
			if (targetWidth <= 0 || targetHeight <= 0) {
				return null;
			}
			// 8.8 fixed-point source steps per target pixel
			int stepX = (width << 8) / targetWidth;
			// Example: height 10 scaled to 4 rows gives 2560 / 4 = 640, so each target row
			// advances 2.5 source rows.
			int stepY = (height << 8) / targetHeight;
			// Destination bounds come from FontRenderer.scriptDelays and FontRenderer.charset, and
			// output never goes past them.
			int clipWidth = FontRenderer.scriptDelays;
			int clipHeight = FontRenderer.charset;
			int fullWidth = targetWidth;
			int sourceOffset = 0;
			int targetRight = targetWidth;
			int sourceTop = 0;
			// Left clip. dstX = -3 with 10 target columns leaves 7 columns, and sourceOffset = 3
			// skips the hidden ones when sampling.
			if (dstX < 0) {
				targetWidth += dstX;
				if (targetWidth <= 0) {
					return null;
				}
				sourceOffset = -dstX;
				dstX = 0;
			}
			if (dstY < 0) {
				targetHeight += dstY;
				if (targetHeight <= 0) {
					return null;
				}
				sourceTop = -dstY;
				dstY = 0;
			}
			// Right clip. targetRight stays the exclusive end column counted in unclipped target
			// coordinates.
			if (dstX + targetWidth > clipWidth) {
				targetWidth = clipWidth - dstX;
				if (targetWidth <= 0) {
					return null;
				}
				targetRight = sourceOffset + targetWidth;
			}
			if (dstY + targetHeight > clipHeight) {
				targetHeight = clipHeight - dstY;
				if (targetHeight <= 0) {
					return null;
				}
			}
			// rows that fit into the scratch buffer at once
			int chunkRows = scratch.length / targetWidth;
			// Returns null when not even one clipped row fits in the scratch buffer.
			if (chunkRows <= 0) {
				return null;
			}
			int rowsRemaining = chunkRows;
			int drawY = dstY;
			// A negative alpha copies pixels unchanged. The buffer is filled backwards, from the
			// last row and the rightmost column, and each chunk is drawn passing the caller's
			// flip.
			if (alpha < 0) {
				int blockSize = chunkRows * targetWidth;
				int startX;
				int stepXSigned;
				// Columns are written right to left, so an unmirrored image starts sampling at its
				// last visible column and steps back. A mirrored image starts at the mirrored
				// first column and steps forward.
				if ((mode & 1) != 0) {
					startX = (fullWidth - targetRight) * stepX;
					stepXSigned = stepX;
				} else {
					startX = (targetRight - 1) * stepX;
					stepXSigned = -stepX;
				}
				// The first chunk drawn is the remainder at the bottom. With targetHeight 10 and
				// chunkRows 4 it is 2 rows at dstY + 8, followed by 4 rows at dstY + 4 and 4 rows
				// at dstY.
				int blockRow = targetHeight - targetHeight / chunkRows * chunkRows;
				if (blockRow == 0) {
					blockRow = chunkRows;
				}
				int blockRows = blockRow;
				int offset = blockRow * targetWidth;
				int rowFromTop = dstY + targetHeight - blockRow;
				int y2 = targetHeight;
				// Starts one row past the bottom because the loop decrements before sampling.
				int srcIndex = (targetHeight + sourceTop) * stepY;
				while (--y2 >= 0) {
					srcIndex -= stepY;
					// Converts the row to an 8.8 index so the integer column steps can be added
					// directly, then shifted back by 8 when reading.
					int idx = ((srcIndex >> 8) * width << 8) + startX;
					for (int x2 = targetRight; --x2 >= sourceOffset; idx += stepXSigned) {
						scratch[--offset] = source[idx >> 8];
					}
					if (--blockRow == 0) {
						if (draw) {
							drawRegionWithFilter(gfx, scratch, 0, targetWidth, dstX, rowFromTop, targetWidth, blockRows, flip);
						}
						blockRows = chunkRows;
						rowFromTop -= chunkRows;
						blockRow = chunkRows;
						// Full chunks after the first one restart at the end of a chunkRows-high
						// block.
						offset = blockSize;
					}
				}
			} else {
				// A non-negative alpha fills top to bottom and left to right. Only its low 8 bits
				// reach the output alpha.
				int startPixel;
				int startXSigned;
				if ((mode & 1) != 0) {
					startPixel = (fullWidth - sourceOffset - 1) * stepX;
					startXSigned = -stepX;
				} else {
					startPixel = sourceOffset * stepX;
					startXSigned = stepX;
				}
				// Without blending or flip, every sampled pixel takes the constant alpha and keeps
				// its RGB.
				if (!blend && !flip) {
					int alphaBits = (alpha & 0xff) << 24;
					int srcY = sourceTop * stepY;
					for (int row = 0; row < targetHeight; row++, srcY += stepY) {
						int rowOffset = (srcY >> 8) * width;
						int srcX = startPixel;
						for (int col = 0; col < targetWidth; col++, srcX += startXSigned) {
							scratch[i++] = alphaBits | source[rowOffset + (srcX >> 8)] & 0xffffff;
						}
						if (--rowsRemaining == 0) {
							if (draw) {
								drawRegionWithFilter(gfx, scratch, 0, targetWidth, dstX, drawY, targetWidth, chunkRows, true);
							}
							drawY += chunkRows;
							rowsRemaining = chunkRows;
							i = 0;
						}
					}
				} else if (!blend && flip) {
					int alphaBits = (alpha & 0xff) << 24;
					int srcY = sourceTop * stepY;
					for (int row = 0; row < targetHeight; row++, srcY += stepY) {
						int rowOffset = (srcY >> 8) * width;
						int srcX = startPixel;
						for (int col = 0; col < targetWidth; col++, srcX += startXSigned) {
							int rgb = source[rowOffset + (srcX >> 8)] & 0xffffff;
							if (rgb != 16711935 && rgb != 0) {
								scratch[i++] = alphaBits | rgb;
							} else {
								scratch[i++] = 0;
							}
						}
						if (--rowsRemaining == 0) {
							if (draw) {
								drawRegionWithFilter(gfx, scratch, 0, targetWidth, dstX, drawY, targetWidth, chunkRows, true);
							}
							drawY += chunkRows;
							rowsRemaining = chunkRows;
							i = 0;
						}
					}
				} else {
					int srcY = sourceTop * stepY;
					for (int row = 0; row < targetHeight; row++, srcY += stepY) {
						int rowOffset = (srcY >> 8) * width;
						int srcX = startPixel;
						for (int col = 0; col < targetWidth; col++, srcX += startXSigned) {
							int srcPos = rowOffset + (srcX >> 8);
							int srcAlpha = source[srcPos] >>> 24;
							// With blending, the source alpha is scaled by alpha / 256. Source
							// alpha 255 with alpha 128 gives 127.
							int alphaBits = ((srcAlpha * alpha >> 8) & 0xff) << 24;
							scratch[i++] = alphaBits | source[srcPos] & 0xffffff;
						}
						// Draws a full chunk and rewinds i, so the buffer is reused for the next
						// rows.
						if (--rowsRemaining == 0) {
							if (draw) {
								drawRegionWithFilter(gfx, scratch, 0, targetWidth, dstX, drawY, targetWidth, chunkRows, true);
							}
							drawY += chunkRows;
							rowsRemaining = chunkRows;
							i = 0;
						}
					}
				}
				// Draws the last partial chunk. rowsRemaining equals chunkRows only when the rows
				// divided evenly and everything is already drawn.
				if (draw && rowsRemaining != chunkRows) {
					drawRegionWithFilter(gfx, scratch, 0, targetWidth, dstX, drawY, targetWidth, chunkRows - rowsRemaining, true);
				}
			}
			// When drawNow is false nothing is drawn, and the buffer holds the most recently
			// filled chunk, which is the whole image when a single chunk fits.
			return draw ? null : scratch;
		}
		// With 65536 set no helper runs. Otherwise the first matching bit, tested in this order,
		// chooses the only helper called.
		if ((activeFlags & 65536) == 0) {
			if ((activeFlags & 4096) != 0) {
				int optionIndex = effectParams[12][0];
				boolean opacityBlend = blendDefault;
				if (optionIndex == 1) {
					opacityBlend = false;
				} else if (optionIndex == 2) {
					opacityBlend = true;
				}
				return applyOpacity(pixels, result, w * h, effectParams[12][1], flip, opacityBlend);
			}
			if ((activeFlags & 512) != 0) {
				int toneMode = effectParams[9][0];
				boolean toneBlend = blendDefault;
				if (toneMode == 1) {
					toneBlend = false;
				} else if (toneMode == 2) {
					toneBlend = true;
				}
				// The tone helper receives effectParams[9][2] before effectParams[9][1].
				return tintOrGrayscale(pixels, result, w * h, effectParams[9][2], effectParams[9][1], flip, toneBlend);
			}
			if ((activeFlags & 1024) != 0) {
				int vignetteMode = effectParams[10][0];
				boolean vignetteBlend = blendDefault;
				if (vignetteMode == 1) {
					vignetteBlend = false;
				} else if (vignetteMode == 2) {
					vignetteBlend = true;
				}
				return applyVignette(g, pixels, result, x, y, w, h, vignetteBlend);
			}
			if ((activeFlags & 32) != 0) {
				// Passes the 128 and 256 style bits through (mask 480) together with this effect's
				// single parameter.
				return drawTransformedImage(g, pixels, result, x, y, w, h, flags, activeFlags & 480, effectParams[5][0], 0, true);
			}
			if ((activeFlags & 64) != 0) {
				return drawTransformedImage(g, pixels, result, x, y, w, h, flags, activeFlags & 480, effectParams[6][0], 0, true);
			}
			// Filling transparent pixels happens only when neither the 128 nor the 256 bit is set.
			if ((activeFlags & 128) == 0 && (activeFlags & 256) == 0) {
				if ((activeFlags & 16384) != 0) {
					return fillTransparentPixels(pixels, result, w * h, effectParams[14][0]);
				}
			}
		}
		return null;
	}

	/**
	 * Same pipeline as renderImage with palette lookups on index bytes, each masked to 0..255.
	 * drawNow is ignored, so the scaler always draws and this method returns null from it.
	 */
	static final int[] renderIndexedImage(Graphics g, byte[] indices, int[] palette, int x, int y, int w, int h, int flags, boolean flip, boolean blendDefault, boolean drawNow) {
		flipped = flip;
		imageWidth = w;
		imageHeight = h;
		scaledWidth = w;
		scaledHeight = h;
		if ((activeFlags & 22016) != 0) {
			if ((flags & 4) != 0) {
				int temp = w;
				w = h;
				h = temp;
				imageWidth = w;
				imageHeight = h;
			}
			// Transforms the index bytes rather than colours, so the palette is applied only when
			// sampling.
			indices = FontRenderer.transformBytes(indices, w, h, flags, null);
		}
		// No ARGB source exists here, so createBuffer receives null.
		int[] result = FontRenderer.createBuffer(null, w, h);
		if ((activeFlags & 8192) != 0) {
			int blendMode = effectParams[13][0];
			boolean blend = blendDefault;
			if (blendMode == 1) {
				blend = false;
			} else if (blendMode == 2) {
				blend = true;
			}
			int widthPercent = getTargetOpacity();
			int heightPercent = getFadeOpacity();
			int alpha = effectParams[13][2];
			boolean draw = true;
			int mode = flags;
			int width = w;
			int height = h;
			int dstX = x;
			int dstY = y;
			int[] scratch = result;
			byte[] source = indices;
			Graphics gfx = g;
			int i = 0;
			// the mirror bit is applied while sampling, any other transform beforehand
			int transform = mode & ~1;
			if ((mode & 4) != 0) {
				transform = mode;
				mode = 0;
			}
			if (transform != 0) {
				if ((transform & 4) != 0) {
					imageWidth = height;
					imageHeight = width;
					width = imageWidth;
					height = imageHeight;
				}
				source = FontRenderer.transformBytes(source, width, height, transform, null);
				scratch = FontRenderer.createBuffer(null, width, height);
			}
			int targetWidth = width * widthPercent / 100;
			if (width * widthPercent % 100 != 0) {
				targetWidth++;
			}
			int targetHeight = height * heightPercent / 100;
			if (height * heightPercent % 100 != 0) {
				targetHeight++;
			}
			scaledWidth = targetWidth;
			scaledHeight = targetHeight;
			if (targetWidth <= 0 || targetHeight <= 0) {
				return null;
			}
			// 8.8 fixed-point source steps per target pixel
			int stepX = (width << 8) / targetWidth;
			int stepY = (height << 8) / targetHeight;
			int clipWidth = FontRenderer.scriptDelays;
			int clipHeight = FontRenderer.charset;
			int fullWidth = targetWidth;
			int sourceOffset = 0;
			int targetRight = targetWidth;
			int sourceTop = 0;
			if (dstX < 0) {
				targetWidth += dstX;
				if (targetWidth <= 0) {
					return null;
				}
				sourceOffset = -dstX;
				dstX = 0;
			}
			if (dstY < 0) {
				targetHeight += dstY;
				if (targetHeight <= 0) {
					return null;
				}
				sourceTop = -dstY;
				dstY = 0;
			}
			if (dstX + targetWidth > clipWidth) {
				targetWidth = clipWidth - dstX;
				if (targetWidth <= 0) {
					return null;
				}
				targetRight = sourceOffset + targetWidth;
			}
			if (dstY + targetHeight > clipHeight) {
				targetHeight = clipHeight - dstY;
				if (targetHeight <= 0) {
					return null;
				}
			}
			// rows that fit into the scratch buffer at once
			int chunkRows = scratch.length / targetWidth;
			if (chunkRows <= 0) {
				return null;
			}
			int rowsRemaining = chunkRows;
			int drawY = dstY;
			if (alpha < 0) {
				int blockSize = chunkRows * targetWidth;
				int startX;
				int stepXSigned;
				if ((mode & 1) != 0) {
					startX = (fullWidth - targetRight) * stepX;
					stepXSigned = stepX;
				} else {
					startX = (targetRight - 1) * stepX;
					stepXSigned = -stepX;
				}
				int blockRow = targetHeight - targetHeight / chunkRows * chunkRows;
				if (blockRow == 0) {
					blockRow = chunkRows;
				}
				int blockRows = blockRow;
				int offset = blockRow * targetWidth;
				int rowFromTop = dstY + targetHeight - blockRow;
				int y2 = targetHeight;
				int srcIndex = (targetHeight + sourceTop) * stepY;
				while (--y2 >= 0) {
					srcIndex -= stepY;
					int idx = ((srcIndex >> 8) * width << 8) + startX;
					for (int x2 = targetRight; --x2 >= sourceOffset; idx += stepXSigned) {
						// The masked index selects the palette entry, so the palette needs an
						// entry for every index the image uses.
						scratch[--offset] = palette[source[idx >> 8] & 0xff];
					}
					if (--blockRow == 0) {
						if (draw) {
							drawRegionWithFilter(gfx, scratch, 0, targetWidth, dstX, rowFromTop, targetWidth, blockRows, flip);
						}
						blockRows = chunkRows;
						rowFromTop -= chunkRows;
						blockRow = chunkRows;
						offset = blockSize;
					}
				}
			} else {
				int startPixel;
				int startXSigned;
				if ((mode & 1) != 0) {
					startPixel = (fullWidth - sourceOffset - 1) * stepX;
					startXSigned = -stepX;
				} else {
					startPixel = sourceOffset * stepX;
					startXSigned = stepX;
				}
				if (!blend && !flip) {
					int alphaBits = (alpha & 0xff) << 24;
					int srcY = sourceTop * stepY;
					for (int row = 0; row < targetHeight; row++, srcY += stepY) {
						int rowOffset = (srcY >> 8) * width;
						int srcX = startPixel;
						for (int col = 0; col < targetWidth; col++, srcX += startXSigned) {
							scratch[i++] = alphaBits | palette[source[rowOffset + (srcX >> 8)] & 0xff] & 0xffffff;
						}
						if (--rowsRemaining == 0) {
							if (draw) {
								drawRegionWithFilter(gfx, scratch, 0, targetWidth, dstX, drawY, targetWidth, chunkRows, true);
							}
							drawY += chunkRows;
							rowsRemaining = chunkRows;
							i = 0;
						}
					}
				} else if (!blend && flip) {
					int alphaBits = (alpha & 0xff) << 24;
					int srcY = sourceTop * stepY;
					for (int row = 0; row < targetHeight; row++, srcY += stepY) {
						int rowOffset = (srcY >> 8) * width;
						int srcX = startPixel;
						for (int col = 0; col < targetWidth; col++, srcX += startXSigned) {
							int rgb = palette[source[rowOffset + (srcX >> 8)] & 0xff] & 0xffffff;
							if (rgb != 16711935 && rgb != 0) {
								scratch[i++] = alphaBits | rgb;
							} else {
								scratch[i++] = 0;
							}
						}
						if (--rowsRemaining == 0) {
							if (draw) {
								drawRegionWithFilter(gfx, scratch, 0, targetWidth, dstX, drawY, targetWidth, chunkRows, true);
							}
							drawY += chunkRows;
							rowsRemaining = chunkRows;
							i = 0;
						}
					}
				} else {
					int srcY = sourceTop * stepY;
					for (int row = 0; row < targetHeight; row++, srcY += stepY) {
						int rowOffset = (srcY >> 8) * width;
						int srcX = startPixel;
						for (int col = 0; col < targetWidth; col++, srcX += startXSigned) {
							int srcPos = rowOffset + (srcX >> 8);
							int srcAlpha = palette[source[srcPos] & 0xff] >>> 24;
							int alphaBits = ((srcAlpha * alpha >> 8) & 0xff) << 24;
							scratch[i++] = alphaBits | palette[source[srcPos] & 0xff] & 0xffffff;
						}
						if (--rowsRemaining == 0) {
							if (draw) {
								drawRegionWithFilter(gfx, scratch, 0, targetWidth, dstX, drawY, targetWidth, chunkRows, true);
							}
							drawY += chunkRows;
							rowsRemaining = chunkRows;
							i = 0;
						}
					}
				}
				if (draw && rowsRemaining != chunkRows) {
					drawRegionWithFilter(gfx, scratch, 0, targetWidth, dstX, drawY, targetWidth, chunkRows - rowsRemaining, true);
				}
			}
			return draw ? null : scratch;
		}
		if ((activeFlags & 65536) == 0) {
			if ((activeFlags & 4096) != 0) {
				int optionIndex = effectParams[12][0];
				boolean opacityBlend = blendDefault;
				if (optionIndex == 1) {
					opacityBlend = false;
				} else if (optionIndex == 2) {
					opacityBlend = true;
				}
				// The helpers expect ARGB, so indices are expanded into a copy of the scratch
				// buffer first, while result is still passed as their buffer.
				return applyOpacity(applyPalette(indices, palette, result), result, w * h, effectParams[12][1], flip, opacityBlend);
			}
			if ((activeFlags & 512) != 0) {
				int toneMode = effectParams[9][0];
				boolean toneBlend = blendDefault;
				if (toneMode == 1) {
					toneBlend = false;
				} else if (toneMode == 2) {
					toneBlend = true;
				}
				return tintOrGrayscale(applyPalette(indices, palette, result), result, w * h, effectParams[9][2], effectParams[9][1], flip, toneBlend);
			}
			if ((activeFlags & 1024) != 0) {
				int vignetteMode = effectParams[10][0];
				boolean vignetteBlend = blendDefault;
				if (vignetteMode == 1) {
					vignetteBlend = false;
				} else if (vignetteMode == 2) {
					vignetteBlend = true;
				}
				return applyVignette(g, applyPalette(indices, palette, result), result, x, y, w, h, vignetteBlend);
			}
			if ((activeFlags & 32) != 0) {
				// drawPackedImage receives the raw indices and the palette and does its own
				// lookup.
				return drawPackedImage(g, indices, palette, result, x, y, w, h, flags, activeFlags & 480, effectParams[5][0], 0, true);
			}
			if ((activeFlags & 64) != 0) {
				return drawPackedImage(g, indices, palette, result, x, y, w, h, flags, activeFlags & 480, effectParams[6][0], 0, true);
			}
			if ((activeFlags & 128) == 0 && (activeFlags & 256) == 0) {
				if ((activeFlags & 16384) != 0) {
					return fillTransparentPixels(applyPalette(indices, palette, result), result, w * h, effectParams[14][0]);
				}
			}
		}
		return null;
	}

	/**
	 * Copies scratch through FontRenderer.copyBuffer and writes one palette colour per index, from
	 * the end back to the start. The copy must hold at least indices.length entries, and entries
	 * past that keep the copied values.
	 */
	private static final int[] applyPalette(byte[] indices, int[] palette, int[] scratch) {
		int[] out = FontRenderer.copyBuffer(scratch);
		int i = indices.length;
		while (--i >= 0) {
			out[i] = palette[indices[i] & 0xff];
		}
		return out;
	}

}
