/*
 * Plays sound effects and background music through the MIDP media API, with nearly all state held
 * in static fields. The constructor reads /s.map, fills soundTypes and default paths, and either
 * preloads a player per sound or, when any type byte is 7, 8 or 9, sets flag 0x80 so startPlayer
 * builds a fresh player on each play. playSound stops or releases the current player as the flags
 * direct, then calls startPlayer inline or, with flag 0x4, from a SoundStartThread while switching
 * blocks further calls. Background music runs on bgPlayer; playBgPair prepares nextBgPlayer, and
 * playerUpdate promotes it when the first track ends. sfxPlaying, starting and startTime are
 * shared by playSound, playerUpdate and isPlaying.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public class GameState
implements PlayerListener
{
    /**
     * Loop count for effect players, taken from Engine.defaultLoopCount. Only when it is 1 do
     * isPlaying and playerUpdate clear sfxPlaying by themselves.
     */
    public static int loopCount;
    /**
     * Bits as read here: 0x80 makes a new player per play, 0x2 prefetches during preload, 0x4
     * starts on a thread, 0x10 prefetches before a start, and 0x20 deallocates when another index
     * is requested.
     */
    public static int flags;
    /**
     * True while a threaded start is pending. playSound ignores every call meanwhile, and
     * startPlayer's finally block clears it.
     */
    public static boolean switching = false;
    /**
     * Set by stopSound to the index that was playing. Each playSound resets it to -1.
     */
    public static int previousIndex = -1;
    /**
     * Filled only in preload mode. It has 64 slots so that any index setPath accepts fits.
     */
    public static Player[] sounds;
    public static Player currentPlayer;
    public static byte[] indexMap;
    /**
     * One type byte per sound. getSoundMimeType uses it when a path has no known extension.
     */
    public static byte[] soundTypes;
    /**
     * Resource path for each slot. The constructor sets "/0", "/1", and so on; setPath replaces
     * them.
     */
    public static String[] soundPaths = new String[64];
    public static byte indexCount;
    public static byte soundCount;
    public static String tag = "0";
    /**
     * Index that startPlayer last started. It is -1 after a stop, a release or a deallocate.
     */
    public int playingIndex = -1;
    /**
     * Index that was last prefetched under flag 0x10, so a repeat of the same sound skips the
     * prefetch and the 0x20 deallocate.
     */
    public int prefetchedIndex = -1;

    public static int sfxVolume = 100;

    public static Player bgPlayer;
    /**
     * Second track of a pair, realized and prefetched but not started. It waits for the first
     * track's end-of-media.
     */
    public static Player nextBgPlayer;
    public static int bgVolume = 100;
    public static boolean bgPlaying = false;
    public static boolean bgReserved = false;
    public static String bgPath = null;
    /**
     * Kept so resumeBg can rebuild a looping track that pauseBg released.
     */
    private static boolean bgLoop;

    /**
     * Shared "an effect is sounding" flag. playSound and the "started" event set it; end events,
     * failures and isPlaying's timeout clear it.
     */
    public static boolean sfxPlaying = false;
    public static long startTime = 0;
    public static boolean starting = false;
    long lastTime = 0;

    public GameState()
    {
        try
        {
            // Layout: one count byte, that many index bytes, a second count byte, and that many
            // type bytes. Counts are cast to byte, so a count above 127 goes negative, array
            // creation throws, and the catch below ends construction.
            InputStream in = Engine.openStream("/s.map");
            indexCount = (byte)in.read();
            indexMap = new byte[indexCount];

            for (int i = 0; i < indexCount; i++)
            {
                indexMap[i] = (byte)in.read();
            }

            soundCount = (byte)in.read();
            soundTypes = new byte[soundCount];

            for (int i = 0; i < soundCount; i++)
            {
                soundTypes[i] = (byte)in.read();
            }

            in.close();
        }
        catch (Exception e)
        {
            // On any read failure, construction stops before the preload and before loopCount is
            // assigned.
            return;
        }

        for (int i = 0; i < soundCount; i++)
        {
            // A single type 7, 8 or 9 switches the whole set to per-play creation and also clears
            // bit 0x8.
            if (soundTypes[i] == 7 || soundTypes[i] == 8 || soundTypes[i] == 9)
            {
                flags |= 0x80;
                flags &= ~8;
                break;
            }
        }

        for (int i = 0; i < soundCount; i++)
        {
            // Default paths have no dot, so their MIME type comes from soundTypes unless setPath
            // gives an extension.
            soundPaths[i] = "/" + i;
        }

        if ((flags & 0x80) == 0)
        {
            sounds = new Player[64];
            System.err.println("preload all sounds");

            for (int i = 0; i < soundCount; i++)
            {
                try
                {
                    sounds[i] = createPlayer(i);
                    sounds[i].realize();
                    // The canvas listens to each preloaded player; startPlayer adds this object as
                    // a listener only when it starts one.
                    sounds[i].addPlayerListener(CGame.gameCanvas);

                    if ((flags & 0x2) != 0)
                    {
                        sounds[i].prefetch();
                    }
                }
                catch (Exception e)
                {
                    Engine.logError("SoundPlayer createPlayer/realize error");
                    Engine.logError("SoundPlayer createPlayer/realize error\n" + e.getMessage());
                    // The first failure ends the preload. Later slots stay null, and playSound
                    // then ignores those indexes in preload mode.
                    return;
                }
            }

            System.err.println("preload all sounds done");
        }

        loopCount = Engine.defaultLoopCount;
    }

    /**
     * Accepts 0 to 63. For example, setPath(7, "7.wav") stores "/7.wav". Any other index returns
     * false and changes nothing.
     */
    public boolean setPath(int index, String path)
    {
        if (index < 0 || index >= 64)
        {
            return false;
        }
        else
        {
            soundPaths[index] = "/" + path;
            return true;
        }
    }

    /**
     * Returns null for a bad index, an unset path or any failure. On failure it closes the stream
     * if one was opened.
     */
    private Player createPlayer(int index)
    {
        if (index < 0 || index >= 64)
        {
            return null;
        }

        String path = soundPaths[index];
        if (path == null)
        {
            return null;
        }
        InputStream in = null;
        try
        {
            String type = getSoundMimeType(index);
            in = Engine.openStream(path);
            return javax.microedition.media.Manager.createPlayer(in, type);
        }
        catch (Exception exception)
        {
            try
            {
                // If openStream itself threw, in is still null; the NullPointerException this
                // raises is swallowed by the empty catch.
                in.close();
            }
            catch (Exception exception1)
            {
            }
            return null;
        }
    }

    /**
     * Clamps to 0–100, so 150 becomes 100 and -5 becomes 0. The value is stored even without a
     * bgPlayer: getControl on null throws, the catch swallows it, and playBg applies the stored
     * level later.
     */
    public static void setBgVolume(int level)
    {
        bgVolume = level;

        if (bgVolume > 100)
        {
            bgVolume = 100;
        }
        else if (bgVolume < 0)
        {
            bgVolume = 0;
        }

        try
        {
            VolumeControl volumecontrol = (VolumeControl)bgPlayer.getControl("VolumeControl");
            if (volumecontrol != null)
            {
                volumecontrol.setLevel(bgVolume);
            }
        }
        catch (Exception exception)
        {
        }
    }

    public static int getBgVolume()
    {
        return bgVolume;
    }

    /**
     * Pausing stops and releases the player entirely, so resumeBg must rebuild it.
     */
    public static void pauseBg()
    {
        System.err.println("pauseBGMusic");

        try
        {
            stopBg(0);
            bgPlaying = false;
        }
        catch (Exception exception)
        {
            System.err.println("pauseBGMusic ex " + exception.toString());
        }
    }

    public static void resumeBg()
    {
        System.err.println("resumeBGMusic");

        try
        {
            // After a stop, only a looping track is rebuilt, from bgPath. For a non-looping one,
            // start on the null player throws inside the try, so bgPlaying stays false.
            if (bgPlayer == null && bgLoop)
            {
                playBg(bgPath, 0, bgLoop);
            }
            else
            {
                bgPlayer.start();
            }

            bgPlaying = true;
        }
        catch (Exception exception)
        {
        }
    }

    /**
     * Stops, yields, then deallocates and closes, and sets bgPlaying false even if a step threw.
     */
    public static void stopBg(int i)
    {
        System.err.println("stopBGMusic");

        try
        {
            // A pair's prepared second track is released first, so no end of the first track
            // can start it.
            if (nextBgPlayer != null)
            {
                nextBgPlayer.close();
                nextBgPlayer = null;
            }

            if (bgPlayer != null)
            {
                bgPlayer.stop();
                Thread.yield();
                bgPlayer.deallocate();
                bgPlayer.close();
                bgPlayer = null;
            }
        }
        catch (Exception exception)
        {
            System.err.println("stopBGMusic ex " + exception.toString());
        }

        bgPlaying = false;
    }

    /**
     * bgPath is recorded before the hidden check, so a track requested while hidden can still
     * start on a later resumeBg when looping.
     */
    public static void playBg(String path, int i, boolean loop)
    {
        bgLoop = loop;
        stopBg(0);
        bgPath = path;

        if (GameView.hidden)
        {
            return;
        }

        try
        {
            // Same mapping as getMimeType: case-insensitive, with audio/mpeg for an unknown or
            // missing extension.
            String type = "audio/mpeg";
            int dot = path.lastIndexOf('.');

            if (dot != -1)
            {
                String extension = path.substring(dot + 1);
                extension = extension.toLowerCase();

                if (extension.compareTo("mp3") == 0)
                {
                    type = "audio/mpeg";
                }
                else if (extension.compareTo("wav") == 0)
                {
                    type = "audio/x-wav";
                }
                else if (extension.compareTo("mid") == 0 || extension.compareTo("midi") == 0)
                {
                    type = "audio/midi";
                }
                else if (extension.compareTo("amr") == 0)
                {
                    type = "audio/amr";
                }
            }

            bgPlayer = Manager.createPlayer(Engine.openStream(path), type);
            bgPlayer.realize();
            bgPlayer.prefetch();

            if (loop)
            {
                // A count of 50000 is used here for looping playback.
                bgPlayer.setLoopCount(50000);
            }
            else
            {
                bgPlayer.setLoopCount(1);
            }

            // Volume is applied between prefetch and start, so playback begins at the stored
            // level.
            setBgVolume(bgVolume);
            bgPlayer.start();
            bgPlaying = true;
        }
        catch (Exception exception)
        {
            System.err.println("bg play exception " + exception.toString());
        }
    }

    /**
     * Case-insensitive: "Theme.MID" gives audio/midi, while "x.ogg" or a path without a dot gives
     * audio/mpeg.
     */
    public static String getMimeType(String path)
    {
        String type = "audio/mpeg";
        int dot = path.lastIndexOf('.');

        if (dot != -1)
        {
            String extension = path.substring(dot + 1);
            extension = extension.toLowerCase();

            if (extension.compareTo("mp3") == 0)
            {
                type = "audio/mpeg";
            }
            else if (extension.compareTo("wav") == 0)
            {
                type = "audio/x-wav";
            }
            else if (extension.compareTo("mid") == 0 || extension.compareTo("midi") == 0)
            {
                type = "audio/midi";
            }
            else if (extension.compareTo("amr") == 0)
            {
                type = "audio/amr";
            }
        }

        return type;
    }

    /**
     * The first track plays once; the second is prepared so playerUpdate can swap to it.
     */
    public static void playBgPair(String first, String second, boolean loop)
    {
        bgLoop = loop;
        stopBg(0);
        // bgPath holds the second track, so a resumeBg after a pause rebuilds only that one.
        bgPath = second;

        if (GameView.hidden)
        {
            return;
        }

        try
        {
            String firstType = getMimeType(first);
            bgPlayer = Manager.createPlayer(Engine.openStream(first), firstType);
            bgPlayer.realize();
            bgPlayer.prefetch();
            // Registers this object so that playerUpdate sees the first track's end-of-media.
            bgPlayer.addPlayerListener(CGame.gameState);
            bgPlayer.setLoopCount(1);
            bgPlayer.start();
            bgPlaying = true;
            setBgVolume(bgVolume);
            String secondType = getMimeType(second);
            // The second track is opened only after the first has started. If this fails,
            // nextBgPlayer may stay null, and the later swap then throws inside playerUpdate's
            // catch.
            nextBgPlayer = Manager.createPlayer(Engine.openStream(second), secondType);
            nextBgPlayer.realize();
            nextBgPlayer.prefetch();

            if (loop)
            {
                nextBgPlayer.setLoopCount(50000);
            }
            else
            {
                nextBgPlayer.setLoopCount(1);
            }
        }
        catch (Exception exception)
        {
            System.err.println("bg play exception " + exception.toString());
        }
    }

    /**
     * Case-sensitive, unlike getMimeType, and it also accepts "mpeg". Unknown extensions give null
     * so the caller can fall back to the type byte.
     */
    private static String guessMimeType(String path)
    {
        int dot = path.lastIndexOf('.');

        if (dot != -1)
        {
            String extension = path.substring(dot + 1);

            if (extension.compareTo("wav") == 0)
            {
                return "audio/x-wav";
            }

            if (extension.compareTo("mid") == 0 || extension.compareTo("midi") == 0)
            {
                return "audio/midi";
            }

            if (extension.compareTo("mp3") == 0 || extension.compareTo("mpeg") == 0)
            {
                return "audio/mpeg";
            }

            if (extension.compareTo("amr") == 0)
            {
                return "audio/amr";
            }
        }

        return null;
    }

    /**
     * Order of choice: path extension, then soundTypes byte, then audio/x-wav. Example: the
     * default path "/5" has no dot, so if soundTypes[5] is 6 the result is audio/midi.
     */
    private String getSoundMimeType(int index)
    {
        if (index < 0 || index >= 64)
        {
            return "audio/x-wav";
        }

        String path = soundPaths[index];

        if (path == null)
        {
            return "audio/x-wav";
        }

        String type = guessMimeType(path);

        if (type != null)
        {
            return type;
        }

        // Guards against indexes beyond the type list read from /s.map.
        if (index < soundTypes.length)
        {
            switch (soundTypes[index])
            {
                case 6:
                {
                    return "audio/midi";
                }

                case 3:
                {
                    return "audio/x-tone";
                }

                case 7:
                {
                    return "audio/x-wav";
                }

                case 8:
                {
                    return "audio/mpeg";
                }

                case 9:
                {
                    return "audio/amr";
                }
            }
        }

        return "audio/x-wav";
    }

    /**
     * Checks sounds[index] when a preload array exists; otherwise it checks currentPlayer.
     */
    public static boolean isPlaying(int index)
    {
        Player player = currentPlayer;

        if (sounds != null && index >= 0 && index < sounds.length)
        {
            player = sounds[index];
        }

        if (player == null)
        {
            return false;
        }

        try
        {
            // 400 is Player.STARTED; seeing it sets the shared flag.
            if (player != null && player.getState() == 400)
            {
                sfxPlaying = true;
            }
        }
        catch (Exception exception)
        {
        }

        // A single-loop sound is checked again only once 1000 ms have passed since the start.
        // Example: started at t=0 and reported non-started at t=1200, it becomes false; at t=800
        // it stays true whatever the player's state.
        if (sfxPlaying && loopCount == 1)
        {
            if (System.currentTimeMillis() - startTime > 1000L)
            {
                try
                {
                    if (player.getState() != 400)
                    {
                        sfxPlaying = false;
                    }
                }
                catch (Exception e)
                {
                    sfxPlaying = false;
                }
            }
        }

        return sfxPlaying;
    }

    public void playerUpdate(final Player player, String event, Object data)
    {
        // The first track of a pair has ended: it is closed and the prepared second track is
        // promoted and started.
        if (event == "endOfMedia")
        {
            if (player == bgPlayer)
            {
                try
                {
                    bgPlayer.close();
                    bgPlayer.deallocate();
                    bgPlayer = null;
                }
                catch (Exception exception)
                {
                }

                try
                {
                    // After promotion nextBgPlayer is null. If the promoted track later ends while
                    // this object is still listening to it, start on null throws and is logged
                    // here.
                    bgPlayer = nextBgPlayer;
                    nextBgPlayer = null;
                    setBgVolume(bgVolume);
                    bgPlayer.start();
                }
                catch (Exception exception1)
                {
                    System.err.println("bg play exception " + exception1.toString());
                }
            }
        }

        // Background players that report to this listener fall through here as well, so the first
        // track's end can clear sfxPlaying too.
        if (event == "endOfMedia")
        {
            // Skipped while a new start is pending, so a stale end event does not cancel a sound
            // that playSound has just started.
            if (!starting && loopCount == 1)
            {
                sfxPlaying = false;
            }
        }
        else if (event == "started")
        {
            // Background starts also report here, because this object listens to the first track
            // of a pair.
            starting = false;
            sfxPlaying = true;
            startTime = System.currentTimeMillis();
        }
    }

    public void playSound(int index)
    {
        if (switching)
        {
            return;
        }

        // A negative index only stops whatever is playing.
        if (index < 0)
        {
            if (playingIndex >= 0)
            {
                stopSound(-1);
            }

            return;
        }

        // In preload mode, a slot that failed to load is ignored silently.
        if ((flags & 0x80) == 0 && (sounds == null || sounds[index] == null))
        {
            return;
        }

        if (currentPlayer != null)
        {
            stopPlayer(currentPlayer);

            if ((flags & 0x80) != 0)
            {
                // In per-play mode, the current player is closed only when a different index is
                // requested.
                releaseIfStale(index);
            }
            else if (flags >= 32)
            {
                if ((flags & 0x40) != 0)
                {
                }

                stopSound(-1);

                if ((flags & 0x20) != 0)
                {
                    // Deallocates unless the new index is the one already prefetched.
                    if (prefetchedIndex != index)
                    {
                        deallocateCurrent();
                    }
                }
            }
        }

        previousIndex = -1;
        // These are set before the start so that isPlaying reports true at once. playerUpdate's
        // "started" event clears starting.
        sfxPlaying = true;
        starting = true;
        startTime = System.currentTimeMillis();

        if ((flags & 0x4) == 0)
        {
            startPlayer(index);
        }
        else
        {
            // Start the sound on a separate thread
            switching = true;
            (new SoundStartThread(index, this)).start();
        }
    }

    public void startPlayer(int index)
    {
        try
        {
            // Per-play mode: the old player is stopped, closed and deallocated, then a new one is
            // created and realized.
            if ((flags & 0x80) != 0)
            {
                stopPlayer(currentPlayer);

                try
                {
                    if (currentPlayer != null)
                    {
                        currentPlayer.close();
                        currentPlayer.deallocate();
                        currentPlayer = null;
                    }
                }
                catch (Exception exception1)
                {
                }

                currentPlayer = createPlayer(index);

                // A failed creation clears sfxPlaying, and the finally block still clears
                // switching.
                if (currentPlayer == null)
                {
                    sfxPlaying = false;
                    return;
                }

                currentPlayer.realize();
            }
            else
            {
                currentPlayer = sounds[index];
            }

            if (currentPlayer == null)
            {
                sfxPlaying = false;
                return;
            }

            currentPlayer.addPlayerListener(CGame.gameCanvas);
            currentPlayer.addPlayerListener(this);

            // Prefetch happens once per index; repeat plays of the same sound skip it.
            if ((flags & 0x10) != 0)
            {
                if (prefetchedIndex != index)
                {
                    currentPlayer.prefetch();
                    prefetchedIndex = index;
                }
            }

            VolumeControl volumecontrol = (VolumeControl)currentPlayer.getControl("VolumeControl");

            if (volumecontrol != null)
            {
                volumecontrol.setLevel(sfxVolume);
            }

            // -1 from the engine means loop, and becomes 50000.
            loopCount = Engine.defaultLoopCount;

            if (loopCount == -1)
            {
                loopCount = 50000;
            }

            currentPlayer.setLoopCount(loopCount);

            try
            {
                // Rewinds so a reused preloaded player starts from the beginning. A failure here
                // is ignored and start still runs.
                currentPlayer.setMediaTime(0);
            }
            catch (Exception exception3)
            {
            }

            currentPlayer.start();
            // Set only after start succeeds; an exception leaves the previous value and clears
            // sfxPlaying.
            playingIndex = index;
        }
        catch (Exception exception)
        {
            sfxPlaying = false;
            exception.printStackTrace();
        }
        finally
        {
            // Clears the guard set by playSound for a threaded start, also when no player could be
            // made.
            switching = false;
        }
    }

    public void stopSound(int i)
    {
        try
        {
            // Records the stopped index in previousIndex before clearing playingIndex.
            previousIndex = playingIndex;
            stopPlayer(currentPlayer);

            playingIndex = -1;
        }
        catch (Exception exception)
        {
        }
    }

    public void deallocateCurrent()
    {
        try
        {
            if (currentPlayer != null)
            {
                currentPlayer.deallocate();
            }

            // prefetchedIndex is left as it was.
            playingIndex = -1;
        }
        catch (Exception exception)
        {
        }
    }

    public void releaseIfStale(int index)
    {
        try
        {
            // The same index keeps the current player.
            if (index != playingIndex)
            {
                currentPlayer.close();
                currentPlayer = null;

                playingIndex = -1;
            }
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
    }

    public void stopPlayer(Player player)
    {
        try
        {
            if (player != null)
            {
                player.stop();
                // Rewinds after stopping so the next start begins at zero. A null player is
                // ignored, and failures are swallowed.
                player.setMediaTime(0);
            }
        }
        catch (Exception exception)
        {
        }
    }

    public void stopAllSounds()
    {
        stopPlayer(currentPlayer);

        if (sounds == null)
        {
            return;
        }

        // Only the first soundCount slots are stopped.
        for (int i = 0; i < soundCount; i++)
        {
            stopPlayer(sounds[i]);
        }
    }

    public static void setSfxVolume(int level)
    {
        sfxVolume = level;

        if (sfxVolume > 100)
        {
            sfxVolume = 100;
        }
        else if (sfxVolume < 0)
        {
            sfxVolume = 0;
        }

        // When currentPlayer is null, the exception is swallowed and the loop over preloaded slots
        // still runs.
        try
        {
            VolumeControl volumecontrol = (VolumeControl)currentPlayer.getControl("VolumeControl");

            if (volumecontrol != null)
            {
                volumecontrol.setLevel(sfxVolume);
            }
        }
        catch (Exception exception1)
        {
        }

        if (sounds == null)
        {
            return;
        }

        // Walks all 64 slots and skips empty ones.
        for (int j = 0; j < sounds.length; j++)
        {
            if (sounds[j] == null)
            {
                continue;
            }

            try
            {
                VolumeControl volumecontrol1 = (VolumeControl)sounds[j].getControl("VolumeControl");

                if (volumecontrol1 != null)
                {
                    volumecontrol1.setLevel(sfxVolume);
                }
            }
            catch (Exception exception)
            {
            }
        }
    }

    public int getFlags()
    {
        return flags;
    }

    /**
     * flags is static. The constructor only sets or clears bits 0x80 and 0x8, so other bits set
     * here beforehand survive construction.
     */
    public static void setFlags(int value)
    {
        flags = value;
    }

    public void closeSounds()
    {
        try
        {
            if (currentPlayer != null)
            {
                currentPlayer.close();
                currentPlayer = null;
            }
        }
        catch (Exception exception1)
        {
        }

        if (sounds == null)
        {
            return;
        }

        try
        {
            // After this, preload-mode slots are null and playSound ignores them. One failing
            // close ends the loop and leaves the later slots set.
            for (int i = 0; i < sounds.length; i++)
            {
                if (sounds[i] != null)
                {
                    sounds[i].close();
                    sounds[i] = null;
                }
            }
        }
        catch (Exception exception)
        {
            Engine.logError("FAILURE in SoundPlayer.closeSounds()");
        }
    }
}
