/*
 * Holds in-place helpers for 2D affine matrices stored as a 3x3 row-major FloatArray. The first
 * row holds a, c, tx and the second holds b, d, ty, so translation sits in m[2] and m[5]. rotate,
 * scale and skew each apply their transform after the existing one, so translation is transformed
 * too. toMatrix4 expands such a matrix to 4x4, and multiply4 and transposeInto work on 16-float
 * arrays.
 */
package rs.lib.mp.pixi

import kotlin.math.cos
import kotlin.math.sin

object MatrixUtils {

    fun createMatrix3(): FloatArray {
        return floatArrayOf(
            1f, 0f, 0f,
            0f, 1f, 0f,
            0f, 0f, 1f
        )
    }

    fun createMatrix4(): FloatArray {
        return floatArrayOf(
            1f, 0f, 0f, 0f,
            0f, 1f, 0f, 0f,
            0f, 0f, 1f, 0f,
            0f, 0f, 0f, 1f
        )
    }

    /**
     * Only the first six entries are set; m[6..8] are left as they are.
     */
    fun setIdentity2x3(m: FloatArray) {
        m[0] = 1f;
        m[1] = 0f;
        m[2] = 0f;

        m[3] = 0f;
        m[4] = 1f;
        m[5] = 0f;
    }

    /**
     * Multiplies two 4x4 matrices.
     *
     * @param r the matrix to save the results to
     * @param lhs the first matrix to multiply
     * @param rhs the second matrix to multiply
     */
    fun multiply4(r: FloatArray, lhs: FloatArray, rhs: FloatArray) {
        // The arrays are treated as column-major, so column i of r equals lhs times column i of
        // rhs. r may be the same array as rhs, because each column is read into locals before it
        // is written. r must not be lhs, because later columns read all of lhs again.
        for (i in 0..3) {
            var b0 = rhs[i * 4];

            var out0 = lhs[0] * b0;
            var out1 = lhs[1] * b0;
            var out2 = lhs[2] * b0;
            var out3 = lhs[3] * b0;
            for (j in 1..3) {
                b0 = rhs[i * 4 + j];
                out0 += lhs[j * 4 + 0] * b0;
                out1 += lhs[j * 4 + 1] * b0;
                out2 += lhs[j * 4 + 2] * b0;
                out3 += lhs[j * 4 + 3] * b0;
            }

            r[i * 4 + 0] = out0;
            r[i * 4 + 1] = out1;
            r[i * 4 + 2] = out2;
            r[i * 4 + 3] = out3;
        }
        ;
    }

    /**
     * Premultiplies by [cos -sin; sin cos], which rotates each column (a,b), (c,d) and (tx,ty).
     * For a 90° turn (sin 1, cos 0), a=1, b=0 becomes a=0, b=1.
     */
    fun rotate(m: FloatArray, sin: Float, cos: Float) {

        val v0 = m[0];
        val v1 = m[3];
        val v2 = m[1];

        val v3 = m[4];
        val v4 = m[2];
        val v5 = m[5];


        m[0] = v0 * cos - v1 * sin;
        m[3] = v0 * sin + v1 * cos;
        m[1] = v2 * cos - v3 * sin;


        m[4] = v2 * sin + v3 * cos;
        m[2] = v4 * cos - v5 * sin;
        m[5] = v4 * sin + v5 * cos;


    }

    /**
     * Row 0 is scaled by x and row 1 by y, translation included. Scaling by 2 doubles tx as well.
     */
    fun scale(m: FloatArray, x: Float, y: Float) {
        m[0] *= x;
        m[3] *= y;
        m[1] *= x;

        m[4] *= y;
        m[2] *= x;
        m[5] *= y;

    }

    /**
     * The arguments are given column by column (a, b, c, d, tx, ty), so they land at 0, 3, 1, 4,
     * 2, 5.
     */
    fun setValues(m: FloatArray,
                                  v0: Float, v1: Float, v2: Float,
                                  v3: Float, v4: Float, v5: Float) {
        m[0] = v0;
        m[3] = v1;
        m[1] = v2;

        m[4] = v3;
        m[2] = v4;
        m[5] = v5;

    }

    /**
     * Premultiplies each column by [cosY -sinX; sinY cosX]. When skewX equals skewY this is a
     * plain rotation by that angle.
     */
    fun skew(m: FloatArray, skewX: Float, skewY: Float) {

        val sinX = sin(skewX);
        val cosX = cos(skewX);
        val sinY = sin(skewY);
        val cosY = cos(skewY);

        val v0 = m[0];
        val v1 = m[3];
        val v2 = m[1];

        val v3 = m[4];
        val v4 = m[2];
        val v5 = m[5];

        setValues(m,
                v0 * cosY - v1 * sinX,
                v0 * sinY + v1 * cosX,
                v2 * cosY - v3 * sinX,
                v2 * sinY + v3 * cosX,
                v4 * cosY - v5 * sinX,
                v4 * sinY + v5 * cosX
        );

    }

    /**
     * Every entry of mat4 is overwritten. a, c, tx fill row 0 at 0, 1, 3 and b, d, ty fill row 1
     * at 4, 5, 7, leaving z as identity.
     */
    fun toMatrix4(mat3: FloatArray, mat4: FloatArray) {

                mat4[15] = 1f
                mat4[14] = 0f
                mat4[13] = 0f
                mat4[12] = 0f
                mat4[11] = 0f
                mat4[10] = 1f
                mat4[9] = 0f
                mat4[8] = 0f
                mat4[7] = mat3[5]
                mat4[6] = 0f
                mat4[5] = mat3[4]
                mat4[4] = mat3[3]
                mat4[3] = mat3[2]
                mat4[2] = 0f
                mat4[1] = mat3[1]
                mat4[0] = mat3[0]

    }

    fun translate(m: FloatArray, x: Float, y: Float) {
        m[2] += x;
        m[5] += y;

    }

    /**
     * Reads 16 floats from m at mOffset and writes them transposed into mTrans at mTransOffset, so
     * entry (row i, column k) moves to (row k, column i).
     */
    fun transposeInto(mTrans: FloatArray, mTransOffset: Int, m: FloatArray, mOffset: Int) {

        for (i in 0..3) {
            mTrans[i + mTransOffset] = m[i * 4 + mOffset]
            mTrans[i + 4 + mTransOffset] = m[i * 4 + 1 + mOffset]
            mTrans[i + 8 + mTransOffset] = m[i * 4 + 2 + mOffset]
            mTrans[i + 12 + mTransOffset] = m[i * 4 + 3 + mOffset]
        }

    }


}
