/*
 * Clips every draw of an ImageView to a circle, with Glide filling the image from a URL.
 */
package garlerix.com.customer.tomtool;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.bumptech.glide.Glide;

/**
 * A round image view; setImageURL loads the picture through Glide.
 */
public class TomCircleImage extends AppCompatImageView {
    private final Path circle = new Path();

    public TomCircleImage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImageURL(String url) {
        Glide.with(this).load(url).into(this);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The path is reset and rebuilt on each draw so it follows size changes. For example, a
        // 200 by 100 view gives a circle of radius 50 centred at (100, 50), and anything outside
        // the circle is not drawn.
        circle.reset();
        circle.addCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, Path.Direction.CW);
        canvas.clipPath(circle);
        super.onDraw(canvas);
    }
}
