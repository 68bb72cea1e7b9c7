// This class represents a projectile in the game
public final class Projectile extends Sprite {
	
	// Static variables
	public static int activeCount;			// Number of active projectiles
	/**
	 * Set from the owner's createdAt only for grounded launchers; launch compares it with
	 * GameCanvas.animTime, so a second grounded shot within 1000 of the last one gets a random spread.
	 */
	public static int lastLaunchTime;		// Time of last launch
	
	public Unit owner;					// Unit that fired this projectile
	public int heading;					// Direction of travel
	public int speed;					// Speed of travel
	public boolean exploded;			// Have we exploded?
	public int blastX;					// Explosion coordinates
	public int blastY;
	public int launchX;					// Launch coordinates
	public int launchY;
	public boolean guided;				// Is this a guided projectile?

    
    private Projectile(Unit owner, int heading, int speed, boolean guided) {
        super((byte)10, (byte)2);
        super.active = false;
        this.owner = owner;
        this.heading = heading;
        this.speed = speed;
        exploded = false;
        this.guided = guided;
    }
    
    // Launches a projectile from a given position
    public static Projectile launch(Unit shooter, long launchPos, int direction, int initialSpeed, boolean isGuided, boolean applyAccuracy) {
        // Check if we've reached the projectile limit
        if (activeCount >= 5) {
            // At most 5 projectiles live at once. activeCount only rises at the end of a
            // successful launch and only falls in onRemove, so every early return here leaves it
            // unchanged.
            return null;
        }
        
        // Calculate launch size
        int launchSize = shooter.size + 1843;
        
        // Check if launch position is valid
        if (!GameCanvas.isInBounds(launchPos)) {
            // Create explosion effect at invalid position
            Sprite.create((byte)4, launchPos, launchSize);
            return null;
        }
        
        // Check if there's a blocking structure
        Unit structure = (Unit)GameCanvas.findObjectAt(
            shooter.tileX + ((shooter.direction & 2) != 0 ? 1 : 0) + ((shooter.direction & 8) != 0 ? -1 : 0),
            shooter.tileY + ((shooter.direction & 4) != 0 ? 1 : 0) + ((shooter.direction & 1) != 0 ? -1 : 0),
            9, 6, -1, null, shooter.size);
            
        if (structure != null && GameCanvas.isWithinDistance(shooter.position, structure.position, 65536)) {
            // Structure is blocking - create explosion and scare nearby units
            Sprite.create((byte)4, launchPos, launchSize);
            Unit.scareNearby(launchPos, 393216, false);
            return null;
        }
        
        // Check if launch position is in a valid area
        int launchX = (int)(launchPos >> 32);
        int launchY = (int)launchPos;
        byte tileValue = GameCanvas.getTileValue(
            (launchX < 0 ? launchX - 65536 : launchX) >> 16,
            (launchY < 0 ? launchY - 65536 : launchY) >> 16);
            
        if (!GameCanvas.isWall(tileValue) && !GameCanvas.isSlope(tileValue)) {
            int requiredSize = launchSize >> 12;
            if (requiredSize < GameCanvas.tileHeight(tileValue, false)) {
                // Invalid launch position - create explosion and scare nearby units
                Sprite.create((byte)4, launchPos, launchSize);
                Unit.scareNearby(launchPos, 393216, false);
                return null;
            }
        }
        
        // Calculate final direction and create projectile
        int finalDirection = direction;
        if (shooter.isGrounded()) {
            Sprite nearestFlyer = Unit.findNearestFlyer(shooter);
            if (nearestFlyer != null) {
                // The delta to the flyer is repacked the same way; the low half is masked so a
                // negative dy cannot sign-extend into the dx half.
                finalDirection = GameCanvas.angleOf(((long)((int)(nearestFlyer.position >> 32) - (int)(launchPos >> 32)) << 32) | 
                    ((int)nearestFlyer.position - (int)launchPos & 4294967295L));
            } else if (applyAccuracy) {
                // Directions 1 and 4 are single direction bits, and this shifts the aim by 4 for
                // them.
                if ((shooter.direction == 1) || (shooter.direction == 4)) {
                    finalDirection = direction - 4;
                }
                if (GameCanvas.animTime - lastLaunchTime < 1000) {
                    int spread = 8;
                    int random = Stopwatch.random.nextInt();
                    // The offset |random| % 17 - 8 lies in -8..8; adding 360 keeps the sum
                    // non-negative before % 360, so 355 + 8 gives 3.
                    finalDirection = (360 + finalDirection + (((random < 0) ? (-random) : random) % ((spread * 2) + 1) - spread)) % 360;
                }
            }
        }
        
        // Create and initialize the projectile
        Projectile projectile = new Projectile(shooter, finalDirection, initialSpeed, isGuided);
        projectile.insertAt(launchPos);
        // Same size as launchSize, owner size plus 1843.
        projectile.size = shooter.size + 1843;
        projectile.updateCell();
        // Read after updateCell so the launch cell matches the cell the projectile was inserted
        // into.
        projectile.launchX = projectile.cellX;
        projectile.launchY = projectile.cellY;
        
        // Update game state
        GameCanvas.queueCue(10, true);
        activeCount++;
        
        if (shooter.isGrounded()) {
            lastLaunchTime = projectile.createdAt;
        }
        
        return projectile;
    }
    
    // Does nothing for projectiles
    public final void onTouch(int spriteX, int spriteY) {
    }
    
    public final void onRemove() {
        // This is the only decrement of activeCount, pairing with the increment in launch.
        activeCount--;
    }
    
    /**
     * Turns the projectile into its explosion: speed 0 stops tick from moving it, and createdAt
     * restarts the animation clock checked in tick. A size of -1 keeps the current size.
     */
    private void detonate(long position, int tileX, int tileY, int size) {
        speed = 0;
        createdAt = GameCanvas.animTime;
        kind = 10;
        subKind = 3;
        exploded = true;
        blastX = tileX;
        blastY = tileY;
        GameCanvas.moveObjectSafely(this, (int)(position >> 32), (int)position, true);
        if (size != -1) {
            super.size = size;
            updateCell();
        }
        Unit.scareNearby(super.position, 393216, false);
    }
    
    // Updates projectile position and handles collisions
    public final void tick() {
		// Calculate new position
		long nextPos = ((long)((int)(super.position >> 32) + GameCanvas.sinScaled(heading + 90, speed)) << 32) | ((int)super.position + GameCanvas.sinScaled(heading, speed) & 0xffffffffl);
		
		// Once exploded, movement and collision are skipped; tick then only runs the explosion
		// timeout below.
		if (exploded == false)
		{
			// Do some tile validation.
			int x = (int)(nextPos >> 32);
			int y = (int)nextPos;
			
			int col = (x < 0 ? x - 65536 : x) >> 16;
			int row = (y < 0 ? y - 65536 : y) >> 16;
			
			byte tileValue = GameCanvas.getTileValue(col, row);

			// HACK- if I'm on a slope, update my heading and size to be consistent.
			if (GameCanvas.isSlope(getSlotKind()))
			{
				// Keeps heading below 360 for the range tests. The ranges leave out headings
				// within 20 of 0 and of 180.
				heading %= 360;
				
				if ((heading > 200 && heading < 340) || (heading > 20 && heading < 160))
				{
					if (!GameCanvas.isSlope(tileValue))
						size = GameCanvas.surfaceHeight(col, row, tileValue, y & 65535) + 1843;
					else
					{
						refreshSlot();
						// Same 1843 margin that launch adds to the owner size.
						size += 1843;
					}
				}
			}
			
			// Check for collisions with walls and practically any other type of obstruction.
			if (GameCanvas.isPathBlocked(tileValue, col, row, x, y, size))
			{
				if (GameCanvas.isMaskTile(tileValue))
				{
					// A negative map entry holds an index into cellMasks, whose bits 16-23 give
					// the tile value used from here on; other entries give -1.
					int dataIndex = -GameCanvas.tileMap[col + row * GameCanvas.mapWidth];

					tileValue = dataIndex < 0 ? (byte)-1 : (byte)((GameCanvas.cellMasks[dataIndex] & 0x00ff0000) >> 16);
				}
						
				// The wall breaks only when size is within 2048 of the tile height shifted left
				// by 12, minus 2048.
				if (GameCanvas.isBreakableWall(tileValue) && !isOutOfRange(size, (GameCanvas.tileHeight(tileValue, false) << 12) - 2048))
				{
					// Explosion effect.
					Sprite.create((byte)0, position, size);
					
					// Blow up the wall.
					GameCanvas.breakWall(col, row, true);
					
					// Signal the neighborhood.
					Unit.alertAtTile(col, row, 458752);
				}
				else if (GameCanvas.isWall(tileValue))
				{
					// Only headings strictly between 200 and 340 raise the tile event, and the
					// alert goes to the row below.
					if (heading > 200 && heading < 340)
					{
						GameCanvas.emitSpark(position, size, col, row, tileValue);
						Unit.alertAtTile(col, row + 1, GameCanvas.isTypeSixteenToNineteen(tileValue) ? 1310720 : 458752);
					}
				}
						
				// Back out of the obstruction
				speed /= 6;
				
				int h;
				
				do
				{
					// Reverse of the heading; each pass steps one reduced-speed move back until
					// the tile no longer blocks.
					h = (heading + 180) % 360;
					nextPos = ((long)((int)(nextPos >> 32) + GameCanvas.sinScaled(h + 90, speed)) << 32) | ((int)nextPos + GameCanvas.sinScaled(h, speed) & 0xffffffffl);
					x = (int)(nextPos >> 32);
					y = (int)nextPos;
					col = (x < 0 ? x - 65536 : x) >> 16;
					row = (y < 0 ? y - 65536 : y) >> 16;
					tileValue = GameCanvas.getTileValue(col, row);
				}
				while (GameCanvas.isPathBlocked(tileValue, col, row, x, y, size));
				
				// Detonates at the first unblocked position, not inside the obstruction.
				detonate(nextPos, -1, -1, -1);
				return;
			}
			
			// See who we can collide with.
			if (collides(nextPos) == true) return;
			
			// No obstructions; update position on map.
			GameCanvas.moveObjectSafely(this, x, y, true);
		}
		
		// remove may already have taken the projectile off the list.
		if (inList == false) return;

		updateVisible();

		// Guided projectiles are discarded as soon as they leave the screen.
		if (guided == true && onScreen == false) remove();

		if (exploded == true)
		{
			int age = GameCanvas.animTime - createdAt;

			// The explosion stays until its animation duration, read from kindParams for kind 10
			// and subKind 3, has elapsed.
			if (age > GameCanvas.kindParams[kind][GameCanvas.paramsPerSubKind[kind] * subKind])
				if (inList == true) remove(); return;
		}
		
		return;
    }
    
    // Determines if this projectile can interact with another object
    public final boolean canInteract(Sprite sprite) {
        // Projectiles cannot collide with other projectile
        if (sprite instanceof Projectile) {
            // Projectiles pass through each other.
            return false;
        }
        
        // Cannot collide with owner, or with sprites too far apart in size unless they are on slopes
		if (sprite == owner || (isOutOfRange(size, sprite.size) && !GameCanvas.isSlope(sprite.getSlotKind())))
			return false;

		// If it's a unit, compute the step.
		if (sprite instanceof Unit)
		{
			Unit unit = (Unit)sprite;

			// Handle special cases with units
			if (sprite.subKind == 7 || unit.subKind == 5)
			{
				return false;
			}
	
			if (unit.isAirborne())
			{
				// An airborne owner can't hit airborne units
				if (owner.isAirborne())
				{
					return false;
				}
				else
				{
					int step = unit.computeStep(16, 4, GameCanvas.bitToIndex(unit.direction));
					// blastX is 16 or 18 depending on subKind, and blastY carries the computed
					// step.
					detonate(unit.position, unit.subKind == 3 ? 16 : 18, step, -1);
					unit.kill(false);
				}
			}
			else if (unit.isGrounded())
			{
				// A grounded owner can't hit grounded units
				if (!owner.isGrounded() && (unit.order == 1 || unit.order == 16))
				{
					// Update owner's target
					owner.setTarget(unit);
					
					if (unit.order != 17)
					{
						Sprite.create((byte)0, unit.position, unit.size);
						GameCanvas.loseEnergy();
						unit.setOrder((byte)16);
						unit.hitTick = (int)GameCanvas.frameTicks;
					}
					
					detonate(unit.position, -1, -1, -1);
				}
				else
				{
					return false;
				}
			}
			else if (unit.subKind == 6)
			{
				detonate(unit.position, -1, -1, -1);
                // The sprite still reports no hit, although the projectile has exploded.
                return false;
			}
		}
		else if (sprite.subKind == 16)
		{
			if (sprite.state != 1)
			{
				int elapsedTime = GameCanvas.animTime - sprite.createdAt;

				// A grace period of 500 after the sprite's creation; before that it is left alone.
				if (elapsedTime > 500)
				{
					Sprite.create((byte)0, sprite.position, sprite.size);
					boolean isVolcano = GameCanvas.isVolcano(GameCanvas.getTileValue(sprite.tileX, sprite.tileY));
					Sprite effect = Sprite.create((byte)15, sprite.position, sprite.size);
					effect.flags = isVolcano ? 3 : 4;
					// State 1 marks the sprite as triggered, so the effect fires once.
					sprite.state = 1;

					detonate(sprite.position, -1, -1, -1);
				}
			}
			
			return false;
		}
		
		// Any other sprite is hit.
        return true;
    }
    
    private static boolean isOutOfRange(int value, int threshold) {
        // Get absolute difference between sizes
        int diff = value - threshold;
        // The test is symmetric: 3000 against 952 gives 2048, which is true, while 3000 against
        // 1000 gives 2000, which is false.
        return diff < 0 ? -diff >= 2048 : diff >= 2048;
    }
    
    public final boolean isTarget() {
        // An exploded projectile can no longer be targeted.
        return !exploded;
    }
}
