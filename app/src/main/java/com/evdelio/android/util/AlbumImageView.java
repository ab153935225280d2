/*
 * Shows a default album drawable and, when measured, keeps the smaller offered side and derives
 * the other side from the drawable's intrinsic aspect ratio.
 */
package com.evdelio.android.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.evdelio.android.R;

// ImageView that sizes itself to keep the aspect ratio of the album image
public class AlbumImageView extends ImageView {

	public AlbumImageView(Context context) {
		super(context);
		// Each constructor sets the drawable, so getDrawable in onMeasure has an image whose size
		// it can read.
		this.setImageResource(R.drawable.album);
	}
	
	public AlbumImageView(Context context, AttributeSet attrs) 
	{
        super(context, attrs);
		this.setImageResource(R.drawable.album);
    }
	
	public AlbumImageView(Context context, AttributeSet attrs, int defStyle) 
	{
        super(context, attrs, defStyle);
        this.setImageResource(R.drawable.album);
    }
	
	@Override
    protected  void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
	    int imageHeight = this.getDrawable().getIntrinsicHeight();
	    int imageWidth = this.getDrawable().getIntrinsicWidth();
	    
	    int viewWidth = 0;
	    int viewHeight = 0;
        // Only the spec sizes are compared; the spec modes are not consulted. Example: width 300,
        // height 500 and a 400 by 200 image give 300 by 150.
        if (MeasureSpec.getSize(widthMeasureSpec) < MeasureSpec.getSize(heightMeasureSpec)) 
		{
		    viewWidth = MeasureSpec.getSize(widthMeasureSpec);
		    // A drawable with no positive intrinsic size, such as one reporting -1, falls back to
		    // a square.
		    if (imageHeight > 0 && imageWidth > 0)
			    viewHeight = (viewWidth * imageHeight) / imageWidth;
		    else
		    	viewHeight = viewWidth;
        }
        else 
        {
        	viewHeight = MeasureSpec.getSize(heightMeasureSpec);
        	if (imageHeight > 0 && imageWidth > 0)
			    viewWidth = (viewHeight * imageWidth) / imageHeight;
        	else
        		viewWidth = viewHeight;
        }

        setMeasuredDimension(viewWidth,viewHeight);
    }

}
