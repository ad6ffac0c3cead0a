/*
 * Paints soft drop shadows onto a Canvas. setShadowColor derives three alpha levels of one color:
 * a near color that is fully transparent, a far color at alpha 20 and a mid color at alpha 68.
 * drawCornerShadow paints a radial gradient over an arc, and drawEdgeShadow paints a vertical
 * linear gradient over a rectangle. The color and position arrays are static, so every instance
 * shares them and each draw call overwrites them. Both draw methods change the RectF they are
 * given.
 */
package app.ui.shadow;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;

import androidx.core.graphics.ColorUtils;

/**
 * Draws gradient shadows for corners and edges.
 */
public class GradientShadowDrawer {

    private static final int[] radialColors = new int[4];
    /**
     * Entries 0 and 3 stay fixed at 0 and 1; entries 1 and 2 are rewritten on every corner draw.
     */
    private static final float[] radialPositions = new float[]{0f, 0f, 0.5f, 1};
    private static final int[] linearColors = new int[3];
    private static final float[] linearPositions = new float[]{0f, 0.5f, 1};

    private int shadowMidColor;
    private int shadowFarColor;
    private int shadowNearColor;

    private final Path arcPath = new Path();
    /**
     * Transparent, so drawing the arc path with it leaves no visible mark.
     */
    private Paint outlinePaint = new Paint();
    private final Paint basePaint = new Paint();
    private final Paint radialPaint;
    private final Paint linearPaint;

    public GradientShadowDrawer() {
        this(Color.BLACK);
    }

    public GradientShadowDrawer(int shadowColor) {
        // basePaint is already created by its field initializer, which runs before this
        // constructor body, so setShadowColor can color it here.
        setShadowColor(shadowColor);
        outlinePaint.setColor(Color.TRANSPARENT);
        radialPaint = new Paint(Paint.DITHER_FLAG);
        radialPaint.setStyle(Paint.Style.FILL);
        // The copy keeps the dither flag and fill style, so both gradient paints are configured
        // the same way.
        linearPaint = new Paint(radialPaint);
    }

    /**
     * Draws a soft shadow for a corner with a radial gradient.
     * With a negative sweep angle the arc is not clipped out and the gradient colors are reversed.
     */
    public void drawCornerShadow(Canvas canvas, Matrix matrix, RectF bounds, int cornerRadius,
                                 float startAngle, float sweepAngle) {
        boolean drawHoleOnly = sweepAngle < 0;
        Path arcPath = this.arcPath;
        if (drawHoleOnly) {
            radialColors[0] = 0;
            radialColors[1] = shadowNearColor;
            radialColors[2] = shadowFarColor;
            radialColors[3] = shadowMidColor;
        } else {
            arcPath.rewind();
            arcPath.moveTo(bounds.centerX(), bounds.centerY());
            arcPath.arcTo(bounds, startAngle, sweepAngle);
            arcPath.close();
            // Grows the oval by cornerRadius on each side; the wedge built just before it still
            // uses the inner bounds and becomes the clipped-out area.
            bounds.inset(-cornerRadius, -cornerRadius);
            radialColors[0] = 0;
            radialColors[1] = shadowMidColor;
            radialColors[2] = shadowFarColor;
            radialColors[3] = shadowNearColor;
        }
        float radius = bounds.width() / 2;
        // RadialGradient rejects a radius that is not positive, so empty bounds draw nothing.
        if (radius <= 0f) {
            return;
        }
        // For inner bounds 20 wide and a cornerRadius of 10, the grown width is 40 and the radius
        // is 20. cornerRatio is then 0.5 and the positions become 0, 0.5, 0.75 and 1.
        float cornerRatio = 1 - (cornerRadius / radius);
        radialPositions[1] = cornerRatio;
        radialPositions[2] = cornerRatio + (1 - cornerRatio) / 2;
        RadialGradient radialGradient = new RadialGradient(bounds.centerX(), bounds.centerY(), radius, radialColors, radialPositions, Shader.TileMode.CLAMP);
        radialPaint.setShader(radialGradient);
        canvas.save();
        canvas.concat(matrix);
        // The gradient is circular, so the canvas is stretched vertically by height/width to
        // follow an oval corner.
        canvas.scale(1, bounds.height() / bounds.width());
        if (!drawHoleOnly) {
            canvas.clipPath(arcPath, Region.Op.DIFFERENCE);
            canvas.drawPath(arcPath, outlinePaint);
        }
        canvas.drawArc(bounds, startAngle, sweepAngle, true, radialPaint);
        canvas.restore();
    }

    /**
     * Draws a soft shadow for an edge with a vertical linear gradient.
     */
    public void drawEdgeShadow(Canvas canvas, Matrix matrix, RectF bounds, int cornerRadius) {
        // Together with the offset, this moves the top up by cornerRadius and keeps the bottom
        // where it was: top 0, bottom 10 and radius 4 become top -4, bottom 10.
        bounds.bottom += cornerRadius;
        bounds.offset(0, -cornerRadius);
        linearColors[0] = shadowNearColor;
        linearColors[1] = shadowFarColor;
        linearColors[2] = shadowMidColor;
        // The gradient runs from transparent at the top to the mid alpha at the bottom, so the
        // darkest edge is the bottom side of the rectangle.
        linearPaint.setShader(new LinearGradient(bounds.left, bounds.top, bounds.left, bounds.bottom,
                linearColors, linearPositions, Shader.TileMode.CLAMP));
        canvas.save();
        canvas.concat(matrix);
        canvas.drawRect(bounds, linearPaint);
        canvas.restore();
    }

    /**
     * Gets the base paint, colored with the shadow's start color.
     */
    public Paint getBasePaint() {
        return basePaint;
    }

    public void setShadowColor(int shadowColor) {
        // For black these are 0x44000000, 0x14000000 and fully transparent; basePaint uses the mid
        // color.
        shadowMidColor = ColorUtils.setAlphaComponent(shadowColor, 68);
        shadowFarColor = ColorUtils.setAlphaComponent(shadowColor, 20);
        shadowNearColor = ColorUtils.setAlphaComponent(shadowColor, 0);
        this.basePaint.setColor(shadowMidColor);
    }
}
