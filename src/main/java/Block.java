import javax.microedition.lcdui.Graphics;

/**
 * A positioned sprite that steps through an Icon's frames, either directly or through an index
 * sequence. Its hit box is relative to x and y.
 */
public final class Block {
public int x;
public int y;
public int hitX;
public int hitY;
public int hitWidth;
public int hitHeight;
public int width;
public int height;
public int frameCount;
public int frame;
public int sequenceIndex;
public Icon icon=null;
public int[]sequence;
public boolean useSequence;

/**
 * The hit box defaults to the full width and height. frameCount is at least 1, so advance can
 * always wrap. A null icon throws NullPointerException.
 */
public Block(Icon image,int w,int h) throws NullPointerException,IllegalArgumentException
{
   icon=image;
   width=w;height=h;
   frameCount=icon.frames.length;
   if (frameCount==0) frameCount=1;
   hitX=0;hitY=0;hitWidth=w;hitHeight=h;
}

public final void clearSequence()
{
    sequence=null;useSequence=false;
}

public final void moveTo(int x0,int y0)
{
    x=x0;y=y0;
}
/**
 * In sequence mode the argument is an index into sequence, not a frame number.
 */
public final void setAnimation(int index) throws IndexOutOfBoundsException
{
    if (useSequence==true)
    {
        sequenceIndex=index;frame=sequence[sequenceIndex];
    }
    else
    {
        frame=index;
    }
}

public final void draw(Graphics g)
{
    icon.drawFrame(g,frame,x,y);
}


/**
 * Returns false only on the step that wraps back to the start. With 3 frames, going from 2 to 0
 * returns false.
 */
public final boolean advance()
{
    boolean running=true;
    if (useSequence==true)
    {
        sequenceIndex++;
        if (sequenceIndex>=sequence.length)
        {
            sequenceIndex=0;
            running=false;
        }
        frame=sequence[sequenceIndex];
    }
    else
    {
        frame++;
        if (frame>=frameCount)
        {
            running=false;frame=0;
        }
    }
    return running;
}

/**
 * null switches back to plain frame counting from frame 0. An empty array throws.
 */
public final void setSequence(int[]frames)
{
    sequence=frames;useSequence=true;sequenceIndex=0;
    if (frames==null)
    {
        useSequence=false;frame=0;
        return;
    }
    frame=sequence[sequenceIndex];
}

public final void setBox(int x,int y,int w,int h)
{
    hitX=x;hitY=y;hitWidth=w;hitHeight=h;
}

/**
 * Compares both hit boxes in world coordinates. Touching edges do not count.
 */
public final boolean collidesWith(Block other,boolean a1)
{
    int x1=other.x+other.hitX;int y1=other.y+other.hitY;
    int x2=other.x+other.hitX+other.hitWidth;int y2=other.y+other.hitY+other.hitHeight;
    int x3=x+hitX;int y3=y+hitY;
    int x4=x+hitX+hitWidth;int y4=y+hitY+hitHeight;
    return Game.cornersOverlap(x1,y1,x2,y2,x3,y3,x4,y4);
}

public final boolean overlaps(int x,int y,int w,int h)
{
    int x3=this.x+hitX;int y3=this.y+hitY;
    int x4=this.x+hitX+hitWidth;int y4=this.y+hitY+hitHeight;
    return Game.cornersOverlap(x,y,x+w,y+h,x3,y3,x4,y4);
}
}
