/*
 * Contract for an object that renders and updates with a ParticleConfig, collides with a Creature,
 * reports its position, shifts horizontally and carries reverse, grounded and deferred flags.
 */
package unnamed;

public interface Drivable {

    public void render(ParticleConfig particleConfig);

    public int collide(Creature creature);

    public void update(ParticleConfig particleConfig);

    public Vector3 getPosition();

    public void move(int xOffset, int zOffset);

    public void setReverse(boolean reverse);

    public boolean isGrounded();

    public boolean isDeferred();

    public void setDeferred(boolean deferred);
}
