/*
 * Black-box tests that start the game through Host, drive it with keys and commands as its host
 * would, and check the state number it reaches, the commands it shows and the record it stores.
 * Each test begins with Host.start, which ends any earlier run and builds a new MIDlet. Private
 * fields are read and written by reflection to skip play: gameOver ends a run by zeroing life, and
 * send jumps straight to the send dialog. The send test starts the ranking stub as a child process
 * and points the HTTP proxy at it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.app.ui.Message;

public class NSShaftTest {

	/**
	 * The five default scores and names in Host.stored's layout; a fresh record reads "true " +
	 * DEFAULTS + " ", where the trailing space comes before an empty last name.
	 */
	private static final String DEFAULTS = "50 -------- 40 -------- 30 -------- 20 -------- 10 --------";
	/**
	 * Host.key turns this into the device's key code for the FIRE game action, so the tests need
	 * not know that code.
	 */
	private static final int FIRE = Canvas.FIRE;

	// ジョブ

	@Test
	public void startShowsTheTitleWithTheDefaultsStored() throws Exception {
		Host h = Host.start("memory");
		assertEquals(0, h.state());
		// A fresh start is state 0 with exactly two commands, and the in-memory store already
		// holds the defaults with sound on.
		assertEquals(2, h.shown().size());
		assertTrue(h.shown().containsAll(Arrays.asList("\u266a\u25cb", "開始")));
		assertEquals("true " + DEFAULTS + " ", h.stored());
	}

	@Test
	public void soundCommandSwapsAndIsStored() throws Exception {
		Host h = Host.start("memory");
		// The sound command swaps for its other label and writes the record at once, so stored()
		// sees the flag flip with no further step.
		h.command("\u266a\u25cb");
		assertTrue(h.shown().contains("\u266a\u00d7"));
		assertTrue(h.stored().startsWith("false "));
		h.command("\u266a\u00d7");
		assertTrue(h.shown().contains("\u266a\u25cb"));
		assertTrue(h.stored().startsWith("true "));
	}

	@Test
	public void playMovesThePlayerAndEndsInGameOverWithTheFloor() throws Exception {
		Host h = Host.start("memory");
		// A short fixed frame delay, set before FIRE starts the run, so the fall to game over fits
		// within waitFor's 20-second limit.
		fast(h);
		h.key(FIRE);
		assertEquals(2, h.state());
		assertTrue(h.shown().contains("中断"));
		int x = (Integer)h.get("playerX");
		// Held down across frames rather than pressed and released by key(), so the game thread
		// sees the key while it moves the player; '6' must move right and '4' left.
		h.canvas.keyPressed('6');
		Host.waitFor(() -> (Integer)h.get("playerX") > x);
		h.canvas.keyReleased('6');
		h.canvas.keyPressed('4');
		// Taken after the left press, so the check starts from wherever the rightward move ended.
		int right = (Integer)h.get("playerX");
		Host.waitFor(() -> (Integer)h.get("playerX") < right);
		h.canvas.keyReleased('4');
		// With no more input the player falls until game over, which shows up as the next command
		// appearing.
		Host.waitFor(() -> h.shown().contains("次へ"));
		assertEquals(4, h.state());
		// The floor follows from depth: depth 210 gives 210 / 105 + 1 = 3.
		assertEquals((Integer)h.get("depth") / 105 + 1, h.get("floor"));
	}

	@Test
	public void pauseStopsTheRunAndResumeGoesOn() throws Exception {
		Host h = Host.start("memory");
		h.key('5');
		h.command("中断");
		assertEquals(3, h.state());
		assertStopped(h);
		h.command("再開");
		assertGoesOn(h);
		// The host's suspend call must leave the same paused state, with the resume command, as
		// the pause command does.
		h.onHost(h.app::pauseApp);
		assertEquals(3, h.state());
		assertTrue(h.shown().contains("再開"));
		assertStopped(h);
		h.key(FIRE);
		assertGoesOn(h);
	}

	@Test
	public void nextOpensTheNameDialogOnlyForATopFiveFloor() throws Exception {
		Host h = Host.start("memory");
		// Floor 10 only ties the lowest default and ranks below it, so FIRE goes back to the
		// title; floor 11 beats it, and 次へ opens the name dialog with focus on the first button.
		gameOver(h, 10);
		h.key(FIRE);
		assertEquals(0, h.state());
		assertTrue(h.shown().contains("開始"));
		gameOver(h, 11);
		h.command("次へ");
		assertEquals(5, h.state());
		assertEquals(0, h.get("dialogFocus"));
	}

	@Test
	public void nameIsAskedForThenGoesIntoTheTableAndIsStored() throws Exception {
		Host h = Host.start("memory");
		gameOver(h, 35);
		h.command("次へ");
		// OK with no name
		h.key('6');
		h.key(FIRE);
		// With focus moved right, FIRE gives state 6, and FIRE again returns to the name dialog,
		// state 5.
		assertEquals(6, h.state());
		h.key(FIRE);
		assertEquals(5, h.state());
		// the text box
		h.key('4');
		h.key(FIRE);
		Host.waitFor(() -> h.current() instanceof TextBox);
		TextBox tb = (TextBox)h.current();
		// Focus moved back left, FIRE opens a text box limited to eight characters.
		assertEquals(8, tb.getMaxSize());
		tb.setString("ABC");
		h.command("確定");
		Host.waitFor(() -> h.current() == h.canvas);
		h.key('6');
		h.key(FIRE);
		assertEquals(7, h.state());
		// 35 goes in third, between 40 and 30; the default 10 drops out, and ABC is also kept as
		// the last name.
		assertEquals("true 50 -------- 40 -------- 35 ABC 30 -------- 20 -------- ABC", h.stored());
	}

	@Test
	public void sendShowsTheRankAndAFailureOffersToSendAgain() throws Exception {
		Host h = Host.start("memory");
		int port;
		// The socket is closed at once, so nothing listens on the port yet and the first send must
		// fail.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		// These route the game's HTTP to this port whatever host its URL names; they stay set for
		// the rest of the JVM.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + port);
		h.set("playerName", "ABC");
		// server down: the error dialog
		send(h, 60);
		assertEquals(10, h.state());
		// The stub runs from source with the same java, and waitFor polls until it accepts
		// connections.
		Process server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"stubs/RankingServer.java", "" + port).inheritIO().start();
		try {
			Host.waitFor(() -> {
				try (Socket s = new Socket("127.0.0.1", port)) {
					return true;
				}
				catch (Exception e) {
					return false;
				}
			});
			// はい sends again
			h.key(FIRE);
			Host.waitFor(() -> h.state() != 8);
			// State 8 lasts while sending. The first record, 60, ranks 1; 30 is sent next with 60
			// above it, so it ranks 2.
			assertEquals(9, h.state());
			assertEquals("1", h.get("rankText"));
			h.key(FIRE);
			assertEquals(0, h.state());
			send(h, 30);
			assertEquals("2", h.get("rankText"));
		}
		finally {
			// In finally, so a failed assertion does not leave the stub holding the port.
			server.destroy();
		}
	}

	@Test
	public void starHandsTheHostTheRankingUrl() throws Exception {
		Host h = Host.start("memory");
		List<String> messages = new CopyOnWriteArrayList<>();
		// The host reports the URL that '*' hands it as a message, which the listener collects.
		Message.addListener((level, title, text, e) -> messages.add(text));
		h.key('*');
		Host.waitFor(() -> !messages.isEmpty());
		assertTrue(messages.get(0).endsWith(" http://www.ranking-server.example/ez/nsshaft2/ranking.cgi?command=iindex"));
	}

	@Test
	public void resetRestoresTheDefaultsOnlyOnYes() throws Exception {
		Host h = Host.start("memory");
		// The same array is read after the reset, so the defaults must be written into it rather
		// than into a new array.
		int[] scores = (int[])h.get("scores");
		scores[0] = 99;
		h.key('#');
		assertEquals(1, h.state());
		// '#' opens dialog state 1; moving right and pressing FIRE declines, and FIRE on the
		// default first button accepts.
		h.key('6');
		h.key(FIRE);
		assertEquals(0, h.state());
		assertEquals(99, scores[0]);
		h.key('#');
		h.key(FIRE);
		assertEquals(0, h.state());
		assertEquals(50, scores[0]);
		assertEquals("true " + DEFAULTS + " ", h.stored());
	}

	@Test
	public void recordsAreReadBackByANewStart() throws Exception {
		// Removing the file store makes the first "file" start begin empty.
		new File(System.getProperty("user.home"), ".microemulator/suite-null/2.0.0.rs").delete();
		Host h = Host.start("file");
		((int[])h.get("scores"))[0] = 77;
		((String[])h.get("scoreNames"))[0] = "XYZ";
		// Writing the sound flag also writes the scores and names changed by reflection, which the
		// second start must read back.
		h.command("\u266a\u25cb");
		h = Host.start("file");
		assertEquals(false, h.get("soundOn"));
		assertTrue(h.shown().contains("\u266a\u00d7"));
		assertEquals(77, ((int[])h.get("scores"))[0]);
		assertEquals("XYZ", ((String[])h.get("scoreNames"))[0]);
		// a store that holds no record starts with the defaults and is given them
		RecordStore.deleteRecordStore("2.0.0");
		// A store recreated with no record 1.
		RecordStore.openRecordStore("2.0.0", true).closeRecordStore();
		h = Host.start("file");
		assertEquals("true " + DEFAULTS + " ", h.stored());
	}

	// 規則

	@Test
	public void topFiveInsertKeepsOrderPutsATieBelowAndDropsTheFifth() throws Exception {
		Host h = Host.start("memory");
		((String[])h.get("scoreNames"))[1] = "B";
		((String[])h.get("scoreNames"))[4] = "E";
		h.set("playerName", "NEW");
		gameOver(h, 40);
		h.command("次へ");
		// With a name already set the dialog opens on its second button. 40 ties B's 40 and goes
		// below it; E's 10 falls off the end.
		assertEquals(1, h.get("dialogFocus"));
		h.key(FIRE);
		assertEquals("[50, 40, 40, 30, 20]", Arrays.toString((int[])h.get("scores")));
		assertEquals("[--------, B, NEW, --------, --------]", Arrays.toString((String[])h.get("scoreNames")));
	}

	@Test
	public void nameIsCutToEight() throws Exception {
		Host h = Host.start("memory");
		// A limit of 20 lets the box hold ten characters; the game's own 確定 command must cut them
		// to eight.
		TextBox tb = new TextBox("", "ABCDEFGHIJ", 20, TextField.ANY);
		Command ok = commandOf(h, "確定");
		h.onHost(() -> h.canvas.commandAction(ok, tb));
		assertEquals("ABCDEFGH", h.get("playerName"));
	}

	@Test
	public void dialogFocusIsHeldBetweenItsEnds() throws Exception {
		Host h = Host.start("memory");
		// Focus stays at 0 when '4' is pressed on the first button and at 1 for '6' or '8' on the
		// second; '2' moves it back.
		h.key('#');
		h.key('4');
		assertEquals(0, h.get("dialogFocus"));
		h.key('6');
		h.key('8');
		assertEquals(1, h.get("dialogFocus"));
		h.key('2');
		assertEquals(0, h.get("dialogFocus"));
		// いいえ on the error dialog goes back to the title
		h.set("state", 10);
		h.key('6');
		h.key(FIRE);
		assertEquals(0, h.state());
	}

	// 補助

	private static void fast(Host h) throws Exception {
		h.set("frameDelay", 5);
		h.set("delayFixed", true);
	}

	/** Plays a run to GAME OVER and gives it the floor. */
	private static void gameOver(Host h, int floor) throws Exception {
		fast(h);
		h.key(FIRE);
		// A zero life ends the run on the game thread's next step.
		h.set("life", 0);
		// the game thread sets the state, then the command
		Host.waitFor(() -> h.shown().contains("次へ"));
		// Set only after game over, so the game cannot overwrite the chosen floor.
		h.set("floor", floor);
	}

	/** Sends a record from the 確認 dialog and waits for the answer. */
	private static void send(Host h, int floor) throws Exception {
		h.set("floor", floor);
		// Jumps straight to the confirm dialog with focus on its first button, which FIRE then
		// accepts to start the send.
		h.set("state", 7);
		h.set("dialogFocus", 0);
		h.key(FIRE);
		Host.waitFor(() -> h.state() != 8);
	}

	private static Command commandOf(Host h, String label) throws Exception {
		// Read from the game's command array, so a command can be found even when the current
		// screen does not show it.
		for (Command c : (Command[])h.get("commands")) {
			if (c.getLabel().equals(label)) {
				return c;
			}
		}
		throw new AssertionError(label);
	}

	private static void assertStopped(Host h) throws Exception {
		// The first sleep lets a frame already under way finish before tick is sampled.
		Thread.sleep(300);
		int tick = (Integer)h.get("tick");
		Thread.sleep(300);
		assertEquals(tick, h.get("tick"));
	}

	private static void assertGoesOn(Host h) throws Exception {
		// Resuming must give play state 2 and a tick that changes again.
		assertEquals(2, h.state());
		int tick = (Integer)h.get("tick");
		Host.waitFor(() -> !h.get("tick").equals(tick));
	}
}
