/*
 * Shows a single line of text that shrinks to fit the width it is given, with anything still too
 * wide ellipsized at the end. Each fit starts again from maxTextSize, so shorter text grows back.
 * Every text change requests a new layout, which redoes the fit.
 */
package app.pairing;

import android.graphics.Paint;
import android.text.TextUtils;
import android.util.TypedValue;
import android.widget.TextView;

import app.strumok.tv.MainActivity;

public final class AutoSizeTextView extends TextView {
        public AutoSizeTextView(MainActivity activity, int maxSp) {
            this(activity, maxSp, 12);
        }

        public AutoSizeTextView(MainActivity activity, int maxSp, int minSp) {
            super(activity);
            float pxPerSp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 1, activity.getResources().getDisplayMetrics());
            this.maxTextSize = pxPerSp * maxSp;
            // The minimum is clamped to the maximum, so a minSp above maxSp fixes the size at
            // maxSp.
            this.minTextSize = pxPerSp * Math.min(minSp, maxSp);
            setSingleLine(true);
            setEllipsize(TextUtils.TruncateAt.END);
            setTextSize(TypedValue.COMPLEX_UNIT_PX, this.maxTextSize);
        }

        public final float maxTextSize;
        public final float minTextSize;
        public final Paint paint = new Paint();

        @Override public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // An UNSPECIFIED width gives no limit to fit against, so the current size is kept.
            if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
                int availableWidth = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
                if (availableWidth > 0) {
                    // Shrink the text one pixel at a time until it fits the width
                    String text = getText().toString();
                    // Trial sizes are measured on a copy of the view's paint, so the paint used
                    // for drawing is never touched.
                    paint.set(getPaint());
                    float testSize = maxTextSize;
                    paint.setTextSize(testSize);
                    // The bound is checked before each step, so the result can end up to one pixel
                    // below minTextSize.
                    while (testSize > minTextSize && paint.measureText(text) > availableWidth) {
                        testSize -= 1f;
                        paint.setTextSize(testSize);
                    }
                    // The size is not set again when it is already within half a pixel, since
                    // setting it requests another layout.
                    if (Math.abs(getTextSize() - testSize) > .5f) {
                        setTextSize(TypedValue.COMPLEX_UNIT_PX, testSize);
                    }
                }
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

        @Override public final void onTextChanged(CharSequence text, int start, int before, int count) {
            super.onTextChanged(text, start, before, count);
            requestLayout();
        }
    }
