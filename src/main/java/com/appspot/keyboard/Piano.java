package com.appspot.keyboard;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * A piano keyboard of 88 keys, MIDI 21 to 108, black keys over white. Each key that is down is
 * shaded.
 */
public class Piano extends View {
	final static int lowest=21;
	final static int highest=108;
	final static int shade=Color.rgb(255, 128, 0);
	boolean[] down=new boolean[highest+1];
	Paint paint=new Paint();
	
	public Piano(Context context) {
		super(context);
	}
	
	/**
	 * Called from the USB reader thread, so the redraw is posted. Keys outside the piano are
	 * ignored.
	 */
	public void ShadeNote(int key, boolean on){
		if (key<lowest||key>highest){
			return;
		}
		down[key]=on;
		postInvalidate();
	}
	
	static boolean isBlack(int key){
		int n=key%12;
		return n==1||n==3||n==6||n==8||n==10;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
		int width=MeasureSpec.getSize(widthMeasureSpec);
		setMeasuredDimension(width, resolveSize(width/4, heightMeasureSpec));
	}
	
	@Override
	protected void onDraw(Canvas canvas){
		float keyWidth=getWidth()/52f; // 52 white keys
		float height=getHeight();
		// White keys first, then the black keys over them.
		for (int pass=0;pass<2;pass++){
			int white=0;
			for (int key=lowest;key<=highest;key++){
				if (!isBlack(key)){
					if (pass==0){
						float x=white*keyWidth;
						paint.setColor(down[key] ? shade : Color.WHITE);
						canvas.drawRect(x, 0, x+keyWidth, height, paint);
						paint.setColor(Color.GRAY);
						canvas.drawLine(x, 0, x, height, paint);
					}
					white++;
				}else if (pass==1){
					float x=white*keyWidth-keyWidth*0.3f;
					paint.setColor(down[key] ? shade : Color.BLACK);
					canvas.drawRect(x, 0, x+keyWidth*0.6f, height*0.6f, paint);
				}
			}
		}
	}
}
