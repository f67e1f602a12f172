/*
 * The tests drive the game only through the emulator's key input, then read and change the
 * canvas's private fields by reflection to set up positions and walls and check the outcome. Every
 * test gets a fresh run from launch, which waits until a new Mummy and its canvas are current. The
 * key helpers build on each other: move and stageKey wait on key, which returns only once the key
 * has been handled. The record store lives in memory, so store writes the record that the next
 * stage key reads.
 */
package tortenia.mummy;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/*
 * Each test starts Mummy in MicroEmulator without a display and presses the default device's keys.
 */
public class MummyTest {

	/**
	 * Arrow and soft keys use negative codes; the KEY_ values are the digit characters, '0' being
	 * 48.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
	static final int KEY_0 = 48, KEY_1 = 49, KEY_2 = 50, KEY_3 = 51, KEY_5 = 53, CLEAR = -8;
	/**
	 * These are values of the canvas's status field. TOP and LEFT_WALL are the bits in a block
	 * cell for a wall on that cell's top or left edge.
	 */
	static final byte RUNNING = 0, STOP = 2, WAIT = 3, WELCOME = 4, STAGENUM = 5, MENU = 7, HELP = 12;
	static final byte TOP = 1, LEFT_WALL = 2;

	/**
	 * The field is static so launch can tell the previous test's MIDlet from the new one; on the
	 * first run it is null.
	 */
	static Mummy midlet;
	GameCanvas game;

	@Before
	public void launch() throws Exception {
		Mummy last = midlet;
		Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory", "tortenia.mummy.Mummy"});
		// The bridge can still return the old MIDlet, so this waits for a different Mummy
		// instance.
		midlet = (Mummy)waitFor(() -> MIDletBridge.getCurrentMIDlet() != last && MIDletBridge.getCurrentMIDlet() instanceof Mummy ? MIDletBridge.getCurrentMIDlet() : null);
		game = (GameCanvas)waitFor(() -> Display.getDisplay(midlet).getCurrent());
	}

	/**
	 * This polls up to 200 times, 50 ms apart, which is about ten seconds. Null and Boolean.FALSE
	 * mean not ready, so predicates and value lookups both work.
	 */
	static <T> T waitFor(Callable<T> c) throws Exception {
		for (int i = 0; i < 200; i++) {
			T t = c.call();
			if (t != null && !Boolean.FALSE.equals(t))
				return t;
			Thread.sleep(50);
		}
		throw new AssertionError("timed out");
	}

	/**
	 * getDeclaredField searches only the runtime class, so a field inherited from a superclass
	 * throws NoSuchFieldException.
	 */
	Object field(Object owner, String name) throws Exception {
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	/**
	 * Field.set only unboxes and widens, which is why callers cast to byte or short; an Integer
	 * for a short field throws.
	 */
	void set(Object owner, String name, Object value) throws Exception {
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		f.set(owner, value);
	}

	byte status() throws Exception {
		return (Byte)field(game, "status");
	}

	short level() throws Exception {
		return (Short)field(game, "level");
	}

	/* "x,y" of player, mummy or door */
	String at(String who) throws Exception {
		// The door can sit off the board, for example at 8,2 or 4,-1.
		Object pos = field(field(game, who), "pos");
		return field(pos, "x") + "," + field(pos, "y");
	}

	void place(String who, int x, int y) throws Exception {
		Object pos = field(field(game, who), "pos");
		set(pos, "x", (short)x);
		set(pos, "y", (short)y);
	}

	/* the maze's wall bits, cleared */
	byte[] noWalls() throws Exception {
		// This is the canvas's own array, indexed y*8+x, so writes into the returned array change
		// the maze in place.
		byte[] block = (byte[])field(game, "block");
		Arrays.fill(block, (byte)0);
		return block;
	}

	/* the highest stage reached, as the game keeps it */
	void store(int stage) throws Exception {
		RecordStore rs = RecordStore.openRecordStore("mummy.dat", true);
		// stored() reads the value back as b[0]*256+b[1], so because bytes are signed only stages
		// 0 to 127 round-trip.
		rs.addRecord(new byte[] {0, (byte)stage}, 0, 2);
		rs.closeRecordStore();
	}

	/* the stored stage and the orientation, then the welcome key */
	void begin(int stored, int dir) throws Exception {
		// With 0, nothing is written and the store keeps whatever it holds.
		if (stored > 0)
			store(stored);
		set(game, "world_dir", (byte)dir);
		stageKey(KEY_5);
	}

	/* a key that builds a stage, and a key that skips its panel */
	void stageKey(int key) throws Exception {
		key(key);
		if (status() == STAGENUM)
			key(KEY_5);
		assertEquals(RUNNING, status());
	}

	/* a key as the emulator's keypad presses it: handled on its event thread, which an exit ends */
	void key(int code) throws Exception {
		Display display = Display.getDisplay(midlet);
		// callSerially runs after the pending key event, so the latch marks that key as handled.
		// The boolean from await is ignored, so a key that ends the MIDlet costs one second
		// instead of failing.
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
		CountDownLatch handled = new CountDownLatch(1);
		display.callSerially(handled::countDown);
		handled.await(1, TimeUnit.SECONDS);
	}

	/* an arrow key, then the wait for the turn of both */
	void move(int key) throws Exception {
		key(key);
		// status holds WAIT while the turns play out.
		waitFor(() -> status() != WAIT);
	}

	/* the timer threads alive */
	long timers() {
		// Timer threads are named "Timer-N" by default.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
	}

	int stored() throws Exception {
		RecordStore rs = RecordStore.openRecordStore("mummy.dat", true);
		byte[] b = rs.getRecord(rs.enumerateRecords(null, null, false).nextRecordId());
		rs.closeRecordStore();
		// For example, the record {0,5} gives 5.
		return b[0] * 256 + b[1];
	}

	/* puts the player beside the door, the mummy across the maze, steps out and waits out the stage panel */
	void exit() throws Exception {
		// The door's idx from 0 to 3 picks the key. For door 8,2 with idx 1, the player goes to
		// 7,2, the mummy to 0,5, and RIGHT steps out.
		byte side = (Byte)field(field(game, "door"), "idx");
		String[] door = at("door").split(",");
		int x = Math.min(7, Math.max(0, Integer.parseInt(door[0])));
		int y = Math.min(7, Math.max(0, Integer.parseInt(door[1])));
		place("player", x, y);
		// Mirroring the player's cell puts the mummy far enough away that it cannot catch the
		// player in one turn.
		place("mummy", 7 - x, 7 - y);
		key(new int[] {UP, RIGHT, DOWN, LEFT}[side]);
		waitFor(() -> status() == RUNNING);
	}

	@Test
	public void launchShowsTheCanvasAndResumeShowsItAgain() throws Exception {
		assertEquals(WELCOME, status());
		// 176 by 220 is the whole screen of the emulator's default device, since the canvas is
		// full screen.
		assertEquals(176, game.getWidth());
		assertEquals(220, game.getHeight());
		// Switching to another displayable and then pausing and resuming checks that startApp
		// brings the canvas back.
		Display.getDisplay(midlet).setCurrent(new Form("other"));
		waitFor(() -> Display.getDisplay(midlet).getCurrent() != game);
		MIDletBridge.getMIDletAccess().pauseApp();
		MIDletBridge.getMIDletAccess().startApp();
		waitFor(() -> Display.getDisplay(midlet).getCurrent() == game);
	}

	/* stage 5 stores door side 1 at row 2, player 5,1 and mummy 0,7 */
	@Test
	public void anyKeyStartsTheStoredStage() throws Exception {
		store(4);
		set(game, "world_dir", (byte)0);
		// The count is taken before the key so the stage number's timer thread is the extra one.
		long timers = timers();
		key(KEY_5);
		assertEquals(STAGENUM, status());
		assertEquals(4, level());
		assertEquals("8,2", at("door"));
		assertEquals("5,1", at("player"));
		assertEquals("0,7", at("mummy"));
		waitFor(() -> status() == RUNNING);
		// the stage number's timer ends once it has run
		waitFor(() -> timers() <= timers);
	}

	@Test
	public void arrowMovesThePlayerAndTheMummyFollows() throws Exception {
		begin(0, 0);
		noWalls();
		place("player", 2, 3);
		place("mummy", 6, 5);
		move(RIGHT);
		assertEquals("3,3", at("player"));
		// The mummy takes two steps per turn toward the player, both along x here: 6,5 to 5,5 to
		// 4,5.
		assertEquals("4,5", at("mummy"));
	}

	@Test
	public void theDoorStartsTheNextStageAndSavesIt() throws Exception {
		begin(0, 0);
		assertEquals(0, level());
		exit();
		assertEquals(1, level());
		assertEquals(1, stored());
	}

	@Test
	public void caughtOffersRetryOrExit() throws Exception {
		begin(0, 2);
		String start = at("player");
		noWalls();
		place("player", 4, 3);
		place("mummy", 5, 3);
		long timers = timers();
		move(RIGHT);
		assertEquals(STOP, status());
		// the retry dialog's timer ends once it has run
		waitFor(() -> timers() <= timers);
		// LEFT then RIGHT returns to this choice, so SELECT restarts the stage at its start in the
		// same orientation.
		assertEquals((byte)1, field(game, "quit_idx"));
		key(LEFT);
		key(RIGHT);
		key(SELECT);
		assertEquals(RUNNING, status());
		assertEquals(start, at("player"));
		assertEquals((byte)2, field(game, "world_dir"));

		noWalls();
		place("player", 4, 3);
		place("mummy", 5, 3);
		move(RIGHT);
		// This time LEFT then SOFT_LEFT ends the MIDlet.
		key(LEFT);
		key(SOFT_LEFT);
		waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet);
	}

	@Test
	public void undoTakesBackTheLastMovesOfBothUpToThree() throws Exception {
		begin(0, 0);
		noWalls();
		place("player", 0, 0);
		place("mummy", 7, 7);
		move(RIGHT);
		String first = at("player") + " " + at("mummy");
		move(RIGHT);
		move(RIGHT);
		move(RIGHT);
		// After four moves come four undo presses mixing KEY_3 and CLEAR. Only three are taken
		// back, leaving the state after the first move.
		key(KEY_3);
		key(CLEAR);
		key(KEY_3);
		key(KEY_3);
		assertEquals(first, at("player") + " " + at("mummy"));
	}

	@Test
	public void stageKeysRestartGoBackAndForwardToTheHighest() throws Exception {
		// The stored 2 is both the starting and the highest level, so KEY_2 stays at 2.
		begin(2, 0);
		stageKey(KEY_2);
		assertEquals(2, level());
		stageKey(KEY_1);
		assertEquals(1, level());
		Object dir = field(game, "world_dir");
		String start = at("player");
		noWalls();
		place("player", 0, 7);
		// KEY_0 rebuilds the same stage, resetting the player and keeping the orientation.
		stageKey(KEY_0);
		assertEquals(start, at("player"));
		assertEquals(dir, field(game, "world_dir"));
		stageKey(KEY_2);
		assertEquals(2, level());
		stageKey(KEY_2);
		assertEquals(2, level());
	}

	@Test
	public void helpShowsUntilAnyKey() throws Exception {
		begin(0, 0);
		key(SOFT_RIGHT);
		assertEquals(HELP, status());
		// The key that closes help is not applied as a move.
		key(LEFT);
		assertEquals(RUNNING, status());
		assertEquals("1,2", at("player"));
	}

	@Test
	public void quitMenuGoesBackOrExits() throws Exception {
		begin(0, 0);
		key(SOFT_LEFT);
		assertEquals(MENU, status());
		key(SELECT);
		assertEquals(RUNNING, status());
		assertSame(midlet, MIDletBridge.getCurrentMIDlet());
		key(SOFT_LEFT);
		// After RIGHT, the menu's SOFT_LEFT exits instead of going back.
		key(RIGHT);
		key(SOFT_LEFT);
		waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet);
	}

	/* stage 1 stores door side 0 at column 4, player 1,2 and mummy 3,4 */
	@Test
	public void orientationsKeepEveryWallDoorAndCharacterInPlace() throws Exception {
		// The first line holds 64 digits, one per cell row by row, giving the walls of stage 0.
		String line = new BufferedReader(new InputStreamReader(getClass().getResourceAsStream("/world.dat"))).readLine();
		String[] places = {"4,-1 1,2 3,4", "4,8 1,5 3,3", "8,4 5,1 3,3"};
		begin(0, 0);
		for (int dir = 0; dir < 3; dir++) {
			set(game, "world_dir", (byte)dir);
			stageKey(KEY_0);
			assertEquals(places[dir], at("door") + " " + at("player") + " " + at("mummy"));
			byte[] block = (byte[])field(game, "block");
			int walls = 0;
			for (int i = 0; i < 64; i++) {
				int x = i % 8, y = i / 8, cell = line.charAt(i) - '0';
				walls += Integer.bitCount(cell) - Integer.bitCount(block[i]);
				// where the walls on the top and on the left edge of cell x,y go
				int[] top = {i, (8 - y) * 8 + x, x * 8 + 8 - y};
				int[] left = {i, (7 - y) * 8 + x, x * 8 + 7 - y};
				if ((cell & TOP) != 0)
					assertNotEquals(0, block[top[dir]] & (dir == 2 ? LEFT_WALL : TOP));
				if ((cell & LEFT_WALL) != 0)
					assertNotEquals(0, block[left[dir]] & (dir == 2 ? TOP : LEFT_WALL));
			}
			// An equal count of wall bits means no wall was added besides the ones checked in
			// place.
			assertEquals(0, walls);
		}
	}

	@Test
	public void wallsAndEdgesBlockThePlayerWhoTurnsToTheKey() throws Exception {
		begin(0, 0);
		byte[] block = noWalls();
		// the mummy, walled in at 7,0, keeps still
		place("mummy", 7, 0);
		// The left wall of 7,0 and the top of 7,1, with the two board edges, close in 7,0.
		block[7] = LEFT_WALL;
		block[15] = TOP;
		place("player", 3, 3);
		// These are the player's own top and left, the left of 4,3 and the top of 3,4, so every
		// direction is shut.
		block[3 * 8 + 3] = TOP | LEFT_WALL;
		block[3 * 8 + 4] = LEFT_WALL;
		block[4 * 8 + 3] = TOP;
		int[] keys = {UP, RIGHT, DOWN, LEFT};
		for (int i = 0; i < 4; i++) {
			move(keys[i]);
			assertEquals("3,3", at("player"));
			// idx follows the key as 0 up, 1 right, 2 down, 3 left.
			assertEquals((byte)i, field(field(game, "player"), "idx"));
		}
		place("player", 0, 7);
		move(LEFT);
		move(DOWN);
		assertEquals("0,7", at("player"));
		assertEquals("7,0", at("mummy"));
	}

	/* the player at the top left corner presses into the edge: a blocked key still gives the mummy its turn */
	@Test
	public void mummyTriesTheOtherAxisWhenBlockedAndTheVerticalFirstInTheTurnedMaze() throws Exception {
		begin(0, 0);
		noWalls()[5 * 8 + 5] = LEFT_WALL;
		place("player", 0, 0);
		place("mummy", 5, 5);
		move(UP);
		// The left wall of 5,5 blocks x, so the mummy steps up to 5,4 and then left to 4,4.
		assertEquals("4,4", at("mummy"));

		set(game, "world_dir", (byte)2);
		stageKey(KEY_0);
		noWalls();
		place("player", 0, 0);
		place("mummy", 5, 5);
		move(UP);
		// In orientation 2 the mummy tries y first: 5,5 to 5,4 to 5,3. With the top of 5,3 walled,
		// it goes 4,3 and then 4,2.
		assertEquals("5,3", at("mummy"));
		noWalls()[3 * 8 + 5] = TOP;
		move(UP);
		assertEquals("4,2", at("mummy"));
	}

	@Test
	public void storedStageNeverGoesDownAndTheLastStageRepeats() throws Exception {
		begin(5, 0);
		// Two presses go back from 5 to 3, and the exit reaches 4 without lowering the stored 5.
		stageKey(KEY_1);
		stageKey(KEY_1);
		exit();
		assertEquals(4, level());
		assertEquals(5, stored());
		stageKey(KEY_2);
		assertEquals(5, level());

		// A second run starts at 49, and leaving it builds 49 again.
		launch();
		begin(49, 0);
		exit();
		assertEquals(49, level());
		assertEquals(49, stored());
	}
}
