/*
 * Builds and draws an OpenGL ES 2.0 position marker: a thin vertical bar from y -1 to 1 with a
 * filled, horizontally squeezed circle at each end. The vertex data for both shapes is computed
 * once in the constructor from a base radius and a scale, and stored in direct buffers in native
 * byte order. draw sets the color uniform, draws the bar using the caller's current model matrix,
 * and then draws the same circle vertices twice with model matrices moved to the top and bottom
 * ends. setColor must be called before the first draw, because draw reads four entries from color.
 */
package com.qualerio.PlaybackVisualization;

import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class PositionIndicator
{
    /**
     * Used both to size the vertex buffers and to compute the stride of two floats, which is 8
     * bytes.
     */
    private final int NUM_BYTES_PER_FLOAT = 4;
    private final int POINTS_PER_VERTEX = 2;
    /**
     * This is the bar's half width before scaling, so the bar spans -barWidth to +barWidth in x.
     * With scale 2.5 that is ±0.005.
     */
    private final float BASE_BAR_WIDTH = 0.002f;
    private float radius;
    private float barWidth;

    // color
    private float[] color;


    // vertical bar

    private FloatBuffer verticalBarVertexBuffer;
    /**
     * This is the number of vertices in the strip, which is 5.
     */
    private int verticalBarVertexCount;

    // circles

    private float topCircleOffsetCenter;
    /**
     * Each circle center is moved in from y = ±1 by one radius, so the circle ends at the bar's
     * tip. For example, radius 0.05 gives centers at 0.95 and -0.95.
     */
    private float bottomCircleOffsetCenter;

    // circle
    private ByteBuffer circleByteBuffer;
    /**
     * The fan holds 30 vertices: one center plus 29 rim points.
     */
    private final int NUMBER_CIRCLE_POINTS = 30;


    public PositionIndicator(float baseRadius, float scale)
    {
        radius = baseRadius * scale;
        barWidth = BASE_BAR_WIDTH * scale;
        initializeVerticalBarBuffer();
        initializeCircleBuffer();
    }


    public void draw(float[] mvpMatrix, float[] viewMatrix, float[] modelMatrix, float[] projectionMatrix, int colorHandle, int matrixHandle, int positionHandle)
    {
        GLES20.glUniform4f(colorHandle, color[0], color[1], color[2], color[3]);
        // The MVP matrix is projection × view × model. The bar uses whatever modelMatrix holds
        // when draw is entered.
        Matrix.multiplyMM(mvpMatrix, 0, viewMatrix, 0, modelMatrix, 0);
        Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, mvpMatrix, 0);
        GLES20.glUniformMatrix4fv(matrixHandle, 1, false, mvpMatrix, 0);
        drawVerticalBar(positionHandle);
        // drawCircle overwrites modelMatrix and mvpMatrix, so after draw the caller's arrays hold
        // the bottom circle's transform.
        drawCircle(positionHandle, circleByteBuffer, topCircleOffsetCenter, mvpMatrix, viewMatrix, modelMatrix, projectionMatrix, matrixHandle);
        drawCircle(positionHandle, circleByteBuffer, bottomCircleOffsetCenter, mvpMatrix, viewMatrix, modelMatrix, projectionMatrix, matrixHandle);
    }


    public void setColor(float[] newColor)
    {
        color = newColor;
    }

    private void drawVerticalBar(int positionHandle)
    {
        GLES20.glVertexAttribPointer(positionHandle, POINTS_PER_VERTEX,
                GLES20.GL_FLOAT, false,
                POINTS_PER_VERTEX * NUM_BYTES_PER_FLOAT, verticalBarVertexBuffer);
        GLES20.glEnableVertexAttribArray(positionHandle);
        // The five strip vertices make three triangles that together fill the rectangle from
        // -barWidth to barWidth and from y -1 to 1.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, verticalBarVertexCount);
    }

    private void drawCircle(int positionHandle, ByteBuffer circleBuffer, float yPositionOffset, float[] mvpMatrix, float[] viewMatrix, float[] modelMatrix, float[] projectionMatrix, int matrixHandle)
    {
        Matrix.setIdentityM(modelMatrix, 0);
        // Scaling x by 0.4 makes the circle an ellipse 0.4 times as wide in model space.
        float scaleX = 0.4f;
        Matrix.scaleM(modelMatrix, 0, scaleX, 1.0f, 1.0f);
        // This translation is applied after the scale in the scaled space, and since the y scale
        // is 1 the center lands exactly at yPositionOffset.
        Matrix.translateM(modelMatrix, 0, modelMatrix, 0, 0.0f, yPositionOffset, 0.0f);
        Matrix.multiplyMM(mvpMatrix, 0, viewMatrix, 0, modelMatrix, 0);
        Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, mvpMatrix, 0);
        GLES20.glUniformMatrix4fv(matrixHandle, 1, false, mvpMatrix, 0);
        GLES20.glVertexAttribPointer(positionHandle, POINTS_PER_VERTEX,
                GLES20.GL_FLOAT, false, POINTS_PER_VERTEX * NUM_BYTES_PER_FLOAT, circleBuffer);

        GLES20.glEnableVertexAttribArray(positionHandle);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, NUMBER_CIRCLE_POINTS);
    }

    private void initializeVerticalBarBuffer()
    {
        float verticalBarVertices[] = {
                -barWidth,  1.0f,
                -barWidth,  -1.0f,
                barWidth,  -1.0f,
                barWidth,  1.0f,
                -barWidth,  1.0f
        };

        // The array holds 10 floats at 2 per vertex, which gives 5 vertices.
        verticalBarVertexCount = verticalBarVertices.length / POINTS_PER_VERTEX;
        ByteBuffer bb = ByteBuffer.allocateDirect(verticalBarVertices.length * NUM_BYTES_PER_FLOAT);
        // GL reads the floats in native byte order, so the buffer must match it.
        bb.order(ByteOrder.nativeOrder());
        verticalBarVertexBuffer = bb.asFloatBuffer();
        verticalBarVertexBuffer.put(verticalBarVertices);
        // Rewinding to position 0 makes glVertexAttribPointer read from the first vertex.
        verticalBarVertexBuffer.position(0);
    }

    private void initializeCircleBuffer()
    {
        topCircleOffsetCenter = 1.0f - radius;
        bottomCircleOffsetCenter = -1.0f + radius;
        float vertices[] = new float[POINTS_PER_VERTEX * NUMBER_CIRCLE_POINTS];
        int index = 0;

        // Apex point.
        vertices[index++] = 0.0f;
        vertices[index++] = 0.0f;

        // Outer points.
        for (int point = 0; point < (NUMBER_CIRCLE_POINTS - 1); point++)
        {
            // The angle steps by 2π/28 over points 0 to 28, so the last rim point repeats the
            // first at 2π and closes the fan. Two center floats plus 29 × 2 rim floats fill all 60
            // slots.
            float angleInRadians =
                    (float) ((float) point / (NUMBER_CIRCLE_POINTS - 2) * 2.0f * Math.PI);

            vertices[index++] = (float) (radius * Math.cos(angleInRadians));
            vertices[index++] = (float) (radius * Math.sin(angleInRadians));
        }
        // The ByteBuffer is kept rather than its float view. That works because the view shares
        // its memory, and the ByteBuffer's own position stays at 0 when the floats are put.
        circleByteBuffer = ByteBuffer.allocateDirect(vertices.length * NUM_BYTES_PER_FLOAT);
        circleByteBuffer.order(ByteOrder.nativeOrder());
        FloatBuffer circleFloatBuffer = circleByteBuffer.asFloatBuffer();
        circleFloatBuffer.put(vertices);
        circleFloatBuffer.position(0);
    }
}
