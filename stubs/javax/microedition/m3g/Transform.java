// Stand-in for javax.microedition.m3g (JSR-184, M3G), which no registry serves: keeps state, draws nothing.
package javax.microedition.m3g;

/** A 4x4 float matrix, stored row-major; vectors are columns multiplied on the right. */
public class Transform {
    private final float[] m = new float[16];

    public Transform() {
        setIdentity();
    }

    public void setIdentity() {
        for (int i = 0; i < 16; i++) {
            m[i] = i % 5 == 0 ? 1.0f : 0.0f;
        }
    }

    public void set(Transform transform) {
        System.arraycopy(transform.m, 0, m, 0, 16);
    }

    /** Reads 16 values in row-major order. */
    public void set(float[] matrix) {
        checkLength(matrix);
        System.arraycopy(matrix, 0, m, 0, 16);
    }

    /** Writes 16 values in row-major order. */
    public void get(float[] matrix) {
        checkLength(matrix);
        System.arraycopy(m, 0, matrix, 0, 16);
    }

    /** this = this * transform; transform may be this. */
    public void postMultiply(Transform transform) {
        postMultiply(transform.m);
    }

    public void postTranslate(float tx, float ty, float tz) {
        for (int row = 0; row < 4; row++) {
            int r = row * 4;
            m[r + 3] += m[r] * tx + m[r + 1] * ty + m[r + 2] * tz;
        }
    }

    public void postScale(float sx, float sy, float sz) {
        for (int row = 0; row < 4; row++) {
            int r = row * 4;
            m[r] *= sx;
            m[r + 1] *= sy;
            m[r + 2] *= sz;
        }
    }

    /**
     * this = this * R, where R turns counter-clockwise by angle degrees about the axis
     * (ax, ay, az), which need not be unit length.
     */
    public void postRotate(float angle, float ax, float ay, float az) {
        if (angle == 0.0f) {
            return;
        }
        double length = Math.sqrt((double) ax * ax + (double) ay * ay + (double) az * az);
        if (length == 0.0) {
            throw new IllegalArgumentException("rotation axis is zero");
        }
        double x = ax / length;
        double y = ay / length;
        double z = az / length;
        double radians = Math.toRadians(angle);
        double c = Math.cos(radians);
        double s = Math.sin(radians);
        double t = 1.0 - c;
        float[] r = new float[16];
        r[0] = (float) (x * x * t + c);
        r[1] = (float) (x * y * t - z * s);
        r[2] = (float) (x * z * t + y * s);
        r[4] = (float) (y * x * t + z * s);
        r[5] = (float) (y * y * t + c);
        r[6] = (float) (y * z * t - x * s);
        r[8] = (float) (z * x * t - y * s);
        r[9] = (float) (z * y * t + x * s);
        r[10] = (float) (z * z * t + c);
        r[15] = 1.0f;
        postMultiply(r);
    }

    /**
     * Multiplies each consecutive (x, y, z, w) in vectors by this matrix, in place, using the
     * stored w.
     */
    public void transform(float[] vectors) {
        if (vectors.length % 4 != 0) {
            throw new IllegalArgumentException("length is not a multiple of 4");
        }
        for (int v = 0; v < vectors.length; v += 4) {
            float x = vectors[v];
            float y = vectors[v + 1];
            float z = vectors[v + 2];
            float w = vectors[v + 3];
            for (int row = 0; row < 4; row++) {
                int r = row * 4;
                vectors[v + row] = m[r] * x + m[r + 1] * y + m[r + 2] * z + m[r + 3] * w;
            }
        }
    }

    /** this = this * b, computed into a fresh array so that b may be this matrix's own array. */
    private void postMultiply(float[] b) {
        float[] product = new float[16];
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 4; col++) {
                float sum = 0.0f;
                for (int k = 0; k < 4; k++) {
                    sum += m[row * 4 + k] * b[k * 4 + col];
                }
                product[row * 4 + col] = sum;
            }
        }
        System.arraycopy(product, 0, m, 0, 16);
    }

    private static void checkLength(float[] matrix) {
        if (matrix.length < 16) {
            throw new IllegalArgumentException("matrix needs 16 elements");
        }
    }
}
