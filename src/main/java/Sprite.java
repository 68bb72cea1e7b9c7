public class Sprite {
    public int createdAt, uid, cellX, cellY, lastTick, hitCount;
    public int tickStamp, size, flags;
    public int state, tileX, tileY;
    public boolean active, inList, onScreen;
    public byte tileSlot, slotIndex;
    public byte kind, subKind;
    public long position; // upper32: world X, lower32: world Y (16.16)
    /**
     * The list runs through next: a node's next is the node after it in sort order, and its prev
     * is the node before it (see link).
     */
    public Sprite prev;
    public Sprite next;

    /**
     * Count of placed sprites: insertAt adds one and remove subtracts one.
     */
    public static int count;

    // Follow the prev chain from this node, return the first node with
    // inList=true
    public final Sprite findPrev() {
        // Nodes with inList false are skipped, so a chain still pointing at removed sprites
        // resolves to the nearest placed one. This recurses once per skipped node.
        if (prev == null) {
            return null;
        }
        if (prev.inList) {
            return prev;
        }
        return prev.findPrev();
    }

    // Follow the next chain from this node, return the first node with
    // inList=true
    public final Sprite findNext() {
        // Mirror of findPrev; removed nodes keep next, so a walk holding one can still move
        // forward from it.
        if (next == null) {
            return null;
        }
        if (next.inList) {
            return next;
        }
        return next.findNext();
    }

    // Move to new position (encoded), splice into sorted-by-key list.
    // If usedSlots>=128, the first removable kind-10 sprite is removed first.
    public final void insertAt(long n) {
        // Runs while inList is still false, so it only stores the position and cell; the list and
        // map work happens below.
        moveTo(n);
        // Scans from the head, lowest key first, and removes only the first match. If nothing
        // matches, nothing is removed and the count still grows.
        if (GameCanvas.usedSlots >= 128) {
            Sprite candidate = GameCanvas.actors;
            while (candidate != null) {
                if (candidate.kind == 10
                        && (candidate.subKind == 0
                        || candidate.subKind == 3
                        || candidate.subKind == 4
                        || candidate.subKind == 9
                        || candidate.subKind == 10
                        || candidate.subKind == 15
                        || candidate.subKind == 18
                        || candidate.subKind == 19)) {
                    break;
                }
                candidate = candidate.findNext();
            }
            if (candidate != null) {
                candidate.remove();
            }
        }

        GameCanvas.allocateObjectSlot(this);
        GameCanvas.usedSlots++;
        GameCanvas.placeObject(this);

        // --- Sorted linked list insert ---
        // Walk to find correct insertion point based on getSortKey()
        Sprite before = null;
        // Walks from the head and stops at the first key >= this key, so a new sprite goes before
        // equal keys. E.g. keys 5, 7, 7 with key 7: it lands between 5 and the first 7.
        Sprite after = GameCanvas.actors;
        int key = getSortKey();
        while (after != null) {
            if (after.getSortKey() >= key) {
                break;
            }
            before = after;
            after = after.findNext();
        }
        while (before != null) {
            if (before.getSortKey() <= key) {
                break;
            }
            after = before;
            before = before.findPrev();
        }
        // Splice between before and after
        link(before, this);
        link(this, after);
        // No predecessor means this has the smallest key, so it becomes the head.
        if (before == null) {
            GameCanvas.actors = this;
        }
        inList = true;
        tickStamp = GameCanvas.stopwatch.elapsed;
        onPlace();
        updateVisible();
        count++;
    }

    // Re-sort an actor in the sorted list after its position changes.
    // Updates the position map and fixes list position.
    public final void moveTo(long n) {
        // An unchanged position returns without touching the position map.
        if (position == n) {
            return;
        }

        // Save old encoded position (for position map update)
        long oldPosition = position;
        position = n; // store new encoded position

        updateCell(); // update cellX/cellY from new position

        // Before placement or after removal, only the stored position and cell change.
        if (!inList) {
            return;
        }

        // Find neighbors in sorted list
        Sprite before = findPrev();
        Sprite after = findNext();
        int key = getSortKey();

        // Check if actor needs to move in sorted list
        if ((after != null)
                && (after.getSortKey() < key)) {
            // Needs re-sort
        } else if ((before != null)
                && (before.getSortKey() > key)) {
            // Needs re-sort
        } else {
            // Position unchanged in sort order; skip re-link
            // (still update map below)
            GameCanvas.updateObjectPosition(this, oldPosition);
            return;
        }

        // Unlink from current position
        if (this == GameCanvas.actors) {
            GameCanvas.actors = findNext();
        }
        // Joins the neighbours. This node's own prev and next stay stale until the re-link below
        // overwrites them.
        link(findPrev(), findNext());

        // Re-insert with new sort key, starting from the old neighbours
        int newKey = getSortKey();
        // The search starts from the old neighbours, which are still linked, rather than from the
        // head.
        while (after != null) {
            if (after.getSortKey() >= newKey) {
                break;
            }
            before = after;
            after = after.findNext();
        }
        while (before != null) {
            if (before.getSortKey() <= newKey) {
                break;
            }
            after = before;
            before = before.findPrev();
        }
        link(before, this);
        link(this, after);
        if (before == null) {
            GameCanvas.actors = this;
        }

        // Update position map
        GameCanvas.updateObjectPosition(this, oldPosition);
    }

    // Compute cellX, cellY from position (cellY is offset by size)
    public final void updateCell() {
        // Cells are 4096 units of the 16.16 value. E.g. x = 0x20000 gives cellX 32; y = 0x20000
        // with size 0x1000 gives j = 0x10000, so cellY 16.
        int i = (int) (position >> 32);
        int j = (int) position - (size << 4);
        cellX = i >> 12;
        cellY = j >> 12;
    }

    // Get effective slot kind (follows the linked sprite when tileSlot < 0)
    public final byte getSlotKind() {
        // A negative tileSlot links to an actor-table entry: -1 means entry 0, -2 means entry 1.
        // The chain is followed until a non-negative slot is found.
        if (tileSlot < 0) {
            return GameCanvas.actorTable[-(tileSlot + 1)].getSlotKind();
        }
        return tileSlot;
    }

    // Get linked sprite reference
    public final Sprite getSlotSprite() {
        if (tileSlot >= 0) {
            return null;
        }
        return GameCanvas.actorTable[-(tileSlot + 1)];
    }

    // Remove actor from world: un-place from spatial map, free its slot,
    // unlink from list, then apply its tile behaviour
    public final void remove() {
        // Uses tileX/tileY, not the current position, to find the map entry.
        GameCanvas.removeObject(this, tileX, tileY);
        // slotIndex uses the same negative encoding as tileSlot, so -1 frees entry 0.
        GameCanvas.actorTable[-(slotIndex + 1)] =
                null;
        GameCanvas.usedSlots--;

        // Unlink from sorted list
        if (this == GameCanvas.actors) {
            GameCanvas.actors = findNext();
        }
        link(findPrev(), findNext());

        // Only prev is cleared. next still leads forward, so a walk holding this node can continue
        // through findNext, which skips it.
        inList = false;
        prev = null;

        // Runs after the unlink and the usedSlots decrement, so sprites it creates are inserted
        // into a list without this one.
        onRemove();
        count--;
    }

    // Bidirectional link: a.next=b, b.prev=a (skip nulls)
    public static final void link(Sprite a, Sprite b) {
        // A null side is left alone, so link(null, this) only clears this.prev.
        if (a != null) {
            a.next = b;
        }
        if (b != null) {
            b.prev = a;
        }
    }

    // Update onScreen flag based on screen bounds
    public final void updateVisible() {
        onScreen = GameCanvas
                .isWithinClip(position, size, 131072, 229376);
    }

    // Tests this actor's bounding box at the given position against the
    // target actors in the 3x3 cells around it.
    // Returns true if an overlapping actor accepts canInteract()
    public final boolean collides(long n) {
        // Cells here are whole 16.16 units (>>16), unlike cellX/cellY. E.g. x = 0x28000 is cell 2,
        // and cells 1 to 3 are scanned.
        int xRaw = (int) (n >> 32);
        int xAdjusted = xRaw < 0 ? xRaw - 65536 : xRaw;
        int centerX = xAdjusted >> 16; // world x in 16.16 -> cell x
        int yRaw = (int) n;
        int yAdjusted = yRaw < 0 ? yRaw - 65536 : yRaw;
        int centerY = yAdjusted >> 16; // world y in 16.16 -> cell y

        // Scan 3x3 grid of cells around current cell
        int minY = centerY - 1; // y start: one row above
        int maxY = centerY + 1; // y end: one row below
        int minX = centerX - 1; // x start: one col left
        int maxX = centerX + 1; // x end: one col right

        for (int y = minY; y <= maxY; y++) {
            for (int x = minX; x <= maxX; x++) {
                // Walk actor list at this cell
                Sprite cursor = GameCanvas.getObjectAt(x,
                        y);
                // Each cell's chain continues through getSlotSprite and ends at a sprite whose
                // tileSlot >= 0.
                while (cursor != null) {
                    Sprite other = cursor;

                    if (other != this) {
                        if (other.isTarget()) {
                            boolean flag = false;

                            // Only placed targets count. Both |dx| and |dy| must be below the
                            // averaged sizes, e.g. two default sprites give (32768 + 32768) >> 1 =
                            // 32768, half a unit. canInteract is asked only after the boxes
                            // overlap.
                            if (other.inList) {
                                // dx = |other.posX - new.posX|
                                // dy = |other.posY - new.posY|
                                int dx = (int) (other.position >> 32)
                                        - (int) (n >> 32);
                                if (dx < 0) {
                                    dx = -dx;
                                }
                                // threshold = (my width + other width) >> 1
                                if (dx < (getHalfWidth()
                                        + other.getHalfWidth()) >> 1) {
                                    int dy = (int) other.position
                                            - (int) n;
                                    if (dy < 0) {
                                        dy = -dy;
                                    }
                                    if (dy < (getHalfHeight()
                                            + other.getHalfHeight()) >> 1) {
                                        flag = true;
                                    }
                                }
                            }

                            if (flag) {
                                flag = canInteract(other);
                            }

                            if (flag) {
                                return true;
                            }
                        }
                    }

                    // Follow linked chain
                    cursor = other.getSlotSprite();
                }
            }
        }
        return false;
    }

    // Bounding box width used by collides()
    public final int getHalfWidth() {
        // kindParams holds paramsPerSubKind[kind] entries per sub-kind: entry 0 is the width (and
        // the lifetime in tick), entry 1 the height. E.g. paramsPerSubKind 4 and subKind 2 give
        // index 8; a value of 8 << 12 is 32768.
        if (this instanceof Projectile) {
            return 13107;
        } else if (this instanceof Unit) {
            return GameCanvas.kindParams[kind][subKind
                    * GameCanvas.paramsPerSubKind[kind] + 0] << 12;
        }
        return 32768;
    }

    // Bounding box height used by collides()
    public final int getHalfHeight() {
        if (this instanceof Projectile) {
            return 13107;
        } else if (this instanceof Unit) {
            return GameCanvas.kindParams[kind][subKind
                    * GameCanvas.paramsPerSubKind[kind] + 1] << 12;
        }
        return 32768;
    }

    /** Create a sprite of the given kind and sub-kind */
    public Sprite(byte kind, byte subKind) {
        this.kind = kind;
        this.subKind = subKind;
        createdAt = GameCanvas.animTime;
        uid = Stopwatch.random.nextInt();
        // Negating Integer.MIN_VALUE leaves it negative, so that draw gives MIN_VALUE % MAX_VALUE
        // = -1. Every other draw lands in 0..MAX_VALUE-1.
        uid = (uid >= 0 ? uid : -uid) % Integer.MAX_VALUE;
        // a second value is drawn and not kept
        Stopwatch.random.nextInt();
        hitCount = 0;
        lastTick = GameCanvas.animTime;
    }

    /** Factory method: place a kind-10 sprite at the given position */
    public static Sprite create(byte type, long packed, int size) {
        // An out-of-bounds position gives null and places nothing.
        if (!GameCanvas.isInBounds(packed)) return null;
        Sprite sprite = new Sprite((byte) 10, type);
        // size must be set before insertAt, because the cell and visibility computed there read
        // it.
        sprite.size = size;
        sprite.insertAt(packed);
        return sprite;
    }

    public void onPlace() { }

    /** Behaviour of this sprite's tile, run when the sprite is removed. */
    public void onRemove() {
        if (kind != 10)
            return;
        if (GameCanvas.pageOpen || GameCanvas.loading)
            return;

        if (subKind == 5)
        {
            GameCanvas.explodeBomb(tileX, tileY, true);
            return;
        }
        if (subKind == 6)
        {
            GameCanvas.explodeBomb(tileX, tileY, false);
            return;
        }

        if (subKind == 11 || subKind == 13) {
            // Flag bits give a step: 2 is +x, 8 is -x, 4 is +y and 1 is -y; opposite bits cancel.
            // E.g. flags 6 gives (1, 1).
            int dx = ((flags & 2) != 0 ? 1 : 0) + ((flags & 8) != 0 ? -1 : 0);
            int dy = ((flags & 4) != 0 ? 1 : 0) + ((flags & 1) != 0 ? -1 : 0);
            int x = tileX, y = tileY;
            byte srcType = GameCanvas.getTileValue(x, y);
            byte nextType = GameCanvas.getTileValue(x + dx, y + dy);

            if (!GameCanvas.isBridge(srcType)
                    && !GameCanvas.isWater(srcType))
                return;

            if (GameCanvas.isWater(srcType)) {
                // E.g. size 0x2000 stepping along x gives 2 + 3 = 5, so tile 68.
                int variant = (size >> 12) + (dx != 0 ? 3 : 0);
                GameCanvas.writeTile(x, y, (byte) (63 + variant), true);
                GameCanvas.refreshNeighborhood(x, y);
                GameCanvas.refreshNearbyObjects(x, y, true);

                if (!GameCanvas.isWater(nextType)) {
                    int trailBit = GameCanvas.bitToIndex(GameCanvas.rotateBitLeft(flags));
                    // Written directly into tileMap, without writeTile or the refresh calls used
                    // above.
                    GameCanvas.tileMap[x + y * GameCanvas.mapWidth] = (byte) (61 + trailBit);
                }
            }

            // The chain advances one tile per removal: the next tile gets a sub-kind 11 sprite
            // with the same flags, whether this sprite was 11 or 13.
            if (GameCanvas.isWater(nextType)) {
                Sprite swing = Sprite.create((byte) 11, GameCanvas.packCoords(x + dx, y + dy), size);
                swing.flags = flags;
            }
            return;
        }

        if (subKind == 12 || subKind == 14) {
            int x = tileX, y = tileY;
            byte tile = GameCanvas.tileMap[x + y * GameCanvas.mapWidth];
            // Tile 65 stops the step and leaves the tile as is. So does a negative tile whose
            // cellMasks[-tile] bits 8 to 15, minus 127, give 65.
            if (tile != 65) {
                if (tile < 0) {
                    int idx = -tile;
                    byte linkedType = idx < 0 ? -1
                            : (byte) ((int) ((GameCanvas.cellMasks[idx] & 0xff00L) >> 8) - 127);
                    if (linkedType == 65) return;
                }

                byte terrain = GameCanvas.getTileValue(x, y);
                if (GameCanvas.isMaskTile(terrain)) {
                    GameCanvas.openCell(-tile, x, y, terrain, GameCanvas.packCoords(x, y), (GameCanvas.tileHeight(terrain, false) - 2) << 12);
                    terrain = GameCanvas.getTileValue(x, y);
                }

                if (GameCanvas.isBridge(terrain) || GameCanvas.isWater(terrain)) {
                    if (GameCanvas.isBridge(terrain)) {
                        GameCanvas.writeTile(x, y, GameCanvas.pickTileValue(x, y), true);
                        GameCanvas.refreshNeighborhood(x, y);
                        GameCanvas.refreshNearbyObjects(x, y, true);
                    }
                    int dx = ((flags & 2) != 0 ? 1 : 0) + ((flags & 8) != 0 ? -1 : 0);
                    int dy = ((flags & 4) != 0 ? 1 : 0) + ((flags & 1) != 0 ? -1 : 0);
                    Sprite laser = Sprite.create((byte) 12, GameCanvas.packCoords(x + dx, y + dy), size);
                    // Off the map nothing is placed and the chain ends.
                    if (laser != null) {
                        laser.flags = flags;
                    }
                }
                // Cleared whether or not a new sprite was spawned.
                GameCanvas.tileMap[x + y * GameCanvas.mapWidth] = 0;
            }
            return;
        }

        if (subKind == 1)
        {
            GameCanvas.hudY = 75;
            GameCanvas.gameOver = true;
            GameCanvas.requestRefresh();
            return;
        }

        if (subKind == 16)
        {
            byte type = GameCanvas.getTileValue(tileX, tileY);
            if (GameCanvas.isNest(type)) {
                GameCanvas.writeTile(tileX, tileY, (byte) (flags + 23), true);

                // state 1 suppresses the spawn.
                if (state != 1) {
                    byte monster = GameCanvas.isVolcano((byte) flags) ? (byte) 3
                            : (byte) 4;
                    Unit.spawn(monster, tileX, tileY, tileX, tileY);
                }
            }
            return;
        }

        if (subKind == 17)
        {
            if (GameCanvas.findNest(tileX, tileY) == null) {
                GameCanvas.rearmNest(tileX, tileY);
            }
            return;
        }

        if (subKind == 20)
        {
            clearTile(tileX, tileY);
        }
    }

    /** Clear the marker tile at (x, y), remembering its key. */
    public static final void clearTile(int x, int y) {
        // Read before the cell is zeroed. The key is the old tile plus 40, e.g. 21 gives 61.
        int key = 61 + GameCanvas.tileMap[x + y * GameCanvas.mapWidth] - 21;
        GameCanvas.pendingKey = key;
        GameCanvas.tileMap[x + y * GameCanvas.mapWidth] = 0;
        GameCanvas.markRegionDirty(x, y);
    }

    public void onStep() { }

    /** Expire tiles whose lifetime has elapsed. */
    public void tick() {
        updateVisible();

        int life = GameCanvas.kindParams[kind][subKind * GameCanvas.paramsPerSubKind[kind] + 0];
        // Integer math: 600 becomes 800, and 59 becomes 78.
        if (subKind == 12)
            life = life * 80 / 60;

        // A zero lifetime never expires.
        if (life == 0)
            return;

        int age = GameCanvas.stopwatch.elapsed - tickStamp;
        if (age > life)
            remove();
    }

    // Kind 9 only: 50 when grounded, else 80 for sub-kinds 6/7 and 70 otherwise
    public final int getPathCost() {
        if (kind == 9) {
            // Any kind-9 sprite must be a Unit, or this cast throws ClassCastException.
            Unit unit = (Unit) this;

            if (unit.isGrounded())
                return 50;

            if (subKind != 7 && subKind != 6)
                return 70;
            return 80;
        }
        return 0;
    }

    // Returns the lower 32 bits of the position, or max/min int for
    // sprites that always sort last/first
    public final int getSortKey() {
        // The low 32 bits hold world Y, so the list runs in ascending Y. The extreme values pin
        // these sprites to either end; ties among them are possible.
        if (kind == 10) {
            if (subKind == 0)
                return Integer.MAX_VALUE; // sorts last
            if (subKind == 18)
                return Integer.MIN_VALUE; // sorts first
        } else if (kind == 9) {
            if (subKind == 7)
                return Integer.MIN_VALUE; // sorts first
        }
        return (int) position;
    }

    public void onTouch(int x, int y) { }

    public void onRelease(int x, int y) { }

    /** Override this to add custom interaction rules (e.g., damage). */
    public boolean canInteract(Sprite other) {
        return false; // no collision by default
    }

    /**
     * Marks this actor as a collision target. Override return true to be targeted
     * by other actors' collision checks.
     * Default: true only for subKind 16.
     */
    public boolean isTarget() {
        return subKind == 16;
    }

    /**
     * Increments an internal hit counter once the given interval of animation
     * time has passed, and returns the counter.
     */
    public final int countTicks(int n) {
        int now = GameCanvas.animTime;
        // The first count needs n ticks after construction, because lastTick starts at animTime. n
        // <= 0 counts on every call.
        if (now - lastTick >= n) {
            lastTick = now;
            hitCount++;
        }
        return hitCount;
    }

    public boolean isBlocking() { return false; }

    public void kill(boolean force) {
        remove();
    }

    /** Kind 10 is passable only for sub-kinds 17 and 16; other kinds always are. */
    public boolean isPassable() {
        if (kind == 10)
            return subKind == 17 || subKind == 16;
        return true;
    }

    /** Recompute size from the tile under this sprite. */
    public final void refreshSlot() {
        byte type = GameCanvas.getTileValue(tileX, tileY);
        // lane is the low 16 bits (fraction) of Y.
        int lane = (int) position & 65535;
        size = GameCanvas.surfaceHeight(tileX, tileY, type, lane);
        // cellY depends on size, so it is recomputed after size changes.
        updateCell();
    }

    /** Size of the tile sprite chosen. */
    public int getTileSize() { return 64; }

    /** Animation frame selection. */
    public int getFrame() {
        return 0;
    }

    public final void draw() {
        // The first matching type wins, so Projectile is tested before Unit.
        if (this instanceof Projectile)
            GameCanvas.drawEntity((Projectile) this);
        else if (this instanceof Unit)
            GameCanvas.drawUnit((Unit) this);
        else
            GameCanvas.drawActor(this);
    }
}
