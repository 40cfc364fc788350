package unnamed;

public abstract class BaseEffect {

    public int speed = 0;
    public int steering = 0;
    public Car context;
    public Config config;
    public ChaseCamera camera;
    public boolean accelerating = false;
    public boolean braking = false;
    public Trail nitro = new Trail();

    public BaseEffect(Car context, Config config, ChaseCamera camera) {
        this.context = context;
        this.config = config;
        this.camera = camera;
    }

    public void setAutoAccelerate(boolean autoAccelerate) {

    }

    /**
     * Subclasses must override this; the base version always throws.
     */
    public void update(int millis, Event events) {
        throw new IllegalArgumentException("E>Don't call this ever");
    }

    public int getSpeed() {
        return this.speed;
    }

    /**
     * Clears speed, steering and the nitro's charges and cooldown. The camera, context, config and
     * the accelerating and braking flags are left unchanged.
     */
    public final void reset() {
        this.speed = 0;
        this.steering = 0;
        this.nitro.resetCharges();
        this.nitro.resetCooldown();
    }
}
