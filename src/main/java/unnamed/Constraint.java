/*
 * Implements three kinds of constraint between body points; the factory that builds a constraint
 * chooses its kind. Kind 0 sets one point to another point plus a transformed offset when apply is
 * called. Kind 1 pulls two points toward their starting distance, and kind 2 shifts two points
 * along the vector from the second to the third; both act when solve is called. Values are 12-bit
 * fixed point, with 4096 standing for 1.0. Every instance shares the two static scratch vectors,
 * so calls must not overlap across threads.
 */
package unnamed;

public final class Constraint {

    private final static Vector3 scratchA = new Vector3(),
		   scratchB = new Vector3();
    private Limb pointA, pointB, pointC, pointD;

    private int stiffness, restLength, tolerance, strength;

    private int kind;

    /**
     * Kind 0. pointA and pointB are new Limb objects built from source and target at creation,
     * while pointC and pointD keep the live limbs; apply rebuilds target from source using the
     * offset between the two built here.
     */
    public static final Constraint createFixedLink(Limb source, Limb target) {
        Constraint link = new Constraint(0);
        link.pointA = new Limb(source);
        link.pointB = new Limb(target);
        link.pointC = source;
        link.pointD = target;
        return link;
    }

    public static final Constraint createSpring(Limb first, Limb second, int stiffness) {
        Constraint spring = new Constraint(1);
        spring.pointA = first;
        spring.pointB = second;
        scratchB.copyFrom(second.position);
        scratchB.subtract(first.position);
        spring.restLength = scratchB.length();
        spring.tolerance = spring.restLength >> 2;
        // Strength is chosen so the stiffness term reaches about 4096 at full tolerance. Below a
        // tolerance of 64 the squared tolerance, and every squared stretch within it, shifts to 0,
        // so the divisor is kept at least 1.
        spring.strength = (4096 - stiffness << 12) / Math.max(1, spring.tolerance * spring.tolerance >> 12);
        spring.stiffness = stiffness;

        return spring;
    }

    public static final Constraint createHinge(Limb first, Limb second, Limb third, int stiffness) {
        Constraint hinge = new Constraint(2);
        hinge.pointA = first;
        hinge.pointB = second;
        hinge.pointC = third;
        hinge.stiffness = stiffness;
        return hinge;
    }

    private Constraint(int kind) {
        this.kind = kind;
        this.pointA = null;
        this.pointB = null;
        this.pointC = null;
        this.pointD = null;
        this.stiffness = 0;
        this.restLength = 0;
        this.tolerance = 0;
        this.strength = 0;
    }

    public final void apply(SceneTransform transform) {
	switch (this.kind) {
	    case 0:
		scratchA.copyFrom(this.pointB.position);
		scratchA.subtract(this.pointA.position);
		Vector3 offset = Game2.obtainBlankVector();

		transform.transformPointInto(scratchA, offset);
		this.pointD.position.copyFrom(this.pointC.position);
		this.pointD.position.add(offset);

		Game2.releaseVector(offset);
		return;
	}
    }

    private final void solveSpring() {
        Vector3 start = this.pointA.position,
		end = this.pointB.position;
        scratchA.copyFrom(end);
        scratchA.subtract(start);
        int length;
	if ((length = scratchA.length()) != this.restLength && length != 0) {
            int stretch;
	    // factor is the stretch divided by the current length, in 12-bit. With a rest length of
	    // 4096 and a length of 5120, the stretch of 1024 gives 1024*4096/5120 = 819.
	    int factor = ((stretch = length - this.restLength) << 12) / length;
	    // A stretch below the tolerance scales the factor by the stiffness plus a term that grows
	    // with the square of the stretch. A stiffness of 4096 or more always takes the full
	    // correction.
	    if (this.stiffness < 4096 && Math.abs(stretch) < this.tolerance) {
		factor *= this.stiffness + ((this.strength * (stretch * stretch >> 12) >> 12));
		factor >>= 12;
	    }
	    // Half the factor goes to each end, start moving toward end and end toward start, so the
	    // pair's midpoint stays put.
	    scratchA.scale(factor >> 1);
	    start.add(scratchA);
	    end.subtract(scratchA);
	}
    }

    private final void solveHinge() {
	Vector3 first = this.pointA.position,
		second = this.pointB.position,
		third = this.pointC.position;
        // The vector from second to third is scaled by 2048, half in 12-bit terms, then subtracted
        // from first and added to second. Third is not moved, and stiffness is not read.
        scratchA.copyFrom(third);
        scratchA.subtract(second);
        scratchA.scale(2048);
        first.subtract(scratchA);
        second.add(scratchA);
    }

    /**
     * Kind 0 does its work in apply, so solve ignores it, along with any unknown kind.
     */
    public final void solve() {
	switch (this.kind) {
	    case 0:
		return;
	    case 1:
		this.solveSpring();
		return;
	    case 2:
		this.solveHinge();
		return;
	    default:
		return;
	}
    }
}
