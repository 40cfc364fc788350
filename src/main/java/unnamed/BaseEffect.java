package unnamed;

public abstract class BaseEffect {

    public int speed = 0;
    public int steering = 0;
    public Car context;
    public Config config;
    public ChaseCamera listener;
    public boolean isActive = false;
    public boolean isPaused = false;
    public Trail buffer = new Trail();

    public BaseEffect(Car context, Config config, ChaseCamera listener) {
        this.context = context;
        this.config = config;
        this.listener = listener;
    }

    public void setAutoAccelerate(boolean autoAccelerate) {

    }

    /**
     * Subclasses must override this; the base version always throws.
     */
    public void dispatch(int type, Event event) {
        throw new IllegalArgumentException("E>Don't call this ever");
    }

    public int getSpeed() {
        return this.speed;
    }

    /**
     * Clears the counters and the trail's charges and cooldown. The listener, context, config and
     * the active and paused flags are left unchanged.
     */
    public final void reset() {
        this.speed = 0;
        this.steering = 0;
        this.buffer.resetCharges();
        this.buffer.resetCooldown();
    }
}
