/*
 * Serves packed resource files, saved records, key mapping, overlap and step geometry, random
 * numbers, bitmap text and array cleanup to the rest of the game as static helpers. loadResource
 * reads a whole pack into four tables keyed by "/" plus the file name. openResource, nextEntry and
 * closeResource then walk that pack's entries in table order over one shared stream, and openEntry
 * jumps to a single entry by id. Every reader of the tables needs loadResource to have run for
 * that file first. The constructor stores the MIDlet in the static instance and shows the Clock
 * canvas.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class Game extends MIDlet {
/**
 * Cursor shared by openResource, nextEntry and closeResource; only one pack can be walked at a
 * time.
 */
public static DataInputStream resourceStream;
public static short currentId;
public static int entryIndex;
public static short[]entryIds;
public static short[]seekIds;
public static byte[]seekData;
public static int seekIndex;
public static int seekOffset;

/**
 * Filled together by loadResource and emptied together by unloadResource; for one file the id,
 * offset and size arrays are parallel, with index i describing the same entry.
 */
public static Hashtable idTables=new Hashtable();
public static Hashtable offsetTables=new Hashtable();
public static Hashtable sizeTables=new Hashtable();
public static Hashtable dataTables=new Hashtable();
public static Random rnd=new Random();
/**
 * Outputs of computeStep, reset to zero on every call.
 */
public static int stepX;
public static int stepY;
public static Game instance;
public static Clock canvas;

public void startApp(){}
public void pauseApp(){}
public void destroyApp(boolean b){}
            
/**
 * The stream starts at byte 0 of the pack data, so reading entry after entry only lines up when
 * entries are stored back to back in table order. A name that was never loaded makes the table
 * lookup return null, and the next line throws NullPointerException.
 */
public static final void openResource(String s1) throws Exception {
 entryIds=(short[])idTables.get("/"+s1);
 entryIndex=0;
 currentId=entryIds[entryIndex];
 resourceStream=new DataInputStream(new ByteArrayInputStream((byte[])dataTables.get("/"+s1)));
}

public static final void closeResource() throws Exception {
  resourceStream.close();
  resourceStream=null;
  entryIds=null;
  System.gc();
  Thread.sleep(20);
}

/**
 * Advances currentId to the following entry but returns the stream still positioned at the entry
 * whose id the caller read just before. At the end, currentId keeps the last id.
 */
public static final DataInputStream nextEntry() throws Exception {
  entryIndex++;
  if (entryIndex<entryIds.length) currentId=entryIds[entryIndex];
  return resourceStream;
}

// header: entry count, then (id, size, offset) per entry; offsets count from the file start
public static final void loadResource(String s1) throws Exception {
DataInputStream d;
byte data[];
short ids[];
int offsets[],sizes[];
int count;
int total;
String path;
path="/"+s1;
// getResourceAsStream returns null for a missing file, so the first readInt then throws.
d=new DataInputStream(instance.getClass().getResourceAsStream(path));
ids=new short[count=d.readInt()];
offsets=new int[count];
sizes=new int[count];
total=0;
for (int i1=0;i1<count;i1++)
            {
            ids[i1]=(short)d.readInt();
            sizes[i1]=d.readInt();
            offsets[i1]=d.readInt();
            total+=sizes[i1];
            }
data=new byte[total];
readBytes(d,data,0,total);
// Header length in bytes. With 3 entries it is 4+36=40, so a file offset of 40 becomes index 0 in
// data.
int headerSize=4+12*count;
for (int i1=0;i1<count;i1++)
            {
            offsets[i1]-=headerSize;

            }
dataTables.put(path,data);
idTables.put(path,ids);
offsetTables.put(path,offsets);
sizeTables.put(path,sizes);
d.close();
}

/**
 * Searches the id table linearly, and the first match wins when ids repeat.
 */
public static final DataInputStream openEntry(String filename,int index) throws Exception {
String c;
DataInputStream d=null;
c="/"+filename;
seekIds=(short[])idTables.get(c);
seekIndex=-1;
for (seekOffset=0;seekOffset<seekIds.length;seekOffset++)
            if (index==seekIds[seekOffset])
                        {
                        seekIndex=seekOffset;
                        break;
                        }
// An id not in the table leaves seekIndex at -1, so this lookup throws
// ArrayIndexOutOfBoundsException.
seekOffset=((int[])offsetTables.get(c))[seekIndex];
seekData=(byte [])dataTables.get(c);
// The stream runs to the end of the whole pack, not the end of the entry, so reading past the
// entry's size continues into the next one.
d=new DataInputStream(new ByteArrayInputStream(seekData,seekOffset,seekData.length-seekOffset));
return d;
}

public static final String[] readStrings(DataInputStream d)
            throws Exception {
  String[] val = null;
  // A negative count makes the array allocation throw NegativeArraySizeException, while zero
  // yields an empty array.
  int len = d.readShort();
  val = new String[len];
  for (int i = 0; i < len; i++) {
    val[i] = d.readUTF();
  }
  return val;
}

public static final void unloadResource(String s1) throws Exception {
String c;
c="/"+s1;
idTables.remove(c);
offsetTables.remove(c);
sizeTables.remove(c);
dataTables.remove(c);
System.gc();
Thread.sleep(50);
}

public static final int[] readInts(DataInputStream d)
            throws Exception {
  int[] val = null;
  int len = 0;
  // Unlike readStrings, a count of zero or less returns null instead of an empty array.
  if ((len = d.readShort()) > 0) {
    val = new int[len];
    for (int i = 0; i < len; i++) {
      val[i] = d.readInt();
    }
  }
  return val;
}

public static final void readBytes(DataInputStream d,byte[]buffer,int offset,int length)
            throws Exception
            {
  d.readFully(buffer,offset,length);
}

/**
 * Keeps a single record per store by overwriting the first record the enumeration finds.
 */
public static final void saveRecord(String s,
                ByteArrayOutputStream bo) throws Exception {
  RecordStore myRecordStore =
    RecordStore.openRecordStore(s, true);
  try {
    try {
      myRecordStore.setRecord(
        (myRecordStore.enumerateRecords(null,
                                        null,
                                        false)).nextRecordId(),
        bo.toByteArray(),
        0,
        bo.size());
    } catch (Exception e) {
      // An empty store has no record id to give, so nextRecordId throws and the data is added as a
      // new record instead.
      myRecordStore.addRecord(bo.toByteArray(),
                              0,
                              bo.size());
    }
  } finally {
    myRecordStore.closeRecordStore();
  }
}

public static final DataInputStream loadRecord(String s)
            throws Exception {
  // Opened without create, so a store that was never saved throws RecordStoreNotFoundException.
  RecordStore myRecordStore =
    RecordStore.openRecordStore(s, false);
  RecordEnumeration myRecordEnumeration =
    myRecordStore.enumerateRecords(null, null, false);
  DataInputStream inputStream = null;
  // nextRecord returns a copy of the record bytes, so the stream stays readable after the store is
  // closed below.
  ByteArrayInputStream bin =
    new ByteArrayInputStream(myRecordEnumeration.
                             nextRecord());
  inputStream = new DataInputStream(bin);
  myRecordStore.closeRecordStore();
  return inputStream;
}

public static final int mapKeyCode(final int keycode) {
    // Digit key codes 0x30 to 0x39 pass through unchanged. Every other code is mapped to a small
    // id, and unknown codes give 0.
    if (keycode >= 0x30 && keycode <= 0x39) return keycode;

    switch (keycode) {
        case-1:
            return 0x01;
        case-2:
            return 0x02;
        case-3:
            return 0x03;
        case-4:
            return 0x04;
        case-5:
            return 0x20;
        case-6:
            return 0x1e;
        case-7:
            return 0x1f;
        case-8:
            return 0x25;
        case-10:
            return 0x21;
        case-11:
            return 0x22;
        case-1003:
            return 0x25;
        case-1002:
            return 0x22;
        case-1001:
            return 0x1f;
        case-1000:
            return 0x1e;
        case 35:
            return 0x24;
        case 42:
            return 0x23;
        case 48:
        case 49:
        case 50:
        case 51:
        case 52:
        case 53:
        case 54:
        case 55:
        case 56:
        case 57:
            return keycode;
        default:
            return 0;
    }
}//get key index

public static final int mapKeyToAction(final int kc) {
    // Digit keys share results with the mapped codes. For example, key code 50 passes through
    // mapKeyCode as 0x32 and returns 0x01, the same as key code -1.
    switch (mapKeyCode(kc)) {
        case 0x01:
        case 0x32:
            return 0x01;
        case 0x02:
        case 0x38:
            return 0x02;
        case 0x03:
        case 0x34:
            return 0x03;
        case 0x04:
        case 0x36:
            return 0x04;
        case 0x1e:
            return 0x11;
        case 0x1f:
            return 0x12;
        case 0x20:
        case 0x35:
            return 0x0e;
        case 0x30:
            return 0x0f;
        case 0x31:
            return 0x0a;
        case 0x33:
            return 0x0b;
        case 0x37:
            return 0x0c;
        case 0x39:
            return 0x0d;
        case 0x25:
            return 0x10;
        case 0x23:
        case 0x24:
            return mapKeyCode(kc);
        default:
            return 0;
    }
}//get navigation action

public static final int mapKeyToCode(final int kc) {
    // Decodes the key the same way as mapKeyToAction but yields a different set of results, and
    // 0x25 passes through unchanged.
    switch (mapKeyCode(kc)) {
        case 0x01:
        case 0x32:
            return 0x01;
        case 0x02:
        case 0x38:
            return 0x02;
        case 0x03:
        case 0x34:
            return 0x03;
        case 0x04:
        case 0x36:
            return 0x04;
        case 0x1e:
            return 0x14;
        case 0x1f:
            return 0x15;
        case 0x20:
        case 0x35:
            return 0x14;
        case 0x21:
            return 0x14;
        case 0x22:
            return 0x15;
        case 0x23:
            return 0x17;
        case 0x24:
            return 0x16;
        case 0x25:
            return 0x25;
        default:
            return 0;
    }
}

public static final boolean cornersOverlap(int x1, int y1, int x2,
                                           int y2, int x3, int y3,
                                           int x4, int y4) {
  // The comparisons are strict, so boxes that only touch do not overlap: corners (0,0,10,10) and
  // (10,0,20,10) give x3 < x2 as 10 < 10, which is false.
  if ((x3 < x2) && (y3 < y2) && (x4 > x1) && (y4 > y1)) {
    return
      true;
  }
  return
    false;
}

public static final boolean rectsOverlap(int x1, int y1,
                                         int width1,
                                         int height1, int x2,
                                         int y2,
                                         int width2,
                                         int height2) {
  int end_x1 = x1 + width1, end_y1 = y1 + height1;
  int end_x2 = x2 + width2, end_y2 = y2 + height2;
  if (x2 < end_x1 && y2 < end_y1 && end_x2 > x1 &&
        end_y2 > y1) {
    return
      true;
  }
  return
    false;
}

// retries while the drawn value falls into the last, incomplete block of the int range
public static int random(int x)
{
int i;
int l;
do
{
    i=rnd.nextInt();
    l=i%x;
}
while (i-l+(x-1)<0);
return l;
}

/**
 * Spreads v by about its 2^shift-th part. With v=100 and shift=2, per is 25, so the result is
 * 100-12 plus random(25). A v smaller than 1<<shift makes per zero, and random then throws
 * ArithmeticException.
 */
public static final int randomAround(int v,int shift) {
  int per = v >> shift;
  return random(per) + v - (per >> 1);
}

/**
 * Steps at most step units along the axis with the larger distance and scales the other axis by
 * dy/dx with truncating integer division. From (0,0) to (10,4) with step 3 this gives stepX=3 and
 * stepY=4*3/10=1. Equal points leave both at zero and return false.
 */
public static final boolean computeStep(int fromx,int fromy,int
tox,int toy,int step)
{
    int dx,dy,ds;
    stepX=0;stepY=0;
    dx=tox-fromx;dy=toy-fromy;
    if(Math.abs(dx)<Math.abs(dy))
    {
       if(toy!=fromy)
       {
        ds=Math.abs(dy)<step?Math.abs(dy):step;
        stepY=toy>fromy?ds:-ds;
        stepX=dx*stepY/dy;
       }
    }
    else
    {
       if(tox!=fromx)
       {
        ds=Math.abs(dx)<step?Math.abs(dx):step;
        stepX=tox>fromx?ds:-ds;
        stepY=dy*stepX/dx;
       }
    }
    if(stepX==0 && stepY==0) return false;
    return true;
}

public static final void drawText(Graphics g, String s, int x, int y,
                                  int anc, Icon f, String chars) {
  int len = s.length();
  int fw = f.cellWidth;
  int fh = f.cellHeight;
  if ((anc & Graphics.RIGHT) != 0) {
    x -= len * fw;
  } else if ( (anc & Graphics.HCENTER) != 0) {
    x -= (len * fw) >> 1;
  }
  if ( (anc & Graphics.BOTTOM) != 0) {
    y -= fh;
  } else if ( (anc & Graphics.VCENTER) != 0) {
    y -= fh >> 1;
  }
  // ax starts one cell left of x so that the first increment lands on x.
  for (int i = 0, ch, ax = x - fw; i < len; i++) {
    ax += fw;
    // A character absent from chars gives index -1, which the frame lookup in drawFrame rejects
    // with ArrayIndexOutOfBoundsException.
    ch = chars.indexOf(s.charAt(i));
    f.drawFrame(g, ch, ax, y);
  }
}

/**
 * type picks the element class to cast to; a mismatch throws ClassCastException, and an unknown
 * type leaves the array untouched. Elements are released, then nulled, from last to first.
 */
public static final void clearArray(Object array,
                                    int type) {
  if (array == null) {
    return;
  }
  switch (type) {
    case 0: { //STRING
        String[] str_arrary = (String[]) array;
        int n = str_arrary.length;
        while (--n >= 0) {
          str_arrary[n] = null;
        }
        break;
      }
    case 1: { //BLOCK
        Block[] blocks = (Block[]) array;
        int n = blocks.length;
        while (--n >= 0) {
          if (blocks[n] != null) {
            blocks[n].clearSequence();
          }
          blocks[n] = null;
        }
        break;
      }
    case 2: {
        Jumper[] b_array = (Jumper[]) array;
        int n = b_array.length;
        while (--n >= 0) {
          if (b_array[n] != null) {
            b_array[n].dispose();
          }
          b_array[n] = null;
        }
        break;
      }
    case 3: { //MENU
        Menu[] b_array = (Menu[]) array;
        int n = b_array.length;
        while (--n >= 0) {
          if (b_array[n] != null) {
            b_array[n].release();
          }
          b_array[n] = null;
        }
        break;
      }
  }
}

public Game() throws Exception {
    // instance is set before anything else because loadResource and Icon's pack counting reach
    // resources through it.
    instance=this;canvas=new Clock();
    Display.getDisplay(instance).setCurrent(canvas);canvas.start();
}

public static final void quit() 
{
 // The canvas is stopped and cleaned up before notifyDestroyed, and instance is cleared last.
 Clock.stop();
 Clock.cleanup();
 instance.destroyApp(true);
 instance.notifyDestroyed();
 instance=null;
}
}
