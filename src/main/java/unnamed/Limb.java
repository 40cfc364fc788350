/*
 * Holds one point of a body as a current position, a previous position and a velocity that
 * collects pushes between steps. update() moves it Verlet-style: damping is applied to the implied
 * step, then the collected velocity is added and cleared. When a heightmap is given,
 * resolveCollision() pushes the point out of the terrain along the surface normal. moveTo(),
 * shift() and reset() move position and prevPosition together, so the implied step is kept or
 * zeroed and no motion is created.
 */
package unnamed;

public final class Limb
{
	private final static Vector3 scratch = new Vector3();

    public Vector3 position;
    private Vector3 restPosition, prevPosition;
    public Vector3 velocity;
	private int kind;
	public int radius;
    public int clearance;
	public boolean hasContact;

	public Limb(int kind, int x, int y, int z, int radius)
	{
		this.kind = kind;
		this.radius = radius;
		this.position = new Vector3(x, y, z);
		this.restPosition = new Vector3(position);
		this.prevPosition = new Vector3(position);
		this.velocity = new Vector3();
	}
	public Limb(Limb clone)
	{
		this(clone.kind, clone.position.x, clone.position.y, clone.position.z, clone.radius);
	}

	public final void reset()
	{
		// Reset goes back to restPosition, the construction position, which nothing else changes.
		this.position.copyFrom(restPosition);
		this.prevPosition.copyFrom(restPosition);
		this.velocity.set(0, 0, 0);
		this.hasContact = false;
        clearance = 0;
	}
	
	/**
	* Prevents this point from going underground.
	* @param heightmap
	*/
	private final void resolveCollision(ParticleConfig heightmap)
	{
		int depth = heightmap.heightAt(position.x, position.z);
		// The point penetrates when its lowest extent, position.y - radius, is below the terrain
		// height.
		if (depth > position.y - radius)
        {
			Vector3 normal = Game2.obtainBlankVector();
			heightmap.normalAt(position.x, position.z, normal);
			Vector3 deltaVec = Game2.copyOfVector(position);
			deltaVec.y = depth + radius;
			deltaVec.subtract(position);
			// The straight-up lift is projected onto the normal, so the point is pushed out along
			// the surface rather than vertically.
			int mag = deltaVec.dot(normal);
			deltaVec.copyFrom(normal);
			deltaVec.scale(mag);
			position.add(deltaVec);
			// The step is reshaped only when the correction left the point higher than its
			// previous position on a non-flat normal.
			if (position.y > prevPosition.y && (normal.x != 0 || normal.z != 0))
			{
				deltaVec.y = 0;
				// Builds a horizontal tangent at right angles to the normal's xz part, dividing by
				// the larger component so the divisor is never zero; normal (0, y, k) gives (4096,
				// 0, 0).
				if (Math.abs(normal.z) > Math.abs(normal.x))
				{
					deltaVec.x = 4096;
					deltaVec.z = -(normal.x << 12) / normal.z;
				}
				else
				{
					deltaVec.z = 4096;
					deltaVec.x = -(normal.z << 12) / normal.x;
				}
				deltaVec.normalize();
				// position now holds the step; its tangent part is removed, the rest is scaled by
				// mag from normal.y, and the tangent part is added back scaled by 8192 -
				// square(normal.y).
				position.subtract(prevPosition);
				deltaVec.scale(deltaVec.dot(position));
				position.subtract(deltaVec);
				mag = (normal.y - 2048) << 1;
				mag = Game2.powFixed(mag, 3);
				position.scale(mag);

				deltaVec.scale((4096 +(4096 - Game2.square(normal.y))));
				position.add(deltaVec);
				position.add(prevPosition);
			}
			Game2.releaseVector(deltaVec);
			Game2.releaseVector(normal);
		}
	}
    /**
     * Uses the jello's velocity and any local position data
     * to change the position.
     * @param heightMap 
     */
	public final void update(int step, int damping, ParticleConfig heightMap)
	{
		// Only limbs of kind 1 are simulated; others never move here.
		if (kind != 1)
			return;
		
		scratch.copyFrom(position);
		scratch.subtract(prevPosition);
		// Verlet style: the implied velocity times damping plus the accumulated velocity.
		scratch.scale(damping);
		scratch.add(velocity);
		// A zero step discards all motion, including the collected velocity.
		if (step == 0)
			scratch.set(0, 0, 0);
		prevPosition.copyFrom(position);
		position.add(scratch);
		if (heightMap != null)
			resolveCollision(heightMap);
		
		velocity.set(0, 0, 0);
		hasContact = false;
	}

	public final void moveTo(Vector3 point)
	{
		position.copyFrom(point);
        prevPosition.copyFrom(point);
	}
	
	/** Adds a delta to the limb's position.
	@param delta
	*/
	public final void displaceBy(Vector3 delta)
	{
		shift(delta.x, delta.y, delta.z);
	}
	public final void shift(int x, int y, int z)
	{
		position.add(x, y, z);
		prevPosition.add(x, y, z);
	}
}
