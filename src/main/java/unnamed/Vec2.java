/*
 * Mutable 2D integer vector whose components are fixed-point numbers with 12 fractional bits, so
 * 4096 means 1.0. Most methods change the vector in place, while dot, lengthSquared and
 * distanceSquared shift their products right by 12 so results stay in that same scale.
 */
package unnamed;

/**
 * 2D vector with fixed-point arithmetic (12-bit fractional).
 * J2ME compatible - no floating point.
 */
public final class Vec2 {

    /**
     * Shared instance with public fields; any mutating call on it changes it for every user.
     */
    public static final Vec2 ORIGIN = new Vec2(0, 0);

    public int x;
    public int y;

    public Vec2() {
        this.x = 0;
        this.y = 0;
    }

    public Vec2(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public Vec2(Vec2 other) {
        this.x = other.x;
        this.y = other.y;
    }

    public final void set(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public final void copyFrom(Vec2 other) {
        set(other.x, other.y);
    }

    public final long dot(Vec2 other) {
        return ((long)this.x * other.x + (long)this.y * other.y) >> 12;
    }

    public final void add(Vec2 other) {
        this.x += other.x;
        this.y += other.y;
    }

    public final void add(int dx, int dy) {
        this.x += dx;
        this.y += dy;
    }

    public final void subtract(Vec2 other) {
        this.x -= other.x;
        this.y -= other.y;
    }

    public final void shiftRight(int n) {
        this.x >>= n;
        this.y >>= n;
    }

    public final void subtract(int dx, int dy) {
        this.x -= dx;
        this.y -= dy;
    }

    /**
     * f is also fixed-point: x = 8192 (2.0) scaled by f = 2048 (0.5) gives 8192 * 2048 >> 12 =
     * 4096 (1.0).
     */
    public final void scale(int f) {
        this.x *= f;
        this.x >>= 12;
        this.y *= f;
        this.y >>= 12;
    }

    public final long lengthSquared() {
        // Products are long, so components above about 46340 (roughly 11.3 units) don't overflow
        // before the shift.
        return ((long) this.x * this.x + (long) this.y * this.y) >> 12;
    }

    public final int distanceSquared(Vec2 other) {
        long dx = other.x - this.x;
        long dy = other.y - this.y;
        return (int)((dx * dx + dy * dy) >> 12);
    }

    public final void normalize() {
        // len averages two Game2 measures of the vector; dividing the shifted components by it
        // gives roughly unit length, and a zero len leaves the vector unchanged.
        int len = (Game2.chebyshev(this.x, this.y) + Game2.manhattan(this.x, this.y)) >> 1;
        if (len > 0) {
            this.x = (this.x << 12) / len;
            this.y = (this.y << 12) / len;
        }
    }

    public final void negate() {
        this.x = -this.x;
        this.y = -this.y;
    }

    /**
     * Maps (x, y) to (y, -x), so (4096, 0) becomes (0, -4096).
     */
    public final void rotate90() {
        int temp = this.x;
        this.x = this.y;
        this.y = -temp;
    }

    public final boolean isEqualTo(Vec2 other) {
        return this.x == other.x && this.y == other.y;
    }

}
