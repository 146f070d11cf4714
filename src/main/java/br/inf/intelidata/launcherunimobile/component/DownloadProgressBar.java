/*
 * Draws a round button whose centre mark shows the download state. It shows a down arrow before
 * any progress and a clockwise arc while progress runs from 0 to 100. At the end it shows a check
 * or a cross that an 800 ms animation scales up from nothing. setProgress and the two play methods
 * change the shared fields progresso and animacao, and every change ends in a redraw, either
 * through invalidate or an animator listener. Both colours start at 0, fully transparent, until
 * their setters are called.
 */
package br.inf.intelidata.launcherunimobile.component;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/** The round download button: an arrow, the progress arc, then a check or a cross that grows. */
public class DownloadProgressBar extends View {

    public interface OnProgressUpdateListener {
        void onProgressUpdate(int progresso);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final ValueAnimator mSuccessAnimation = ValueAnimator.ofFloat(0, 1).setDuration(800);
    private final ValueAnimator mErrorAnimation = ValueAnimator.ofFloat(0, 1).setDuration(800);
    /**
     * The animator started last, or null before any. onDraw reads from it both which end mark to
     * draw and its current scale.
     */
    private ValueAnimator animacao;
    private int mCircleBackgroundColor;
    private int mDrawingColor;
    /**
     * -1 means there is no progress to show, so onDraw draws the arrow, check or cross instead of
     * the arc.
     */
    private int progresso = -1;
    private OnProgressUpdateListener onProgressUpdateListener;

    public DownloadProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Every animation frame forces a redraw, so the scale read in onDraw follows the animated
        // value.
        mSuccessAnimation.addUpdateListener(a -> invalidate());
        mErrorAnimation.addUpdateListener(a -> invalidate());
    }

    /**
     * Values are percentages: 25 gives a 90-degree arc. The listener runs before the redraw on the
     * caller's thread, which must be the UI thread because of invalidate.
     */
    public void setProgress(int progresso) {
        this.progresso = progresso;
        if (onProgressUpdateListener != null) {
            onProgressUpdateListener.onProgressUpdate(progresso);
        }
        invalidate();
    }

    public void playToSuccess() {
        animar(mSuccessAnimation);
    }

    public void playToError() {
        animar(mErrorAnimation);
    }

    /**
     * Resetting progresso makes onDraw switch from the arc to the end mark. Playing again restarts
     * the same animator from 0.
     */
    private void animar(ValueAnimator animacao) {
        this.animacao = animacao;
        progresso = -1;
        animacao.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // r is a quarter of the shorter side. In a 200 by 100 view, x=100, y=50 and r=25, so the
        // background circle of radius 50 fills the short side, and the stroke is 6.25 wide.
        float x = getWidth() / 2f, y = getHeight() / 2f, r = Math.min(x, y) / 2;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(mCircleBackgroundColor);
        canvas.drawCircle(x, y, r * 2, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(r / 4);
        paint.setColor(mDrawingColor);
        // The scale is 1 with no animation and grows from 0 to 1 during one. It shrinks only the
        // marks about the centre, because the background was drawn before scaling. After an
        // animation ends, it stays at that animator's last value, also for a later arc.
        float f = animacao == null ? 1 : (float) animacao.getAnimatedValue();
        canvas.scale(f, f, x, y);
        if (progresso >= 0) {
            // The sweep starts at -90 degrees, the top, and runs progresso*3.6 degrees clockwise,
            // so 100 closes the circle.
            canvas.drawArc(x - r, y - r, x + r, y + r, -90, progresso * 3.6f, false, paint);
        } else if (animacao == mErrorAnimation) {
            canvas.drawLines(new float[]{x - r, y - r, x + r, y + r, x - r, y + r, x + r, y - r}, paint);
        } else {
            canvas.drawLines(animacao == null
                    ? new float[]{x, y - r, x, y + r, x - r / 2, y + r / 2, x, y + r, x, y + r, x + r / 2, y + r / 2}
                    : new float[]{x - r, y, x - r / 3, y + r * 2 / 3, x - r / 3, y + r * 2 / 3, x + r, y - r * 2 / 3}, paint);
        }
    }

    /**
     * Returns the same animator that playToSuccess starts, so a listener added here hears that
     * animation end.
     */
    public Animator getmSuccessAnimation() {
        return mSuccessAnimation;
    }

    public void setmCircleBackgroundColor(int mCircleBackgroundColor) {
        this.mCircleBackgroundColor = mCircleBackgroundColor;
    }

    public void setmDrawingColor(int mDrawingColor) {
        this.mDrawingColor = mDrawingColor;
    }

    public void setOnProgressUpdateListener(OnProgressUpdateListener onProgressUpdateListener) {
        this.onProgressUpdateListener = onProgressUpdateListener;
    }
}
