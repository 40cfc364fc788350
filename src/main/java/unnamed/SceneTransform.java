/*
 * Wraps an M3G Transform and converts between it and the game's integer math: rotation and scale
 * entries are 12-bit fixed point (4096 is 1.0), while translations stay whole units. Points go
 * through transformPoint or transformPointInto, and matrices move as 3×4 integer rows through
 * getFixedMatrix and setFixedMatrix. lookAt, rotate, scale and translate build the matrix directly
 * or by post-multiplying. Most methods stage data in the per-instance matrixBuffer or the static
 * tmpVec before passing it to Transform.
 */
package unnamed;

import javax.microedition.m3g.Transform;

public final class SceneTransform {

    /**
     * Scratch input for transformPoint and transformPointInto, shared by every instance.
     */
    private static final float[] tmpVec = new float[4];
    /**
     * Its Transform serves as scratch for rotate, which overwrites it whenever a second or third
     * angle is nonzero after an earlier one.
     */
    public static final SceneTransform instance = new SceneTransform();
    public Transform transform;

    /**
     * Reused by getFixedMatrix, so the rows it returns are overwritten by the next call.
     */
    private int[][] fixedMatrix = new int[3][4];
    private float[] matrixBuffer = new float[16];

    public SceneTransform() {
        this.transform = new Transform();
    }

    /**
     * Returns a new vector; each coordinate is truncated toward zero when cast back from float.
     */
    public final Vector3 transformPoint(Vector3 point) {
        int tx = point.x;
        int ty = point.y;
        int tz = point.z;
        tmpVec[0] = tx;
        tmpVec[1] = ty;
        tmpVec[2] = tz;
        transform.transform(tmpVec);
        return new Vector3((int) tmpVec[0], (int) tmpVec[1], (int) tmpVec[2]);
    }

    public final void transformPointInto(Vector3 point, Vector3 out) {
        int tx = point.x;
        int ty = point.y;
        int tz = point.z;
        tmpVec[0] = tx;
        tmpVec[1] = ty;
        tmpVec[2] = tz;
        transform.transform(tmpVec);
        out.set((int) tmpVec[0], (int) tmpVec[1], (int) tmpVec[2]);
    }

    /**
     * Truncates: an entry of 0.5 becomes 2048, and -0.3 becomes -1228 rather than -1229.
     */
    public final int[][] getFixedMatrix() {
        transform.get(matrixBuffer);
        int[][] m = fixedMatrix;
        float[] src = matrixBuffer;
        int[] row0 = m[0];
        row0[0] = (int) (src[0] * 4096.0f);
        row0[1] = (int) (src[1] * 4096.0f);
        row0[2] = (int) (src[2] * 4096.0f);
        row0[3] = (int) src[3];
        int[] row1 = m[1];
        row1[0] = (int) (src[4] * 4096.0f);
        row1[1] = (int) (src[5] * 4096.0f);
        row1[2] = (int) (src[6] * 4096.0f);
        row1[3] = (int) src[7];
        int[] row2 = m[2];
        row2[0] = (int) (src[8] * 4096.0f);
        row2[1] = (int) (src[9] * 4096.0f);
        row2[2] = (int) (src[10] * 4096.0f);
        row2[3] = (int) src[11];
        return fixedMatrix;
    }

    /**
     * Inverse of getFixedMatrix: entries are divided by 4096, translations are copied, and the
     * bottom row is forced to 0, 0, 0, 1.
     */
    public final void setFixedMatrix(int[][] matrix) {
        int[] row0 = matrix[0];
        matrixBuffer[0] = row0[0] * 0.00024414063f;
        matrixBuffer[1] = row0[1] * 0.00024414063f;
        matrixBuffer[2] = row0[2] * 0.00024414063f;
        matrixBuffer[3] = row0[3];
        int[] row1 = matrix[1];
        matrixBuffer[4] = row1[0] * 0.00024414063f;
        matrixBuffer[5] = row1[1] * 0.00024414063f;
        matrixBuffer[6] = row1[2] * 0.00024414063f;
        matrixBuffer[7] = row1[3];
        int[] row2 = matrix[2];
        matrixBuffer[8] = row2[0] * 0.00024414063f;
        matrixBuffer[9] = row2[1] * 0.00024414063f;
        matrixBuffer[10] = row2[2] * 0.00024414063f;
        matrixBuffer[11] = row2[3];
        matrixBuffer[12] = 0.0f;
        matrixBuffer[13] = 0.0f;
        matrixBuffer[14] = 0.0f;
        matrixBuffer[15] = 1.0f;
        transform.set(matrixBuffer);
    }

    public final void reset() {
        transform.setIdentity();
    }

    public final void copyFrom(SceneTransform other) {
        transform.set(other.transform);
    }

    public final void multiplyBy(SceneTransform m) {
        transform.postMultiply(m.transform);
    }

    public final void translate(int x, int y, int z) {
        transform.postTranslate(x, y, z);
    }

    /**
     * Builds the rotation from the horizontal part of direction. Right is (-z, 0, x) over the XZ
     * length, up is the cross product of right and direction, and the third column is minus the
     * direction, so local -Z points along it. The columns are unit length only when direction has
     * length 4096, since y is not normalized with x and z.
     */
    public final void lookAt(Vector3 origin, Vector3 direction) {
        float scale = 0.00024414063f;

        // Rotation comes from the fixed-point direction, translation from the origin
        float x = direction.x * scale;
        float y = direction.y * scale;
        float z = direction.z * scale;
        float invLen = 1.0f / (float) Math.sqrt(z * z + x * x);

        float rightX = -z * invLen;
        float rightZ = x * invLen;
        float upX = -y * rightZ;
        float upY = rightZ * x - rightX * z;
        float upZ = rightX * y;

        // Translation column
        float tx = origin.x;
        float ty = origin.y;
        float tz = origin.z;

        // float[] matrixBuffer layout (row-major 4x3 portion):
        // [m00, m01, m02, m03, m10, m11, m12, m13, m20, m21, m22, m23, 0, 0, 0, 1]
        matrixBuffer[0] = rightX;
        matrixBuffer[1] = upX;
        matrixBuffer[2] = -x;
        matrixBuffer[3] = tx;

        matrixBuffer[4] = 0.0f;
        matrixBuffer[5] = upY;
        matrixBuffer[6] = -y;
        matrixBuffer[7] = ty;

        matrixBuffer[8] = rightZ;
        matrixBuffer[9] = upZ;
        matrixBuffer[10] = -z;
        matrixBuffer[11] = tz;

        matrixBuffer[12] = 0.0f;
        matrixBuffer[13] = 0.0f;
        matrixBuffer[14] = 0.0f;
        matrixBuffer[15] = 1.0f;
        transform.set(matrixBuffer);
    }

    /**
     * Factors are 12-bit fixed point: 4096 keeps a size and 2048 halves it.
     */
    public final void scale(int x, int y, int z) {
        transform.postScale(x * 0.00024414062f, y * 0.00024414062f, z * 0.00024414062f);
    }

    /**
     * Replaces the upper 3×3 with identity while keeping translation, which also discards any
     * scale.
     */
    private final void resetRotation() {
        transform.get(matrixBuffer);
        matrixBuffer[0] = 1.0f;
        matrixBuffer[1] = 0.0f;
        matrixBuffer[2] = 0.0f;
        matrixBuffer[4] = 0.0f;
        matrixBuffer[5] = 1.0f;
        matrixBuffer[6] = 0.0f;
        matrixBuffer[8] = 0.0f;
        matrixBuffer[9] = 0.0f;
        matrixBuffer[10] = 1.0f;
        transform.set(matrixBuffer);
    }

    /**
     * Angles are in 4096ths of a turn, converted to degrees by 360/4096. The result is the
     * translation, then pitch about X, yaw about Y and roll about Z, each post-multiplied. Zero
     * angles are skipped, so all zeros leave the rotation at identity.
     */
    public final void rotate(int pitch, int yaw, int roll) {
        resetRotation();
        boolean hasRotation = false;
        if (pitch != 0) {
            hasRotation = true;
            transform.postRotate(pitch * 0.087890625f, 1.0f, 0.0f, 0.0f);
        }
        if (yaw != 0) {
            if (hasRotation) {
                Transform temp = SceneTransform.instance.transform;
                temp.setIdentity();
                temp.postRotate(yaw * 0.087890625f, 0.0f, 1.0f, 0.0f);
                transform.postMultiply(temp);
            } else {
                transform.postRotate(yaw * 0.087890625f, 0.0f, 1.0f, 0.0f);
            }
            hasRotation = true;
        }
        if (roll != 0) {
            if (hasRotation) {
                Transform temp = SceneTransform.instance.transform;
                temp.setIdentity();
                temp.postRotate(roll * 0.087890625f, 0.0f, 0.0f, 1.0f);
                transform.postMultiply(temp);
                return;
            }
            transform.postRotate(roll * 0.087890625f, 0.0f, 0.0f, 1.0f);
        }
    }

    /**
     * Reads the fourth column of M3G's row-major matrix, truncating each value to an int.
     */
    public final void getTranslation(Vector3 out) {
        transform.get(matrixBuffer);
        out.x = (int) matrixBuffer[3];
        out.y = (int) matrixBuffer[7];
        out.z = (int) matrixBuffer[11];
    }

    /**
     * Replaces only the translation column, keeping rotation and scale.
     */
    public final void setTranslation(int x, int y, int z) {
        transform.get(matrixBuffer);
        matrixBuffer[3] = x;
        matrixBuffer[7] = y;
        matrixBuffer[11] = z;
        transform.set(matrixBuffer);
    }
}
