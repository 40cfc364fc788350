package unnamed;

/**
 * Represents a body with multiple limbs that are moved together
 * with a common center position.
 */
public final class Creature extends MotionState
{
    // used when updating velocity
    private final static Vector3 tmpA = new Vector3();
    private final static Vector3 tmpB = new Vector3();

    /** A set of points that may be linked to other sets of points. */
    private Limb[] segments;
    
    /** Number of linked segments. */
    private int segmentCount;

    /** Fixed-point factor applied to velocities pushed into the segments. */
    private int scale;

    /** Creatures that share data, such as position offsets. */
    public Creature[] neighbors;

    /** Reference position for calculating positional changes. */
    private Vector3 origin;

    /** Bitfield for creature settings:
     * 1 - is frozen
     * 2 - shares changes with neighbors
     * 4 - is detached.
     */
    public int flags;

    // set by the last call to collideWith() or computeContact()
    private static int[] result = new int[9];

    // Creates a creature run by simulation.
    public Creature(int segmentCount)
    {
        // Slots start null and are filled through setSegment(); writeTo() and applySegments() walk
        // every slot below segmentCount, so all of them must be set before either runs.
        segments = new Limb[segmentCount];
        this.segmentCount = segmentCount;
        // 4096 is 1.0 in the 12-bit fixed point used throughout, so velocities pushed into the
        // segments keep their size by default.
        this.scale = 4096;
        origin = new Vector3();
        flags = 0;   // unfrozen
        neighbors = null;
    }

    public final void pushState(Vector3 velocity)
    {
        // Origin is snapped to the current position before moving, so copyTo() and slideAlong()
        // measure only the movement of this step.
        origin.copyFrom(position);
        move(velocity);
    }

    /** Changes the creature's position. */
    public final void translate(int x, int z)
    {
        // Origin and position shift by the same amount, so the offset between them, and with it
        // this step's movement, is unchanged.
        origin.add(x, 0, z);
        this.position.add(x, 0, z);
    }
    
    /**
     * Adds a segment to the jello.
     * @param segment
     */
    public final void setSegment(int index, Limb segment)
    {
        // An index at or past segmentCount is ignored silently, and a negative index is not
        // guarded.
        if (index < segmentCount)
            segments[index] = segment;
    }

    public final boolean isFrozen()
    {
    	return (flags & 1) != 0 ? true : false;
    }
  
    private boolean isPinned()
    {
    	return (flags & 2) != 0 ? true : false;
    }
  
    private boolean isDetached()
    {
    	return (flags & 4) != 0 ? true : false;
    }
    
    /**
     * Pushes this creature out of overlap along tmpA; tmpA must already hold this.position minus
     * the other position, as collideWith() leaves it.
     */
    private boolean tryAttach(int currentDist, int desiredDist, boolean apply)
    {
        int dist = Game2.sqrtFixedScaled(currentDist);
        // Doubled because only this creature is moved, so it takes the whole correction rather
        // than a share.
        int scale = this.scale << 1;
        if (scale == 0) return false;
        int mag = (dist * scale) >> 12;
        if (mag == 0) return false;
        // Fraction of the gap to close, in 12-bit fixed point; with desired 8192, dist 4096 and
        // mag 8192 it gives 2048, one half.
        int side = ((desiredDist - dist) << 12) / mag;
        
        setContactTime(tmpA.heading());
        
        // Damps the push to about 500/4096 of the full correction, so overlap is resolved over
        // several steps.
        side *= 500;
        side >>= 12;
        tmpA.scale(side);
        // tmpB keeps the push before the scale is applied so callers can read it.
        tmpB.copyFrom(tmpA);
        tmpA.scale(this.scale);
        // With apply false the contact time in result[2] is still recorded, but no velocity
        // changes.
        if (apply)
            this.writeTo(tmpA);
        return true;
    }

    /**
     * Checks a hitbox of another jello with this jello.
     * @param b
     * @param apply
     * @return true if the two bodies overlap. Information about the
     * collision, if any, is stored in Creature.result. 
     * A result of true does not imply that the jello was changed.
     */
    public final boolean collideWith(MotionState b, boolean apply)
    {
        boolean keepGoing = false;
        // Clears result[2] so hasContact() reads false on every early return below.
        Creature.setContactFlag(false);
        if (this.position == null || b.position == null)
            return false;
        int radius = this.radius + b.radius;
        // Cheap bound before the squared-length test; if the largest single-axis gap reaches the
        // radius sum, the true distance does too.
        int hazard = Game2.maxDistance(this.position, b.position);
        // objects couldn't possibly be touching
        if (hazard >= radius)
            return false;

        tmpA.copyFrom(this.position);
        tmpA.subtract(b.position);
        int currentDist = tmpA.lengthSquared();
        // Strict test, so bodies exactly touching are not pushed.
        if (currentDist < radius  * radius)
            keepGoing = tryAttach(currentDist, radius,  apply);

        return keepGoing;
    }
    
    /**
     * Checks nearby points of another jello against this jello's hitbox.
     * @param b
     * @return: an array containing (0) the desired distance of the two objects,
     * (1) the current distance of the two objects squared, and (2) the contact value.
     */
    public final int[] computeContact(Creature b)
    {
    	// On an early return result[0] and result[1] may still hold values from an earlier call;
    	// only result[2] is reset.
    	setContactFlag(false);
        if (this.position == null || b.position == null)
        	return result;
        int radius = this.radius + b.radius;
        result[0] = radius;
        int hazard = Game2.maxDistance(this.position, b.position);
        // objects couldn't possibly be touching
        if (hazard >= radius)
        	return result;

        tmpA.copyFrom(this.position);
        tmpA.subtract(b.position);
        result[1] = tmpA.lengthSquared();
        // resolveContact() reads tmpA, so for that call to be correct it must come right after
        // this method, before anything else overwrites the shared scratch.
        if (result[1] < radius  * radius)
        {
        	setContactFlag(true);
            Vector3 collisionPt = Game2.copyOfVector(tmpA);
            collisionPt.normalize();
            MotionState ballB = b;
            // The contact point is placed on the surface of the smaller body; inverting flips the
            // direction so it points from this body outward when this one is smaller.
            if (this.radius < b.radius)
            {
                ballB = this;
                collisionPt.invert();
            }

            collisionPt.scale(ballB.radius);
            collisionPt.add(ballB.position);
            storePoint(collisionPt);
            // collisionPt comes from the Game2 pool and goes back to it once stored.
            Game2.releaseVector(collisionPt);
        }
        return result;
    }
    
    /**
     * Interprets the return value of computeContact() and
     * uses that information about two jellos to move them apart.
     * @param b
     * @param result
     * @return Whether the jellos were worth moving apart.
     */
    public final boolean resolveContact(Creature b, int[] result)
    {
    	// Each body's scale weights its share; if both are zero there is nothing to move.
    	int scale = this.scale + b.scale;
        if (scale == 0) return false;
        int dist = Game2.sqrtFixedScaled(result[1]);
        int mag = (dist * scale) >> 12;
        if (mag == 0) return false;
        // With result[0] 8192, dist 4096 and scale 8192 (mag 8192), side is 2048; halving below
        // splits the correction between the two bodies.
        int side = ((result[0] - dist) << 12) / mag;
        
        side >>= 1;
        tmpA.scale(side);
        tmpB.copyFrom(tmpA);
        // The bodies are pushed in opposite directions by the same amount.
        tmpB.invert();

        // A detached side does not move (writeTo skips it), so the other side takes a push scaled
        // by 8192, that is doubled, to make up the whole gap.
        if (isDetached())
        	tmpB.scale(2048 << 2);
        if (b.isDetached())
            tmpA.scale(2048 << 2);
        result[2] = tmpA.heading();
        
        this.writeTo(tmpA);
        b.writeTo(tmpB);
        
        return true;
    }
    
    /** 
     * Modifies the velocity of all segments.
     * @param velocity
     */
    public final void writeTo(Vector3 velocity)
    {
    	// Detached creatures ignore pushed velocity.
    	if (!isDetached())
    	{
            // Scales the caller's vector in place; callers must not reuse it expecting the
            // original value.
            velocity.scale(this.scale);
            
            for (int i = 0; i < segmentCount; i++)
                segments[i].velocity.add(velocity);
    	}
    }

    private boolean tryCollideCircle(MotionState2 b, int sqDist, int radius, int dx, int dz)
    {
        int dist, mag, scale;
        // SceneNode.getExtent() is static, so every node adds the same weight to this sum.
        if ((scale = (this.scale + MotionState2.getUnit())) == 0)
            return false;
        dist = Game2.sqrtFixedScaled(sqDist);
        if ((mag = (dist * scale) >> 12) == 0) 
            return false;
        
        int side = ((radius - dist) << 12) / mag;
        // Push only in the horizontal plane, since the shape is an upright cylinder.
        tmpA.set((dx * side) >> 12, 0, (dz * side) >> 12);
        setContactTime(tmpA.heading());
        this.writeTo(tmpA);
        return true;
    }
    /**
     * Checks the cylinder surrounding another jello with this jello, and adjusts accordingly.
     * @param b
     * @return
     */
    public final boolean collideShape(MotionState2 b)
    {
        setContactFlag(false);
        Vector3 bpos = b.position;
        // Vertical overlap test first: this sphere's span against the node's span from bpos.y up
        // by its height.
        if (this.position.y + this.radius >= bpos.y && this.position.y - this.radius < bpos.y + b.bodyHeight)
        {
            int radius = this.radius + b.radius;
            // Chebyshev distance culls cheaply before the exact squared-distance test.
            int hazard= Game2.chebyshevDistance(this.position.x, this.position.z, bpos.x, bpos.z);
            
            if (hazard < radius)
            {
                int dx = this.position.x - bpos.x;
                int dz = this.position.z - bpos.z;
                int sqDist = dx * dx + dz * dz;
                if (sqDist < radius * radius)
                	return tryCollideCircle(b, sqDist, radius, dx, dz);
            }
        }
        return false;
    }

    // Determines position deltas based on movements along walls.
    /**
     * Prevents this jello from clipping through walls based on changes to its position.
     * @param b
     * @param c
     * @param height
     * @param apply
     * @return true if the jello was set, false if nothing happened.
     */
    public final boolean slideAlong(Vector3 b, Vector3 c, int height, boolean apply)
    {
        setContactFlag(false);
        // Walls whose first endpoint is more than 4096 away on either horizontal axis are skipped.
        if (Game2.chebyshevDistance(this.position.x, this.position.z, b.x, b.z) > 4096)
            return false;
        // Wall height is taken at the midpoint of its two endpoints.
        int collisionHeight = (b.y + c.y) >> 1;
        if (this.position.y > collisionHeight + height + this.radius)
            return false;

        Vector3 a_repl = Game2.copyOfVector(position);
        Vec2 contact = Game2.obtainBlankPoint();

        Vec2 a_2d = Game2.obtainPoint(b.x, b.z);
        Vec2 b_2d = Game2.obtainPoint(c.x, c.z);
        Vec2 c_2d = Game2.obtainPoint(origin.x, origin.z);
        Vec2 this_2d = Game2.obtainPoint(position.x, position.z);
        boolean refreshed = false;

        // Sweeps the circle from origin to position against the wall in 2D; -1 means no contact
        // during this step's movement.
        int deltaTime = CollisionMath.computeContact(contact, c_2d, this_2d, this.radius, a_2d, b_2d);
        if (deltaTime != -1)
        {
            Vector3 deltaVec = Game2.copyOfVector(position);
            deltaVec.subtract(origin);
            
            // Moves position back to the contact point, at fraction deltaTime of the movement.
            CollisionMath.mixPoint(position, origin, deltaVec, deltaTime);
            setContactPoint(contact.x, position.y, contact.y);
            
            Vector3 replNormal = Game2.obtainVector(position.x, 0, position.z);
            replNormal.subtract(contact.x, 0, contact.y);
            // When the center lies on the contact point the offset is zero, so the wall's own
            // perpendicular is used instead.
            if (replNormal.lengthSquared() == 0)
            {
                Vec2 normalAlt = Game2.copyOfPoint(b_2d);
                normalAlt.subtract(a_2d);
                normalAlt.rotate90();
                replNormal.set(normalAlt.x, 0, normalAlt.y);
                Game2.releasePoint(normalAlt);
            }
            replNormal.normalize();
            storeNormal(replNormal);
            
            if (apply)
            {
            	position.copyFrom(origin);
            	
            	// Zero time means already touching at the start; the creature is placed one radius
            	// off the stored contact point in result[3..5].
            	if (deltaTime == 0)
            	{
            		position.copyFrom(replNormal);
            		position.scale(this.radius);
            		position.add(result[3], result[4], result[5]);
                }
                
                // Movement into the wall loses its part along the normal and keeps only the slide
                // along it; movement away is kept whole.
                if (deltaVec.dot(replNormal) < 0)
                {
                	Vector3 velocity = Game2.copyOfVector(replNormal);
                    velocity.scale(-velocity.dot(deltaVec));
	                velocity.add(deltaVec);
	                this.position.add(velocity);
	                
	                Game2.releaseVector(velocity);
	            } else
	                this.position.add(deltaVec);
                
                // Segments and neighbors are shifted by the total change in position so they stay
                // with the body.
                deltaVec.copyFrom(position);
                deltaVec.subtract(a_repl);
                this.applySegments(deltaVec);
            }
            Game2.releaseVector(replNormal);
            Game2.releaseVector(deltaVec);
            refreshed = true;
            
            setContactFlag(true);
        }
        Game2.releasePoint(this_2d);
        Game2.releasePoint(c_2d);
        Game2.releasePoint(b_2d);
        Game2.releasePoint(a_2d);
        Game2.releasePoint(contact);
        Game2.releaseVector(a_repl);
        
        return refreshed;
    }
    
    private void applySegments(Vector3 velocity)
    {
        for (int i = 0; i < segmentCount; i++)
            segments[i].displaceBy(velocity);

        // update neighbors
        if (neighbors != null)
        for (int i = 0; i < neighbors.length; i++)
            if (neighbors[i] != this)
            {
            	Creature n = neighbors[i];
                // Only neighbors with flag 2 shift their segments as well; every neighbor's
                // position is shifted.
                if (n.isPinned())
                {
                    for (int j = 0; j < n.segmentCount; j++)
                        n.segments[j].displaceBy(velocity);
                }
                n.position.add(velocity);
            }
    }

    /**
     * Stores the offset of the position from origin in velocity.
     * @param velocity
     */
    public final void copyTo(Vector3 velocity)
    {
		velocity.copyFrom(position);
		velocity.subtract(origin);
    }

    public static int[] getResult()
    {
        return result;
    }
	public static boolean hasContact(int[] result)
	{
		return result[2] != -1;
	}
	private static void setContactFlag(boolean b)
	{
		result[2] = b ? 0 : -1;
	}
	private static void setContactTime(int val)
	{
		result[2] = val;
	}
	public static void scaleContactTime(int val)
	{
		// Fixed-point multiply; val 2048 halves the stored value.
		result[2] *= val;
		result[2] >>= 12;
	}
	private static void setContactPoint(int x, int y, int z)
	{
		result[3] = x;
		result[4] = y;
		result[5] = z;
	}
	private static void storePoint(Vector3 v)
	{
		setContactPoint(v.x, v.y, v.z);
	}
	public static void loadContactPoint(Vector3 v)
	{
		v.x = result[3];
		v.y = result[4];
		v.z = result[5];
	}
	private static void setContactNormal(int x, int y, int z)
	{
		result[6] = x;
		result[7] = y;
		result[8] = z;
	}
	private static void storeNormal(Vector3 v)
	{
		setContactNormal(v.x, v.y, v.z);
	}
}
