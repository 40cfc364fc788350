package unnamed;

public final class CollisionMath
{
	// Scratch space for op methods. These should not be used
	// as directly assignable values; copy them instead.
	private final static Vec2[] scratch = {new Vec2(), new Vec2(), new Vec2()};
    // Returns asinFixed(sinVal) with the sign of val.
    public final static int applySign(int sinVal, int val)
    {
        if (val < 0)
        	return -Game2.asinFixed(sinVal);
        return Game2.asinFixed(sinVal);
    }
    /**
     * Returns 0 if out projects inside segment a to b, 1 past b, 2 before a.
     */
    private static int sideOf(Vec2 out, Vec2 a, Vec2 b)
    {
        Vec2 t = scratch[0];
        t.copyFrom(b);
        t.subtract(a);
        Vec2 u = scratch[1];
        u.copyFrom(out);
        u.subtract(a);
        if (t.dot(u) > 0)
        {
            t.negate();
            u.copyFrom(out);
            u.subtract(b);
            if (t.dot(u) > 0)
                return 0;
            return 1;
        }
        return 2;
    }
    /**
     * Computes the fraction of endA at which res, moved along endA,
     * reaches the line through endB with direction ptA.
     * 
     * @param res
     * @param endA
     * @param endB
     * @param ptA
     * @return The fixed-point fraction, -1 if endA is parallel to the line.
     */
    private static long computeRatio(Vec2 res, Vec2 endA, Vec2 endB, Vec2 ptA)
    {
        Vec2 cross = Game2.copyOfPoint(endB);
        cross.subtract(res);
        
        Vec2 dir = Game2.copyOfPoint(ptA);
        dir.rotate90();
        long div = endA.dot(dir);
        long res2 = -1L;
        if (div != 0)
            res2 = (cross.dot(dir) << 12) / div;
        Game2.releasePoint(dir);
        Game2.releasePoint(cross);
        return res2;
    }

    /**
     * Sets res to the foot of the perpendicular from endA onto the line
     * through endB with direction cross.
     * 
     * @param res
     * @param endA
     * @param endB
     * @param cross
     * @return The distance squared from endA to res, -1 if cross is zero.
     */
    private static long computeDistance(Vec2 res, Vec2 endA, Vec2 endB, Vec2 cross)
    {
    	long lenSq = cross.lengthSquared();
    	// A zero-length direction has no perpendicular.
    	if (lenSq == 0)
    		return -1;

    	// Game2.scratchPoint is shared scratch; isAboveLine() writes it too, so these must not
    	// overlap.
    	Vec2 dir = Game2.scratchPoint;
    	dir.copyFrom(cross);
    	dir.rotate90();

    	Vec2 dist = Game2.copyOfPoint(endB);
    	dist.subtract(endA);
    	// Signed fixed-point distance along the perpendicular, scaled by the squared length of
    	// cross.
    	long res2 = (dist.dot(dir) << 12) / lenSq;

    	res.copyFrom(dir);
    	res.scale((int)res2);
    	long sqDist = res.lengthSquared();
    	res.add(endA);

    	Game2.releasePoint(dist);
    	return sqDist;
    }
    private static void emitPoint(Vec2 res, Vec2 endA, Vec2 endB, int res2)
    {
        res.copyFrom(endB);
        res.scale(res2);
        res.add(endA);
    }
    private static void computeAnchor(Vec2 res, Vec2 circle, int radius, Vec2 endA, Vec2 endB)
    {
        res.copyFrom(endB);
        res.rotate90();
        res.normalize();
        if (CollisionMath.isAboveLine(circle, endA, res))
            res.negate();
        res.scale(radius);
        res.add(circle);
    }
    
    private static boolean isWithinReach(Vec2 out, Vec2 center, int radius, Vec2 ptA, Vec2 ptB)
    {
    	long dist = computeDistance(out, center, ptA, ptB);
        if (dist != -1)
        {
            // radius*radius is shifted to match the fixed-point squared distance; the int multiply
            // can overflow for radii over 46340.
            if (dist < (radius * radius) >> 12)
                return true;
        }
        return false;
    }
    
    /**
     * Returns 0 when already within reach of the line, a fraction in (0, 4096) for contact along
     * the move, else -1.
     */
    private static int tryMakeContact(Vec2 out, Vec2 pt, Vec2 endA, int radius, Vec2 endB, Vec2 endC)
    {
    	int val = 0;
    	// Nearest point on the circle toward the line is used as the leading point of the sweep.
    	if (!CollisionMath.isWithinReach(out, pt, radius, endB, endC))
        {
	        Vec2 anchor = Game2.obtainBlankPoint();
	        computeAnchor(anchor, pt, radius, endB, endC);
	        val = (int) computeRatio(anchor, endA, endB, endC);
	        
	        // Contacts at exactly 0 or the full move (4096) count as none.
	        if (val > 0 && val < 4096)
	        {
	        	if (out != null)
	        		emitPoint(out, anchor, endA, val);
	        }
	        else
	        	val = -1;
	        Game2.releasePoint(anchor);
        } 
        else val = 0;
    	return val;
    }
 
    /**
     * Determines at what point of its movement a circle touches a segment.
     * @param res The point result for a meeting point of the two objects, if any.
     * @param endA The center of the circle before moving.
     * @param pt The center of the circle after moving.
     * @param radius The radius of that circle.
     * @param endB One end of the segment.
     * @param endC The other end of the segment.
     * @return The intersection time, -1 if none.
     */
    public final static int computeContact(Vec2 res, Vec2 endA, Vec2 pt, int radius, Vec2 endB, Vec2 endC)
    {
    	Vec2 segment = Game2.copyOfPoint(endC);
    	segment.subtract(endB);
    	Vec2 move = Game2.copyOfPoint(pt);
    	move.subtract(endA);
        
    	int moveVal = tryMakeContact(res, endA, move, radius, endB, segment);
    	if (moveVal != -1)
        {
	        // A hit outside the segment's span means the circle strikes an endpoint instead, so
	        // that endpoint is swept against separately.
	        int side = CollisionMath.sideOf(res, endB, endC);
	        if (side != 0)
	        {
	            Vec2 swapA = (side == 2) ? endB : endC;
	            Vec2 swapB = move;
	            // Negates move in place; swapB refers to the same vector.
	            move.negate();
	            Vec2 liePt = swapA;
	            moveVal = computeSeparation(res, endA, radius, liePt, swapB);
	        }
        }
        Game2.releasePoint(move);
        Game2.releasePoint(segment);
        return moveVal;
    }
    
    /**
     * Determines where a circle moving along a direction reaches a point.
     * @param res The point at which the contact occurs.
     * @param pt The center of a circle.
     * @param radius Circle radius.
     * @param perp The point to be reached.
     * @param liePt The direction of movement.
     * @return The distance to the contact, -1 if none.
     */
    private static int computeSeparation(Vec2 res, Vec2 pt, int radius, Vec2 perp, Vec2 liePt)
    {
        Vec2 ball = Game2.tempPoint;
        ball.copyFrom(perp);
        ball.subtract(pt);
        long b = ball.dot(liePt);
        // Quadratic terms of a ray against a circle around perp, all in 12-bit fixed point.
        long c = ball.dot(ball) - ((radius * radius) >> 12);
        // outside the circle and not approaching
        if (c > 0 && b > 0)
            return -1;
        // no real solution
        long disc = ((b * b) >> 12) - c;
        // Clamped so the int cast for sqrtFixed cannot wrap.
        if (disc > Integer.MAX_VALUE)
            disc = Integer.MAX_VALUE;
        if (disc < 0)
            return -1;
        
        int mag = (int)((long) -b - Game2.sqrtFixed((int)disc));
        // A negative root means the point is already inside, so contact is at the start.
        if (mag < 0) 
        	mag = 0;
        else 
        {
        	res.copyFrom(liePt);
        	res.scale(mag);
        	res.add(perp);
        }
        return mag;
    }
    
    /** Sets res to a + b * scalar.
     * 
     * @param res
     * @param a
     * @param b
     * @param scalar
     */
    public final static void mixPoint(Vector3 res, Vector3 a, Vector3 b, int scalar)
    {
    	res.copyFrom(b);
    	res.scale(scalar);
    	res.add(a);
    }
    /**
     * 
     * @param a
     * @param b
     * @param c
     * @return true if a - b points along c.
     */
    private static boolean isAboveLine(Vec2 a, Vec2 b, Vec2 c)
    {
        // Uses the shared Game2.scratchPoint as scratch.
        Game2.scratchPoint.copyFrom(a);
        Game2.scratchPoint.subtract(b);
        return Game2.scratchPoint.dot(c) > 0;
    }
}
