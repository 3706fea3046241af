/*
 * Draws a round progress dial: a background disc, a full ring, an arc over the part not yet
 * reached, a centre disc and, when showSecond is on, a seconds number. Progress runs from 0 to
 * mMax (100); the setters cap it at 100 and call invalidate so onDraw repaints. setStepProgress
 * animates the value on a worker thread whose steps reach the view through progressCallback, and
 * getBitmap renders the same drawing offscreen.
 */
package tw.com.zalverel.ah.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import tw.com.zalverel.ah.R;

public class CirclePercentView extends View {
	private int mInnerSize;
	private Paint mBGPaint;
	private int mDrawableSize;
	private Drawable mShadowDrawable;
	private int mProgress;
	private Paint mProgressPaint;
	private Paint mCirclePaint;
	private Paint wordpaint;
    private int mMax = 100;
    private boolean showLogo=true;
    private boolean showSecond=true;
    private int mSecond;

	private Drawable APPLogo;

	public CirclePercentView(Context context) {
		super(context);
		this.context = context;
		
		Resources res = getResources();
		int bgCircleColor = res.getColor(R.color.pin_progress_default_circle_color);
		int bgLightColor = res.getColor(R.color.centerOrange);
		int progressColor = res.getColor(R.color.pin_progress_default_progress_color);
		int progressColorWhite = res.getColor(R.color.white);


		mShadowDrawable = res.getDrawable(R.drawable.pin_progress_shadow);
		mDrawableSize = mShadowDrawable.getIntrinsicWidth();
		mInnerSize = res.getDimensionPixelSize(R.dimen.pin_progress_inner_size);

		mCirclePaint = new Paint();
		mCirclePaint.setColor(bgCircleColor);
		mCirclePaint.setAntiAlias(true);

		mProgressPaint = new Paint();
		mProgressPaint.setColor(progressColor);
		mProgressPaint.setAntiAlias(true);

		mBGPaint = new Paint();
		mBGPaint.setColor(progressColorWhite);
		mBGPaint.setAntiAlias(true);

		mCenterPaint = new Paint();
		mCenterPaint.setColor(bgLightColor);
		mCenterPaint.setAntiAlias(true);

        float iscale = utilitys.getInstance().getfontScale();
        wordpaint = new Paint();
        wordpaint.setAntiAlias(true);
        wordpaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        wordpaint.setColor(Color.BLACK);
        wordpaint.setTextSize(26/iscale);
	}

	private Paint mCenterPaint;

	Context context;

	private Rect mTempRect = new Rect();
	private RectF mTempRectF = new RectF();
	
	/**
	 * The gray background is painted by draw before onDraw, into a new mDrawableSize square ARGB
	 * bitmap.
	 */
	public Bitmap getBitmap(){
		setBackgroundColor(Color.GRAY);
		Bitmap b = Bitmap.createBitmap(mDrawableSize, mDrawableSize,
				Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		draw(c);
		return b;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Offsets are designed for a 144-pixel shadow drawable and scaled from it; with a
		// 288-pixel drawable, scale is 2, the centre disc's radius is 16 px under the inner
		// circle's and the seconds text is 100 px.
		float scale = mDrawableSize/144.0f;
		int dif= (int)(25.0f*scale);
		mTempRect.set(dif, dif, mInnerSize - dif, mInnerSize - dif);
		mTempRect.offset((mDrawableSize - mInnerSize) / 2,
				(mDrawableSize - mInnerSize) / 2);
		mTempRectF.set(-3.5f, -3.5f, mInnerSize + 3.5f, mInnerSize + 3.5f);
		mTempRectF.offset((mDrawableSize - mInnerSize) / 2,
				(mDrawableSize - mInnerSize) / 2);

		canvas.drawCircle(mDrawableSize/2, mDrawableSize/2, mInnerSize / 2, mBGPaint);
		// Reset on every draw, so this colour overrides the one set in the constructor.
		mProgressPaint.setColor(getResources().getColor(R.color.pin_progress_default_progress_color_warning));
		canvas.drawArc(mTempRectF, 0,
				360 , true,
				mCirclePaint);

		// The arc starts at the current progress and sweeps what is left, measured from 12 o'clock
		// because 0 degrees points right: progress 25 starts at 0 and sweeps 270, 0 covers the
		// whole circle, 100 sweeps nothing. Integer division truncates, so progress 1 starts at
		// -87 and sweeps 357.
		canvas.drawArc(mTempRectF, 360 * mProgress / mMax - 90,
				360 -  360  *  mProgress / mMax , true,
				mProgressPaint);

		canvas.drawCircle(mDrawableSize/2, mDrawableSize/2, mInnerSize/2-(8.0f*scale), mCenterPaint);
        if(showSecond){
        	// The text's x position is 56, 42 or 32 units times scale for one, two or three and
        	// more digits; its baseline is 90 units.
        	int vw=56;
        	if(mSecond>=100){
        		vw=32;
			}else if(mSecond>=10){
        		vw=42;
			}
            wordpaint.setColor(Color.WHITE);
            wordpaint.setTextSize(50.0f*scale);
            canvas.drawText(String.valueOf(mSecond), vw*scale, 90*scale, wordpaint);
        }

	}

	public int getProgress() {
		return mProgress;
	}

	public void setProgress(int p) {
		// Only the upper bound is capped; negative values are stored as given.
		this.mProgress = p > 100 ? 100 : p;
		invalidate();
	}

    public void setProgressBar(int p , int s) {
        this.mProgress = p > 100 ? 100 : p;
        this.mSecond = s < 0 ? 0 : s;
        invalidate();
    }
	
	/**
	 * Posts every integer from 0 to p, one per 14 ms, so reaching 100 takes about 1.4 seconds.
	 */
	public void setStepProgress(final int p){
		new Thread(new Runnable(){
			@Override
			public void run() {
				for(int i =0; i<= p; i++){
					try{
						Thread.sleep(14);
					}catch(Exception e){
					}
					// past 100 jump straight to the target, which also ends the loop
					if(i >=100)
						i=p;
					Message msg= progressCallback.obtainMessage();
					msg.getData().putInt("step", i);
					progressCallback.sendMessage(msg);

				}
			}
			
		}).start();
	}

	/**
	 * The no-argument Handler binds to the looper of the thread that constructs the view, so each
	 * step updates mProgress and invalidates there, not on the worker thread.
	 */
	@SuppressLint("HandlerLeak")
	private final Handler progressCallback = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// Clamped to 100 as in setProgress.
			int vs=msg.getData().getInt("step",0);
			mProgress= vs > 100 ? 100 : vs;
			invalidate();
		}
	};
}
