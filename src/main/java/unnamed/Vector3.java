package unnamed;

/**
 * 3D vector in world units; directions and factors are 12-bit fixed point (4096 = 1.0).
 * Products are formed in long so large coordinates do not overflow.
 */
public final class Vector3 {

    public int x;
    public int y;
    public int z;

    public Vector3() {
    }

    public Vector3(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Vector3(Vector3 other) {
        this.x = other.x;
        this.y = other.y;
        this.z = other.z;
    }

    public final void set(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public final void setXYZ(int x, int y, int z) {
        set(x, y, z);
    }

    public final void set(Vector3 other) {
        set(other.x, other.y, other.z);
    }

    public final void copyFrom(Vector3 other) {
        set(other.x, other.y, other.z);
    }

    public final void add(Vector3 other) {
        add(other.x, other.y, other.z);
    }

    public final void add(int dx, int dy, int dz) {
        this.x += dx;
        this.y += dy;
        this.z += dz;
    }

    public final void addX(int dx) {
        this.x += dx;
    }

    /**
     * Adds v scaled by s, so a unit vector times 750 adds 750 units along it.
     */
    public final void addScaled(Vector3 v, int s) {
        this.x += (int) ((long) v.x * s >> 12);
        this.y += (int) ((long) v.y * s >> 12);
        this.z += (int) ((long) v.z * s >> 12);
    }

    public final void subtract(Vector3 other) {
        subtract(other.x, other.y, other.z);
    }

    public final void subtract(int dx, int dy, int dz) {
        this.x -= dx;
        this.y -= dy;
        this.z -= dz;
    }

    public final void subtractXYZ(int dx, int dy, int dz) {
        subtract(dx, dy, dz);
    }

    /**
     * Multiplies by a 12-bit factor: 4096 keeps the vector, 2048 halves it.
     */
    public final void scale(int f) {
        this.x = (int) ((long) this.x * f >> 12);
        this.y = (int) ((long) this.y * f >> 12);
        this.z = (int) ((long) this.z * f >> 12);
    }

    public final void shiftRight(int n) {
        this.x >>= n;
        this.y >>= n;
        this.z >>= n;
    }

    public final void negate() {
        set(-this.x, -this.y, -this.z);
    }

    public final void invert() {
        negate();
    }

    /**
     * Dot product shifted back to 12 bits, so two unit vectors give the cosine times 4096.
     */
    public final int dot(Vector3 other) {
        return (int) (((long) this.x * other.x + (long) this.y * other.y + (long) this.z * other.z) >> 12);
    }

    /**
     * Raw squared length in world units squared, not shifted.
     */
    public final int lengthSquared() {
        return this.x * this.x + this.y * this.y + this.z * this.z;
    }

    public final int length() {
        return (int) Math.sqrt((double) this.x * this.x + (double) this.y * this.y + (double) this.z * this.z);
    }

    public final int distanceTo(Vector3 other) {
        double dx = other.x - this.x;
        double dy = other.y - this.y;
        double dz = other.z - this.z;
        return (int) Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /**
     * Strength of a contact push: the vector's length, never negative.
     */
    public final int heading() {
        return length();
    }

    /**
     * Cheap non-negative magnitude, (sum of the components' sizes + the largest) / 2.
     */
    public final int sum() {
        return Game2.approxLength(this);
    }

    /**
     * Scales to length 4096; a zero vector is left as it is.
     */
    public final void normalize() {
        int len = length();
        if (len > 0) {
            set((int) (((long) this.x << 12) / len), (int) (((long) this.y << 12) / len), (int) (((long) this.z << 12) / len));
        }
    }

    public final void normalizePrecise() {
        normalize();
    }

    /**
     * this = (a x b) >> 12; a or b may be this.
     */
    public final void cross(Vector3 a, Vector3 b) {
        long cx = (long) a.y * b.z - (long) a.z * b.y;
        long cy = (long) a.z * b.x - (long) a.x * b.z;
        long cz = (long) a.x * b.y - (long) a.y * b.x;
        set((int) (cx >> 12), (int) (cy >> 12), (int) (cz >> 12));
    }

    public final void setCross(Vector3 a, Vector3 b) {
        cross(a, b);
    }

    public final void blend(Vector3 a, Vector3 b) {
        cross(a, b);
    }
}
