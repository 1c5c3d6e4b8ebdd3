/*
 * Decodes paletted image sets from pack entries into MIDP images and draws their frames with
 * per-frame offsets. loadAll fills the parallel static tables ids and icons from gr.pak.
 * loadPhase(0) then counts the extra packs and enlarges both tables, and phases 1 to 4 append
 * those packs' entries. load looks an Icon up by id. pixels and palette are scratch arrays
 * replaced on every readImageSet call, and the pack counters persist between loadPhase calls, so
 * phase 0 must come before the others.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class Icon {
  public Image[] frames;
  public int sheetWidth;
  public int sheetHeight;
  public int cellWidth;
  public int cellHeight;
  public short[] offsetX;
  public short[] offsetY;

/**
 * -1 means the extra packs have not been counted yet, so the count runs only once.
 */
public static int pakCount=-1;
private static int pendingCount;
private static int entriesLeft;
private static int pakIndex;
private static int loadIndex;
private static int loadLimit;
private static boolean pakOpen=false;
public static int[] pixels;
public static int[] palette;
public static Icon[] icons;
public static short[] ids;
public static int baseCount;

  /**
   * An anchor of 0 is treated by MIDP as TOP|LEFT. A frame left null for a zero-size cell makes
   * drawImage throw NullPointerException.
   */
  public final void drawFrame(Graphics g, int frame, int x, int y) {
    g.drawImage( frames[frame],
	        x + offsetX[frame],	y + offsetY[frame],          
		    0); 
		    

  }

  /**
   * Entry c's id is taken before nextEntry advances currentId, keeping ids and icons in step with
   * the pack's order.
   */
  public static final void loadAll() throws Exception {
    Game.openResource("gr.pak");
    baseCount = Game.entryIds.length;
    ids = new short[baseCount];
    icons = new Icon[baseCount];
    for (int c=0; c < baseCount; c++ ) {
      ids[c] = Game.currentId;
      icons[c] = Icon.readImageSet( ids[c],	
                                  Game.nextEntry());

    }
    Game.closeResource();
    Game.unloadResource("gr.pak");
  }

  // phase 0 counts the extra images and grows the tables, phases 1-4 load them
  public static final void loadPhase(int phase) throws
      Exception {
    switch (phase) {
      case 0: {
          pendingCount = 0;
          if (pakCount == -1) {
          pakCount = 0;
          try {
                // Counts gr0.pak, gr1.pak and so on, up to the first that is missing.
                while (true) {
                    DataInputStream f;
                    f = new
                    DataInputStream(Game.instance.getClass().getResourceAsStream("/gr" + pakCount + ".pak"));
                    // Each pack begins with its entry count. The loop ends when a missing file
                    // yields a null stream and readInt throws, which the Throwable catch swallows.
                    pendingCount += f.readInt();
                    f.close();
                    pakCount++;
                }
                }
                catch (Throwable e) {}
          }
          // A second call to phase 0 finds the packs already counted and pendingCount reset to
          // zero, so it returns here without enlarging the tables.
          if ( (pakCount == 0) || (pendingCount == 0)) {
            return;
          }
          pakIndex = 0;
          loadIndex = baseCount;
          Icon[] oldIcons = icons;
          short[] oldIds = ids;
          icons = new Icon[baseCount+pendingCount];
          ids = new short[baseCount+pendingCount];
          // Copies the baseCount entries from loadAll into the enlarged tables; the added slots
          // start at index baseCount.
          while (--loadIndex >= 0) {
            icons[loadIndex] = oldIcons[loadIndex];
            ids[loadIndex] = oldIds[loadIndex];
          }
          loadIndex = baseCount;
          break;
        }
      case 1:
      case 2:
      case 3:
      case 4: {
          switch (phase) {
            case 1:
              loadLimit = pendingCount >> 2;
            case 2:
              loadLimit = pendingCount >> 1;
            case 3:
              loadLimit = pendingCount - (pendingCount >> 2);
              break;
            default:
              break;
          }
          loadLimit = pendingCount;
          loadLimit += baseCount;
          while (pakIndex < pakCount) {
            // pakOpen and entriesLeft are static, so a pack left open by one call is resumed by
            // the next instead of being reopened.
            if (!pakOpen) {
              // Clock's loading registers gr0.pak; the later paks are registered here.
              if (pakIndex > 0) Game.loadResource("gr" + pakIndex + ".pak");
              Game.openResource("gr" + pakIndex + ".pak");
              entriesLeft = Game.entryIds.length;
              pakOpen = true;
            }
            while (--entriesLeft >= 0) {
              ids[loadIndex] = Game.currentId;
              icons[loadIndex] = Icon.
                         readImageSet(ids[loadIndex],
                                      Game.
                                      nextEntry());
              // Collects garbage and pauses after each decoded image to keep peak memory low.
              System.gc();
              Thread.sleep(20);
              loadIndex++;
              if (loadIndex > loadLimit) {
                break;
              }
            }
            Game.closeResource();
            Game.unloadResource("gr" + pakIndex + ".pak");
            pakOpen = false;
            pakIndex++;
          }
          break;
        }
    }

    if (phase == 4) {
      System.gc(); 
    }
  }

  public static final Icon load(int id) {
    int len = ids.length;
    // Searches from the end, so the highest index wins when ids repeat. An absent id ends with len
    // at -1, and the array access throws.
    while (--len >= 0) {
      if (id == ids[len]) {
        break;
      }
    }
    return icons[len];
  }

  public static final Image createBlankImage(int width,
                                             int height,
                                             boolean useCLUT) {
    return Image.createImage(width, height);
  }

  // ids of 10000 and above also get a mirrored copy of every frame
  public static final Icon readImageSet(short id,
                                               DataInputStream inputStream) throws
      Exception {
    int frameWidth,
        frameHeight;
    Icon imageSet = new Icon();
    boolean mirror = id >= 10000;
    boolean processAlpha = false;
    // Entry layout: four shorts for sheet and cell size, a colour count and that many colour
    // shorts, then per cell two offset shorts, two frame-size shorts and one palette-index byte
    // per pixel.
    imageSet.sheetWidth = inputStream.readShort();
    imageSet.sheetHeight = inputStream.readShort();
    imageSet.cellWidth = inputStream.readShort();
    imageSet.cellHeight = inputStream.readShort();
    short colorWord = 0;
    int cellsInRow = 0,
        pixelCount = 0;
    short colorCount = inputStream.readShort();
    palette = new int[colorCount];
    // 12-bit colours expanded to ARGB; 0x0F0 becomes fully transparent
    for (int i=0; i < colorCount; i++) {
      colorWord = inputStream.readShort();
      palette[i] = colorWord & 0xFFF;
      // Any colour whose top four bits are not all set turns on alpha processing for every frame
      // of the set.
      if (! ((colorWord & 0xF000) == 0xF000)) {
        processAlpha = true;
      }
      // Each 4-bit channel n becomes n*16. For example 0x0F84 gives 0xFF000000 | 0xF00000 | 0x8000
      // | 0x40 = 0xFFF08040.
      palette[i] = (255 << 24) |
              ((palette[i] & 0xF00) >> 4 << 16) |
              ((palette[i] & 0xF0) << 8) |
              ((palette[i] & 0xF) << 4);
      if ((colorWord & 0xFFF) == 0xF0) {
        palette[i] = palette[i] & 0xFFFFFF;
      }
    }
    // Frames come from one row of cells only: the frame count is sheetWidth divided by cellWidth.
    cellsInRow = imageSet.sheetWidth / imageSet.cellWidth;
    imageSet.offsetX = new short[mirror ? cellsInRow << 1 : cellsInRow];
    imageSet.offsetY = new short[mirror ? cellsInRow << 1 : cellsInRow];
    imageSet.frames = new Image[mirror ? cellsInRow << 1 : cellsInRow];
    for (int c=0; c < cellsInRow; c++) {
      imageSet.offsetX[c] = inputStream.readShort();
      imageSet.offsetY[c] = inputStream.readShort();
      if (mirror) {
        imageSet.offsetX[c + cellsInRow] =
            imageSet.offsetX[c];
        imageSet.offsetY[c + cellsInRow] =
            imageSet.offsetY[c];
      }
      frameWidth = inputStream.readShort();
      frameHeight = inputStream.readShort();
      // A zero-size cell stores no pixel bytes and keeps a null frame, and its mirrored slot stays
      // null too because continue skips it.
      if ( (frameWidth == 0) || (frameHeight == 0)) {
        imageSet.frames[c] = null;
        continue;
      }
      pixels = new int[pixelCount = (frameWidth *
                             frameHeight)];
      int colorIndex = 0;
      for (int pi=0; pi < pixelCount; pi++) {
        // Each index byte is unsigned, from 0 to 255, and must be smaller than the colour count.
        colorIndex = inputStream.readUnsignedByte();
        pixels[pi] = palette[colorIndex];
      }
      imageSet.frames[c] = Image.createRGBImage(pixels,
              frameWidth, frameHeight,processAlpha);
      // Mirrored copies occupy the second half of the arrays, so frame c+cellsInRow is frame c
      // flipped, with the same offsets.
      if (mirror) {
        imageSet.frames[c + cellsInRow] =
            Image.createImage(imageSet.frames[c], 0, 0,
                              frameWidth, frameHeight, Sprite.TRANS_MIRROR);
      }
    }
    return imageSet;
  }
}
