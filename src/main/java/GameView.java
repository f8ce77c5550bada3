/*
 * Runs the game's main loop, turns key and pointer input into shared flag slots, and paints each
 * frame on a MIDP GameCanvas. run() calls initGame once, then tickFrame runs a single frame and
 * queues the next one through Display.callSerially. The frame is a logic update, a synchronous
 * repaint and a timed wait. Keys are matched against a slot table read from a map resource, and
 * pointer drags can act as a direction pad. Both fill three 35-entry flag arrays and, when scripts
 * loaded, queue ScriptManager callbacks. Most state is static and shared with Engine, CGame,
 * ScriptManager and FallbackGame, so the constructor must run before any static input or map
 * method.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class GameView extends GameCanvas implements Runnable, PlayerListener {
   /**
    * Graphics of the canvas, taken in the constructor; repaintNow paints into it and then calls
    * flushGraphics.
    */
   public static Graphics screenGraphics;
   public static boolean ready = false;
   public static boolean running = true;
   public static int scrollOffset = 0;
   Image defaultImage;
   public boolean defaultImageDone = false;
   public static int pendingKey = -1;
   public static String statusText = "";
   public static String infoText = "";
   /**
    * Time in milliseconds until which keyPressed and keyReleased clear every flag instead of
    * handling the key.
    */
   public static long inputBlockedUntil = 0L;
   public static boolean muted = false;
   /**
    * 90 shorts in groups of three key codes, one group per slot, so the slot index is the cell
    * index divided by 3. loadMapData fills only the first 81 cells (27 slots), and the last three
    * groups keep zero, which handleKey never matches.
    */
   private static short[] mapCells;
   /**
    * Latched press flags: set when a slot is pressed and only cleared again by clearAllFlags.
    */
   public static byte[] activeFlags;
   /**
    * Latched release flags: set when a slot is released and only cleared by clearAllFlags.
    */
   public static byte[] releasedFlags;
   /**
    * Held state: set on press and cleared on release. Slot 30 changes with every input, slot 32
    * follows the pointer, slot 33 follows key code 32, and show and hide events use slot 31.
    */
   public static byte[] pressedFlags;
   public static int lastKey;
   /**
    * Most recent key-matched slot below 13.
    */
   public static int lastDirection;
   public static int currentMapId;
   public static int pendingFrames = 0;
   public static int gameState = 0;
   /**
    * When positive, tickFrame aims for 1000 / targetFps milliseconds per frame; otherwise it uses
    * frameDelayMs. initGame sets 60, which gives 16 ms by integer division.
    */
   public static int targetFps = 0;
   public static int frameDelayMs = 71;
   private Thread gameThread;
   /**
    * While true, updateLogic calls Engine.saveAll on every tick that is not paused.
    */
   public static boolean saveRequested = false;
   /**
    * Optional back buffer. When set, the scene and menu overlay are drawn into it and drawSnapshot
    * copies it to the screen with a rotation transform. setBackBufferActive(false) drops it.
    */
   public static Image snapshotImage;
   public static long startTime;
   public static long lastKeyTime;
   private static boolean started = false;
   private long lastFpsTime = 0L;
   private long currentTime = 0L;
   private long frameCountAcc = 0L;
   public static int fps;
   private int avgFrameSum;
   private long fpsWindowStart = 0L;
   private long nowMillis = 0L;
   private long framesSinceFps = 0L;
   private int fpsLast;
   /**
    * Key codes referenced by map bytes 1 to 19: loadMapData replaces a byte v in that range by
    * keyMap[v - 1]. It must therefore be filled before the map is loaded.
    */
   public static int[] keyMap = new int[10];
   /**
    * Makes the next rendered game frame clear the screen to white; renderGame resets it after that
    * one fill.
    */
   public static boolean clearScreenPending = true;
   /**
    * Shifted left by one to form the map record id that initGame loads, so orientation 0 selects
    * record 0.
    */
   public static byte orientation = 0;
   public static long startMillis = 0L;
   public static int frameOffset = 0;
   public static int lastScrollTick = 0;
   public static int scrollAccum = 0;
   public static boolean paused = false;
   public static boolean notifyDisabled = false;
   public static boolean clearOnRelease = false;
   public static int alphaLevel = 0;
   public static int spareCounter = 0;
   public static int spareIndex = 0;
   /**
    * Null, "landscape" or "portrait"; isOrientationValid compares it with the canvas shape.
    */
   public static String orientationMode = null;
   /**
    * The map id and the Engine layout values the map was last loaded for. loadMapData returns at
    * once when all four still match, and sets the id to -1 when a load fails.
    */
   public static int cachedMapId = -1;
   public static int cachedLayout = -1;
   public static boolean cachedMirrorX = false;
   public static boolean cachedFlip = false;
   public boolean exitRequested = false;
   public boolean gameFinished = false;
   private boolean initDone = false;
   /**
    * 0 disables the drag direction pad, 1 keeps only the dominant axis so just four directions
    * result, and any other value also allows diagonals.
    */
   public static int dragMode = 0;
   public static int dragStartX = 0;
   public static int dragStartY = 0;
   /**
    * Direction slot currently held through the drag pad, or -1 when none is held.
    */
   public static int activeDirection = -1;
   public static boolean hidden = false;
   /**
    * -1 means nothing is saved. Otherwise it is the CGame.active value from the first hide event
    * (1 or 0), restored by the next show event.
    */
   public static byte savedMuteState = -1;
   public static boolean shown = false;
   public static int showCount = 0;
   public static int hideCount = 0;
   /**
    * Guards renderGame against drawing the scene twice at once. It and busyPaint are reset after
    * each frame and by resetInputFlags.
    */
   static boolean busyDrawing = false;
   static boolean busyPaint = false;
   private boolean hudReady = false;
   public static boolean debugVisible = false;
   public static String debugLabel = "";
   /**
    * While positive, repaintNow does nothing, updateLogic skips its per-frame work, and
    * renderFrame only draws the version line.
    */
   public static int pauseDepth = 0;
   public int defaultImageDraws = 0;
   /**
    * True while paint runs; tickFrame waits for it to drop before updating logic.
    */
   public static boolean inPaint = false;
   public static boolean backBufferActive = false;
   /**
    * renderGame draws nothing until frameTicks, counted once per non-input frame, reaches this
    * value.
    */
   public static int startDelayFrames = 0;
   public static int frameTicks = 0;
   public static boolean wasHidden = false;
   public static long lastUpdate = 0L;
   private static long lastTickTime = 0L;
   private static long lastRenderTime = 0L;
   private long unusedTime = 0L;
   public static int scale = 1;
   /**
    * Ring of the last 16 fps samples; avgFrameSum holds their running sum.
    */
   private int[] frameTimes = new int[16];
   private int frameIndex = 0;
   int updateTicks = 0;
   /**
    * Lets the first tickFrame call set lastRenderTime once.
    */
   private static boolean firstTick = false;
   /**
    * First crash text built by run(). It is kept once set and later reported before shutdown.
    */
   public static String crashReport = "";


   public int getScreenWidth() {
      return this.getLogicalWidth();
   }

   public int getScreenHeight() {
      return this.getLogicalHeight();
   }

   /**
    * Returns the height when the canvas shape fits orientationMode, and the width otherwise.
    * getLogicalWidth does the reverse, so the two swap together.
    */
   public int getLogicalHeight() {
      return isOrientationValid()?this.getHeight():this.getWidth();
   }

   public int getLogicalWidth() {
      return isOrientationValid()?this.getWidth():this.getHeight();
   }

   /**
    * True when no mode is set, when "landscape" is set and the width exceeds the height, or when
    * "portrait" is set and the height exceeds the width. Any other string is always true. A square
    * screen fails both named modes, and 240 wide by 320 high with "landscape" gives false.
    */
   public static boolean isOrientationValid() {
      int w = CGame.gameCanvas.getWidth();
      int h = CGame.gameCanvas.getHeight();
      return orientationMode == null || (!orientationMode.equals("landscape") || h < w) && (!orientationMode.equals("portrait") || h > w);
   }

   /**
    * Loads the 27 key slots for mapId from /k.map. The file is a series of records, and the stream
    * is read until the id byte matches. The four cache fields are written before the search, so a
    * missing record or read error must set cachedMapId back to -1 to force a retry. currentMapId
    * keeps the requested id even when loading fails.
    */
   public static boolean loadMapData(int mapId) {
      if(cachedMapId == mapId && cachedLayout == Engine.screenMode && cachedMirrorX == Engine.rotated && cachedFlip == Engine.mirrored) {
         return true;
      } else {
         int v = -1;
         InputStream stream = null;

         try {
            stream = Engine.openResource("/k.map");
            if(stream == null) {
               return false;
            } else {
               currentMapId = mapId;
               cachedMapId = mapId;
               cachedLayout = Engine.screenMode;
               cachedMirrorX = Engine.rotated;
               cachedFlip = Engine.mirrored;

               // each record is one id byte followed by 81 bytes of key cells
               while(v != mapId) {
                  // read returns -1 at end of stream, which means the id is not in the file.
                  v = stream.read();
                  if(v == -1) {
                     cachedMapId = -1;
                     stream.close();
                     return false;
                  }

                  if(mapId != v) {
                     stream.skip(81L);
                  }
               }

               short[] remapped;
               for(int cell = 0; cell < 81; ++cell) {
                  int sv = stream.read();
                  // Zero stays zero, bytes 1 to 19 become keyMap entries, and 20 and above are
                  // used as raw key codes.
                  if(sv < 20 && sv != 0) {
                     sv = keyMap[sv - 1];
                  }

                  mapCells[cell] = (short)sv;
               }

               stream.close();
               // rotated layouts swap the direction slots 19..26
               if(Engine.rotated && Engine.screenMode != 0) {
                  remapped = new short[24];
                  if(Engine.screenMode == 1 && !Engine.mirrored) {
                     copyMapSlot(remapped, 19, 21);
                     copyMapSlot(remapped, 20, 22);
                     copyMapSlot(remapped, 21, 20);
                     copyMapSlot(remapped, 22, 19);
                     copyMapSlot(remapped, 23, 24);
                     copyMapSlot(remapped, 24, 26);
                     copyMapSlot(remapped, 25, 23);
                     copyMapSlot(remapped, 26, 25);
                  } else {
                     copyMapSlot(remapped, 19, 22);
                     copyMapSlot(remapped, 20, 21);
                     copyMapSlot(remapped, 21, 19);
                     copyMapSlot(remapped, 22, 20);
                     copyMapSlot(remapped, 23, 25);
                     copyMapSlot(remapped, 24, 23);
                     copyMapSlot(remapped, 25, 26);
                     copyMapSlot(remapped, 26, 24);
                  }

                  // Copies into cells 57 (slot 19 times 3) through 80, the 8 slots times 3 cells
                  // that were remapped.
                  System.arraycopy(remapped, 0, mapCells, 57, 24);
               }

               return true;
            }
         } catch (Exception e) {
            // stream may still be null if opening threw, so the inner catch also absorbs the
            // failed close.
            cachedMapId = -1;
            try {
               stream.close();
            } catch (Exception e2) {
               ;
            }
            return false;
         }
      }
   }

   /**
    * Copies the three key codes of sourceSlot from mapCells into the targetSlot position of a
    * buffer that starts at slot 19. Reading from mapCells works because the buffer is only written
    * back after all eight copies. For example, targetSlot 21 and sourceSlot 20 copy cells 60 to 62
    * into target 6 to 8.
    */
   private static void copyMapSlot(short[] target, int targetSlot, int sourceSlot) {
      int dst = (targetSlot - 19) * 3;
      int src = sourceSlot * 3;
      target[dst] = mapCells[src];
      target[dst + 1] = mapCells[src + 1];
      target[dst + 2] = mapCells[src + 2];
   }

   /**
    * super(false) keeps the key events delivered to keyPressed and keyReleased. The static map and
    * flag arrays are created here, so clearAllFlags, loadMapData and the input handlers fail with
    * null arrays before a view exists.
    */
   public GameView() {
      super(false);
      screenGraphics = this.getGraphics();
      this.setFullScreenMode(true);
      mapCells = new short[90];
      pressedFlags = new byte[35];
      activeFlags = new byte[35];
      releasedFlags = new byte[35];
      this.gameThread = new Thread(this);
   }

   /**
    * Runs run() on a new thread for the first frame; later frames come through callSerially. An
    * exception from start, such as starting twice, is ignored.
    */
   public void startThread() {
      try {
         this.gameThread.start();
      } catch (Exception e) {
         ;
      }

   }

   /**
    * A missing resource gives false, so initGame loads the fallback game. An exception while
    * reading gives true. Otherwise the first int must equal the expected header value.
    */
   public static boolean isScriptValid() {
      try {
         InputStream stream = Engine.openResource("allscripts1.bin");
         if(stream == null) {
            return false;
         } else {
            int magic = Engine.readInt(stream);
            stream.close();
            // header magic of the script bundle
            return magic == 1313423954;
         }
      } catch (Exception e) {
         return true;
      }
   }

   /**
    * Order matters here. Settings are loaded before they are applied, keyMap is filled before
    * loadMapData resolves map bytes through it, and the screen size is read before the layout
    * update. A store entry in slot 0 with version code below 5042 is removed first. The logical
    * size is the canvas size divided by Engine.pixelScale: 480 by 800 at scale 2 gives 240 by 400,
    * swapped to 400 by 240 when rotated with a non-zero screenMode.
    */
   public void initGame() {
      startMillis = System.currentTimeMillis();
      RmsStore.refreshStoreList();
      RmsStore.loadAppList();
      if(Engine.currentSlot == 0 && RmsStore.versionCode(Engine.currentSlot) < 5042) {
         RmsStore.removeApp(Engine.currentSlot);
      }

      Engine.versionName = RmsStore.versionString(Engine.currentSlot);
      Engine.loadSettings("_set.bin");
      clearAllFlags(false);
      Engine.applySettings();
      Engine.setScreen(1);
      CGame.ready = true;
      keyMap[0] = -3;
      keyMap[1] = -4;
      keyMap[2] = -1;
      keyMap[3] = -2;
      keyMap[4] = -5;
      keyMap[5] = 0;
      keyMap[6] = 0;
      keyMap[7] = 0;
      keyMap[8] = 0;
      keyMap[9] = 0;
      targetFps = 60;
      loadMapData((byte)(orientation << 1));
      Engine.screenWidth = this.getScreenWidth();
      Engine.screenHeight = this.getScreenHeight();
      if(Engine.logicalWidth == 0) {
         Engine.logicalWidth = Engine.screenWidth;
      }

      if(Engine.logicalHeight == 0) {
         Engine.logicalHeight = Engine.screenHeight;
      }

      Engine.logicalWidth = Engine.screenWidth / Engine.pixelScale;
      Engine.logicalHeight = Engine.screenHeight / Engine.pixelScale;
      Engine.offsetX = 0;
      Engine.offsetY = 0;
      if(Engine.rotated && Engine.screenMode != 0) {
         int swap = Engine.logicalHeight;
         Engine.logicalHeight = Engine.logicalWidth;
         Engine.logicalWidth = swap;
      }

      Engine.drawWidth = Engine.logicalWidth;
      Engine.drawHeight = Engine.logicalHeight;
      clearAllFlags(false);
      Engine.updateLayout();
      // Scripts start only when the bundle header checks out; otherwise FallbackGame takes over
      // and Engine.scriptOk stays false, which turns off every ScriptManager callback in the input
      // handlers.
      Engine.scriptOk = isScriptValid();
      if(Engine.scriptOk) {
         Engine.scriptRunning = true;
         ScriptManager.reset();
         ScriptManager.initEngine();
      } else {
         FallbackGame.loadFallback();
      }

      startTime = 0L;
      lastKeyTime = System.currentTimeMillis();
      // Set last, so renderGame draws no scene and run() does not initialize again until setup has
      // finished.
      this.initDone = true;
   }

   /**
    * Truncates to 16 bits so the code can be compared with the short map cells; 65537 becomes 1.
    */
   public short toShort(int v) {
      return (short)v;
   }

   /**
    * Turns one key event into slot flags. Every triple in mapCells that contains the key sets its
    * slot, so a key listed in several slots drives all of them. On press, slot 19 lowers
    * scrollOffset by 20 and slot 20 raises it by 20. The forward argument is not read.
    */
   public void handleKey(int keyCode, byte pressed, boolean forward) {
      int slot = 0;
      if(!isOrientationValid()) {
         return;
      }

      short key = this.toShort(keyCode);
      // While FallbackGame waits for a key, the key equal to keyMap[6] is only recorded there and
      // sets no flags.
      if(FallbackGame.keyWait && key == keyMap[6]) {
         FallbackGame.keyQueued = true;
         return;
      }

      // Code 0 is dropped, so the zero-filled cells of empty slots never match.
      if(key == 0) {
         return;
      }

      if(pressed != 0) {
         // Only positive codes are queued as raw key events (callback 5 on press, 6 on release);
         // slot events use 3 and 4.
         if(Engine.scriptOk && key > 0) {
            ScriptManager.queueCallback(5, key);
         }

         if(key == 32) {
            pressedFlags[33] = 1;
            pressedFlags[30] = 1;
            activeFlags[33] = 1;
            activeFlags[30] = 1;
         }

         for(int i = 0; i < mapCells.length; i += 3) {
            if(mapCells[i] == key || mapCells[i + 1] == key || mapCells[i + 2] == key) {
               if(slot == 19) {
                  scrollOffset -= 20;
               } else if(slot == 20) {
                  scrollOffset += 20;
               }

               if(Engine.scriptOk) {
                  ScriptManager.queueCallback(3, slot);
               }

               pressedFlags[slot] = 1;
               pressedFlags[30] = 1;
               activeFlags[slot] = 1;
               activeFlags[30] = 1;
               if(slot < 13) {
                  lastDirection = slot;
               }
            }

            // slot advances with every triple, matched or not, so it always equals i / 3.
            ++slot;
         }
      } else {
         if(Engine.scriptOk && key > 0) {
            ScriptManager.queueCallback(6, key);
         }

         if(key == 32) {
            pressedFlags[33] = 0;
            pressedFlags[30] = 0;
            releasedFlags[33] = 1;
            releasedFlags[30] = 1;
         }

         for(int i = 0; i < mapCells.length; i += 3) {
            if(mapCells[i] == key || mapCells[i + 1] == key || mapCells[i + 2] == key) {
               if(Engine.scriptOk) {
                  ScriptManager.queueCallback(4, slot);
               }

               pressedFlags[slot] = 0;
               pressedFlags[30] = 0;
               releasedFlags[slot] = 1;
               releasedFlags[30] = 1;
            }

            ++slot;
         }

         // With clearOnRelease, any key release also releases every slot still held, marking each
         // as released.
         if(clearOnRelease) {
            for(int i = 0; i < pressedFlags.length; ++i) {
               if(pressedFlags[i] != 0) {
                  pressedFlags[i] = 0;
                  releasedFlags[i] = 1;
               }
            }
         }
      }

   }

   /**
    * Presses or releases one action slot. The diagonal actions 23 to 26 become one vertical slot
    * (21 or 22) and one horizontal slot (19 or 20), so 25 without scripts sets slots 22 and 19. A
    * negative action is ignored, which lets callers release activeDirection -1 safely.
    */
   public void setActionState(int action, boolean pressed) {
      if(action < 0) {
         return;
      }

      int secondSlot = -1;
      int slot = -1;
      // diagonals are split into a vertical and a horizontal slot
      if(action == 23) {
         slot = 21;
         secondSlot = 19;
      } else if(action == 25) {
         slot = 22;
         secondSlot = 19;
      } else if(action == 24) {
         slot = 21;
         secondSlot = 20;
      } else if(action == 26) {
         slot = 22;
         secondSlot = 20;
      } else {
         slot = action;
      }

      if(Engine.scriptOk) {
         // Each field offset is read only if the table is long enough, and 0 is used otherwise. A
         // non-zero width and height form a rectangle; a drag that started outside it, edges
         // included, leaves the action unhandled.
         int area = ScriptManager.fieldOffsets.length <= 76?0:Heap.data[Heap.offsets[ScriptManager.baseHandle] + ScriptManager.fieldOffsets[76]];
         int x = ScriptManager.fieldOffsets.length <= 71?0:Heap.data[Heap.offsets[area] + ScriptManager.fieldOffsets[71]];
         int y = ScriptManager.fieldOffsets.length <= 72?0:Heap.data[Heap.offsets[area] + ScriptManager.fieldOffsets[72]];
         int w = ScriptManager.fieldOffsets.length <= 73?0:Heap.data[Heap.offsets[area] + ScriptManager.fieldOffsets[73]];
         int h = ScriptManager.fieldOffsets.length <= 74?0:Heap.data[Heap.offsets[area] + ScriptManager.fieldOffsets[74]];
         if(w != 0 && h != 0) {
            if(dragStartX < x) {
               return;
            }

            if(dragStartX > x + w) {
               return;
            }

            if(dragStartY < y) {
               return;
            }

            if(dragStartY > y + h) {
               return;
            }
         }

         int base = ScriptManager.fieldOffsets.length <= 75?0:Heap.data[Heap.offsets[ScriptManager.baseHandle] + ScriptManager.fieldOffsets[75]];
         int padIndex = -1;
         // The eight pad actions map to indexes 0 to 7 of a script array, whose entry replaces the
         // slot and removes the diagonal's second slot. A replacement outside the flag range is
         // only passed to the script as a callback.
         if(action == 23) {
            padIndex = 0;
         } else if(action == 21) {
            padIndex = 1;
         } else if(action == 24) {
            padIndex = 2;
         } else if(action == 19) {
            padIndex = 3;
         } else if(action == 20) {
            padIndex = 4;
         } else if(action == 25) {
            padIndex = 5;
         } else if(action == 22) {
            padIndex = 6;
         } else if(action == 26) {
            padIndex = 7;
         }

         if(padIndex != -1) {
            int mapped = ScriptManager.readInt(base, padIndex);
            slot = mapped;
            secondSlot = -1;
            if(mapped < 0 || mapped >= activeFlags.length) {
               if(pressed) {
                  ScriptManager.queueCallback(3, slot);
               } else {
                  ScriptManager.queueCallback(4, slot);
               }

               return;
            }
         }
      }

      // Slot 30 is set or cleared with any pad change, like in handleKey.
      if(pressed) {
         if(slot != -1) {
            activeFlags[slot] = 1;
            pressedFlags[slot] = 1;
            if(Engine.scriptOk) {
               ScriptManager.queueCallback(3, slot);
            }
         }

         if(secondSlot != -1) {
            activeFlags[secondSlot] = 1;
            pressedFlags[secondSlot] = 1;
            if(Engine.scriptOk) {
               ScriptManager.queueCallback(3, secondSlot);
            }
         }

         activeFlags[30] = 1;
         pressedFlags[30] = 1;
      } else {
         if(slot != -1) {
            releasedFlags[slot] = 1;
            pressedFlags[slot] = 0;
            if(Engine.scriptOk) {
               ScriptManager.queueCallback(4, slot);
            }
         }

         if(secondSlot != -1) {
            releasedFlags[secondSlot] = 1;
            pressedFlags[secondSlot] = 0;
            if(Engine.scriptOk) {
               ScriptManager.queueCallback(4, secondSlot);
            }
         }

         releasedFlags[30] = 1;
         pressedFlags[30] = 0;
      }

   }

   /**
    * Once input becomes inactive, the drawing guards are reset too, so a frame left unfinished
    * cannot block renderGame.
    */
   public void resetInputFlags() {
      if(CGame.inputActive) {
         CGame.inputActive = false;
         busyDrawing = false;
         busyPaint = false;
      }

   }

   /**
    * With no network, CGame.ready goes false, and the loop ends at the next frame. Key 42 toggles
    * the version line drawn by drawVersion. Bit 1 of Engine.keyFlags makes this press clear all
    * flags first.
    */
   public void keyPressed(int keyCode) {
      this.resetInputFlags();
      if(Engine.noNetwork) {
         CGame.ready = false;
      } else if(inputBlockedUntil > System.currentTimeMillis()) {
         clearAllFlags(false);
      } else {
         lastKey = keyCode;
         if(keyCode == 42) {
            debugVisible = !debugVisible;
         }

         if((Engine.keyFlags & 1) != 0) {
            Engine.keyFlags = 0;
            clearAllFlags(false);
         }

         lastKeyTime = System.currentTimeMillis();
         this.handleKey(keyCode, (byte)1, true);
      }
   }

   /**
    * Converts a raw pointer position into the logical rotated or mirrored frame and stores it for
    * pointerId. It returns false when the stored position is unchanged. With screenMode 1,
    * rotation and no mirroring, a logicalHeight of 240 maps (10, 50) to (50, 230). pointerId must
    * index Engine.pointerX and pointerY; the callers stop at 5.
    */
   public static boolean updateTouchPosition(int x, int y, int pointerId) {
      if(Engine.rotated) {
         if(Engine.screenMode == 1) {
            if(Engine.mirrored) {
               int tmp = x;
               x = Engine.logicalWidth - y;
               y = tmp;
            } else {
               int tmp = y;
               y = Engine.logicalHeight - x;
               x = tmp;
            }
         } else if(Engine.screenMode == 2) {
            if(Engine.mirrored) {
               int tmp = y;
               y = Engine.logicalHeight - x;
               x = tmp;
            } else {
               int tmp = x;
               x = Engine.logicalWidth - y;
               y = tmp;
            }
         }
      } else if(Engine.mirrored) {
         y = Engine.logicalHeight - y;
         x = Engine.logicalWidth - x;
      }

      if(Engine.pointerX[pointerId] == x && Engine.pointerY[pointerId] == y) {
         return false;
      } else {
         Engine.pointerX[pointerId] = x;
         Engine.pointerY[pointerId] = y;
         return true;
      }
   }

   /**
    * The single-touch MIDP callbacks pass -1, which the handlers treat as pointer 0.
    */
   public void pointerReleased(int x, int y) {
      this.releasePointer(x, y, -1);
   }

   public void pointerPressed(int x, int y) {
      this.pressPointer(x, y, -1);
   }

   public void pointerDragged(int x, int y) {
      this.dragPointer(x, y, -1);
   }

   /**
    * Releases the pointer whatever its position. For pointer 0 it also releases the drag pad's
    * direction.
    */
   public void releasePointer(int x, int y, int pointerId) {
      if(!isOrientationValid()) {
         return;
      }

      if(pointerId >= 5) {
         return;
      }

      if(pointerId == -1) {
         pointerId = 0;
      }

      updateTouchPosition(x, y, pointerId);
      releasedFlags[32] = 1;
      releasedFlags[30] = 1;
      pressedFlags[32] = 0;
      if(pointerId == 0) {
         this.setActionState(activeDirection, false);
         activeDirection = -1;
      }

      if(Engine.scriptOk) {
         ScriptManager.queuePointerReleased(pointerId, Engine.pointerX[pointerId], Engine.pointerY[pointerId]);
      }

   }

   /**
    * A press at exactly the stored position of that pointer is ignored. For pointer 0 the press
    * sets the drag origin and clears the pad direction.
    */
   protected void pressPointer(int x, int y, int pointerId) {
      if(!isOrientationValid()) {
         return;
      }

      if(pointerId >= 5) {
         return;
      }

      if(pointerId == -1) {
         pointerId = 0;
      }

      this.resetInputFlags();
      if(!updateTouchPosition(x, y, pointerId)) {
         return;
      }

      activeFlags[32] = 1;
      activeFlags[30] = 1;
      pressedFlags[32] = 1;
      if(pointerId == 0) {
         dragStartX = Engine.pointerX[0];
         dragStartY = Engine.pointerY[0];
         activeDirection = -1;
      }

      if(Engine.scriptOk) {
         ScriptManager.queuePointerPressed(pointerId, Engine.pointerX[pointerId], Engine.pointerY[pointerId]);
      }

   }

   /**
    * Updates the pointer and, for pointer 0 with dragMode on, picks a pad direction from the
    * offset to the press point. Each axis counts only past 10 pixels. With dx 15 and dy -12, mode
    * 2 gives diagonal 24, and mode 1 keeps the larger x and gives 20. Inside the threshold the
    * result is -1, which releases any held direction. A change releases the old direction before
    * pressing the new one.
    */
   protected void dragPointer(int x, int y, int pointerId) {
      if(!isOrientationValid()) {
         return;
      }

      if(pointerId >= 5) {
         return;
      }

      if(pointerId == -1) {
         pointerId = 0;
      }

      updateTouchPosition(x, y, pointerId);
      pressedFlags[32] = 1;
      if(Engine.scriptOk) {
         ScriptManager.queuePointerDragged(pointerId, Engine.pointerX[pointerId], Engine.pointerY[pointerId]);
      }

      // dragging the first pointer acts as a virtual direction pad
      if(dragMode != 0 && pointerId == 0) {
         int dx = Engine.pointerX[0] - dragStartX;
         int dy = Engine.pointerY[0] - dragStartY;
         int adx = dx < 0?-dx:dx;
         int ady = dy < 0?-dy:dy;
         int threshold = 10;
         int newDir = -1;
         int dx1 = 0;
         int dy1 = 0;
         if(adx > threshold) {
            dx1 = dx;
         }

         if(ady > threshold) {
            dy1 = dy;
         }

         if(dragMode == 1) {
            if(adx > ady) {
               dy1 = 0;
            } else {
               dx1 = 0;
            }
         }

         if(adx > threshold || ady > threshold) {
            if(dy1 == 0) {
               if(dx1 < 0) {
                  newDir = 19;
               } else {
                  newDir = 20;
               }
            } else if(dx1 == 0) {
               if(dy1 < 0) {
                  newDir = 21;
               } else {
                  newDir = 22;
               }
            } else if(dx1 < 0) {
               if(dy1 < 0) {
                  newDir = 23;
               } else {
                  newDir = 25;
               }
            } else if(dy1 < 0) {
               newDir = 24;
            } else {
               newDir = 26;
            }
         }

         if(newDir != activeDirection) {
            this.setActionState(activeDirection, false);
            this.setActionState(newDir, true);
            activeDirection = newDir;
         }
      }

   }

   /**
    * Bit 2 of Engine.keyFlags makes this release clear all flags first.
    */
   public void keyReleased(int keyCode) {
      if(inputBlockedUntil > System.currentTimeMillis()) {
         clearAllFlags(false);
      } else {
         if((Engine.keyFlags & 2) != 0) {
            Engine.keyFlags = 0;
            clearAllFlags(false);
         }

         lastKeyTime = System.currentTimeMillis();
         this.handleKey(keyCode, (byte)0, true);
      }
   }

   /**
    * Zeroes all 35 slots of the three flag arrays; keepLifecycle spares slot 31, the show and hide
    * slot.
    */
   public static void clearAllFlags(boolean keepLifecycle) {
      for(int i = 0; i < 35; ++i) {
         if(i != 31 || !keepLifecycle) {
            releasedFlags[i] = activeFlags[i] = pressedFlags[i] = 0;
         }
      }

   }

   /**
    * Reverses onHideEvent: marks slot 31 as released, restores the saved CGame.active value, and
    * resumes the background sound only if it was playing at hide time. Events are ignored before
    * Engine.ignoreEventsUntil or while the engine is busy, though shown is set first.
    */
   public static void onShowEvent() {
      shown = true;
      System.err.println("###### showEvent");
      if(System.currentTimeMillis() < Engine.ignoreEventsUntil) {
         return;
      }

      if(Engine.engineBusy) {
         return;
      }

      wasHidden = false;
      clearAllFlags(true);
      releasedFlags[31] = 1;
      releasedFlags[30] = 1;
      Engine.keyFlags = 0;
      if(savedMuteState != -1) {
         CGame.active = savedMuteState != 0;
      }

      savedMuteState = -1;
      if(CGame.gameState != null) {
         CGame.gameState.stopAllSounds();
         if(GameState.bgReserved) {
            GameState.resumeBg();
         }
      }

      busyDrawing = false;
      busyPaint = false;
      wasHidden = false;
      ScriptManager.queueStop();
   }

   /**
    * Marks slot 31 as active, saves CGame.active once, and mutes. The check on savedMuteState
    * keeps a second hide from saving the already forced false. bgReserved records whether
    * background sound was playing so the show event can resume it.
    */
   public static void onHideEvent() {
      System.err.println("###### hideEvent");
      if(System.currentTimeMillis() < Engine.ignoreEventsUntil) {
         return;
      }

      if(Engine.engineBusy) {
         return;
      }

      clearAllFlags(true);
      activeFlags[31] = 1;
      activeFlags[30] = 1;
      wasHidden = true;
      Engine.keyFlags = 0;
      if(savedMuteState == -1) {
         savedMuteState = (byte)(CGame.active?1:0);
         CGame.active = false;
      }

      if(CGame.gameState != null) {
         CGame.gameState.stopAllSounds();
         GameState.bgReserved = GameState.bgPlaying;
         GameState.pauseBg();
      }

      ScriptManager.queueStart();
   }

   /**
    * showCount and hidden are updated before any early return, so they count every call, even with
    * notifyDisabled set. The clip is reset to the full logical screen before the show handling.
    */
   protected void showNotify() {
      ++showCount;
      hidden = false;
      System.err.println("showNotify 1 " + notifyDisabled);
      if(notifyDisabled) {
         return;
      }

      this.resetInputFlags();
      if(System.currentTimeMillis() < Engine.ignoreEventsUntil) {
         return;
      }

      if(Engine.engineBusy) {
         return;
      }

      screenGraphics.setClip(0, 0, this.getLogicalWidth(), this.getLogicalHeight());
      onShowEvent();
   }

   /**
    * Like showNotify, the counter and hidden change before the guards that may skip onHideEvent.
    */
   protected void hideNotify() {
      ++hideCount;
      hidden = true;
      System.err.println("hideNotify 1 " + notifyDisabled);
      if(notifyDisabled) {
         return;
      }

      if(System.currentTimeMillis() < Engine.ignoreEventsUntil) {
         return;
      }

      if(Engine.engineBusy) {
         return;
      }

      onHideEvent();
   }

   /**
    * Runs the hide handling without the timing and busy checks of hideNotify; run() uses it before
    * shutdown.
    */
   public void pauseView() {
      onHideEvent();
   }

   protected void sizeChanged(int w, int h) {
      System.err.println("onSizeChanged");
   }

   /**
    * Draws text in the default font, with '\n' or '|' as line breaks, and returns the block height
    * counted before wrapping. The count skips a break in the last character, so "a|b|" counts 2
    * lines. Anchor bit 1 puts the block above yPos; otherwise bit 4 centers it vertically, and 3
    * lines of height 12 start 18 above yPos. Bit 2 right-aligns each line, otherwise bit 4 centers
    * it. Anchor 5 gives a block ending at yPos, centered on xPos.
    */
   public static int drawMultilineText(Painter layer, String text, int xPos, int yPos, int anchor, boolean withBackground) {
      layer.setClip(0, 0, CGame.gameCanvas.getWidth(), CGame.gameCanvas.getHeight());
      String remaining = text.replace('\n', '|');
      int maxWidth = CGame.gameCanvas.getWidth();
      int lineCount = 1;

      for(int pos = 0; pos < remaining.length() - 1; ++pos) {
         if(remaining.charAt(pos) == '|') {
            ++lineCount;
         }
      }

      Font font = Font.getDefaultFont();
      int lineHeight = font.getHeight();
      int totalHeight = lineHeight * lineCount;
      int lineY = yPos;
      if((anchor & 1) != 0) {
         lineY -= totalHeight;
      } else if((anchor & 4) != 0) {
         lineY -= totalHeight / 2;
      }

      int lineIndex = 0;
      int lineEnd;

      do {
         lineEnd = remaining.indexOf('|', 0);
         String part;
         if(lineEnd == -1) {
            part = remaining;
            remaining = "";
         } else {
            part = remaining.substring(0, lineEnd);
            remaining = remaining.substring(lineEnd + 1);
         }

         int partWidth = font.charsWidth(part.toCharArray(), 0, part.length());
         // a line wider than the screen is broken at the last space that still fits
         if(partWidth > maxWidth) {
            int lastSpace = -1;
            int lastSpaceWidth = -1;
            int breakAt = 0;
            int iPos = 0;

            // breakAt is the longest prefix narrower than the screen, moved back to the last space
            // after the first character when there is one. The rest is pushed in front of the
            // remaining text, as a line of its own, and lineEnd is set so the loop keeps going. A
            // space break carries the space into the next line, where it is no break point.
            while(iPos < part.length() - 1) {
               String prefix = part.substring(0, iPos);
               partWidth = font.charsWidth(prefix.toCharArray(), 0, prefix.length());
               if(part.charAt(iPos) == ' ' && iPos > 0) {
                  lastSpace = iPos;
                  lastSpaceWidth = partWidth;
               }

               if(partWidth < maxWidth) {
                  breakAt = iPos;
                  ++iPos;
                  continue;
               }

               if(lastSpace != -1) {
                  breakAt = lastSpace;
                  partWidth = lastSpaceWidth;
               }
               break;
            }

            if(breakAt != 0) {
               remaining = part.substring(breakAt) + (lineEnd == -1?"":"|") + remaining;
               part = part.substring(0, breakAt);
               partWidth = font.charsWidth(part.toCharArray(), 0, part.length());
               lineEnd = breakAt;
            }
         }

         int lineX = xPos;
         if((anchor & 2) != 0) {
            lineX -= partWidth;
         } else if((anchor & 4) != 0) {
            lineX -= partWidth / 2;
         }

         if(withBackground) {
            // The background is a black box per line, sized to that line's width, with the text
            // then drawn in white.
            layer.setColor(0, 0, 0);
            layer.fillRect(lineX, lineY, partWidth, lineHeight);
            layer.setColor(255, 255, 255);
         }

         char[] chars = part.toCharArray();
         layer.drawChars(font, chars, 0, chars.length, lineX, lineY);
         lineY += lineHeight;
      } while(lineEnd != -1);

      return totalHeight;
   }

   /**
    * Fills a square of the larger canvas side, so the black background covers the screen in either
    * orientation, then centers the message.
    */
   public void drawMessageBox(Painter layer, String message) {
      int w = this.getWidth();
      int h = this.getHeight();
      int ms = w > h?w:h;
      layer.setClip(0, 0, ms, ms);
      layer.setColor(0, 0, 0);
      layer.fillRect(0, 0, ms, ms);
      layer.setColor(255, 255, 255);
      drawMultilineText(layer, message, w / 2, h / 2, 4, true);
   }

   /**
    * scrollOffset is set to 0 first, so the line is drawn at x 0 whatever handleKey did to it.
    */
   private final int drawTextLine(Painter layer, String text, int lineIdx) {
      scrollOffset = 0;
      return drawMultilineText(layer, text, scrollOffset, lineIdx, 0, true);
   }

   private final void drawVersion(Painter layer) {
      int y = 0;
      if(debugVisible) {
         y += this.drawTextLine(layer, "ver: " + Engine.versionName, y);
      }

   }

   /**
    * Paints synchronously on the calling thread instead of through repaint, then flushes the
    * off-screen buffer to the display.
    */
   public void repaintNow() {
      if(pauseDepth > 0) {
         return;
      }

      this.paint(screenGraphics);
      this.flushGraphics();
   }

   /**
    * Chooses the first menu sprite frame. In loop mode it cycles through frames steps: start 10,
    * step 2, frames 3 gives 10, 12, 14, 10. A new start restarts the cycle. Otherwise the frame
    * follows Engine.progress clamped to 0 to 100: start 10, step 2, frames 5 at 50 percent gives
    * 10 + 2 × 2 = 14.
    */
   public void updateScrollOffset() {
      int start = Engine.scrollStart;
      int frames = Engine.scrollFrames;
      int step = Engine.scrollStep;
      if(Engine.scrollLoop) {
         if(start != lastScrollTick) {
            scrollAccum = 0;
         }

         lastScrollTick = start;
         frameOffset = scrollAccum + start;
         scrollAccum += step;
         if(scrollAccum >= frames * step) {
            scrollAccum = 0;
         }

         if(scrollAccum < 0) {
            scrollAccum = (frames - 1) * step;
         }
      } else {
         int pct = Engine.progress;
         if(pct < 0) {
            pct = 0;
         }

         if(pct > 100) {
            pct = 100;
         }

         frameOffset = start + step * (frames * pct / 100);
      }

   }

   /**
    * Draws scrollStep consecutive sprite frames, all at the same menu position. Only the first
    * frame is checked against spriteCount.
    */
   public void drawScrollList(Painter layer) {
      if(Engine.menuActive && Engine.menuSprites != null) {
         this.updateScrollOffset();
         boolean hasSheet = Engine.menuSprites.sheetImages != null && Engine.menuSprites.sheetImages[0] != null;
         if(frameOffset < Engine.menuSprites.spriteCount && hasSheet) {
            layer.setClip(0, 0, this.getLogicalWidth(), this.getLogicalHeight());
            int xStart = Engine.menuX;
            int yStart = Engine.menuY;

            for(int i = 0; i < Engine.scrollStep; ++i) {
               Engine.menuSprites.paintSprite(layer, frameOffset, xStart, yStart, false);
               ++frameOffset;
            }

         }
      }
   }

   /**
    * The background fill covers a square of the larger side plus one pixel. A negative progress
    * hides the bar. The bar sits twice barBottomMargin above the bottom; the first fill colour
    * covers the whole interior, and the second covers only the progress part of width fillW - 1.
    */
   public void drawOverlay(Painter layer) {
      int size;
      if(Engine.drawBackground) {
         layer.setClip(0, 0, Engine.logicalWidth, Engine.logicalHeight);
         layer.setColor(Engine.bgRed, Engine.bgGreen, Engine.bgBlue);
         size = Engine.logicalWidth > Engine.logicalHeight?Engine.logicalWidth:Engine.logicalHeight;
         layer.fillRect(0, 0, size + 1, size + 1);
      }

      if(Engine.drawMenu) {
         this.drawScrollList(layer);
      }

      if(Engine.drawProgress && Engine.progress >= 0) {
         size = Engine.logicalWidth;
         int barTop = Engine.logicalHeight;
         // The bar's width is the screen width less the left offset and the right
         // margin. For example, a width of 200 with a border of 2 at 50 percent gives fillW 98.
         int barWidth = size - Engine.barX - Engine.barRightMargin;
         barTop -= 2 * Engine.barBottomMargin;
         int barH = Engine.barHeight;
         int pct = Engine.progress;
         if(pct > 100) {
            pct = 100;
         }

         int fillW = (barWidth - Engine.barBorder * 2) * pct / 100;
         layer.setClip(Engine.barX - 1, barTop - 1, barWidth + 2, barH + 2);
         // innerH is raised by one before use, so the interior is barH minus twice the border.
         int innerH = barH - Engine.barBorder * 2 - 1;
         if(Engine.drawShadow) {
            layer.setColor(Engine.shadowRed, Engine.shadowGreen, Engine.shadowBlue);
            layer.fillRect(Engine.barX, barTop, barWidth, barH);
         }

         layer.setColor(Engine.borderRed, Engine.borderGreen, Engine.borderBlue);
         layer.drawRect(Engine.barX - 1, barTop - 1, barWidth + 1, barH + 1);
         ++innerH;
         layer.setColor(Engine.fillRed, Engine.fillGreen, Engine.fillBlue);
         layer.fillRect(Engine.barX + Engine.barBorder, barTop + Engine.barBorder, barWidth - Engine.barBorder * 2 - 1, innerH);
         layer.setColor(Engine.emptyRed, Engine.emptyGreen, Engine.emptyBlue);
         layer.fillRect(Engine.barX + Engine.barBorder, barTop + Engine.barBorder, fillW - 1, innerH);
      }

      this.drawStatusText(layer);
   }

   /**
    * Replaces "%d" in labelFormat with the progress, capped at 100. The suffix starts three
    * characters after "%d", skipping one character, so "Loading %d%%" at 45 gives "Loading 45%".
    * It is drawn bottom-centered above the bar margin.
    */
   public void drawStatusText(Painter layer) {
      if(Engine.showLabel) {
         int centerX = Engine.logicalWidth / 2;
         int textY = Engine.logicalHeight - 2 * Engine.barBottomMargin - 5;
         layer.setClip(0, 0, Engine.logicalWidth, Engine.logicalHeight);
         layer.setColor(Engine.labelRed, Engine.labelGreen, Engine.labelBlue);
         int formatPos = Engine.labelFormat.indexOf("%d");
         String outText;
         if(formatPos != -1) {
            String prefix = Engine.labelFormat.substring(0, formatPos);
            String suffix = "";
            if(formatPos + 3 < Engine.labelFormat.length()) {
               suffix = Engine.labelFormat.substring(formatPos + 3);
            }

            int pct = Engine.progress;
            if(pct > 100) {
               pct = 100;
            }

            outText = prefix + pct + suffix;
         } else {
            outText = Engine.labelFormat;
         }

         drawMultilineText(layer, outText, centerX, textY, 5, false);
      }

   }

   /**
    * Copies a region into a new RGB image with uniform alpha. Alpha is given as a percent clamped
    * to 0 to 100, so 50 becomes 127. Pixels of pure magenta, 0xFF00FF, become fully transparent.
    * Any exception, such as a region outside the source, is logged and gives null.
    */
   public static Image createAlphaImage(Image sourceImage, int x, int y, int width, int height, int alpha) {
      if(sourceImage == null) {
         return null;
      } else {
         if(alpha < 0) {
            alpha = 0;
         }

         if(alpha > 100) {
            alpha = 100;
         }

         alpha = alpha * 255 / 100;
         int magenta = 16711935;
         int opaqueAlpha = alpha << 24;
         Image result = null;

         try {
            int pixelCount = width * height;
            int[] pixels = new int[pixelCount];
            sourceImage.getRGB(pixels, 0, width, x, y, width, height);

            // magenta pixels become fully transparent
            for(int index = 0; index < pixelCount; ++index) {
               int rgb = pixels[index] & 16777215;
               if(rgb != magenta) {
                  pixels[index] = rgb | opaqueAlpha;
               } else {
                  pixels[index] = 0;
               }
            }

            result = Image.createRGBImage(pixels, width, height, true);
         } catch (Exception ex) {
            System.err.println("alpha img ex " + ex.toString());
            System.err.println("image size: " + sourceImage.getWidth() + "x" + sourceImage.getHeight());
            System.err.println("coords: " + x + "x" + y + " size: " + width + "x" + height);
         }

         return result;
      }
   }

   /**
    * Centers the splash image for three paints and then drops it. defaultImageDone is already
    * true, so updateLogic never loads it again.
    */
   public void drawDefaultImage(Painter layer) {
      if(this.defaultImage != null) {
         this.defaultImageDone = true;
         int screenWidth = this.getLogicalWidth();
         int screenHeight = this.getLogicalHeight();
         int imageWidth = this.defaultImage.getWidth();
         int imageHeight = this.defaultImage.getHeight();
         int x = (screenWidth - imageWidth) / 2;
         int y = (screenHeight - imageHeight) / 2;
         layer.drawImage(this.defaultImage, x, y, 0, false);
         ++this.defaultImageDraws;
         if(this.defaultImageDraws > 2) {
            this.defaultImage = null;
         }

      }
   }

   /**
    * Wraps the Graphics in a Sequencer. inPaint lets tickFrame wait for this paint to end, and any
    * Throwable is logged so painting cannot kill the loop.
    */
   public void paint(Graphics g) {
      inPaint = true;

      try {
         this.renderFrame(new Sequencer(g));
      } catch (Throwable e) {
         System.err.println("paint ex " + e.toString());
      }

      inPaint = false;
   }

   /**
    * Picks exactly one thing to draw, in this priority: the error box, nothing before CGame.ready,
    * the rotate prompt when the orientation is wrong, only the version line while paused once the
    * splash is gone, or the full frame.
    */
   public void renderFrame(Painter layer) {
      if(Engine.showError) {
         this.drawMessageBox(layer, Engine.errorText);
      } else if(!CGame.ready) {
         ;
      } else if(!isOrientationValid()) {
         this.drawMessageBox(layer, "Please switch your|screen to continue.");
      } else if(pauseDepth > 0 && this.defaultImage == null) {
         this.drawVersion(layer);
         busyDrawing = false;
         busyPaint = false;
      } else {
         layer.setClip(0, 0, this.getLogicalWidth(), this.getLogicalHeight());

         try {
            Image offscreen = null;
            // When FallbackGame asks for a capture, the frame is rendered into a fresh image,
            // copied to the screen, and cropped into pendingImages[eventCount] from
            // FallbackGame.lastX, lastY, frameTime and imageTileCountY.
            if(FallbackGame.drawPending) {
               offscreen = Image.createImage(Engine.logicalWidth, Engine.logicalHeight);
               this.renderGame(new Sequencer(offscreen));
            } else {
               this.renderGame(layer);
            }

            if(FallbackGame.drawPending) {
               layer.drawImage(offscreen, 0, 0, 0, false);
               FallbackGame.drawPending = false;
               if(FallbackGame.pendingImages != null) {
                  if(FallbackGame.pendingImages[FallbackGame.eventCount] != null) {
                     FallbackGame.pendingImages[FallbackGame.eventCount] = null;
                  }

                  FallbackGame.pendingImages[FallbackGame.eventCount] = Image.createImage(offscreen, FallbackGame.lastX, FallbackGame.lastY, FallbackGame.frameTime, FallbackGame.imageTileCountY, 0);
               }
            }

            this.drawVersion(layer);
            this.drawMultilineText(layer, "dummy", 0, -10, 1, false);
         } catch (Exception e) {
            ;
         }

         this.drawDefaultImage(layer);
         busyDrawing = false;
         busyPaint = false;
      }
   }

   /**
    * Turning it on recomputes the layout through Engine.updateLayout; turning it off drops the
    * back buffer.
    */
   public static void setBackBufferActive(boolean active) {
      backBufferActive = active;
      if(active) {
         Engine.updateLayout();
      } else {
         snapshotImage = null;
      }

   }

   /**
    * Draws one game frame unless input is active or the start delay has not passed. A menu draws
    * only the overlay. Otherwise the scene is rendered after initGame has finished and no other
    * draw is running. It goes into snapshotImage, which is then copied to the screen, or straight
    * onto the layer. frameTicks counts each frame that is not skipped for input, including the
    * delayed ones.
    */
   public void renderGame(Painter layer) {
      layer.setAlpha(255);
      if(CGame.inputActive) {
         ;
      } else {
         ++frameTicks;
         if(frameTicks < startDelayFrames) {
            ;
         } else {
            if(Engine.noNetwork) {
               this.drawMessageBox(layer, "There is no internet connection available.\nLeaving now.");
            } else {
               // A game's first frame, also after a slot switch, is cleared to white. Later frames
               // are cleared to black only while the view is offset.
               if(clearScreenPending || Engine.offsetX != 0 || Engine.offsetY != 0) {
                  layer.setClip(0, 0, this.getLogicalWidth(), this.getLogicalHeight());
                  if(clearScreenPending) {
                     layer.setColor(255, 255, 255);
                  } else {
                     layer.setColor(0, 0, 0);
                  }

                  layer.fillRect(0, 0, this.getLogicalWidth(), this.getLogicalHeight());
                  clearScreenPending = false;
               }

               if(!CGame.ready) {
                  ;
               } else {
                  if(Engine.menuActive) {
                     if(snapshotImage != null) {
                        this.drawOverlay(new Sequencer(snapshotImage));
                        this.drawSnapshot(layer);
                     } else {
                        this.drawOverlay(layer);
                     }
                  } else {
                     this.hudReady = true;
                     if(!this.initDone) {
                        ;
                     } else {
                        if(!busyDrawing) {
                           busyDrawing = true;
                           int logicalWidth = Engine.logicalWidth;
                           int logicalHeight = Engine.logicalHeight;

                           try {
                              if(snapshotImage != null) {
                                 Painter bufferLayer = new Sequencer(snapshotImage);
                                 // After a layout change, paints the top, left, right and bottom
                                 // border bands of the back buffer in the clear colour, once.
                                 if(Engine.needsLayout) {
                                    bufferLayer.setColor(Engine.clearRed, Engine.clearGreen, Engine.clearBlue);
                                    bufferLayer.setClip(0, 0, logicalWidth, logicalHeight);
                                    bufferLayer.fillRect(0, 0, logicalWidth, Engine.topBand);
                                    bufferLayer.fillRect(0, Engine.topBand, Engine.leftBand, logicalHeight);
                                    bufferLayer.fillRect(logicalWidth - Engine.rightBand, Engine.topBand, Engine.rightBand, logicalHeight);
                                    bufferLayer.fillRect(Engine.leftBand, logicalHeight - Engine.bottomBand, logicalWidth, Engine.bottomBand);
                                    Engine.needsLayout = false;
                                 }

                                 if(Engine.scriptRunning) {
                                    Engine.renderScene(bufferLayer);
                                 }

                                 this.drawSnapshot(layer);
                              } else if(Engine.scriptRunning) {
                                 Engine.renderScene(layer);
                              }

                              this.nowMillis = System.currentTimeMillis();
                              ++this.framesSinceFps;
                              // Counts rendered frames per window of more than 999 ms into
                              // fpsLast.
                              if(this.nowMillis - this.fpsWindowStart > 999L) {
                                 this.fpsLast = (int)this.framesSinceFps;
                                 this.framesSinceFps = 0L;
                                 this.fpsWindowStart = System.currentTimeMillis();
                              }
                           } catch (Exception e) {
                              e.printStackTrace();
                           }

                           busyDrawing = false;
                           busyPaint = false;
                        }

                     }
                  }
               }
            }
         }
      }
   }

   /**
    * Transform 5 and 6 are the MIDP Sprite rotations by 90 and 270 degrees, chosen for rotated
    * screen modes 1 and 2. The buffer is drawn at the top-left corner with no offset.
    */
   void drawSnapshot(Painter layer) {
      int transform = 0;
      if(Engine.rotated) {
         if(Engine.screenMode == 1) {
            transform = 5;
         } else if(Engine.screenMode == 2) {
            transform = 6;
         }
      }

      int offsetX = Engine.offsetX;
      int offsetY = Engine.offsetY;
      layer.setClip(0, 0, this.getWidth(), this.getHeight());
      layer.getGraphics().drawRegion(snapshotImage, 0, 0, snapshotImage.getWidth(), snapshotImage.getHeight(), transform, 0, 0, 0);
   }

   /**
    * The first call tries default.jpg and then default.png, and paints a found splash at once.
    * Outside input and pause it waits one second after the canvas returns from being hidden, saves
    * when asked, and updates the fps figure once more than 999 ms have passed.
    */
   public void updateLogic() {
      if(Engine.engineStopped) {
         ;
      } else {
         if(!this.defaultImageDone && this.defaultImage == null) {
            this.defaultImage = Engine.loadImage("default.jpg", null);
            if(this.defaultImage == null) {
               this.defaultImage = Engine.loadImage("default.png", null);
            }

            if(this.defaultImage != null) {
               System.err.println("default.png loaded");
               this.repaintNow();
            } else {
               System.err.println("default.png not found");
               this.defaultImageDone = true;
            }
         }

         if(CGame.inputActive) {
            ;
         } else if(pauseDepth > 0) {
            ;
         } else {
            ++this.updateTicks;
            if(wasHidden && CGame.gameCanvas.isShown()) {
               try {
                  Thread.sleep(1000L);
               } catch (InterruptedException e) {
                  ;
               }

               wasHidden = false;
            }

            if(saveRequested) {
               Engine.saveAll();
            }

            this.currentTime = System.currentTimeMillis();
            ++this.frameCountAcc;
            if(this.currentTime - this.lastFpsTime > 999L) {
               fps = (int)this.frameCountAcc;
               this.frameCountAcc = 0L;
               this.lastFpsTime = System.currentTimeMillis();
            }

         }
      }
   }

   public static void markTick() {
      lastTickTime = System.currentTimeMillis();
      lastRenderTime = lastTickTime;
   }

   /**
    * Each call runs at most one frame. It returns false when the next frame has been queued
    * through callSerially, so run() is entered again. It returns true when the frame ends while
    * CGame.ready is false, also in the key reset wait, and run() then shuts the game down.
    */
   public boolean tickFrame() {
      if(!firstTick) {
         lastRenderTime = System.currentTimeMillis();
         firstTick = true;
      }

      long nowTime = System.currentTimeMillis();

      // While keyFlags is non-zero, the frame only waits 50 ms and requeues itself, with no logic
      // or paint.
      if(Engine.keyFlags != 0) {
         markTick();

         try {
            Thread.sleep(50L);
         } catch (InterruptedException e) {
            ;
         }

         if(CGame.ready) {
            CGame.display.callSerially(this);
            return false;
         }

         return true;
      } else {
         while(inPaint) {
            try {
               Thread.sleep(100L);
            } catch (Exception e) {
               ;
            }
         }

         this.updateLogic();

         // Masking with 15 keeps the ring index in 0 to 15; the replaced sample is subtracted
         // before the new one is added, keeping avgFrameSum equal to the sum of the last 16.
         this.frameIndex = this.frameIndex + 1 & 15;
         this.avgFrameSum -= this.frameTimes[this.frameIndex];
         this.avgFrameSum += fps;
         this.frameTimes[this.frameIndex] = fps;
         if(!this.gameFinished && !Engine.engineStopped) {
            this.repaintNow();
            // gameFinished is checked again after painting, so a game that ends during the frame
            // is finished at once.
            if(this.gameFinished) {
               Engine.finishGame();
            }
         }

         lastTickTime = System.currentTimeMillis();
         int delay = frameDelayMs;
         if(targetFps > 0) {
            delay = 1000 / targetFps;
         }

         // wait out the rest of the frame, at least 5 ms
         long elapsed = lastTickTime - nowTime;
         long remaining = delay - elapsed;
         if(remaining <= 5L) {
            remaining = 5L;
         }

         long startWait = System.currentTimeMillis();
         long deadline = startWait + remaining;

         while(true) {
            Thread.yield();
            long now = System.currentTimeMillis();
            if(now > deadline) {
               // A pending reload reloads the current slot and reruns initGame at the end of the
               // frame, before the next one is queued.
               if(Engine.reloadPending) {
                  Engine.reloadPending = false;
                  Engine.loadSlot(Engine.currentSlot);
                  this.initGame();
               }

               if(CGame.ready) {
                  CGame.display.callSerially(this);
                  return false;
               }

               return true;
            }

            try {
               // Sleeps until about 2 ms before the deadline when more than 3 ms remain, then
               // spins with yield until the deadline passes.
               long sleepMs = deadline - now - 2L;
               if(sleepMs > 3L) {
                  Thread.sleep(sleepMs);
               }
            } catch (Exception e) {
               ;
            }
         }
      }
   }

   /**
    * Entered once on the thread from startThread and then for each frame that tickFrame queues
    * with callSerially, so it must return quickly. When tickFrame ends the loop, a finished game
    * outside a menu only sets exitRequested. Any other end, or a Throwable, stops the engine,
    * reports the first crash text with statusText appended, hides the view and shuts the game
    * down.
    */
   public void run() {
      if(!this.initDone) {
         this.setFullScreenMode(true);
         this.initGame();
      }

      try {
         if(!this.tickFrame()) {
            return;
         }

         if(this.gameFinished && !Engine.menuActive) {
            this.exitRequested = true;
            System.err.println("exitGameThread");
            return;
         }
      } catch (Throwable e) {
         Engine.setRunning(false);
         e.printStackTrace();
         if(crashReport.length() == 0) {
            crashReport = "crashed: \n" + e.toString() + " \n" + e.getMessage();
            crashReport = crashReport + "\n" + statusText;
         }
      }

      if(crashReport.length() != 0) {
         Engine.reportError(120000, crashReport);
      }

      CGame.gameCanvas.pauseView();
      CGame.shutdownGame();
   }

   /**
    * When the audio device becomes unavailable, runs the hide handling and then the show handling
    * 100 ms later, pausing and resuming sound through the saved state.
    */
   public void playerUpdate(Player player, String event, Object data) {
      if(event.equals("deviceUnavailable")) {
         try {
            onHideEvent();
            Thread.sleep(100L);
            onShowEvent();
         } catch (InterruptedException e) {
            ;
         }
      }

   }
}
