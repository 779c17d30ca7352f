/*
 * Runs a controllable fighter sprite as a state machine keyed on single-bit action codes. onEvent
 * turns key bits into state flags (1 leftward, 2 rightward, 4 down, 8 up), and update, once per
 * frame, reads those flags in the branch for the current action, moves the sprite and calls onLand
 * to switch action. onLand is the one place where the animation, velocity, age, fallTime and hit
 * box change together, so action codes should be set through it. Positions are 16.16 fixed point:
 * x >> 16 is pixels, x >> 20 is a 16-pixel tile, posX is the box centre and posY the feet.
 * applyGravity, stepY, tryLedgeGrab and tryClimb handle jumps, falls, landings and catching
 * ledges, walls or bars, while onCollide applies damage, guarding and stun through setLimit.
 */
package unnamed;

public final class Player2 extends Sprite implements Drawable {
   /**
    * Id of the sprite picked by the grab scan in update; onEvent fetches that sprite by this id
    * again to strike it during the grab.
    */
   private int targetId = -129;
   /**
    * Animation ids indexed by the small numbers passed to startAnim; startAnim prints a message
    * when an entry is -1.
    */
   private short[] animFrames;
   /**
    * Milliseconds since the current jump or fall began; onLand zeroes it and applyGravity adds
    * each frame's step.
    */
   private int fallTime;
   /**
    * Fixed-point y where the current jump or fall started; applyGravity derives every new y from
    * this origin, not from the previous frame.
    */
   private int fallStartY;
   /**
    * y recorded when a jump starts or a hang is released; isJumpingUp counts a fall as rising
    * while posY is still above it.
    */
   private int jumpStartY;
   /**
    * Initial vertical speed in fixed point per millisecond; negative is upward.
    */
   private int jumpVelocity;
   /**
    * Fixed-point acceleration per millisecond squared used in the fall formula drop = gravity * t
    * * t / 2.
    */
   private int gravity;
   /**
    * Attack move being played: 0, 1 and 3 are the standing combo steps, 5 the crouching attack, 7
    * the grab strike and -1 none; startAttack also maps 6 to an animation.
    */
   private byte mode;
   /**
    * Launch direction for a pending jump: 0 leftward, 1 rightward, 2 straight up; case 65536 in
    * update turns it into velocityX.
    */
   private byte direction;
   /**
    * Hit reaction chosen by onCollide: 11 and 12 standing, 13 and 14 crouched, -1 none; setLimit
    * maps them to animations 23 to 26.
    */
   private byte nextAnim;
   /**
    * Milliseconds since the last grab; the grab scan needs at least 4000, and the grab strike sets
    * it straight back to 4000.
    */
   private int grabTimer;
   /**
    * Milliseconds spent in condition 2; update drops back to condition 0 after 1000.
    */
   private int modeTimer;
   /**
    * Accumulates elapsed time between health regeneration steps of 800 ms.
    */
   private int healthTimer;
   /**
    * Milliseconds since the last stun animation started; a stun ends when it reaches animLimit,
    * and most hits start a new stun only once it reaches 1000.
    */
   private int animTimer;
   /**
    * Stun length in milliseconds chosen by setLimit from the damage.
    */
   private int animLimit;
   /**
    * Milliseconds since guard or grab began; onEvent allows a new guard only at 800 or more.
    */
   private int guardTimer;
   /**
    * Milliseconds since the last attack started; onEvent uses it for the combo windows at 200 and
    * 600 ms.
    */
   private int comboTimer;
   /**
    * Extra downward offset while hanging from bars, kept between 3 px (196608) and 6 px (393216)
    * in case 131072.
    */
   private int climbOffset;
   /**
    * Push distance of the latest knockback; guarded hits from kinds -2, -3 and -4 reuse whatever
    * value it holds.
    */
   private int knockback;
   /**
    * Wall-climb animation frame that last lifted the sprite, so each frame lifts it only once.
    */
   private int lastClimbFrame = 0;
   /**
    * Mode of the last started attack; updateState picks the next combo step from it.
    */
   private int lastState;
   /**
    * Tile column of the ledge, edge or platform being hung from; -1 until a grab records one.
    */
   private int tileX = -1;
   /**
    * Tile row paired with tileX for the hang snap positions.
    */
   private int tileY = -1;
   private int leftBound;
   private int rightBound;
   /**
    * 0 normal, 1 health below a quarter of the maximum, 2 recently hit (set by setLimit, lasts
    * 1000 ms).
    */
   private byte condition;
   /**
    * Horizontal fixed-point speed per millisecond for jumps and hang releases, one sixteenth
    * faster than walkSpeed.
    */
   private int turnSpeed;
   /**
    * Walk speed; onLand resets it to 8704 for walking, running and crawling, and the edge landing
    * in applyGravity doubles it to 17408 after that reset.
    */
   private int walkSpeed;
   /**
    * Set by onLand for the hang and wall actions; the first update in that action snaps the sprite
    * onto the tile grid and clears it.
    */
   private boolean snapPending = false;
   /**
    * Whether the wall climb is in its second half of frames (4 and up) rather than its first (0 to
    * 3).
    */
   private boolean climbSecondHalf = false;
   /**
    * Set when an attack key arrives 200 ms or more into an attack; updateState then chains the
    * next combo step.
    */
   private boolean attacking = false;
   private boolean aiEnabled;
   /**
    * Set by queueAttack; the next update starts the attack before anything else.
    */
   private boolean attackPending = false;
   /**
    * Last attack frame that delivered a hit, so each frame hits at most once; startAttack resets
    * it to -1.
    */
   private int lastHitFrame;
   /**
    * Last attack frame that moved the sprite forward, with the same once-per-frame rule.
    */
   private int lastLungeFrame;
   /**
    * Raised by 5 for each blocked hit from kinds -20 and -21; isMaxed compares it with maxHits.
    */
   private int hitCount = 0;
   /**
    * Horizontal fixed-point speed per millisecond applied by applyGravity while jumping or
    * falling.
    */
   public int velocityX;
   private int maxHits = 100;
   /**
    * Set when a drop from an under-platform hang is 3 or more tiles deep; landing, entering case
    * 4194304 and clearTurned clear it.
    */
   private boolean turned = false;
   /**
    * Whether isPastBound checks the bounds stored by setBounds.
    */
   public boolean boundsEnabled = false;
   public static int defaultOffset = -129;

   public Player2(Renderer renderer) {
      super(renderer);
      this.state = 0;
   }

   /**
    * Resets timers, physics constants and the standing hit box, then enters action 1 through
    * onLand so the idle animation and box are set in the usual way.
    */
   public final void init(int kind) {
      this.comboTimer = 0;
      this.animTimer = 0;
      this.guardTimer = 0;
      this.grabTimer = 0;
      this.velocityX = 0;
      this.lastState = 0;
      // 26214400 is 400 px in 16.16 fixed point.
      this.sightRangeX = 26214400;
      this.sightRangeY = 26214400;
      this.hitCount = 0;
      this.boundsEnabled = false;
      this.turned = false;
      this.aiEnabled = true;
      this.state = 0;
      this.nextAnim = -1;
      this.direction = 2;
      this.typeId = 14;
      this.hitType = 1;
      this.layer = 1;
      this.maxHealth = 6000;
      this.walkSpeed = 8704;
      // 8704 + (8704 >> 4) = 8704 + 544 = 9248.
      this.turnSpeed = this.walkSpeed + (this.walkSpeed >> 4);
      // With gravity 64 a jump peaks at 20480 / 64 = 320 ms, rising -20480 * 320 + 64 * 320 * 320
      // / 2 = -3276800, which is 50 px.
      this.jumpVelocity = -20480;
      this.gravity = 64;
      this.drawOffsetX = 0;
      this.drawOffsetY = 0;
      this.radiusX = 32;
      this.radiusY = 5;
      // Standing box: left -16 px, top -51 px, 32 px wide and 51 px tall, so posX is its centre
      // and posY its bottom edge.
      this.hitLeft = -1048576;
      this.hitTop = -3342336;
      this.hitWidth = 2097152;
      this.hitHeight = 3342336;
      // Pixel copies of the box that onLand and queueAttack must refresh whenever hitTop or
      // hitHeight change.
      this.offsetXPx = this.hitLeft >> 16;
      this.offsetYPx = this.hitTop >> 16;
      this.widthPx = this.hitWidth >> 16;
      this.heightPx = this.hitHeight >> 16;
      this.animFrames = Drawable.animTable;
      this.modeTimer = 0;
      this.healthTimer = 0;
      this.setCondition((byte)0);
      this.levelIndex = (short)kind;
      this.visible = true;
      this.alive = true;
      this.health = this.maxHealth;
      // Needs actionState already set, since onLand picks the left or right transform from it.
      this.onLand(1);
   }

   /**
    * Advances the animation, updates condition, then runs the branch for the current action, which
    * reads and clears the state flags set by onEvent. After the switch come the shared ground
    * checks, the grab scan, per-action flag clearing, death or regeneration, and the age counter,
    * in that order.
    */
   public final void update(int elapsed) {
      ScrollBar animator = this.animator;
      animator.update(elapsed);
      // Example with maxHealth 6000: below 1500 health the condition is 1, unless a hit set 2 less
      // than 1000 ms ago.
      if (this.condition == 2) {
         this.modeTimer += elapsed;
         if (this.modeTimer >= 1000) {
            this.setCondition((byte)0);
         }
      } else if (this.getHealth() < 25 * this.getMaxHealth() / 100) {
         this.setCondition((byte)1);
      } else {
         this.setCondition((byte)0);
      }

      boolean playing = animator.playing;
      // A queued attack takes the whole frame: the timers are not advanced and no action branch
      // runs, but the ground and grab checks below still do.
      if (this.attackPending) {
         this.startAttack();
         this.attackPending = false;
      } else {
         this.animTimer += elapsed;
         this.guardTimer += elapsed;
         this.grabTimer += elapsed;
         this.comboTimer += elapsed;
         // Each timer counts modulo 32768 ms, e.g. 32760 + 20 becomes 12.
         this.animTimer &= 32767;
         this.guardTimer &= 32767;
         this.grabTimer &= 32767;
         this.comboTimer &= 32767;
         switch(this.action) {
         // Standing: the held direction turns or walks, up prepares a jump in that direction, down
         // crouches.
         case 1:
            if ((this.state & 1) != 0) {
               if (this.actionState == 1) {
                  if ((this.state & 8) != 0) {
                     // onLand(65536) leaves the action unchanged when the ceiling blocks it, yet
                     // the up flag is still dropped and direction set.
                     this.onLand(65536);
                     this.state &= -9;
                     this.direction = 0;
                  } else if (this.canMoveBy(-4)) {
                     this.onLand(4);
                  }
               } else {
                  // Facing the other way first turns in place: actionState changes, then the idle
                  // animation restarts with the new transform.
                  this.actionState = 1;
                  if ((this.state & 8) != 0) {
                     this.onLand(65536);
                     this.state &= -9;
                     this.direction = 0;
                  } else {
                     this.onLand(1);
                  }
               }

               // The direction flag is consumed, so onEvent must set it again for the next frame.
               this.state &= -2;
            } else if ((this.state & 2) != 0) {
               if (this.actionState == 2) {
                  if ((this.state & 8) != 0) {
                     this.onLand(65536);
                     this.state &= -9;
                     this.direction = 1;
                  } else if (this.canMoveBy(4)) {
                     this.onLand(4);
                  }
               } else {
                  this.actionState = 2;
                  if ((this.state & 8) != 0) {
                     this.onLand(65536);
                     this.state &= -9;
                     this.direction = 1;
                  } else {
                     this.onLand(1);
                  }
               }

               this.state &= -3;
            } else if ((this.state & 8) != 0) {
               this.onLand(65536);
               this.state &= -9;
               this.direction = 2;
            } else if ((this.state & 4) != 0) {
               this.onLand(256);
               this.state = 0;
            }
            break;
         // Walking moves before reading input. Example: 8704 * 40 >> 2 = 87040, about 1.3 px for a
         // 40 ms frame.
         case 4:
            if (this.actionState == 1) {
               this.moveHorizontally(-(this.walkSpeed * elapsed >> 2));
            } else {
               this.moveHorizontally(this.walkSpeed * elapsed >> 2);
            }

            if ((this.state & 1) != 0) {
               if (this.actionState == 1) {
                  if ((this.state & 8) != 0) {
                     this.onLand(32);
                     this.velocityX = -this.turnSpeed;
                     this.state &= -9;
                  } else if (this.animator.frame > 1) {
                     this.onLand(8);
                  }
               } else {
                  this.actionState = 1;
                  this.onLand(1);
               }

               this.state &= -2;
            } else if ((this.state & 2) != 0) {
               if (this.actionState == 2) {
                  if ((this.state & 8) != 0) {
                     this.onLand(32);
                     this.velocityX = this.turnSpeed;
                     this.state &= -9;
                  } else if (this.animator.frame > 1) {
                     this.onLand(8);
                  }
               } else {
                  this.actionState = 2;
                  this.onLand(1);
               }

               this.state &= -3;
            } else if ((this.state & 8) != 0) {
               this.onLand(32);
               this.state &= -9;
            } else if ((this.state & 4) != 0) {
               this.onLand(256);
               this.state = 0;
            } else if (!playing) {
               this.onLand(1);
            }
            break;
         // Running moves walkSpeed * elapsed, four times walking; canMoveBy gets the same step in
         // pixels, e.g. 348160 >> 16 = 5 px at 40 ms.
         case 8:
            if ((this.state & 1) != 0) {
               if (this.actionState == 1) {
                  if ((this.state & 8) != 0) {
                     this.onLand(32);
                     this.velocityX = -this.turnSpeed;
                     this.state &= -9;
                  } else if (this.canMoveBy(-this.walkSpeed * elapsed >> 16)) {
                     this.moveHorizontally(-this.walkSpeed * elapsed);
                  } else {
                     // Blocked ahead: stop in place as idle rather than press into the wall.
                     this.onLand(1);
                  }
               } else {
                  this.actionState = 1;
                  this.onLand(1);
               }
            } else if ((this.state & 2) != 0) {
               if (this.actionState == 2) {
                  if ((this.state & 8) != 0) {
                     this.onLand(32);
                     this.velocityX = this.turnSpeed;
                     this.state &= -9;
                  } else if (this.canMoveBy(this.walkSpeed * elapsed >> 16)) {
                     this.moveHorizontally(this.walkSpeed * elapsed);
                  } else {
                     this.onLand(1);
                  }
               } else {
                  this.actionState = 2;
                  this.onLand(1);
               }
            } else if ((this.state & 8) != 0) {
               this.onLand(32);
               this.state &= -9;
            } else if ((this.state & 4) != 0) {
               this.onLand(256);
               this.state = 0;
            } else {
               // No direction held: action 16 plays once, then case 16 returns to idle.
               this.onLand(16);
            }
            break;
         case 16:
            if (!playing) {
               this.onLand(1);
            }
            break;
         case 32:
            // Jumping and falling share applyGravity, which branches on action itself.
            this.applyGravity(elapsed);
            break;
         case 64:
            this.applyGravity(elapsed);
            break;
         // Crouching: direction turns or starts a crawl, up stands when there is headroom, down
         // tries to drop through the floor.
         case 256:
            if ((this.state & 1) != 0) {
               if (this.actionState == 1) {
                  if ((this.state & 8) != 0) {
                     this.onLand(65536);
                     this.state &= -9;
                     this.direction = 0;
                  }

                  // Rechecks the action because onLand(65536) just above may already have changed
                  // it.
                  if (this.action == 256 && this.canMoveBy(-4)) {
                     this.onLand(67108864);
                  }
               } else {
                  this.actionState = 1;
                  this.onLand(256);
               }

               this.state &= -2;
            } else if ((this.state & 2) != 0) {
               if (this.actionState == 2) {
                  if ((this.state & 8) != 0) {
                     this.onLand(65536);
                     this.state &= -9;
                     this.direction = 1;
                  }

                  if (this.action == 256 && this.canMoveBy(4)) {
                     this.onLand(67108864);
                  }
               } else {
                  this.actionState = 2;
                  this.onLand(256);
               }

               this.state &= -3;
            } else if ((this.state & 8) != 0) {
               // Without headroom the up flag stays set and the stand is retried next frame.
               if (this.canStandUp()) {
                  this.onLand(1);
                  this.state = 0;
                  // Clears the up key bits (0x2004) so the held key does not start a jump from the
                  // new standing state.
                  GameCanvas.clearKeyState(8196);
               }
            } else if ((this.state & 4) != 0) {
               // Drop through a platform tile when nothing solid is beside it
               TileMap tileMap = this.screen.getTileMap();
               // Example: posX at 100 px and posY at 95 px give column 6 and below = 5 + 1 = 6;
               // the drop needs flag 16 at (6, 6) and no flag 1 at columns 5, 6 and 7 of that row.
               int column = this.posX >> 20;
               int below = (this.posY >> 20) + 1;
               boolean canDrop = (tileMap.getFlags(column, below) & 16) != 0;

               for (int offset = -1; canDrop && offset < 2; ++offset) {
                  canDrop = (tileMap.getFlags(column + offset, below) & 1) == 0;
               }

               if (canDrop) {
                  this.velocityX = 0;
                  // 16 << 17 moves the sprite 32 px down before it starts to fall.
                  this.posY += 16 << 17;
                  this.onLand(64);
               }

               this.state &= -5;
            }
            break;
         // Same input handling as crouching, and returns to crouching when this animation ends.
         case 512:
            if ((this.state & 1) != 0) {
               if (this.actionState == 1) {
                  if ((this.state & 8) != 0 && this.canStandUp()) {
                     this.onLand(1);
                     this.state = 0;
                     GameCanvas.clearKeyState(8196);
                  }

                  if (this.action == 512 && this.canMoveBy(-4)) {
                     this.onLand(67108864);
                  }
               } else {
                  this.actionState = 1;
                  this.onLand(256);
               }

               this.state &= -2;
            } else if ((this.state & 2) != 0) {
               if (this.actionState == 2) {
                  if ((this.state & 8) != 0 && this.canStandUp()) {
                     this.onLand(1);
                     this.state = 0;
                     GameCanvas.clearKeyState(8196);
                  }

                  if (this.action == 512 && this.canMoveBy(4)) {
                     this.onLand(67108864);
                  }
               } else {
                  this.actionState = 2;
                  this.onLand(256);
               }

               this.state &= -3;
            } else if ((this.state & 8) != 0 && this.canStandUp()) {
               this.onLand(1);
               this.state = 0;
               GameCanvas.clearKeyState(8196);
            }

            if (this.action == 512 && !playing) {
               this.onLand(256);
            }
            break;
         // Guarding reacts like standing, but the held facing direction walks without first
         // checking that the way is free.
         case 2048:
            if ((this.state & 1) != 0) {
               if (this.actionState == 1) {
                  if ((this.state & 8) != 0) {
                     this.onLand(65536);
                     this.state &= -9;
                     this.direction = 0;
                  } else {
                     this.onLand(4);
                  }
               } else {
                  this.actionState = 1;
                  if ((this.state & 8) != 0) {
                     this.onLand(65536);
                     this.state &= -9;
                     this.direction = 0;
                  } else {
                     this.onLand(1);
                  }
               }

               this.state &= -2;
            } else if ((this.state & 2) != 0) {
               if (this.actionState == 2) {
                  if ((this.state & 8) != 0) {
                     this.onLand(65536);
                     this.state &= -9;
                     this.direction = 1;
                  } else {
                     this.onLand(4);
                  }
               } else {
                  this.actionState = 2;
                  if ((this.state & 8) != 0) {
                     this.onLand(65536);
                     this.state &= -9;
                     this.direction = 1;
                  } else {
                     this.onLand(1);
                  }
               }

               this.state &= -3;
            } else if ((this.state & 8) != 0) {
               this.onLand(65536);
               this.state &= -9;
               this.direction = 2;
            } else if ((this.state & 4) != 0) {
               this.onLand(256);
               this.state = 0;
            }
            break;
         // Attack: hits are delivered on frames that carry a hit point, and some moves lunge
         // forward on frame 1.
         case 4096:
            if (this.animator.playing) {
               int[] hitPoint = Entity.hitPoint;
               if (this.animator.getHitPoint(hitPoint) && this.lastHitFrame != this.animator.frame) {
                  this.lastHitFrame = this.animator.frame;
                  // Converts the animation's hit point from sprite-relative pixels to world pixels
                  // before checkHit.
                  hitPoint[0] += this.posX >> 16;
                  hitPoint[1] += this.posY >> 16;
                  this.screen.checkHit(hitPoint, this.hitType, this.getAttackDamage(), this);
               }

               // Lunge once on frame 1: modes 0 and 1 move 2 px (131072), mode 3 moves 16 px
               // (1048576), toward the facing side.
               switch(this.mode) {
               case 0:
                  if (this.animator.frame == 1 && this.lastLungeFrame != this.animator.frame) {
                     this.lastLungeFrame = this.animator.frame;
                     this.moveHorizontally(this.actionState == 2 ? 131072 : -131072);
                  }
                  break;
               case 1:
                  if (this.animator.frame == 1 && this.lastLungeFrame != this.animator.frame) {
                     this.lastLungeFrame = this.animator.frame;
                     this.moveHorizontally(this.actionState == 2 ? 131072 : -131072);
                  }
                  break;
               case 3:
                  if (this.animator.frame == 1 && this.lastLungeFrame != this.animator.frame) {
                     this.lastLungeFrame = this.animator.frame;
                     this.moveHorizontally(this.actionState == 2 ? 1048576 : -1048576);
                  }
                  break;
               default:
                  break;
               }
            } else {
               // When the animation ends, updateState either chains the next combo step or returns
               // to idle or crouch.
               this.updateState();
            }
            break;
         // Stun lasts animLimit ms; crouched reactions 13 and 14 end in crouch, the others in
         // standing.
         case 8192:
            if (this.animTimer >= this.animLimit) {
               if (this.nextAnim != 13 && this.nextAnim != 14) {
                  this.onLand(1);
               } else {
                  this.onLand(256);
               }

               this.nextAnim = -1;
            }
            break;
         // Dying sinks 2 px per frame through moveY, then enters 32768; that action clears alive
         // when its animation ends.
         case 16384:
            if (!playing) {
               this.onLand(32768);
            } else {
               this.moveY(131072);
            }
            break;
         case 32768:
            if (!playing) {
               this.alive = false;
            }
            break;
         // During the jump windup a held direction can still change the launch direction; when the
         // animation ends, 0 launches at -turnSpeed, 1 at +turnSpeed, 2 straight up.
         case 65536:
            if ((this.state & 1) != 0) {
               this.direction = 0;
            } else if ((this.state & 2) != 0) {
               this.direction = 1;
            }

            if (!playing) {
               this.onLand(32);
               if (this.direction == 0) {
                  this.velocityX = -this.turnSpeed;
               } else if (this.direction == 1) {
                  this.velocityX = this.turnSpeed;
               } else {
                  this.velocityX = 0;
               }

               this.direction = 2;
            }
            break;
         // Hanging from bars: down lowers the sprite 1 px per frame up to 6 px; otherwise it rises
         // back toward 3 px with frame 0 held.
         case 131072:
            if ((this.state & 4) != 0) {
               this.climbOffset += 65536;
               if (this.climbOffset > 393216) {
                  this.climbOffset = 393216;
               }

               this.state &= -5;
            } else {
               this.animator.setFrame(0);
               this.climbOffset -= 65536;
               if (this.climbOffset < 196608) {
                  this.climbOffset = 196608;
               }
            }

            this.clampToFloor(this.posY + this.climbOffset);
            // tryClimb drops the sprite into a fall once no bar flag lies under it.
            this.tryClimb();
            break;
         // Landing: zero health turns into dying; otherwise, once the animation ends, up held
         // jumps in the held direction and anything else stands.
         case 262144:
            this.turned = false;
            if (this.health == 0) {
               this.onLand(16384);
            } else if (!playing) {
               if ((this.state & 8) != 0) {
                  this.onLand(32);
                  if ((this.state & 1) != 0) {
                     this.velocityX = -this.turnSpeed;
                  } else if ((this.state & 2) != 0) {
                     this.velocityX = this.turnSpeed;
                  } else {
                     this.velocityX = 0;
                  }

                  this.direction = 2;
               } else {
                  this.onLand(1);
                  this.state = 0;
               }
            }
            break;
         // Hanging from a ledge: up climbs over when isPathClear passes, pressing away lets go,
         // and down lets go facing the other way.
         case 524288:
            // First frame after the grab: align the hands with the tile corner; facing right uses
            // the tile's left pixel, facing left its right pixel (tileX * 16 + 15).
            if (this.snapPending) {
               this.snapPending = false;
               if (this.actionState == 2) {
                  this.setPosX(this.tileX << 4 << 16);
                  this.clampToFloor((this.tileY << 4) - 1 << 16);
               } else {
                  this.setPosX((this.tileX << 4) + 15 << 16);
                  this.clampToFloor((this.tileY << 4) - 1 << 16);
               }
            } else {
               // Restart from frame 1 each time the hang animation ends, so the hang pose repeats
               // while nothing is pressed.
               if (!playing) {
                  this.animator.setFrame(1);
                  this.animator.playing = true;
               }

               if ((this.state & 8) != 0) {
                  if (this.isPathClear()) {
                     this.onLand(1048576);
                  }

                  this.state &= -9;
               } else if ((this.state & 1) != 0) {
                  // Pressing away while facing right: push off leftward, shift half a box width
                  // away from the wall and turn.
                  if (this.actionState == 2) {
                     this.velocityX = -this.turnSpeed;
                     this.setPosX(this.posX - (this.hitWidth >> 1));
                     // Standing box first: the floor snap measures from its bottom, the feet
                     this.onLand(64);
                     this.clampToFloor(this.posY - -3342336);
                     this.actionState = 1;
                     this.jumpStartY = this.posY;
                     // Called again after clampToFloor so fallStartY is the new position;
                     // applyGravity would otherwise pull the sprite back toward the old one.
                     this.onLand(64);
                  } else if (this.isPathClear()) {
                     this.onLand(1048576);
                  }

                  this.state &= -2;
               } else if ((this.state & 2) != 0) {
                  if (this.actionState == 1) {
                     this.velocityX = this.turnSpeed;
                     this.setPosX(this.posX + (this.hitWidth >> 1));
                     this.onLand(64);
                     this.clampToFloor(this.posY - -3342336);
                     this.actionState = 2;
                     this.jumpStartY = this.posY;
                     this.onLand(64);
                  } else if (this.isPathClear()) {
                     this.onLand(1048576);
                  }

                  this.state &= -3;
               } else if ((this.state & 4) != 0) {
                  if (this.actionState == 1) {
                     this.velocityX = this.turnSpeed;
                     this.setPosX(this.posX + (this.hitWidth >> 1));
                     this.actionState = 2;
                  } else {
                     this.setPosX(this.posX - (this.hitWidth >> 1));
                     this.actionState = 1;
                     this.velocityX = -this.turnSpeed;
                  }

                  this.onLand(64);
                  this.clampToFloor(this.posY - -3342336);
                  this.jumpStartY = this.posY;
                  this.onLand(64);
                  this.state &= -5;
               }
            }
            break;
         // Climbing up: when the animation ends the sprite steps 20 px (1310720) onto the ledge in
         // its facing direction and stands.
         case 1048576:
            if (!playing) {
               if (this.actionState == 2) {
                  this.setPosX(this.posX + 1310720);
               } else {
                  this.setPosX(this.posX - 1310720);
               }

               this.onLand(1);
               this.state = 0;
            }
            break;
         // After walking off a high edge the sprite turns round and hangs from the edge it left,
         // starting at hang frame 1 without a second snap.
         case 2097152:
            if (!playing) {
               if (this.actionState == 2) {
                  this.actionState = 1;
               } else {
                  this.actionState = 2;
               }

               this.onLand(524288);
               this.snapPending = false;
               this.animator.setFrame(1);
               this.state = 0;
            }
            break;
         // Hanging under a platform: the first frame centres on the tile; direction releases with
         // speed, down drops straight.
         case 4194304:
            this.turned = false;
            if (this.snapPending) {
               this.snapPending = false;
               // Example: tileX 10 and tileY 5 put posX at 168 px and posY at 79 px.
               this.posX = (this.tileX << 4) + 8 << 16;
               this.posY = (this.tileY << 4) - 1 << 16;
            } else {
               if (!playing) {
                  this.animator.setFrame(1);
                  this.animator.playing = true;
               }

               if ((this.state & 1) != 0) {
                  if (this.actionState == 2) {
                     this.actionState = 1;
                  }

                  this.velocityX = -this.turnSpeed;
                  this.setPosX(this.posX - (this.hitWidth >> 1));
                  this.onLand(64);
                  this.clampToFloor(this.posY - -3342336);
                  this.jumpStartY = this.posY;
                  this.onLand(64);
                  this.state &= -2;
               } else if ((this.state & 2) != 0) {
                  if (this.actionState == 1) {
                     this.actionState = 2;
                  }

                  this.velocityX = this.turnSpeed;
                  this.setPosX(this.posX + (this.hitWidth >> 1));
                  this.onLand(64);
                  this.clampToFloor(this.posY - -3342336);
                  this.jumpStartY = this.posY;
                  this.onLand(64);
                  this.state &= -3;
               } else if ((this.state & 4) != 0) {
                  this.velocityX = 0;
                  this.onLand(64);
                  this.clampToFloor(this.posY - -3342336);
                  this.jumpStartY = this.posY;
                  this.onLand(64);
                  this.state &= -5;
                  // A drop of 3 or more tiles to the floor sets turned; e.g. a floor 64 px below
                  // gives 4.
                  if (this.getFloorY() - this.posY >> 20 >= 3) {
                     this.turned = true;
                  }
               }
            }
            break;
         // Like case 4194304, but up can also climb onto the platform.
         case 8388608:
            if (this.snapPending) {
               this.snapPending = false;
               this.posX = (this.tileX << 4) + 8 << 16;
               this.posY = (this.tileY << 4) - 1 << 16;
            } else if ((this.state & 8) != 0) {
               // Climb up only if the four tiles above are free and inside the level
               TileMap tileMap = this.screen.getTileMap();
               int level = ChoiceScreen.getLevelIndex();
               short[] bounds = tileMap.bounds;
               int column = this.posX >> 20;
               int row = this.posY >> 20;
               // Top row of the level: entry 1 of this level's 10-entry slice of bounds, in
               // pixels, shifted by 4 to tiles.
               int topRow = bounds[level * 10 + 1] >> 4;
               boolean clear = true;

               for (int step = 1; clear && step <= 4; ++step) {
                  int checkRow = row - step;
                  clear = checkRow >= topRow && (tileMap.getFlags(column, checkRow) & 5) == 0;
               }

               if (clear) {
                  // Lifts the sprite one tile before the climb-up animation starts.
                  this.clampToFloor(this.posY - TILE_SIZE);
                  this.onLand(1048576);
               }

               this.state &= -9;
            } else if ((this.state & 1) != 0) {
               if (this.actionState == 2) {
                  this.actionState = 1;
               }

               this.velocityX = -this.turnSpeed;
               this.setPosX(this.posX - (this.hitWidth >> 1));
               this.onLand(64);
               this.clampToFloor(this.posY - -3342336);
               this.jumpStartY = this.posY;
               this.onLand(64);
               this.state &= -2;
            } else if ((this.state & 2) != 0) {
               if (this.actionState == 1) {
                  this.actionState = 2;
               }

               this.velocityX = this.turnSpeed;
               this.setPosX(this.posX + (this.hitWidth >> 1));
               this.onLand(64);
               this.clampToFloor(this.posY - -3342336);
               this.jumpStartY = this.posY;
               this.onLand(64);
               this.state &= -3;
            } else if ((this.state & 4) != 0) {
               this.velocityX = 0;
               this.onLand(64);
               this.clampToFloor(this.posY - -3342336);
               this.jumpStartY = this.posY;
               this.onLand(64);
               this.state &= -5;
            }
            break;
         // Holding a wall: up starts a climb step, pressing away jumps off, down turns and falls.
         case 16777216:
            if (this.snapPending) {
               this.snapPending = false;
               if (this.actionState == 2) {
                  this.setPosX(this.tileX << 4 << 16);
                  this.clampToFloor(((this.tileY << 4) - 1 << 16) + this.hitHeight);
               } else {
                  this.setPosX((this.tileX << 4) + 15 << 16);
                  this.clampToFloor(((this.tileY << 4) - 1 << 16) + this.hitHeight);
               }
            }

            if ((this.state & 8) != 0) {
               TileMap tileMap = this.screen.getTileMap();
               int column = this.posX >> 20;
               // The tile row 5 px above the top of the box.
               int row = this.posY + this.hitTop - 327680 >> 20;
               // Climbing starts when that tile has flag 2 or no flags at all.
               if ((tileMap.getFlags(column, row) & 2) != 0 || tileMap.getFlags(column, row) == 0) {
                  this.onLand(33554432);
                  // Seeding lastClimbFrame with the first frame of the half lets the next frame, 1
                  // or 5, count as new.
                  this.lastClimbFrame = this.climbSecondHalf ? 4 : 0;
                  this.state &= -9;
               }
            } else if ((this.state & 1) != 0) {
               if (this.actionState == 2) {
                  this.velocityX = -this.turnSpeed;
                  this.setPosX(this.posX - (this.hitWidth >> 1));
                  this.actionState = 1;
                  this.jumpStartY = this.posY;
                  this.onLand(64);
               }

               this.state &= -2;
            } else if ((this.state & 2) != 0) {
               if (this.actionState == 1) {
                  this.velocityX = this.turnSpeed;
                  this.setPosX(this.posX + (this.hitWidth >> 1));
                  this.actionState = 2;
                  this.jumpStartY = this.posY;
                  this.onLand(64);
               }

               this.state &= -3;
            } else if ((this.state & 4) != 0) {
               if (this.actionState == 1) {
                  this.velocityX = this.turnSpeed;
                  this.setPosX(this.posX + (this.hitWidth >> 1));
                  this.actionState = 2;
               } else {
                  this.setPosX(this.posX - (this.hitWidth >> 1));
                  this.actionState = 1;
                  this.velocityX = -this.turnSpeed;
               }

               this.jumpStartY = this.posY;
               this.onLand(64);
               this.state &= -5;
            }

            // Flags are always cleared here, so each input acts on one frame only.
            this.state = 0;
            break;
         // Wall climb: each new frame in the current half lifts the sprite 5 px while flag 2
         // continues above; a tile without flags 1 and 4 there ends the climb by stepping onto it.
         case 33554432:
            if (playing) {
               TileMap tileMap = this.screen.getTileMap();
               int level = ChoiceScreen.getLevelIndex();
               int topRow = tileMap.bounds[level * 10 + 1] >> 4;
               if (this.posY + this.hitTop - 327680 >> 20 >= topRow) {
                  short frame = this.animator.frame;
                  // Frames 0 to 3 belong to the first half and 4 onward to the second; moving past
                  // its half switches to the other half and returns to holding the wall.
                  if (frame <= 3 && !this.climbSecondHalf || frame > 3 && this.climbSecondHalf) {
                     if (frame != this.lastClimbFrame) {
                        int column = this.posX >> 20;
                        int row = this.posY + this.hitTop - 327680 >> 20;
                        if ((tileMap.getFlags(column, row) & 2) != 0) {
                           this.posY -= 327680;
                           this.lastClimbFrame = frame;
                        } else if ((tileMap.getFlags(column, row) & 5) == 0) {
                           // Puts the feet on the last pixel row of that tile, e.g. row 7 gives
                           // 127 px.
                           this.clampToFloor((row << 4) + 15 << 16);
                           this.onLand(1048576);
                        }
                     }
                  } else {
                     this.climbSecondHalf = true;
                     this.onLand(16777216);
                     this.snapPending = false;
                     this.state = 0;
                  }
               }
            } else {
               // When the animation ends the next climb starts again from the first half.
               this.climbSecondHalf = false;
               this.onLand(16777216);
               this.snapPending = false;
               this.state = 0;
            }
            break;
         // Crawl start: moves at walking speed; holding the facing direction past frame 1 enters
         // the full crawl, and it returns to crouch when the animation ends.
         case 67108864:
            if (this.actionState == 1) {
               this.moveHorizontally(-(this.walkSpeed * elapsed >> 2));
            } else {
               this.moveHorizontally(this.walkSpeed * elapsed >> 2);
            }

            if ((this.state & 1) != 0) {
               if (this.actionState == 1) {
                  if ((this.state & 8) != 0 && this.canStandUp()) {
                     this.onLand(1);
                     this.state = 0;
                     GameCanvas.clearKeyState(8196);
                  }

                  if (this.action == 67108864 && this.animator.frame > 1) {
                     this.onLand(134217728);
                  }
               } else {
                  this.actionState = 1;
                  this.onLand(256);
               }

               this.state &= -2;
            } else if ((this.state & 2) != 0) {
               if (this.actionState == 2) {
                  if ((this.state & 8) != 0 && this.canStandUp()) {
                     this.onLand(1);
                     this.state = 0;
                     GameCanvas.clearKeyState(8196);
                  }

                  if (this.action == 67108864 && this.animator.frame > 1) {
                     this.onLand(134217728);
                  }
               } else {
                  this.actionState = 2;
                  this.onLand(256);
               }

               this.state &= -3;
            } else if ((this.state & 8) != 0 && this.canStandUp()) {
               this.onLand(1);
               this.state = 0;
               GameCanvas.clearKeyState(8196);
            }

            if (this.action == 67108864 && !playing) {
               this.onLand(256);
            }
            break;
         // Crawling moves at running speed; reversing turns via crouch, and a blocked 4 px probe
         // also ends it in crouch.
         case 134217728:
            if (!playing) {
               this.onLand(256);
               this.state = 0;
            } else if (this.actionState == 1) {
               if ((this.state & 2) != 0) {
                  this.actionState = 2;
                  this.onLand(256);
                  this.state = 0;
               } else if ((this.state & 8) != 0 && this.canStandUp()) {
                  this.onLand(1);
                  this.state = 0;
                  GameCanvas.clearKeyState(8196);
               }

               if (this.action == 134217728) {
                  if (this.canMoveBy(-4)) {
                     this.moveHorizontally(-this.walkSpeed * elapsed);
                  } else {
                     this.onLand(256);
                  }
               }
            } else {
               if ((this.state & 1) != 0) {
                  this.actionState = 1;
                  this.onLand(256);
                  this.state = 0;
               } else if ((this.state & 8) != 0 && this.canStandUp()) {
                  this.onLand(1);
                  this.state = 0;
                  GameCanvas.clearKeyState(8196);
               }

               if (this.action == 134217728) {
                  if (this.canMoveBy(4)) {
                     this.moveHorizontally(this.walkSpeed * elapsed);
                  } else {
                     this.onLand(256);
                  }
               }
            }
            break;
         // Grab hold: returns to standing when its animation ends; onEvent handles the strike.
         case 268435456:
            if (!playing) {
               this.onLand(1);
            }
            break;
         default:
            break;
         }
      }

      // Ground states: keep the body on the floor and handle walking off an edge
      if ((this.action & 0xc00210f) != 0) {
         TileMap tileMap = this.screen.getTileMap();
         // Facing right with nothing in the box moved 16 px ahead and 1 px down: snap its left
         // edge to the next tile column and its feet to the last pixel row of their tile. Example:
         // left edge at 150 px gives column (150 + 16) >> 4 = 10, so the left edge moves to 160
         // px.
         if (this.actionState == 2) {
            if (!tileMap.collides((this.posX + this.hitLeft >> 16) + 16, (this.posY + this.hitTop >> 16) + 1, this.hitWidth >> 16, this.hitHeight >> 16)) {
               int column = (this.posX + this.hitLeft >> 16) + 16 >> 4;
               int row = 1 + (this.posY + this.hitTop + this.hitHeight >> 20);
               this.setPosX((column << 4 << 16) - this.hitLeft);
               this.clampToFloor((row << 4) - 1 << 16);
            }
         } else if (this.actionState == 1
               && !tileMap.collides((this.posX + this.hitLeft >> 16) - 16, (this.posY + this.hitTop >> 16) + 1, this.hitWidth >> 16, this.hitHeight >> 16)) {
            // Mirror of the above for facing left, aligning the box's right edge to pixel 15 of
            // the column behind.
            int column = (this.posX + this.hitLeft + this.hitWidth >> 16) - 16 >> 4;
            int row = 1 + (this.posY + this.hitTop + this.hitHeight >> 20);
            this.setPosX(((column << 4) + 15 << 16) - (this.hitLeft + this.hitWidth));
            this.clampToFloor((row << 4) - 1 << 16);
         }

         boolean crouching = this.action == 256 || this.action == 512 || this.action == 67108864 || this.action == 134217728;
         if (!tileMap.collides(this.posX + this.hitLeft >> 16, (this.posY + this.hitTop >> 16) + 1, this.hitWidth >> 16, this.hitHeight >> 16)) {
            // Nothing directly under the box: fall when the sprite is not walking, crouching,
            // standing or running, or when the floor is at most 4 tiles below; a deeper drop while
            // walking, crouching, standing or running instead catches the edge. Example: a floor
            // 80 px down gives 5 tiles and catches the edge; 64 px gives 4 and falls.
            if (this.action != 4 && !crouching && !this.isStanding() && !this.isRunning() || this.getFloorY() - this.posY >> 20 <= 4) {
               this.posY += 65536;
               this.onLand(64);
            } else {
               // Records the tile at the leading edge so case 524288 can snap to it after the turn
               // animation.
               this.tileY = 1 + (this.posY + this.hitTop + this.hitHeight >> 20);
               this.tileX = this.actionState == 2 ? this.posX + this.hitLeft >> 20 : this.posX + this.hitLeft + this.hitWidth >> 20;
               if (this.actionState == 2) {
                  this.setPosX(this.tileX << 4 << 16);
                  this.clampToFloor((this.tileY << 4) - 1 << 16);
               } else {
                  this.setPosX((this.tileX << 4) + 15 << 16);
                  this.clampToFloor((this.tileY << 4) - 1 << 16);
               }

               this.state = 0;
               this.onLand(2097152);
            }
         }
      }

      // Grab a wounded enemy close in front that faces the player
      if (this.aiEnabled && this.grabTimer >= 4000 && (this.isStanding() || this.isRunning())) {
         Sprite[] sprites = this.screen.getSprites();
         boolean found = false;

         for (int index = 0; index < sprites.length; ++index) {
            Sprite other = sprites[index];
            // Kinds -2, -3 and -4 that are free, active, alive, not hurt and on screen; kinds -2
            // and -3 must also have lost health, kind -4 may be at full health.
            if ((other.getKind() == -2 || other.getKind() == -3 || other.getKind() == -4) && !((Racer)other).isGrabbed() && other != this
                  && other.isActive() && !other.isDead() && !other.isHurt() && other.isOnScreen()
                  && (other.getKind() != -2 && other.getKind() != -3 || other.getHealth() != other.getMaxHealth())) {
               int dx = other.getPosX() - this.posX;
               // Within 16 px vertically and 38 px (2490368) horizontally, on the facing side,
               // with the other sprite's facing value the opposite of this sprite's.
               if (Math.abs(other.getY() - this.posY) >> 16 < 16
                     && (this.actionState == 2 && other.getFacing() == 1 && dx > 0 || this.actionState == 1 && other.getFacing() == 2 && dx < 0)
                     && Math.abs(dx) < 2490368) {
                  this.targetId = other.getId();
                  found = true;
                  break;
               }
            }
         }

         if (found) {
            this.grabTimer = 0;
            this.onLand(268435456);
            ((Racer)this.screen.getSpriteById(this.targetId)).startGrabbed();
         }
      }

      // Running, stun and crawl (0x8002008) drop their flags every frame, so a direction must be
      // held to keep acting.
      if ((this.action & 0x8002008) != 0) {
         this.state = 0;
      }

      // Death and regeneration are skipped once dying or dead.
      if (this.action != 16384 && this.action != 32768) {
         if (this.health <= 0) {
            // While climbing or hanging (0xfa0000) zero health does not start dying here;
            // onCollide sends those states into a fall instead.
            if ((this.action & 0xfa0000) == 0) {
               this.onLand(16384);
            }
         } else if (this.screen.getPlayer().getHealth() < this.screen.getPlayer().getMaxHealth()) {
            // Regeneration is gated on the player entity's health from the screen, but raises this
            // sprite's health.
            this.healthTimer += elapsed;
            if (this.healthTimer >= 800) {
               // Example: with getHighScoreLevels() at 3 health rises by 160 every 800 ms.
               this.health += 100 + GameCanvas.getHighScoreLevels() * 20;
               this.healthTimer = 0;
               if (this.screen.getPlayer().getHealth() >= this.screen.getPlayer().getMaxHealth()) {
                  this.health = this.screen.getPlayer().getMaxHealth();
                  this.screen.setHealthBarMode((byte)1);
                  this.setCondition((byte)0);
               }
            }
         }
      }

      this.age += elapsed;
   }

   /**
    * Tests the box shifted dx pixels sideways; dx is in pixels while moveHorizontally takes fixed
    * point.
    */
   private final boolean canMoveBy(int dx) {
      return !this.screen.getTileMap().collides((this.posX + this.hitLeft >> 16) + dx, this.posY + this.hitTop >> 16, this.hitWidth >> 16, this.hitHeight >> 16, 1);
   }

   /**
    * Tests the box 20 px ahead in the facing direction and one body height higher, as the climb-up
    * in case 1048576 will leave it.
    */
   private final boolean isPathClear() {
      int targetX;
      if (this.actionState == 2) {
         targetX = this.posX + 1310720;
      } else {
         targetX = this.posX - 1310720;
      }

      TileMap tileMap = this.screen.getTileMap();
      int left = targetX + this.hitLeft >> 16;
      int top = this.posY + this.hitTop - this.hitHeight >> 16;
      int right = left + (this.hitWidth >> 16);
      int bottom = top + (this.hitHeight >> 16);

      // Walk the outline of the target box in 8 px steps
      for (int x = left; x < right; x += 8) {
         if ((tileMap.getFlags(x >> 4, top >> 4) & 1) != 0) {
            return false;
         }
      }

      for (int y = top; y < bottom; y += 8) {
         if ((tileMap.getFlags(right >> 4, y >> 4) & 1) != 0) {
            return false;
         }
      }

      for (int x = right; x > left; x -= 8) {
         if ((tileMap.getFlags(x >> 4, bottom >> 4) & 1) != 0) {
            return false;
         }
      }

      for (int y = bottom; y > top; y -= 8) {
         if ((tileMap.getFlags(left >> 4, y >> 4) & 1) != 0) {
            return false;
         }
      }

      return true;
   }

   /**
    * Jumping and falling: first tries to catch a ledge or bar, then applies air control,
    * horizontal drift and the vertical formula; while falling it also checks for sprites landed
    * on.
    */
   private final void applyGravity(int elapsed) {
      if ((this.action & 0x60) != 0) {
         // A successful catch changes the action, so the rest of the physics must not run this
         // frame.
         if (this.tryLedgeGrab()) {
            return;
         }

         if (this.tryClimb()) {
            return;
         }
      }

      int step = elapsed;
      // Falling steps are capped at 60 ms, so a long frame adds at most 60 ms to the fall.
      if (elapsed > 60 && (this.action & 0x40) != 0) {
         step = 60;
      }

      this.fallTime += step;
      // Air control only for jumps with no horizontal speed: a direction turns the sprite and
      // gives it turnSpeed in that direction.
      if (this.velocityX == 0) {
         if ((this.state & 1) != 0) {
            ScrollBar animator = this.animator;
            if (this.actionState != 1) {
               this.setFacing((byte)1);
               short frame = animator.frame;
               // Restarts the jump or fall animation with the new transform, then restores the
               // previous frame clamped to the new animation's last frame, so turning does not
               // restart the motion.
               this.startAnim(this.action == 32 ? 5 : 6, false, false, Renderer.TRANS_LEFT);
               int lastFrame = animator.getFrameCount() - 1;
               animator.setFrame(lastFrame < frame ? lastFrame : frame);
            }

            if (this.velocityX == 0) {
               this.velocityX = -this.turnSpeed;
            }

            this.state &= ~1;
            this.state &= ~8;
         } else if ((this.state & 2) != 0) {
            ScrollBar animator = this.animator;
            if (this.actionState != 2) {
               this.setFacing((byte)2);
               short frame = animator.frame;
               this.startAnim(this.action == 32 ? 5 : 6, false, false, Renderer.TRANS_RIGHT);
               int lastFrame = animator.getFrameCount() - 1;
               animator.setFrame(lastFrame < frame ? lastFrame : frame);
            }

            if (this.velocityX == 0) {
               this.velocityX = this.turnSpeed;
            }

            this.state &= ~2;
            this.state &= ~8;
         }
      }

      if (this.velocityX != 0) {
         this.moveHorizontally(this.velocityX * step);
      }

      boolean peaked = false;
      int jumpOffset = 0;
      // Example while falling: t = 100 ms gives 64 * 10000 / 2 = 320000, about 4.9 px below
      // fallStartY.
      int drop = this.gravity * this.fallTime * this.fallTime >> 1;
      if (this.action == 32) {
         int velocity = this.jumpVelocity;
         // Past the peak (t > 320 ms with the defaults) the sprite is put exactly at peak height
         // and a fall begins from there with fallTime reset.
         if (velocity + this.gravity * this.fallTime > 0) {
            int peakTime = -velocity / this.gravity;
            this.moveY(this.fallStartY + velocity * peakTime + (this.gravity * peakTime * peakTime >> 1) - this.posY);
            peaked = true;
            this.onLand(64);
         } else {
            jumpOffset = velocity * this.fallTime;
         }
      }

      if (!peaked) {
         int previousY = this.posY;
         int dy = this.fallStartY + jumpOffset + drop - this.posY;
         int previousTime = this.fallTime;
         this.moveY(dy);
         // Right after landing, checks the middle half of the box (a quarter width in from each
         // side) for support.
         if (this.action == 262144) {
            TileMap tileMap = this.screen.getTileMap();
            int inset = this.hitWidth >> 2;
            if (!tileMap.collides(this.posX + this.hitLeft + inset >> 16, (this.posY + this.hitTop >> 16) + 1, this.hitWidth - (inset << 1) >> 16, this.hitHeight >> 16)) {
               // Landed on a corner: slide off it, away from the solid side, and fall again
               boolean leftSolid = (tileMap.getFlags(this.posX + this.hitLeft >> 20, (this.posY + this.hitTop + this.hitHeight >> 16) + 1 >> 4) & 5) != 0;
               boolean rightSolid = (tileMap.getFlags(this.posX + this.hitLeft + this.hitWidth >> 20, (this.posY + this.hitTop + this.hitHeight >> 16) + 1 >> 4) & 5) != 0;
               // Only when exactly one side edge has flag 1 or 4 under it is the sprite nudged by
               // a quarter width and sent falling again from previousY with the same dy.
               if (leftSolid ^ rightSolid) {
                  if (leftSolid) {
                     if (!tileMap.collides(this.posX + this.hitLeft + inset >> 16, (this.posY + this.hitTop >> 16) + 1, this.hitWidth >> 16, this.hitHeight >> 16)) {
                        this.posX += inset;
                     }
                  } else if (!tileMap.collides(this.posX + this.hitLeft - inset >> 16, (this.posY + this.hitTop >> 16) + 1, this.hitWidth >> 16, this.hitHeight >> 16)) {
                     this.posX -= inset;
                  }

                  this.posY = previousY;
                  this.age = previousTime;
                  this.fallTime = previousTime;
                  this.onLand(64);
                  this.moveY(dy);
               }
            } else if ((tileMap.getFlags((this.posX >> 16) + (this.actionState == 2 ? -8 : 8) >> 4, (this.posY >> 20) + 1) & 5) == 0) {
               this.onLand(4);
               // Must follow onLand(4), which resets walkSpeed to 8704.
               this.walkSpeed = 17408;
            }
         }
      }

      // Landing on a sprite while falling: only the first overlapping sprite with collision mask 1
      // counts, and any kind other than -2, -3 or -4 stops the scan.
      if (this.action == 64) {
         Sprite[] sprites = this.screen.getSprites();

         for (int index = 0; index < sprites.length; index++) {
            Sprite other = sprites[index];
            if (other != this && this.contains(other, 0) && other.hasCollisionMask(1)) {
               if (other.getKind() != -3 && other.getKind() != -2 && other.getKind() != -4) {
                  return;
               }

               // Kind -2 dies outright and the screen is told whether it was a boss in story mode;
               // kinds -3 and -4 take a 200-point hit.
               if (other.getKind() == -2) {
                  other.health = 0;
                  ((Racer)other).setAction(16384, 15);
                  this.screen.onRacerKilled(ChoiceScreen.isStoryMode() && ((Racer)other).isBoss);
                  return;
               }

               ((Racer)other).takeHit(200, this, 1);
               return;
            }
         }
      }
   }

   /**
    * Combo chain: with attacking set, a finished mode 0 (lastState 0) starts mode 1 and a finished
    * mode 1 starts mode 3. Modes 3, 5 and 7 never chain, and no request means resetState.
    */
   private void updateState() {
      if (this.mode != 5 && this.mode != 3 && this.mode != 7) {
         if (this.attacking) {
            this.attacking = false;
            if (this.lastState == 0) {
               this.mode = 1;
               this.startAttack();
            } else if (this.lastState == 1) {
               this.mode = 3;
               this.startAttack();
            }
         } else {
            this.resetState();
         }
      } else {
         this.resetState();
      }
   }

   private final void resetState() {
      // The crouching attack (mode 5) ends in crouch, every other mode in standing.
      if (this.mode == 5) {
         this.onLand(256);
      } else {
         this.onLand(1);
      }

      this.mode = -1;
      this.attacking = false;
   }

   public final boolean isTurned() {
      return this.turned;
   }

   public final void clearTurned() {
      this.turned = false;
   }

   public final int getWidthPx() {
      return this.widthPx;
   }

   /**
    * Moves at most two maxStep steps per call, stopping early if a step changes the action, such
    * as landing. Example: dy of 3.5 maxStep gives steps 3, so two steps and the rest is dropped.
    */
   private void moveY(int dy) {
      if (Math.abs(dy) > Sprite.maxStep) {
         int steps = Math.abs(dy) / Sprite.maxStep;
         int count = steps > 2 ? 2 : steps;
         int increment = dy < 0 ? -Sprite.maxStep : Sprite.maxStep;
         int startAction = this.action;

         for (int i = 0; i < count && startAction == this.action; i++) {
            this.stepY(increment);
         }

         return;
      }

      this.stepY(dy);
   }

   /**
    * Moves the sprite dy vertically, snapping to a floor or ceiling tile and switching to landing
    * or falling when one is hit.
    */
   private void stepY(int dy) {
      int targetY = this.posY + dy;
      boolean down = dy > 0;
      int level = ChoiceScreen.getLevelIndex();
      TileMap tileMap = this.screen.getTileMap();
      short topLimit;
      // When this level's top bound entry is nonzero, an upward step whose computed top is below
      // it is dropped without moving.
      if ((topLimit = tileMap.bounds[level * 10 + 1]) != 0) {
         int top = targetY - (this.hitHeight >> 17);
         if (top - topLimit < 0 && dy < 0) {
            return;
         }
      }

      int resolvedY = targetY;
      if (down) {
         if (tileMap.collides(this.posX + this.hitLeft >> 16, targetY + this.hitTop >> 16, this.hitWidth >> 16, this.hitHeight >> 16)) {
            // Floors the bottom pixel to its tile and goes one pixel up. Example: feet reaching
            // 100 px lie in the tile from 96 px, so they rest at 95 px.
            resolvedY = (targetY + this.hitTop + this.hitHeight >> 16 >> 4 << 4) - 1 << 16;
            if (!this.isDead()) {
               this.onLand(262144);
               this.state = 0;
            }
         }
      } else if (tileMap.hitsCeiling(this.posX + this.hitLeft >> 16, targetY + this.hitTop >> 16, this.hitWidth >> 16, 1)) {
         // A ceiling puts the top of the box at the bottom of the ceiling tile, then adds the box
         // height back to get the feet.
         resolvedY = ((targetY + this.hitTop >> 16 >> 4 << 4) + 16 << 16) + this.hitHeight;
         if (this.action != 64) {
            this.onLand(64);
         }
      }

      // posY always ends at targetY or the snapped resolvedY.
      this.posY = targetY;
      if (resolvedY != targetY) {
         this.posY = resolvedY;
      }
   }

   /**
    * Looks for something to catch three tile rows above posY's tile, in the current column and up
    * to two columns ahead. A flag-4 tile without flag 16, at least one column ahead and with two
    * or more tiles of fall below, gives a ledge hang if the tile above lacks flag 4, or a wall
    * hold if it has flag 2 and the tile behind has no flag 1. A flag-16 tile gives an
    * under-platform hang. Most catches move only halfway to the snap point; the first update in
    * the new action completes it.
    */
   public final boolean tryLedgeGrab() {
      int fallRows = this.getFloorY() - this.posY >> 16 >> 4;
      TileMap tileMap = this.screen.getTileMap();
      int column = this.posX >> 20;
      int row = this.posY >> 20;

      for (int offset = 0; offset <= 2; offset++) {
         if (this.actionState == 2) {
            int checkX = column + offset;
            int checkY = row - 3;
            if (offset >= 1 && fallRows >= 2 && (tileMap.getFlags(checkX, checkY) & 4) != 0 && (tileMap.getFlags(checkX, checkY) & 0x10) == 0) {
               if ((tileMap.getFlags(checkX, checkY - 1) & 4) == 0) {
                  this.tileX = checkX;
                  this.tileY = checkY;
                  // Offset from the box's leading edge (posX + 16 px) to the tile's left edge, and
                  // from the box top to the last pixel row above that tile.
                  int dx = (checkX << 20) - (this.posX + 1048576);
                  int dy = ((checkY << 4) - 1 << 16) - (this.posY - 3342336);
                  this.setPosX(this.posX + 1048576 + dx / 2);
                  this.clampToFloor(this.posY - 3342336 + dy / 2);
                  this.onLand(524288);
                  this.state = 0;
                  return true;
               }

               if ((tileMap.getFlags(checkX, checkY) & 2) != 0 && (tileMap.getFlags(checkX - 1, checkY) & 1) == 0) {
                  this.tileX = checkX;
                  this.tileY = checkY;
                  int dx = (checkX << 20) - this.posX;
                  int dy = ((checkY << 4) - 1 << 16) - this.posY + this.hitHeight;
                  this.setPosX(this.posX + dx / 2);
                  this.clampToFloor(this.posY + dy / 2);
                  this.onLand(16777216);
                  this.state = 0;
                  return true;
               }
            } else if ((tileMap.getFlags(checkX, checkY) & 0x10) != 0) {
               this.tileX = checkX;
               this.tileY = checkY + 1;
               int dx = ((this.tileX << 4) + 8 << 16) - (this.posX + 1048576);
               int dy = ((this.tileY << 4) - 1 << 16) - (this.posY - 3342336);
               // A catch in the current column snaps fully at once, starts at hang frame 1 and
               // clears snapPending, so no second snap follows.
               if (offset == 0) {
                  this.posX = this.posX + 1048576 + dx;
                  this.posY = this.posY - 3342336 + dy;
                  if ((tileMap.getFlags(checkX, checkY) & 4) != 0) {
                     this.onLand(8388608);
                  } else {
                     this.onLand(4194304);
                  }

                  this.animator.setFrame(1);
                  this.snapPending = false;
               } else {
                  this.posX = this.posX + 1048576 + dx / 2;
                  this.posY = this.posY - 3342336 + dy / 2;
                  if ((tileMap.getFlags(checkX, checkY) & 4) != 0) {
                     this.onLand(8388608);
                  } else {
                     this.onLand(4194304);
                  }
               }

               this.state = 0;
               return true;
            }
         } else {
            // Mirror for facing left, scanning columns behind posX and using the tile's right
            // pixel (column * 16 + 15) as the target edge.
            int checkX = column - offset;
            int checkY = row - 3;
            if (offset >= 1 && fallRows >= 2 && (tileMap.getFlags(checkX, checkY) & 4) != 0 && (tileMap.getFlags(checkX, checkY) & 0x10) == 0) {
               if ((tileMap.getFlags(checkX, checkY - 1) & 4) == 0) {
                  this.tileX = checkX;
                  this.tileY = checkY;
                  int dx = ((checkX << 4) + 15 << 16) - (this.posX - 1048576);
                  int dy = ((checkY << 4) - 1 << 16) - (this.posY - 3342336);
                  this.setPosX(this.posX - 1048576 + dx / 2);
                  this.clampToFloor(this.posY - 3342336 + dy / 2);
                  this.onLand(524288);
                  this.state = 0;
                  return true;
               }

               if ((tileMap.getFlags(checkX, checkY) & 2) != 0 && (tileMap.getFlags(checkX + 1, checkY) & 1) == 0) {
                  this.tileX = checkX;
                  this.tileY = checkY;
                  int dx = ((checkX << 4) + 15 << 16) - this.posX;
                  int dy = ((checkY << 4) - 1 << 16) - this.posY + this.hitHeight;
                  this.setPosX(this.posX + dx / 2);
                  this.clampToFloor(this.posY + dy / 2);
                  this.onLand(16777216);
                  this.state = 0;
                  return true;
               }
            } else if ((tileMap.getFlags(checkX, checkY) & 0x10) != 0) {
               this.tileX = checkX;
               this.tileY = checkY + 1;
               int dx = ((this.tileX << 4) + 8 << 16) - (this.posX - 1048576);
               int dy = ((this.tileY << 4) - 1 << 16) - (this.posY - 3342336);
               if (offset == 0) {
                  this.posX = this.posX - 1048576 + dx;
                  this.posY = this.posY - 3342336 + dy;
                  if ((tileMap.getFlags(checkX, checkY) & 4) != 0) {
                     this.onLand(8388608);
                  } else {
                     this.onLand(4194304);
                  }

                  this.animator.setFrame(1);
                  this.snapPending = false;
               } else {
                  this.posX = this.posX - 1048576 + dx / 2;
                  this.posY = this.posY - 3342336 + dy / 2;
                  if ((tileMap.getFlags(checkX, checkY) & 4) != 0) {
                     this.onLand(8388608);
                  } else {
                     this.onLand(4194304);
                  }
               }

               this.state = 0;
               return true;
            }
         }
      }

      return false;
   }

   /**
    * While falling onto a bar tile (flag 8) under the feet, counts up to three adjoining flag-8
    * columns, leftward first, and hangs centred on them. Example: flag 8 at columns 9, 10 and 11
    * with the sprite in column 10 gives startColumn 9 and x = 9 * 16 + 24 = 168 px.
    */
   public final boolean tryClimb() {
      int column = this.posX >> 20;
      int row = this.posY + this.hitTop + this.hitHeight >> 20;
      TileMap tileMap = this.screen.getTileMap();
      int level = ChoiceScreen.getLevelIndex();
      short[] bounds = tileMap.bounds;
      // Column limits from entries 2 and 0 of this level's 10-entry slice of bounds, shifted by 4
      // from pixels to tiles.
      int rightColumn = bounds[level * 10 + 2] >> 4;
      int leftColumn = bounds[level * 10] >> 4;
      if (this.action == 64 && (tileMap.getFlags(column, row) & 8) != 0) {
         // Needs three bar tiles in a row to hang on
         int count = 1;
         int startColumn = column;

         for (int x = column - 1; x >= leftColumn && count < 3 && (tileMap.getFlags(x, row) & 8) != 0; count++, x--) {
            startColumn = x;
         }

         for (int x = column + 1; x <= rightColumn && count < 3 && (tileMap.getFlags(x, row) & 8) != 0; count++, x++) {
         }

         // Fewer than three adjoining columns does not catch.
         if (count == 3) {
            this.setPosX((startColumn << 4) + 24 << 16);
            this.onLand(131072);
            return true;
         }

         return false;
      }

      // While hanging from bars, losing the flag-8 tile under the feet drops the sprite straight
      // down.
      if (this.action == 131072 && (tileMap.getFlags(column, row) & 8) == 0) {
         this.velocityX = 0;
         this.onLand(64);
         return true;
      }

      return false;
   }

   /**
    * Converts the key bits for one frame into attacks, guard and state flags; update consumes the
    * flags later. In demo mode input is ignored during stun and while the player entity is dying
    * or dead.
    */
   public final void onEvent(int keys) {
      if (ChoiceScreen.isDemoMode() && this.action == 8192) {
         return;
      }

      if (ChoiceScreen.isDemoMode() && (this.screen.getPlayer().getAction() == 32768 || this.screen.getPlayer().getAction() == 16384)) {
         return;
      }

      if ((keys & 0x1020) != 0) {
         // Fresh attacks start from actions 1, 2, 4, 8, 16 and 2048 or while crouching.
         boolean canAttack = (this.action & 0x81f) != 0;
         // During a grab an attack key strikes the held sprite with mode 7 and sets grabTimer to
         // 4000, so another grab is possible at once.
         if (this.action == 268435456) {
            this.mode = 7;
            this.startAttack();
            this.screen.getSpriteById(this.targetId).onCollide(this.getAttackDamage(), this);
            this.grabTimer = 4000;
         }

         if (this.action != 4096) {
            if (this.isCrouching() || canAttack) {
               // 600 ms or more since the last attack starts a new sequence; from 200 to 599 ms it
               // asks queueAttack to chain; under 200 ms the press is ignored.
               if (this.comboTimer >= 600) {
                  this.attacking = false;
                  this.queueAttack(this.isCrouching());
               } else if (this.comboTimer >= 200) {
                  this.attacking = true;
                  this.queueAttack(this.isCrouching());
               }
            }
         } else if (this.action == 4096 && this.comboTimer >= 200) {
            // Pressed during an attack, 200 ms or more in: flags the next combo step for
            // updateState when the animation ends.
            this.attacking = true;
         }

         GameCanvas.clearKeyState(4128);
         return;
      }

      if ((keys & 0x400) != 0) {
         // Guard starts only from actions 1 to 16 and at least 800 ms after the last guard or grab
         // began.
         if ((this.action & 0x1f) != 0 && this.action != 2048 && this.guardTimer >= 800) {
            this.onLand(2048);
         }

         GameCanvas.clearKeyState(1024);
         return;
      }

      if ((keys & 0x8010) != 0) {
         // Mask 0xfce0b3f lists the actions that accept a direction; left and right exclude each
         // other, and either clears down.
         if ((this.action & 0xfce0b3f) != 0) {
            this.state |= 1;
            this.state &= -3;
            this.state &= -5;
         }

         // During a grab, removes any flag toward the facing side.
         if (this.action == 268435456 && this.actionState == 1) {
            this.state &= -2;
         }
      } else if ((keys & 0x10040) != 0) {
         if ((this.action & 0xfce0b3f) != 0) {
            this.state |= 2;
            this.state &= -2;
            this.state &= -5;
         }

         if (this.action == 268435456 && this.actionState == 2) {
            this.state &= -3;
         }
      }

      // Up and down exclude each other and each needs its own action mask; keys 2 and 8 set up
      // together with left or right for a diagonal jump.
      if ((keys & 0x2004) != 0) {
         if ((this.action & 0xfc80b1f) != 0) {
            this.state |= 8;
            this.state &= -5;
         }
      } else if ((keys & 0x4100) != 0 && (this.action & 0x3ca091f) != 0) {
         this.state |= 4;
         this.state &= -9;
      }

      if ((keys & 2) != 0) {
         if ((this.action & 0xc000b3f) != 0) {
            this.state |= 8;
            this.state |= 1;
            this.state &= -3;
            this.state &= -5;
         }
      } else if ((keys & 8) != 0 && (this.action & 0xc000b3f) != 0) {
         this.state |= 8;
         this.state |= 2;
         this.state &= -2;
         this.state &= -5;
      }
   }

   /**
    * Switches to newAction: starts its animation facing actionState, zeroes velocityX for most
    * actions, resets age and fallTime, and sets the hit box height for the new action's posture.
    */
   public final void onLand(int newAction) {
      int transform = this.actionState == 1 ? Renderer.TRANS_LEFT : Renderer.TRANS_RIGHT;
      switch(newAction) {
      case 1:
         this.startAnim(0, false, true, transform);
         this.velocityX = 0;
         break;
      case 4:
         this.startAnim(1, true, false, transform);
         this.velocityX = 0;
         this.walkSpeed = 8704;
         break;
      case 8:
         this.startAnim(2, true, true, transform);
         this.velocityX = 0;
         this.walkSpeed = 8704;
         break;
      case 16:
         this.startAnim(3, true, false, transform);
         this.velocityX = 0;
         break;
      case 32:
         this.startAnim(5, true, false, transform);
         // A jump records both its origin for applyGravity and jumpStartY for isJumpingUp.
         this.jumpStartY = this.posY;
         this.fallStartY = this.posY;
         break;
      case 64:
         this.fallStartY = this.posY;
         this.startAnim(6, true, false, transform);
         break;
      case 256:
         this.startAnim(15, false, true, transform);
         this.velocityX = 0;
         break;
      case 512:
         this.startAnim(16, true, false, transform);
         this.velocityX = 0;
         break;
      case 2048:
         this.guardTimer = 0;
         this.startAnim(27, true, false, transform);
         this.velocityX = 0;
         break;
      case 16384:
         this.startAnim(28, true, false, transform);
         this.velocityX = 0;
         break;
      case 65536:
         // Headroom check over a 32 px strip 51 px above the feet, as in canStandUp; when blocked,
         // the method returns before any state changes.
         int left = this.posX - 1048576 >> 16;
         int top = this.posY - 3342336 >> 16;
         if (!this.screen.getTileMap().hitsCeiling(left, top, 32, 1)) {
            this.velocityX = 0;
            this.startAnim(4, true, false, transform);
            break;
         }

         return;
      case 131072:
         this.startAnim(7, true, true, transform);
         this.velocityX = 0;
         break;
      case 262144:
         this.startAnim(8, true, false, transform);
         this.velocityX = 0;
         break;
      case 524288:
         // The hang and wall actions set snapPending so their first update aligns to the tile
         // recorded in tileX and tileY.
         this.snapPending = true;
         this.startAnim(9, true, false, transform);
         this.velocityX = 0;
         break;
      case 1048576:
         this.startAnim(10, true, false, transform);
         this.velocityX = 0;
         break;
      case 2097152:
         this.startAnim(11, true, false, transform);
         this.velocityX = 0;
         break;
      case 4194304:
         this.snapPending = true;
         this.startAnim(12, true, false, transform);
         this.velocityX = 0;
         break;
      case 8388608:
         this.snapPending = true;
         this.startAnim(13, true, false, transform);
         this.velocityX = 0;
         break;
      case 16777216:
         this.snapPending = true;
         // Wall hold shows a still frame: 0 for the first half, 4 for the second.
         this.startAnim(14, false, false, transform);
         if (this.climbSecondHalf) {
            this.animator.setFrame(4);
         } else {
            this.animator.setFrame(0);
         }

         this.animator.playing = false;
         this.velocityX = 0;
         break;
      case 33554432:
         this.startAnim(14, false, false, transform);
         if (this.climbSecondHalf) {
            this.animator.setFrame(5);
         } else {
            this.animator.setFrame(1);
         }

         this.velocityX = 0;
         break;
      case 67108864:
         this.startAnim(17, true, false, transform);
         this.velocityX = 0;
         this.walkSpeed = 8704;
         break;
      case 134217728:
         this.startAnim(18, true, false, transform);
         this.velocityX = 0;
         this.walkSpeed = 8704;
         break;
      case 268435456:
         this.guardTimer = 0;
         this.startAnim(29, true, false, transform);
         this.velocityX = 0;
         break;
      default:
         break;
      }

      this.action = newAction;
      this.age = 0;
      this.fallTime = 0;
      // Crouched: top -32 px, 32 px tall. Hanging: hitTop moves 51 px down from its current value
      // and the box is 65 px tall. Climbing up: top raised 51 px, height 51 px. Otherwise the
      // standing box.
      if (this.isCrouching()) {
         this.hitTop = -2097152;
         this.hitHeight = 2097152;
      } else if (this.isHanging()) {
         this.hitTop += 3342336;
         this.hitHeight = 4259840;
      } else if (this.action == 1048576) {
         this.hitTop -= 3342336;
         this.hitHeight = 3342336;
      } else {
         this.hitTop = -3342336;
         this.hitHeight = 3342336;
      }

      this.offsetYPx = this.hitTop >> 16;
      this.heightPx = this.hitHeight >> 16;
   }

   public final void resetAction() {
      this.onLand(1);
   }

   /**
    * reset and loop are passed to the animator along with the left or right transform.
    */
   private final void startAnim(int index, boolean reset, boolean loop, int transform) {
      this.animator.setAnimation(this.animFrames[index], reset, loop, transform);
      if (this.animFrames[index] == -1) {
         System.out.println("Anim issue wol " + index);
      }
   }

   /**
    * Stun length by damage: under 400 gives 300 ms, 400 to 800 gives 500 ms, more gives 800 ms.
    * Example: a guard-broken hit of 300 doubled to 600 stuns for 500 ms.
    */
   private void setLimit(int damage) {
      int transform = this.actionState == 1 ? Renderer.TRANS_LEFT : Renderer.TRANS_RIGHT;
      if (damage < 400) {
         this.animLimit = 300;
      } else if (damage <= 800) {
         this.animLimit = 500;
      } else {
         this.animLimit = 800;
      }

      // Sets action 8192 directly rather than through onLand, so the hit box and age keep their
      // values.
      this.action = 8192;
      this.setCondition((byte)2);
      // Only reactions 11 to 14 restart animTimer and play their animation.
      if (this.nextAnim == 11) {
         this.animTimer = 0;
         this.startAnim(23, true, false, transform);
         this.velocityX = 0;
      } else if (this.nextAnim == 12) {
         this.animTimer = 0;
         this.startAnim(24, true, false, transform);
         this.velocityX = 0;
      } else if (this.nextAnim == 13) {
         this.animTimer = 0;
         this.startAnim(25, true, false, transform);
         this.velocityX = 0;
      } else if (this.nextAnim == 14) {
         this.animTimer = 0;
         this.startAnim(26, true, false, transform);
         this.velocityX = 0;
      }
   }

   /**
    * Crouching queues mode 5 with the crouched box; otherwise either chains through updateState or
    * queues mode 0, with the standing box.
    */
   private void queueAttack(boolean crouching) {
      if (crouching) {
         this.attackPending = true;
         this.mode = 5;
         this.hitTop = -2097152;
         this.hitHeight = 2097152;
      } else {
         if (this.attacking) {
            this.updateState();
         } else {
            this.attackPending = true;
            this.mode = 0;
         }

         this.hitTop = -3342336;
         this.hitHeight = 3342336;
      }

      this.offsetYPx = this.hitTop >> 16;
      this.heightPx = this.hitHeight >> 16;
   }

   /**
    * Starts the attack for mode: resets comboTimer and the per-frame hit and lunge guards, then
    * plays that mode's animation; modes 5, 0 and 1 also play sound 1.
    */
   private final void startAttack() {
      this.comboTimer = 0;
      this.action = 4096;
      this.lastHitFrame = -1;
      this.lastLungeFrame = -1;
      int transform = this.actionState == 1 ? Renderer.TRANS_LEFT : Renderer.TRANS_RIGHT;
      // With mode -1 the action still becomes 4096 but no animation starts and lastState keeps its
      // old value.
      if (this.mode != -1) {
         if (this.mode == 5) {
            GameCanvas.getInstance().playSound(1, 1);
            this.comboTimer = 0;
            this.startAnim(21, true, false, transform);
            this.velocityX = 0;
         } else if (this.mode == 0) {
            GameCanvas.getInstance().playSound(1, 1);
            this.comboTimer = 0;
            this.startAnim(19, true, false, transform);
         } else if (this.mode == 1) {
            GameCanvas.getInstance().playSound(1, 1);
            this.comboTimer = 0;
            this.startAnim(20, true, false, transform);
            this.velocityX = 0;
         } else if (this.mode == 3) {
            this.comboTimer = 0;
            this.startAnim(22, true, false, transform);
            this.velocityX = 0;
         } else if (this.mode == 6) {
            this.comboTimer = 0;
            this.startAnim(29, true, false, transform);
            this.velocityX = 0;
         } else if (this.mode == 7) {
            this.comboTimer = 0;
            this.startAnim(30, true, false, transform);
            this.velocityX = 0;
         }

         this.lastState = this.mode;
      }
   }

   /**
    * Applies a hit from source. While guarding, only the kinds listed below get through, each
    * under its own rules; otherwise health drops and a reaction is chosen from the source kind and
    * this sprite's posture. Heavy kinds and the other listed kinds ignore the guard.
    */
   public final void onCollide(int damage, Entity source) {
      int kind = source.getKind();
      boolean heavy = kind == 25 || kind == 28 || kind == 20 || kind == 21 || kind == 22;
      boolean unblockable = heavy | (kind == 31 || kind == 30 || kind == 29 || kind == -15 || kind == -16 || kind == -14);
      if (this.action == 2048 && !unblockable) {
         // Guarding
         if (source.getKind() != -3 && source.getKind() != -2 && source.getKind() != -4) {
            if (source.getKind() == 0) {
               // Kind 0 breaks the guard unless its attack type is 1 and the two sprites face each
               // other; the stun then uses double damage.
               if (((RaceController)source).getAttackType() != 1 || !this.isFacingDefault()) {
                  if (this.health <= damage) {
                     this.health = 0;
                     this.onLand(16384);
                  } else {
                     this.health -= damage;
                  }

                  if (this.isCrouching()) {
                     this.nextAnim = 13;
                  } else {
                     this.nextAnim = 11;
                  }

                  this.knockback = 1310720;
                  this.applyPush(source.actionState == 2 ? this.knockback : -this.knockback);
                  this.setLimit(damage << 1);
                  GameCanvas.getInstance().playSound(0, 1);
                  GameCanvas.getInstance().vibrate(100);
                  return;
               }
            } else if (source.getKind() == 1) {
               // Kind 1 breaks the guard with attack type 0 or when the sprites do not face each
               // other.
               if (((RaceController)source).getAttackType() == 0 || !this.isFacingDefault()) {
                  if (this.health <= damage) {
                     this.health = 0;
                     this.onLand(16384);
                  } else {
                     this.health -= damage;
                  }

                  if (this.isCrouching()) {
                     this.nextAnim = 13;
                  } else {
                     this.nextAnim = 11;
                  }

                  if (((RaceController)source).getAttackType() == 0) {
                     // Push shrinks with distance. Example: facing each other at 30 px apart gives
                     // 56 - 30 = 26 px.
                     this.knockback = (this.isFacingDefault() ? 3670016 : 4325376) - Math.abs(source.posX - this.posX);
                  } else {
                     this.knockback = 983040;
                  }

                  this.applyPush(source.actionState == 2 ? this.knockback : -this.knockback);
                  this.setLimit(damage);
                  GameCanvas.getInstance().playSound(0, 1);
                  GameCanvas.getInstance().vibrate(100);
                  return;
               }
            } else {
               if (source.getKind() == 2) {
                  // Kind 2 breaks the guard with attack type 2 or when the sprites do not face
                  // each other.
                  if (((RaceController)source).getAttackType() == 2 || !this.isFacingDefault()) {
                     if (this.health <= damage) {
                        this.health = 0;
                        this.onLand(16384);
                     } else {
                        this.health -= damage;
                     }

                     if (this.isCrouching()) {
                        this.nextAnim = 13;
                     } else {
                        this.nextAnim = 11;
                     }

                     this.knockback = 1310720;
                     this.applyPush(source.actionState == 2 ? this.knockback : -this.knockback);
                     this.setLimit(damage);
                     GameCanvas.getInstance().playSound(0, 1);
                     GameCanvas.getInstance().vibrate(100);
                  }

                  return;
               }

               if (source.getKind() == -20 || source.getKind() == -21) {
                  // Blocked from the front: no damage, 5 points added to hitCount. Example: 20
                  // such blocks reach maxHits 100.
                  if (source.getKind() == -20 && this.actionState == 2 || source.getKind() == -21 && this.actionState == 1) {
                     this.hitCount += 5;
                     return;
                  }

                  if (this.health <= damage) {
                     this.health = 0;
                     this.onLand(16384);
                  } else {
                     this.health -= damage;
                  }

                  this.nextAnim = 11;
                  this.knockback = 655360;
                  this.applyPush(source.getKind() == -20 ? -this.knockback : this.knockback);
                  this.setLimit(damage);
                  return;
               }

               // Kinds -22 and -23 always get through the guard.
               if (source.getKind() == -22 || source.getKind() == -23) {
                  if (this.health <= damage) {
                     this.health = 0;
                     this.onLand(16384);
                  } else {
                     this.health -= damage;
                  }

                  if (this.isCrouching()) {
                     this.nextAnim = 13;
                  } else {
                     this.nextAnim = 11;
                  }

                  this.knockback = 1310720;
                  this.applyPush(source.getKind() == -22 ? -this.knockback : this.knockback);
                  this.setLimit(damage);
               }
            }

            return;
         }

         // Kinds -2, -3 and -4 get through when the source is 16 px or more below posY; otherwise
         // the guard turns to face them.
         if (source.posY - this.posY >> 16 >= 16) {
            if (this.health <= damage) {
               this.health = 0;
               this.onLand(16384);
            } else {
               this.health -= damage;
            }

            this.nextAnim = 11;
            this.applyPush(source.actionState == 2 ? this.knockback : -this.knockback);
            this.setLimit(damage << 1);
            GameCanvas.getInstance().playSound(0, 1);
            GameCanvas.getInstance().vibrate(100);
            return;
         }

         // Turning re-enters guard so the animation uses the new transform; guardTimer restarts.
         if (source.getFacing() == 1) {
            if (this.actionState == 1) {
               this.actionState = 2;
               this.onLand(2048);
               return;
            }

            this.actionState = 2;
            return;
         }

         if (this.actionState == 2) {
            this.actionState = 1;
            this.onLand(2048);
            return;
         }

         this.actionState = 1;
         return;
      }

      GameCanvas.getInstance().playSound(0, 1);
      GameCanvas.getInstance().vibrate(100);
      if (this.health <= damage) {
         this.health = 0;
         // A lethal hit while climbing or hanging drops the sprite into a fall instead of dying at
         // once.
         if ((this.action & 0xfa0000) != 0) {
            this.onLand(64);
         } else {
            this.onLand(16384);
         }
      } else {
         this.health -= damage;
      }

      int dx = this.posX - source.getPosX();
      // Crouch actions (0xc000300) and actions 1 to 16 (0x1f) pick different reactions below.
      boolean crouching = (this.action & 0xc000300) != 0;
      boolean grounded = (this.action & 0x1f) != 0;
      if (this.action != 8192) {
         // Any exception in the kind-specific handling is caught and dropped, after which the
         // generic handling below runs.
         try {
            if (kind == 25 || kind == 28 || kind == 20 || kind == 21 || kind == 22) {
               GameCanvas.getInstance().playSound(7, 1);
               GameCanvas.getInstance().vibrate(100);
               // In the air a heavy hit only knocks a jumping or walking sprite backward at half
               // turnSpeed; other states take the damage with no reaction.
               if (!crouching && !grounded && this.action != 262144 && this.action != 65536 && this.action != 2048) {
                  if (!this.isJumping() && !this.isWalking()) {
                     return;
                  }

                  if (this.actionState == 1) {
                     this.velocityX = this.turnSpeed >> 1;
                  } else {
                     this.velocityX = -(this.turnSpeed >> 1);
                  }

                  this.onLand(64);
                  return;
               }

               // A new stun needs 1000 ms since the last one began; earlier hits take damage only.
               if (this.animTimer >= 1000) {
                  if (crouching) {
                     this.nextAnim = 13;
                  } else {
                     this.nextAnim = 11;
                  }

                  this.knockback = 1310720;
                  this.applyPush(dx >= 0 ? this.knockback : -this.knockback);
                  this.setLimit(damage);
                  return;
               }

               return;
            }

            if (kind == 26 || kind == 23) {
               GameCanvas.getInstance().playSound(7, 1);
               GameCanvas.getInstance().vibrate(100);
               // Kinds 26 and 23 knock the sprite off a wall to the right, kinds 27 and 24 to the
               // left; both continue into the generic handling.
               if ((this.action & 0x3000000) != 0) {
                  this.velocityX = this.turnSpeed >> 1;
                  this.setPosX(this.posX + (this.hitWidth >> 1));
                  this.actionState = 2;
                  this.onLand(64);
               }
            } else if (kind == 27 || kind == 24) {
               GameCanvas.getInstance().playSound(7, 1);
               GameCanvas.getInstance().vibrate(100);
               if ((this.action & 0x3000000) != 0) {
                  this.velocityX = -(this.turnSpeed >> 1);
                  this.setPosX(this.posX - (this.hitWidth >> 1));
                  this.actionState = 1;
                  this.onLand(64);
               }
            } else {
               if (source.getKind() == 0) {
                  if (this.action != 16384) {
                     // A jump or fall hit by these kinds simply restarts the fall.
                     if ((this.action & 0x60) != 0) {
                        this.onLand(64);
                        return;
                     }

                     if (this.isCrouching()) {
                        this.nextAnim = 13;
                     } else {
                        this.nextAnim = 11;
                     }

                     this.knockback = 0;
                     this.applyPush(source.actionState == 2 ? this.knockback : -this.knockback);
                     this.setLimit(damage);
                  }

                  return;
               }

               if (source.getKind() == 1) {
                  if (this.action != 16384) {
                     if ((this.action & 0x60) != 0) {
                        this.onLand(64);
                        return;
                     }

                     byte attackType = ((RaceController)source).getAttackType();
                     if (this.isCrouching()) {
                        this.nextAnim = 13;
                     } else {
                        this.nextAnim = 11;
                     }

                     if (attackType == 0) {
                        this.knockback = (this.isFacingDefault() ? 3670016 : 4325376) - Math.abs(source.posX - this.posX);
                     } else if (attackType == 1) {
                        this.knockback = 983040;
                     } else if (attackType == 2) {
                        // A negative push moves the sprite toward the side the source faces.
                        this.knockback = -983040;
                     } else if (attackType == 3 || attackType == 4) {
                        this.knockback = 327680;
                     }

                     this.applyPush(source.actionState == 2 ? this.knockback : -this.knockback);
                     this.setLimit(damage);
                  }

                  return;
               }

               if (source.getKind() == 2) {
                  if (this.action != 16384) {
                     if ((this.action & 0x60) != 0) {
                        this.onLand(64);
                        return;
                     }

                     if (this.isCrouching()) {
                        this.nextAnim = 13;
                     } else {
                        this.nextAnim = 11;
                     }

                     this.knockback = 0;
                     this.applyPush(source.actionState == 2 ? this.knockback : -this.knockback);
                     this.setLimit(damage);
                  }

                  return;
               }
            }
         } catch (Exception ignored) {
         }

         // Crouched: a front hit gives reaction 13 and, for kinds -2, -3 and -4, a push; a hit
         // from behind gives 14.
         if (crouching && this.animTimer >= 1000) {
            if (this.actionState != source.actionState) {
               this.nextAnim = 13;
               if (source.getKind() == -3 || source.getKind() == -2 || source.getKind() == -4) {
                  this.applyPush(dx > 0 ? this.knockback : -this.knockback);
               }
            } else {
               this.nextAnim = 14;
            }

            this.setLimit(damage);
            return;
         }

         if (grounded && this.animTimer >= 1000) {
            // Attack mode 3 shrugs off the stun but still takes the damage.
            if (this.getAttackMove() != 3) {
               if (this.actionState != source.actionState) {
                  if (source.getKind() != -20 && source.getKind() != -22) {
                     this.nextAnim = 11;
                  } else {
                     this.nextAnim = 12;
                  }

                  if (source.getKind() == -3 || source.getKind() == -2 || source.getKind() == -4) {
                     this.applyPush(dx > 0 ? this.knockback : -this.knockback);
                  }
               } else if (source.getKind() != -20 && source.getKind() != -22) {
                  this.nextAnim = 12;
               } else {
                  this.nextAnim = 11;
               }

               this.setLimit(damage);
            }

            return;
         }

         // While hanging, queues the direction opposite to facing, which the hang branches of
         // update treat as letting go.
         if ((this.action & 0xc80000) != 0) {
            if (this.actionState == 1) {
               this.state |= 2;
               this.state &= -2;
               return;
            }

            this.state |= 1;
            this.state &= -3;
            return;
         }

         this.knockback = 0;
      }
   }

   /**
    * Probes a zero-width column at the target centre, 1 px down; when it is free the push moves an
    * extra half box width (16 px). Example: dx of 20 px becomes 36 px.
    */
   private void applyPush(int dx) {
      int targetX = this.posX + dx;
      TileMap tileMap = this.screen.getTileMap();
      int halfWidth = this.hitWidth / 2;
      if (!tileMap.collides(targetX + this.hitLeft + halfWidth >> 16, (this.posY + this.hitTop >> 16) + 1, this.hitWidth - (halfWidth << 1) >> 16, this.hitHeight >> 16)) {
         if (dx >= 0) {
            this.moveHorizontally(dx + halfWidth);
         } else {
            this.moveHorizontally(dx - halfWidth);
         }
      } else {
         this.moveHorizontally(dx);
      }
   }

   /**
    * True when this sprite faces the player entity and the player's facing value differs from its
    * own.
    */
   private boolean isFacingDefault() {
      Entity player = this.screen.getPlayer();
      int dx = player.getPosX() - this.getPosX();
      if (this.actionState != player.getFacing() && (this.actionState == 2 && dx >= 0 || this.actionState == 1 && dx < 0)) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Base damage by mode plus 30 per getBestTimeLevels. Example: mode 3 at level 2 gives 300 + 60
    * = 360.
    */
   private int getAttackDamage() {
      int level = GameCanvas.getBestTimeLevels();
      int value;
      switch(this.mode) {
      case 0:
         value = 200 + level * 30;
         break;
      case 1:
         value = 100 + level * 30;
         break;
      case 3:
         value = 300 + level * 30;
         break;
      case 5:
         value = 200 + level * 30;
         break;
      case 7:
         value = 800 + level * 30;
         break;
      default:
         value = 100 + level * 30;
         break;
      }

      return value;
   }

   public final byte getAttackMove() {
      // Only meaningful during action 4096; any other action reports -1.
      if (this.action == 4096) {
         return this.mode;
      }

      return -1;
   }

   /**
    * Checks a 1 px tall, 32 px wide strip at the top of the standing box, 51 px above the feet.
    */
   private boolean canStandUp() {
      int left = this.posX - 1048576 >> 16;
      int top = this.posY - 3342336 >> 16;
      return !this.screen.getTileMap().hitsCeiling(left, top, 32, 1);
   }

   public final void setKnockback(int knockback) {
      this.knockback = knockback;
   }

   public final boolean isPastBound(int x) {
      // True only when bounds are set and x lies past the bound on the facing side.
      if (this.boundsEnabled && (this.actionState == 1 && x < this.leftBound || this.actionState == 2 && x > this.rightBound)) {
         return true;
      }

      return false;
   }

   public final void setBounds(int leftBound, int rightBound) {
      this.leftBound = leftBound;
      this.rightBound = rightBound;
      this.boundsEnabled = true;
   }

   public final void clearBounds() {
      this.boundsEnabled = false;
   }

   private boolean isRunning() {
      return (this.action & 0x14) != 0;
   }

   public final boolean isCrouching() {
      // Crouch actions, a stun with a crouched reaction (13 or 14), or isStunned together with
      // attack move 5 count as crouching.
      if ((this.action & 0xc000300) == 0 && (this.action != 8192 || this.nextAnim != 13 && this.nextAnim != 14) && (!this.isStunned() || this.getAttackMove() != 5)) {
         return false;
      }

      return true;
   }

   public final boolean isAirborne() {
      return (this.action & 0x60) != 0;
   }

   public final boolean isJumpingUp() {
      // A fall counts as rising while posY is still above jumpStartY.
      if (this.action != 32 && (this.action != 64 || this.posY >= this.jumpStartY)) {
         return false;
      }

      return true;
   }

   public final boolean isOnWall() {
      return (this.action & 0x3000000) != 0;
   }

   public final boolean isHanging() {
      return (this.action & 0xc80000) != 0;
   }

   public final boolean isHangingUnderPlatform() {
      return (this.action & 0xc00000) != 0;
   }

   public final boolean isGrabbing() {
      return this.action == 268435456;
   }

   public final boolean isDeathFinished() {
      return this.action == 32768 && !this.alive;
   }

   private void setCondition(byte condition) {
      // Restarts modeTimer, which only times condition 2.
      this.condition = condition;
      this.modeTimer = 0;
   }

   public final boolean isMaxed() {
      return this.hitCount >= this.maxHits;
   }

   /**
    * Caps the reported count at maxHits.
    */
   public final int getHitsOrMax() {
      if (this.isMaxed()) {
         return this.maxHits;
      }

      return this.hitCount;
   }

   public final int getMaxHits() {
      return this.maxHits;
   }
}
