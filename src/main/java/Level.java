/*
 * Loads a level from a stream and then serves it to the game: load reads sprite and layer icons, a
 * constant table, a flat list of drawing commands, screen edges, hit zones and regions. Commands
 * between an opcode 5 and an opcode 6 are drawn once into an offscreen image during load. That
 * block is replaced by a single opcode 16 that blits the image, so draw replays only what remains.
 * surfaceY, hitRegion and hitRegionAt scan the zone and region arrays and report extra results
 * through statics such as zoneId and hitY. Arguments of 32000 or more stand for entries in the
 * constant table.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Level
{

	/**
	 * Origin and size of the offscreen block opened by opcode 5; the buffer's graphics are
	 * translated by minus the origin, so block commands keep their level coordinates.
	 */
	private static int originX;
	private static int originY;
	private static int bufferWidth;
	private static int bufferHeight;
	/**
	 * Transparency flag read by opcode 5 and passed to Icon.createBlankImage; draw also overwrites
	 * it from opcode 16's argument.
	 */
	private static boolean alpha;
	/**
	 * Non-null only while load is inside an offscreen block; load tests it to decide whether a
	 * command is drawn now or stored.
	 */
	private static Image offscreen = null;
	private static Graphics offscreenGraphics = null;
	/**
	 * Holds the previous array only while addImage grows images; it is set back to null once the
	 * copy is made.
	 */
	public Image [] oldImages;
	/**
	 * Set by hitRegion for each overlapping region before that region's condition is checked, so
	 * it can hold a value even when the call returns false.
	 */
	public static int hitY;
	/**
	 * Added to every drawn coordinate except the clip rectangles of opcode 4.
	 */
	public int offsetX = 0;
	public int offsetY = 0;
	public int left = 0;
	public int top;
	public int right = 128;
	public int bottom;
	/**
	 * Rectangle of the last region whose type is 100; a zoneWidth of 0 means none was loaded.
	 */
	public int zoneX;
	public int zoneY;
	public int zoneWidth = 0;
	public int zoneHeight;
	public short commandCount;
	/**
	 * Flat list of opcodes, each followed by its arguments.
	 */
	public short [] commands;
	public short constantCount;
	/**
	 * Constant table indexed by value minus 32000; it is read before the commands.
	 */
	public short [] states;
	public short spriteCount;
	public Icon [] sprites;
	public short hitZoneCount;
	/**
	 * Five shorts per zone; hitZoneCount counts zones, not shorts.
	 */
	public short [] hitZones;
	public static short zoneId;
	public short regionCount;
	public short [] regions;
	public static short regionCondition;
	public short layerCount;
	public Icon [] layers;
	/**
	 * Buffers built from offscreen blocks, indexed by the last argument of opcode 16; imageCount
	 * can be below images.length.
	 */
	public Image [] images;
	public short imageCount;
	/**
	 * Scratch coordinates overwritten by load, draw and the hit tests alike.
	 */
	public static short tempX;
	public static short tempY;
	public static short tempWidth;
	public static short tempHeight;
	/**
	 * These statics are scratch state shared by every Level. load, draw, surfaceY, hitRegion and
	 * hitRegionAt all reset and advance cursor and opOffset, so none of them may be called while
	 * another is running.
	 */
	public static short cursor;
	public static short opOffset;
	/**
	 * surfaceY also reuses these to hold a zone's id and its resolved condition.
	 */
	public static short spriteIndex;
	public static short frameIndex;


	/**
	 * Starts with a 128 by 128 playfield until load reads the edges.
	 */
	public Level()
	{
		this.top = 0;
		this.bottom = 128;
	}


	/**
	 * Reads sprites, layers, states, a command list, the edges, hit zones and regions, in
	 * that order. The stream must follow exactly this layout, because nothing records where each
	 * block ends.
	 */
	public final void load(DataInputStream stream) throws Throwable
	{
		// Clearing the static buffer makes the command loop start outside any offscreen block,
		// even if a previous load ended inside one.
		offscreen = null;

		// Images from a previous level are dropped; addImage recreates the array from index 0.
		this.imageCount = 0;
		this.images = null;

		System.gc();
		Thread.sleep(20L);

		// Each entry is an icon id for Icon.load; the array index becomes the sprite index used by
		// opcode 0.
		this.spriteCount = stream.readShort();
		this.sprites = new Icon[this.spriteCount];

		cursor = 0;
		while (cursor < this.spriteCount) {
			this.sprites[cursor++] = Icon.load(stream.readShort());
		}


		this.layerCount = stream.readShort();
		this.layers = new Icon[this.layerCount];

		cursor = 0;
		while (cursor < this.layerCount) {
			this.layers[cursor++] = Icon.load(stream.readShort());
		}


		this.constantCount = stream.readShort();
		this.states = new short[this.constantCount];

		cursor = 0;
		for (; cursor < this.constantCount; cursor++) {
			this.states[cursor] = stream.readShort();
		}


		//Inicia Carregamento

		this.commandCount = stream.readShort();
		// Here commandCount is the number of shorts in the stream, never fewer than are stored,
		// because an offscreen block shrinks to one opcode 16; it is reset to the stored count
		// after the loop.
		this.commands = new short[this.commandCount];

		cursor = 0;
		// opOffset counts shorts taken from the stream so the loop stops exactly at the end of the
		// command block; each case adds the opcode plus its arguments, for example 8 for opcodes 1
		// to 3 (opcode, two colour halves, x, y, width, height, flag).
		opOffset = 0;
		while (opOffset < this.commandCount) {

			short param = stream.readShort();

			if (offscreen != null) {
				// commands inside an offscreen block are drawn into the buffer right away
				switch (param) {

				// Arguments here are used as read, without the 32000 lookup, so a block's contents
				// are fixed when it is built.
				case 0:
					opOffset = (short)(opOffset + 5);
					spriteIndex = stream.readShort();
					tempX = stream.readShort();
					tempY = stream.readShort();
					if (stream.readShort() != 0) {
						this.sprites[spriteIndex].drawFrame(offscreenGraphics, 0, tempX, tempY);
					}
					break;
				case 5:
					opOffset = (short)(opOffset + 6);
					// A nested opcode 5 is skipped: its five arguments are discarded and no new
					// buffer is opened.
					stream.skip(10L);
					break;
				case 7:
					opOffset = (short)(opOffset + 6);
					spriteIndex = stream.readShort();
					tempX = stream.readShort();
					tempY = stream.readShort();
					frameIndex = stream.readShort();
					if (stream.readShort() != 0) {
						this.layers[spriteIndex].drawFrame(offscreenGraphics, frameIndex, tempX, tempY);
					}
					break;
				case 6:
					opOffset++;
					// The new image index becomes the last short of the opcode 16 entry written
					// when the block opened.
					this.commands[cursor++] = addImage(offscreen);
					offscreen = null;
					break;
				case 1:
					opOffset = (short)(opOffset + 8);
					readColor(offscreenGraphics, stream);
					tempX = stream.readShort();
					tempY = stream.readShort();
					tempWidth = stream.readShort();
					tempHeight = stream.readShort();
					if (stream.readShort() != 0) {
						offscreenGraphics.drawRect(tempX, tempY, tempWidth, tempHeight);
					}
					break;
				case 2:
					opOffset = (short)(opOffset + 8);
					readColor(offscreenGraphics, stream);
					tempX = stream.readShort();
					tempY = stream.readShort();
					tempWidth = stream.readShort();
					tempHeight = stream.readShort();
					if (stream.readShort() != 0) {
						offscreenGraphics.fillRect(tempX, tempY, tempWidth, tempHeight);
					}
					break;
				case 3:
					{
						opOffset = (short)(opOffset + 8);
						readColor(offscreenGraphics, stream);
						short x = stream.readShort();
						short y = stream.readShort();
						tempWidth = stream.readShort();
						tempHeight = stream.readShort();
						if (stream.readShort() != 0) {
							offscreenGraphics.drawLine(x, y, x + tempWidth, y + tempHeight);
						}
					}
					break;
				case 4:
					opOffset = (short)(opOffset + 6);

					tempX = stream.readShort();
					tempY = stream.readShort();
					tempWidth = stream.readShort();
					tempHeight = stream.readShort();
					if (stream.readShort() != 0) {
						if (!clipSaved) {
							savedClipX = offscreenGraphics.getClipX();
							savedClipY = offscreenGraphics.getClipY();
							savedClipWidth = offscreenGraphics.getClipWidth();
							savedClipHeight = offscreenGraphics.getClipHeight();
							clipSaved = true;
						}
						offscreenGraphics.setClip(tempX, tempY, tempWidth, tempHeight);
					}
					break;
				default:
				}
			} else {
				// Outside a block the opcode is stored first, then its arguments by case.
				this.commands[cursor++] = param;
				switch (param) {
				// Opcodes 1 to 3 fall through: they store two colour halves here, one short under
				// case 7 and four under case 0, giving 8 shorts with the opcode, the layout draw
				// reads.
				case 1:
				case 2:
				case 3:
					opOffset = (short)(opOffset + 2);
					this.commands[cursor++] = stream.readShort();
					this.commands[cursor++] = stream.readShort();
				// Opcode 7 stores its layer index here, then x, y, frame and flag under case 0.
				case 7:
					opOffset++;
					spriteIndex = this.commands[cursor++] = stream.readShort();
					// falls through to the common argument block
				case 0:
					opOffset = (short)(opOffset + 5);
					spriteIndex = this.commands[cursor++] = stream.readShort();
					this.commands[cursor++] = stream.readShort();
					this.commands[cursor++] = stream.readShort();
					this.commands[cursor++] = stream.readShort();
					break;
				case 4:
					opOffset = (short)(opOffset + 6);
					this.commands[cursor++] = stream.readShort();
					tempY = this.commands[cursor++] = stream.readShort();
					this.commands[cursor++] = stream.readShort();
					tempHeight = this.commands[cursor++] = stream.readShort();
					this.commands[cursor++] = stream.readShort();
					// The clip's bottom, y plus height, becomes Clock.bottomLimit even when its
					// flag is zero.
					Clock.bottomLimit = tempY + tempHeight;
					break;
				case 5:
					opOffset = (short)(opOffset + 6);
					// The stored opcode 5 is taken back and replaced by a four-short opcode 16
					// header; opcode 6 appends the image index when the block closes.
					cursor--;

					alpha = (stream.readShort() != 0);
					//x
					originX = stream.readShort();
					//y
					originY = stream.readShort();
					//largura
					bufferWidth = stream.readShort();
					//altura
					bufferHeight = stream.readShort();

					offscreen = Icon.createBlankImage(bufferWidth, bufferHeight, alpha);
					offscreenGraphics = offscreen.getGraphics();
					// With this translation a shape drawn at originX, originY lands at the
					// buffer's top-left corner.
					offscreenGraphics.translate(-originX, -originY);

					this.commands[cursor++] = 16; // cmd
					this.commands[cursor++] = (short)originX; // x
					this.commands[cursor++] = (short)originY; // y
					this.commands[cursor++] = 0; // alpha
					break;
				case 6:
					// Stored with no arguments; draw has no case for opcode 6 and passes over it.
					opOffset++;
					break;
				default:
				} // fim switch
			} // fim if e else
		}// fim while
		this.commandCount = cursor;
		//Fim carregamento

		this.left = stream.readShort();
		this.top = stream.readShort();

		// A stored 20 gives a right edge of 108.
		this.right = 128 - stream.readShort();
		this.bottom = 128 - stream.readShort();

		this.hitZoneCount = stream.readShort();
		this.hitZones = new short[this.hitZoneCount * 5]; // x, y, width, id, condition

		cursor = 0;
		while (cursor < this.hitZones.length) {
			this.hitZones[cursor++] = stream.readShort();
		}

		this.regionCount = stream.readShort();
		this.regions = new short[this.regionCount * 5]; // x, y, width, height, type

		cursor = 0;
		opOffset = 0;
		while (cursor < this.regions.length) {
			this.regions[cursor++] = stream.readShort();
			opOffset++;
			// Every fifth short ends a region; a type of 100 copies that region's rectangle into
			// the zone fields, so the last such region wins.
			if (opOffset == 5) {
				if (this.regions[cursor - 1] == 100) {
					this.zoneX = this.regions[cursor - 1 - 4];
					this.zoneY = this.regions[cursor - 1 - 3];
					this.zoneWidth = this.regions[cursor - 1 - 2];
					this.zoneHeight = this.regions[cursor - 1 - 1];
				}
				opOffset = 0;
			}
		}

		System.gc();
		Thread.sleep(20L);
	}


	// values from 32000 up refer to the constant table
	public final short nextArg()
	{
		short val;
		// For example, 32003 returns states[3].
		if ((val = this.commands[cursor++]) >= 32000) {
			return this.states[val - 32000];
		}
		return val;
	}


	/**
	 * Same lookup as nextArg, for a value already in hand, used for hit zone conditions.
	 */
	public final int resolveArg(int param)
	{
		if (param >= 32000) {
			return this.states[param - 32000];
		}
		return param;
	}


	/**
	 * The first short fills the upper 16 bits and the second is masked so its sign does not
	 * spread; 0x00FF and 0x8000 give 0xFF8000. Colour halves skip the constant table.
	 */
	public final void applyColor(Graphics g)
	{
		g.setColor(this.commands[cursor++] << 16 | this.commands[cursor++] & 0xFFFF);

	}


	/**
	 * Same packing as applyColor, with both halves read from the stream.
	 */
	public final void readColor(Graphics g, DataInputStream stream) throws Exception
	{
		g.setColor(stream.readShort() << 16 | stream.readShort() & 0xFFFF);

	}


	/**
	 * Grows the array four slots at a time; with four images stored, the fifth call copies them
	 * into an 8-slot array and returns 4.
	 */
	public final short addImage(Image img)
	{
		if (this.images == null || imageCount == this.images.length) {
			if (imageCount > 0) {
				this.oldImages = this.images;
				this.images = new Image[this.oldImages.length + 4];
				System.arraycopy(this.oldImages, 0, this.images, 0, imageCount);
			} else {
				this.images = new Image[4];
			}
			this.oldImages = null;
		}
		this.images[imageCount] = img;
		return imageCount++;
	}
	/**
	 * Clip that the target had before the first opcode 4 took effect; draw and load both write
	 * these.
	 */
	public boolean clipSaved;
	public int savedClipX;
	public int savedClipY;
	public int savedClipWidth;
	public int savedClipHeight;


	public final void draw(Graphics g)
	{
		// clipSaved is cleared so the clip restored at the end is the one g had before this pass's
		// first opcode 4.
		cursor = 0;
		clipSaved = false;

		while (cursor < this.commandCount) {
			switch (this.commands[cursor++]) {
			case 0:
				// Each opcode reads the arguments load stored for it, in the same order; the last
				// one is a draw flag that may come from states, so a constant can hide a shape.
				spriteIndex = nextArg();
				tempX = nextArg();
				tempY = nextArg();

				if (nextArg() != 0)
				{
					this.sprites[spriteIndex].drawFrame(g, 0, tempX + this.offsetX, tempY + this.offsetY);
				}
				break;
			case 1:
				applyColor(g);
				tempX = nextArg();
				tempY = nextArg();
				tempWidth = nextArg();
				tempHeight = nextArg();
				if (nextArg() != 0) {
					g.drawRect(tempX + this.offsetX, tempY + this.offsetY, tempWidth, tempHeight);
				}

				break;
			case 2:
				applyColor(g);
				tempX = nextArg();
				tempY = nextArg();
				tempWidth = nextArg();
				tempHeight = nextArg();
				if (nextArg() != 0) {
					g.fillRect(tempX + this.offsetX, tempY + this.offsetY, tempWidth, tempHeight);
				}

				break;
			case 3:
				applyColor(g);

				int x, y;
				x = nextArg() + this.offsetX;
				y = nextArg() + this.offsetY;
				tempWidth = nextArg();
				tempHeight = nextArg();
				if (nextArg() != 0) {
					g.drawLine(x, y, x + tempWidth, y + tempHeight);
				}

				break;
			case 4:
				tempX = nextArg();
				tempY = nextArg();
				tempWidth = nextArg();
				tempHeight = nextArg();
				if (nextArg() != 0) {
					if (!clipSaved) {
						savedClipX = g.getClipX();
						savedClipY = g.getClipY();
						savedClipWidth = g.getClipWidth();
						savedClipHeight = g.getClipHeight();
						clipSaved = true;
					}
					// Clip rectangles are not shifted by offsetX and offsetY, unlike drawn shapes.
					g.setClip(tempX, tempY, tempWidth, tempHeight);
				}
				break;
			case 16:
				tempX = nextArg();
				tempY = nextArg();
				alpha = nextArg() != 0; // alpha nao esta sendo utilizando
				spriteIndex = nextArg();

				// spriteIndex here is the image index appended by opcode 6 during load.
				g.drawImage(this.images[spriteIndex], this.offsetX + tempX, this.offsetY + tempY, 0);
				break;
			case 7:
				spriteIndex = nextArg();
				tempX = nextArg();
				tempY = nextArg();
				frameIndex = nextArg();
				if (nextArg() != 0) {
					this.layers[spriteIndex].drawFrame(g, frameIndex, this.offsetX + tempX, this.offsetY + tempY);
				}
				break;
			}
		}
		if (clipSaved) {
			g.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
		}
	}


	/**
	 * Among zones spanning x whose condition resolves non-zero, returns the smallest top edge
	 * strictly below y. Zones at or below bottom never win. zoneId gets that zone's id, or -1
	 * when bottom is returned.
	 */
	public final int surfaceY(int x, int y)
	{
		int nearestY = this.bottom;
		cursor = 0;
		opOffset = 0;
		zoneId = -1;

		while (opOffset < this.hitZoneCount) {
			tempX = this.hitZones[cursor++];
			tempY = this.hitZones[cursor++];
			tempWidth = this.hitZones[cursor++];
			spriteIndex = this.hitZones[cursor++];

			// A condition of 32000 or more reads states, so a constant can switch a zone on or
			// off.
			frameIndex = (short)resolveArg(this.hitZones[cursor++]);
			if (frameIndex != 0) {
				// With zones spanning x at tops 50 and 40 and y of 30, the first sets nearestY to
				// 50, the second lowers it to 40, and 40 is returned.
				if (tempX <= x && x < tempX + tempWidth && tempY > y && tempY < nearestY) {
					nearestY = tempY;
					zoneId = spriteIndex;
				}
			}
			opOffset++;
		}
		return nearestY;
	}


	/**
	 * Returns true for the first region whose width contains x, whose height overlaps y to y plus
	 * height with edges included, and whose type is 0 or passes Clock.isConditionMet.
	 */
	public final boolean hitRegion(int x, int y, int height)
	{
		cursor = 0;
		opOffset = 0;

		while (opOffset < this.regionCount) {
			tempX = this.regions[cursor++];
			tempY = this.regions[cursor++];
			tempWidth = this.regions[cursor++];
			tempHeight = this.regions[cursor++];
			regionCondition = this.regions[cursor++];
			if (tempX <= x && x < tempX + tempWidth && tempY <= y + height && y <= tempY + tempHeight) {
				// Otherwise hitY is the midpoint of the region top and the lower of the two
				// bottoms: a region at 10 with height 20 and a query at 0 with height 16 gives (10
				// + 16) >> 1 = 13.
				if (y >= tempY) {
					hitY = y;
				} else {
					tempHeight = (short)Math.min(y + height, tempY + tempHeight);
					hitY = tempY + tempHeight >> 1;
				}
				if (regionCondition == 0) {
					return true;
				}
				if (Clock.isConditionMet(regionCondition)) {
					return true;
				}
			}
			opOffset++;
		}
		return false;
	}


	/**
	 * Point test like hitRegion, except that right and bottom edges are excluded and hitY is not
	 * written.
	 */
	public final boolean hitRegionAt(int x, int y)
	{
		cursor = 0;
		opOffset = 0;
		while (opOffset < this.regionCount) {
			tempX = this.regions[cursor++];
			tempY = this.regions[cursor++];
			tempWidth = this.regions[cursor++];
			tempHeight = this.regions[cursor++];

			regionCondition = this.regions[cursor++];
			if (tempX <= x && x < tempX + tempWidth && tempY <= y && y < tempY + tempHeight) {
				if (regionCondition == 0) {
					return true;
				}
				if (Clock.isConditionMet(regionCondition)) {
					return true;
				}
			}
			opOffset++;
		}
		return false;
	}


	/**
	 * Passes both rectangles as corner pairs to Game.cornersOverlap; a zoneWidth of 0 returns
	 * false without that call.
	 */
	public final boolean intersectsZone(int x, int y, int width, int height)
	{
		if (this.zoneWidth != 0 && Game.cornersOverlap(x, y, x + width, y + height, this.zoneX, this.zoneY, this.zoneX + this.zoneWidth, this.zoneY + this.zoneHeight))
		{
			return true;
		}
		return false;
	}


	/**
	 * Drops the sprite, command and constant arrays; layers, images, zones and regions stay
	 * referenced.
	 */
	public final void release()
	{
		this.sprites = null;
		this.commands = null;
		this.states = null;
	}
}
