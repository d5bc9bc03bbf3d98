/**
 * A footballer: the per-player AI, the player under the keys, and the shot and aim state that the
 * HUD shows. Directions 0..7 run clockwise from up-left on the screen.
 */
public final class Unit extends Entity {
   // The player under the keys.
   public static Unit activeUnit;
   public static Unit ballHolder;
   public static Unit lastTouch;
   public static int touchCount;
   public static Unit possessor;
   public static Unit nearestUnit;
   // The streaker and the stewards chasing him.
   public static Unit invader;
   public static Unit[] chasers = new Unit[2];
   public static int chaserCount;
   // 1 fire pressed, 2 charging a shot, 3 kicking.
   public static int chargeState;
   public static int power;
   public static int previousPower;
   public static long powerBarEndTime;
   // The aim range along the goal line that the slider covers.
   public static int rangeMin;
   public static int rangeMax;
   public static int goals;
   public static boolean finished;
   public static int attempts;
   public static int hits;
   public static int unitX;
   public static int unitY;
   private static long chargeStart;
   private static int kickTicks;
   // World vectors of length 256 for the eight screen directions.
   private static final int[] HEADING_X = {123, 189, 233, 189, -123, -189, -233, -189};
   private static final int[] HEADING_Y = {-225, -173, -106, 173, 225, 173, 106, -173};
   // Key masks of the eight directions, in direction order.
   private static final int[] KEYS = {128, 1, 2, 4, 8, 16, 32, 64};

   public Match team;
   public int number;
   public int role;
   public int slotX;
   public int baseY;
   public int altY;
   public int slotY;
   public int direction;
   public boolean human;
   public boolean enteringPitch;
   public int curveDir;
   // 0 free, 1 running, 3 charging, 4 kicking or walking on, 5 tackling, 6 diving, 7 ball in hands.
   public int action;
   // Non-zero keeps a player off the pitch in training and the tutorial.
   public int timer;
   public boolean scripted;
   public int scriptState;
   public int powerStep = 3;
   private int runX;
   private int runY;
   private int busy;

   public static final boolean ballInHands() {
      return ballHolder != null && ballHolder.action == 7;
   }

   public static final void setHeading(int length, int dir) {
      unitX = HEADING_X[dir & 7] * length >> 8;
      unitY = HEADING_Y[dir & 7] * length >> 8;
   }

   public static final void scaleToLength(int length, int vx, int vy) {
      int d = GameCanvas.approxHypot(vx, vy);
      if (d == 0) {
         unitX = length;
         unitY = 0;
      } else {
         unitX = (int) ((long) vx * length / d);
         unitY = (int) ((long) vy * length / d);
      }
   }

   // The screen direction nearest to the world vector (dx, dy).
   static final int headingOf(int dx, int dy) {
      int best = 0;
      long bestDot = Long.MIN_VALUE;
      for (int d = 0; d < 8; d++) {
         long dot = (long) dx * HEADING_X[d] + (long) dy * HEADING_Y[d];
         if (dot > bestDot) {
            bestDot = dot;
            best = d;
         }
      }
      return best;
   }

   public static final void releaseInvader() {
      invader = null;
   }

   public static final void releaseChasers() {
      chaserCount = 0;
   }

   // The keys move the player under them; fire passes, a held fire shoots, and without the ball
   // fire tackles.
   public static final void updateControl() {
      Match humanTeam = Match.homeTeam.controller == 0 ? Match.homeTeam : null;
      if (humanTeam == null || Match.state == 9 || Match.state > 100 || Match.state == 1) {
         activeUnit = null;
         return;
      }
      boolean openPlay = Match.state == 0 && GameCanvas.matchPeriod != 99;
      if (openPlay && (ballHolder == null || ballHolder.team != humanTeam)) {
         Unit best = humanTeam.nearest(Entity.matchBall.posX, Entity.matchBall.posY, null);
         if (activeUnit == null || activeUnit.team != humanTeam || activeUnit.busy == 0
               && GameCanvas.approxHypot(best.posX - Entity.matchBall.posX, best.posY - Entity.matchBall.posY) * 5 / 4
               < GameCanvas.approxHypot(activeUnit.posX - Entity.matchBall.posX, activeUnit.posY - Entity.matchBall.posY)) {
            select(best);
         }
      } else if (ballHolder != null && ballHolder.team == humanTeam) {
         select(ballHolder);
      }
      Unit u = activeUnit;
      if (u == null) {
         return;
      }
      Match.passTarget = u == ballHolder ? u.bestReceiver() : null;
      Match.cursorPhase = Match.passTarget != null ? 1 : 0;
      boolean aiming = u.canShoot();
      if (aiming) {
         // The aim marker is drawn on the goal line this team attacks.
         Match.kicker = u.team;
      }
      rangeMin = aiming ? -15360 : 0;
      rangeMax = aiming ? 15360 : 0;
      if (kickTicks > 0 && --kickTicks == 0) {
         chargeState = 0;
      }
      if (u.busy > 0 || u == Match.taker && Match.phase == 0) {
         return;
      }
      int dir = -1;
      for (int d = 0; d < 8; d++) {
         if (GameCanvas.isHeld(KEYS[d])) {
            dir = d;
         }
      }
      // In open play and the streaker chase the player runs; at a set piece only the others do.
      if (openPlay || Match.state == 15 || Match.state >= 3 && Match.state <= 5 && u != ballHolder) {
         if (dir >= 0) {
            setHeading(u == ballHolder ? 900 : 1024, dir);
            u.velX = unitX;
            u.velY = unitY;
            u.face(dir);
         } else {
            u.velX = 0;
            u.velY = 0;
         }
      } else if (dir >= 0) {
         u.face(dir);
      }
      if (u != ballHolder) {
         // Without the ball fire tackles, and a double tap takes the player nearest the ball.
         if (GameCanvas.wasDoubleTapped(256) && openPlay) {
            select(humanTeam.nearest(Entity.matchBall.posX, Entity.matchBall.posY, null));
         } else if (GameCanvas.wasPressed(256) && (openPlay || Match.state == 15)) {
            u.tackle();
         }
         return;
      }
      if (GameCanvas.wasPressed(256)) {
         chargeStart = GameCanvas.frameTime;
         chargeState = 1;
         power = 0;
      } else if (chargeState >= 1 && GameCanvas.isHeld(256) && GameCanvas.frameTime - chargeStart > 3 && aiming) {
         chargeState = 2;
         u.action = 3;
         power = Math.min(12, (int) (GameCanvas.frameTime - chargeStart - 3) >> 1);
      } else if (chargeState >= 1 && GameCanvas.wasReleased(256)) {
         if (chargeState == 2) {
            u.shoot(power, rangeMin + (rangeMax - rangeMin) * (GameCanvas.aimMarkerX - 163) / 45);
         } else if (Match.passTarget != null) {
            u.pass(Match.passTarget, GameCanvas.approxHypot(Match.passTarget.posX - u.posX, Match.passTarget.posY - u.posY) > 51200 ? 1 : 4);
         } else {
            setHeading(61440, u.direction);
            u.kickTo(1, u.posX + unitX, u.posY + unitY, 2048);
         }
      }
   }

   static final void select(Unit u) {
      if (activeUnit != null) {
         activeUnit.human = false;
      }
      activeUnit = u;
      u.human = true;
      // The box under the stamina bar names him, as the line-up does.
      GameCanvas.drawPlayerName(GameCanvas.squadNames[u.team.side][u.number]);
   }

   // The streaker runs from the nearest chaser; the stewards chase him.
   public final void think() {
      if (this == invader) {
         Unit chaser = activeUnit != null ? activeUnit : chasers[0];
         runX = posX + (posX - chaser.posX);
         runY = posY + (posY - chaser.posY);
         if (Math.abs(runX) > 120000 || Math.abs(runY) > 76800) {
            runX = -runX / 2;
            runY = -runY / 2;
         }
      } else {
         runX = invader.posX;
         runY = invader.posY;
      }
   }

   // The chase ends when somebody catches the streaker or after 60 seconds.
   public static final void updateChase() {
      if (Match.state != 15) {
         return;
      }
      for (int i = -1; i < chaserCount; i++) {
         Unit chaser = i < 0 ? activeUnit : chasers[i];
         if (chaser != null && GameCanvas.approxHypot(chaser.posX - invader.posX, chaser.posY - invader.posY) < 3072) {
            finished = true;
            invader.team = chaser.team;
            hits++;
         }
      }
      if (finished || Match.elapsedTicks >= 1200) {
         Match.startPlay(16, Match.kickoffSide, 0, 0);
      }
   }

   final void enterPitch(Match side, int x) {
      team = side;
      animation = SpriteData.sprites[0];
      kind = 0;
      state = 0;
      looping = true;
      posX = x;
      posY = -90112;
      enteringPitch = true;
   }

   public final void update() {
      if (scripted || team != null && absent()) {
         return;
      }
      if (action != 7 && busy > 0 && --busy == 0) {
         action = 0;
      }
      if (invader != null && (this == invader || this == chasers[0] || this == chasers[1])) {
         // These runners are not in the entity list, so they move themselves.
         steer(runX, runY, this == invader ? 1100 : 950);
         posX += velX;
         posY += velY;
      } else if (action == 4 && Match.state > 100) {
         // Walking on from the tunnel to the formation slot.
         team.slotPosition(this, true);
         steer(unitX, unitY, 900);
      } else if (this == ballHolder) {
         carry();
      } else if ((!human || this == Match.taker && Match.phase == 0) && busy == 0) {
         offBall();
      }
      if (enteringPitch && Math.abs(posX) < 135168 && Math.abs(posY) < 86016) {
         enteringPitch = false;
      }
      int speed = Math.abs(velX) + Math.abs(velY);
      if (action == 7 || action == 5 || action == 6) {
         setAnimation(action == 7 ? 5 : 3, false);
      } else {
         // The team that has just scored runs on the spot.
         setAnimation(speed > 0 || team.timer > 0 ? 1 : 0, false);
      }
   }

   // Holding the ball: the computer dribbles, passes or shoots; the human's keys do it in
   // updateControl.
   private void carry() {
      if (action == 7) {
         // The keeper holds the ball for a second, then throws it out.
         velX = 0;
         velY = 0;
         Entity.placeAt(posX, posY);
         if (++busy > 20 && team.controller != 0 || human && GameCanvas.wasPressed(256)) {
            busy = 0;
            pass(bestReceiver(), 1);
         }
         return;
      }
      if (Match.state != 0 && Match.state != 8) {
         velX = 0;
         velY = 0;
      } else if (!human && Match.state == 0) {
         think(team.opponent());
      }
      // The ball stays at the feet until a kick sends it away.
      if (this == ballHolder) {
         Entity.keepAtFeet(this);
         touchCount++;
      }
   }

   private void think(Match opponents) {
      int goalLine = team.leftToRight ? 135168 : -135168;
      int toGoal = GameCanvas.approxHypot(goalLine - posX, posY);
      Unit marker = opponents.nearest(posX, posY, null);
      int pressure = marker == null ? 40960 : GameCanvas.approxHypot(marker.posX - posX, marker.posY - posY);
      // The nearer the goal, the likelier the shot.
      if (toGoal < 89600 && GameCanvas.randomRange(0, toGoal >> 13) == 0) {
         // Aimed between 8 and 32 units off the middle of the goal, either side.
         int aim = GameCanvas.randomRange(2048, GameCanvas.pickBySkill(9216, 8192, 7168));
         shoot(GameCanvas.randomRange(2, 9), GameCanvas.randomRange(0, 1) == 0 ? aim : -aim);
      } else if (touchCount > 8 && (pressure < 10240 || touchCount > 60) && GameCanvas.randomRange(0, 3) == 0) {
         Unit receiver = bestReceiver();
         if (receiver != null) {
            pass(receiver, GameCanvas.approxHypot(receiver.posX - posX, receiver.posY - posY) > 51200 ? 1 : 4);
         }
      } else {
         steer(goalLine - (team.leftToRight ? 20480 : -20480), posY / 2, 950);
      }
   }

   // Off the ball: the nearest player of each side goes for a loose or opposing ball, the keeper
   // guards his goal, the others keep their formation slot.
   private void offBall() {
      Entity ball = Entity.matchBall;
      boolean shootout = GameCanvas.matchPeriod == 99;
      if (Match.state == 1 || Match.state > 8 || shootout && (number != 0 || team == Match.kicker)) {
         velX = 0;
         velY = 0;
      } else if (Match.state != 0 && Match.state != 8) {
         if (this == Match.taker) {
            steer(Match.spotX, Match.spotY, 1024);
         } else {
            team.slotPosition(this, Match.state == 2);
            steer(unitX, unitY, 900);
         }
      } else if (number == 0) {
         int line = shootout ? 132096 : -132096 * Match.attackSign(team);
         int y = GameCanvas.clamp(ball.posY / 4, -7680, 7680);
         // Above the easy level the keeper comes out for a loose ball near his goal.
         if (ballHolder == null && !shootout && Math.abs(ball.targetX - line) < 15360 && GameCanvas.pickFlagBySkill(false, true, true)) {
            steer(ball.targetX, ball.targetY, 800);
         } else if (action != 6) {
            steer(line + (ball.posX - line) / 16, y, 700);
         }
      } else if (Match.state == 0 && (ballHolder == null || ballHolder.team != team) && this == team.nearest(ball.targetX, ball.targetY, null)) {
         steer(ball.targetX, ball.targetY, GameCanvas.pickBySkill(800, 880, 960));
         if (ballHolder != null && team.controller != 0 && GameCanvas.approxHypot(ballHolder.posX - posX, ballHolder.posY - posY) < 4096
               && GameCanvas.randomRange(0, GameCanvas.pickBySkill(40, 30, 20)) == 0) {
            tackle();
         }
      } else if (Match.state == 0) {
         team.slotPosition(this, false);
         steer(unitX, unitY, 800);
      }
   }

   // Runs towards (x, y) at speed, stopping within two units.
   private void steer(int x, int y, int speed) {
      int dx = x - posX;
      int dy = y - posY;
      int d = GameCanvas.approxHypot(dx, dy);
      if (d < 512) {
         velX = 0;
         velY = 0;
         return;
      }
      if (d < speed) {
         speed = d;
      }
      velX = (int) ((long) dx * speed / d);
      velY = (int) ((long) dy * speed / d);
      face(headingOf(dx, dy));
   }

   private void face(int dir) {
      direction = dir;
      flipX = dir == 0 || dir >= 5;
   }

   // The team-mate best placed for a pass: free of opponents and towards the opponents' goal.
   final Unit bestReceiver() {
      Unit best = null;
      int bestScore = Integer.MIN_VALUE;
      Match opponents = team.opponent();
      for (int i = 1; i < 11; i++) {
         Unit u = team.players[i];
         if (u == this || u.absent()) {
            continue;
         }
         int d = GameCanvas.approxHypot(u.posX - posX, u.posY - posY);
         Unit marker = opponents.nearest(u.posX, u.posY, null);
         int space = marker == null ? 40960 : Math.min(40960, GameCanvas.approxHypot(marker.posX - u.posX, marker.posY - u.posY));
         int score = (team.leftToRight ? u.posX - posX : posX - u.posX) + space - Math.abs(d - 40960) / 2;
         if (d > 10240 && d < 102400 && score > bestScore) {
            bestScore = score;
            best = u;
         }
      }
      return best;
   }

   final void pass(Unit receiver, int mode) {
      if (receiver == null) {
         receiver = team.nearest(posX, posY, this);
      }
      if (receiver == null) {
         // No team-mate on the pitch (the keeper in training): the ball goes to the centre spot.
         kickTo(mode, 0, 0, 4096);
         return;
      }
      // The ball rolls on well past its target: a ground pass is aimed at a third of the way, a
      // lob at six tenths.
      int share = mode == 4 ? 3 : 6;
      kickTo(mode, posX + (receiver.posX + receiver.velX * 8 - posX) * share / 10, posY + (receiver.posY + receiver.velY * 8 - posY) * share / 10, 4096);
      team.stamina = Math.min(110, team.stamina + 2);
      if (receiver.team.controller == 0 && team.controller == 0) {
         select(receiver);
      }
   }

   // A shot at the goal this player attacks: up to power 8 a low drive, harder a rising shot that
   // clears the bar from far out.
   final void shoot(int strength, int aimY) {
      int goalLine = 137216 * Match.attackSign(team);
      previousPower = strength;
      powerBarEndTime = GameCanvas.frameTime + 30;
      kickTo(strength > 8 ? 2 : 0, goalLine, aimY, 1024 + strength * 800);
      if (strength > 7 && Math.abs(aimY) < 9216) {
         GameCanvas.bannerIndex = 0;
      }
   }

   final void kickTo(int mode, int x, int y, int z) {
      ballHolder = null;
      lastTouch = this;
      touchCount = 0;
      Entity.heldOverhead = false;
      action = 4;
      busy = 8;
      velX = 0;
      velY = 0;
      chargeState = 3;
      kickTicks = 6;
      Entity.launch(mode, x, y, z);
   }

   final void tackle() {
      Unit target = ballHolder;
      if (Match.state == 15) {
         attempts++;
      } else if (target == null || target.team == team || target.action == 7 || GameCanvas.approxHypot(target.posX - posX, target.posY - posY) > 6144) {
         // Only an opponent on the ball within reach is tackled; a keeper holding it is not.
         return;
      }
      action = 5;
      busy = 10;
      if (Match.state == 15) {
         return;
      }
      // Three tackles in four win the ball; the computer wins fewer on the lower levels.
      if (GameCanvas.randomRange(0, 3) < (team.controller == 0 ? 3 : GameCanvas.pickBySkill(1, 2, 3))) {
         target.busy = 15;
         target.velX = 0;
         target.velY = 0;
         ballHolder = this;
         lastTouch = this;
         touchCount = 0;
         team.stamina = Math.min(110, team.stamina + 6);
         if (team.controller == 0) {
            GameCanvas.bannerIndex = 3;
         }
      }
   }

   // The keeper dives across his line by dy.
   final void dive(int dy) {
      action = 6;
      busy = 20;
      velY = dy / 12;
      velX = 0;
   }

   // The first player near a loose, low ball takes it.
   static final void takeLooseBall() {
      Entity ball = Entity.matchBall;
      if (ballHolder != null || ball.posZ > 4608) {
         return;
      }
      for (int t = 0; t < 2; t++) {
         for (int i = 0; i < 11; i++) {
            Unit u = Match.teams[t].players[i];
            // A player takes the ball near him or across his path in the next tick.
            if (u.busy == 0 && !u.absent() && (GameCanvas.approxHypot(u.posX - ball.posX, u.posY - ball.posY) < 3072 || Entity.nearPathSegment(u.posX, u.posY, 0))) {
               ballHolder = u;
               lastTouch = u;
               touchCount = 0;
               u.action = 0;
               // The ball is brought under control in front of him over three ticks.
               setHeading(1536, u.direction);
               Entity.startMoveTo(u.posX + unitX, u.posY + unitY, 3);
               return;
            }
         }
      }
   }

   // A keeper in reach of a shot at his goal catches or parries it.
   static final void keeperSave() {
      Entity ball = Entity.matchBall;
      if (ballHolder != null || Entity.ballState > 2 && Entity.ballState != 3) {
         return;
      }
      for (int t = 0; t < 2; t++) {
         Unit k = Match.teams[t].keeper;
         boolean towards = (GameCanvas.matchPeriod == 99 ? k.team != Match.kicker : true) && ball.velX * (k.posX > 0 ? 1 : -1) > 0;
         int reach = k.action == 6 ? 7168 : k.team.controller == 0 ? 4096 : GameCanvas.pickBySkill(3072, 4096, 5120);
         if (k.busy < 12 && towards && ball.posZ < 10240 && GameCanvas.approxHypot(k.posX - ball.posX, k.posY - ball.posY) < reach) {
            // A hard shot is parried more often than caught.
            int speed = Math.abs(ball.velX) + Math.abs(ball.velY);
            if (GameCanvas.randomRange(0, 9000) > speed) {
               ballHolder = k;
               lastTouch = k;
               k.action = 7;
               k.busy = 0;
               Match.thrower = k;
               Entity.heldOverhead = true;
            } else {
               lastTouch = k;
               k.busy = 10;
               Entity.launchDown(k);
            }
            return;
         }
      }
   }

   public final void reset() {
      action = 0;
      busy = 0;
      human = false;
      enteringPitch = false;
      scripted = false;
      curveDir = 0;
      // Training and the tutorial leave the away side to its keeper; the tutorial shows the home
      // side from timer 9.
      boolean practice = GameCanvas.gameMode == 2 || GameCanvas.gameMode == 5;
      timer = !practice ? 0 : team.side == 0 ? 9 : number != 0 ? 1 : 0;
      if (absent()) {
         posX = 0;
         posY = -102400;
      }
   }

   // A player that training and the tutorial keep off the pitch.
   final boolean absent() {
      return timer != 0 && team.side == 1;
   }

   public final void placeOnPitch(boolean walk) {
      enteringPitch = walk;
      velX = 0;
      velY = 0;
   }

   public final void clampToBounds() {
      velX = 0;
      velY = 0;
   }

   // Whether the shot slider applies: this player has the ball within shooting range.
   public final boolean canShoot() {
      return this == ballHolder && action != 7 && Math.abs((team.leftToRight ? 135168 : -135168) - posX) < 71680;
   }
}
