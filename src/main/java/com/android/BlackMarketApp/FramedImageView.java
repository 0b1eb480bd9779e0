/*
 * An ImageView that draws a frame drawable as its background and insets every image by one pixel
 * so the frame stays visible around it.
 */
package com.android.BlackMarketApp;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class FramedImageView extends ImageView {
    
   public FramedImageView( Context context, AttributeSet attrs ) {
       super(context, attrs);
       
       Drawable backgroundDrawable = getContext().getResources().getDrawable(R.drawable.btn_framed_image );
       backgroundDrawable.setBounds( getLeft(), getTop(), getRight(), getBottom() );
       
       setBackgroundDrawable( backgroundDrawable );
   }
   
   @Override
   public void setImageDrawable( Drawable drawable ) {
	   // A null drawable is ignored, so the previous image stays in place.
	   if (drawable != null)
	   {
	       // The 1-pixel inset on each side keeps the background frame uncovered.
	       InsetDrawable insetDrawable = new InsetDrawable( drawable, 1 );   
	       super.setImageDrawable(insetDrawable);
	   }
   }
}
