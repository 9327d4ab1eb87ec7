/*
 * Draws three coloured crescent bitmaps. Each is tilted in 3D by a Camera and spun about its own
 * centre by one shared angle, which an endlessly repeating linear animator drives. init reads size
 * bounds, a duration and colours from styled attributes, then creates and starts the animator.
 * Each animator update stores the angle in degrees and invalidates the view. onDraw builds the
 * bitmaps on the first draw where the content area has room, then draws each one with its fixed
 * rotations plus degrees. Attaching, detaching and visibility changes start or cancel the
 * animator.
 */
package cc.evrilor.library;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import java.util.ArrayList;
import java.util.List;

/**
 * Loading view drawing three coloured crescents that rotate continuously.
 */
public class CrossingView extends View {

    /**
     * The defaults are raw pixel counts, not dp. onMeasure asks for the larger value of each
     * min/max pair.
     */
    int mMinWidth;
    int mMaxWidth;
    int mMinHeight;
    int mMaxHeight;

    private int edge;
    /**
     * Milliseconds per full 360-degree turn. It is read in init before initAnimator, because
     * setDuration uses it once there and later changes are not applied.
     */
    private int duration = 1000;


    int colorTop = Color.parseColor("#E9908A");
    int colorMiddle = Color.parseColor("#5C5EDC");
    int colorBottom = Color.parseColor("#4C4665");

    private Paint mBitmapPaint;

    private Camera mCamera = new Camera();
    private Matrix mMatrix = new Matrix();

    /**
     * Children are drawn in list order, so the last one added is painted over the others.
     */
    private List<CrossingChild> bitmapList=new ArrayList<>();
    /**
     * This angle is added to every child's Z rotation. It always holds a whole number because the
     * update listener truncates it.
     */
    private float degrees = 0;

    private ValueAnimator valueAnimator;


    public CrossingView(Context context) {
        super(context);
        init(context, null, 0, 0);
    }

    public CrossingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0, R.style.CrossingView);
    }

    public CrossingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr, R.style.CrossingView);
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        mMinWidth = 24;
        mMaxWidth = 48;
        mMinHeight = 24;
        mMaxHeight = 48;

        final TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.CrossingView, defStyleAttr, defStyleRes);

        mMinWidth = a.getDimensionPixelSize(R.styleable.CrossingView_minWidth, mMinWidth);
        mMaxWidth = a.getDimensionPixelSize(R.styleable.CrossingView_maxWidth, mMaxWidth);
        mMinHeight = a.getDimensionPixelSize(R.styleable.CrossingView_minHeight, mMinHeight);
        mMaxHeight = a.getDimensionPixelSize(R.styleable.CrossingView_maxHeight, mMaxHeight);
        duration = a.getInteger(R.styleable.CrossingView_duration,duration);

        colorTop = a.getColor(R.styleable.CrossingView_colorTop,colorTop);
        colorMiddle = a.getColor(R.styleable.CrossingView_colorMiddle,colorMiddle);
        colorBottom = a.getColor(R.styleable.CrossingView_colorBottom,colorBottom);
        a.recycle();

        mBitmapPaint = new Paint();
        mBitmapPaint.setAntiAlias(true);
        mBitmapPaint.setDither(true);
        // The animator starts here, in the constructor. startAnimator's running check then stops
        // onAttachedToWindow from starting it a second time.
        initAnimator();
    }

    private void initBitmap(){
        // Computed here rather than in init because the view's size is zero until layout.
        // Bitmap.createBitmap rejects a zero or negative edge, so nothing is built until the
        // content area is at least one pixel on each side.
        edge = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(), getHeight() - getPaddingBottom() - getPaddingTop());
        if (edge <= 0) return;

        initBitmapList();

        Paint mBgPaint = new Paint();
        mBgPaint.setAntiAlias(true);
        mBgPaint.setDither(true);
        mBgPaint.setColor(Color.WHITE);
        mBgPaint.setStyle(Paint.Style.FILL);
        // Cuts a slightly offset circle out of each disc, leaving a crescent
        mBgPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));

        Paint xPaint = new Paint();
        xPaint.setAntiAlias(true);
        xPaint.setStyle(Paint.Style.FILL);
        xPaint.setDither(true);

        // The disc radius is (edge - 10) / 2 in integer maths, which leaves a 5 px margin. For
        // example, edge 48 gives radius 19 centred at (24, 24). The cutting circle has the same
        // radius but sits 5 px lower, so only a thin arc at the top of each disc survives.
        int radiusOffset = 10;
        for (CrossingChild crossingChild:bitmapList){
            Bitmap bitmap = crossingChild.getBitmap();
            Canvas canvas = new Canvas(bitmap);
            xPaint.setColor(crossingChild.getColor());
            canvas.drawCircle(edge / 2, edge / 2, (edge - radiusOffset) / 2, xPaint);
            canvas.drawCircle(edge /2, edge / 2 + 5, (edge - radiusOffset) / 2, mBgPaint);
        }
    }

    private void initBitmapList(){
        Bitmap mBitmapOne = Bitmap.createBitmap(edge, edge, Bitmap.Config.ARGB_8888);
        Bitmap mBitmapTwo = Bitmap.createBitmap(edge, edge, Bitmap.Config.ARGB_8888);
        Bitmap mBitmapThree  = Bitmap.createBitmap(edge, edge, Bitmap.Config.ARGB_8888);

        // The three children differ only in colour and the three numbers passed with each.
        CrossingChild crossingChildTop = new CrossingChild(colorTop, 35,-45,0,mBitmapOne);
        CrossingChild crossingChildMiddle = new CrossingChild(colorMiddle, 50,10,90,mBitmapTwo);
        CrossingChild crossingChildBottom = new CrossingChild(colorBottom, 35,55,180,mBitmapThree);

        // Bottom goes in first and top last, so the top crescent is drawn over the other two.
        bitmapList.add(crossingChildBottom);
        bitmapList.add(crossingChildMiddle);
        bitmapList.add(crossingChildTop);
    }
    private boolean bitmapListNotInit(){
        return bitmapList.size() == 0;
    }
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Matrix coordinates below are relative to the content area, so the bitmaps stay inside
        // the padding.
        canvas.translate(getPaddingLeft(), getPaddingTop());
        // The bitmaps are built only once, on the first draw with room for them. Later size
        // changes keep that edge.
        if (bitmapListNotInit()){
            initBitmap();
        }
        for (CrossingChild crossingChild:bitmapList){
            mMatrix.reset();
            // save and restore keep each child's rotations from piling onto the next child's or
            // the next frame's.
            mCamera.save();
            mCamera.rotateX(crossingChild.getRotateX());
            mCamera.rotateY(crossingChild.getRotateY());
            mCamera.rotateZ(crossingChild.getRotateZ() + degrees);
            mCamera.getMatrix(mMatrix);
            mCamera.restore();
            // Rotate around the bitmap centre
            mMatrix.preTranslate(-edge / 2, -edge / 2);
            mMatrix.postTranslate(edge / 2, edge / 2);
            canvas.drawBitmap(crossingChild.getBitmap(), mMatrix, mBitmapPaint);
        }
    }

    public void initAnimator(){
        valueAnimator = ValueAnimator.ofFloat(0, 360);
        valueAnimator.setDuration(duration);
        valueAnimator.setInterpolator(new LinearInterpolator());
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // intValue truncates, so the angle moves in 1-degree steps. With the default 1000
                // ms, that is about 360 steps per second at most.
                degrees = ((Float) animation.getAnimatedValue()).intValue();
                invalidate();
            }
        });
        // Restarting at 0 looks the same as 360, so there is no visible jump.
        valueAnimator.setRepeatCount(ValueAnimator.INFINITE);
        valueAnimator.setRepeatMode(ValueAnimator.RESTART);
        valueAnimator.start();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With the defaults this gives 48 x 48 plus padding; for example, 8 px padding on each
        // side makes 64. resolveSizeAndState lets an EXACTLY or AT_MOST spec from the parent
        // replace or cap that size.
        int dw = Math.max(mMinWidth, mMaxWidth);
        int dh = Math.max(mMinHeight, mMaxHeight);

        dw += getPaddingLeft() + getPaddingRight();
        dh += getPaddingTop() + getPaddingBottom();

        final int measuredWidth = resolveSizeAndState(dw, widthMeasureSpec, 0);
        final int measuredHeight = resolveSizeAndState(dh, heightMeasureSpec, 0);

        setMeasuredDimension(measuredWidth, measuredHeight);
    }
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        startAnimator();
    }

    private void startAnimator(){
        // Calling start on a running animator would reset it to 0, so it is called only when the
        // animator is stopped.
        if (valueAnimator != null && !valueAnimator.isRunning()){
            valueAnimator.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopAnimator();
    }

    private void stopAnimator(){
        // cancel leaves degrees at its last value, so a redraw shows the crescents frozen at that
        // angle.
        if (valueAnimator != null && valueAnimator.isRunning()){
            valueAnimator.cancel();
        }
    }

    @Override
    public void setVisibility(int visibility) {
        // Repeating the current visibility does nothing. VISIBLE restarts the animator and GONE or
        // INVISIBLE cancel it, but only for calls made on this view itself.
        if (getVisibility() != visibility) {
            super.setVisibility(visibility);
            if (visibility == GONE || visibility == INVISIBLE) {
                stopAnimator();
            } else {
                startAnimator();
            }
        }
    }
}
