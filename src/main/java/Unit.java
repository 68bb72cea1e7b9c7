/**
 * Runs every unit of sprite kind 9 as a per-tick state machine: onStep dispatches on the order
 * byte, the order routines move the unit through tryStep, turnAndMove and tryStepDirection, and
 * every order change goes through setOrder, which zeroes orderTicks. Grounded subKinds 0, 1 and 2
 * claim GameCanvas.actorSlots by subKind, while airborne subKinds 3 and 4 hunt them:
 * findBestTarget scores the slot units, hasLineOfSight ray-casts over the tile map, findPath fills
 * the path array by breadth-first search and launchAttack fires Projectiles. Contact is settled in
 * onTouch and canInteract (captures, slot claims, pickups, pushes), and lift shafts spawn a linked
 * subKind 7 partner that completeBuild and tickLinked drive. Positions are packed longs holding x
 * in the high and y in the low 32 bits, in units where one tile is 65536.
 */
public final class Unit extends Sprite {
   /**
    * The unit this one chases or holds; set by setTarget, tryAttack, engage and rally, and cleared
    * by patrol, resetOrder, alertAtTile and order 48.
    */
   public Unit target;
   /**
    * Direction bits as listed at setDirection; 4 (+y) until something turns the unit.
    */
   public byte direction = 4;
   /**
    * Distance moved per step, in position units where 4096 is a sixteenth of a tile. Many orders
    * reset it to 4096; turnAndMove with accelerate raises it in 4096 steps toward getMoveSpeed.
    */
   public int movePoints = 4096;
   /**
    * Current state read by onStep. Only setOrder assigns it, so orderTicks and active always
    * change with it.
    */
   public byte order;
   /**
    * Steps spent in the current order. setOrder and onPlace zero it and onStep adds one only on
    * steps that kept the same order, so the first step of a new order reads 0.
    */
   public int orderTicks;
   /**
    * Holds a direction byte for patrol, pursue and scareNearby, but an order byte for wakeUpAt and
    * order 55, so each reader must know which one was stored.
    */
   public long savedDirection;
   /**
    * Set by onTouch and cleared at the start of each onStep; pursue reads it to know the unit
    * entered a tile this step.
    */
   public boolean moved;
   /**
    * Cleared at the start of each onStep and set only by the movement routines, so it means the
    * unit moved during the current step; getShotOrigin, computeStep, findBestTarget and rally read
    * it.
    */
   public boolean moving;
   /**
    * Frame of the last shot that launched; launchAttack and checkLunge measure their cooldowns
    * from it.
    */
   public int lastActionTick;
   /**
    * Frame when rally switched to the player; launchAttack holds fire for 50 frames after it, -1
    * lifts that hold.
    */
   public int lastCooldownTick;
   /**
    * Tile handed to rearmNest when an airborne unit is killed with effects; lift partners get
    * Integer.MIN_VALUE here.
    */
   public int spawnX;
   public int spawnY;
   public long lastPosition;
   public int lastLevel;
   /**
    * Partner of a lift pair; spawnLinked sets it on both units, and tickLinked clears both links
    * when the run ends.
    */
   public Unit linked;
   /**
    * Tile byte that tickLinked writes back at its own tile when the run ends.
    */
   public byte savedTile;
   /**
    * Steps one per tick toward targetTicks in tickLinked; the run ends when the two match.
    */
   public int tickCounter;
   public int targetTicks;
   /**
    * When set, the end of a tickLinked run shifts the shaft tile through finishTileChange and
    * removes this unit.
    */
   public boolean tileDirty;
   public int hitTick;
   public boolean lostTarget;
   /**
    * Shared by every unit: while true, airborne units skip their order logic in onStep but their
    * orderTicks keep counting.
    */
   public static boolean pauseAi;
   /**
    * Think time from scheduleThink; scareNearby ignores a unit until more than 67 frames have
    * passed since it.
    */
   public int lastThink;
   /**
    * Route nodes written by findPath, goal at index 0. Only airborne units get an array, so
    * findPath and followPath need an airborne unit.
    */
   public short[] path;
   /**
    * Index of the node being walked toward. It counts down toward 0 and -1 means no route is left,
    * which follow and pursueTarget check before followPath.
    */
   public int pathIndex;
   /**
    * Frame when follow started chasing a target it could not see; after 250 or 330 frames of that
    * it gives up. -1 means no such chase.
    */
   public int blockedSince;
   /**
    * Frame when followPath first failed to move toward a node; -1 while it is moving.
    */
   public int stuckSince;
   /**
    * Frame of the last ambush dodge; while set, pursue runs at one and a half times speed for up
    * to 5 frames.
    */
   public int pauseTick;
   /**
    * Direction used by holdPosition and attemptMove, set to 1 on their first step.
    */
   public int stepDirection;

   /**
    * Builds a kind 9 sprite, gives it its starting order from kindParams and resets every "none"
    * marker; it is not placed on the map until insertAt, which spawn calls.
    */
   public Unit(byte subKind, int spawnX, int spawnY) {
      super((byte)9, subKind);
      // Each subKind owns paramsPerSubKind[kind] entries of this kindParams row. Column 3 is the
      // starting order, column 2 feeds getMoveSpeed and column 4 feeds randomOffset.
      this.setOrder((byte)GameCanvas.kindParams[kind][GameCanvas.paramsPerSubKind[kind] * subKind + 3]);
      if(this.order != 0) {
         super.active = true;
      }

      this.spawnX = spawnX;
      this.spawnY = spawnY;
      this.setDirection(4);
      // -1 marks "none" for savedTile, hitTick, blockedSince, stuckSince, lastCooldownTick and
      // pauseTick.
      this.savedTile = -1;
      this.hitTick = -1;
      this.blockedSince = -1;
      // Gives lastThink a random start a few frames either side of 0.
      this.scheduleThink(0);
      // Only airborne units walk routes, so only they get the 50-node path array that findPath
      // fills.
      if(this.isAirborne()) {
         this.pathIndex = 0;
         this.path = new short[50];
      }

      this.stuckSince = -1;
      this.lastCooldownTick = -1;
      this.pauseTick = -1;
   }

   /**
    * Creates a unit and inserts it at the centre of tile (tileX, tileY); spawnX and spawnY are
    * kept separately for rearmNest.
    */
   public static Unit spawn(byte subKind, int tileX, int tileY, int spawnX, int spawnY) {
      Unit unit = new Unit(subKind, spawnX, spawnY);
      int pixelX = GameCanvas.tileCentre(tileX);
      int pixelY = GameCanvas.tileCentre(tileY);
      // Packs x into the high half; the mask stops a negative y from sign-extending over the x
      // half.
      unit.insertAt((long)pixelX << 32 | (long)pixelY & 4294967295L);
      // Records the placed position and level right after insertion, as finishTileChange does
      // after a lift run.
      unit.lastPosition = unit.position;
      unit.lastLevel = unit.size;
      return unit;
   }

   /**
    * Number of steps order 16 waits before returning to order 1: 10 for a subKind 2 unit that is
    * not selected, 20 otherwise.
    */
   public final int getPatience() {
      return this.subKind == 2 && GameCanvas.selectedUnit != this?10:20;
   }

   /**
    * Sets lastThink to tick plus a random jitter of about five frames either way, built from the
    * absolute value of a random int modulo 10, minus 5.
    */
   private void scheduleThink(int tick) {
      int random;
      this.lastThink = tick + ((random = Stopwatch.random.nextInt()) < 0?-random:random) % 10 - 5;
   }

   public final void setTarget(Unit newTarget) {
      if(newTarget != this.target) {
         this.target = newTarget;
      }

   }

   /**
    * Called when the unit enters tile (x, y). The selected grounded unit triggers tile effects
    * first, then grounded units may spawn a lift partner; an airborne unit in order 41 on a
    * waypoint tile switches to order 42 instead.
    */
   public final void onTouch(int x, int y) {
      // Two tile readings: the getTileValue result decides lift shafts, the raw tileMap byte
      // decides pickups, doors, bridges and waypoints.
      byte tileValue = GameCanvas.getTileValue(x, y);
      byte tile = GameCanvas.tileMap[x + y * GameCanvas.mapWidth];
      if(this.isGrounded()) {
         if(this == GameCanvas.selectedUnit) {
            this.applyTileEffect(tile, x, y);
         }

         this.spawnLinked(x, y, tileValue);
      } else if(this.isAirborne()) {
         // An airborne unit in order 41 that touches a waypoint tile switches to order 42 instead of
         // linking.
         if(!GameCanvas.isSelected(this) && this.order == 41 && GameCanvas.isWaypointTile(tile)) {
            this.setOrder((byte)42);
         } else {
            this.spawnLinked(x, y, tileValue);
         }
      }

      // Marks that a tile was entered this step; pursue reads it before onStep clears it next
      // time.
      this.moved = true;
   }

   /**
    * Undoes tile effects when the selected unit leaves a tile: a tile 60 that has no kind 9 object
    * at this unit's level goes back to 33 and the bridge is removed, and a subKind 0 unit leaving
    * tile 34 or 35 resets doorExitTick.
    */
   public final void onRelease(int x, int y) {
      if(this == GameCanvas.selectedUnit) {
         byte tile;
         // Tile 60 is what applyTileEffect turns 33 into, so this lookup reverses it once nothing
         // is left on the tile.
         if((tile = GameCanvas.tileMap[x + y * GameCanvas.mapWidth]) == 60 && GameCanvas.findObjectAt(x, y, 9, -1, -1, null, this.size) == null) {
            GameCanvas.tileMap[x + y * GameCanvas.mapWidth] = 33;
            GameCanvas.markRegionDirty(x, y);
            GameCanvas.removeBridge();
            return;
         }

         if(this.subKind == 0 && (tile == 34 || tile == 35)) {
            GameCanvas.doorExitTick = -1;
         }
      }
   }

   /**
    * On a lift shaft tile with no subKind 7 unit yet, spawns one, links the two units both ways
    * and starts order 9, which later ends in completeBuild.
    */
   private void spawnLinked(int x, int y, byte tileValue) {
      if(GameCanvas.isLiftShaft(tileValue) && GameCanvas.findObjectAt(x, y, 9, 7, 0, null, -1) == null) {
         // Integer.MIN_VALUE stands in both spawn fields because the partner is not tied to any
         // tile.
         Unit partner = spawn((byte)7, x, y, Integer.MIN_VALUE, Integer.MIN_VALUE);
         this.linked = partner;
         partner.linked = this;
         this.setOrder((byte)9);
      }

   }

   /**
    * Runs only for the selected unit from onTouch. Pickups change the tile, mark the region dirty
    * and queue cue 8, then return without a new order; the boss trigger, bridge tiles 33 and 60
    * and, for subKind 0, door tiles 34 and 35 start an order.
    */
   private void applyTileEffect(byte tile, int x, int y) {
      byte newOrder;
      // Order 13 runs attemptMove, which sets bossSpawned when it ends.
      if(GameCanvas.isBossTrigger(tile)) {
         newOrder = 13;
      } else {
         if(GameCanvas.isBombPickup(tile)) {
            // Drops a bomb at the selected unit's tile and level, then clears the pickup tile.
            GameCanvas.placeBomb(GameCanvas.selectedUnit.tileX, GameCanvas.selectedUnit.tileY, GameCanvas.selectedUnit.size);
            GameCanvas.tileMap[x + y * GameCanvas.mapWidth] = 0;
            GameCanvas.markRegionDirty(x, y);
            GameCanvas.queueCue(8, true);
            return;
         }

         if(tile == 38) {
            // Spawns effect sprite 21 at the tile, with a level from tileHeight shifted by 12,
            // then clears the tile.
            Sprite.create((byte)21, GameCanvas.packCoords(x, y), GameCanvas.tileHeight(GameCanvas.getTileValue(x, y), false) << 12);
            GameCanvas.gainEnergy();
            GameCanvas.tileMap[x + y * GameCanvas.mapWidth] = 0;
            GameCanvas.markRegionDirty(x, y);
            GameCanvas.queueCue(8, true);
            return;
         }

         if(tile == 34 || tile == 35) {
            // Only subKind 0 passes through doors; order 8 walks it to the tile centre and then
            // records doorExitTick.
            if(GameCanvas.selectedUnit.subKind == 0) {
               this.setOrder((byte)8);
               GameCanvas.markRegionDirty(x, y);
               return;
            }

            return;
         }

         if(tile == 33) {
            GameCanvas.tileMap[x + y * GameCanvas.mapWidth] = 60;
            GameCanvas.markRegionDirty(x, y);
            this.setOrder((byte)19);
            // The effect sprite kind depends on whether tryLayBridge succeeded: 9 when it did, 10
            // when it did not.
            boolean editing = GameCanvas.tryLayBridge();
            Sprite effect = Sprite.create(editing?(byte)9:(byte)10, GameCanvas.packCoords(x, y), GameCanvas.selectedUnit.size);
            effect.flags = 13408614;
            return;
         }

         // Any tile other than 60 has no effect; standing on an existing tile 60 only restarts
         // order 19.
         if(tile != 60) {
            return;
         }

         newOrder = 19;
      }

      this.setOrder(newOrder);
   }

   /**
    * True for subKinds 0 to 4, the grounded and airborne groups; isBlocking is its exact negation.
    */
   public final boolean isPassable() {
      return this.isAirborne() || this.isGrounded();
   }

   public final boolean isBlocking() {
      return !this.isAirborne() && !this.isGrounded();
   }

   /**
    * Removes the unit from the sprite list; with effects, a grounded unit also calls selectMember
    * and leaves sprite 1, and an airborne unit leaves sprites 0 and 15 and rearms the nest at its
    * spawn tile.
    */
   public final void kill(boolean withEffects) {
      if(withEffects) {
         if(this.isGrounded()) {
            GameCanvas.selectMember(this.subKind);
            long origin = this.position;
            int radius = 32768;
            int angle = 270;
            // The effect sits half a tile (32768) from the unit along angle 270, with sinScaled
            // taken at angle + 90 for x and at angle for y.
            int effectX = (int)(origin >> 32) + GameCanvas.sinScaled(angle + 90, radius);
            int effectY = (int)origin + GameCanvas.sinScaled(angle, radius);
            Sprite.create((byte)1, (long)effectX << 32 | (long)effectY & 4294967295L, this.size);
         } else if(this.isAirborne()) {
            Sprite.create((byte)0, this.position, this.size);
            // Sprite 15 carries this unit's subKind in its flags.
            Sprite.create((byte)15, this.position, this.size).flags = this.subKind;
            GameCanvas.rearmNest(this.spawnX, this.spawnY);
         }
      }

      // Only a sprite still in the list is removed, so a second kill does not remove twice.
      if(super.inList) {
         this.remove();
      }

   }

   /**
    * Resets motion when the unit is placed; a grounded unit that sits in an actor slot starts
    * order 14, which holdPosition runs.
    */
   public final void onPlace() {
      this.movePoints = 4096;
      this.moving = false;
      this.hitCount = 0;
      this.lastTick = 0;
      if(this.isGrounded()) {
         boolean inSlot = false;

         for(int slot = 2; slot >= 0; --slot) {
            if(this == GameCanvas.actorSlots[slot]) {
               inSlot = true;
            }
         }

         if(inSlot) {
            this.setOrder((byte)14);
         }
      }

      // Zeroed here as well because setOrder skips the reset when the order is already 14 or no
      // slot matched, and holdPosition needs orderTicks 0 to set its step direction.
      this.orderTicks = 0;
      this.refreshSlot();
   }

   /**
    * Returns 15 for subKinds 0 to 4, 21 for subKind 8 and 16 for every other subKind.
    */
   public final int getTileSize() {
      if(this.subKind != 1 && !this.isAirborne()) {
         if(this.subKind == 2) {
            return 15;
         } else if(this.subKind == 0) {
            return 15;
         } else {
            return this.subKind == 8?21:16;
         }
      } else {
         return 15;
      }
   }

   /**
    * Returns frame 2 for subKinds 0 to 4 and 0 for the rest.
    */
   public final int getFrame() {
      if(this.subKind != 1 && !this.isAirborne()) {
         if(this.subKind == 2) {
            return 2;
         } else {
            return this.subKind == 0?2:0;
         }
      } else {
         return 2;
      }
   }

   /**
    * Advances the unit by one step: dispatches on order, lets the chosen routine move it or switch
    * orders, then counts the step in orderTicks if the order did not change.
    */
   public final void onStep() {
      // Order 1 returns before the counter at the end, so orderTicks stays frozen in order 1.
      if(this.order == 1) {
         return;
      }

      // Cleared first so that only a routine that actually moves the unit leaves moving true for
      // this step.
      this.moving = false;
      // Compared at the end: a step that switched orders must not add to the fresh orderTicks that
      // setOrder set to 0.
      byte previousOrder = this.order;
      this.moved = false;
      // Order 0 does nothing, and while pauseAi is set airborne units do nothing either.
      if((!pauseAi || !this.isAirborne()) && this.order != 0) {
         if(this.order == 40) {
            patrol(this);
         } else if(this.order == 41) {
            pursue(this);
         } else if(this.order == 42) {
            // Order 42 walks to the tile's packed position and hands over to order 43 once there,
            // blocked, or past 20 steps.
            this.movePoints = 4096;
            if(!this.tryStep(-1, 0, 1) || this.orderTicks > 20) {
               this.setOrder((byte)43);
            }
         } else if(this.order == 43) {
            wanderStep(this);
         } else if(this.order == 44) {
            revertDirection(this);
         } else if(this.order == 45) {
            engage(this);
         } else if(this.order == 52) {
            follow(this);
         } else if(this.order == 53) {
            pursueTarget(this);
         } else if(this.order == 46) {
            moveToTarget(this);
         } else if(this.order == 47) {
            closeIn(this);
         } else if(this.order == 48) {
            // Order 48 is entered through resetOrder and waits 10 steps before turning toward the
            // player and resuming order 41.
            if(this.orderTicks > 10) {
               this.target = null;
               this.lostTarget = true;
               long playerPosition = GameCanvas.selectedUnit.position;
               byte facing;
               int offsetX;
               int offsetY;
               // turn along the axis the unit is not currently facing
               if((((facing = this.direction) & 2) == 0?0:1) + ((facing & 8) == 0?0:-1) == 0) {
                  offsetX = (int)(playerPosition >> 32) - (int)(this.position >> 32);
                  offsetY = 0;
               } else {
                  offsetX = 0;
                  offsetY = (int)playerPosition - (int)this.position;
               }

               this.setDirection(GameCanvas.quadrantBits(offsetX, offsetY));
               this.setOrder((byte)41);
            }
         } else if(this.order == 49) {
            // Order 49 follows a clear patrol line; a target found ends it at once, otherwise it
            // returns to 41 after 10 steps.
            if(!tryAttack(this, false, false) && this.orderTicks > 10) {
               this.setOrder((byte)41);
            }
         } else if(this.order == 50) {
            // Order 50 is a 3-step pause before engaging in order 45.
            if(this.orderTicks > 3) {
               this.setOrder((byte)45);
            }
         } else if(this.order == 16) {
            // Order 16 lasts getPatience steps, 10 or 20, then returns to order 1.
            if(this.orderTicks > this.getPatience()) {
               this.setOrder((byte)1);
            }
         } else if(this.order == 17) {
            Unit captor;
            // Looks for a nearby unit with argument 3 first and falls back to argument 4.
            if((captor = GameCanvas.findUnitNear(this.tileX, this.tileY, 3, -1, null)) == null) {
               captor = GameCanvas.findUnitNear(this.tileX, this.tileY, 4, -1, null);
            }

            // A unit found near this one keeps it held. When every filled slot is held the game
            // ends; otherwise energy drops once every 40 frames. With no unit near, this one
            // is freed, and the level's parity picks sound cue 4 or 5.
            if(captor != null) {
               boolean anyFree = false;

               for(int slot = 2; slot >= 0; --slot) {
                  Unit member;
                  // Any filled slot whose unit is not held in order 17 keeps the game going.
                  if((member = GameCanvas.actorSlots[slot]) != null && member.order != 17) {
                     anyFree = true;
                     break;
                  }
               }

               if(!anyFree) {
                  GameCanvas.gameOver = true;
               } else if(GameCanvas.frameTicks % 40L == 0L) {
                  GameCanvas.loseEnergy();
               }
            } else {
               // Being freed sends the unit back to order 1; the cue is 4 on even levels and 5 on
               // odd ones.
               this.setOrder((byte)1);
               GameCanvas.queueCue(4 + (GameCanvas.currentLevel & 1), true);
            }
         } else if(this.order == 15) {
            cancelSelection();
         } else if(this.order == 10) {
            tickLinked(this);
         } else if(this.order == 12) {
            if(isTileFree(this)) {
               this.setOrder((byte)11);
            }
         } else if(this.order == 11) {
            flipTile(this);
         } else if(this.order == 8) {
            this.movePoints = 4096;
            // Order 8 walks toward the tile's packed position and, once there, blocked or past 20
            // steps, records doorExitTick and returns to order 1.
            if(!this.tryStep(this.direction, 0, 1) || this.orderTicks > 20) {
               GameCanvas.doorExitTick = (int)GameCanvas.frameTicks;
               this.setOrder((byte)1);
            }
         } else if(this.order == 9) {
            this.movePoints = 4096;
            // Order 9 is the lift approach from spawnLinked; it ends the same way but calls
            // completeBuild, which uses linked.
            if(!this.tryStep(this.direction, 0, 1) || this.orderTicks > 20) {
               completeBuild(this);
            }
         } else if(this.order == 18) {
            // Order 18 waits at least 6 steps and then ends on any pressed key.
            if(this.orderTicks > 5 && GameCanvas.keyState != 0) {
               this.setOrder((byte)1);
            }
         } else if(this.order == 13) {
            this.attemptMove();
         } else if(this.order == 14) {
            this.holdPosition();
         } else if(this.order == 4) {
            this.advance(2, true);
         } else if(this.order == 5) {
            this.advance(8, true);
         } else if(this.order == 6) {
            this.advance(2, false);
         } else if(this.order == 7) {
            this.advance(8, false);
         } else if(this.order == 19) {
            if(!this.tryStep(-1, 0, 1) || this.orderTicks > 20) {
               this.setOrder((byte)1);
            }
         } else if(this.order == 55) {
            long home = GameCanvas.packCoords(this.tileX, this.tileY);
            int homeX = (int)(home >> 32);
            int homeY = (int)home;
            int currentX = (int)(this.position >> 32);
            int currentY = (int)this.position;
            int deltaX;
            int deltaY;
            // Order 55 eases the unit back toward its tile's packed position by halving the gap on
            // each step. Example: 32768 off on x goes to 16384, then 8192, then 4096, and at 4096
            // (below 8192) the saved order is restored.
            if(this.orderTicks <= 3 && (((deltaX = currentX - homeX) < 0?-deltaX:deltaX) >= 8192 || ((deltaY = currentY - homeY) < 0?-deltaY:deltaY) >= 8192)) {
               // homeX + currentX is added before the shift, so this is the midpoint of the two.
               int midX = homeX + currentX >> 1;
               int midY = homeY + currentY >> 1;
               this.moveTo((long)midX << 32 | (long)midY & 4294967295L);
               this.moving = true;
            } else {
               // savedDirection holds the order that was active before the push
               this.setOrder((byte)this.savedDirection);
            }
         } else if(this.order == 21) {
            GameCanvas.advanceAlongY(this);
         }
      }

      // Counts the step only when the order survived it, so setOrder's zero is the first value the
      // new order sees.
      if(this.order == previousOrder) {
         ++this.orderTicks;
      }

   }

   /**
    * Slides the unit 4096 along x per step, +x when dir has bit 2 and -x when it has bit 8, so 16
    * steps cover one tile. At step 16 it vanishes or snaps to its tile and goes idle in order 0.
    */
   public final void advance(int dir, boolean vanish) {
      if(this.orderTicks == 16) {
         if(vanish) {
            this.remove();
            return;
         }

         this.moveTo(GameCanvas.packCoords(this.tileX, this.tileY));
         this.setOrder((byte)0);
         return;
      }

      // Only the x bits of dir are read; y never changes here.
      int newX = (int)(this.position >> 32) + ((((dir & 2) == 0?0:1) + ((dir & 8) == 0?0:-1)) << 12);
      int newY = (int)this.position;
      this.moveTo((long)newX << 32 | (long)newY & 4294967295L);
      // The non-vanishing orders 6 and 7 run collides at each new position; crushIfPushed kills a
      // unit pushed by a subKind 6 unit in one of these orders.
      if(this.order == 6 || this.order == 7) {
         this.collides(this.position);
      }

   }

   public final void tick() {
      this.updateVisible();
   }

   /**
    * A false result means the contact is ignored, and a unit never interacts with its own
    * projectile. When a grounded unit meets an airborne one, a capture is tried through
    * tryCapture. When the selected unit meets a grounded one, it tries a slot claim. Pairs that
    * involve subKind 6 go on to crushIfPushed.
    */
   public final boolean canInteract(Sprite other) {
      // A unit never interacts with a projectile it fired.
      if(other instanceof Projectile) {
         if(((Projectile)other).owner == this) {
            return false;
         }
      } else if(other instanceof Unit) {
         Unit otherUnit;
         Unit first;
         Unit second;
         if((otherUnit = (Unit)other).isGrounded()) {
            if(this == GameCanvas.selectedUnit) {
               return tryClaimSlot(otherUnit);
            }

            // Two grounded units never interact with each other, unless one is the selected unit,
            // which was handled above.
            if(this.isGrounded()) {
               return false;
            }

            if(this.isAirborne()) {
               return tryCapture(this, otherUnit);
            }

            // Units other than subKind 6 take contact from a grounded unit normally; subKind 6
            // goes on to the crush check.
            if(this.subKind != 6) {
               return true;
            }

            first = otherUnit;
            second = this;
         } else if(otherUnit.isAirborne()) {
            // Two airborne units always take contact normally.
            if(this.isAirborne()) {
               return true;
            }

            if(this.isGrounded()) {
               return tryCapture(otherUnit, this);
            }

            if(this.subKind != 6) {
               return true;
            }

            first = otherUnit;
            second = this;
         } else {
            // Neither unit in this branch is grounded or airborne.
            if(otherUnit.subKind == 5) {
               if(this == GameCanvas.selectedUnit) {
                  int otherX = otherUnit.tileX;
                  int otherY = otherUnit.tileY;
                  // The selected unit collects a subKind 5 unit standing on an item spot
                  // and leaves an effect in its place. Anywhere else it only touches it, and other
                  // units ignore it.
                  if(GameCanvas.isItemSpot(GameCanvas.tileMap[otherX + otherY * GameCanvas.mapWidth])) {
                     Sprite.create((byte)20, otherUnit.position, otherUnit.size);
                     otherUnit.remove();
                     return false;
                  }

                  return true;
               }

               // A subKind 5 unit is ignored by every unit except the selected one.
               return false;
            }

            if(otherUnit.subKind == 7) {
               if(otherUnit.order == 11) {
                  // A lift partner in order 11 blocks every unit except one in order 9, which is
                  // walking onto it.
                  return this.order != 9;
               }

               if(otherUnit.order == 10) {
                  // A lift partner in order 10 only meets units facing straight toward its tile.
                  int towards = GameCanvas.quadrantBits(otherUnit.tileX - this.tileX, otherUnit.tileY - this.tileY);
                  return this.direction == towards;
               }

               return false;
            }

            // Past here the other unit is subKind 6 and this one is grounded or airborne, the
            // reverse of the two earlier crush cases.
            if(otherUnit.subKind != 6 || !this.isGrounded() && !this.isAirborne()) {
               return true;
            }

            first = this;
            second = otherUnit;
         }

         // In each crush case first is the grounded or airborne unit and second the subKind 6
         // unit, matching crushIfPushed's victim and pusher.
         crushIfPushed(first, second);
      }

      return true;
   }

   /**
    * Kills the victim with effects only when both stand at the same level and the pusher is
    * sliding in order 6 or 7.
    */
   private static void crushIfPushed(Unit victim, Unit pusher) {
      if(victim.size == pusher.size) {
         byte pusherOrder;
         if((pusherOrder = pusher.order) == 6 || pusherOrder == 7) {
            victim.kill(true);
         }

      }
   }

   public final boolean isTarget() {
      return true;
   }

   /**
    * Switches to newOrder, zeroes orderTicks and makes the sprite active for any non-zero order;
    * setting the current order again changes nothing, orderTicks included.
    */
   public final void setOrder(byte newOrder) {
      if(this.order == newOrder) {
         return;
      }

      this.order = newOrder;
      this.orderTicks = 0;
      super.active = newOrder != 0;
      // For the selected unit each change also records the hint time, and in scene 12 queues cue
      // 6.
      if(GameCanvas.isSelected(this)) {
         if(GameCanvas.currentScene == 12) {
            GameCanvas.queueCue(6, false);
         }

         GameCanvas.lastHintTime = (int)GameCanvas.frameTicks;
      }

   }

   /**
    * Speed in position units from kindParams column 2: airborne units use (value << 12) / 100,
    * grounded ones (value << 12) * 80 / 6000. Example: a grounded value of 100 gives 32768000 /
    * 6000 = 5461.
    */
   public final int getMoveSpeed() {
      boolean airborne;
      int baseSpeed;
      int divisor;
      if(airborne = this.isAirborne()) {
         baseSpeed = GameCanvas.kindParams[kind][GameCanvas.paramsPerSubKind[kind] * this.subKind + 2] << 12;
         divisor = 100;
      } else {
         baseSpeed = (GameCanvas.kindParams[kind][GameCanvas.paramsPerSubKind[kind] * this.subKind + 2] << 12) * 80;
         divisor = 6000;
      }

      int speed = baseSpeed / divisor;
      // On a slope, facing along y cuts the speed to a third.
      if(GameCanvas.isSlope(this.getSlotKind()) && (this.direction == 1 || this.direction == 4)) {
         speed /= 3;
      }

      if(airborne) {
         speed = 100 * speed / 100;
      }

      // Never returns less than 4096, a sixteenth of a tile per step; an airborne value of 50
      // gives 2048 and is raised to 4096.
      return speed > 4096?speed:4096;
   }

   /**
    * Only forwards to GameCanvas.updatePlayer; order 15 calls it on each step.
    */
   public static final void cancelSelection() {
      GameCanvas.updatePlayer();
   }

   /**
    * Direction bits from quadrantBits for the offset from this unit to the other.
    */
   public final int directionTo(Unit other) {
      long otherPosition = other.position;
      int offsetX = (int)(otherPosition >> 32) - (int)(this.position >> 32);
      return GameCanvas.quadrantBits(offsetX, (int)otherPosition - (int)this.position);
   }

   /**
    * Moves toward the packed position packCoords gives for the unit's own tile; see tryMoveTo for
    * reach and the result.
    */
   public final boolean tryStep(int dir, int offsetTiles, int reach) {
      return this.tryMoveTo(dir, offsetTiles, reach, GameCanvas.packCoords(this.tileX, this.tileY));
   }

   /**
    * Returns true when the unit moved halfway toward goal this step; false when it was already
    * close enough (then it snaps onto goal if free) or when the halfway point is blocked. Only one
    * axis moves per step, x first.
    */
   private boolean tryMoveTo(int dir, int offsetTiles, int reach, long goal) {
      int goalX = (int)(goal >> 32);
      // offsetTiles is added to the goal's y in units of 4096.
      int goalY = (int)goal + (offsetTiles << 12);
      int currentX = (int)(this.position >> 32);
      int currentY = (int)this.position;
      int deltaX = goalX - currentX;
      int deltaY = goalY - currentY;
      int distanceX = deltaX < 0?-deltaX:deltaX;
      // reach is in units of 4096 on x while y always allows 4096. Example: reach 1 and 3 tiles
      // away on x gives 196608 > 4096, so the unit moves halfway along x.
      if(distanceX <= reach << 12 && (deltaY < 0?-deltaY:deltaY) <= 4096) {
         this.moving = false;
         this.tryPosition(goalX, goalY);
         return false;
      }

      // When x is within 4096 the halfway move is made on y instead; either way tryPosition
      // returns true when blocked.
      if(distanceX > 4096) {
         if(this.tryPosition(currentX + goalX >> 1, currentY)) {
            this.moving = false;
            return false;
         }
      } else if(this.tryPosition(currentX, currentY + goalY >> 1)) {
         this.moving = false;
         return false;
      }

      // With dir -1 the facing follows the offset to goal; otherwise dir is kept whatever the
      // motion.
      int newDirection;
      if(dir != -1) {
         newDirection = dir;
      } else {
         newDirection = (byte)GameCanvas.quadrantBits(deltaX, deltaY);
      }

      this.setDirection(newDirection);
      this.moving = true;
      return true;
   }

   /**
    * Places the unit at (x, y) when collides reports nothing; returns true when blocked and the
    * unit stayed where it was.
    */
   private final boolean tryPosition(int x, int y) {
      boolean blocked;
      if(!(blocked = this.collides((long)x << 32 | (long)y & 4294967295L))) {
         GameCanvas.placeUnitAt(this, x, y, false);
      }

      return blocked;
   }

   /**
    * Walks the unit in stepDirection at 4096 per step without accelerating, then returns to order
    * 1.
    */
   public final void holdPosition() {
      if(this.orderTicks == 0) {
         // 1 is the -y bit.
         this.stepDirection = 1;
      }

      this.movePoints = 4096;
      this.turnAndMove(this.stepDirection, false, false);
      // Runs until orderTicks passes 25 for the selected unit or 15 for others; steps 0 to 15 give
      // 16 moves of 4096, one tile, when nothing blocks.
      if(this.orderTicks > (this == GameCanvas.selectedUnit?25:15)) {
         this.moving = false;
         this.setOrder((byte)1);
      }

   }

   /**
    * Order 13 walks the unit -y like holdPosition; it ends in order 0 with bossSpawned set when
    * blocked or after step 19.
    */
   public final void attemptMove() {
      if(this.orderTicks == 0) {
         this.stepDirection = 1;
      }

      this.movePoints = 4096;
      boolean stepped = this.turnAndMove(this.stepDirection, false, false);
      this.moving = true;
      // A single blocked step ends the walk, unlike holdPosition, which ends only on its step
      // count.
      if(!stepped || this.orderTicks > 19) {
         this.setOrder((byte)0);
         GameCanvas.bossSpawned = true;
      }

   }

   public final boolean isAirborne() {
      return this.subKind == 3 || this.subKind == 4;
   }

   public final boolean isGrounded() {
      return this.subKind == 1 || this.subKind == 0 || this.subKind == 2;
   }

   /**
    * Chooses an animation step. Normally it returns index * (total / parts), plus randomOffset %
    * partSize while moving; held or waiting units in scene 12 cycle hitCount % total instead.
    * Example: total 12, parts 3, index 2 gives 8 plus up to 3.
    */
   public final int computeStep(int total, int parts, int index) {
      if(this.order != 17 && this.order != 16 || GameCanvas.currentScene != 12) {
         int partSize = total / parts;
         int step = index * partSize;
         if(this.moving) {
            step += this.randomOffset() % partSize;
         } else {
            this.hitCount = 0;
         }

         return step;
      } else {
         // hitCount goes up by one on each call, so the result steps through 0 to total - 1 and
         // wraps.
         ++this.hitCount;
         return this.hitCount % total;
      }
   }

   /**
    * Passes kindParams column 4 for this subKind to countTicks.
    */
   public final int randomOffset() {
      return countTicks(GameCanvas.kindParams[kind][GameCanvas.paramsPerSubKind[kind] * this.subKind + 4]);
   }

   // direction bits: 1 = -y, 2 = +x, 4 = +y, 8 = -x
   public final void setDirection(int dir) {
      // dir 0 leaves the facing unchanged. For the selected unit, a real turn records the last
      // non-zero step on each axis in lastStepX and lastStepY.
      if(dir != 0) {
         // Only a real turn of the selected unit records lastStepX and lastStepY; a zero component
         // leaves the old value.
         if(this == GameCanvas.selectedUnit && dir != this.direction) {
            int stepX = ((dir & 2) == 0?0:1) + ((dir & 8) == 0?0:-1);
            int stepY = ((dir & 4) == 0?0:1) + ((dir & 1) == 0?0:-1);
            if(stepX != 0) {
               GameCanvas.lastStepX = stepX;
            }

            if(stepY != 0) {
               GameCanvas.lastStepY = stepY;
            }
         }

         this.direction = (byte)dir;
      }
   }

   /**
    * Tries one step in dir, then faces dir whether or not it moved. dir 0 does nothing and returns
    * false.
    */
   public final boolean turnAndMove(int dir, boolean slide, boolean accelerate) {
      if(dir == 0) {
         return false;
      } else {
         boolean stepped;
         if(stepped = this.tryStepDirection(dir, slide)) {
            this.moving = true;
            if(accelerate) {
               int maxSpeed = this.getMoveSpeed();
               // Clamps to the current top speed, then adds 4096 if below it. Example: top 10000
               // gives 4096, 8192, 12288, then 10000 on the next step.
               if(this.movePoints > maxSpeed) {
                  this.movePoints = maxSpeed;
               }

               if(this.movePoints < maxSpeed) {
                  this.movePoints += 4096;
               }
            }
         } else if(accelerate && this.movePoints > 4096) {
            this.movePoints -= 4096;
         }

         this.setDirection(dir);
         return stepped;
      }
   }

   /**
    * Moves the unit movePoints along dir, or slides it along a blocking edge. Returns true only
    * when it was placed at a new position.
    */
   public final boolean tryStepDirection(int dir, boolean slide) {
      if(slide) {
         this.setDirection(dir);
      }

      // work along the movement axis ("main") and the axis across it ("cross")
      boolean vertical = (dir & 5) != 0;
      int crossStep;
      int mainStep;
      int crossPos;
      int mainPos;
      int crossSize;
      int mainSize;
      int mainTile;
      // Bits 1 and 4 make the move vertical, so main is y and cross is x; otherwise main is x and
      // cross is y.
      if(vertical) {
         crossStep = ((dir & 2) == 0?0:1) + ((dir & 8) == 0?0:-1);
         mainStep = ((dir & 4) == 0?0:1) + ((dir & 1) == 0?0:-1);
         crossPos = (int)(this.position >> 32);
         mainPos = (int)this.position;
         crossSize = this.getHalfWidth();
         mainSize = this.getHalfHeight();
         mainTile = this.tileY;
      } else {
         crossStep = ((dir & 4) == 0?0:1) + ((dir & 1) == 0?0:-1);
         mainStep = ((dir & 2) == 0?0:1) + ((dir & 8) == 0?0:-1);
         crossPos = (int)this.position;
         mainPos = (int)(this.position >> 32);
         crossSize = this.getHalfHeight();
         mainSize = this.getHalfWidth();
         mainTile = this.tileX;
      }

      int newCross = crossPos;
      int startMain = mainPos;
      int crossHalf = crossSize >> 1;
      int mainHalf = mainSize >> 1;
      // The probe sits mainSize >> 1 plus this step's movePoints ahead of the body, so a blocking
      // tile is seen before the body enters it. isMoveBlocked is asked only when that probe crosses
      // into a new tile along the main axis, and a true result is treated as blocked.
      int leadEdge = mainPos + mainStep * ((mainSize >> 1) + this.movePoints);
      int checkX;
      int checkY;
      if(vertical) {
         checkX = crossPos;
         checkY = leadEdge;
      } else {
         checkX = leadEdge;
         checkY = crossPos;
      }

      int resultDir;
      // A probe outside the valid map area counts as fully blocked.
      if(!GameCanvas.isValidPosition(checkX, checkY)) {
         resultDir = 0;
      } else {
         int leadTile;
         // Tile index of the probe; when it is still the unit's own tile, nothing new is entered
         // and the move goes ahead.
         if((leadTile = (leadEdge < 0?leadEdge - 65536:leadEdge) >> 16) != mainTile) {
            int lowEdge = crossPos - (crossSize >> 1);
            int lowTile = (lowEdge < 0?lowEdge - 65536:lowEdge) >> 16;
            int blocked;
            if(vertical) {
               blocked = GameCanvas.isMoveBlocked(this, lowTile, leadTile, crossPos, leadEdge, this.size, true, false)?1:0;
            } else {
               blocked = GameCanvas.isMoveBlocked(this, leadTile, lowTile, leadEdge, crossPos, this.size, true, false)?1:0;
            }

            int highEdge = crossPos + (crossSize >> 1) - 1;
            int highTile = (highEdge < 0?highEdge - 65536:highEdge) >> 16;
            // The second corner matters only if the first is blocked or the body spans two tiles
            // across; otherwise both corners are in the same tile. blocked is 1 for the low
            // corner, 2 for the high and 3 for both.
            if(blocked != 0 || lowTile != highTile) {
               if(vertical) {
                  blocked |= GameCanvas.isMoveBlocked(this, highTile, leadTile, crossPos, leadEdge, this.size, true, false)?2:0;
               } else {
                  blocked |= GameCanvas.isMoveBlocked(this, leadTile, highTile, leadEdge, crossPos, this.size, true, false)?2:0;
               }

               // one corner blocked: slide around it
               if(blocked == 1) {
                  resultDir = vertical?2:4;
               } else if(blocked == 2) {
                  resultDir = vertical?8:1;
               } else if(blocked == 3) {
                  resultDir = 0;
               } else {
                  resultDir = dir;
               }
            } else {
               resultDir = dir;
            }
         } else {
            resultDir = dir;
         }
      }

      int newMain;
      if(resultDir != dir) {
         // Snaps the main axis to where the body's leading half-edge meets the tile edge. Example:
         // mainTile 3, mainStep +1, mainHalf 8192 gives 196608 + 32768 + 24576 = 253952, whose
         // edge 262144 starts tile 4.
         int alignedMain = (mainTile << 16) + 32768 + mainStep * (32768 - mainHalf);
         if(mainStep * (alignedMain - startMain) <= 0) {
            // Already at that edge, a sliding move turns sideways: movePoints becomes the smaller
            // of top speed and the distance to the aligned cross position, and the side step runs
            // once with slide off.
            if(slide && resultDir != 0) {
               int alignedCross = ((vertical?this.tileX:this.tileY) << 16) + 32768 + crossStep * (32768 - crossHalf);
               int distance = alignedCross - newCross;
               int maxSpeed = this.getMoveSpeed();
               int absDistance = distance < 0?-distance:distance;
               this.movePoints = maxSpeed < absDistance?maxSpeed:absDistance;
               return this.tryStepDirection(resultDir, false);
            }

            return false;
         }

         newMain = alignedMain;
      } else {
         // A free move goes movePoints along main; crossStep is 0 for a single vertical or
         // horizontal bit, so only combined bits move across.
         newCross = crossPos + crossStep * this.movePoints;
         newMain = mainPos + mainStep * this.movePoints;
      }

      int newX;
      int newY;
      if(vertical) {
         newX = newCross;
         newY = newMain;
      } else {
         newX = newMain;
         newY = newCross;
      }

      // The final position must also pass collides, and the unit must still be in the sprite list.
      if(this.collides((long)newX << 32 | (long)newY & 4294967295L)) {
         return false;
      }

      if(!super.inList) {
         return false;
      }

      // placeUnitAt moves the unit and refreshSlot updates its slot.
      GameCanvas.placeUnitAt(this, newX, newY, false);
      this.refreshSlot();
      return true;
   }

   /**
    * Returns where a shot starts, offset from the unit by a fixed table for facings 1, 2 and 4;
    * any other facing uses the last case. Moving units use the larger offsets, such as 40960
    * instead of 16384 on x for facing 2.
    */
   public final long getShotOrigin() {
      int offsetX;
      int offsetY;
      switch(this.direction) {
      case 1:
         offsetX = 24576;
         offsetY = this.moving?-24576:-12288;
         break;
      case 2:
         offsetX = this.moving?40960:16384;
         offsetY = this.moving?-4096:0;
         break;
      case 4:
         offsetX = -24576;
         offsetY = this.moving?24576:4096;
         break;
      default:
         offsetX = this.moving?-40960:-16384;
         offsetY = this.moving?-4096:0;
      }

      long origin = this.position;
      long offset = (long)offsetX << 32 | (long)offsetY & 4294967295L;
      // Adds the two offsets half by half, so x and y are added on their own.
      return (long)((int)(origin >> 32) + (int)(offset >> 32)) << 32 | (long)((int)origin + (int)offset) & 4294967295L;
   }

   /**
    * Order 40 drops the target and looks for a clear patrol line; failing that it marks the target
    * lost and scatters from savedDirection.
    */
   public static final void patrol(Unit unit) {
      unit.target = null;
      if(!tryPatrolStep(unit)) {
         unit.lostTarget = true;
         scatterFrom(unit, (int)unit.savedDirection, true);
      }

   }

   /**
    * Tries three directions from a random start, rotating with rotateBitRight, and takes the first
    * whose line reaches a waypoint tile before a blocked one, switching to order 49.
    */
   private static boolean tryPatrolStep(Unit unit) {
      int random;
      int dir = 1 << (((random = Stopwatch.random.nextInt()) < 0?-random:random) & 3);

      for(int attempt = 2; attempt >= 0; --attempt) {
         if(isPathClear(unit, unit.tileX, unit.tileY, unit.size, dir)) {
            unit.lostTarget = false;
            unit.setDirection(dir);
            unit.setOrder((byte)49);
            return true;
         }

         dir = GameCanvas.rotateBitRight(dir);
      }

      return false;
   }

   /**
    * Picks a random turn sense, then tries three directions starting next to startDir (or from a
    * random one for 0), taking the first whose neighbouring tile isMoveBlocked clears. If all
    * three fail, order and direction stay as they were.
    */
   private static void scatterFrom(Unit unit, int startDir, boolean patrolling) {
      int random;
      boolean clockwise = ((random = Stopwatch.random.nextInt()) < 0?-random:random) % 2 == 0;
      int dir;
      if(startDir != 0) {
         dir = clockwise?GameCanvas.rotateBitRight(startDir):GameCanvas.mirrorBit(startDir);
      } else {
         int randomDir;
         dir = 1 << (((randomDir = Stopwatch.random.nextInt()) < 0?-randomDir:randomDir) & 3);
      }

      for(int attempt = 2; attempt >= 0; --attempt) {
         int nextX = unit.tileX + (((dir & 2) == 0?0:1) + ((dir & 8) == 0?0:-1));
         int nextY = unit.tileY + (((dir & 4) == 0?0:1) + ((dir & 1) == 0?0:-1));
         long pixel = GameCanvas.packCoords(nextX, nextY);
         // Only the single adjacent tile is tested, at its packed position and the unit's own
         // level.
         if(!GameCanvas.isMoveBlocked(unit, nextX, nextY, (int)(pixel >> 32), (int)pixel, unit.size, true, false)) {
            unit.setDirection(dir);
            unit.setOrder(patrolling?(byte)49:(byte)41);
            return;
         }

         // Each failed try turns one more step in the same sense chosen above.
         dir = clockwise?GameCanvas.rotateBitRight(dir):GameCanvas.mirrorBit(dir);
      }

   }

   /**
    * True only when the straight line, starting at the tile next to start in dir, reaches a
    * waypoint tile before any blocked tile. Leaving the map counts as not clear. On slopes the
    * checked level rises by 4096 per tile when heading -y and falls when heading +y.
    */
   private static boolean isPathClear(Unit unit, int startX, int startY, int level, int dir) {
      int stepX = ((dir & 2) == 0?0:1) + ((dir & 8) == 0?0:-1);
      int stepY = ((dir & 4) == 0?0:1) + ((dir & 1) == 0?0:-1);
      int x = startX + stepX;

      // y advances in the loop test and x at the end of each pass, so both move one tile before
      // each check and the start tile is never tested.
      for(int y = startY; GameCanvas.isValidTile(x, y += stepY); x += stepX) {
         if(GameCanvas.isSlope(GameCanvas.getTileValue(x, y))) {
            if(dir == 1) {
               level += 4096;
            } else if(dir == 4) {
               level -= 4096;
            }
         }

         if(GameCanvas.isMoveBlocked(unit, x, y, GameCanvas.tileCentre(x), GameCanvas.tileCentre(y), level, true, false)) {
            return false;
         }

         if(GameCanvas.isWaypointTile(GameCanvas.tileMap[x + y * GameCanvas.mapWidth])) {
            return true;
         }
      }

      return false;
   }

   /**
    * Order 41 runs the unit forward in its facing, sliding and accelerating, looks for a target,
    * and falls back to patrol when it stays blocked.
    */
   public static final void pursue(Unit unit) {
      if(unit.pauseTick != -1) {
         unit.movePoints = unit.getMoveSpeed() * 3 >> 1;
      }

      // Sliding and accelerating are off while an ambush dodge is running.
      boolean stepped = unit.turnAndMove(unit.direction, unit.pauseTick == -1, unit.pauseTick == -1);
      if(unit.pauseTick != -1) {
         // The dodge keeps going while the unit still moves and fewer than 5 frames have passed;
         // then pauseTick is cleared and the normal checks run.
         if(stepped && GameCanvas.frameTicks - unit.pauseTick < 5L) {
            return;
         }

         unit.pauseTick = -1;
      }

      if(unit.order == 41) {
         if(tryAttack(unit, false, false)) {
            return;
         }

         // A unit that lost its target and entered a tile this step may switch to a patrol line.
         if(unit.lostTarget && unit.moved && tryPatrolStep(unit)) {
            return;
         }

         // Blocked after more than 10 steps, it drops to order 40 and remembers its facing for
         // scatterFrom.
         if(!stepped && unit.orderTicks > 10) {
            unit.setOrder((byte)40);
            unit.savedDirection = unit.direction;
         }
      }

   }

   /**
    * Order 43 waits a random 0 to 5 steps, then faces by the tile under it: tile 17 scatters, and
    * tiles 13 to 16 give direction bits 1, 2, 4 and 8.
    */
   public static final void wanderStep(Unit unit) {
      if(tryAttack(unit, false, false)) {
         return;
      }

      int random;
      if(unit.orderTicks > ((random = Stopwatch.random.nextInt()) < 0?-random:random) % 6) {
         unit.lostTarget = false;
         byte tile;
         if((tile = GameCanvas.tileMap[unit.tileX + unit.tileY * GameCanvas.mapWidth]) == 17) {
            scatterFrom(unit, 0, true);
            return;
         }

         // Example: tile 15 gives 1 << 2 = 4, facing +y.
         unit.setDirection(1 << tile - 13);
         unit.setOrder((byte)41);
      }

   }

   /**
    * Order 44, set by scareNearby, waits more than 8 steps, then restores the saved facing and
    * clears it unless a target turns up.
    */
   public static final void revertDirection(Unit unit) {
      if(unit.orderTicks > 8) {
         if(tryAttack(unit, false, false)) {
            return;
         }

         unit.setDirection((byte)unit.savedDirection);
         unit.savedDirection = 0L;
         unit.setOrder((byte)41);
      }

   }

   /**
    * Order 45 picks a target and plans a route to its tile; a full or partial route leads to order
    * 52, no route to resetOrder, no target to order 40.
    */
   public static final void engage(Unit unit) {
      Unit found;
      if((found = findBestTarget(unit, false)) == null) {
         unit.setOrder((byte)40);
         return;
      }

      unit.target = found;
      long targetPosition = found.position;
      int targetX = (int)(targetPosition >> 32);
      int targetY = (int)targetPosition;
      int result;
      // The target's packed position is turned into tile indices before searching.
      if((result = findPath(unit, (targetX < 0?targetX - 65536:targetX) >> 16, (targetY < 0?targetY - 65536:targetY) >> 16)) != 1 && result != 2) {
         resetOrder(unit);
         return;
      }

      unit.setOrder((byte)52);
   }

   /**
    * Starts the order 46 lunge when the cooldown is over and the other unit is near and visible:
    * subKind 3 waits 30 frames and needs 3 tiles (196608), the others 15 frames and 4 tiles
    * (262144).
    */
   private static final boolean checkLunge(Unit unit, Unit other) {
      boolean strong = unit.subKind == 3;
      if(GameCanvas.frameTicks - unit.lastActionTick < (strong?30:15)) {
         return false;
      }

      if(GameCanvas.isWithinDistance(other.position, unit.position, strong?196608:262144) && hasLineOfSight(unit, other.position, 327680)) {
         unit.setOrder((byte)46);
         return true;
      }

      return false;
   }

   /**
    * Order 52 walks the planned route toward the target, replanning as it goes, and switches to
    * rally when the best candidate is held in order 17.
    */
   public static final void follow(Unit unit) {
      if(unit.subKind == 4 && tryAmbush(unit)) {
         return;
      }

      Unit best;
      // The best candidate is held by a captor, so rally decides whether to turn on the player
      // instead.
      if((best = findBestTarget(unit, false)) != null && best.order == 17) {
         rally(unit);
         return;
      }

      // Standing on the target's tile, the unit closes in on its position and skips the rest of
      // the step.
      if(isStuckOnTarget(unit)) {
         return;
      }

      // A change of best target restarts engagement in order 45.
      if(best != unit.target) {
         unit.setOrder((byte)45);
         unit.blockedSince = -1;
         return;
      }

      // The route is used up: in sight it replans at once; out of sight it keeps replanning only
      // until the give-up time from blockedSince.
      if(unit.pathIndex < 0) {
         boolean keepChasing = false;
         if(isInRange(unit, unit.target.position, unit.size, true)) {
            unit.blockedSince = -1;
            keepChasing = true;
         } else if(unit.blockedSince == -1 || GameCanvas.frameTicks - unit.blockedSince < (unit.subKind == 3?250:330)) {
            keepChasing = true;
            if(unit.blockedSince == -1) {
               unit.blockedSince = (int)GameCanvas.frameTicks;
            }
         }

         int result;
         // Any route, full or partial, keeps the chase going; otherwise resetOrder ends it.
         if(keepChasing && ((result = findPath(unit, best.tileX, best.tileY)) == 1 || result == 2)) {
            return;
         }

         resetOrder(unit);
         return;
      }

      // followPath returns false only after it has already called resetOrder.
      if(!followPath(unit)) {
         return;
      }

      // A lunge resets the out-of-sight timer.
      if(checkLunge(unit, unit.target)) {
         unit.blockedSince = -1;
      }

      // Every 10 steps a visible target gets a fresh route, so the path tracks a moving target.
      if(unit.orderTicks % 10 == 0 && isInRange(unit, best.position, unit.size, true)) {
         findPath(unit, best.tileX, best.tileY);
      }
   }

   /**
    * A subKind 4 unit scans its own tile and 4 tiles ahead for a kind 10, subKind 2 object whose
    * owner is grounded, and dodges sideways into order 41 if one is found.
    */
   private static boolean tryAmbush(Unit unit) {
      int x = unit.tileX;
      int y = unit.tileY;
      byte facing = unit.direction;
      int stepX = ((facing & 2) == 0?0:1) + ((facing & 8) == 0?0:-1);
      int stepY = ((facing & 4) == 0?0:1) + ((facing & 1) == 0?0:-1);

      for(int distance = 4; distance >= 0; --distance) {
         Projectile projectile;
         // A hit sets pauseTick, so pursue runs the dodge faster for up to 5 frames.
         if((projectile = (Projectile)GameCanvas.findObjectAt(x, y, 10, 2, -1, null, -1)) != null && projectile.owner.isGrounded()) {
            scatterFrom(unit, unit.direction, false);
            unit.pauseTick = (int)GameCanvas.frameTicks;
            return true;
         }

         x += stepX;
         y += stepY;
      }

      return false;
   }

   /**
    * Order 53, set by alertAtTile, walks the route to the alert tile; any target found turns it to
    * order 45, and an empty route resets it.
    */
   public static final void pursueTarget(Unit unit) {
      if(findBestTarget(unit, false) != null) {
         unit.setOrder((byte)45);
         unit.blockedSince = -1;
         return;
      }

      if(unit.pathIndex < 0) {
         resetOrder(unit);
         return;
      }

      if(!followPath(unit)) {
         return;
      }
   }

   /**
    * Walks toward path[pathIndex], moving to the next node when this one is reached. It returns
    * false only when a stuck unit could not replan and was reset.
    */
   private static final boolean followPath(Unit unit) {
      short node;
      // path nodes pack the tile as (x << 8) | y
      int nodeX = (node = unit.path[unit.pathIndex]) >> 8;
      int nodeY = node & 255;
      // On the node tile: when the next node lies straight ahead in the facing, it keeps going
      // without stopping at the centre.
      if(unit.tileX == nodeX && unit.tileY == nodeY) {
         if(unit.pathIndex > 0) {
            int previous = unit.pathIndex - 1;
            // Nodes are stored goal first, so the next node after the current one is at pathIndex
            // - 1.
            if(GameCanvas.quadrantBits((unit.path[previous] >> 8) - nodeX, (unit.path[previous] & 255) - nodeY) == unit.direction) {
               unit.turnAndMove(unit.direction, false, true);
               --unit.pathIndex;
               return true;
            }
         }

         // Otherwise it centres on the tile with reach 5 (20480 on x) and moves to the next node
         // once centred or blocked; from node 0 this leaves -1.
         if(!unit.tryStep(-1, 0, 5)) {
            --unit.pathIndex;
         }
      } else {
         // Off the node tile it heads toward it, sliding and accelerating.
         unit.turnAndMove(GameCanvas.quadrantBits(nodeX - unit.tileX, nodeY - unit.tileY), true, true);
         if(!unit.moving) {
            if(unit.stuckSince == -1) {
               unit.stuckSince = (int)GameCanvas.frameTicks;
            } else if(GameCanvas.frameTicks - unit.stuckSince > 50L) {
               unit.stuckSince = -1;
               int goalX;
               int goalY;
               if(unit.order == 52 && unit.target != null) {
                  goalX = unit.target.tileX;
                  goalY = unit.target.tileY;
               } else {
                  short first;
                  goalX = (first = unit.path[0]) >> 8;
                  goalY = first & 255;
               }

               // Only a full route (result 1) counts here; a partial route resets the order.
               if(findPath(unit, goalX, goalY) != 1) {
                  resetOrder(unit);
                  return false;
               }
            }

            unit.moving = false;
         }
      }

      return true;
   }

   /**
    * Turns on the player when the selected unit is moving within 5 tiles and in sight, following
    * it in order 52 with fire held for 50 frames through lastCooldownTick.
    */
   private static void rally(Unit unit) {
      Unit player;
      if((player = GameCanvas.selectedUnit).moving && GameCanvas.isWithinDistance(player.position, unit.position, 327680) && hasLineOfSight(unit, player.position, 327680)) {
         unit.setTarget(player);
         unit.lastCooldownTick = (int)GameCanvas.frameTicks;
         unit.setOrder((byte)52);
         findPath(unit, player.tileX, player.tileY);
      }
   }

   /**
    * Order 46 waits one more step, then faces the target and moves to order 47.
    */
   public static final void moveToTarget(Unit unit) {
      if(unit.orderTicks > 1) {
         unit.setDirection(unit.directionTo(unit.target));
         unit.setOrder((byte)47);
      }

   }

   /**
    * Order 47 fires once at the target (subKind 3 with spread 10 and a 30-frame cooldown, others 5
    * and 15), replans and returns to order 52.
    */
   public static final void closeIn(Unit unit) {
      unit.setDirection(unit.directionTo(unit.target));
      boolean strong = unit.subKind == 3;
      launchAttack(unit, unit.target, strong?10:5, strong?30:15, true);
      findPath(unit, unit.target.tileX, unit.target.tileY);
      unit.setOrder((byte)52);
   }

   /**
    * Walks the whole actor list and turns every airborne, interactive unit in radius (and in
    * sight, if checkSight) toward source.
    */
   public static final void scareNearby(long source, int radius, boolean checkSight) {
      Sprite node = GameCanvas.actors;

      while(node != null) {
         Unit unit;
         // Units that thought within the last 67 frames are skipped; order 44 below resets
         // lastThink so the same unit is not turned again straight away.
         if(node instanceof Unit && (unit = (Unit)node).isAirborne() && GameCanvas.frameTicks - unit.lastThink > 67L && GameCanvas.isInteractive(unit) && GameCanvas.isWithinDistance(source, unit.position, radius) && (!checkSight || hasLineOfSight(unit, source, 327680))) {
            unit.savedDirection = unit.direction;
            int offsetX = (int)(source >> 32) - (int)(unit.position >> 32);
            // The facing is written directly, bypassing setDirection, and the old facing is saved
            // for revertDirection.
            unit.direction = (byte)GameCanvas.quadrantBits(offsetX, (int)source - (int)unit.position);
            if(!tryAttack(unit, false, true)) {
               // With no target in view the unit looks toward the source in order 44; with one it
               // pauses in order 50 before engaging.
               unit.setOrder((byte)44);
               unit.scheduleThink((int)GameCanvas.frameTicks);
            }
         }

         node = node.findNext();
      }
   }

   /**
    * Keeps the current target while the selected unit stands still; otherwise scores each filled
    * slot and returns the highest-scoring one in range, falling back to the current target.
    */
   private static Unit findBestTarget(Unit unit, boolean anyAngle) {
      Unit current;
      if((current = unit.target) != null && !GameCanvas.selectedUnit.moving) {
         return current;
      }

      Unit best = null;
      int bestScore = Integer.MIN_VALUE;

      for(int slot = 2; slot >= 0; --slot) {
         Unit candidate;
         if((candidate = GameCanvas.actorSlots[slot]) != null) {
            // Score is subKind, +10 in order 16, -10 held in order 17 and -30 off screen. Example:
            // subKind 1, held and off screen scores 1 - 10 - 30 = -39.
            int score = candidate.subKind;
            if(candidate.order == 16) {
               score += 10;
            } else if(candidate.order == 17) {
               score -= 10;
            }

            if(!candidate.onScreen) {
               score -= 30;
            }

            // The strict comparison keeps the earlier, higher slot on a tie.
            if(score > bestScore && isInRange(unit, candidate.position, candidate.size, anyAngle)) {
               best = candidate;
               bestScore = score;
            }
         }
      }

      if(best == null) {
         best = current;
      }

      return best;
   }

   /**
    * True when the point is in sight within 5 tiles and, unless anyAngle, within 70 degrees of the
    * facing.
    */
   private static boolean isInRange(Unit unit, long point, int level, boolean anyAngle) {
      if(!hasLineOfSight(unit, point, 327680)) {
         return false;
      }

      if(anyAngle) {
         return true;
      }

      long origin = unit.position;
      int angle;
      int difference;
      // The difference between the angle to the point and the facing's angle is made positive and
      // folded into 0 to 180. Example: 300 becomes 60, which is inside the cone.
      if((difference = (angle = GameCanvas.angleOf((long)((int)(point >> 32) - (int)(origin >> 32)) << 32 | (long)((int)point - (int)origin) & 4294967295L) - GameCanvas.bitToAngle((int)unit.direction)) < 0?-angle:angle) > 180) {
         difference = 360 - difference;
      }

      return difference < 70;
   }

   /**
    * Needs both the radius test from isWithinRadius and a ray with nothing in the way.
    */
   private static boolean hasLineOfSight(Unit unit, long point, int radius) {
      long origin = unit.position;
      int toX = (int)(point >> 32);
      int toY = (int)point;
      int fromX = (int)(origin >> 32);
      int fromY = (int)origin;
      if(!GameCanvas.isWithinRadius(fromX, fromY, toX, toY, radius)) {
         return false;
      }

      if(rayCastBlocked(unit.size, fromX, fromY, toX, toY)) {
         return false;
      }

      return true;
   }

   /**
    * Walks from (fromX, fromY) to (toX, toY) in about four samples per tile along the longer axis,
    * carrying a height along slopes. Returns true at the first blocked sample.
    */
   private static final boolean rayCastBlocked(int level, int fromX, int fromY, int toX, int toY) {
      int deltaX;
      int distanceX = (deltaX = fromX - toX) < 0?-deltaX:deltaX;
      int deltaY;
      int distanceY = (deltaY = fromY - toY) < 0?-deltaY:deltaY;
      // Example: 3 tiles apart gives 196608 * 4 >> 16 = 12 samples; any distance under a quarter
      // tile still uses one.
      int samples = (distanceX > distanceY?distanceX:distanceY) << 2 >> 16;
      int steps = 1 > samples?1:samples;
      int stepX = (toX - fromX) / steps;
      int stepY = (toY - fromY) / steps;

      // The count runs from steps down to 0, so both ends of the ray are sampled.
      for(int remaining = steps; remaining >= 0; --remaining) {
         int tileX = (fromX < 0?fromX - 65536:fromX) >> 16;
         int tileY = (fromY < 0?fromY - 65536:fromY) >> 16;
         byte tile;
         if(GameCanvas.isSlope(tile = GameCanvas.getTileValue(tileX, tileY))) {
            // slopes carry the ray's height along
            level = GameCanvas.surfaceHeight(tileX, tileY, tile, fromY & 65535);
         } else {
            int height;
            // Water and tile 2 always block. Other tiles block when their height is
            // more than 2048 away from the ray's level.
            if((GameCanvas.isSlope(tile)?0:(!GameCanvas.isWater(tile) && tile != 2?((height = GameCanvas.surfaceHeight(tileX, tileY, tile, fromY & 65535)) <= level + 2048 && height >= level - 2048?0:1):1)) != 0) {
               return true;
            }

            // A subKind 6 unit on the tile also blocks sight.
            if(GameCanvas.findObjectAt(tileX, tileY, 9, 6, -1, null, -1) != null) {
               return true;
            }
         }

         fromX += stepX;
         fromY += stepY;
      }

      return false;
   }

   /**
    * Fires one Projectile from the shot origin toward other with a random spread and updates the
    * cooldown. Returns null, changing nothing, during a cooldown, a rally hold or a failed launch.
    */
   private static Projectile launchAttack(Unit unit, Unit other, int spread, int cooldown, boolean aimed) {
      int now = (int)GameCanvas.frameTicks;
      // cooldown -1 skips the own cooldown; the 50-frame hold after rally applies in any case.
      if(cooldown != -1 && now - unit.lastActionTick < cooldown || unit.lastCooldownTick != -1 && now - unit.lastCooldownTick < 50) {
         return null;
      }

      // Within 2 tiles (131072) the spread is 1, so the random term is 0 and the shot is aimed
      // exactly.
      if(GameCanvas.isWithinDistance(other.position, unit.position, 131072)) {
         spread = 1;
      }

      long origin = unit.getShotOrigin();
      long aim = other.position;
      int random;
      Projectile projectile;
      // The angle is 360 plus the direction to the target plus a random offset of (r % spread) -
      // spread / 2; spread 10 gives -5 to 4.
      if((projectile = Projectile.launch(unit, origin, 360 + GameCanvas.angleOf((long)((int)(aim >> 32) - (int)(origin >> 32)) << 32 | (long)((int)aim - (int)origin) & 4294967295L) + ((random = Stopwatch.random.nextInt()) < 0?-random:random) % spread - (spread >> 1), 28672, aimed, false)) == null) {
         return null;
      }

      // Only a launched shot starts the cooldown and resets the out-of-sight timer.
      unit.lastActionTick = now;
      unit.blockedSince = -1;
      return projectile;
   }

   /**
    * Finds a target, faces it and starts order 45, or order 50 when hesitate is set; returns false
    * with nothing changed when none is found.
    */
   public static final boolean tryAttack(Unit unit, boolean anyAngle, boolean hesitate) {
      Unit found;
      if((found = findBestTarget(unit, anyAngle)) != null) {
         unit.setTarget(found);
         unit.setDirection(unit.directionTo(unit.target));
         unit.setOrder(hesitate?(byte)50:(byte)45);
         return true;
      } else {
         return false;
      }
   }

   /**
    * Drops the target and enters order 48, which later faces the player and resumes order 41.
    */
   private static void resetOrder(Unit unit) {
      unit.blockedSince = -1;
      unit.lostTarget = true;
      unit.target = null;
      unit.setOrder((byte)48);
   }

   /**
    * Alerts only the first airborne, interactive unit in radius with a full route to the tile,
    * sending it there in order 53.
    */
   public static final void alertAtTile(int tileX, int tileY, int radius) {
      long point = GameCanvas.packCoords(tileX, tileY);
      Sprite node = GameCanvas.actors;

      while(node != null) {
         Unit unit;
         if(node instanceof Unit && (unit = (Unit)node).isAirborne() && GameCanvas.isInteractive(unit) && GameCanvas.isWithinDistance(point, unit.position, radius) && findPath(unit, tileX, tileY) == 1) {
            unit.target = null;
            unit.setOrder((byte)53);
            unit.scheduleThink((int)GameCanvas.frameTicks);
            // The return stops after one unit, so each alert moves at most one unit.
            return;
         }

         node = node.findNext();
      }

   }

   /**
    * True when the unit shares its target's tile and tryMoveTo returns false, meaning it has
    * closed in or is blocked.
    */
   private static boolean isStuckOnTarget(Unit unit) {
      Sprite current;
      if((current = unit.target) != null && current.tileX == unit.tileX && current.tileY == unit.tileY && !unit.tryMoveTo(unit.direction, 0, 1, current.position)) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * When other is within 14 tiles (917504) of point and visible within 12 tiles (786432), turns
    * the unit toward it, or fires if already facing it. Returns true in both cases.
    */
   public static final boolean tryDisplace(Unit unit, long point, Unit other) {
      if(GameCanvas.isWithinDistance(point, other.position, 917504) && hasLineOfSight(unit, other.position, 786432)) {
         int towards = unit.directionTo(other);
         if(unit.direction == towards) {
            launchAttack(unit, other, 1, 6, false);
         } else {
            unit.setDirection(towards);
         }

         return true;
      } else {
         return false;
      }
   }

   /**
    * Handles contact from an airborne captor to a grounded victim. An already held victim or a
    * level gap of 2457 or more ignores the contact; a victim with no slot is ignored by the captor
    * too.
    */
   private static boolean tryCapture(Unit captor, Unit victim) {
      if(victim.order == 17) {
         return false;
      }

      int levelDifference;
      if(((levelDifference = captor.size - victim.size) < 0?-levelDifference:levelDifference) >= 2457) {
         return false;
      }

      // The slot index is the victim's subKind, 0 to 2 for grounded units.
      if(GameCanvas.actorSlots[victim.subKind] == null) {
         return true;
      }

      captor.setDirection(captor.directionTo(victim));
      int centerX = captor.tileX;
      int centerY = captor.tileY;

      // Frees every held unit in the 3 by 3 tiles around the captor before holding the new victim,
      // so a captor holds one unit at a time there.
      for(int x = centerX - 1; x <= centerX + 1; ++x) {
         for(int y = centerY - 1; y <= centerY + 1; ++y) {
            Sprite node = GameCanvas.getObjectAt(x, y);

            while(node != null) {
               Unit held;
               if(node instanceof Unit && (held = (Unit)node).order == 17) {
                  held.setOrder((byte)1);
               }

               node = node.getSlotSprite();
            }
         }
      }

      victim.setOrder((byte)17);
      captor.setTarget(victim);
      return true;
   }

   /**
    * Fills the empty slot for the unit's subKind and sets pendingKey to 58 plus the slot; a filled
    * slot returns false, so the contact is ignored.
    */
   private static boolean tryClaimSlot(Unit unit) {
      byte slot = unit.subKind;
      if(GameCanvas.actorSlots[slot] == null) {
         GameCanvas.pendingKey = 58 + slot;
         GameCanvas.actorSlots[slot] = unit;
         return true;
      } else {
         return false;
      }
   }

   /**
    * Scans the unit's tile and 3 tiles ahead in its facing for another kind 9 unit of subKind 3 or
    * 4, nearest first.
    */
   public static final Unit findNearestFlyer(Unit unit) {
      byte facing = unit.direction;
      int stepX = ((facing & 2) == 0?0:1) + ((facing & 8) == 0?0:-1);
      int stepY = ((facing & 4) == 0?0:1) + ((facing & 1) == 0?0:-1);
      int x = unit.tileX;
      int y = unit.tileY;

      for(int distance = 3; distance >= 0; --distance) {
         Unit found;
         if((found = (Unit)GameCanvas.findObjectAt(x, y, 9, -1, -1, unit, -1)) != null && (found.subKind == 3 || found.subKind == 4)) {
            return found;
         }

         x += stepX;
         y += stepY;
      }

      return null;
   }

   /**
    * Ends the order 9 approach: starts the lift on the partner's shaft, puts the partner in order
    * 10 and this unit in 15 if selected or 0 otherwise. Needs linked, which spawnLinked set.
    */
   public static final void completeBuild(Unit unit) {
      Unit partner = unit.linked;
      byte tile = GameCanvas.getTileValue(partner.tileX, partner.tileY);
      GameCanvas.startLift(GameCanvas.isHighShaft(tile), partner, tile);
      unit.setOrder(unit == GameCanvas.selectedUnit?(byte)15:(byte)0);
      partner.setOrder((byte)10);
      // The tiles at -x, +x and +y of the partner are woken; the -y tile is not.
      wakeUpAt(partner.tileX - 1, partner.tileY, partner.size);
      wakeUpAt(partner.tileX + 1, partner.tileY, partner.size);
      wakeUpAt(partner.tileX, partner.tileY + 1, partner.size);
   }

   /**
    * Units on the tile at exactly this level switch to order 55, with their current order saved in
    * savedDirection for its end.
    */
   private static void wakeUpAt(int tileX, int tileY, int level) {
      Sprite node = GameCanvas.getObjectAt(tileX, tileY);

      while(node != null) {
         Unit unit;
         if(node instanceof Unit && ((unit = (Unit)node).isGrounded() || unit.isAirborne()) && unit.size == level) {
            unit.savedDirection = unit.order;
            unit.setOrder((byte)55);
         }

         node = node.getSlotSprite();
      }
   }

   public static final void tickLinked(Unit unit) {
      // tickCounter moves one step per tick toward targetTicks. On arrival the partner goes back
      // to its kindParams starting order and this unit waits in order 12. A unit with no partner is
      // removed instead.
      if(unit.targetTicks == unit.tickCounter) {
         Unit partner;
         if((partner = unit.linked) != null) {
            // Same kindParams column 3 as the constructor, for kind 9.
            partner.setOrder((byte)GameCanvas.kindParams[9][GameCanvas.paramsPerSubKind[9] * partner.subKind + 3]);
            partner.linked = null;
            unit.setOrder((byte)12);
         } else if(unit.inList) {
            unit.remove();
         }

         unit.tickCounter = 0;
         unit.targetTicks = 0;
         // The saved tile is written back only when one was saved.
         if(unit.savedTile != -1) {
            GameCanvas.setTileAndRefresh(unit.tileX, unit.tileY, unit.savedTile, true);
            unit.savedTile = -1;
         }

         unit.linked = null;
         // A dirty tile shifts and the unit is removed after the links were cleared.
         if(unit.tileDirty) {
            finishTileChange(unit);
            if(unit.inList) {
               unit.remove();
            }
         }
      } else {
         // The counter moves toward targetTicks from either side, one step per tick.
         if(unit.targetTicks > unit.tickCounter) {
            unit.tickCounter = unit.tickCounter + 1;
         } else {
            unit.tickCounter = unit.tickCounter - 1;
         }

         unit.refreshSlot();
         // The partner takes this unit's level on each tick.
         if(unit.linked != null) {
            unit.linked.size = unit.size;
            unit.linked.updateCell();
         }
      }

   }

   /**
    * Shifts the shaft tile by 2, down for a high shaft and up otherwise, then records the new
    * position and level.
    */
   private static void finishTileChange(Unit unit) {
      byte tile = GameCanvas.getTileValue(unit.tileX, unit.tileY);
      int shift = GameCanvas.isHighShaft(tile)?-2:2;
      GameCanvas.setTileAndRefresh(unit.tileX, unit.tileY, (byte)(tile + shift), true);
      unit.refreshSlot();
      unit.lastPosition = unit.position;
      unit.lastLevel = unit.size;
      unit.tileDirty = false;
   }

   /**
    * Order 11 starts a lift the other way round from the shaft the unit is on.
    */
   public static final void flipTile(Unit unit) {
      byte tile = GameCanvas.getTileValue(unit.tileX, unit.tileY);
      GameCanvas.startLift(!GameCanvas.isHighShaft(tile), unit, tile);
   }

   /**
    * True when no other kind 9 object is on the unit's tile; order 12 waits for this before order
    * 11.
    */
   public static final boolean isTileFree(Unit unit) {
      if(GameCanvas.findObjectAt(unit.tileX, unit.tileY, 9, -1, -1, unit, -1) == null) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Breadth-first search over tiles from the unit's tile, with isMoveBlocked as the wall test and the
    * level stepping on slopes as in isPathClear. path is filled goal first and pathIndex points at
    * the first step. Returns 1 when the goal is reached, 2 when only the tile nearest to it is
    * (the goal blocked, or more than 50 steps away), and 0 with pathIndex -1 when no tile is.
    */
   public static final int findPath(Unit unit, int tileX, int tileY) {
      int width = GameCanvas.mapWidth;
      int cells = width * GameCanvas.mapHeight;
      // Four arrays the size of the whole map are allocated on each call.
      int[] from = new int[cells];
      int[] depth = new int[cells];
      int[] level = new int[cells];
      int[] queue = new int[cells];

      for(int i = cells - 1; i >= 0; --i) {
         // -1 marks a cell not reached yet; a cell is marked when queued, so it is queued at most
         // once and the queue cannot overflow.
         from[i] = -1;
      }

      int start = unit.tileX + unit.tileY * width;
      // The start points to itself, so it is never queued again.
      from[start] = start;
      level[start] = unit.size;
      queue[0] = start;
      int head = 0;
      int tail = 1;
      int best = start;
      long bestDistance = Long.MAX_VALUE;
      boolean found = false;

      while(head < tail) {
         int cell = queue[head++];
         int x = cell % width;
         int y = cell / width;
         // Squared tile distance to the goal, in long so large maps cannot overflow.
         long distance = (long)(x - tileX) * (x - tileX) + (long)(y - tileY) * (y - tileY);
         if(distance < bestDistance) {
            best = cell;
            bestDistance = distance;
         }

         // The goal has distance 0, so reaching it ends the search with best pointing at it.
         if(distance == 0L) {
            found = true;
            break;
         }

         // A path holds at most 50 steps.
         if(depth[cell] == 50) {
            continue;
         }

         for(int dir = 1; dir <= 8; dir <<= 1) {
            int nextX = x + (((dir & 2) == 0?0:1) + ((dir & 8) == 0?0:-1));
            int nextY = y + (((dir & 4) == 0?0:1) + ((dir & 1) == 0?0:-1));
            int next;
            // Cells off the map or already reached are skipped.
            if(GameCanvas.isValidTile(nextX, nextY) && from[next = nextX + nextY * width] == -1) {
               int nextLevel = level[cell];
               if(GameCanvas.isSlope(GameCanvas.getTileValue(nextX, nextY))) {
                  if(dir == 1) {
                     nextLevel += 4096;
                  } else if(dir == 4) {
                     nextLevel -= 4096;
                  }
               }

               // A cell counts as reached only if isMoveBlocked clears it at its centre and the
               // level carried from its parent.
               if(!GameCanvas.isMoveBlocked(unit, nextX, nextY, GameCanvas.tileCentre(nextX), GameCanvas.tileCentre(nextY), nextLevel, true, false)) {
                  from[next] = cell;
                  depth[next] = depth[cell] + 1;
                  level[next] = nextLevel;
                  queue[tail++] = next;
               }
            }
         }
      }

      // If the start itself is the nearest cell and not the goal, the unit cannot get closer and
      // no route is written.
      if(!found && best == start) {
         unit.pathIndex = -1;
         return 0;
      }

      // The goal itself when the unit stands on it; otherwise every step after the start tile.
      int count = depth[best] > 0?depth[best]:1;
      int cell = best;

      // Follows parent links from best back toward the start. Example: best at depth 3 writes
      // best, its parent and the first step into path[0] to path[2], so pathIndex is 2.
      for(int i = 0; i < count; ++i) {
         unit.path[i] = (short)((cell % width) << 8 | cell / width);
         cell = from[cell];
      }

      // Depth never passes 50, so count fits the 50-node path array.
      unit.pathIndex = count - 1;
      return found?1:2;
   }
}
