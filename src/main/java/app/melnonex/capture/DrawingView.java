/*
 * The handwriting canvas: finger or stylus strokes in dark ink on white, kept as paths so they can
 * be redrawn on screen and rendered once more into a bitmap when the note is attached.
 */
package app.melnonex.capture;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class DrawingView extends View {
    private final List<Path> strokes = new ArrayList<>();
    private final Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Path current;

    public DrawingView(Context context) {
        super(context);
        setBackgroundColor(Color.WHITE);
        ink.setColor(Color.rgb(23, 50, 77));
        ink.setStyle(Paint.Style.STROKE);
        ink.setStrokeWidth(4 * context.getResources().getDisplayMetrics().density);
        // Round caps make a single tap show as a dot.
        ink.setStrokeCap(Paint.Cap.ROUND);
        ink.setStrokeJoin(Paint.Join.ROUND);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                current = new Path();
                current.moveTo(x, y);
                strokes.add(current);
                break;
            case MotionEvent.ACTION_MOVE:
                if (current != null) current.lineTo(x, y);
                break;
            case MotionEvent.ACTION_UP:
                if (current != null) current.lineTo(x, y);
                current = null;
                break;
            default:
                return false;
        }
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (Path stroke : strokes) canvas.drawPath(stroke, ink);
    }

    void clearDrawing() {
        strokes.clear();
        current = null;
        invalidate();
    }

    boolean isBlank() {
        return strokes.isEmpty();
    }

    /**
     * Renders the view itself, white background and strokes, at its own size, so the image
     * matches what was drawn.
     */
    Bitmap toBitmap() {
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        draw(new Canvas(bitmap));
        return bitmap;
    }
}
