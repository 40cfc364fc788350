/*
 * Stands a textured wall quad 2000 units high between two ground points and lets creatures slide
 * along it. The first point is the placement kept in offset. The second, held in the field named
 * velocity, lies 2048 units away along one of eight directions picked by turnMode, at the terrain
 * height there, so the static terrain must be set before updateMotion runs. A local fence that is
 * hit throws splinters and is then neither drawn nor hit until update restores it.
 */
package unnamed;

/**
 * Textured quad standing between two points on the terrain, with collision.
 */
public final class Fence implements Drivable {

    // Height source for the second endpoint
    public static ParticleConfig terrain;

    // Instance state
    private Vector3 position = new Vector3();
    /**
     * The fence's second endpoint, not a speed; render and collide both use the segment from
     * position to this point.
     */
    private Vector3 velocity;
    private Vector3 offset = new Vector3();
    private byte turnMode;
    private boolean isLocal;
    private boolean collided;
    /**
     * deferred and reverse are kept as bytes 0 or 1; reverse picks the drawing layer flags in
     * render.
     */
    private byte deferred;
    private byte reverse;

    // Static mesh resources
    private static int[] vertices = new int[12];
    private static int[] indices = new int[8];
    private static TextureSet texture;

    // Reusable vectors
    private static final Vector3 scratchA = new Vector3();
    private static final Vector3 scratchB = new Vector3();
    private static final Vector3 scratchC = new Vector3();
    private static final SceneTransform scratchPoly = new SceneTransform();

    public Fence(byte turnMode, boolean isLocal) {
        velocity = new Vector3();
        this.turnMode = turnMode;
        this.isLocal = isLocal;
        collided = false;
    }

    public final void setPosition(int x, int y, int z) {
        position.set(x, y, z);
        // The placement is kept in offset, so update can put the fence back there.
        offset.copyFrom(position);
    }

    public final Vector3 getPosition() {
        return position;
    }

    public static void loadTexture() {
        if (texture == null) {
            texture = AssetCache.getTexture(0);
        }
    }
 public final void setDeferred(boolean deferred)
    {
        this.deferred=(byte) (deferred?1:0);
    }
  public final boolean isDeferred()
    {
        return this.deferred==1?true:false;
    }
  public final void setReverse(boolean reverse)
    {
        this.reverse=(byte)(reverse?1:0);
    }
    /**
     * Both endpoints shift by the same amount, so the fence keeps its length and direction when
     * the world moves.
     */
    public final void move(int xOffset, int zOffset) {
        position.x += xOffset;
        position.z += zOffset;
        velocity.x += xOffset;
        velocity.z += zOffset;
    }

    public final void render(ParticleConfig particleConfig) {
        if (isLocal && collided) {
            return;
        }
        // The midpoint of the two endpoints is found by halving their sum; for example, (0, 0, 0)
        // and (2048, 0, 0) give (1024, 0, 0). The quad is translated there and its corners are
        // stored relative to it.
        scratchA.copyFrom(velocity);
        scratchA.add(position);
        scratchA.x >>= 1;
        scratchA.y >>= 1;
        scratchA.z >>= 1;
        scratchPoly.reset();
        scratchPoly.translate(scratchA.x, scratchA.y, scratchA.z);
        scratchB.copyFrom(position);
        scratchB.subtract(scratchA);
        scratchC.copyFrom(velocity);
        scratchC.subtract(scratchA);
        // Corners run bottom then top at the first endpoint, then top then bottom at the second,
        // each top 2000 above its base.
        vertices[0 + 0] = scratchB.x;
        vertices[0 + 1] = scratchB.y;
        vertices[0 + 2] = scratchB.z;
        vertices[0 + 3] = scratchB.x;
        vertices[0 + 4] = scratchB.y + 2000;
        vertices[0 + 5] = scratchB.z;
        vertices[0 + 6] = scratchC.x;
        vertices[0 + 7] = scratchC.y + 2000;
        vertices[0 + 8] = scratchC.z;
        vertices[0 + 9] = scratchC.x;
        vertices[0 + 10] = scratchC.y;
        vertices[0 + 11] = scratchC.z;
        short[] uvData = AssetCache.getShortArray(1);
        int uvOffset;
        // Local fences take UV row 10 of asset entry 1 and others take row 9. Each row is
        // getWidth(1) shorts of u, v, width and height, and the last texel of a span is start plus
        // size minus 1.
        if (isLocal) {
            uvOffset = AssetCache.getWidth(1) * 10;
            indices[0] = uvData[0 + uvOffset];
            indices[1] = uvData[1 + uvOffset] + uvData[3 + uvOffset] - 1;
            indices[2] = uvData[0 + uvOffset];
            indices[3] = uvData[1 + uvOffset];
            indices[4] = uvData[0 + uvOffset] + uvData[2 + uvOffset] - 1;
            indices[5] = uvData[1 + uvOffset];
            indices[6] = uvData[0 + uvOffset] + uvData[2 + uvOffset] - 1;
            indices[7] = uvData[1 + uvOffset] + uvData[3 + uvOffset] - 1;
        } else {
            uvOffset = AssetCache.getWidth(1) * 9;
            indices[0] = uvData[0 + uvOffset] - 0;
            indices[1] = uvData[1 + uvOffset] + uvData[3 + uvOffset] - 1;
            indices[2] = uvData[0 + uvOffset] - 0;
            indices[3] = uvData[1 + uvOffset];
            indices[4] = (uvData[0 + uvOffset] - 0) + uvData[2 + uvOffset] - 1;
            indices[5] = uvData[1 + uvOffset];
            indices[6] = (uvData[0 + uvOffset] - 0) + uvData[2 + uvOffset] - 1;
            indices[7] = uvData[1 + uvOffset] + uvData[3 + uvOffset] - 1;
        }
        // Layer flags are 5 when reverse is set, else 1.
        int lightLevel = reverse == 1 ? 5 : 1;
        SceneRenderer.drawQuads(1, vertices, indices, 0, lightLevel, scratchPoly, -1, false);
    }

    public final int collide(Creature creature) {
        if (isLocal && collided) {
            return 0;
        }
        // The creature's radius is widened to 6800/4096 of itself for this test and restored right
        // after; for example, 400 becomes 400 * 6800 >> 12 = 664.
        int savedSpeed = ((MotionState) creature).radius;
        ((MotionState) creature).radius = savedSpeed * 6800 >> 12;
        // slideAlong tests the segment between the endpoints with height 2000; a hit yields 6,
        // else 0. The last argument is true only for non-local fences.
        int collisionResult = creature.slideAlong(position, velocity, 2000,
                !isLocal) ? 6 : 0;
        ((MotionState) creature).radius = savedSpeed;
        // A hit local fence throws two splinters of type 9 from its midpoint raised by 1000. It is
        // then skipped by render and collide until update clears collided.
        if (isLocal && collisionResult != 0) {
            scratchA.copyFrom(velocity);
            scratchA.add(position);
            scratchA.x >>= 1;
            scratchA.y >>= 1;
            scratchA.z >>= 1;
            scratchA.y += 1000;
            Effects.spawn(scratchA, 2000, 2, 9);
            this.collided = true;
        }
        if (collisionResult != 0) {
            Creature.scaleContactTime(64);
        }
        return collisionResult;
    }

    /**
     * Resets to the placement, rebuilds the second endpoint from it and makes a hit local fence
     * whole again; position must be restored first because updateMotion builds on it.
     */
    public final void update(ParticleConfig particleConfig) {
        this.position.copyFrom(offset);
        updateMotion();
        collided = false;
    }

    public final void updateMotion() {
        this.velocity.copyFrom(this.position);
        // The directions are 0 for +z, 1 for +x, 2 for +x+z, 3 for +x-z, 4 for -z, 5 for -x, 6 for
        // -x-z and 7 for -x+z. Any other turnMode leaves both endpoints at the same x and z.
        switch (this.turnMode) {
            case 0:
                this.velocity.z += 2048;
                break;
            case 1:
                this.velocity.x += 2048;
                break;
            case 2:
                this.velocity.x += 2048;
                this.velocity.z += 2048;
                break;
            case 3:
                this.velocity.x += 2048;
                this.velocity.z -= 2048;
                break;
            case 4:
                this.velocity.z -= 2048;
                break;
            case 5:
                this.velocity.x -= 2048;
                break;
            case 6:
                this.velocity.x -= 2048;
                this.velocity.z -= 2048;
                break;
            case 7:
                this.velocity.x -= 2048;
                this.velocity.z += 2048;
                break;
        }
        this.velocity.y = terrain.heightAt(this.velocity.x, this.velocity.z);
    }

    public final   boolean isGrounded()
    {
       return false;
    }
 
  
}
