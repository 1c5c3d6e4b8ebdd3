/*
 * Moves several kinds of game actors that share this one class, each driven by its own update
 * method: an input-driven jumper, a follower that copies the hero's input bits, a patrolling
 * hunter, a chaser that eats trail points and then attacks the hero, and a random wanderer. Every
 * update first goes through isWaiting, which throttles ticks to thinkInterval and honours
 * freezeUntil, then checks Clock.paused, then switches on the pose kept in state. setPose reads
 * the static stateMask, xOffset and yOffset, so an update must assign them before its first
 * setPose call. A static ring buffer of packed trail points is filled by recordTrail while
 * walking, drawn by drawTrail and consumed oldest-first by updateChase.
 */
import javax.microedition.lcdui.Graphics;

public final class Jumper
{
  /**
   * Upper bound given to Game.random for how long the hunter stands idle, indexed by
   * Clock.levelIndex, so that index must be 0 to 2.
   */
  public static final int[] idleDelays = {2000, 1000, 300};

  /**
   * Upper bound given to Game.random for how long the hunter walks before stopping, indexed by
   * Clock.levelIndex.
   */
  public static final int[] turnDelays = {6000, 4000, 2000};

  /**
   * Horizontal pixels per tick for updateWander at each level index.
   */
  public static final int[] horizontalSteps = {1, 2, 3};

  /**
   * Multiplied by -1, 0 or 1 in updateWander to give the vertical step.
   */
  public static final int[] verticalSteps = {1, 1, 2};

  /**
   * Shared by all instances: the bits of state that setPose replaces.
   */
  public static int stateMask;

  /**
   * Added to the pose base when setPose is not flipped; 6 in updateJump and 4 in updateHorizontal.
   */
  public static int xOffset;

  /**
   * Added to the animation index when setPose is not flipped, so the second facing uses a later
   * block of sequences.
   */
  public static int yOffset;

  /**
   * Frame sequences indexed by the value given to playFrame; must be assigned before any update
   * runs.
   */
  public int[][] animations;

  // Low byte holds the pose (offset for facing), higher bits hold input flags:
  // 256 left, 512 up, 1024 right, 2048 down.
  public int state;

  /**
   * Game time at which the hunter next switches between idling and walking.
   */
  public long stateTimer;

  /**
   * Pixels added to body.x per tick; sign gives direction.
   */
  public int horizontalVelocity;

  /**
   * Pixels added to body.y per tick; negative moves up, and updateJump adds 3 each airborne tick
   * as gravity.
   */
  public int verticalVelocity;

  /**
   * While later than Clock.gameTime, every update returns early.
   */
  public long freezeUntil;

  /**
   * Earliest game time at which the next tick may run.
   */
  public long nextThinkTime;

  /**
   * Milliseconds of game time between ticks; 50 by default, while updateWander forces 100.
   */
  public int thinkInterval;

  public Block body;

  // Ring buffer of trail points, each packed as (y << 8) | x.
  public static short[] trailPositions = new short[50];

  /**
   * Index of the newest point; recordTrail increments before storing, so the first point lands at
   * index 1.
   */
  public static short trailHead = 0;

  /**
   * Number of valid points, capped at the buffer length of 50.
   */
  public static short trailCount = 0;

  /**
   * Its cellWidth and cellHeight give the box of each trail point.
   */
  public static Icon trailSprite;

  /**
   * Y baseline added to each point's packed y; recordTrail also requires the hero's body.y to
   * equal it.
   */
  public static short trailOffsetY;

  /**
   * State 0 is pose 0 with no input flags, which updateJump reads as the first facing standing
   * still.
   */
  public Jumper(Icon icon, short width, short height)
  {
    this.body = new Block(icon, width, height);
    this.state = 0;
    this.thinkInterval = 50;
  }

  // Returns true while frozen or before the next think tick is due.
  private boolean isWaiting()
  {
    // A frozen or early tick leaves nextThinkTime untouched; isWaiting runs before the paused
    // check, so a paused tick still uses up its slot.
    if(this.nextThinkTime > Clock.gameTime || this.freezeUntil > Clock.gameTime)
      return true;
    // Scheduling from the current time rather than the previous target means a late tick is not
    // followed by catch-up ticks.
    this.nextThinkTime = Clock.gameTime + this.thinkInterval;
    return false;
  }

  /**
   * Returns false only when a drop through the floor is refused by the zone; every other path
   * returns true.
   */
  public final boolean updateJump()
  {
    if(this.isWaiting())
      return true;
    if(Clock.paused)
      return true;
    // Poses 0 to 5 are the first facing and 6 to 11 the second; for example low byte 8 gives
    // flipped false and step 2, the airborne step.
    boolean flipped = (this.maskState(0xFF) < 6);
    int step = this.maskState(0xFF) - (flipped ? 0 : 6);
    stateMask = 0xFF;
    xOffset = 6;
    yOffset = 8;
    int groundY;
    switch(step)
    {
      case 0:
        // Standing: up starts a jump of -14, with left or right adding a drift of 3 and facing
        // that way.
        if(this.maskState(512) != 0)
        {
          if(this.maskState(1024) != 0)
          {
            this.setPose(2, 2, true);
            this.horizontalVelocity = 3;
            this.body.setAnimation(1);
          }
          else if(this.maskState(256) != 0)
          {

            this.setPose(2, 2, false);
            this.horizontalVelocity = -3;
            this.body.setAnimation(1);
          }
          else
          {

            this.setPose(2, 2, flipped);
            this.horizontalVelocity = 0;
          }

          this.verticalVelocity = -14;
          // Clearing the up flag stops the jump being started again on the next tick unless the
          // flag is set anew.
          this.setStateBits(512, 0);
        }
        else if(this.maskState(2048) != 0)
        {
          // Dropping down is allowed only outside zone 0 when Clock.allowsDrop agrees for the
          // current zone.
          if(Level.zoneId != 0 && !Clock.allowsDrop(Level.zoneId))
            return false;
          // Stepping one pixel down is enough to leave the ground, and the fall pose 2 with
          // animation 5 takes over; at the level bottom nothing moves.
          if(this.body.y + this.body.height < Clock.level.bottom)
          {
            this.body.y++;
            this.horizontalVelocity = 0;
            this.verticalVelocity = 0;
            this.setPose(2, 5, flipped);
          }
        }
        else if(this.maskState(256) != 0)
        {
          // Left or right only turns to walking pose 1; the first movement happens in step 1.
          this.setPose(1, 1, false);
        }
        else if(this.maskState(1024) != 0)
        {
          this.setPose(1, 1, true);
        }

        // Probes the surface under the body's centre; a surface lower than the feet means falling,
        // e.g. feet at 100 and surface at 120 starts a fall with a drift of 3 in the facing
        // direction.
        groundY = Clock.level.surfaceY(this.body.x + (this.body.width >> 1), this.body.y + this.body.height - 1);
        if(groundY > this.body.y + this.body.height)
        {
          this.horizontalVelocity = flipped ? 3 : -3;
          this.verticalVelocity = 0;
          this.setPose(2, 5, flipped);
        }
        break;

      case 1:
        // A jump while walking is a running jump: faster drift of 5 but a lower lift of -10.
        if(this.maskState(512) != 0)
        {
          this.setPose(2, 2, flipped);
          this.horizontalVelocity = flipped ? 5 : -5;
          this.verticalVelocity = -10;
          this.body.setAnimation(2);
        }
        else if(this.maskState(2048) != 0)
        {
          if(this.body.y + this.body.height < Clock.level.bottom)
          {
            this.body.y++;
            this.horizontalVelocity = flipped ? 3 : -3;
            this.verticalVelocity = 0;
            this.setPose(2, 5, flipped);
          }
        }
        else if((flipped && this.maskState(1024) != 0) || (!flipped && this.maskState(256) != 0))
        {
          // Walking moves 3 pixels per tick in the facing direction, and only when the held key
          // matches that facing.
          this.body.x += flipped ? 3 : -3;
          if(this.body.x + this.body.width <= Clock.level.right && this.body.x >= Clock.level.left)
          {
            // Only steps inside the level are recorded as trail points, with the body height
            // passed as the y value.
            recordTrail(this.body.x + (this.body.width >> 1), this.body.height);
            this.body.advance();
          }
          else
          {
            // At an edge the body is clamped, the held direction flag is cleared and it returns to
            // standing.
            if(flipped)
            {
              this.body.x = Clock.level.right - this.body.width;
              this.setStateBits(1024, 0);
            }
            else
            {

              this.body.x = Clock.level.left;
              this.setStateBits(256, 0);
            }

            this.setPose(0, 0, flipped);
          }

          groundY = Clock.level.surfaceY(this.body.x + (this.body.width >> 1), this.body.y + this.body.height - 1);
          if(groundY > this.body.y + this.body.height)
          {
            this.horizontalVelocity = flipped ? 3 : -3;
            this.verticalVelocity = 0;
            this.setPose(2, 5, flipped);
          }
        }
        else
        {
          this.setPose(0, 0, flipped);
        }
        break;

      case 2:
        // Direction input steers the jump only while the sequence is at frame 0.
        if(this.body.frame == 0)
        {
          if(this.maskState(1024) != 0)
          {
            this.setPose(2, 2, true);
            this.horizontalVelocity = 3;
          }
          else if(this.maskState(256) != 0)
          {

            this.setPose(2, 2, false);
            this.horizontalVelocity = -3;
          }

        }

        // Releasing the facing key stops a drift of 3 or less, while a running-jump drift of 5
        // carries on; for example -3 with left released becomes 0.
        if((flipped && this.maskState(1024) == 0) || (!flipped && this.maskState(256) == 0))
          if(Math.abs(this.horizontalVelocity) <= 3)
            this.horizontalVelocity = 0;
        // Rising uses animation 1 and falling animation 2; the sequence is not restarted only when
        // there is no drift and it is already at frame 0.
        if(this.verticalVelocity <= 0)
        {
          if(this.horizontalVelocity != 0)
          {
            this.body.setAnimation(1);
          }
          else if(this.body.frame != 0)
          {
            this.body.setAnimation(1);
          }
        }
        else if(this.horizontalVelocity != 0)
        {
          this.body.setAnimation(2);
        }
        else if(this.body.frame != 0)
        {
          this.body.setAnimation(2);
        }


        if(this.verticalVelocity > 0)
        {
          // Ground top is the surface under the centre minus the body height, the y the body needs
          // to stand on it.
          groundY = Clock.level.surfaceY(this.body.x + (this.body.width >> 1), this.body.y + this.body.height - 1) - this.body.height;
          // Landing snaps to the ground rather than passing through; for example y 80 with speed 9
          // and ground top 85 gives 89 > 85, so y becomes 85.
          if(this.body.y + this.verticalVelocity > groundY)
          {
            this.body.y = groundY;
            this.verticalVelocity = 0;
            this.setPose(0, 0, flipped);
            break;
          }
          else if(Clock.level.hitRegion(this.body.x + (this.body.width >> 1), this.body.y, this.verticalVelocity))
          {
            // If the head hits a ceiling with nothing holding the body, it is sent back to
            // Level.hitY. Otherwise it stays put and switches to pose 3.
            if(!Clock.level.hitRegionAt(this.body.x + (this.body.width >> 1), this.body.y))
              this.body.y = Level.hitY;
            this.setPose(3, 3, flipped);
            break;
          }
          else
          {
            this.body.y += this.verticalVelocity;
            // Gravity of 3 per tick: a jump of -14 rises 14, 11, 8, 5 and 2 pixels, 40 in all,
            // before falling.
            this.verticalVelocity += 3;
          }

        }
        else
        {

          this.body.y += this.verticalVelocity;
          // Rising stops at the level top with speed reset to 0, so falling starts from there.
          if(this.body.y < Clock.level.top)
          {
            this.body.y = Clock.level.top;
            this.verticalVelocity = 0;
          }

          this.verticalVelocity += 3;
        }

        // A drift of zero takes the else branch and adds nothing; either edge clamps and stops the
        // drift.
        if(this.horizontalVelocity > 0)
        {
          this.body.x += this.horizontalVelocity;
          if(this.body.x > Clock.level.right - this.body.width)
          {
            this.body.x = Clock.level.right - this.body.width;
            this.horizontalVelocity = 0;
          }
        }
        else
        {

          this.body.x += this.horizontalVelocity;
          if(this.body.x < Clock.level.left)
          {
            this.body.x = Clock.level.left;
            this.horizontalVelocity = 0;
          }
        }
        break;

      // Pose 3 is entered after a ceiling hit; up jumps again and down lets go.
      case 3:
        if(this.maskState(512) != 0)
        {
          if(this.maskState(1024) != 0)
          {
            this.setPose(2, 2, true);
            this.horizontalVelocity = 3;
          }
          else if(this.maskState(256) != 0)
          {

            this.setPose(2, 2, false);
            this.horizontalVelocity = -3;
          }
          else
          {

            this.setPose(2, 2, flipped);
            this.horizontalVelocity = 0;
          }

          // With a region 5 pixels above the top, only a short jump of -7 is given.
          if(Clock.level.hitRegionAt(this.body.x + (this.body.width >> 1), this.body.y - 5))
          {
            this.verticalVelocity = -7;
          }
          else
          {

            this.verticalVelocity = -14;
          }
        }
        else if(this.maskState(2048) != 0)
        {
          // The down flag is cleared so one press drops only once.
          this.setStateBits(2048, 0);
          groundY = Clock.level.surfaceY(this.body.x + (this.body.width >> 1), this.body.y + this.body.height - 1) - this.body.height;
          // The body moves 7 pixels down. If that would pass the ground top, it lands at once
          // instead.
          if(this.body.y + 7 > groundY)
          {
            this.body.y = groundY;
            this.setPose(0, 0, flipped);
          }
          else
          {
            this.body.y += 7;
            this.verticalVelocity = 0;
            this.horizontalVelocity = 0;
            this.setPose(2, 2, flipped);
          }
        }
        break;

    }

    return true;
  }

  /**
   * Takes the hero's input bits each tick; poses 0 to 3 are the first facing and 4 to 7 the
   * second.
   */
  public final void updateHorizontal()
  {
    if(this.isWaiting())
      return;
    if(Clock.paused)
      return;
    // Take over the input bits from the player, keep our own pose bits.
    this.state = Clock.hero.state & 0xFF00 | this.state & ~0xFF00;
    stateMask = 0xFF;
    xOffset = 4;
    yOffset = 4;
    boolean flipped = (this.maskState(0xFF) < 4);
    int step = this.maskState(0xFF) - (flipped ? 0 : 4);
    boolean acting = false;
    switch(step)
    {
      case 0:
        // At rest any input switches to the active pose 3; movement begins on the next tick. Up
        // returns without the top clamp done for the other keys.
        if(this.maskState(1024) != 0)
        {
          this.setPose(3, 3, true);
          if(this.body.y < Clock.level.top)
          {
            this.body.y = Clock.level.top;
            return;
          }
        }
        else if(this.maskState(256) != 0)
        {

          this.setPose(3, 3, false);
          if(this.body.y < Clock.level.top)
          {
            this.body.y = Clock.level.top;
            return;
          }
        }
        else if(this.maskState(2048) != 0)
        {
          this.setPose(3, 3, flipped);
          if(this.body.y < Clock.level.top)
          {
            this.body.y = Clock.level.top;
            return;
          }
        }
        else if(this.maskState(512) != 0)
        {
          this.setPose(3, 3, flipped);
          return;
        }
        break;

      // Active: horizontal and vertical input can both apply in one tick, each 3 pixels and
      // clamped to the level.
      case 3:
        if(this.maskState(1024) != 0)
        {
          if(!flipped)
          {
            this.setPose(3, 3, true);
            flipped = true;
          }
          this.body.x += 3;
          if(this.body.x > Clock.level.right - this.body.width)
            this.body.x = Clock.level.right - this.body.width;
          acting = true;
        }
        else if(this.maskState(256) != 0)
        {
          if(flipped)
          {
            this.setPose(3, 3, false);
            flipped = false;
          }
          this.body.x -= 3;
          if(this.body.x < Clock.level.left)
            this.body.x = Clock.level.left;
          acting = true;
        }
        if(this.maskState(512) != 0)
        {
          this.body.y -= 3;
          if(this.body.y < Clock.level.top)
            this.body.y = Clock.level.top;
          acting = true;
        }
        else if(this.maskState(2048) != 0)
        {
          this.body.y += 3;
          if(this.body.y > Clock.level.bottom - this.body.height)
            this.body.y = Clock.level.bottom - this.body.height;
          acting = true;
        }
        // Animation only advances while moving; with no input the actor drops back to the rest
        // pose.
        if(acting)
        {
          this.body.advance();
        }
        else
        {
          this.setPose(0, 0, flipped);
        }
        break;
    }
  }

  /**
   * Returns false while waiting, but true when paused; otherwise whether the hero touches this
   * body. Here state holds 0 or 3 for idle and 1 or 4 for walking toward higher or lower x.
   */
  public final boolean updateHunt()
  {
    if(this.isWaiting())
      return false;
    if(Clock.paused)
      return true;
    switch(this.state)
    {
      case 0:
      case 3:
        if(this.stateTimer > Clock.gameTime)
        {
          this.body.advance();
          break;
        }
        // Picks a direction toward the hero by hitbox centres; for example hero centre 120 and own
        // centre 80 gives state 1 and speed 5.
        if(Clock.hero.body.x + Clock.hero.body.hitX + (Clock.hero.body.hitWidth >> 1) > (this.body.x + this.body.hitX + (this.body.hitWidth >> 1)))
        {
          this.state = 1;
          this.playFrame(1);
          this.horizontalVelocity = 5;
        }
        else
        {

          this.state = 4;
          this.playFrame(4);
          this.horizontalVelocity = -5;
        }

        // Game.random takes the difficulty-indexed limit. Clock.levelIndex must be 0 to 2,
        // matching the three-entry tables.
        this.stateTimer = Clock.gameTime + Game.random(turnDelays[Clock.levelIndex]);
        break;

      case 1:
      case 4:
        // When the walk time is over, stands idle facing the way it was walking, for a random time
        // from idleDelays.
        if(this.stateTimer <= Clock.gameTime)
        {
          this.stateTimer = Clock.gameTime + Game.random(idleDelays[Clock.levelIndex]);
          if(this.horizontalVelocity > 0)
          {
            this.state = 0;
            this.playFrame(0);
          }
          else
          {
            this.state = 3;
            this.playFrame(3);
          }
          this.horizontalVelocity = 0;
          break;
        }
        if(this.horizontalVelocity > 0)
        {
          this.body.x += this.horizontalVelocity;
          // Reaching either edge turns it round at once without ending the walk time.
          if(this.body.x > Clock.level.right - this.body.width)
          {
            this.body.x = Clock.level.right - this.body.width;
            this.state = 4;
            this.playFrame(4);
            this.horizontalVelocity = -5;
          }
        }
        else
        {
          this.body.x += this.horizontalVelocity;
          if(this.body.x < Clock.level.left)
          {
            this.body.x = Clock.level.left;
            this.state = 1;
            this.playFrame(1);
            this.horizontalVelocity = 5;
          }
        }
        this.body.advance();
        break;
    }

    return Clock.hero.body.collidesWith(this.body, false);
  }

  public final void setPose(int base, int duration, boolean flipped)
  {
    if(flipped)
    {
      this.setStateBits(stateMask, base);
      this.playFrame(duration);
    }
    else
    {
      this.setStateBits(stateMask, base + xOffset);
      this.playFrame(duration + yOffset);
    }
  }

  /**
   * Knocks the body away; direction true means toward higher x, and being within 6 pixels of an
   * edge forces the direction away from it.
   */
  public final void bounceOff(boolean direction)
  {
    if(this.body.x + this.body.width + 6 > Clock.level.right)
    {
      direction = false;
    }
    else if(this.body.x - 6 < Clock.level.left)
    {
      direction = true;
    }

    this.horizontalVelocity = direction ? 6 : -6;
    this.verticalVelocity = -14;
    // Animation 2 or 10 and pose 2 or 8 match updateJump's airborne step in either facing (base
    // plus 8 and 6), so updateJump carries on the flight.
    this.playFrame(direction ? 2 : 10);
    this.setStateBits(255, direction ? 2 : 8);
  }

  /**
   * State 0 to 2 faces higher x and 3 to 5 lower x; 0 and 3 move, 1 and 4 eat a trail point, 2 and
   * 5 attack the hero.
   */
  public final void updateChase()
  {
    if(this.isWaiting())
      return;
    if(Clock.paused)
      return;
    int targetX = 0;
    int targetY = 0;
    int trailIndex = 0;
    boolean arrived = false;
    switch(this.state)
    {
      case 0:
      case 3:
      {
        // Follow the oldest trail point while there is one, else the player.
        boolean recent = trailCount > 0;
        if(recent)
        {
          // Oldest point is head minus count plus one, wrapped; for example head 2 and count 5
          // gives -2, then 48.
          trailIndex = trailHead - trailCount + 1;
          if(trailIndex < 0)
            trailIndex += trailPositions.length;
          arrived = this.body.overlaps(trailPositions[trailIndex] & 0xFF, trailOffsetY + (trailPositions[trailIndex] >> 8), trailSprite.cellWidth, trailSprite.cellHeight);
        }
        else
        {

          arrived = this.body.collidesWith(Clock.hero.body, false);
        }
        if(arrived)
        {
          if(recent)
          {
            // Reaching a trail point plays the eat sequence, reaching the hero plays the attack
            // sequence; either way this tick does not move.
            this.playFrame((this.state == 0) ? 1 : 4);
            this.state = (this.state == 0) ? 1 : 4;
          }
          else
          {

            this.playFrame((this.state == 0) ? 2 : 5);
            this.state = (this.state == 0) ? 2 : 5;
          }

          return;
        }
        int fromX = this.body.x + this.body.hitX + (this.body.hitWidth >> 1);
        int fromY = this.body.y + this.body.hitY + (this.body.hitHeight >> 1);
        if(recent)
        {
          targetX = (trailPositions[trailIndex] & 0xFF) + (trailSprite.cellWidth >> 1);
          targetY = trailOffsetY + (trailPositions[trailIndex] >> 8) + (trailSprite.cellHeight >> 1);
        }
        else
        {
          targetX = Clock.hero.body.x + Clock.hero.body.hitX + (Clock.hero.body.hitWidth >> 1);
          targetY = Clock.hero.body.y + Clock.hero.body.hitY + (Clock.hero.body.hitHeight >> 1);
        }
        int stepX = 0;
        int stepY = 0;
        // Moves 2 pixels along the longer axis and a proportional, truncated amount along the
        // other; dx 10 and dy 4 gives stepX 2 and stepY 0. With both distances zero it stays put.
        if(Math.abs(targetX - fromX) < Math.abs(targetY - fromY))
        {
          if(targetY != fromY)
          {
            stepY = (targetY > fromY) ? 2 : -2;
            stepX = stepY * (targetX - fromX) / (targetY - fromY);
          }
        }
        else if(targetX != fromX)
        {
          stepX = (targetX > fromX) ? 2 : -2;
          stepY = stepX * (targetY - fromY) / (targetX - fromX);
        }
        // The sign of stepX alone sets the facing; a pure vertical move keeps it.
        if(stepX > 0 && this.state >= 3)
        {
          this.playFrame(0);
          this.state = 0;
        }
        else if(stepX < 0 && this.state < 3)
        {
          this.playFrame(3);
          this.state = 3;
        }
        this.body.x += stepX;
        this.body.y += stepY;
        break;
      }
      case 1:
      case 4:
        // When the eat sequence ends, the oldest point is dropped by shrinking the count; the head
        // stays, so the next oldest becomes the target.
        if(!this.body.advance())
        {
          this.playFrame((this.state == 1) ? 0 : 3);
          this.state = (this.state == 1) ? 0 : 3;
          if(trailCount > 0)
          {
            trailCount--;
            return;
          }
        }
        break;
      case 2:
      case 5:
        if(!this.body.advance())
        {
          this.playFrame((this.state == 2) ? 0 : 3);
          this.state = (this.state == 2) ? 0 : 3;
          return;
        }
        // While the attack sequence is at frame 1 the hero is knocked away in this actor's facing
        // direction; the lunge moves 4 pixels per tick.
        if(this.body.frame == 1)
          Clock.hero.bounceOff((this.state == 2));
        this.body.x += (this.state == 2) ? 4 : -4;
        break;
    }
  }

  public final boolean updateWander()
  {
    // Set on every call, so this kind always ticks at 100.
    this.thinkInterval = 100;
    if(this.isWaiting())
      return false;
    if(Clock.paused)
      return false;
    // A new direction is picked on the first tick (state -1) and then on about one tick in ten.
    if(this.state == -1 || Game.random(10) == 0)
    {
      this.horizontalVelocity = (Game.random(2) == 0) ? horizontalSteps[Clock.levelIndex] : -horizontalSteps[Clock.levelIndex];
      // The vertical factor comes from Game.random(3) - 1, which gives -1, 0 or 1 if
      // Game.random(n) yields 0 to n-1.
      this.verticalVelocity = (Game.random(3) - 1) * verticalSteps[Clock.levelIndex];
    }
    if(this.horizontalVelocity > 0)
    {
      this.body.x += this.horizontalVelocity;
      if(this.body.x > Clock.level.right - this.body.width)
      {
        this.body.x = Clock.level.right - this.body.width;
        this.horizontalVelocity = -this.horizontalVelocity;
      }
    }
    else if(this.horizontalVelocity < 0)
    {
      this.body.x += this.horizontalVelocity;
      if(this.body.x < Clock.level.left)
      {
        this.body.x = Clock.level.left;
        this.horizontalVelocity = -this.horizontalVelocity;
      }
    }

    if(this.verticalVelocity > 0)
    {
      this.body.y += this.verticalVelocity;
      if(this.body.y > Clock.level.bottom - this.body.height)
      {
        this.body.y = Clock.level.bottom - this.body.height;
        this.verticalVelocity = -this.verticalVelocity;
      }
    }
    else if(this.verticalVelocity < 0)
    {
      this.body.y += this.verticalVelocity;
      // The upper limit is 20 pixels below the level top, not the top itself.
      if(this.body.y < Clock.level.top + 20)
      {
        this.body.y = Clock.level.top + 20;
        this.verticalVelocity = -this.verticalVelocity;
      }
    }
    // State 0 faces higher x and 1 lower x; with no horizontal speed the facing is kept.
    if(this.horizontalVelocity > 0 && this.state != 0)
    {
      this.state = 0;
      this.playFrame(0);
    }
    else if(this.horizontalVelocity < 0 && this.state != 1)
    {
      this.state = 1;
      this.playFrame(1);
    }
    this.body.advance();
    // Reports contact with the platform's body, not the hero's.
    return Clock.platform.body.collidesWith(this.body, false);
  }

  public static final void drawTrail(Graphics g)
  {
    short head = trailHead;
    // Draws count points from newest to oldest, walking backward from head and wrapping to the
    // last slot.
    for(short i = trailCount; --i >= 0; )
    {
      if(head < 0)
        head = (short)(trailPositions.length - 1);
      // The low byte is x and the high byte is y relative to trailOffsetY.
      trailSprite.drawFrame(g, 0, trailPositions[head] & 0xFF, trailOffsetY + (trailPositions[head] >> 8));
      head--;
    }
  }

  public static final void resetTrail(short launchY)
  {
    trailCount = 0;
    // The baseline is the hero's y when its feet are at launchY.
    trailOffsetY = (short)(launchY - Clock.hero.body.height);
  }

  // Records a slightly jittered trail point while the player stays on the trail's row.
  public static final void recordTrail(int startX, int startY)
  {
    // Points are only recorded while the hero stands exactly on the baseline row.
    if(Clock.hero.body.y != trailOffsetY)
      return;
    // X is jittered by -1 to 1 and y lowered by 1 to 3; for example x 100 and y 16 may give 101
    // and 14, stored as (14 << 8) | 101 = 3685.
    startX += Game.random(3) - 1;
    startY -= Game.random(3) + 1;
    // When full, the new point overwrites the oldest one and the count stays at 50.
    if(++trailHead >= trailPositions.length)
      trailHead = 0;
    if(trailCount < trailPositions.length)
      trailCount++;
    // X must stay within 0 to 255 to survive the low-byte packing.
    trailPositions[trailHead] = (short)((startY << 8) | startX);
  }

  public final void playFrame(int animation)
  {
    // Throws if animations was never set or has been disposed.
    this.body.setSequence(this.animations[animation]);
  }

  /**
   * After this the instance cannot be updated again, since body and animations are null.
   */
  public final void dispose()
  {
    if(this.animations != null)
    {
      for(int frameIdx = 0; frameIdx < this.animations.length; frameIdx++)
      {
        this.animations[frameIdx] = null;
      }
      this.animations = null;
    }
    if(this.body != null)
    {
      this.body.clearSequence();
      this.body = null;
    }
  }

  public final void setStateBits(int mask, int bits)
  {
    // Replaces only the masked bits; for example mask 0xFF and bits 8 turn 0x0201 into 0x0208.
    this.state = this.state & ~mask | bits & mask;
  }

  public final int maskState(int mask)
  {
    return this.state & mask;
  }
}
