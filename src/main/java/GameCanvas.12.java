/*
 * Runs a MIDP game canvas. A thread started by startLoop keeps repainting and paces frames, and
 * each paint takes a snapshot of key state, measures elapsed time and draws either to the screen
 * Graphics or to an offscreen buffer. Key events are mapped through two keyCode tables into action
 * bits, which the static query methods read for the current frame. The class also holds
 * fixed-point trigonometry on a 1024-unit circle, a segment intersection test, and a reader for
 * chunked resource files whose first chunk indexes its entries by offset. The drawing helpers
 * write to a software pixel buffer whenever FontRenderer.pixelBuffer is set, and to Graphics
 * otherwise.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas  implements LayoutConstants, SpriteData, Updatable, TableData,  ScreenFlags, Runnable, LayoutOffsets, ActionTable
{
	public static int frameCounter;
	public static int tickCount = 0;
	private static byte[] tileData;

	private static int[] cfgSlotsB;
	private static String statusText;

	public static boolean loadedFlag = false;
	private static short[][][] frameData;

	private static FontRenderer[] images2;
	private static byte flags;;
	public static boolean debugMode;

	private static String[] dialogLines;
	private static int[] dialogLineIndex;

	public static Config engine;
	private static byte[][][] mapData;

	private static GameObject[] models;
	private static int[] colorBuffer;

	private static Image[] images;
	public static FontRenderer[] fonts;

	private static String titleText;
	private static char[][] charTable;

	private static GameObject activeScene;
	private static boolean initialized;

	private static boolean menuClosed = false;
	public static String loadingText;

	public static Graphics screenGraphics = null;
	private static Graphics activeGraphics = null;
	private static Graphics paintGraphics = null;

    /**
     * While paused is set, the run loop stops repainting and paint returns at once. A negative
     * exitCode ends the run loop, and startLoop only proceeds when exitCode is negative.
     */
    static boolean paused;
    static int exitCode;

	/**
	 * Starts the frame thread only when no loop is running (exitCode negative). It resets the
	 * stored screen size, reseeds the shared Random from the clock, then sets exitCode to 0 so the
	 * new thread's loop keeps going.
	 */
	protected final void startLoop()
	{
		if ( this.exitCode >= 0 )
			return;
		screenWidth2 = 240;
		screenHeight2 = 320;

		long currentTimeMillis = System.currentTimeMillis();

		// The Random is created once and reseeded on later starts, so randomInRange always has a
		// generator after the first start.
		if (this.random == null)
        {
            this.random = new Random(currentTimeMillis);
        }

        else
        {
            this.random.setSeed(currentTimeMillis);
        }

		this.exitCode = 0;
		// The new thread executes run() on this canvas; startLoop returns without waiting for it.
		new Thread( this ).start();
		return;
	}

	/**
	 * Marks the canvas paused and calls Config.pause() only on the first call; repeated calls do
	 * nothing until resume clears the flag.
	 */
	protected static void initEngine()
	{
		if ( paused) return;
		paused = true;
		
		Config.pause();
	}

	protected final void resume()
	{
		if ( paused )
		{
			long currentTimeMillis;
			currentTimeMillis = System.currentTimeMillis();

			// All three timestamps are reset to now so that the first frameDelta after resuming
			// counts none of the paused time.
			lastPaintTime = lastFrameTime = (lastTickTime = currentTimeMillis);
			paused = false;
			enterFullScreen();
			repaintRequested = true;

			// A repaint is requested only when no paint is in progress; active is true while paint
			// is running.
			if ( !active ) 
				repaint();

			// Keys held before the pause would otherwise stay set, because their release events
			// may never arrive.
			clearInputState();
		}
	}

	public final void sizeChanged(int width, int height)
	{
		screenWidth2 = width;
		screenHeight2 = height;

        return;
    }

	private void enterFullScreen() 
	{
		setFullScreenMode( true );
		// The canvas is made current only when the display shows something else, which avoids a
		// needless switch on every resume.
		if ( display != null && display.getCurrent() != this )
		{
			display.setCurrent( this );
		}
		return;
	}

	public final void run() 
	{
		try
		{
			enterFullScreen();
			active = false;
			// Each pass repaints and then waits. If paint throws, it sets exitCode to -1, so the
			// loop ends on its next check.
			while ( exitCode >= 0 ) 
			{
				if ( !paused ) 
				{
					repaint();
					serviceRepaints();
					repaintRequested = false;
					long currentTimeMillis = System.currentTimeMillis();
					// Taking the minimum keeps lastFrameTime from lying ahead of the clock, so the
					// elapsed time used below never goes negative.
					lastFrameTime = Math.min(lastFrameTime, currentTimeMillis);
					if ( fixedSleep >= 0 )
					{
						if ( fixedSleep == 0 )
						{
							Thread.yield();
						}
						else
						{
							Thread.sleep( fixedSleep );
						}
					}
					else
					{
						// In adaptive mode the thread sleeps for whatever is left of frameDelay.
						// For example, if a frame took 20 ms against the 66 ms default, it sleeps
						// 46 ms, and never less than 1 ms even when the frame ran long.
						Thread.sleep( Math.max(1L, frameDelay - (currentTimeMillis - lastFrameTime)) );
					}
					lastFrameTime = System.currentTimeMillis();
				}
				else
				{
					// While paused, the loop polls every millisecond so it can notice resume
					// quickly.
					lastFrameTime = Math.min(lastFrameTime, System.currentTimeMillis());
					Thread.sleep( 1L );
				}
			}
		}
		catch ( Exception e2 )
		{
            this.exitCode = -1;
		}
		// On exit the string table is dropped and a collection is requested before the MIDlet is
		// told it is destroyed.
		stringTable = null;
		System.gc();
		midlet.notifyDestroyed();
		return;
	}

	private static long lastTickTime;
    private static long lastPaintTime;
	private static int accumulatedTime;
   
    /**
     * Target frame period in milliseconds, used only while fixedSleep is negative.
     */
    private static int frameDelay = 66;
    private static int frameIndex;
	
    static int frameDelta;
    private static int pauseTimer;
        
	static GameCanvas instance;
	private static boolean active;

    static int screenWidth2 = 240;
    static int screenHeight2 = 320;
	static int heldKeys;

    private static int pressedKeys;
    private static int releasedKeys;
    private static int heldMask;
    private static int pressedMask;
    private static int releasedMask;

 	/**
 	 * Unlike its neighbours this field belongs to the instance; only run() uses it for pacing.
 	 */
 	private long lastFrameTime;

    private static Hashtable imageCache;
    private static Hashtable keyDefaults;
    /**
     * Number of action bits the getHighest methods scan, from bit 24 down to bit 0.
     */
    private static int keyBits = 25;

    private static Random random;
    static int hitX;

    static int hitY;

	/**
	 * Chooses the pacing mode: -1 sleeps adaptively toward frameDelay, 0 only yields, and a
	 * positive value sleeps that many milliseconds.
	 */
	private static int fixedSleep = -1;
	private static boolean repaintRequested;

	private static Display display;
	private static  MIDlet midlet;

	private static boolean hasOverlay;
	static int[][] effectParams;
	private static Image backImage;
	private static Graphics bufferGraphics;
	private static int dirtyMask;
	private static int overlayDy;

	public final void paint(Graphics g)
	{
		paintGraphics = g;
		// The active flag stops a nested or overlapping paint from running the frame twice.
		// paintGraphics is still recorded before that check.
		if (paused || active)
		{
			return;
		}

		this.active = true;
		// Key masks are copied into the per-frame fields, and the pressed and released masks are
		// then cleared, so each press or release is seen in exactly one frame. Held keys carry
		// over.
		pressedKeys = this.pressedMask;
        releasedKeys = this.releasedMask;
        heldKeys = this.heldMask;

		this.pressedMask = 0;
        this.releasedMask = 0;
		long lastTickTime1 = lastTickTime;    
		
		// pauseTimer counts down by the previous frame's delta, because frameDelta is recomputed
		// only below. While it is positive all input is discarded, and Integer.MAX_VALUE keeps it
		// from ever counting down.
		if (pauseTimer > 0)
        {
            if (pauseTimer != Integer.MAX_VALUE)
            {
            	pauseTimer -= frameDelta;
            }

            clearInputState();
        }

        lastTickTime = System.currentTimeMillis();
        // The delta is clamped to 0..1000 ms, so a clock step backward or a long stall becomes at
        // most one second of game time.
        frameDelta = (int)(lastTickTime - lastPaintTime);

        if (frameDelta < 0)
        {
            frameDelta = 0;
        }

        if (frameDelta > 1000)
        {
            frameDelta = 1000;
        }

        lastPaintTime = lastTickTime;
		accumulatedTime += frameDelta;
        int frameIndex1 = frameIndex;
        int accumulatedTime1 = accumulatedTime;
        frameIndex++;

		try
		{	
			// When overlayDy or dirtyMask is non-zero the frame is drawn into bufferGraphics
			// instead of straight to the screen.
			if ( overlayDy != 0 || dirtyMask != 0 )
			{
				screenGraphics = activeGraphics = bufferGraphics;
			}
			else
			{
				activeGraphics = g;
				screenGraphics = g;
			}
    
			updateFrame2();
			// effectParams[1][4] is read and then cleared each frame. If it was zero and the
			// buffer was in use, backImage is passed to drawTiledImage with the real screen
			// Graphics, and overlayDy is reset either way.
			if ( hasOverlay )
			{
				int flags = 0;
				if ( (effectParams[1][4]) != 0 )
				{
					flags = 1;
				}
				effectParams[1][4] = 0;
				if ( overlayDy != 0 || dirtyMask != 0 )
				{
					if ( flags == 0 )
					{
						activeGraphics = g;
						screenGraphics = g;
						drawTiledImage( g, backImage, 0, 0, Graphics.TOP | Graphics.LEFT, true );
					}
					overlayDy = 0;
				}
			}
		}
		catch (Exception e)
		{
            this.exitCode = -1;
		}
		this.active = false;
		paintGraphics = null;
		return;
	}

    protected final void keyPressed(int keyCode)
    {
        // Unmapped keys get action 0, so they set bit 0. The press also stays in heldMask until
        // the matching release clears it.
        int keyAction = 1 << getKeyAction(keyCode);
        this.pressedMask |= keyAction;
        this.heldMask |= keyAction;
    }

    protected final void keyReleased(int keyCode)
    {
        int keyAction = 1 << getKeyAction(keyCode);
        this.releasedMask |= keyAction;
        this.heldMask &= ~keyAction;
    }

    /**
     * Entries in imageCache override keyDefaults for the same keyCode. Any existing entry is
     * removed before the new action is stored.
     */
    private static void setKeyMapping(boolean unused, int keyCode, int keyAction)
    {
        Object hash = new Integer(keyCode);

        if (imageCache.get(hash) != null)
        {
        	imageCache.remove(hash);
        }

        imageCache.put(hash, new Integer(keyAction));
    }

    /**
     * Looks up imageCache first, then keyDefaults, and returns 0 when neither holds the code or
     * imageCache has not been created. Only the low byte of the stored Integer is returned.
     */
    private static byte getKeyAction(int keyCode)
    {
        Object hash = new Integer(keyCode);

        if (imageCache == null)
        {
            return 0;
        }

        Object result;

        if ((result = imageCache.get(hash)) != null)
        {
            return ((Integer)result).byteValue();
        }

        if ((result = keyDefaults.get(hash)) != null)
        {
            return ((Integer)result).byteValue();
        }

        return 0;
    }

    /**
     * Clears both the per-frame copies and the event-accumulated masks, so nothing pressed before
     * the call appears in this frame or the next.
     */
    public static void clearInputState()
    {
        pressedKeys = 0;
        releasedKeys = 0;
        heldKeys = 0;
        GameCanvas.heldMask = 0;
        GameCanvas.pressedMask = 0;
        releasedMask = 0;
    }

    public static int getHighestHeldKey()
    {

        // Returns the highest set action bit. For example, heldKeys of binary 1010 gives 3, and an
        // empty mask gives -1.
        for (int actionIndex = keyBits; --actionIndex >= 0;)
        {
            if ((heldKeys & 1 << actionIndex) != 0)
            {
                return actionIndex;
            }
        }

        return -1;
    }

    public static boolean isKeyHeld(int keyIndex)
    {
        if ((heldKeys & 1 << keyIndex) != 0)
        {
            return true;
        }

        return false;
    }

    public static int getHighestPressedKey()
    {
        // The zero check returns early, skipping the 25-bit scan on the common frame with no
        // presses.
        if (pressedKeys == 0)
        {
            return -1;
        }

        for (int actionIndex = keyBits; --actionIndex >= 0;)
        {
            if ((pressedKeys & 1 << actionIndex) != 0)
            {
                return actionIndex;
            }
        }

        return -1;
    }

    public static int getHighestReleasedKey()
    {
        if (releasedKeys == 0)
        {
            return -1;
        }

        for (int actionIndex = keyBits; --actionIndex >= 0;)
        {
            if ((releasedKeys & 1 << actionIndex) != 0)
            {
                return actionIndex;
            }
        }

        return -1;
    }

    public static boolean isKeyPressed(int keyIndex)
    {
        if ((pressedKeys & 1 << keyIndex) != 0)
        {
            return true;
        }

        return false;
    }

    public static boolean isKeyReleased(int keyIndex)
    {
        if ((releasedKeys & 1 << keyIndex) != 0)
        {
            return true;
        }

        return false;
    }

     static void onPause()
    {
        return;
    }

	static void onResume() 
	{
		return;
	}

    /**
     * Returns a value in [min, max) when max > min. For example, min 3, max 7 and a raw value of
     * 10 gives 3 + 10 % 4 = 5. When min equals max, max is returned without consuming a random
     * number.
     */
    static int randomInRange(int min, int max)
    {
        if (max != min)
        {
            int index;

            if ((index = random.nextInt()) < 0)
            {
                index = -index;
            }

            return min + index % (max - min);
        }

        return max;
    }

	private static int[] loadedData;
    private static int[] arcTable;
    /**
     * The circle is split into 1024 units, so 256 is a right angle and all angle arithmetic is
     * done with integers.
     */
    static final int quarterAngle = 256;
    static final int halfAngle = 512;
    static final int threeQuarterAngle = 768;
    static final int fullAngle = 1024;

    /**
     * Takes the sine from a 257-entry quarter-wave table (loadedData) by folding the angle into
     * the first quadrant. The sign of the angle is dropped first, so -300 is looked up as 300,
     * which gives -loadedData[212]. Angles wrap with a mask, so 1100 becomes 76.
     */
    static int sinFixed(int angle)
    {
        if (angle < 0)
        {
            angle = -angle;
        }

        angle &= fullAngle - 1;

        if (angle <= quarterAngle)
        {
            return loadedData[angle];
        }

        if (angle < halfAngle)
        {
            return -loadedData[halfAngle - angle];
        }

        if (angle <= threeQuarterAngle)
        {
            return -loadedData[angle - halfAngle];
        }

        return loadedData[fullAngle - angle];
    }

    /**
     * Returns sinFixed(quarterAngle - angle) * 256 / sinFixed(angle). Where the sine is zero it
     * returns Integer.MAX_VALUE to avoid dividing by zero.
     */
    static int tanFixed(int angle)
    {
        int angleSine;

        if ((angleSine = sinFixed(angle)) == 0)
        {
            return Integer.MAX_VALUE;
        }

        int complementSine;
        return ((complementSine = sinFixed(quarterAngle - angle)) << 8) / angleSine;
    }

    /**
     * Halves the range [start, end] by comparing tangentValue with tanFixed at the midpoint until
     * the bounds are adjacent. It then returns end if tangentValue reaches tanFixed(end), and
     * start otherwise.
     */
    private static int binarySearchAngle(int start, int end, int tangentValue)
    {
        int middle = 0;

        while (start + 1 < end)
        {
            middle = start + end >> 1;

            if (tangentValue > tanFixed(middle))
            {
                start = middle;
            }

            else
            {
                end = middle;
            }
        }

        if (tangentValue >= tanFixed(end))
        {
            return end;
        }

        return start;
    }

    static int atan2Fixed(int dy, int dx)
    {
        // Lazily built table: arcTable[v] is the angle whose tangent is v / 256.
        if (arcTable == null)
        {
            arcTable = new int[257];

            for (int value = 0; value < 257; value++)
            {
                int temp = 256;
                final int temp2 = temp;
                final int temp3 = 256;
                // The condition 256 > 0 is constant, so only the first branch ever runs. Entry 0
                // is 0, and every other entry is a binary search over 0..quarterAngle for the
                // value v, since (v << 8) / 256 equals v.
                arcTable[value] = (256 > 0) ?
                                  ((value > 0) ? binarySearchAngle(0, quarterAngle, (value << 8) / 256)
                                   : ((value == 0) ? 0 : binarySearchAngle(threeQuarterAngle, fullAngle, (value << 8) / 256)))
                                  : (temp2 == 0 ? ((value > 0) ? quarterAngle : ((value == 0) ? 0 : threeQuarterAngle)) :
                                     ((value > 0) ? binarySearchAngle(quarterAngle, halfAngle, (value << 8) / temp3)
                                      : ((value == 0) ? halfAngle : binarySearchAngle(halfAngle, threeQuarterAngle, (value << 8) / temp3))));
            }
        }

        // With dy zero the result is quarterAngle for positive dx, threeQuarterAngle for negative
        // dx, and 0 when both are zero.
        if (dy == 0)
        {
          if( dx > 0 )
            return quarterAngle;
          
          else
          {
            if( dx == 0 )
        	return 0;
            
            else
           	return threeQuarterAngle;
           }
        }

        // Each octant divides the smaller magnitude by the larger, so the table index always falls
        // in 0..256. For example, dy 10 and dx 5 read arcTable[128], while dy 5 and dx 10 give
        // quarterAngle minus arcTable[128].
        if (dy > 0)
        {
            if (dx >= 0)
            {
                if (dy >= dx)
                {
                    return arcTable[(dx << 8) / dy];
                }

                return quarterAngle - arcTable[(dy << 8) / dx];
            }

            dx = -dx;

            if (dy >= dx)
            {
                return fullAngle - arcTable[(dx << 8) / dy];
            }

            return threeQuarterAngle + arcTable[(dy << 8) / dx];
        }

        dy = -dy;

        if (dx >= 0)
        {
            if (dy >= dx)
            {
                return halfAngle - arcTable[(dx << 8) / dy];
            }

            return quarterAngle + arcTable[(dy << 8) / dx];
        }

        dx = -dx;

        if (dy >= dx)
        {
            return halfAngle + arcTable[(dx << 8) / dy];
        }

        return  threeQuarterAngle - arcTable[(dy << 8) / dx];
    }

    // Returns 1 and stores the crossing point in hitX/hitY, 0 if the segments
    // do not meet, -1 if they are parallel.
    static int segmentIntersect(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4)
    {
        // Differences and cross products are held in long so that products of two int differences
        // cannot overflow.
        long nx12 = x2 - x1;
        long nx34 = x3 - x4;
        long ax;
        long ax234Temp;

        // Bounding-box rejection: if the x ranges of the two segments do not overlap, or further
        // down the y ranges, the result is 0 before any multiplication.
        if (nx12 < 0)
        {
            ax = x2;
            ax234Temp = x1;
        }

        else
        {
            ax = x1;
            ax234Temp = x2;
        }

        long bx;

        if (nx34 > 0)
        {
            if (ax234Temp < x4 || x3 < ax)
            {
                return 0;
            }
        }

        else if (ax234Temp < x3 || x4 < ax)
        {
            return 0;
        }

        long ny12 = y2 - y1;
        long ny34 = y3 - y4;
        long ay;
        long ay234Temp;

        if (ny12 < 0)
        {
            ay = y2;
            ay234Temp = y1;
        }

        else
        {
            ay = y1;
            ay234Temp = y2;
        }

        if (ny34 > 0)
        {
            if (ay234Temp < y4 || y3 < ay)
            {
                return 0;
            }
        }

        else
        {
            if (ay234Temp < y3 || y4 < ay)
            {
                return 0;
            }
        }

        // alpha/beta is the position of the crossing along the first segment and bx/beta along the
        // second. Each must lie between 0 and beta, with the comparisons flipped when beta is
        // negative.
        ax = x1 - x3;
        ay = y1 - y3;
        long alpha = ny34 * ax - nx34 * ay;
        long beta;

        if ((beta = ny12 * nx34 - nx12 * ny34) > 0)
        {
            if (alpha < 0 || alpha > beta)
            {
                return 0;
            }
        }

        else
        {
            if (alpha > 0 || alpha < beta)
            {
                return 0;
            }
        }

        bx = nx12 * ay - ny12 * ax;

        if (beta > 0)
        {
            if (bx < 0 || bx > beta)
            {
                return 0;
            }
        }

        else
        {
            if (bx > 0 || bx < beta)
            {
                return 0;
            }
        }

        // Reaching here with beta zero means the tests above forced alpha and bx to zero as well,
        // so -1 is returned only for collinear segments whose boxes overlap.
        if (beta == 0)
        {
            return -1;
        }

        // Half of beta, signed to match the quotient, is added before dividing so the crossing
        // point rounds to the nearest integer. For example, a numerator of 7 with beta 2 gives 4
        // rather than 3.
        hitX = (int)(x1 + (alpha * nx12 + ((alpha * nx12 ^ beta) < 0 ? -beta >> 1 : beta >> 1)) / beta);
        hitY = (int)(y1 + (alpha * ny12 + ((alpha * ny12 ^ beta) < 0 ? -beta >> 1 : beta >> 1)) / beta);

        return 1;
    }

    /**
     * Reader state shared by every resource call. Only one data stream is open at a time, and
     * dataPosition is the read position within the current chunk.
     */
    private static InputStream dataStream;
    private static boolean markSupported;
    private static String dataName;
    private static int dataChunk;
    private static int dataChunkSize;
    private static int[] entryOffsets;
    private static String dataPath;
    private static InputStream indexStream;
    private static int dataSource;
    private static byte[] dataBytes;
    private static int dataOffset2;
    private static int dataPosition;
    private static short entryCount;
    static int currentValue;
    private static boolean flagBit;

    /**
     * Does nothing when the named file is already open. Otherwise it selects the class-resource
     * source and opens chunk 0.
     */
    private static void selectResource(String name)
    {
        if (dataStream != null && name != null && name.compareTo(dataName) == 0)
            return;

        dataSource = 1;
        openDataStream(name, 0, null, 0);
    }

    /**
     * Opens chunk index of the named file, or returns the open stream when the name and chunk both
     * match. Switching to another file resets the cached offsets, while switching chunk within the
     * same file keeps them. Failures are swallowed, so the result may be null.
     */
    private static InputStream openDataStream(String name, int index, byte[] unusedBuffer, int unusedSize)
    {
        dataPath = name;
        dataBytes = null;
        dataOffset2 = 0;

        if (dataStream != null)
        {
            if ((name == null || name.compareTo(dataName) != 0))
            {
                resetStream();
            }

            else
            {
                if (dataChunk == index)
                {
                    return dataStream;
                }

                closeStream();
            }
        }

        if (dataStream == null)
        {
            try
            {
                String streamPath = name;

                // Chunks after the first are stored as separate resources whose names end in a dot
                // and the chunk number.
                if (index > 0)
                {
                    streamPath += "." + index;
                }

                InputStream stream = openInputStream(streamPath);

                dataChunk = index;
                markSupported = stream.markSupported();

                // The first chunk starts with a 16-bit entry count and 32-bit entry offsets.
                if (index == 0)
                {
                    dataName = streamPath;
                    dataChunkSize = stream.available();

                    // The header is little-endian: a 16-bit entry count, then one 32-bit offset
                    // per entry. dataChunkSize is taken before the header is read, so it includes
                    // the header bytes.
                    int count = stream.read() & 255 | (stream.read() & 255) << 8;
                    entryCount = (short)count;

                    stream.available();
                    entryOffsets = new int[count];

                    for (int entryIndex = 0; entryIndex < count; ++entryIndex)
                    {
                        entryOffsets[entryIndex] = (stream.read() & 255 | (stream.read() & 255) << 8
                                                    | (stream.read() & 255) << 16) + ((stream.read() & 255) << 24);
                    }

                    dataPosition = entryOffsets[0];
                }

                else
                {
                    dataPosition = 0;
                }

                dataStream = stream;
            }

            catch (Throwable t)
            {
                ;
            }
        }

        return dataStream;
    }

    private static void closeStream()
    {
        try
        {
            if (dataStream != null)
            {
                try
                {
                    dataStream.close();
                }

                catch (Throwable t)
                {
                    ;
                }

                dataStream = null;
                indexStream = null;
            }

            return;
        }

        catch (Throwable t)
        {
            return;
        }
    }

    private static void resetStream()
    {
        closeStream();
        dataName = null;
        entryOffsets = null;
    }

    /**
     * Positions the data stream at entry index and returns its length, taken from the next entry's
     * offset minus one for the leading byte consumed here. The index must therefore be below the
     * last table slot.
     */
    private static int seekEntry(int index)
    {
        int offset = entryOffsets[index];
        int length = entryOffsets[index + 1] - offset - 1;
        int chunk = 0;

        try
        {
            // Offsets beyond the first chunk's size are reduced chunk by chunk. For example, with
            // chunks of 1000 bytes, offset 2500 becomes chunk 2 at offset 500.
            while (offset > dataChunkSize)
            {
                offset -= dataChunkSize;
                ++chunk;
            }

            InputStream stream;
            (stream = openDataStream(dataName, chunk, null, 0)).available();

            // Input streams only skip forward, so if the stream is already past the target the
            // chunk is reopened from its start.
            if (dataPosition > offset)
            {
                closeStream();
                stream = openDataStream(dataName, chunk, null, 0);
            }

            stream.skip((long)(offset - dataPosition));
            // The entry's first byte goes into currentValue and is reduced by 127 when it is at
            // least 127. flagBit is then cleared regardless.
            flagBit = (currentValue = (byte)stream.read() & 255) >= 127;

            if (flagBit)
            {
                currentValue = currentValue - 127;
            }

            flagBit = false;
            dataPosition = offset + 1;
        }

        catch (Throwable t)
        {
            ;
        }

        return length;
    }

    /**
     * Reads one entry's bytes into a new array. When the current chunk runs out before the entry
     * is complete, reading continues in the next chunk.
     */
    private static byte[] readEntryBytes(String name, int index, boolean unusedFlag)
    {
        byte[] result = null;
        selectResource(name);

        try
        {
            int remaining = seekEntry(index);
            InputStream stream;
            int chunkAvail = (stream = dataStream).available();
            int bytesRead = 0;
            result = new byte[remaining];

            while (remaining > 0)
            {
                int chunkRead = readInto(stream, result, bytesRead, Math.min(remaining, chunkAvail));
                bytesRead += chunkRead;
                dataPosition += chunkRead;

                if ((remaining -= chunkRead) == 0 || chunkRead == -1)
                {
                    return result;
                }

                // Opening chunk dataChunk + 1 under the same name closes the finished chunk and
                // resets dataPosition to 0.
                chunkAvail = (stream = openDataStream(name, dataChunk + 1, null, 0)).available();
            }
        }

        catch (Throwable t)
        {
            ;
        }

        return result;
    }

    private static int readInto(InputStream stream, byte[] buffer, int offset, int length)
    {
        try
        {
            return stream.read(buffer, offset, length);
        }

        catch (Exception e)
        {
            return -1;
        }
    }

    final static void openResourceFile(String name)
    {
        selectResource(name);
    }

    /**
     * Source 3 reads from the in-memory dataBytes starting at dataOffset2, source 1 loads a
     * class-path resource, and any other source returns null.
     */
    private static InputStream openInputStream(String path)
    {
        InputStream result = null;

        if (dataSource == 3)
        {
            result = new ByteArrayInputStream(dataBytes, dataOffset2, dataBytes.length - dataOffset2);
        }

        else if (dataSource == 2)
        {
            ;
        }

        else if (dataSource == 1)
        {
            result = "".getClass().getResourceAsStream(path);
        }

        return result;
    }

    private static void releaseResources()
    {
        resetStream();

        if (dataSource == 3)
        {
            dataBytes = null;
        }

        System.gc();
    }

    final static byte[] getEntryBytes(int index)
    {
        return readEntryBytes(dataName, index, false);
    }

    /**
     * Reads from indexStream rather than the data stream, and advances dataPosition even when the
     * read fails.
     */
    private static int readUnsignedByte()
    {
        int byteValue = 0;

        try
        {
            byteValue = indexStream.read();
        }

        catch (Exception ignored)
        {
            ;
        }

        ++dataPosition;
        return byteValue;
    }

    /**
     * Keeps reading until length bytes have arrived, then adds the requested length to
     * dataPosition whatever was actually read.
     */
    private static int readFully(byte[] buffer, int offset, int length)
    {
        int totalRead = 0;
        int remaining = length;

        try
        {
            while (remaining > 0)
            {
                int chunkRead = indexStream.read(buffer, totalRead, remaining);
                remaining -= chunkRead;
                totalRead += chunkRead;
            }
        }

        catch (Exception ignored)
        {
            ;
        }

        dataPosition += length;
        return length;
    }

    private static Object readObject(int entryIndex)
    {
        ByteArrayInputStream stream;
        return readObject(stream = new ByteArrayInputStream(getEntryBytes(entryIndex)));
    }

    /**
     * Loads the table once. It holds a one-byte count followed by entries that each have a
     * one-byte length and their bytes, so there are at most 255 strings of up to 255 bytes. The
     * previous indexStream is restored afterwards.
     */
    private static void loadStringTable(String tableName)
    {
        if (stringTable == null)
        {
            InputStream savedStream = indexStream;
            indexStream = openInputStream(tableName);
            stringTable = new byte[readUnsignedByte()][];

            for (int index = 0; index < stringTable.length; ++index)
            {
                int length = readUnsignedByte();
                stringTable[index] = new byte[length];
                readFully(stringTable[index], 0, length);
            }

            try
            {
                indexStream.close();
            }

            catch (Exception ignored)
            {
                ;
            }

            indexStream = savedStream;
        }
    }

    private static byte[][] stringTable;

    /**
     * Decodes an entry as UTF-8. An index past the end, or a decoding error, gives the empty
     * string.
     */
    static String getString(int index)
    {
        if (index >= stringTable.length)
        {
            return "";
        }

        String result = "";

        try
        {
            result = new String(stringTable[index], "UTF-8");
        }

        catch (Exception ignored)
        {
            ;
        }

        return result;
    }

    /**
     * While the software pixel buffer is active its own clip rectangle stands in for the Graphics
     * clip. The four getters and the setters below all follow this rule.
     */
    final static int getSoftClipX(Graphics graphics)
    {
        if (FontRenderer.pixelBuffer != null)
        {
            return FontRenderer.clipX;
        }

        return graphics.getClipX();
    }

    final static int getSoftClipY(Graphics graphics)
    {
        if (FontRenderer.pixelBuffer != null)
        {
            return FontRenderer.clipY;
        }

        return graphics.getClipY();
    }

    final static int getSoftClipWidth(Graphics graphics)
    {
        if (FontRenderer.pixelBuffer != null)
        {
            return FontRenderer.clipWidth;
        }

        return graphics.getClipWidth();
    }

    final static int getSoftClipHeight(Graphics graphics)
    {
        if (FontRenderer.pixelBuffer != null)
        {
            return FontRenderer.clipHeight;
        }

        return graphics.getClipHeight();
    }

    /**
     * The software clip is turned into right and bottom edges, then intersected by taking the
     * larger left and top edges and the smaller right and bottom edges. For example, clip
     * (10,10,100,50) intersected with (50,0,100,100) gives (50,10,60,50).
     */
    final static void intersectClip(Graphics graphics, int x, int y, int width, int height)
    {
        if (FontRenderer.pixelBuffer != null)
        {
            FontRenderer.clipWidth += FontRenderer.clipX;
            FontRenderer.clipHeight += FontRenderer.clipY;

            int clipX2 = x + width;
            int clipY2 = y + height;
            FontRenderer.clipX = (FontRenderer.clipX > x) ? FontRenderer.clipX : x;
            FontRenderer.clipY = (FontRenderer.clipY > y) ? FontRenderer.clipY : y;
            FontRenderer.clipWidth = (FontRenderer.clipWidth < clipX2) ? FontRenderer.clipWidth : clipX2;
            FontRenderer.clipHeight = (FontRenderer.clipHeight < clipY2) ? FontRenderer.clipHeight : clipY2;
            FontRenderer.clipWidth -= FontRenderer.clipX;
            FontRenderer.clipHeight -= FontRenderer.clipY;
        }

        else
        {
            graphics.clipRect(x, y, width, height);
        }
    }

    final static void setClipRect(Graphics graphics, int clipX, int clipY, int clipWidth, int clipHeight)
    {
        if (FontRenderer.pixelBuffer != null)
        {
            FontRenderer.clipX = clipX;
            FontRenderer.clipY = clipY;
            FontRenderer.clipWidth = clipWidth;
            FontRenderer.clipHeight = clipHeight;
        }

        else
        {
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        }
    }

    final static void drawLineSoft(Graphics graphics, int x1, int y1, int x2, int y2)
    {
        if (FontRenderer.pixelBuffer != null)
        {
            // The current Graphics colour is forced fully opaque with 0xff000000 before it is
            // written into the pixel buffer; the fill and rectangle helpers do the same.
            FontRenderer.drawLinePixels(FontRenderer.pixelBuffer, FontRenderer.offsetX, FontRenderer.offsetY,
                                        FontRenderer.stride, x1, y1, x2, y2, (0xff000000 | graphics.getColor()));
        }

        else
        {
            graphics.drawLine(x1, y1, x2, y2);
        }
    }

    final static void fillRectSoft(Graphics graphics, int x, int y, int width, int height)
    {
        if (FontRenderer.pixelBuffer != null)
        {
            FontRenderer.fillRectPixels(FontRenderer.pixelBuffer, FontRenderer.offsetX, FontRenderer.offsetY,
                                        FontRenderer.stride, x, y, width, height, (0xff000000 | graphics.getColor()));
        }

        else
        {
            graphics.fillRect(x, y, width, height);
        }
    }

    final static void drawRectSoft(Graphics graphics, int x, int y, int width, int height)
    {
        if (FontRenderer.pixelBuffer != null)
        {
            FontRenderer.drawRectPixels(FontRenderer.pixelBuffer, FontRenderer.offsetX, FontRenderer.offsetY,
                                        FontRenderer.stride, x, y, width, height, (0xff000000 | graphics.getColor()));
        }

        else
        {
            graphics.drawRect(x, y, width, height);
        }
    }
}
