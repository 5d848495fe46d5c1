/*
 * A TextView that reads an optional width and height for each of its four compound drawables and
 * sets a font from the assets. When the view is built from XML, initAttributes collects the sizes,
 * resizes each drawable that has both a width and a height, puts the drawables back, and then sets
 * the typeface. When built in code with only a context, it reads no attributes and keeps the
 * default font.
 */
package com.ixtafen.guoj.canvas.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.TextView;

import com.ixtafen.guoj.canvas.R;

public class TextViewPlus extends TextView {

    /**
     * Sizes are in pixels, and -1 means the attribute was not given; a drawable keeps its own
     * bounds unless both its width and its height are set.
     */
    private int leftHeight = -1;
    private int leftWidth = -1;
    private int rightHeight = -1;
    private int rightWidth = -1;
    private int topHeight = -1;
    private int topWidth = -1;
    private int bottomHeight = -1;
    private int bottomWidth = -1;

    public TextViewPlus(Context context) {
        super(context);
    }

    public TextViewPlus(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public TextViewPlus(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs, defStyleAttr);
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
        // defStyle is passed as the default style attribute, and no default style resource is
        // used.
        TypedArray attr = context.obtainStyledAttributes(attrs, R.styleable.TextViewPlus, defStyle, 0);

        if (attr != null) {
            int indexCount = attr.getIndexCount();
            // Loops only over the attributes that are present, so any that are not set stay at -1.
            for (int i = 0; i < indexCount; i++) {
                int index = attr.getIndex(i);
                switch (index) {
                    case R.styleable.TextViewPlus_leftHeight:
                        // getDimensionPixelSize converts dp or sp values to whole pixels.
                        leftHeight = attr.getDimensionPixelSize(index, -1);
                        break;
                    case R.styleable.TextViewPlus_leftWidth:
                        leftWidth = attr.getDimensionPixelSize(index, -1);
                        break;
                    case R.styleable.TextViewPlus_rightHeight:
                        rightHeight = attr.getDimensionPixelSize(index, -1);
                        break;
                    case R.styleable.TextViewPlus_rightWidth:
                        rightWidth = attr.getDimensionPixelSize(index, -1);
                        break;
                    case R.styleable.TextViewPlus_topHeight:
                        topHeight = attr.getDimensionPixelSize(index, -1);
                        break;
                    case R.styleable.TextViewPlus_topWidth:
                        topWidth = attr.getDimensionPixelSize(index, -1);
                        break;
                    case R.styleable.TextViewPlus_bottomHeight:
                        bottomHeight = attr.getDimensionPixelSize(index, -1);
                        break;
                    case R.styleable.TextViewPlus_bottomWidth:
                        bottomWidth = attr.getDimensionPixelSize(index, -1);
                        break;
                }
            }
            Drawable[] drawables = getCompoundDrawables();
            int i = 0;
            // getCompoundDrawables returns the drawables in the order left, top, right, bottom, so
            // the counter i is the index that applyDrawableBounds maps to a side.
            for (Drawable drawable : drawables) {
                applyDrawableBounds(drawable, i++);
            }
            // Setting the drawables again makes the view use the new bounds; setCompoundDrawables
            // takes each drawable's bounds as they are.
            setCompoundDrawables(drawables[0], drawables[1], drawables[2], drawables[3]);
            // The TypedArray is recycled only after all values have been read from it.
            attr.recycle();
        }

        // Runs even when no attributes were found; the font file must exist in assets, or
        // createFromAsset throws.
        setTypeface(Typeface.createFromAsset(getContext().getAssets(), "Chalkboard.ttc"));
    }

    private void applyDrawableBounds(Drawable drawable, int type) {
        if (drawable != null) {
            int height = -1, width = -1;
            switch (type){
                case 0:
                    height = leftHeight;
                    width = leftWidth;
                    break;
                case 1:
                    height = topHeight;
                    width = topWidth;
                    break;
                case 2:
                    height = rightHeight;
                    width = rightWidth;
                    break;
                case 3:
                    height = bottomHeight;
                    width = bottomWidth;
                    break;
            }
            // Both values must be given; for example, leftWidth of 24 with leftHeight unset leaves
            // the left drawable's bounds unchanged.
            if (width != -1 && height != -1) {
                drawable.setBounds(0, 0, width, height);
            }
        }
    }
}
