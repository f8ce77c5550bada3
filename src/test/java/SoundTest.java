/*
 * Exercises GameState's sound handling through script natives, direct calls and view hide, show
 * and exit events, and checks each player through the SilentClip behind it. setUp writes four
 * silent WAV files of distinct sizes and a services file naming SilentDevice. Before each test the
 * context class loader is switched to a loader that sees that file, and after it back to the
 * original one. Tests run in name order; c runs with the plain loader and is skipped when a real
 * mixer exists.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.*;
import java.net.URLClassLoader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.*;

import javax.microedition.media.Player;
import javax.sound.sampled.*;
import javax.sound.sampled.spi.MixerProvider;

import org.junit.*;
import org.junit.runners.MethodSorters;

/**
 * GameState on MicroEmulator's players (SampledAudioPlayer over a javax.sound Clip; getState() is always 0).
 * With no audio device here they cannot be made, so tests a, b, d add a silent one through Java Sound's
 * MixerProvider service (via the context class loader) and look at its clips.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SoundTest {
	/**
	 * The context class loader found at setUp, restored after every test.
	 */
	static ClassLoader plain;
	/**
	 * Sees the services file, so Java Sound's provider lookup through the context loader finds
	 * SilentDevice.
	 */
	static URLClassLoader withDevice;

	@BeforeClass
	public static void setUp() throws Exception {
		EmulatorSupport.init();
		EmulatorSupport.clearGame();
		// Frame counts 100, 300, 500 and 700 give clip sizes of 200, 600, 1000 and 1400 bytes,
		// which the tests use to tell players apart.
		EmulatorSupport.gameFile("0", wav(100));
		EmulatorSupport.gameFile("1", wav(300));
		EmulatorSupport.gameFile("m.wav", wav(500));
		EmulatorSupport.gameFile("n.wav", wav(700));
		EmulatorSupport.startGame();
		File dir = new File(EmulatorSupport.GAME_DIR.getParentFile(), "silent-audio");
		File services = new File(dir, "META-INF/services/" + MixerProvider.class.getName());
		services.getParentFile().mkdirs();
		// The service file's content is the provider's class name.
		Files.write(services.toPath(), SilentDevice.class.getName().getBytes());
		plain = Thread.currentThread().getContextClassLoader();
		// The parent is SoundTest's own loader, so SilentDevice and SilentClip resolve to the same
		// classes the tests cast to.
		withDevice = new URLClassLoader(new java.net.URL[] {dir.toURI().toURL()}, SoundTest.class.getClassLoader());
	}

	@Before
	public void device() {
		Thread.currentThread().setContextClassLoader(withDevice);
		// Clears engine state a previous test may have left, so runFrame executes script code
		// again.
		Engine.ignoreEventsUntil = 0;
		Engine.engineBusy = false;
	}

	@After
	public void noDevice() {
		Thread.currentThread().setContextClassLoader(plain);
	}

	/** 16-bit mono PCM silence; the frame count tells the files apart (clip bytes = 2 * frames). */
	static byte[] wav(int frames) {
		// A 44-byte header plus 2 bytes per frame; wav(100) gives a 244-byte array with 200 data
		// bytes.
		ByteBuffer b = ByteBuffer.allocate(44 + 2 * frames).order(ByteOrder.LITTLE_ENDIAN);
		// The RIFF size counts everything after its own field: 36 header bytes plus the data. The
		// fields are PCM format 1, one channel, 8000 Hz, a byte rate of 16000 (8000 * 2), a block
		// align of 2 and 16 bits.
		b.put("RIFF".getBytes()).putInt(36 + 2 * frames).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
				.putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
				.put("data".getBytes()).putInt(2 * frames);
		return b.array();
	}

	/** A new GameState as a game load makes it, from an s.map of sounds 0 and 1 with these types. */
	static GameState fresh(int type0, int type1) throws Exception {
		reset(type0, type1);
		CGame.ensureGameState();
		return CGame.gameState;
	}

	static void reset(int type0, int type1) throws Exception {
		// The last two bytes carry the types of sounds 0 and 1.
		EmulatorSupport.gameFile("s.map", new byte[] {2, 0, 1, 2, (byte) type0, (byte) type1});
		// Clears the static sound state so ensureGameState builds a new GameState from the s.map
		// just written.
		GameState.flags = 0;
		GameState.sounds = null;
		GameState.currentPlayer = null;
		CGame.gameState = null;
	}

	static SilentClip clip(Player p) throws Exception {
		Field f = p.getClass().getDeclaredField("clip");
		f.setAccessible(true);
		// The player's clip field holds a Clip proxy whose handler is the SilentClip made for it.
		return (SilentClip) Proxy.getInvocationHandler(f.get(p));
	}

	/** Loads a script whose one object runs main's code, which ends in a loop of empty frames. */
	static void start(ScriptAssembler a, ScriptAssembler.Code main) throws Exception {
		int game = a.addClass(0, 4);
		// Each YIELD in main ends a frame, so each runFrame in a test moves main on to its next
		// YIELD and then it idles in the loop.
		a.vtable(game, main.label("loop").op("YIELD").jump("JMP", "loop").index, a.method(0).op("RET").index);
		for (int i = 0; i < 4; i++)
			a.callTarget(i, i == 0 ? 0 : 1);
		a.startup().push(game).op("NEW").op("DUP").push(10).push(64).op("SPAWN").op("POP").op("YIELD");
		a.install();
		ScriptManager.reset();
		assertTrue(Engine.errorText, ScriptManager.initEngine());
	}

	static void waitForStart() throws InterruptedException {
		// Waits at most 250 * 20 ms = 5 s for a threaded start to finish.
		for (int i = 0; i < 250 && GameState.switching; i++)
			Thread.sleep(20);
	}

	@Test(timeout = 20000)
	public void a_scriptNativesPlaySwitchAndStopEffectsAndMusic() throws Exception {
		reset(0, 0);
		ScriptAssembler a = new ScriptAssembler(false);
		int music = a.string("m.wav"), next = a.string("n.wav");
		start(a, a.method(0)
				.push(0).nat("SOUND").op("POP").op("YIELD")
				.push(1).nat("SOUND").op("POP").push(50).nat("SFXVOLUME").op("POP").op("YIELD")
				.op("STR", music).push(1).nat("MUSIC").op("POP").push(40).nat("MUSICVOLUME").op("POP").op("YIELD")
				.push(1).nat("STOPSOUND").op("POP").nat("STOPMUSIC").op("POP").op("YIELD")
				.push(0x84).nat("SOUNDFLAGS").op("POP").push(0).nat("SOUND").op("POP").op("YIELD")
				.op("STR", music).op("STR", next).push(0).nat("MUSICPAIR").op("POP"));

		GameState gs = CGame.gameState;
		// With types 0 the on-demand flag stays clear, so players for both sounds already exist
		// after loading.
		assertEquals(0, GameState.flags & 0x80);
		Player p0 = GameState.sounds[0], p1 = GameState.sounds[1];
		assertEquals(200, clip(p0).bytes);
		assertEquals(600, clip(p1).bytes);
		ScriptManager.runFrame();
		assertSame(p0, GameState.currentPlayer);
		assertTrue(clip(p0).running);
		ScriptManager.runFrame();
		assertSame(p1, GameState.currentPlayer);
		assertTrue(clip(p1).running);
		assertFalse(clip(p0).running);
		assertEquals(1, gs.playingIndex);
		assertEquals(50, GameState.sfxVolume);
		ScriptManager.runFrame();
		Player bg = GameState.bgPlayer;
		assertTrue(GameState.bgPlaying);
		// m.wav's 500 frames give 1000 bytes.
		assertEquals(1000, clip(bg).bytes);
		assertTrue(clip(bg).running);
		assertEquals(40, GameState.bgVolume);
		ScriptManager.runFrame();
		assertFalse(clip(p1).running);
		assertEquals(-1, gs.playingIndex);
		assertNull(GameState.bgPlayer);
		assertFalse(clip(bg).open);
		assertFalse(GameState.bgPlaying);
		ScriptManager.runFrame(); // flags 0x84: a new player, started on a thread of its own
		waitForStart();
		assertEquals(200, clip(GameState.currentPlayer).bytes);
		assertTrue(clip(GameState.currentPlayer).startedBy instanceof SoundStartThread);
		ScriptManager.runFrame();
		Player first = GameState.bgPlayer;
		assertEquals(1000, clip(first).bytes);
		// run(false) sends STOP to the listeners, which GameState takes as the end of the first
		// track.
		clip(first).run(false); // the first track ends: the second goes on
		// n.wav's 700 frames give 1400 bytes.
		assertEquals(1400, clip(GameState.bgPlayer).bytes);
		assertTrue(clip(GameState.bgPlayer).running);
	}

	@Test(timeout = 20000)
	public void a_threadedStartOfAnEffectWithoutFileLeavesTheNextOnePlaying() throws Exception {
		reset(0, 0);
		ScriptAssembler a = new ScriptAssembler(false);
		start(a, a.method(0).push(0x84).nat("SOUNDFLAGS").op("POP").push(5).nat("SOUND").op("POP").op("YIELD")
				.push(0).nat("SOUND").op("POP"));
		ScriptManager.runFrame(); // s.map names no sound 5
		waitForStart();
		// The missing file leaves no current player, yet the next SOUND still plays.
		assertNull(GameState.currentPlayer);
		ScriptManager.runFrame();
		waitForStart();
		assertTrue(clip(GameState.currentPlayer).running);
	}

	@Test(timeout = 20000)
	public void a_stoppedMusicPairPlaysNoneOfItsTracksAgain() throws Exception {
		reset(0, 0);
		ScriptAssembler a = new ScriptAssembler(false);
		int music = a.string("m.wav"), next = a.string("n.wav"), none = a.string("none.mid");
		start(a, a.method(0).op("STR", music).op("STR", next).push(1).nat("MUSICPAIR").op("POP").op("YIELD")
				.nat("STOPMUSIC").op("POP").op("YIELD")
				.op("STR", next).op("STR", none).push(0).nat("MUSICPAIR").op("POP"));
		ScriptManager.runFrame();
		SilentClip first = clip(GameState.bgPlayer), tail = clip(GameState.nextBgPlayer);
		// as on a sound card, the first track's stop is reported after stop() has returned
		List<LineListener> listeners = new ArrayList<>(first.listeners);
		first.listeners.clear();
		// The listeners are removed before STOPMUSIC runs, so the STOP event arrives only after
		// it, and the replay below is what a late STOP could start.
		ScriptManager.runFrame();
		for (LineListener l : listeners)
			l.update(new LineEvent(first.proxy, LineEvent.Type.STOP, 0));
		assertNull(GameState.bgPlayer);
		assertNull(GameState.nextBgPlayer);
		// The second track's clip is closed too, not left open for a later switch.
		assertFalse(tail.open);
		ScriptManager.runFrame(); // a pair whose second track is missing: the first plays once
		// Ending the only track leaves no follow-up track, so bgPlayer is cleared.
		clip(GameState.bgPlayer).run(false);
		assertNull(GameState.bgPlayer);
	}

	@Test(timeout = 20000)
	public void b_soundOfType7To9MakesPlayersOnDemand() throws Exception {
		for (int type = 7; type <= 9; type++)
			assertEquals(0x80, fresh(type, 0).getFlags() & 0x80);
		GameState gs = fresh(0, 7);
		// In on-demand mode no player array is made at load.
		assertNull(GameState.sounds);
		gs.playSound(0);
		Player p0 = GameState.currentPlayer;
		assertEquals(200, clip(p0).bytes);
		assertTrue(clip(p0).running);
		gs.playSound(1);
		Player p1 = GameState.currentPlayer;
		assertEquals(600, clip(p1).bytes);
		assertTrue(clip(p1).running);
		// Playing on demand closes the previous effect's player.
		assertFalse(clip(p0).open);
		noDevice(); // MicroEmulator's MIDI player is made without a line; the silent device has none it takes
		gs.setPath(1, "t.mid"); // a MIDI file of one empty track
		// A standard MIDI file: a 6-byte header of format 0, one track and division 24, then a
		// track holding only the end-of-track meta event.
		EmulatorSupport.gameFile("t.mid", new byte[] {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 24,
				'M', 'T', 'r', 'k', 0, 0, 0, 4, 0, -1, 47, 0});
		gs.playSound(1);
		assertEquals("audio/midi", GameState.currentPlayer.getContentType());
	}

	@Test(timeout = 20000)
	public void c_withoutAudioDeviceNoPlayerIsMadeAndNothingThrows() throws Exception {
		noDevice();
		// Skipped on a machine with a real audio device, where players would be made.
		Assume.assumeTrue(AudioSystem.getMixerInfo().length == 0);
		// Manager.createPlayer lets javax.sound's IllegalArgumentException through.
		GameState gs = fresh(0, 0);
		assertNull(GameState.sounds[0]);
		gs.playSound(0);
		assertNull(GameState.currentPlayer);
		// Also covers the on-demand path, which makes a player at play time.
		GameState.flags |= 0x80;
		gs.playSound(1);
		assertNull(GameState.currentPlayer);
		assertFalse(GameState.sfxPlaying);
		GameState.playBg("m.wav", 0, true);
		assertNull(GameState.bgPlayer);
		assertFalse(GameState.bgPlaying);
	}

	@Test(timeout = 20000)
	public void d_hideStopsSoundShowResumesOnlyPlayingMusicAndExitClosesPlayers() throws Exception {
		GameState gs = fresh(0, 0);
		GameState.playBg("m.wav", 0, true);
		// Music stopped before hiding is not brought back by the show event below.
		GameState.stopBg(0);
		GameView.onHideEvent();
		GameView.onShowEvent();
		assertNull(GameState.bgPlayer);
		assertFalse(GameState.bgPlaying);

		gs.playSound(0);
		GameState.playBg("m.wav", 0, true);
		Player fx = GameState.currentPlayer, bg = GameState.bgPlayer;
		GameView.onHideEvent();
		assertFalse(clip(fx).running);
		assertFalse(clip(bg).open);
		assertFalse(GameState.bgPlaying);
		// bgReserved marks the music that the show event restarts.
		assertTrue(GameState.bgReserved);
		GameView.onShowEvent();
		assertTrue(GameState.bgPlaying);
		Player again = GameState.bgPlayer;
		assertTrue(clip(again).running);

		// Sound 1 was never played, yet shutdown must close its player as well.
		SilentClip unplayed = clip(GameState.sounds[1]);
		CGame.shutdownGame();
		assertNull(GameState.bgPlayer);
		assertFalse(clip(again).open);
		assertNull(GameState.currentPlayer);
		assertNull(GameState.sounds[0]);
		assertNull(GameState.sounds[1]);
		assertFalse(unplayed.open);
	}

	/** A silent audio device: one mixer whose clips only keep their state and send START and STOP. */
	public static class SilentDevice extends MixerProvider {
		/**
		 * The empty body is needed because Mixer.Info's constructor is protected.
		 */
		static final Mixer.Info INFO = new Mixer.Info("silent", "test", "no sound", "1") {};

		public Mixer.Info[] getMixerInfo() {
			return new Mixer.Info[] {INFO};
		}

		public Mixer getMixer(Mixer.Info info) {
			// Every getLine call gets a fresh SilentClip, so each player owns its own clip state.
			return (Mixer) Proxy.newProxyInstance(SoundTest.class.getClassLoader(), new Class[] {Mixer.class},
					(p, m, a) -> m.getName().equals("isLineSupported") ? true
							: m.getName().equals("getMixerInfo") ? INFO
							: m.getName().equals("getLine") ? new SilentClip().proxy : defaults(p, m, a));
		}
	}

	static Object defaults(Object p, Method m, Object[] a) {
		Class<?> r = m.getReturnType();
		Object[] zero = {false, -1, 0L, 0f}; // -1: Mixer.getMaxLines gives AudioSystem.NOT_SPECIFIED
		// The index into zero matches the primitive return type; object returns get null.
		int i = Arrays.asList(boolean.class, int.class, long.class, float.class).indexOf(r);
		// equals and hashCode go by identity so proxies work as keys and in comparisons.
		return m.getName().equals("equals") ? (Object) (p == a[0])
				: m.getName().equals("hashCode") ? (Object) System.identityHashCode(p) : i < 0 ? null : zero[i];
	}

	static class SilentClip implements InvocationHandler {
		/**
		 * Built in a field initializer so the proxy and its handler are created together.
		 */
		final Clip proxy = (Clip) Proxy.newProxyInstance(SoundTest.class.getClassLoader(), new Class[] {Clip.class}, this);
		final List<LineListener> listeners = new ArrayList<>();
		int bytes;
		boolean open, running;
		Thread startedBy;

		public Object invoke(Object p, Method m, Object[] a) throws Exception {
			switch (m.getName()) {
			case "open":
				// Reading the whole stream makes bytes the length of the WAV's data.
				bytes = ((AudioInputStream) a[0]).readAllBytes().length;
				open = true;
				return null;
			case "start": case "loop": // like a real Clip, loop(n) starts it
				run(open);
				return null;
			case "stop":
				run(false);
				return null;
			case "close":
				run(false);
				open = false;
				return null;
			case "addLineListener":
				listeners.add((LineListener) a[0]);
				return null;
			case "isOpen":
				return open;
			case "isRunning": case "isActive":
				return running;
			}
			return defaults(p, m, a);
		}

		void run(boolean on) {
			// A repeated start or stop sends no second event.
			if (on == running)
				return;
			running = on;
			// Kept so a test can see which thread started the clip.
			if (on)
				startedBy = Thread.currentThread();
			// Iterates over a copy, so a listener can add or remove listeners while it is told.
			for (LineListener l : new ArrayList<>(listeners))
				l.update(new LineEvent(proxy, on ? LineEvent.Type.START : LineEvent.Type.STOP, 0));
		}
	}
}
