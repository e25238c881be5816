/*
 * An ImageView that sizes itself to its drawable's aspect ratio. The constructor reads the fill
 * bits, an ancestor id and two ratios into final fields. onMeasure takes the incoming spec sizes
 * minus padding and may cap them at a fraction of the named ancestor's size. It then builds new
 * measure specs from the drawable's intrinsic size, according to the fill bits. With no drawable,
 * no fill bit, or no positive intrinsic size in the needed direction, ImageView measures as usual.
 */
package com.mivorio.dev455392.app990339;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView
{
    public AspectRatioImageView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        // defStyle is passed as the default style attribute. The array must be recycled once read,
        // which the constructor does after the last getter.
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // fill is a bit set: bit 1 fills width, bit 2 fills height, so a value of 3 fits
        // inside both.
        this.matchWidth    = ((a.getInt(R.styleable.AspectRatioImageView_fill, 0) & 1) == 1);
        this.matchHeight   = ((a.getInt(R.styleable.AspectRatioImageView_fill, 0) & 2) == 2);
        // No id means no ancestor cap. With both ratios at 1 the cap is skipped too.
        this.parentViewId  =   a.getResourceId    (R.styleable.AspectRatioImageView_parentViewId, View.NO_ID) ;
        this.widthRatio    =   a.getFloat         (R.styleable.AspectRatioImageView_widthRatio,  1f);
        this.heightRatio   =   a.getFloat         (R.styleable.AspectRatioImageView_heightRatio,  1f);
        a.recycle();
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec)
    {
        @SuppressWarnings("unused") final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        @SuppressWarnings("unused") final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        @SuppressWarnings("unused") final int widthTargetSize = MeasureSpec.getSize(widthMeasureSpec);
        @SuppressWarnings("unused") final int heightTargetSize = MeasureSpec.getSize(heightMeasureSpec);

        // Sizes are worked out on the content box, and padding is added back whenever a new spec
        // is built.
        final int paddingWidth = this.getPaddingLeft() + this.getPaddingRight();
        final int paddingHeight = this.getPaddingTop() + this.getPaddingBottom();

        double width = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
        double height = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;

        if (this.parentViewId != View.NO_ID && (
            this.widthRatio != 1f || this.heightRatio != 1f)) {
            // Climbs the parents until the first one with the given id. The loop ends at that
            // match whether or not it has layout params.
            View parent = (View)getParent();
            while (parent != null) {
                if (parent.getId() == this.parentViewId) {
                    ViewGroup.LayoutParams layoutParams = parent.getLayoutParams();
                    if (layoutParams != null) {
                        // Check fixed width and height in layout params
                        final double parentWidth = ((layoutParams.width > 0) ?
                                layoutParams.width : parent.getMeasuredWidth());
                        // Example: a parent 1000 px wide, a widthRatio of 0.5 and padding of 20
                        // give a maxWidth of 480, so a spec width of 600 becomes 480.
                        double maxWidth = parentWidth * this.widthRatio
                                - paddingWidth;
                        // Positive layout params are fixed pixel sizes. MATCH_PARENT and
                        // WRAP_CONTENT are negative, so they fall back to the parent's last
                        // measured size, which can be 0 before its first measure.
                        final double parentHeight = ((layoutParams.height > 0) ?
                                layoutParams.height : parent.getMeasuredHeight());
                        double maxHeight = parentHeight * this.heightRatio
                                - paddingHeight;
                        // A cap of 0 or less is ignored, and a cap only lowers a size, never
                        // raises it.
                        if (maxWidth > 0d && width > maxWidth)
                            width = maxWidth;
                        if (maxHeight > 0d && height > maxHeight)
                            height = maxHeight;
                    }
                    break;
                }
                // When the next parent is not a View, the walk ends with no cap applied.
                parent = (parent.getParent() instanceof View) ? (View)parent.getParent() : null;
            }
        }

        final Drawable d = this.getDrawable();
        
        if (d != null) {
            if (this.matchWidth && this.matchHeight) {
                final double drawableWidth      = d.getIntrinsicWidth();
                final double drawableHeight     = d.getIntrinsicHeight();

                // Drawables without an intrinsic size report -1, so the ratio can't be computed
                // and default measuring is used.
                if (drawableWidth > 0d && drawableHeight > 0d)
                {
                    final double scaleWidth         = width / drawableWidth;
                    final double scaleHeight        = height / drawableHeight;
                    // The smaller scale makes the drawable fit inside both sizes. Example: content
                    // of 400x300 and a 200x100 drawable give scales of 2 and 3, so the scale is 2
                    // and the content size is exactly 400x200. abs keeps the scale non-negative if
                    // padding exceeds a spec size.
                    final double scale              = Math.min (Math.abs (scaleWidth), Math.abs(scaleHeight));

                    // Adding 0.5 before the int cast rounds a non-negative size to the nearest
                    // pixel.
                    final int newWidthMeasureSpec   = MeasureSpec.makeMeasureSpec ((int) (0.5 + drawableWidth * scale) + paddingWidth, MeasureSpec.EXACTLY);
                    final int newHeightMeasureSpec  = MeasureSpec.makeMeasureSpec ((int) (0.5+ drawableHeight * scale) + paddingHeight, MeasureSpec.EXACTLY);
    
                    super.onMeasure (newWidthMeasureSpec, newHeightMeasureSpec);
                }
                else
                    super.onMeasure (widthMeasureSpec, heightMeasureSpec);
            }
            else if (this.matchWidth) {
                final double drawableWidth      = d.getIntrinsicWidth();

                // The derived height is sent as EXACTLY, but the width keeps its incoming mode, so
                // ImageView can still treat it as a limit.
                if (drawableWidth > 0d) {
                    final double drawableHeight     = d.getIntrinsicHeight();

                    // Width stays as given, or as capped, and height follows the drawable ratio.
                    // 300 px wide with a 200x100 drawable gives 150 px high.
                    super.onMeasure (MeasureSpec.makeMeasureSpec ((int) Math.round (width) + paddingWidth, MeasureSpec.getMode(widthMeasureSpec)), MeasureSpec.makeMeasureSpec ((int) (0.5+ width * drawableHeight / drawableWidth) + paddingHeight, MeasureSpec.EXACTLY));
                }
                else
                    super.onMeasure (widthMeasureSpec, heightMeasureSpec);
            }
            else if (this.matchHeight) {
                final double drawableHeight     = d.getIntrinsicHeight();

                if (drawableHeight > 0d) {
                    final double drawableWidth       = d.getIntrinsicWidth();

                    // Mirror of the width case: the height is kept, or capped, and the width is
                    // derived from the ratio.
                    super.onMeasure (MeasureSpec.makeMeasureSpec ((int) (0.5+ height * drawableWidth / drawableHeight) + paddingWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec ((int) Math.round (height) + paddingHeight, MeasureSpec.getMode(heightMeasureSpec)));
                }
                else
                    super.onMeasure (widthMeasureSpec, heightMeasureSpec);
            }
            else
                super.onMeasure (widthMeasureSpec, heightMeasureSpec);
        }
        else
            super.onMeasure (widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Both fill flags come from the same attribute. When both are set, the two-way fit is used
     * rather than either single-direction branch.
     */
    private final boolean matchWidth;
    private final boolean matchHeight;
    private final int parentViewId;
    /**
     * The ratios are stored widened from the float attributes, and they scale the ancestor's size
     * before padding is removed.
     */
    private final double widthRatio;
    private final double heightRatio;
}
