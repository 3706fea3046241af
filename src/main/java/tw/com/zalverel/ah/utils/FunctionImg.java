/*
 * Draws a round icon badge: a disc in the given color, a smaller filled disc inset inside it, and
 * a drawable scaled to a fixed size centered on top. All sizes are pixels derived from the screen
 * density. Both constructors set the sizes and paints and scale the drawable once through resize.
 * onDraw paints the layers, and getBitmap runs the same drawing into an offscreen bitmap the full
 * size of the square.
 */
package tw.com.zalverel.ah.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

public class FunctionImg extends View {
    private int mDrawableSize;
    private int circleSize;
    private int FunImgSize;
    private Drawable FunIMG;
    private Paint mCirclePaint;
    private Paint mWhiteBG;
    private Rect mTempRect = new Rect();

    Context context;

    /**
     * Resource variant: sizes of 220, 200 and 132 density units, with a white inner disc. At
     * density 2 this gives a 440 px square, a 400 px outer disc and a 264 px icon.
     */
    public FunctionImg(Context context, int FunImg, int CircleColor) {
        super(context);
        this.context = context;
        Resources res = getResources();
        this.mDrawableSize = (int) (utilitys.getInstance().getDensity() * 220);
        this.circleSize = (int) (utilitys.getInstance().getDensity() * 200);
        this.FunImgSize = (int) (utilitys.getInstance().getDensity() * 132);
        this.FunIMG = res.getDrawable(FunImg);
        this.FunIMG = resize(FunIMG);
        mCirclePaint = new Paint();
        mCirclePaint.setColor(CircleColor);
        mCirclePaint.setAntiAlias(true);
        mWhiteBG = new Paint();
        mWhiteBG.setColor(Color.parseColor("#FFFFFF"));
        mWhiteBG.setAntiAlias(true);

    }

    /**
     * Drawable variant: the icon takes a larger share of the square (170 of 200), and the inner
     * disc is filled with a fixed non-white color instead of white.
     */
    public FunctionImg(Context context, Drawable FunImg, int CircleColor) {
        super(context);
        this.context = context;
        this.mDrawableSize = (int) (utilitys.getInstance().getDensity() * 200);
        this.circleSize = (int) (utilitys.getInstance().getDensity() * 180);
        this.FunImgSize = (int) (utilitys.getInstance().getDensity() * 170);
        this.FunIMG = FunImg;
        this.FunIMG = resize(FunIMG);
        mCirclePaint = new Paint();
        mCirclePaint.setColor(CircleColor);
        mCirclePaint.setAntiAlias(true);
        mWhiteBG = new Paint();
        mWhiteBG.setColor(Color.parseColor("#557F1A"));
        mWhiteBG.setAntiAlias(true);

    }

    public Bitmap getBitmap() {
        invalidate();
        setBackgroundColor(Color.TRANSPARENT);

        // The bitmap is mDrawableSize on each side. onDraw reads only the size fields, not the
        // view's own width and height, so the drawing fits this bitmap even if the view was never
        // laid out.
        Bitmap b = Bitmap.createBitmap(mDrawableSize, mDrawableSize, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        draw(c);
        return b;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The ring thickness is half the gap between the square and the outer disc, divided by 2.4
        // and truncated. At density 2: (440 - 400) / 2 = 20, and 20 / 2.4 = 8.33 becomes 8, so the
        // inner radius is 200 - 8 = 192.
        int whiteWidth = (int) (((mDrawableSize - circleSize) / 2) / 2.4);

        // The outer disc is drawn first so that the inner disc covers it, leaving only an 8 px
        // ring in the circle color in the example above.
        canvas.drawCircle(mDrawableSize / 2, mDrawableSize / 2, (circleSize / 2), mCirclePaint);
        canvas.drawCircle(mDrawableSize / 2, mDrawableSize / 2, (circleSize / 2) - whiteWidth, mWhiteBG);
        // Centers the icon, e.g. (440 - 264) / 2 = 88, so the bounds run from 88 to 352.
        mTempRect.set((mDrawableSize - FunImgSize) / 2, (mDrawableSize - FunImgSize) / 2, (mDrawableSize - FunImgSize) / 2 + FunImgSize, (mDrawableSize - FunImgSize) / 2 + FunImgSize);
        FunIMG.setBounds(mTempRect);
        FunIMG.draw(canvas);
    }

    @SuppressWarnings("deprecation")
    private Drawable resize(Drawable image) {
        // The cast requires a bitmap-backed drawable; a vector or shape drawable throws
        // ClassCastException here. Passing false for filtering makes the scaling
        // nearest-neighbour, and the icon is always forced square at FunImgSize.
        Bitmap b = ((BitmapDrawable) image).getBitmap();
        Bitmap bitmapResized = Bitmap.createScaledBitmap(b, FunImgSize, FunImgSize, false);
        return new BitmapDrawable(getResources(), bitmapResized);
    }
}
