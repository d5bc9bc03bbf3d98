/**
 * A team of a match (the instances) and the match itself (the statics): the state machine that
 * runs the line-ups, kick-offs, goals, restarts, the end of each period, the penalty shoot-out,
 * the tutorial hints and the streaker chase. World coordinates are 1/256 units: the pitch is
 * x -135168..135168 (goal lines) by y -86016..86016 (touch lines).
 */
public final class Match {
   public static Match homeTeam;
   public static Match awayTeam;
   public static Match[] teams;
   // -1 before the start, 0 open play, 1 goal, 2 kick-off, 3 throw-in, 4 goal kick, 5 corner,
   // 8 penalty shoot-out, 9 end of a period, 14-16 streaker chase, 101-103 line-ups.
   public static int state = -1;
   public static int phase;
   public static int stateTimer;
   public static int subPhase;
   public static int previousState;
   // The team that attacks +x in this period; it kicks the period off.
   public static int kickoffSide;
   public static int scorer;
   public static int penaltyCount;
   public static boolean[] penaltyScored = new boolean[10];
   // The home keeper's dive in the shoot-out: -1 or 1, 0 stays.
   public static int diveSide;
   public static int outcome;
   public static int elapsedTicks;
   public static boolean goalScored;
   public static boolean invaderDue;
   public static boolean stoppage;
   public static boolean inMatch;
   public static boolean inShootout;
   public static int hintLevel;
   public static boolean messageShown;
   public static long messageEndFrame;
   public static boolean replayEnded;
   // The restart message shows while popupY is in 210..240.
   public static int popupY;
   // 1 while the team-mate under the pass cursor can be passed to.
   public static int cursorPhase;
   public static Unit passTarget;
   public static Match kicker;
   public static boolean keepDistance;
   public static Unit thrower;
   static Unit taker;
   static int spotX;
   static int spotY;
   private static int restartSide;
   private static int phaseStart;
   private static int playTicks;
   private static long frozenUntil;

   public Unit[] players = new Unit[11];
   public Unit keeper;
   public int goals;
   public int side;
   public int controller;
   public boolean leftToRight;
   public int extraAttackBias;
   public int extraDefenseBias;
   public int possessionTime;
   public int stamina;
   public int shots;
   public String name;
   public int attackBias;
   public int defenseBias;
   int timer;
   int recovery;
   boolean attacking;

   public final void loadTeam(int side) {
      this.side = side;
      for (int i = 0; i < 11; i++) {
         players[i].team = this;
         players[i].number = i;
      }
      keeper = players[0];
      if (GameCanvas.teamNames[side] != null) {
         // The score box holds two letters a side in font 2 ("AB-CD" in its 42 pixels).
         name = GameCanvas.teamNames[side].length() > 2 ? GameCanvas.teamNames[side].substring(0, 2) : GameCanvas.teamNames[side];
      }
   }

   // Record f of the formation data: one byte, then per player role, slotX (-10..10 across the
   // pitch) and the depths baseY, altY and slotY when attacking, normally and when defending
   // (-16 own goal line .. 16), in 32-unit steps, and a spare byte. The name shown for it is the
   // count of defenders, midfielders and forwards.
   public final void setFormation(int formation) {
      int[] count = new int[4];
      for (int i = 0; i < 11; i++) {
         int pos = formation * 67 + 1 + i * 6;
         Unit u = players[i];
         u.role = GameCanvas.formationData[pos];
         u.slotX = GameCanvas.formationData[pos + 1];
         u.baseY = GameCanvas.formationData[pos + 2];
         u.altY = GameCanvas.formationData[pos + 3];
         u.slotY = GameCanvas.formationData[pos + 4];
         count[u.role]++;
      }
      GameCanvas.formationNames[side] = count[1] + "-" + count[2] + "-" + count[3];
   }

   // Where player u stands in the formation now, in world units, into Unit.unitX/unitY.
   final void slotPosition(Unit u, boolean kickoff) {
      int depth;
      if (kickoff) {
         depth = Math.min(u.altY, -1);
      } else if (attacking) {
         depth = u.baseY - (attackBias + extraAttackBias) / 2;
      } else {
         depth = u.slotY - (defenseBias + extraDefenseBias) / 2;
      }
      int sign = leftToRight ? 1 : -1;
      int x = depth << 13;
      int y = u.slotX << 13;
      if (!kickoff && u.number != 0) {
         // The block follows the ball, a third of the way along and a quarter across.
         x += (Entity.matchBall.posX * sign - x) / 3;
         y += (Entity.matchBall.posY - y) / 4;
      }
      Unit.unitX = GameCanvas.clamp(x, -131072, 131072) * sign;
      Unit.unitY = GameCanvas.clamp(y, -83968, 83968);
   }

   public final void updateTactics() {
      attacking = Unit.ballHolder != null ? Unit.ballHolder.team == this : Unit.lastTouch != null && Unit.lastTouch.team == this;
      if (timer > 0) {
         timer--;
      }
   }

   public final void startTimer(int ticks) {
      timer = ticks;
   }

   public final void startRecovery(int ticks) {
      recovery = ticks;
   }

   final Match opponent() {
      return this == homeTeam ? awayTeam : homeTeam;
   }

   // The outfield player of this team nearest to (x, y), other than except.
   final Unit nearest(int x, int y, Unit except) {
      Unit best = null;
      int bestDistance = Integer.MAX_VALUE;
      for (int i = 1; i < 11; i++) {
         Unit u = players[i];
         int d = GameCanvas.approxHypot(u.posX - x, u.posY - y);
         if (u != except && !u.absent() && d < bestDistance) {
            best = u;
            bestDistance = d;
         }
      }
      return best;
   }

   public static final void startPlay(int code, int side, int x, int y) {
      state = code;
      phase = 0;
      subPhase = 0;
      stateTimer = 0;
      restartSide = side;
      spotX = x;
      spotY = y;
      taker = null;
      Entity.heldOverhead = false;
      keepDistance = false;
      popupY = 0;
      Unit.chargeState = 0;
      switch (code) {
      case 1:
         scorer = 1 - side;
         break;
      case 2:
         resetPositions();
         Entity.placeAt(0, 0);
         taker = takerFor(side, 0, 0);
         takerToSpot();
         Unit.ballHolder = null;
         GameCanvas.setAutoFollowMode(true);
         break;
      case 3:
      case 4:
      case 5:
         popupY = 225;
         Unit.ballHolder = null;
         taker = code == 4 ? teams[side].keeper : takerFor(side, x, y);
         // Opponents keep their distance from the ball unless the human team takes it.
         keepDistance = teams[side].controller != 0;
         break;
      case 8:
         Unit.ballHolder = null;
         kicker = teams[penaltyCount % 2];
         taker = kicker.players[10 - penaltyCount / 2 % 10];
         resetPositions();
         takerToSpot();
         inShootout = true;
         goalScored = false;
         diveSide = 0;
         GameCanvas.setAutoFollowMode(true);
         break;
      case 9:
         frozenUntil = GameCanvas.frameTime + 20;
         break;
      case 15:
         Unit.goals = 0;
         Unit.attempts = 0;
         Unit.hits = 0;
         Unit.finished = false;
         elapsedTicks = 0;
         break;
      }
      if (taker != null && taker.team.controller == 0) {
         Unit.select(taker);
      }
      if (!inMatch) {
         // A new match: the tutorial and the streaker count from its start.
         playTicks = 0;
         hintLevel = 0;
         inMatch = code == 2;
      }
   }

   // The outfield player of side nearest to (x, y); in training the away side has only its keeper.
   private static Unit takerFor(int side, int x, int y) {
      Unit u = teams[side].nearest(x, y, null);
      return u != null ? u : teams[1 - side].nearest(x, y, null);
   }

   // The goal line a team attacks: +x or -x; in the shoot-out every kick goes to +x.
   static final int attackSign(Match team) {
      return state == 8 || GameCanvas.matchPeriod == 99 || team.leftToRight ? 1 : -1;
   }

   private static void takerToSpot() {
      taker.posX = spotX - (taker.team.leftToRight ? 2560 : -2560);
      taker.posY = spotY;
   }

   public static final void update() {
      stateTimer++;
      Unit.possessor = taker;
      switch (state) {
      case 0:
         Unit.keeperSave();
         if (GameCanvas.matchPeriod == 99) {
            updatePenaltyKick();
            break;
         }
         Unit.takeLooseBall();
         if (GameCanvas.gameMode == 0 && invaderDue && ++playTicks == 900) {
            startStreaker();
         }
         break;
      case 1:
         updateGoal();
         break;
      case 2:
         // The score board shows from tick 10; the kick-off goes when the human presses fire, or
         // after a second for the computer.
         if (stateTimer > 10) {
            phase = 3;
         }
         if (stateTimer > 30 && (taker.team.controller != 0 || GameCanvas.wasPressed(256) || GameCanvas.gameMode == 5)) {
            Unit.ballHolder = taker;
            taker.pass(taker.team.nearest(taker.posX - (taker.team.leftToRight ? 40960 : -40960), 20480, taker), 4);
            resume();
         }
         break;
      case 3:
      case 4:
      case 5:
         updateRestart();
         break;
      case 8:
         updatePenalty();
         break;
      case 9:
         if (stateTimer > 60 || stateTimer > 10 && GameCanvas.wasPressed(256)) {
            GameCanvas.finishPeriod();
         }
         break;
      case 14:
         if (stateTimer > 60) {
            startPlay(15, restartSide, 0, 0);
         }
         break;
      case 15:
         phase = 4;
         elapsedTicks++;
         break;
      case 16:
         if (stateTimer > 80) {
            Unit.releaseInvader();
            Unit.releaseChasers();
            startPlay(3, restartSide, Entity.matchBall.posX, Entity.matchBall.posY > 0 ? 87040 : -87040);
         }
         break;
      case 101:
      case 102:
      case 103:
         if (stateTimer > 150 || GameCanvas.wasPressed(8448)) {
            startPlay(state == 103 ? 2 : state + 1, kickoffSide, 0, 0);
         }
         break;
      }
   }

   private static void updateGoal() {
      if (phase == 0 && stateTimer > 14) {
         phase = 1;
      } else if (phase == 1 && stateTimer > 60) {
         phase = 2;
      } else if (phase == 2) {
         // A match with a human side shows the replay of the goal once.
         phase = 3;
         phaseStart = stateTimer;
         if (GameCanvas.gameMode == 0 && homeTeam.controller == 0 && !replayEnded) {
            GameCanvas.setState(2);
            GameCanvas.setMenuState(51);
            return;
         }
      } else if (phase == 3 && (stateTimer - phaseStart > 40 || GameCanvas.wasPressed(256))) {
         replayEnded = false;
         startPlay(2, restartSide, 0, 0);
      }
   }

   private static void updateRestart() {
      if (stateTimer > 120) {
         // A taker that could not reach the spot is put there.
         taker.posX = spotX;
         taker.posY = spotY;
      }
      if (phase == 0) {
         Entity.placeAt(spotX, spotY);
         if (GameCanvas.approxHypot(taker.posX - spotX, taker.posY - spotY) < 2048) {
            // The human's taker waits on the ball in phase 6, with the cursors shown.
            phase = taker.team.controller == 0 ? 6 : 1;
            phaseStart = stateTimer;
            Unit.ballHolder = taker;
            Unit.lastTouch = taker;
            thrower = taker;
            Entity.heldOverhead = state == 3;
            GameCanvas.setTargetMode(false, taker, true);
         }
      } else if (Unit.ballHolder != taker) {
         resume();
      } else if (taker.team.controller != 0 && stateTimer - phaseStart > 25) {
         Unit receiver = taker.team.nearest(taker.team.leftToRight ? taker.posX + 40960 : taker.posX - 40960, taker.posY / 2, taker);
         taker.pass(receiver, state == 3 ? 4 : 1);
         resume();
      }
      if (stateTimer > 60) {
         popupY = 0;
      }
   }

   // Back to open play after a set piece.
   static final void resume() {
      state = 0;
      phase = 0;
      stateTimer = 0;
      taker = null;
      popupY = 0;
      keepDistance = false;
      Entity.heldOverhead = false;
      GameCanvas.setAutoFollowMode(false);
   }

   private static void updatePenalty() {
      if (phase == 0) {
         // Ball on the spot, then the kicker steps up: the human's aims in phase 8, the human's
         // keeper picks his side in phase 3.
         Entity.placeAt(spotX, spotY);
         Unit.ballHolder = taker;
         phase = stateTimer <= 20 ? 0 : kicker.controller == 0 ? 8 : 3;
         subPhase = 1;
         return;
      }
      Match defending = kicker.opponent();
      if (kicker.controller != 0) {
         if (GameCanvas.wasPressed(1) || GameCanvas.wasPressed(64)) {
            diveSide = -1;
         } else if (GameCanvas.wasPressed(16) || GameCanvas.wasPressed(4)) {
            diveSide = 1;
         }
         if (stateTimer > 60) {
            taker.shoot(GameCanvas.randomRange(0, 8), GameCanvas.randomRange(-8704, 8704));
         }
      }
      if (Unit.ballHolder == null) {
         // The kick is in play until it ends; the keeper dives the chosen way, the computer guesses.
         int dive = defending.controller == 0 ? diveSide : GameCanvas.randomRange(-1, 1);
         defending.keeper.dive(dive * 6144);
         state = 0;
         stateTimer = 0;
      }
   }

   // A shoot-out kick ends when the ball stops, leaves the pitch or the keeper holds it.
   private static void updatePenaltyKick() {
      Entity ball = Entity.matchBall;
      if (!goalScored && Entity.ballState != 6 && stateTimer < 60 && Unit.ballHolder == null && Math.abs(ball.posX) < 141568 && Math.abs(ball.posY) < 86016) {
         return;
      }
      penaltyScored[penaltyCount % 10] = goalScored;
      if (goalScored) {
         kicker.goals++;
      }
      penaltyCount++;
      // Five kicks each, then sudden death, until one side cannot be caught.
      int home = homeTeam.goals;
      int away = awayTeam.goals;
      int homeLeft = Math.max(0, 5 - (penaltyCount + 1) / 2);
      int awayLeft = Math.max(0, 5 - penaltyCount / 2);
      Unit.ballHolder = null;
      Entity.heldOverhead = false;
      if (penaltyCount >= 10 ? penaltyCount % 2 == 0 && home != away : home + homeLeft < away || away + awayLeft < home) {
         inShootout = false;
         startPlay(9, kickoffSide, ball.posX, ball.posY);
      } else {
         startPlay(8, kickoffSide, 103936, 0);
      }
   }

   // Play stops for a moment at the whistle that ends a period; only the ball rolls on.
   public static final boolean isFrozen() {
      return GameCanvas.frameTime < frozenUntil;
   }

   public static final void resetPositions() {
      for (int t = 0; t < 2; t++) {
         for (int i = 0; i < 11; i++) {
            Unit u = teams[t].players[i];
            teams[t].slotPosition(u, true);
            u.posX = Unit.unitX;
            u.posY = Unit.unitY;
            u.velX = 0;
            u.velY = 0;
            u.action = 0;
         }
      }
      if (state == 8) {
         // Only the two keepers and the kicker take part in a penalty.
         Match defending = teams[1 - penaltyCount % 2];
         defending.keeper.posX = 134144;
         defending.keeper.posY = 0;
      }
   }

   // Tutorial: every 200 ticks of play the next hint shows until fire is pressed.
   public static final void updateHints() {
      if (!messageShown && ++playTicks % 200 == 0 && hintLevel < 6) {
         hintLevel++;
         messageShown = true;
         messageEndFrame = GameCanvas.frameTime + 20;
      }
   }

   private static void startStreaker() {
      Unit.invader = new Unit();
      Unit.invader.enterPitch(homeTeam, Entity.matchBall.posX > 0 ? -102400 : 102400);
      Unit.chaserCount = 2;
      for (int i = 0; i < 2; i++) {
         Unit.chasers[i] = new Unit();
         Unit.chasers[i].enterPitch(awayTeam, i == 0 ? -135168 : 135168);
      }
      Unit.ballHolder = null;
      Entity.placeAt(Entity.matchBall.posX, Entity.matchBall.posY);
      invaderDue = false;
      outcome = 1;
      startPlay(14, Unit.lastTouch == null ? 0 : 1 - Unit.lastTouch.team.side, 0, 0);
   }
}
