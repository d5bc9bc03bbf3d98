/*
 * Keeps every object read from a level stream (players, keepers, the ball, static props and
 * pointers), animates and draws them against a camera, and runs the ball's fixed-point physics.
 * load creates each record, making Unit objects for types 0 and 1 and slotting them into the Match
 * team rosters. Each tick, move advances positions; for the ball it also detects goals and
 * out-of-play restarts, then predictPath refills the five-step trail. updatePhysics applies
 * barriers, gravity and drag, and re-runs predictLanding whenever landingStale is set. The ball's
 * flight mode, heading, drags and flags are static fields, set by launch, bounce, startMoveTo and
 * keepAtFeet, and read by the physics methods on matchBall.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class Entity {
   /**
    * Number of records read by load; entities and entitySlots are both sized to it.
    */
   public static int entityCount;
   public static Entity[] entities;
   public static int slotCount;
   public static Entity[] entitySlots;
   public static Entity matchBall;
   public static Entity playerCursor;
   public static Entity passCursor;
   public static Entity groundMarker;
   // The corner flag that GameCanvas.updateCamera moves to the corner nearest the view.
   public static Entity cornerFlag;
   // The footballer shown on the team and kit screens.
   public static Entity preview;
   /**
    * Position of this entity's record in the stream and in entities.
    */
   public int index;
   /**
    * Bounding box corners relative to posX/posY: load reads absolute corners and subtracts the
    * position, and updateVisibility adds them back onto screenX/screenY.
    */
   public int minX;
   public int minY;
   public int maxX;
   public int maxY;
   /**
    * 0 means the entity moves and is re-projected every frame; any other value keeps the screen
    * position copied at load. load gives 0 to players, keepers and the ball and 1 to static
    * records, while pointers and unknown types keep 3.
    */
   public int state = 3;
   /**
    * Record type from the stream: 0 outfield player, 1 keeper, 2 ball, 3 static, 4 pointer or
    * marker.
    */
   public int kind;
   public SpriteData animation;
   protected int animationId;
   protected boolean looping = true;
   /**
    * Set when the sequence passes its last frame, looping or not; only setAnimation clears it.
    */
   protected boolean animationEnded;
   protected int frameIndex;
   public int frame;
   /**
    * Ticks spent on the current frame, compared with SpriteData.getFrameDuration.
    */
   protected int frameTick;
   protected boolean flipX;
   protected boolean flipY;
   protected int screenX;
   protected int screenY;
   public boolean onScreen;
   public boolean highlighted;
   /**
    * Ground-level screen projection of the ball, written by updateVisibility and used to place
    * groundMarker under it.
    */
   public static int groundX;
   public static int groundY;
   /**
    * World position in fixed point with 256 sub-units per whole unit, as the shifts by 8 and the
    * comparison with 528 in handleBarriers show; posZ is height and move never leaves it below 0.
    */
   public int posX;
   public int posY;
   public int posZ;
   /**
    * Position before the latest move, used to undo a step near the ball and to see whether a
    * player has just crossed the bounds.
    */
   public int prevX;
   public int prevY;
   public int prevZ;
   private static int outOfPlayTicks;
   public int velX;
   public int velY;
   public int velZ;
   /**
    * Amounts subtracted from velX/velY on each physics tick, computed by computeDrag along
    * dirX/dirY.
    */
   protected int frictionX;
   protected int frictionY;
   /**
    * Subtracted from velZ on each airborne tick; each launch mode and bounce sets its own value.
    */
   protected int gravity;
   /**
    * For the ball, first the launch target, then the landing point from predictLanding; while at
    * rest it follows the ball.
    */
   public int targetX;
   public int targetY;
   /**
    * Ticks counted in ballState 0 after rebounding starts; updatePhysics rechecks the landing at
    * 5.
    */
   public static int tickCounter = 0;
   public static boolean paused = false;
   public static boolean heldOverhead = false;
   /**
    * Shared ball mode: 0 to 5 come from launch or bounce, 6 is at rest, 7 is carried or on a timed
    * move.
    */
   protected static int ballState = 6;
   /**
    * When set, the next updatePhysics runs predictLanding to refresh targetX/targetY.
    */
   protected static boolean landingStale = false;
   /**
    * Ball heading scaled so that a full axis is 256; friction is applied along it.
    */
   protected static int dirX = 0;
   protected static int dirY = 0;
   /**
    * Friction sizes on the ground and in the air, set by launch and bounce and picked by
    * computeDrag.
    */
   protected static int groundDrag = 0;
   protected static int airDrag = 0;
   /**
    * Landing point estimated by launch mode 1.
    */
   protected static int landingX = 0;
   protected static int landingY = 0;
   /**
    * Cleared by launch and set again once the ball passes its target, lands hard or bounces; it
    * gates the minStep floors and the slow-ball drag.
    */
   protected static boolean rebounding = true;
   /**
    * The ball's predicted positions for the next five ticks, filled by predictPath after each ball
    * move.
    */
   public static int[] trailX = new int[5];
   public static int[] trailY = new int[5];
   public static int[] trailZ = new int[5];
   /**
    * GameCanvas.frameTime value at which the current startMoveTo motion ends.
    */
   private static long moveUntil;

   /**
    * Creates both team objects before reading, so that records can be slotted into their players
    * arrays. Each record is 18 bytes: 2 skipped, type, animation id, flip flags, 1 skipped, then
    * six signed shorts for position and the absolute bounds corners.
    */
   public static final void load(DataInputStream in) throws IOException {
      Match.teams = new Match[2];
      Match.homeTeam = new Match();
      Match.awayTeam = new Match();
      Match.teams[0] = Match.homeTeam;
      Match.teams[1] = Match.awayTeam;
      entityCount = in.readUnsignedShort();
      entities = new Entity[entityCount];
      entitySlots = new Entity[entityCount];
      int outfieldCount = 0;
      int keeperCount = 0;
      int cursorCount = 0;
      int staticCount = 0;

      for(int idx = 0; idx < entityCount; ++idx) {
         in.skipBytes(2);
         int type;
         Entity entity;
         // Types 0 and 1 must be Unit instances, because the switch below casts them.
         if ((type = in.readUnsignedByte()) != 1 && type != 0) {
            entity = new Entity();
         } else {
            entity = new Unit();
         }

         entities[idx] = entity;
         switch(type) {
         case 0:
            // Home players fill players[1..10] and away players fill players[1..10] through
            // outfieldCount - 9 (10 gives 1). Type-0 records past 20 get no slot, and slot 0 is
            // left for the type-1 keeper.
            if (outfieldCount < 10) {
               entity.state = 0;
               Match.homeTeam.players[outfieldCount + 1] = (Unit)entity;
            } else if (outfieldCount < 20) {
               entity.state = 0;
               Match.awayTeam.players[outfieldCount - 9] = (Unit)entity;
            }

            ++outfieldCount;
            break;
         case 1:
            entity.state = 0;
            // The first type-1 record goes to teams[0] and the second to teams[1].
            Match.teams[keeperCount].players[0] = (Unit)entity;
            ++keeperCount;
            break;
         case 2:
            entity.state = 0;
            matchBall = entity;
            break;
         case 3:
            entity.state = 1;
            // The third static record, after the two goals, is the corner flag.
            if (++staticCount == 3) {
               cornerFlag = entity;
            }
            break;
         case 4:
            // The first three type-4 records become the player pointer, the pass pointer and the
            // ball's ground marker, in that order; later ones get no role.
            if (cursorCount == 0) {
               playerCursor = entity;
            } else if (cursorCount == 1) {
               passCursor = entity;
            } else if (cursorCount == 2) {
               groundMarker = entity;
            }

            entity.looping = true;
            ++cursorCount;
         }

         entity.index = idx;
         entity.kind = type;
         entity.animationId = in.readUnsignedByte();
         int flags = in.readUnsignedByte();
         // Flag bit 0 flips horizontally and bit 1 flips vertically.
         entity.flipX = (flags & 1) != 0;
         entity.flipY = (flags & 2) != 0;
         in.skipBytes(1);
         entity.posX = in.readShort();
         entity.posY = in.readShort();
         entity.minX = in.readShort() - entity.posX;
         entity.minY = in.readShort() - entity.posY;
         entity.maxX = in.readShort() - entity.posX;
         entity.maxY = in.readShort() - entity.posY;
         // Entities that never move get their screen position once here, because updateVisibility
         // only projects state-0 entities.
         if (entity.state != 0) {
            entity.screenX = entity.posX;
            entity.screenY = entity.posY;
         }
      }

      // Teams are loaded only after every record is read, when their players arrays are complete.
      Match.homeTeam.loadTeam(0);
      Match.awayTeam.loadTeam(1);
   }

   /**
    * Restarts at frame 0 when forced, when the id changes, or when the current id is 42 or 43 even
    * if unchanged. Otherwise a call made every frame with the same id leaves the sequence running.
    * animation must already be set.
    */
   protected final void setAnimation(int id, boolean force) {
      if (force || this.animationId != id || this.animationId == 42 || this.animationId == 43) {
         this.animationId = id;
         this.frameIndex = 0;
         this.frame = this.animation.getFrameNumber(this.animationId, 0);
         this.frameTick = 0;
         this.animationEnded = false;
      }

   }

   /**
    * Example: a non-looping 3-frame sequence reaches index 3 after its last frame's duration, sets
    * animationEnded and steps back to index 2, so it holds on the last frame.
    */
   public final void stepAnimation() {
      // Outfield players (kind 0) showing 42 or 43 stay frozen until Match.phase 9.
      if (this.kind != 0 || Match.phase >= 9 || this.animationId != 42 && this.animationId != 43) {
         ++this.frameTick;
         if (this.frameTick >= this.animation.getFrameDuration(this.animationId, this.frameIndex)) {
            ++this.frameIndex;
            if (this.frameIndex >= this.animation.getFrameCount(this.animationId)) {
               this.animationEnded = true;
               if (this.looping) {
                  this.frameIndex = 0;
               } else {
                  --this.frameIndex;
               }
            }

            this.frame = this.animation.getFrameNumber(this.animationId, this.frameIndex);
            this.frameTick = 0;
         }

      }
   }

   /**
    * Example: screenX 300 with maxX 10 and camX 320 gives 310 < 320, so onScreen is false.
    */
   public final void updateVisibility(int camX, int camY) {
      if (this.state == 0) {
         // Projected with height, so a raised ball is drawn higher than its ground point.
         GameCanvas.projectPoint(this.posX, this.posY, this.posZ);
         this.screenX = GameCanvas.projectedX;
         this.screenY = GameCanvas.projectedY;
         if (this.kind == 2) {
            // The ball is also projected at ground level, giving the ground position used by
            // draw.
            GameCanvas.projectPoint(this.posX, this.posY, 0);
            groundX = GameCanvas.projectedX;
            groundY = GameCanvas.projectedY;
         }
      }

      // Visible window: x from camX to camX + 240, and y from camY to camY + 320, tested
      // against the bounds.
      this.onScreen = this.screenX + this.maxX >= camX && this.screenX + this.minX <= camX + 240 && this.screenY + this.maxY >= camY && this.screenY + this.minY <= camY + 320;
   }

   public final void draw(Graphics g, int camX, int camY) {
      if (this.kind == 2) {
         // While paused, held overhead or in a keeper's hands, the ball is hidden unless
         // heldOverhead is set, in which case it is pinned just above Match.thrower.
         if (paused || heldOverhead || Unit.ballInHands()) {
            if (!heldOverhead) {
               return;
            }

            // 3 pixels right when the thrower's posY is positive, 3 left otherwise, and 17 above
            // him.
            this.screenX = Match.thrower.screenX + (Match.thrower.posY > 0 ? 3 : -3);
            this.screenY = Match.thrower.screenY - 17;
         }

         // groundMarker is drawn at the ground position, before the ball, and only while the
         // ball is off the ground.
         groundMarker.setAnimation(matchBall.posZ < 3840 ? 8 : 9, false);
         groundMarker.screenX = groundX;
         groundMarker.screenY = groundY;
         if (matchBall.posZ > 0) {
            groundMarker.draw(g, camX, camY);
         }
      }

      int drawX = this.screenX - camX;
      int drawY = this.screenY - camY;
      // Players draw with their team's side as palette; everything else uses palette 0.
      int palette = 0;
      if (this.kind == 0) {
         palette = ((Unit)this).team.side;
      }

      this.animation.draw(g, drawX, drawY, this.flipX, this.flipY, this.frame, palette);
      // The goal replay draws it again; every entity's sprite data is SpriteData.sprites[kind].
      GameCanvas.recordSprite(this.kind, drawX, drawY, this.flipX, this.flipY, this.frame, palette);
   }

   // Draws this entity as a pointer to the given player, clamped to the screen edge when the player is off screen.
   public final void draw(Graphics g, int camX, int camY, Unit target) {
      // Only targets on a team whose controller is 0 get a pointer; for any other target nothing
      // is drawn.
      if (target != null && target.team.controller == 0) {
         int offsetX;
         int offsetY;
         if (target.onScreen) {
            // On screen, the pointer sits 22 above the target, or 10 below and flipped when above
            // would leave the top of the view.
            this.screenX = target.screenX;
            this.screenY = target.screenY - 22;
            this.flipX = false;
            this.flipY = false;
            if (this.screenY < camY) {
               this.screenY = target.screenY + 10;
               this.flipY = true;
            }

            // Human targets show fixed sprites, forced every frame. For others, a looping sequence
            // runs while Match.cursorPhase is 1; passing false keeps it from restarting each
            // frame, and stepAnimation advances it here.
            if (target.human) {
               if (this.flipY) {
                  this.setAnimation(0, true);
               } else {
                  this.setAnimation(2, true);
               }
            } else {
               switch(Match.cursorPhase) {
               case 1:
                  this.looping = true;
                  if (this.flipY) {
                     this.setAnimation(12, false);
                  } else {
                     this.setAnimation(14, false);
                  }

                  this.stepAnimation();
                  break;
               default:
                  if (this.flipY) {
                     this.setAnimation(4, true);
                  } else {
                     this.setAnimation(6, true);
                  }
               }
            }
         } else {
            // Example: a target 300 right of and 50 below the view centre gives offsetX 300 and
            // offsetY 50. Since 50 < 300, the side-edge branch runs: screenX becomes camX + 234,
            // screenY is clamped, and a human target gets animation 1.
            offsetX = target.screenX - camX - 120;
            // The pointer goes to the edge nearest the target's offset from (120, 160) past the
            // camera: top or bottom when the vertical offset is at least as large, otherwise left
            // or right.
            if (Math.abs(offsetY = target.screenY - camY - 160) >= Math.abs(offsetX)) {
               this.screenX = GameCanvas.clamp(target.screenX, camX + 4, camX + 240 - 4);
               this.flipX = false;
               if (offsetY < 0) {
                  this.screenY = camY + 6;
                  this.flipY = true;
               } else {
                  this.screenY = camY + 320 - 6;
                  this.flipY = false;
               }

               if (target.human) {
                  if (this.flipY) {
                     this.setAnimation(0, true);
                  } else {
                     this.setAnimation(2, true);
                  }
               } else {
                  switch(Match.cursorPhase) {
                  case 1:
                     this.looping = true;
                     if (this.flipY) {
                        this.setAnimation(12, false);
                     } else {
                        this.setAnimation(14, false);
                     }

                     this.stepAnimation();
                     break;
                  default:
                     if (this.flipY) {
                        this.setAnimation(4, true);
                     } else {
                        this.setAnimation(6, true);
                     }
                  }
               }
            } else {
               this.screenY = GameCanvas.clamp(target.screenY, camY + 6, camY + 320 - 6);
               this.flipY = false;
               if (offsetX < 0) {
                  this.screenX = camX + 6;
                  this.flipX = true;
               } else {
                  this.screenX = camX + 240 - 6;
                  this.flipX = false;
               }

               if (target.human) {
                  if (this.flipX) {
                     this.setAnimation(3, true);
                  } else {
                     this.setAnimation(1, true);
                  }
               } else {
                  switch(Match.cursorPhase) {
                  case 1:
                     this.looping = true;
                     if (this.flipX) {
                        this.setAnimation(15, false);
                     } else {
                        this.setAnimation(13, false);
                     }

                     this.stepAnimation();
                     break;
                  default:
                     if (this.flipX) {
                        this.setAnimation(7, true);
                     } else {
                        this.setAnimation(5, true);
                     }
                  }
               }
            }
         }

         // The flips only choose the pointing direction, and the chosen animation already points
         // that way, so the sprite is drawn unflipped and forced visible.
         this.flipX = false;
         this.flipY = false;
         this.onScreen = true;
         this.draw(g, camX, camY);
      }

   }

   public final void move() {
      this.prevX = this.posX;
      this.prevY = this.posY;
      this.prevZ = this.posZ;
      // Position advances by the velocity that updatePhysics has already adjusted with gravity and
      // drag.
      this.posX += this.velX;
      this.posY += this.velY;
      this.posZ += this.velZ;
      if (this.posZ < 0) {
         this.posZ = 0;
      }

      // The human player that ends his step within 30720 of the ball loses the whole step, including
      // z.
      if (Match.keepDistance && this.kind == 0 && ((Unit)this).human && GameCanvas.approxHypot(matchBall.posX - this.posX, matchBall.posY - this.posY) < 30720) {
         this.posX = this.prevX;
         this.posY = this.prevY;
         this.posZ = this.prevZ;
      }

      if (this.kind == 2) {
         // Out of bounds means |x| beyond 135168 (528 units) or |y| beyond 86016 (336 units), and
         // it is checked only while Match.state is 0.
         if (Match.state == 0 && (this.posX > 135168 || this.posX < -135168 || this.posY > 86016 || this.posY < -86016)) {
            // When nothing holds the ball, the team of the last player to touch it decides which end counts as its
            // own.
            Unit owner = Unit.ballHolder != null ? Unit.ballHolder : Unit.lastTouch;
            // outOfPlayTicks is signed. Positive counts out-of-bounds ticks while the ball is in
            // the goal, negative counts them anywhere else. A change of sign first resets it to 0,
            // so either outcome needs two ticks in a row on the same side.
            if (isInGoal()) {
               if (outOfPlayTicks < 0) {
                  outOfPlayTicks = 0;
               } else {
                  ++outOfPlayTicks;
               }
            } else if (outOfPlayTicks > 0) {
               outOfPlayTicks = 0;
            } else {
               --outOfPlayTicks;
            }

            if (outOfPlayTicks >= 2) {
               // The side of x decides which team scores. With GameCanvas.matchPeriod 99 only goalScored is set.
               if (this.posX > 0) {
                  if (GameCanvas.matchPeriod == 99) {
                     Match.goalScored = true;
                  } else {
                     // A goal at the positive end credits teams[kickoffSide] and restarts with
                     // mode 1 for the other side. The scorer gets startTimer(20) and the other
                     // team startRecovery(30); the negative end mirrors this.
                     Match.startPlay(1, 1 - Match.kickoffSide, 0, 0);
                     ++Match.teams[Match.kickoffSide].goals;
                     Match.teams[Match.kickoffSide].startTimer(20);
                     Match.teams[1 - Match.kickoffSide].startRecovery(30);
                  }
               } else {
                  Match.startPlay(1, Match.kickoffSide, 0, 0);
                  ++Match.teams[1 - Match.kickoffSide].goals;
                  Match.teams[1 - Match.kickoffSide].startTimer(20);
                  Match.teams[Match.kickoffSide].startRecovery(30);
               }
            } else if (GameCanvas.matchPeriod != 99 && outOfPlayTicks <= -2) {
               if (owner.team.leftToRight ? this.posX < -135168 : this.posX > 135168) {
                  Match.startPlay(5, 1 - owner.team.side, owner.team.leftToRight ? -134400 : 134400, this.posY <= 0 ? -85248 : 85248);
                  GameCanvas.projectPoint(this.posX, this.posY, 0);
                  GameCanvas.setPanMode(false, GameCanvas.projectedX, GameCanvas.projectedY, 1, -1);
               } else if (owner.team.leftToRight ? this.posX > 135168 : this.posX < -135168) {
                  Match.startPlay(4, 1 - owner.team.side, owner.team.leftToRight ? 112128 : -112128, matchBall.posY > 0 ? 10240 : -10240);
                  GameCanvas.projectPoint(this.posX, this.posY, 0);
                  GameCanvas.setPanMode(false, GameCanvas.projectedX, GameCanvas.projectedY, 1, -1);
               } else if (this.posY > 86016 || this.posY < -85504) {
                  Match.startPlay(3, 1 - owner.team.side, this.posX, this.posY <= 0 ? -87040 : 87040);
                  GameCanvas.projectPoint(this.posX, this.posY, 0);
                  GameCanvas.setPanMode(false, GameCanvas.projectedX, GameCanvas.projectedY, 1, -1);
               }
            }
         } else {
            // Back in bounds clears the count, so two fresh ticks are needed again.
            outOfPlayTicks = 0;
         }

         // In mode 0 the ball starts rebounding once GameCanvas.pointsOnOppositeSides holds for
         // the target and this tick's start and end; landingStale then asks for a fresh landing
         // prediction.
         if (ballState == 0 && !rebounding && GameCanvas.pointsOnOppositeSides(this.targetX, this.targetY, this.posX, this.posY, this.prevX, this.prevY)) {
            rebounding = true;
            landingStale = true;
         }

         predictPath();
      } else {
         Unit mover = (Unit)this;
         // Clamps only on the tick a player first leaves the bounds. A player that is already outside,
         // or entering the pitch, is left where it is.
         if ((Match.state == 0 || Match.phase == 1) && !mover.enteringPitch && (this.posX > 135168 || this.posX < -135168 || this.posY > 86016 || this.posY < -86016) && this.prevX <= 135168 && this.prevX >= -135168 && this.prevY <= 86016 && this.prevY >= -86016) {
            this.posX = GameCanvas.clamp(this.posX, -135168, 135168);
            this.posY = GameCanvas.clamp(this.posY, -86016, 86016);
            mover.clampToBounds();
         }

      }
   }

   /**
    * Returns false while the ball rests or is carried. Tests the straight line from the ball to
    * trail point step, so a later step covers a longer stretch, with a tolerance of 1536 (6
    * units).
    */
   public static final boolean nearPathTo(int x, int y, int step) {
      return ballState != 7 && ballState != 6 ? GameCanvas.isNearLine(x, y, matchBall.posX, matchBall.posY, trailX[step], trailY[step], 1536) : false;
   }

   /**
    * Unlike nearPathTo, this tests only the piece from the previous trail point to trail point
    * step, with step 0 starting at the ball.
    */
   public static final boolean nearPathSegment(int x, int y, int step) {
      if (ballState != 7 && ballState != 6) {
         if (step == 0) {
            return GameCanvas.isNearLine(x, y, matchBall.posX, matchBall.posY, trailX[0], trailY[0], 1536);
         } else {
            return GameCanvas.isNearLine(x, y, trailX[step - 1], trailY[step - 1], trailX[step], trailY[step], 1536);
         }
      } else {
         return false;
      }
   }

   /**
    * Example: sx 1100 and sy 110 lie inside the box and sy exceeds 103, but 16 * 19 = 304 is below
    * 7 * 55 = 385, so the result is false.
    */
   public static final boolean inGoalScreenArea() {
      GameCanvas.projectPoint(matchBall.posX, matchBall.posY, matchBall.posZ);
      int sx = GameCanvas.projectedX;
      int sy = GameCanvas.projectedY;
      if (sx >= 1085 && sx <= 1139 && sy >= 79 && sy <= 122) {
         if (sy > 103) {
            if ((sx - 1084) * 19 < (sy - 103) * 55) {
               return false;
            }
         } else if (sy < 99 && (sx - 1085) * 20 > (sy - 79) * 54) {
            return false;
         }

         return true;
      } else {
         return false;
      }
   }

   public static final boolean isInGoal() {
      // True when |x| is between 528 and 553 units and both |y| and z are below 36 units.
      if (Math.abs(matchBall.posX) > 135168 && Math.abs(matchBall.posX) < 141568 && matchBall.posY > -9216 && matchBall.posY < 9216 && matchBall.posZ < 9216) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * On the positive side the result is true unless the ball is past x 135168 at height 9216 or
    * less. In that case it is true only inside the goal and its screen area, or outside the goal
    * at y 9216 or more. On the negative side it is true only past -141568, at y above 9216, or
    * above height 9216.
    */
   public static final boolean drawnOverGoal() {
      if (matchBall.posX > 0) {
         if (matchBall.posX > 135168 && matchBall.posZ <= 9216) {
            if (isInGoal()) {
               if (inGoalScreenArea()) {
                  return true;
               }
            } else if (matchBall.posY >= 9216) {
               return true;
            }

            return false;
         } else {
            return true;
         }
      } else if (matchBall.posX < -141568 || matchBall.posY > 9216 || matchBall.posZ > 9216) {
         return true;
      } else {
         return false;
      }
   }

   // Simulates the next five steps and stores them in the trail arrays, then restores the state.
   public static final void predictPath() {
      // applyGravity changes velocity and friction and may set landingStale and rebounding. All
      // of these are saved and restored so the prediction leaves no trace. No barrier collision is
      // run, so the trail can pass through planes.
      int savedX = matchBall.posX;
      int savedY = matchBall.posY;
      int savedZ = matchBall.posZ;
      int savedVelX = matchBall.velX;
      int savedVelY = matchBall.velY;
      int savedVelZ = matchBall.velZ;
      int savedFrictionX = matchBall.frictionX;
      int savedFrictionY = matchBall.frictionY;
      int savedGravity = matchBall.gravity;
      boolean savedReset = landingStale;
      boolean savedRebounding = rebounding;

      // Each step runs applyGravity and then the move step with its ground clamp, the same order
      // as updatePhysics followed by move. So trail[0] matches the next tick when no barrier is
      // hit and nothing else changes the velocity.
      for(int step = 0; step < 5; ++step) {
         matchBall.applyGravity();
         matchBall.posX += matchBall.velX;
         matchBall.posY += matchBall.velY;
         matchBall.posZ += matchBall.velZ;
         if (matchBall.posZ < 0) {
            matchBall.posZ = 0;
         }

         trailX[step] = matchBall.posX;
         trailY[step] = matchBall.posY;
         trailZ[step] = matchBall.posZ;
      }

      matchBall.posX = savedX;
      matchBall.posY = savedY;
      matchBall.posZ = savedZ;
      matchBall.velX = savedVelX;
      matchBall.velY = savedVelY;
      matchBall.velZ = savedVelZ;
      matchBall.frictionX = savedFrictionX;
      matchBall.frictionY = savedFrictionY;
      matchBall.gravity = savedGravity;
      landingStale = savedReset;
      rebounding = savedRebounding;
   }

   /**
    * Puts the ball at rest on the ground; in ballState 6, updatePhysics only keeps the target on
    * it.
    */
   public static final void placeAt(int x, int y) {
      matchBall.posX = x;
      matchBall.posY = y;
      matchBall.posZ = 0;
      matchBall.velX = 0;
      matchBall.velY = 0;
      matchBall.velZ = 0;
      ballState = 6;
   }

   protected static final void keepAtFeet(Unit dribbler) {
      int remaining;
      // While an earlier timed move is still running, the ball re-aims over only the remaining
      // ticks, at a point ahead of the dribbler along his heading plus his velocity.
      if (GameCanvas.frameTime < moveUntil) {
         remaining = (int)(moveUntil - GameCanvas.frameTime);
         Unit.setHeading(1536, dribbler.direction);
         startMoveTo(dribbler.posX + Unit.unitX + dribbler.velX, dribbler.posY + Unit.unitY + dribbler.velY, remaining);
      } else {
         // With friction 0, state 7 keeps the ball moving at the dribbler's speed.
         matchBall.velX = dribbler.velX;
         matchBall.velY = dribbler.velY;
         matchBall.frictionX = 0;
         matchBall.frictionY = 0;
         // Unit.unitX/unitY, filled by setHeading with 1536 and the dribbler's direction, give the
         // ball's offset from him.
         Unit.setHeading(1536, dribbler.direction);
         // The position snaps ahead of the dribbler only when Match.state is 0. Otherwise just the
         // velocity is copied.
         if (Match.state == 0) {
            matchBall.posX = dribbler.posX + Unit.unitX;
            matchBall.posY = dribbler.posY + Unit.unitY;
         }

         ballState = 7;
      }
   }

   /**
    * Example: a target 2560 ahead in x over 10 ticks gives velX 256 per tick. Integer division can
    * leave the ball up to ticks - 1 sub-units short, and ticks must not be 0. Gravity 512 brings a
    * raised ball down while in state 7.
    */
   protected static final void startMoveTo(int x, int y, int ticks) {
      moveUntil = GameCanvas.frameTime + ticks;
      x -= matchBall.posX;
      int dy = y - matchBall.posY;
      matchBall.velX = x / ticks;
      matchBall.velY = dy / ticks;
      matchBall.gravity = 512;
      // With zero friction, state 7 in updatePhysics keeps this horizontal speed until
      // moveUntil passes.
      matchBall.frictionX = 0;
      matchBall.frictionY = 0;
      ballState = 7;
   }

   /**
    * Multiplies both drags by base (scaled by GameCanvas.speedScale / 256) over the length of (vx,
    * vy). Callers pass dirX/dirY, whose length is about 256, so a speedScale of 256 leaves the
    * drags about unchanged and 512 about doubles them.
    */
   private static void scaleDrag(int base, int vx, int vy) {
      base = base * GameCanvas.speedScale >> 8;
      int length = GameCanvas.approxHypot(vx, vy);
      groundDrag = groundDrag * base / length;
      airDrag = airDrag * base / length;
   }

   protected static final void launch(int mode, int x, int y, int z) {
      // A target equal to the ball's position changes nothing, which also keeps distance from
      // being 0 in the divisions below.
      if (x != matchBall.posX || y != matchBall.posY) {
         matchBall.targetX = x;
         matchBall.targetY = y;
         int dx = x - matchBall.posX;
         int dy = y - matchBall.posY;
         int distance;
         if (mode != 0 && mode != 1) {
            distance = GameCanvas.vectorLength(dx, dy);
         } else {
            distance = GameCanvas.approxHypot(dx, dy);
         }

         // Example: dx 3000, dy 4000 and distance 5000 give dirX 153 and dirY 204.
         dirX = (dx << 8) / distance;
         dirY = (dy << 8) / distance;
         landingStale = false;
         rebounding = false;
         ballState = mode;
         int speed;
         int time;
         int reach;
         // Modes not listed here only set the target, the direction and ballState. Velocities and
         // gravity stay as they were.
         switch(mode) {
         // Example for mode 5 at distance 25600: 25600 * 144 >> 7 = 28800, whose square root gives
         // speed 169, so velZ is 42. Mode 0 first adds 8192 to the distance and rescales the
         // drags.
         case 0:
         case 5:
            matchBall.gravity = 208;
            groundDrag = 128;
            airDrag = 144;
            if (mode == 0) {
               distance += 8192;
               scaleDrag(256, dirX, dirY);
            }

            speed = GameCanvas.isqrt(distance * airDrag >> 7);
            matchBall.velX = dirX * speed >> 8;
            matchBall.velY = dirY * speed >> 8;
            matchBall.velZ = speed >> 2;
            // Raising a grounded ball to height 1 makes computeDrag use airDrag and predictLanding
            // treat it as airborne from the first tick.
            if (matchBall.posZ == 0) {
               matchBall.posZ = 1;
            }

            // Mode 5 starts already rebounding, so the minStep floors apply at once; mode 0 waits
            // until move sees the ball pass its target.
            rebounding = mode == 5;
            return;
         case 1:
            // Gravity falls linearly with distance: 30720 gives 256 and 122880 gives 128.
            matchBall.gravity = 256 - 128 * (distance - 30720) / 92160;
            groundDrag = 64;
            airDrag = 64;
            scaleDrag(256, dirX, dirY);
            speed = GameCanvas.isqrt(8 * distance * airDrag / 3 >> 8);
            matchBall.velX = dirX * speed >> 8;
            matchBall.velY = dirY * speed >> 8;
            // Solves the vertical speed so the flight reaches height z. time and reach then
            // estimate where it lands, which is stored in landingX/landingY.
            matchBall.velZ = (8 * airDrag * airDrag * (z - matchBall.posZ >> 8) + matchBall.gravity * (speed * speed >> 8)) / (4 * (airDrag * speed >> 8));
            time = (4 * airDrag * matchBall.velZ - speed * matchBall.gravity) / (2 * airDrag * matchBall.gravity);
            reach = distance + ((speed >> 1) * time + (airDrag * time * time >> 1));
            landingX = matchBall.posX + (reach * dirX >> 8);
            landingY = matchBall.posY + (reach * dirY >> 8);
            if (matchBall.posZ == 0) {
               matchBall.posZ = 1;
            } else {
               // A ball that is already airborne loses 1/8 of its vertical speed.
               matchBall.velZ -= matchBall.velZ >> 3;
            }

            return;
         case 2:
            // A target with |y| <= 9216 and z <= 9216 starts the timer of the last toucher's team.
            // The sound plays only for the human team and outside GameCanvas.matchPeriod 99.
            if (y >= -9216 && y <= 9216 && z <= 9216) {
               if (Unit.lastTouch.team.controller == 0 && GameCanvas.matchPeriod != 99) {
                  GameCanvas.soundId = 93;
                  GameCanvas.soundPlaying = true;
               }

               Unit.lastTouch.team.startTimer(20);
            }

            matchBall.gravity = 128;
            groundDrag = 128;
            airDrag = 192;
            // Beyond 40960 the distance loses a quarter before the speed is solved; for example,
            // 81920 becomes 61440.
            if (distance > 40960) {
               distance -= distance >> 2;
            }

            speed = GameCanvas.isqrt(32 * distance * airDrag / 7 >> 8);
            matchBall.velX = dirX * speed >> 8;
            matchBall.velY = dirY * speed >> 8;
            // At the same height, the vertical speed comes straight from gravity and speed.
            // Otherwise it is solved for the drop from posZ to z, and the sign is flipped when z
            // is higher.
            if (matchBall.posZ == z) {
               matchBall.velZ = matchBall.gravity * speed / airDrag >> 3;
            } else {
               matchBall.velZ = (8 * airDrag * airDrag * (matchBall.posZ - z >> 8) - matchBall.gravity * (speed * speed >> 8)) / (4 * (airDrag * speed >> 8));
               if (matchBall.posZ < z) {
                  matchBall.velZ = -matchBall.velZ;
               }
            }

            if (matchBall.posZ == 0) {
               matchBall.posZ = 1;
            }

            rebounding = true;
            break;
         case 4:
            matchBall.gravity = 256;
            groundDrag = 64;
            airDrag = 80;
            // Example: gravity 256 gives time 8, so distance 25600 gives speed (80 * 64 + 51200) /
            // 16 = 3520, with a fixed velZ of 1024.
            time = 2048 / matchBall.gravity;
            speed = (airDrag * time * time + 2 * distance) / (2 * time);
            matchBall.velX = dirX * speed >> 8;
            matchBall.velY = dirY * speed >> 8;
            matchBall.velZ = 1024;
            rebounding = true;
         }
      }

   }

   protected static final void launchDown(Unit deflector) {
      int factor;
      // The kick keeps 64..96 / 256 of its speed, or exactly 96 when the deflector has a curveDir.
      if (deflector.curveDir == 0) {
         factor = GameCanvas.randomRange(64, 96);
      } else {
         factor = 96;
      }

      // Directions 0 and 4 reflect the y velocity. Any other direction reflects x and then picks
      // velY at random between -velY and velY. The heading is then rebuilt, and velZ is drawn
      // between half and all of the horizontal speed.
      if (deflector.direction != 0 && deflector.direction != 4) {
         bounce(3, deflector.posX >> 8, factor);
         matchBall.velY = GameCanvas.randomRange(-matchBall.velY, matchBall.velY);
      } else {
         bounce(2, deflector.posY >> 8, factor);
      }

      int speed = GameCanvas.vectorLength(matchBall.velX, matchBall.velY);
      dirX = 0;
      dirY = 0;
      if (speed != 0) {
         dirX = (matchBall.velX << 8) / speed;
         dirY = (matchBall.velY << 8) / speed;
      }

      matchBall.velZ = GameCanvas.randomRange(speed >> 1, speed);
   }

   // Reflects the velocity on the given axis (1 = z, 2 = y, 3 = x) and scales it by factor / 256.
   private static void bounce(int axis, int wall, int factor) {
      // Every bounce switches to gravity 192 with drags 64 and 80, sets ballState 3, marks
      // rebounding and asks for a new landing prediction.
      matchBall.gravity = 192;
      groundDrag = 64;
      airDrag = 80;
      if (axis == 1) {
         matchBall.velZ = -matchBall.velZ;
      } else if (axis == 2) {
         matchBall.velY = -matchBall.velY;
      } else if (axis == 3) {
         matchBall.velX = -matchBall.velX;
      }

      // Example: factor 64 turns velX 1024 into 256; factor 256 keeps the speed.
      matchBall.velX = matchBall.velX * factor >> 8;
      matchBall.velY = matchBall.velY * factor >> 8;
      matchBall.velZ = matchBall.velZ * factor >> 8;
      int speed;
      if ((speed = GameCanvas.vectorLength(matchBall.velX, matchBall.velY)) != 0) {
         dirX = (matchBall.velX << 8) / speed;
         dirY = (matchBall.velY << 8) / speed;
      } else {
         // A ball left with no horizontal speed gets heading 16, 16, so drag still has a
         // direction.
         dirX = 16;
         dirY = 16;
      }

      ballState = 3;
      landingStale = true;
      rebounding = true;
   }

   /**
    * Inclusive on every edge; note the argument order of min x, max x, max y, min y, which
    * clipToPlane keeps.
    */
   public static final boolean inRect(int x, int y, int minX, int maxX, int maxY, int minY) {
      if (x >= minX && x <= maxX && y <= maxY && y >= minY) {
         return true;
      } else {
         return false;
      }
   }

   // Checks whether the next step crosses the plane at "plane" on the given axis (1 = z, 2 = y, 3 = x)
   // inside the given rectangle, and if so moves the entity just off that plane.
   public final boolean clipToPlane(int axis, int plane, int minU, int maxU, int maxV, int minV) {
      int startU;
      int startV;
      int startW;
      int endU;
      int endV;
      int endW;
      // Maps the axes so that W is the coordinate normal to the plane and U, V lie in it: axis 1
      // uses (x, y), axis 2 (x, z) and axis 3 (y, z). End heights below 0 are clamped as in move.
      if (axis == 1) {
         startU = this.posX;
         startV = this.posY;
         startW = this.posZ;
         endU = this.posX + this.velX;
         endV = this.posY + this.velY;
         if ((endW = this.posZ + this.velZ) < 0) {
            endW = 0;
         }
      } else if (axis == 2) {
         startU = this.posX;
         startV = this.posZ;
         startW = this.posY;
         endU = this.posX + this.velX;
         endV = this.posZ + this.velZ;
         endW = this.posY + this.velY;
         if (endV < 0) {
            endV = 0;
         }
      } else {
         startU = this.posY;
         startV = this.posZ;
         startW = this.posX;
         endU = this.posY + this.velY;
         endV = this.posZ + this.velZ;
         endW = this.posX + this.velX;
         if (endV < 0) {
            endV = 0;
         }
      }

      // There is no hit unless the start and end lie on opposite sides of the plane, or the end
      // lands exactly on it.
      if ((startW >= plane || endW < plane) && (startW <= plane || endW > plane)) {
         return false;
      } else {
         // Interpolates in whole units to keep the products small. Example: startW 9000, endW
         // 9400, plane 9216, startU 25600 and endU 26112 give (100 * 184 + 102 * 216) / 400 = 101,
         // so hitU is 25856.
         int hitU = ((startU >> 8) * (endW - plane) + (endU >> 8) * (plane - startW)) / (endW - startW) << 8;
         int hitV = ((startV >> 8) * (endW - plane) + (endV >> 8) * (plane - startW)) / (endW - startW) << 8;
         if (inRect(hitU, hitV, minU, maxU, maxV, minV)) {
            // On a hit, the entity is placed 1 sub-unit from the hit point on the side it came
            // from in U and V, and 1 from the plane on its starting side.
            if (axis == 1) {
               if (this.posX < hitU) {
                  this.posX = hitU - 1;
               } else {
                  this.posX = hitU + 1;
               }

               if (this.posY < hitV) {
                  this.posY = hitV - 1;
               } else {
                  this.posY = hitV + 1;
               }

               if (this.posZ < plane) {
                  this.posZ = plane - 1;
               } else {
                  this.posZ = plane + 1;
               }
            } else if (axis == 2) {
               if (this.posX < hitU) {
                  this.posX = hitU - 1;
               } else {
                  this.posX = hitU + 1;
               }

               if (this.posZ < hitV) {
                  this.posZ = hitV - 1;
               } else {
                  this.posZ = hitV + 1;
               }

               if (this.posY < plane) {
                  matchBall.posY = plane - 1;
               } else {
                  matchBall.posY = plane + 1;
               }
            } else {
               if (this.posY < hitU) {
                  this.posY = hitU - 1;
               } else {
                  this.posY = hitU + 1;
               }

               if (this.posZ < hitV) {
                  this.posZ = hitV - 1;
               } else {
                  this.posZ = hitV + 1;
               }

               if (this.posX < plane) {
                  matchBall.posX = plane - 1;
               } else {
                  matchBall.posX = plane + 1;
               }
            }

            return true;
         } else {
            return false;
         }
      }
   }

   // Works on the positive x side only; a negative position is mirrored before and after.
   private void handleBarriers() {
      int mirrored;
      if ((mirrored = this.posX < 0 ? 1 : 0) != 0) {
         this.velX = -this.velX;
         this.posX = -this.posX;
         dirX = -dirX;
         trailX[0] = -trailX[0];
      }

      // The rear plane sits at 141568 (553 whole units) while the ball is in the goal, and at
      // 142336 (556) otherwise.
      int backX = isInGoal() ? 141568 : 142336;

      // Runs only past 464 units and while the ball is beyond the goal line or moving outward.
      // Each hit repeats the loop, because the clipped position may meet another plane, and the
      // loop ends when none is hit.
      while(this.posX > 118784 && (this.posX >= 135168 || this.velX >= 0)) {
         // Roof plane at height 9216 over x 135168 to backX with |y| up to 9216: a rising ball
         // keeps 1/4 of its speed and a falling one keeps all of it after the reflection.
         if (this.clipToPlane(1, 9216, 135168, backX, 9216, -9216)) {
            if (this.velZ > 0) {
               bounce(1, 36, 64);
            } else {
               bounce(1, 36, 256);
            }
         } else if (this.clipToPlane(2, -9216, 135168, backX, 9216, 0)) {
            bounce(2, -36, 64);
         } else if (this.clipToPlane(2, 9216, 135168, backX, 9216, 0)) {
            bounce(2, 36, 64);
         } else if (this.clipToPlane(3, backX, -9216, 9216, 9216, 0)) {
            bounce(3, backX, 64);
         } else if (this.velX > 0 && this.clipToPlane(3, 135168, -9216, 9216, 10240, 8192)) {
            bounce(3, 528, 128);
            int speed = GameCanvas.vectorLength(this.velX, this.velZ);
            if (GameCanvas.randomRange(0, 1) == 0) {
               this.velX = GameCanvas.randomRange(this.velX, this.velX >> 1);
            } else {
               this.velX = GameCanvas.randomRange(-this.velX, this.velX >> 1);
            }

            this.velZ = speed - Math.abs(this.velX);
            if (GameCanvas.randomRange(0, 1) == 0) {
               this.velZ = -this.velZ;
            }

            Unit.scaleToLength(256, matchBall.velX, matchBall.velY);
            dirX = Unit.unitX;
            dirY = Unit.unitY;
            if (this.velX > 0 && this.posX + matchBall.velX >> 8 <= 528) {
               this.posX = 135424;
            }

            GameCanvas.startTrack(0);
         } else {
            // The same handling for the vertical strips at y 8192 to 10240 and -10240 to -8192,
            // splitting the speed between x and y instead.
            if (this.velX <= 0 || !this.clipToPlane(3, 135168, -10240, -8192, 9216, 0) && !this.clipToPlane(3, 135168, 8192, 10240, 9216, 0)) {
               break;
            }

            bounce(3, 528, 128);
            int speed = GameCanvas.vectorLength(this.velX, this.velY);
            if (GameCanvas.randomRange(0, 1) == 0) {
               this.velX = GameCanvas.randomRange(this.velX, this.velX >> 1);
            } else {
               this.velX = GameCanvas.randomRange(-this.velX, this.velX >> 1);
            }

            this.velY = speed - Math.abs(this.velX);
            if (GameCanvas.randomRange(0, 1) == 0) {
               this.velY = -this.velY;
            }

            Unit.scaleToLength(256, matchBall.velX, matchBall.velY);
            dirX = Unit.unitX;
            dirY = Unit.unitY;
            if (this.velX > 0 && this.posX + matchBall.velX >> 8 <= 528) {
               this.posX = 135424;
            }

            GameCanvas.startTrack(0);
         }
      }

      // Undoes the mirroring, including the first trail point, so callers see true signs.
      if (mirrored != 0) {
         this.velX = -this.velX;
         this.posX = -this.posX;
         dirX = -dirX;
         trailX[0] = -trailX[0];
      }

   }

   private void collide() {
      this.handleBarriers();
   }

   private void computeDrag() {
      int drag;
      // Slow motion, up to 1024, gets a fixed drag of 24 in state 4 and 32 otherwise, except in
      // state 5 and in state 1 before rebounding. Faster motion uses groundDrag on the ground and
      // airDrag in the air.
      if (GameCanvas.vectorLength(this.velX, this.velY) <= 1024 && (ballState != 1 || rebounding) && ballState != 5) {
         drag = ballState == 4 ? 24 : 32;
      } else {
         drag = this.posZ <= 0 ? groundDrag : airDrag;
      }

      // Drag is split along the stored heading, not along the current velocity. Example: dirX 256,
      // dirY 0 and groundDrag 128 give frictionX 128 and a raw frictionY of 0, which minStep may
      // raise to 16.
      this.frictionX = minStep(dirX * drag >> 8);
      this.frictionY = minStep(dirY * drag >> 8);
   }

   /**
    * In states 0 and 1 before rebounding, the value passes through unchanged. Otherwise magnitudes
    * below 16 (12 in state 4) are raised to it, and 0 becomes positive 16 or 12.
    */
   private static int minStep(int value) {
      if (!rebounding && (ballState == 1 || ballState == 0)) {
         return value;
      } else {
         if (ballState == 4) {
            if (value >= 0 && value < 12) {
               return 12;
            }

            if (value < 0 && value > -12) {
               return -12;
            }
         } else {
            if (value >= 0 && value < 16) {
               return 16;
            }

            if (value < 0 && value > -16) {
               return -16;
            }
         }

         return value;
      }
   }

   /**
    * Subtracts friction only while the velocity stays beyond it in the heading's direction;
    * otherwise that axis stops rather than reversing. Example: dirX 256, velX 100 and frictionX
    * 128 give velX 0. With a heading component of 0 the test can never pass, so that axis stops at
    * once.
    */
   private void applyFriction() {
      if ((dirX < 0 || this.velX > this.frictionX) && (dirX > 0 || this.velX < this.frictionX)) {
         this.velX -= this.frictionX;
      } else {
         this.velX = 0;
      }

      if ((dirY < 0 || this.velY > this.frictionY) && (dirY > 0 || this.velY < this.frictionY)) {
         this.velY -= this.frictionY;
      } else {
         this.velY = 0;
      }

   }

   // Runs the flight to the ground to find the landing point, then restores the state.
   private void predictLanding() {
      // Only an airborne ball outside mode 0 is simulated; otherwise the target becomes the fifth
      // trail point.
      if (ballState != 0 && (this.posZ > 0 || this.velZ != 0)) {
         int savedX = this.posX;
         int savedY = this.posY;
         int savedZ = this.posZ;
         int savedVelX = this.velX;
         int savedVelY = this.velY;
         int savedVelZ = this.velZ;
         this.posX += this.velX;
         this.posY += this.velY;
         this.posZ += this.velZ;
         this.frictionX = dirX * airDrag >> 8;
         this.frictionY = dirY * airDrag >> 8;

         // Mirrors the airborne branch of applyGravity without bounces or barriers, and ends at
         // the first step at height 0 or below. frictionX/Y keep the loop's values, but
         // applyGravity recomputes them before they are used again.
         while(this.posZ > 0) {
            this.velZ -= this.gravity;
            this.computeDrag();
            this.applyFriction();
            this.posX += this.velX;
            this.posY += this.velY;
            this.posZ += this.velZ;
         }

         this.targetX = this.posX;
         this.targetY = this.posY;
         this.posX = savedX;
         this.posY = savedY;
         this.posZ = savedZ;
         this.velX = savedVelX;
         this.velY = savedVelY;
         this.velZ = savedVelZ;
      } else {
         this.targetX = trailX[4];
         this.targetY = trailY[4];
      }

      landingStale = false;
   }

   private void applyGravity() {
      if (this.velZ < 0 && this.posZ <= 0) {
         // Example: landing at velZ -1000 bounces back at 500, and in modes other than 0 and 5 it
         // adds 62 along the heading (about 62 to velX when dirX is 256). Impacts of 768 or less
         // end vertical motion.
         if (this.velZ >= -768) {
            this.posZ = 0;
            this.velZ = 0;
            if (ballState != 0 && ballState != 5) {
               landingStale = true;
            }
         } else {
            this.velZ = -(this.velZ >> 1);
            if (ballState != 0 && ballState != 5) {
               int boost = this.velZ >> 3;
               this.velX += dirX * boost >> 8;
               this.velY += dirY * boost >> 8;
               rebounding = true;
               landingStale = true;
            }
         }
      } else if (this.posZ != 0 || this.velZ != 0) {
         this.velZ -= this.gravity;
      }

      this.computeDrag();
      this.applyFriction();
   }

   public final void updatePhysics() {
      switch(ballState) {
      // In mode 0 after rebounding, every fifth tick the target is compared with the last trail
      // point, and a gap over 1536 marks the landing stale. The case then falls into the shared
      // code below.
      case 0:
         if (rebounding) {
            ++tickCounter;
            if (!landingStale && tickCounter == 5) {
               if (GameCanvas.vectorLength(this.targetX - trailX[4], this.targetY - trailY[4]) > 1536) {
                  landingStale = true;
               }

               tickCounter = 0;
            }
         }
      case 1:
      case 2:
      case 3:
      case 4:
      case 5:
         // Barriers first, then gravity and drag; the position itself is advanced by move.
         this.collide();
         this.applyGravity();
         if (landingStale) {
            this.predictLanding();
         }

         // Any remaining velocity keeps the current mode; only a ball with all three velocities at
         // 0 drops to the ground and rests.
         if (this.velX != 0 || this.velY != 0 || this.velZ != 0) {
            return;
         }

         this.posZ = 0;
         ballState = 6;
         break;
      case 6:
         this.targetX = this.posX;
         this.targetY = this.posY;
         break;
      case 7:
         // Subtracts friction only if the result keeps friction's sign, and zeroes the axis
         // otherwise. With zero friction the velocity is unchanged.
         if ((this.velX - this.frictionX) * this.frictionX >= 0) {
            this.velX -= this.frictionX;
         } else {
            this.velX = 0;
         }

         if ((this.velY - this.frictionY) * this.frictionY >= 0) {
            this.velY -= this.frictionY;
         } else {
            this.velY = 0;
         }

         // State 7 runs no barriers and no drag recompute; gravity acts only above the ground.
         if (this.posZ > 0) {
            this.velZ -= this.gravity;
         } else {
            this.velZ = 0;
         }

         if (this.velX == 0 && this.velY == 0 && this.velZ == 0) {
            this.posZ = 0;
            ballState = 6;
         }
      }

   }
}
