/*
 * Runs a turn-based maze chase on an 8 by 8 grid: the player walks toward a door while a mummy
 * takes up to two greedy steps after each player move, and a capture ends the round. Each stage is
 * read from /world.dat, possibly flipped or turned, and its room, walls and door are drawn once
 * into an off-screen image that paint copies before drawing the two characters. The status byte
 * decides what paint shows and how keyPressed reacts; a direction key checks the step, stores undo
 * data and starts a 100 ms timer whose ticks animate the player, then the mummy, then a dust
 * effect on capture. One-shot timers hide the stage number and raise the retry dialog, and the
 * highest stage reached is kept in a record store. Most flags, timers and the maze are static
 * fields shared by every instance.
 */
package tortenia.mummy;

import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class GameCanvas extends FullCanvas{
	/**
	 * Top-left anchor used by every drawImage call, so coordinates always name an image's
	 * upper-left corner.
	 */
	private static final int POS_ABSOLUTE = Graphics.TOP | Graphics.LEFT;
	private static final String MUMMY_WORLD  = "/world.dat";
	private static final String MUMMY_RECORD = "mummy.dat";

	/**
	 * Off-screen copy of the whole canvas holding room, walls and door; paint copies it whole when
	 * the room is redrawn, and _drawCharacter copies clipped pieces of it to erase a sprite's
	 * previous spot.
	 */
	private Image  mutable;
	private Graphics gg;

	/**
	 * Undo keeps at most three moves; _game_undoPut drops the oldest when full.
	 */
	private static final byte    MUMMY_UNDOSTEP     = 3;
	private static final short   TIMER_INTERVAL     = 100;
	private static final short   TIMER_RETRY        = 600;
	private static final short   TIMER_STAGENUM     = 1000;
	/**
	 * Status values drive paint and keyPressed; INIT and WAIT make keyPressed ignore keys, and
	 * WAIT covers the move animation.
	 */
	private static final byte    STATUS_INIT        = -1;
	private static final byte    STATUS_RUNNING     = 0;
	private static final byte    STATUS_STOP        = 2;
	private static final byte    STATUS_WAIT        = 3;
	private static final byte    STATUS_WELCOME     = 4;
	private static final byte    STATUS_STAGENUM    = 5;
	private static final byte    STATUS_MENU        = 7;
	private static final byte    STATUS_HELP        = 12;
	/**
	 * Wall bits in each block cell: bit 1 is a wall on the cell's top edge, bit 2 on its left
	 * edge; right and bottom walls are the left and top bits of the neighbouring cell.
	 */
	private static final byte    BITMASK_WALL_TOP   = 1;
	private static final byte    BITMASK_WALL_LEFT  = 2;
	/**
	 * Bits of redraw telling paint whether to copy the room image and which characters to draw.
	 */
	private static final byte    BITMASK_REDRAW_ROOM    = 1;
	private static final byte    BITMASK_REDRAW_PLAYER  = 2;
	private static final byte    BITMASK_REDRAW_MUMMY   = 4;
	private static final short   MUMMY_NUM_STAGE    = 50;
	private static final short   MUMMY_NUM_ROWS     = 8;
	private static final short   MUMMY_NUM_COLS     = 8;
	private static final short   MUMMY_NUM_CELLS    = (MUMMY_NUM_ROWS * MUMMY_NUM_COLS);
	private static final short   WELCOME_W          = 176;
	private static final short   WELCOME_H          = 208;
	/**
	 * Pixel size of one grid cell and of one sprite frame.
	 */
	private static final short   MUMMY_WH           = 16;
	private static final short   MUMMY_DOOR_H       = 7;
	private static final short   STAGE_W            = 53;
	private static final short   STAGE_H            = 58;
	private static final short   STAGENUM_W         = 16;
	private static final short   STAGENUM_H         = 18;
	private static final short   DUST_W             = 25;
	private static final short   DUST_H             = 20;
	private static final short   QUIT_W             = 83;
	private static final short   QUIT_H             = 58;
	private static final short   CHECK_W            = 23;
	private static final short   CHECK_H            = 28;
	private static final short   INFOBAR_H          = 32;
	private static final short   NUM_W              = 7;
	private static final short   NUM_H              = 13;
	private static final short   NUM_OFFSET_X       = 93;
	private static final short   NUM_OFFSET_Y       = 9;
	private static final short   CHECK_OFFSET_Y_X   = 11;
	private static final short   CHECK_OFFSET_N_X   = 49;
	private static final short   CHECK_OFFSET_Y_Y   = 25;
	/**
	 * Pixel position of the grid's first cell, so cell (x, y) starts at (24 + 16x, 26 + 16y).
	 */
	private static final short   WORLD_OFFSET_X     = 24;
	private static final short   WORLD_OFFSET_Y     = 26;
	/**
	 * Characters are drawn this many pixels above their cell's top edge.
	 */
	private static final byte    CHARACTER_OFFSET_Y = 5;

	private Mummy parent;

	private class Pos
	{
		/**
		 * A grid cell for Obj.pos, a pixel position for Obj.old.
		 */
		protected short x;
		protected short y;
	}

	private class Rect
	{
		protected short x;
		protected short y;
		protected short dx;
		protected short dy;
	}

	private class Obj
	{
		/**
		 * Facing for player and mummy (0 up, 1 right, 2 down, 3 left, as keyPressed and
		 * _mummy_action set it), which also picks the sprite column; for the door it is the side
		 * of the grid (0 top, 1 right, 2 bottom, 3 left).
		 */
		byte idx;
		Pos  pos;
		/**
		 * Pixel position where the sprite was last drawn, used to erase it on the next frame.
		 */
		Pos  old;
		Obj() { pos = new Pos(); old = new Pos(); }
	}

	/**
	 * Dialog choice: -1 means the dialog is not drawn yet, and its first paint sets 0 for the menu
	 * and 1 for the retry dialog; 1 puts the check mark at the Y offset, 0 at the N offset.
	 */
	private static byte  quit_idx = -1;
	/**
	 * Zero-based stage index; maxlevel is the highest stage reached, which bounds the next-stage
	 * key and is saved by _procLevel.
	 */
	private static short level    = -1;
	private static short maxlevel = 0;

	private Rect vPort     = new Rect();
	private Pos  orig_mutable = new Pos();
	private Obj  player = new Obj();
	private Obj  mummy  = new Obj();
	private Obj  door   = new Obj();
	/**
	 * Wall bits of the current stage, row-major, so cell (x, y) is at y * 8 + x.
	 */
	private static byte[] block    = new byte[MUMMY_NUM_CELLS];

	private static byte    status      = STATUS_INIT;
	/**
	 * Set when a direction key is blocked; the next timer tick clears it instead of animating.
	 */
	private static boolean hold_it     = false;
	/**
	 * Set by _game_move when the player's step targets the door; game_over is set when the mummy's
	 * step targets the player.
	 */
	private static boolean stage_clear = false;
	private static boolean game_over   = false;
	private static byte    redraw      = 0;
	/**
	 * Orientation 0 to 2 applied by _game_buildWorld; -1 asks for a new one at the next build.
	 */
	private static byte    world_dir   = -1;

	/**
	 * Each undo entry packs x in the high nibble and y in the low nibble, player in slot 0 and
	 * mummy in slot 1; cells 0 to 7 fit, e.g. (3, 5) becomes 0x35.
	 */
	private static byte[][] undo = new byte[MUMMY_UNDOSTEP][2];
	/**
	 * Index of the newest undo entry, -1 when empty.
	 */
	private static byte undo_idx = -1;

	private static Timer   moving_timer = null;
	private static Obj     moving_obj   = null;
	/**
	 * Ticks into the current step: 1 to 4 draw in-between frames and 5 lands on the next cell.
	 */
	private static byte    moving_step  = 0;
	/**
	 * Phase of a turn: 0 while the player moves, 1 and 2 for the mummy's two steps, 3 to 5 for the
	 * dust effect after a capture.
	 */
	private static byte    mummy_step   = 0;
	private static Timer   retry_timer    = null;
	private static Timer   stagenum_timer = null;

	private static Image   img_welcome = null;
	private static Image   img_quit    = null;
	private static Image   img_retry   = null;
	private static Image   img_check   = null;
	private static Image   img_help    = null;
	private static Image   img_stage   = null;
	private static Image   img_stagenum= null;
	private static Image   img_infobar = null;
	private static Image   img_num     = null;
	private static Image   img_room    = null;
	private static Image   img_door    = null;
	private static Image[] img_wall    = null;
	private static Image   img_character = null;
	private static Image   img_dust    = null;

	/*
	 * initializing
	 */
	static {
		// Images load once when the class is initialised; a file that fails to load leaves its
		// field null.
		img_welcome = _loadIMG("welcome.png");
		img_quit    = _loadIMG("quit.png");
		img_retry   = _loadIMG("retry.png");
		img_check   = _loadIMG("check.png");
		img_help    = _loadIMG("help.png");
		img_stage   = _loadIMG("stage.png");
		img_stagenum= _loadIMG("stagenum.png");
		img_infobar = _loadIMG("infobar.png");
		img_num     = _loadIMG("num.png");
		img_room    = _loadIMG("room.png");
		img_door    = _loadIMG("door.png");
		img_wall    = new Image[2];
		// Index 0 holds the horizontal wall piece and 1 the vertical one, as _drawBlockH and
		// _drawBlockV use them.
		img_wall[0] = _loadIMG("wallH.png");
		img_wall[1] = _loadIMG("wallV.png");
		img_character = _loadIMG("character.png");
		img_dust    = _loadIMG("dust.png");
	}
	/*
	 * _loadIMG
	 */
	private static Image _loadIMG(String fileName) {
		Image image = null;
		// The leading slash resolves the name from the root of the application's resources; any
		// failure is printed and yields null.
		try {
			image = Image.createImage("/" + fileName);
		}catch (Exception e) {
			System.err.println("failed to load " + fileName);
		}
		return image;
	}

	/*
	 * constructor
	 */
	public GameCanvas(Mummy obj)
	{
		this.parent = obj;
		// _init must run first because it sets the viewport and off-screen image that paint uses.
		this._init();
		this._game_welcome();
	}

	/*
	 * _init
	 */
	private void _init()
	{
		this.vPort.x = 0;
		this.vPort.y = 0;
		// The viewport covers the whole canvas, and the off-screen image is made the same size so
		// copying it at the origin fills the screen.
		this.vPort.dx = (short)this.getWidth();
		this.vPort.dy = (short)this.getHeight();

		this.orig_mutable.x = 0;
		this.orig_mutable.y = 0;

		level    = -1;
		maxlevel = 0;
		world_dir = -1;
		mutable = Image.createImage(this.vPort.dx, this.vPort.dy);
		gg = mutable.getGraphics();

		this.status = STATUS_INIT;
	}

	/*
	 * _game_welcome
	 */
	private void _game_welcome()
	{
		status = STATUS_WELCOME;
		// serviceRepaints makes paint finish before returning, the pattern used after each status
		// change here.
		repaint();
		serviceRepaints();
	}

	/*
	 * _u_char(unsigned char)
	 */
	private int _u_char(byte b)
	{
		// Turns a signed byte into 0 to 255: -1 becomes 255, 12 stays 12.
		return (b + ((b < 0)? 0x100 : 0));
	}

	/*
	 * _procLevel
	 */
	private short _procLevel(boolean is_write)
	{
		// Reads or raises the saved highest stage, stored in the first record as two big-endian
		// bytes, e.g. {0x00, 0x0C} is 12. Reading copies it into maxlevel; writing stores maxlevel
		// only when it is higher, updating the record or adding one to an empty store. Returns the
		// stored value after any write, or 0 when nothing is stored or a RecordStoreException
		// occurs.
		RecordStore rs; 
		RecordEnumeration re;
		byte[] b = new byte[2];
		boolean rs_is_exist = false;
		int  rec_id = 0;
		short stored_level = 0;

		try {
			rs = RecordStore.openRecordStore(MUMMY_RECORD, true);
			if (rs != null) {
				re = rs.enumerateRecords(null, null, false);
				if (re.hasNextElement()) {
					rs_is_exist = true;
					rec_id = re.nextRecordId();
					// A record shorter than two bytes leaves the level at 0.
					if (rs.getRecord(rec_id, b, 0) == b.length)
						stored_level = (short)(_u_char(b[0]) * 256 + _u_char(b[1]));
				}
				if (is_write) {
					if (maxlevel > stored_level) {
						stored_level = maxlevel;
						b[0] = (byte)((maxlevel >>> 8) & 0xff);
						b[1] = (byte)(maxlevel & 0xff);
						if (rs_is_exist == true)
							rs.setRecord(rec_id, b, 0, b.length);
						else
							rs.addRecord(b, 0, b.length);
					}
				}else{
					maxlevel = stored_level;
				}
				rs.closeRecordStore();
			}
		} catch (RecordStoreException e) {
			System.out.println("failed to read level from recordStore.");
		}
		return stored_level;
	}

	/*
	 * _game_buildWorld
	 */
	private boolean _game_buildWorld()
	{
		DataInputStream is;
		// Loads stage level, converts it from ASCII digits, applies the orientation, and sets
		// door, player and mummy cells. info holds [0] door side, [1] door column or row, [2] and
		// [3] player x and y, [4] and [5] mummy x and y. Each stage spans 73 bytes, so level 2
		// skips 146.
		byte[] info = new byte[8];

		try {
			/* each stage: cells, info bytes and one separator byte */
			short skip = (short)(level * MUMMY_NUM_CELLS + level * info.length + level);
			InputStream in = getClass().getResourceAsStream(this.MUMMY_WORLD);
			is = new DataInputStream(in);
			is.skip(skip);
			is.read(this.block);
			is.read(info);
			is.close();

			// Cells are stored as digit characters, so subtracting '0' leaves the wall bits, e.g.
			// '3' becomes top and left walls.
			for (short i = 0; i < MUMMY_NUM_CELLS; i++)
				this.block[i] -= '0';
			for (short i = 0; i < info.length; i++)
				info[i] -= '0';

			// -1 means a new orientation is picked from the clock: 0 keeps the maze as stored, 1
			// flips it upside down, and 2 turns it a quarter turn. A retry keeps the current
			// orientation, because only the level-change paths reset world_dir.
			if (this.world_dir < 0)
				this.world_dir = (byte)(System.currentTimeMillis() % 3);

			switch(this.world_dir) {
			case 1:
				// Flips the maze upside down by swapping rows i and 7 - i with an XOR swap, which
				// holds here because the two rows differ for every i below 4.
				for (short i = 0; i < 4; i++) {
					short ta = (short)(i * MUMMY_NUM_COLS);
					short tb = (short)(MUMMY_NUM_CELLS - (ta + MUMMY_NUM_COLS));
					for (short j = 0; j < MUMMY_NUM_COLS; j++) {
						block[ta+j] ^= block[tb+j];
						block[tb+j] ^= block[ta+j];
						block[ta+j] ^= block[tb+j];
					}
				}

				// After the flip a top wall lies on the cell's bottom edge, the top edge of the
				// row below, so each top bit moves down a row. Rows run from 6 up to 0 so a moved
				// bit is not moved again; row 7 keeps its own bits and gains row 6's.
				for (short i = MUMMY_NUM_ROWS - 2; i >= 0; i--) {
					short ta = (short)(i * MUMMY_NUM_COLS);
					short tb = (short)(ta + MUMMY_NUM_COLS);
					for (short j = 0; j < MUMMY_NUM_COLS; j++) {
						if ((block[ta+j] & BITMASK_WALL_TOP) == BITMASK_WALL_TOP) {
							block[ta+j] ^= BITMASK_WALL_TOP;
							block[tb+j] |= BITMASK_WALL_TOP;
						}
					}
				}

				// Top and bottom doors swap sides (0 and 2), while a side door keeps its side and
				// mirrors its row, e.g. row 2 becomes 5; both characters' y are mirrored the same
				// way.
				if ((info[0] & 0x01) == 0x00)
					info[0] = (byte)(2 - info[0]);
				else
					info[1] = (byte)(MUMMY_NUM_ROWS - info[1] - 1);
				info[3] = (byte)(MUMMY_NUM_ROWS - info[3] - 1);
				info[5] = (byte)(MUMMY_NUM_ROWS - info[5] - 1);

				break;
			case 2:
				// Turns the maze a quarter turn clockwise: cell (x, y) moves to (7 - y, x), e.g.
				// (1, 0) goes to (7, 1).
				byte[] tmp = new byte[MUMMY_NUM_CELLS];
				System.arraycopy(block, 0, tmp, 0, block.length);

				for (short i = 0; i < MUMMY_NUM_ROWS; i++) {
					short ta = (short)(i * MUMMY_NUM_COLS);
					short tb = (short)(MUMMY_NUM_ROWS - i - 1);
					for (short j = 0; j < MUMMY_NUM_COLS; j++) {
						block[j * MUMMY_NUM_COLS + tb] = tmp[ta + j];
					}
				}

				// After the turn a top wall becomes a right wall, stored as the left bit of the
				// next cell, and a left wall becomes a top wall. Columns run from 7 down so a left
				// bit just given to cell j + 1 is already past and not turned again; within a cell
				// the top bit moves before the left bit is converted for the same reason.
				for (short i = 0; i < MUMMY_NUM_ROWS; i++) {
					short ta = (short)(i * MUMMY_NUM_COLS);
					for (short j = MUMMY_NUM_COLS - 1; j >= 0; j--) {
						if ((block[ta+j] & BITMASK_WALL_TOP) == BITMASK_WALL_TOP) {
							block[ta+j] ^= BITMASK_WALL_TOP;
							block[ta+j+1] |= BITMASK_WALL_LEFT;
						}
						if ((block[ta+j] & BITMASK_WALL_LEFT) == BITMASK_WALL_LEFT) {
							block[ta+j] ^= BITMASK_WALL_LEFT;
							block[ta+j] |= BITMASK_WALL_TOP;
						}
					}
				}
				tmp = null;

				// Doors follow the turn: top becomes right and bottom becomes left with the same
				// index, while right becomes bottom and left becomes top with the row mirrored,
				// e.g. a right door in row 2 becomes a bottom door in column 5.
				if ((info[0] & 0x01) == 0x00)
					info[0]++;
				else {
					info[0] = (byte)((info[0] + 1) % 4);
					info[1] = (byte)(MUMMY_NUM_ROWS - info[1] - 1);
				}
				/*
				 * 3:YD <-- 2:XD
				 */
				info[2] ^= info[3];
				info[3] ^= info[2];
				info[2] ^= info[3];
				// Together with the swap this maps (x, y) to (7 - y, x), matching the cells.
				info[2] = (byte)(MUMMY_NUM_ROWS - info[2] - 1);
				/*
				 * 5:YM <-- 4:XM
				 */
				info[4] ^= info[5];
				info[5] ^= info[4];
				info[4] ^= info[5];
				info[4] = (byte)(MUMMY_NUM_ROWS - info[4] - 1);
				break;
			}

			// The door sits one cell outside the grid on its side, so _game_move can match a step
			// that leaves the grid against it.
			this.door.idx = info[0];
			switch (this.door.idx) {
			case 0:
				this.door.pos.x = info[1];
				this.door.pos.y = -1;
				break;
			case 1:
				this.door.pos.x = MUMMY_NUM_COLS;
				this.door.pos.y = info[1];
				break;
			case 2:
				this.door.pos.x = info[1];
				this.door.pos.y = MUMMY_NUM_ROWS;
				break;
			case 3:
				this.door.pos.x = -1;
				this.door.pos.y = info[1];
				break;
			}

			this.player.pos.x = info[2];
			this.player.pos.y = info[3];
			this.mummy.pos.x = info[4];
			this.mummy.pos.y = info[5];
		} catch (Exception e) {
	    	// Any failure while reading or turning the stage makes the build return false.
	    	System.out.println("failed to read data from " + this.MUMMY_WORLD);
			return false;
		}
		return true;
	}

	/*
	 * _game_reset
	 */
	private boolean _game_reset(boolean is_read)
	{
		// Clears the per-round flags and undo history and turns both characters to face down
		// before rebuilding.
		this.undo_idx  = -1;
		this.quit_idx  = -1;
		this.stage_clear = false;
		this.game_over = false;
		this.player.idx = this.mummy.idx = 2;

		/*
		 * read level number from rms
		 */
		if (is_read)
			this.level = this._procLevel(false);

		// is_read loads the saved stage first; out-of-range levels are clamped to 0..49 and
		// maxlevel is set to the same end.
		if (this.level < 0) {
			this.level = 0;
			this.maxlevel = 0;
		}else if (this.level > MUMMY_NUM_STAGE - 1) {
			this.level = MUMMY_NUM_STAGE - 1;
			this.maxlevel = MUMMY_NUM_STAGE - 1;
		}
		return this._game_buildWorld();
	}

	/*
	 * _drawBlockH
	 */
	private void _drawBlockH(short x, short y)
	{
		// Horizontal wall along the cell's top edge, one pixel left and 7 pixels above it.
		this.gg.drawImage(this.img_wall[0], WORLD_OFFSET_X + x * MUMMY_WH - 1, WORLD_OFFSET_Y + y * MUMMY_WH - MUMMY_DOOR_H, this.POS_ABSOLUTE);
	}

	/*
	 * _drawBlockV
	 */
	private void _drawBlockV(short x, short y)
	{
		// Vertical wall along the cell's left edge, lifted by the same 5 pixels as the characters.
		this.gg.drawImage(this.img_wall[1], WORLD_OFFSET_X + x * MUMMY_WH - 1, WORLD_OFFSET_Y + y * MUMMY_WH - CHARACTER_OFFSET_Y, this.POS_ABSOLUTE);
	}

	/*
	 * _drawCharacter
	 */
	private void _drawCharacter(Graphics g, Obj o)
	{
		// Draws one character into g: erases its previous spot from the off-screen image, shifts
		// it while the move timer runs, and commits the step to pos at the end of the animation.
		// The sheet has one row per character (player at 0, mummy at 16, or 32 in orientation 2)
		// and three 16-pixel frames per facing, standing then two walking frames, so facing idx
		// starts at column idx * 48.
		byte idx, idy;
		int  ckoff, flag = 1, is_moved = 0;
		short ta, tb, tc, td;

		idx = idy = 0;
		ckoff = (world_dir < 2)? 0 : MUMMY_WH;

		// After a capture, phases 3 to 5 show dust frames picked by moving_step, 25 pixels apart,
		// over the restored background; at tick 5 phases 3 and 4 advance here, and phase 5 draws
		// the character facing down with no erase or movement (flag 2).
		if (this.mummy_step >= 3 && this.game_over == true) {
			tc = (short)(WORLD_OFFSET_X + o.pos.x * MUMMY_WH - (DUST_W - MUMMY_WH) / 2);
			td = (short)(WORLD_OFFSET_Y + o.pos.y * MUMMY_WH - CHARACTER_OFFSET_Y - 2);
			short t = (short)(moving_step * DUST_W);

			g.setClip(tc, td, DUST_W, DUST_H);
			g.drawImage(this.mutable, 0, 0, this.POS_ABSOLUTE);
			if (moving_step != 5) {
				g.drawImage(img_dust, tc-t, td, this.POS_ABSOLUTE);
				return;
			}
			if (this.mummy_step == 5) {
				o.idx = 2;
				flag = 2;
			}else{
				this.mummy_step++;
				moving_step = 0;
			}
		}

		if (flag > 0) {
			tc = (short)(WORLD_OFFSET_X + o.pos.x * MUMMY_WH);
			td = (short)(WORLD_OFFSET_Y + o.pos.y * MUMMY_WH - CHARACTER_OFFSET_Y);
			ta = (short)(o.idx * 3 * MUMMY_WH);
			tb = (short)((o == this.player)? 0 : MUMMY_WH + ckoff);
			if (flag == 1) {
				// The old spot is restored from the off-screen image unless the whole room is
				// being copied anyway.
				if (o.old.x >= 0 && ((this.redraw & this.BITMASK_REDRAW_ROOM) != this.BITMASK_REDRAW_ROOM)) {
					g.setClip(o.old.x, o.old.y, MUMMY_WH, MUMMY_WH);
					g.drawImage(this.mutable, 0, 0, this.POS_ABSOLUTE);
				}

				// Odd facings move along x and even facings move along y. Each tick moves a
				// quarter cell: at step 2 the offset is 16 * 2 / 4 = 8 px. The sprite frame
				// alternates between the two walking frames. A blocked player (hold_it) stays put,
				// even when a paint comes before the first tick.
				if (moving_timer != null && hold_it == false) {
					if (o.idx % 2 == 1)
						idx = (byte)(2 - o.idx);
					else
						idy = (byte)(o.idx - 1);
					// Ticks 1 to 4 draw between cells; odd ticks use walking frame 1, even ticks
					// frame 2.
					if (moving_step <= 4) {
						ta += ((moving_step % 2 == 1)? 1 : 2) * MUMMY_WH;
						tc += idx * MUMMY_WH * moving_step / 4;
						td += idy * MUMMY_WH * moving_step / 4;

						// The mummy's first step ends at tick 4 (see _game_show), so its cell is
						// committed here rather than at tick 5; is_moved records that pos already
						// holds the new cell.
						if (moving_obj == this.mummy && mummy_step == 1 && moving_step == 4) {
							o.pos.x += idx;
							o.pos.y += idy;
							is_moved = 1;
						}
					}else{
						// Tick 5 draws on the target cell and commits the move to pos.
						tc += idx * MUMMY_WH;
						td += idy * MUMMY_WH;

						o.pos.x += idx;
						o.pos.y += idy;
						is_moved = 1;
					}
				}
			}

			// A horizontal wall on the bottom edge of the character's cell overlaps its feet, so
			// the sprite is clipped by 2 pixels.
			g.setClip(tc, td, MUMMY_WH, MUMMY_WH);
			// From tick 4 of a downward step that is not yet committed, the wall that matters is
			// under the target cell, two rows below pos.
			if (o.pos.y < (MUMMY_NUM_ROWS - 1) - 1 && idy > 0 && is_moved == 0 && moving_step >= 4) {
				short wall_idx = (short)((o.pos.y + 2) * MUMMY_NUM_COLS + o.pos.x);
				if (wall_idx >= 0 && wall_idx < MUMMY_NUM_CELLS && (block[wall_idx] & BITMASK_WALL_TOP) == BITMASK_WALL_TOP)
					g.setClip(tc, td, MUMMY_WH, MUMMY_WH - 2);
			}
			if (o.pos.y < (MUMMY_NUM_ROWS - 1)) {
				short wall_idx = (short)((o.pos.y + 1) * MUMMY_NUM_COLS + o.pos.x);
				// wall_idy is the cell below the target column during a sideways step; at tick 5
				// the character has arrived, so only wall_idx counts.
				short wall_idy = (short)(wall_idx + idx);
				if (wall_idx >= 0 && wall_idx < MUMMY_NUM_CELLS && wall_idy >= 0 && wall_idy < MUMMY_NUM_CELLS
					&&(	(block[wall_idx] & BITMASK_WALL_TOP) == BITMASK_WALL_TOP ||
						(idx != 0 && moving_step != 5 && (block[wall_idy] & BITMASK_WALL_TOP) == BITMASK_WALL_TOP)))
					g.setClip(tc, td, MUMMY_WH, MUMMY_WH - 2);
			}

			g.drawImage(this.img_character, tc - ta, td - tb, this.POS_ABSOLUTE);
			// Kept as pixels for the next erase.
			o.old.x = tc;
			o.old.y = td;
		}
	}

	/*
	 * _game_start
	 */
	private void _game_start(boolean is_display_stage, boolean is_first)
	{
		int p_len = 0;
		// Rebuilds the stage, draws room, walls and door into the off-screen image, paints it
		// whole, then either shows the stage number for a second or starts play at once. It also
		// runs on the timer thread when a stage is cleared.
		Rect dp = new Rect();
		this._game_reset(is_first);

		// The full-screen clip lets the room image cover the whole off-screen buffer.
		gg.setClip(0, 0, vPort.dx, vPort.dy);
		gg.drawImage(this.img_room, vPort.x, vPort.y, this.POS_ABSOLUTE);
		gg.setClip(vPort.x, vPort.y, vPort.dx, vPort.dy);

		for (short i = 0; i < MUMMY_NUM_ROWS; i++) {
			for (short j = 0; j < MUMMY_NUM_COLS; j++) {
				byte b = block[i * MUMMY_NUM_COLS + j];
				if ((b & BITMASK_WALL_TOP) == BITMASK_WALL_TOP)
					_drawBlockH(j, i);
				if ((b & BITMASK_WALL_LEFT) == BITMASK_WALL_LEFT)
					_drawBlockV(j, i);
			}
		}

		// Top and bottom doors are a cell wide, side doors half a cell; p_len shifts the door
		// image left so a different part of it falls in the clip for each side: 16 top, 32 bottom,
		// 8 right, 0 left.
		switch (door.idx) {
			case 0:
			case 2:
				dp.x = (short)(WORLD_OFFSET_X + door.pos.x * MUMMY_WH);
				dp.dx = MUMMY_WH;
				if (door.idx == 0) {
					dp.dy = MUMMY_WH - 1;
					dp.y = (short)(WORLD_OFFSET_Y - dp.dy + 1);
					p_len = MUMMY_WH;
				}else{
					dp.y = (short)(WORLD_OFFSET_Y + MUMMY_NUM_ROWS * MUMMY_WH);
					dp.dy = MUMMY_WH / 2;
					p_len = MUMMY_WH * 2;
				}
				break;
			case 1:
			case 3:
				dp.y = (short)(WORLD_OFFSET_Y + door.pos.y * MUMMY_WH);
				dp.dx = MUMMY_WH / 2;
				dp.dy = MUMMY_WH;
				if (door.idx == 1) {
					dp.x = (short)(WORLD_OFFSET_X + MUMMY_NUM_COLS * MUMMY_WH);
					p_len = MUMMY_WH / 2;
				}else{
					dp.x = (short)(WORLD_OFFSET_X - dp.dx);
					p_len = 0;
				}
				break;
		}
		gg.setClip(dp.x, dp.y, dp.dx, dp.dy);
		gg.drawImage(this.img_door, dp.x - p_len, dp.y, this.POS_ABSOLUTE);

		// WAIT with every redraw bit paints the new room and both characters while keys stay
		// blocked.
		this.status = STATUS_WAIT;
		this.redraw = (byte)(this.BITMASK_REDRAW_ROOM | this.BITMASK_REDRAW_PLAYER | this.BITMASK_REDRAW_MUMMY);
		this.repaint();
		this.serviceRepaints();

		if (is_display_stage == true) {
			this.status = STATUS_STAGENUM;
			this.repaint();
			this.serviceRepaints();

			// The timer switches to RUNNING after one second; any key does the same sooner.
			stagenum_timer = new Timer();
			stagenum_timer.schedule(new stagenumTimerTask(this), TIMER_STAGENUM);
		}else {
			this.status = STATUS_RUNNING;
		}
	}

	/*
	 * _game_undoPut
	 */
	private void _game_undoPut()
	{
		// Pushes the positions from before the move, since _game_move changes none. With all three
		// slots full, entries shift down one place, dropping the oldest, and undo_idx stays at 2.
		if (this.undo_idx >= MUMMY_UNDOSTEP - 1) {
			for (byte i = 0; i < this.undo_idx; i++) {
				this.undo[i][0] = this.undo[i+1][0];
				this.undo[i][1] = this.undo[i+1][1];
			}
		}else
			this.undo_idx++;
		this.undo[this.undo_idx][0] = (byte)(player.pos.x << 4 | player.pos.y);
		this.undo[this.undo_idx][1] = (byte)(mummy.pos.x << 4 | mummy.pos.y);
	}

	/*
	 * _game_undoGet
	 */
	private void _game_undoGet()
	{
		boolean is_equal = false;
		// Restores the newest entry and removes it; does nothing when the history is empty.
		if (this.undo_idx < 0)
			return;

		this.player.idx = this.mummy.idx = 2;
		this.player.pos.x = (short)((this.undo[this.undo_idx][0] >>> 4) & 0x0f);
		this.player.pos.y = (short)(this.undo[this.undo_idx][0] & 0x0f);
		// If the player returns to the mummy's current cell, the mummy is drawn first so erasing
		// its old spot cannot wipe out the freshly drawn player.
		if (this.player.pos.x == this.mummy.pos.x && this.player.pos.y == this.mummy.pos.y)
			is_equal = true;
		this.mummy.pos.x = (short)((this.undo[this.undo_idx][1] >>> 4) & 0x0f);
		this.mummy.pos.y = (short)(this.undo[this.undo_idx][1] & 0x0f);
		this.undo_idx--;

		if (is_equal == true) {
			this.redraw = this.BITMASK_REDRAW_MUMMY;
			this.repaint();
			this.serviceRepaints();
			this.redraw = this.BITMASK_REDRAW_PLAYER;
		}else
			this.redraw = (byte)(this.BITMASK_REDRAW_PLAYER | this.BITMASK_REDRAW_MUMMY);
		this.repaint();
		this.serviceRepaints();
	}

	/*
	 * _mummy_action
	 */
	private boolean _mummy_action()
	{
		// Picks the mummy's step: toward the player's column first, then toward its row if that
		// fails; in orientation 2 the row comes first and the column last. Each try sets the
		// facing before asking _game_move, so a blocked mummy still turns. With orientation 0,
		// player (5, 2) and mummy (3, 4), it tries right, then up if a wall blocks.
		byte ds;
		boolean is_moved = false;

		if (this.world_dir != 2 && (ds = (byte)(this.player.pos.x - this.mummy.pos.x)) != 0) {
			int dv = 0;
			if (ds > 0) {
				this.mummy.idx = 1;
				dv = 1;
			}else{
				this.mummy.idx = 3;
				dv = -1;
			}
			is_moved = this._game_move((byte)dv, (byte)0, false);
		}

		if (is_moved == false && (ds = (byte)(this.player.pos.y - this.mummy.pos.y)) != 0) {
			int dv = 0;
			if (ds > 0) {
				this.mummy.idx = 2;
				dv = 1;
			}else{
				this.mummy.idx = 0;
				dv = -1;
			}
			is_moved = this._game_move((byte)0, (byte)dv, false);
		}

		if (is_moved == false && this.world_dir == 2 && (ds = (byte)(this.player.pos.x - this.mummy.pos.x)) != 0) {
			int dv = 0;
			if (ds > 0) {
				this.mummy.idx = 1;
				dv = 1;
			}else{
				this.mummy.idx = 3;
				dv = -1;
			}
			is_moved = this._game_move((byte)dv, (byte)0, false);
		}
		return is_moved;
	}

	/*
	 * _game_show
	 */
	private void _game_show()
	{
		// Runs once per timer tick. Unless the tick only clears hold_it, it advances moving_step
		// and paints the frame, then checks for a cleared stage or the end of the current step.
		boolean is_completed = false;

		if (hold_it == true)
			hold_it = false;
		else {
			moving_step++;
			this.repaint();
			this.serviceRepaints();
		}

		// A step onto the door ends after two ticks: the timer stops, level rises (capped at 49),
		// a higher maxlevel is saved, a new orientation is chosen and the next stage starts with
		// its number shown.
		if (this.stage_clear == true && moving_step == 2 && this.mummy_step == 0 ) {
			moving_timer.cancel();
			moving_timer = null;
			if (++level >= this.MUMMY_NUM_STAGE) level = (short)(this.MUMMY_NUM_STAGE - 1);
			if (level > maxlevel) maxlevel = level;
			this._procLevel(true);
			world_dir = -1;
			this._game_start(true, false);
		}else if (moving_step == 5 || (moving_step == 4 && mummy_step == 1)) {
			moving_step = 0;
			mummy_step++;
			switch(mummy_step) {
				case 1:
				case 2:
					if (game_over == false && _mummy_action() == true) {
						moving_obj = mummy;
						redraw = BITMASK_REDRAW_MUMMY;
					}else
						is_completed = true;
					break;
				default:
					is_completed = true;
					break;
			}

			// A capture with phases left jumps to phase 3 to play the dust effect instead of
			// stopping.
			if (mummy_step < 5 && is_completed == true && game_over == true) {
				mummy_step = 3;
			}else if (is_completed == true) {
				// Otherwise the turn ends: the timer stops and counters reset; play resumes, or
				// after a capture the retry dialog appears 600 ms later while keys stay blocked.
				moving_timer.cancel();
				moving_timer = null;
				moving_step = 0;
				mummy_step = 0;

				if (this.game_over == false)
					this.status = STATUS_RUNNING;
				else {
					this.status = STATUS_WAIT;
					retry_timer = new Timer();
					retry_timer.schedule(new retryTimerTask(this), this.TIMER_RETRY);
				}
			}
		}
	}

	/**
	 * Timer tasks hold the canvas and run on the timer's own thread; this one repeats every 100 ms
	 * until _game_show cancels its timer.
	 */
	private static class movingTimerTask extends TimerTask
	{
		private final GameCanvas outer;
		private movingTimerTask(GameCanvas obj) {
			super();
			outer = obj;
		}
		public final void run()	{
			outer._game_show();
		}
	}

	private static class retryTimerTask extends TimerTask
	{
		private final GameCanvas outer;
		private retryTimerTask(GameCanvas obj) {
			super();
			outer = obj;
		}
		public final void run()	{
			// The retry dialog is shown once, so the timer ends with this run.
			retry_timer.cancel();
			retry_timer = null;
			// Resetting quit_idx makes paint draw the whole retry dialog and pick its default
			// choice.
			outer.quit_idx = -1;
			outer.status = STATUS_STOP;
			outer.repaint();
			outer.serviceRepaints();
		}
	}

	private static class stagenumTimerTask extends TimerTask
	{
		private final GameCanvas outer;
		private stagenumTimerTask(GameCanvas obj) {
			super();
			outer = obj;
		}
		public final void run()	{
			// The timer ends with its one run, unless a key press has cancelled it already.
			if (stagenum_timer != null) {
				stagenum_timer.cancel();
				stagenum_timer = null;
			}
			outer.redraw = (byte)(outer.BITMASK_REDRAW_ROOM | outer.BITMASK_REDRAW_PLAYER | outer.BITMASK_REDRAW_MUMMY);
			outer.status = outer.STATUS_RUNNING;
			outer.repaint();
			outer.serviceRepaints();
		}
	}

	/*
	 * _game_move
	 */
	private boolean _game_move(byte dx, byte dy, boolean is_player)
	{
		// Checks one step of dx, dy for the player or the mummy without moving anyone;
		// _drawCharacter moves them later. A player step onto the door only sets stage_clear.
		// Steps off the grid or through a wall fail, a player step onto the mummy fails, and a
		// mummy step onto the player succeeds but sets game_over.
		short i, j, k, off;
		byte   wall_bit;
		Obj    walker = null;
		Obj    chaser = null;

		if (is_player == true) {
			walker = this.player;
			chaser = this.mummy;
			if (this.player.pos.x + dx == this.door.pos.x
				&&this.player.pos.y + dy == this.door.pos.y) {
				this.stage_clear = true;
				return true;
			}
		}else{
			walker = this.mummy;
			chaser = this.player;
		}

		i = (short)(walker.pos.x + dx);
		if (i < 0 || i >= MUMMY_NUM_COLS)
			return false;

		j = (short)(walker.pos.y + dy);
		if (j < 0 || j >= MUMMY_NUM_ROWS)
			return false;

		k = (short)(walker.pos.y * MUMMY_NUM_COLS + walker.pos.x);
		/* cell whose wall bit blocks this step */
		if (dx != 0) {
			// Moving right checks the left bit of the next cell (off 1), left checks the own cell
			// (off 0); moving down checks the top bit of the cell below (off 8), up checks the own
			// cell.
			wall_bit = BITMASK_WALL_LEFT;
			off = (short)((dx + 1) / 2);
		}else {
			wall_bit = BITMASK_WALL_TOP;
			off = (short)((dy + 1) / 2 * MUMMY_NUM_COLS);
		}

		if ((block[k + off] & wall_bit) == wall_bit)
			return false;
		// Compares the target cell index with the other character's cell index.
		if (k + (dy * MUMMY_NUM_COLS + dx) == chaser.pos.y * MUMMY_NUM_COLS + chaser.pos.x) {
			if (is_player == true)
				return false;
			else
				this.game_over = true;
		}

		return true;
	}

	/*
	 * _game_help
	 */
	private void _game_help()
	{
		this.status = STATUS_HELP;
		this.repaint();
		this.serviceRepaints();
	}

	/*
	 * paint
	 */
	protected void paint(Graphics g) {
		// Draws the screen for the current status; during play only the parts named in redraw are
		// drawn.
		short tx, ty;

		if (this.status == STATUS_WELCOME) {
			if (WELCOME_W < this.vPort.dx || WELCOME_H < this.vPort.dy) { /* screen larger than the welcome image? */
				g.setColor(0xff, 0xff, 0xff); /* Fill with White */
				g.fillRect(vPort.x, vPort.y, vPort.dx, vPort.dy);
			}
			// Centres the 176 by 208 image; on a smaller screen the offsets go negative and it is
			// cropped evenly.
			g.drawImage(img_welcome, (vPort.dx - WELCOME_W) / 2, (vPort.dy - WELCOME_H) / 2, this.POS_ABSOLUTE);
		}else if (this.status == STATUS_STAGENUM) {
			// Stage numbers are shown 1-based, each digit cut from a strip of 16-pixel glyphs
			// indexed by digit.
			String s = ""+(this.level+1);
			short  dx = (short)((vPort.dx - STAGE_W) / 2);
			short  dy = (short)((vPort.dy - STAGE_H) / 2 - 10);

			g.setClip(dx, dy, STAGE_W, STAGE_H);
			g.drawImage(this.img_stage, dx, dy, this.POS_ABSOLUTE);

			// A single digit is shifted half a glyph right to stay centred: in the 53-wide box one
			// digit starts 18 pixels in, two digits start 10 pixels in.
			dx = (short)(dx + (STAGE_W /2)-STAGENUM_W + (s.length() < 2 ? STAGENUM_W / 2 : 0));
			dy += 29;
			for (byte i = 0; i < s.length(); i++) {
				g.setClip(dx, dy, STAGENUM_W, STAGENUM_H);
				g.drawImage(this.img_stagenum, dx - (s.charAt(i)-'0') * STAGENUM_W, dy, this.POS_ABSOLUTE);
				dx += STAGENUM_W;
			}
		}else if (this.status == STATUS_MENU || this.status == STATUS_STOP) {
			short dx, dy;
			Image img;

			dx = (short)((vPort.dx - QUIT_W) / 2);
			dy = (short)((vPort.dy - QUIT_H) / 2 - 10);
			img = (this.status == STATUS_MENU ? img_quit : img_retry);
			// The first paint of a dialog draws it whole and sets the default; later paints only
			// restore the box that held the check mark.
			if (this.quit_idx == -1) {
				g.setClip(dx, dy, QUIT_W, QUIT_H);
				g.drawImage(img, dx, dy, this.POS_ABSOLUTE);
				this.quit_idx = (byte)((this.status == STATUS_MENU) ? 0 : 1);
			}else{
				if (this.quit_idx == 1)
					g.setClip(dx + CHECK_OFFSET_N_X, dy + CHECK_OFFSET_Y_Y, CHECK_W, CHECK_H);
				else
					g.setClip(dx + CHECK_OFFSET_Y_X, dy + CHECK_OFFSET_Y_Y, CHECK_W, CHECK_H);
				g.drawImage(img, dx, dy, this.POS_ABSOLUTE);
			}

			dy += CHECK_OFFSET_Y_Y;
			dx = (this.quit_idx == 1) ? (short)(dx + CHECK_OFFSET_Y_X) : (short)(dx + CHECK_OFFSET_N_X);
			g.setClip(dx, dy, CHECK_W, CHECK_H);
			g.drawImage(this.img_check, dx, dy, this.POS_ABSOLUTE);
		}else if (this.status == STATUS_HELP) {
			g.drawImage(this.img_help, 0, 0, this.POS_ABSOLUTE);
		}else if (this.status == STATUS_RUNNING || this.status == STATUS_WAIT) {
			// Copies the room, then the info bar with the 1-based stage as two digits, e.g. stage
			// index 6 shows 07.
			if ((this.redraw & this.BITMASK_REDRAW_ROOM) == BITMASK_REDRAW_ROOM) {
				g.drawImage(this.mutable, this.orig_mutable.x, this.orig_mutable.y, this.POS_ABSOLUTE);

				String s = ""+(this.level+1);
				if (this.level + 1 < 10) s = "0" + s;

				tx = 0;
				ty = (short)(this.vPort.dy - INFOBAR_H);
				g.drawImage(this.img_infobar, tx, ty, this.POS_ABSOLUTE);

				short dx = (short)(tx + NUM_OFFSET_X);
				short dy = (short)(ty + NUM_OFFSET_Y);
				for (byte i = 0; i < s.length(); i++) {
					g.setClip(dx, dy, NUM_W, NUM_H);
					g.drawImage(this.img_num, dx - (s.charAt(i)-'0') * NUM_W, dy, this.POS_ABSOLUTE);
					dx += NUM_W;
				}
			}

			if ((this.redraw & this.BITMASK_REDRAW_PLAYER) == BITMASK_REDRAW_PLAYER)
				this._drawCharacter(g, this.player);
			if ((this.redraw & this.BITMASK_REDRAW_MUMMY) == BITMASK_REDRAW_MUMMY)
				this._drawCharacter(g, this.mummy);
		}
	}

	protected void keyPressed(int keyCode)
	{
		// Keys are ignored during INIT and WAIT, so a move animation or pending retry dialog
		// cannot be interrupted.
		boolean is_moved = false;
		int     action = this.getGameAction(keyCode);

		if (this.status == STATUS_INIT
			||this.status == STATUS_WAIT)
			return;

		if (this.status == STATUS_WELCOME)
			this._game_start(true, true);
		else if (this.status == STATUS_STAGENUM) {
			// Any key skips the stage number; the timer is cancelled so it does not fire later.
			if (stagenum_timer != null) {
				stagenum_timer.cancel();
				stagenum_timer = null;
			}
			this.redraw = (byte)(this.BITMASK_REDRAW_ROOM | this.BITMASK_REDRAW_PLAYER | this.BITMASK_REDRAW_MUMMY);
			this.status = STATUS_RUNNING;
			this.repaint();
			this.serviceRepaints();
		}else if (this.status == STATUS_MENU
				||this.status == STATUS_STOP) {
			if (action == Canvas.FIRE
				||keyCode == -6
				||keyCode == ' '
				||keyCode == '\r') {
				// In the menu 1 quits and 0 returns to play; in the retry dialog 0 quits and 1
				// restarts the stage with the same orientation and no stage number.
				if (this.status == STATUS_MENU) {
					if (quit_idx == 1) {
						parent.destroyApp(true);
						parent.notifyDestroyed();
					}else {
						this.redraw = (byte)(this.BITMASK_REDRAW_ROOM | this.BITMASK_REDRAW_PLAYER | this.BITMASK_REDRAW_MUMMY);
						this.status = STATUS_RUNNING;
						this.repaint();
						this.serviceRepaints();
					}
				}else { /* STATUS_STOP */
					if (quit_idx == 0) {
						parent.destroyApp(true);
						parent.notifyDestroyed();
					}else{
						this.status = STATUS_WAIT;
						this._game_start(false, false);
					}
				}
			}else if (keyCode == -3
				||keyCode == -4) {
				// Left and right toggle the choice between 0 and 1.
				this.quit_idx ^= 0x01;
				this.repaint();
				this.serviceRepaints();
			}
		}else if (this.status == STATUS_HELP) {
			this.redraw = (byte)(this.BITMASK_REDRAW_ROOM | this.BITMASK_REDRAW_PLAYER | this.BITMASK_REDRAW_MUMMY);
			this.status = STATUS_RUNNING;
			this.repaint();
			this.serviceRepaints();
		}else {
		    // Undo, restart and stage keys come before the RUNNING check; restart keeps world_dir,
		    // while previous and next stage clear it for a new orientation, and next stage stops
		    // at maxlevel.
		    switch (keyCode) {
			case -8:
			case  8:
			case Canvas.KEY_NUM3:
				this._game_undoGet();
				return;
			case Canvas.KEY_NUM0:
				this._game_start(true, false);
				return;
			case Canvas.KEY_NUM1:
				if (this.level > 0) {
					this.level--;
					world_dir = -1;
					this._game_start(true, false);
				}
				return;
			case Canvas.KEY_NUM2:
				if (this.level < this.maxlevel) {
					this.level++;
					world_dir = -1;
					this._game_start(true, false);
				}
				return;
		    }

		    if (this.status != STATUS_RUNNING)
		    	return;
			switch (keyCode) {
			case -7:
				this._game_help();
				return;
			case -6:
				quit_idx = -1;
				this.status = STATUS_MENU;
				this.repaint();
				this.serviceRepaints();
				return;
			// Each direction sets action to the facing it produces (0 up, 2 down, 3 left, 1 right)
			// and derives the step from it: dy = action - 1 vertically, dx of -1 or +1 sideways.
			case -1:
				action = 0;
				is_moved = this._game_move((byte)0, (byte)(action-1), true);
				break;
			case -2:
				action = 2;
				is_moved = this._game_move((byte)0, (byte)(action-1), true);
				break;
			case -3:
				action = 3;
				is_moved = this._game_move((byte)(2-action), (byte)0, true);
				break;
			case -4:
				action = 1;
				is_moved = this._game_move((byte)(action-0), (byte)0, true);
				break;
			}

			if (keyCode >= -4 && keyCode <= -1) {
				// Every direction key, blocked or not, locks input, records undo data and starts
				// the move timer, so the mummy takes its turn either way.
				this.status = STATUS_WAIT;
				this._game_undoPut();
				if (is_moved == false) {
					// A blocked step only turns the player; hold_it and tick 5 make the first tick
					// skip the player's animation and go straight to the mummy.
					if (this.player.idx != action) {
						this.player.idx = (byte)action;
						this.redraw = this.BITMASK_REDRAW_PLAYER;
						this.repaint();
						this.serviceRepaints();
					}
					hold_it = true;
					this.moving_step = 5;
				}else {
					this.moving_step = 0;
					this.moving_obj = this.player;
					this.player.idx = (byte)action;
				}
				this.redraw = this.BITMASK_REDRAW_PLAYER;
				this.mummy_step = 0;
				this.moving_obj = this.player;
				this.moving_timer = new Timer();
				this.moving_timer.schedule(new movingTimerTask(this), this.TIMER_INTERVAL, this.TIMER_INTERVAL);
			}
		}
	}
}
