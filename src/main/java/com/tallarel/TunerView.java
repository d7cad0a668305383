/*
 * Draws a tuner gauge as a custom Android view: a fan of cent ticks around a pivot near the bottom
 * centre, a needle whose angle follows the cent offset, the measured frequency, and the note name
 * with an optional accidental glyph. Callers push readings through setCent, setFreq and setNote;
 * setCent animates the stored cent value, and each animation frame or setter triggers a redraw.
 * onDraw paints the ticks first and then the needle and text, and both steps recompute the same
 * centre and radius from the canvas size and padding. All paints and fonts are built once in init,
 * inside the constructor, before any setter can reach them.
 */
package com.tallarel;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

public class TunerView extends View{

	 /**
	  * Tick layout used by drawTicks: minorTickCount ticks on each side of zero, a labelled major
	  * tick every minorTickCount/majorTickCount ticks, and ticksLength as the base tick length in
	  * dp before scaling.
	  */
	 int majorTickCount = 5;
	 int minorTickCount = 10;
	 float ticksLength = 6;

	 private double maxCent = DEFAULT_MAX_CENT;
	 /**
	  * Displayed cent offset; setCent animates it toward the target rather than assigning it, so
	  * between frames it holds an intermediate value.
	  */
	 private double cent = 0;
	 private double freq = 0;
	 private String note = "A";
	 
	 private double majorTickStep = DEFAULT_MAJOR_TICK_STEP;

	 private int minorTicks = DEFAULT_MINOR_TICKS;

	 private int defaultColor;

	 String text;

	 
	 public static final double DEFAULT_MAX_CENT = 100;
	 public static final double DEFAULT_MAJOR_TICK_STEP = 10;
	 public static final int DEFAULT_MINOR_TICKS = 1;
	 public static final int DEFAULT_LABEL_TEXT_SIZE_DP = 18;
	
	 public static final int DEFAULT_AVAILABLE_ANGLE = 32;

	 public static final int DEFAULT_NOTE_TEXT_SIZE_DP = 32;

	 public static final int DEFAULT_ACC_TEXT_SIZE_DP = 24;
	 
	 /**
	  * Absolute cent offset at or above which the needle turns red; below it the needle is green.
	  */
	 public static final int CENT_THRESHOLD = 5;
	 
	 private Paint txtPaint;
	 private Paint txtZeroPaint;
	 private Paint ticksPaint;
	 private Paint ticksGlow;
	 private Paint ticksPaint2;
	 private Paint needlePaint;
	 private Paint needleGlow;
	 private Paint notePaint;
	 private Paint accPaint;
	 
	 /**
	  * Kept so a new setCent can cancel the running animation; the new one then starts from
	  * whatever value the old one had reached.
	  */
	 ValueAnimator centAnimator;
	 
	public TunerView(Context context) {
	super(context);
	 init();
	 // scaledDensity includes the user's font scale, so label sizes follow the system text size
	 // setting.
	 density = getResources().getDisplayMetrics().scaledDensity;
	 setLabelTextSize(Math.round(DEFAULT_LABEL_TEXT_SIZE_DP*density));
	}

	public TunerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	    init();
	    density = getResources().getDisplayMetrics().scaledDensity;
		setLabelTextSize(Math.round(DEFAULT_LABEL_TEXT_SIZE_DP*density));
	}

	public void setMaxCent(double cent){
		if(cent <= 0){
	        throw new IllegalArgumentException("Non-positive value specified as max cent.");
	    }
        this.maxCent = cent;
		invalidate();
	}
	
	public void setCent(double cent){
		// Targets above maxCent are pinned to maxCent, so the needle stops at a deflection of 60
		// degrees.
		if(cent > maxCent)
			cent = maxCent;
		if(centAnimator != null)
			centAnimator.cancel();
		// Starts from the value currently shown, e.g. from 12.4 mid-animation to a new target of
		// -3, over 250 ms with ease-in and ease-out.
		centAnimator = ValueAnimator.ofFloat((float)this.cent,(float)cent);
		centAnimator.setDuration(250);
		centAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
		centAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				TunerView.this.cent = (float)animation.getAnimatedValue();
				// postInvalidate rather than invalidate, because it may be called off the UI
				// thread.
				postInvalidate();
			}
		});
		centAnimator.start();
	}

	public void setNote(String note){
		this.note = note;
		invalidate();
	}

	public void setFreq(double freq){
		this.freq = freq;
		invalidate();
	}
	public void setMajorTickStep(double step){
        if(step <= 0){
            throw new IllegalArgumentException("Non-positive value specified as a major tick step.");
        }
        this.majorTickStep = step;
        invalidate();
	}
	
    public void setMinorTicks(int ticks){
        this.minorTicks = ticks;
        invalidate();
    }
    
    /**
     * Sizes are in pixels; the frequency paint gets 1.2 times the size, e.g. 36 px gives 43.2 px.
     * drawTicks sets its own sizes on txtPaint before every label it draws.
     */
    public void setLabelTextSize(int sizePx){
    	if(txtPaint != null){
    		txtPaint.setTextSize(sizePx);
    		invalidate();
    	}
    	if(txtZeroPaint != null){
    		txtZeroPaint.setTextSize(sizePx*1.2f);
    		invalidate();
    	}
    }
	
	@Override
	protected void onDraw(Canvas canvas) { 
		super.onDraw(canvas);
		
		canvas.drawColor(Color.TRANSPARENT);
	
		// The needle and text are drawn after the ticks so they sit on top of them.
		drawTicks(canvas, ticksPaint, txtPaint);
		drawNeedle(canvas);
	}

	Rect bounds = new Rect();
	Paint gradPaint = new Paint();
	Rect textBounds = new Rect();
	
	float density;
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
	
		// A value of -1 marks a dimension left open, which happens only in UNSPECIFIED mode.
		int chosenWidth = -1;
		int chosenHeight = -1;
	
		if (widthMode  == MeasureSpec.EXACTLY || widthMode == MeasureSpec.AT_MOST) {
			chosenWidth = widthSize;
		}

		if (heightMode == MeasureSpec.EXACTLY || heightMode == MeasureSpec.AT_MOST) {
			chosenHeight = heightSize;
		}		

		// the gauge is a half circle, so the height is half the width
		if (chosenHeight >= 0 && chosenWidth >= 0) {
	        // When both are bounded the smaller one sets the width, e.g. width 800 and height 600
	        // give 600 x 300.
	        chosenWidth = Math.min(chosenHeight, chosenWidth);
	        chosenHeight = chosenWidth / 2;
	    }
	    else if (chosenWidth >= 0) {
	        chosenHeight = chosenWidth/2;
	    }
	    else if (chosenHeight >= 0){
	        chosenWidth = 2 * chosenHeight;
	    }
	    else {
	        // With neither dimension bounded the view measures 0 x 0.
	        chosenWidth = 0;
	        chosenHeight = 0;
	    }

		setMeasuredDimension(chosenWidth, chosenHeight);
	}

	
	private void drawNeedle(Canvas canvas) {
		int initial_rotation = 180;
        
		// Same geometry as drawTicks: the usable width excludes horizontal padding, while the
		// height ignores vertical padding.
		int uwidth = canvas.getWidth()-getPaddingRight()-getPaddingLeft();
        int usize = canvas.getHeight();
        int cx = uwidth/2+getPaddingLeft();
        int cy;
        // The pivot sits a twelfth of the height above the bottom on wide canvases and an eighth
        // otherwise; e.g. 600 x 300 gives cy = 275 and radius = 0.85 * 275 = 233.75.
        cy = usize-(uwidth>usize ? usize/12 : usize/8);
        float radius;
        if (uwidth>usize)
        		radius = 0.85f*cy;
        else
        		radius = (float)uwidth/(float)Math.tan(Math.PI / 6) / 2.1f;
        
        // The needle runs from the pivot circle at 30% of the radius out to 90% of it, so it stops
        // short of the ticks at the full radius.
        float ticksTopPos = radius*0.90f;
        float pivotLength = radius*0.30f;
        
        // full scale deflection is 60 degrees either way
        float needleRotation =  (float)(cent / maxCent * 60);
        
        Path needlePath = new Path();
        
        if(Math.abs(cent) >= CENT_THRESHOLD)
        	needlePaint.setColor(Color.argb(200, 255, 0, 0));
        else 
        	needlePaint.setColor(Color.argb(200, 0, 255, 0));
        	
        // The glow takes the needle colour at a fixed alpha of 100, so it has to be set after the
        // colour is chosen.
        needleGlow.setColor(needlePaint.getColor());        	
        needleGlow.setAlpha(100);
        
        // An arc from -120 to -60 degrees traces the top of the pivot circle, centred on straight
        // up; the moveTo that follows starts the needle as a separate contour.
        needlePath.addArc(new RectF(cx-pivotLength, cy-pivotLength, cx+pivotLength, cy+pivotLength), -120f, 60);
		
        // Because sin(180 - r) equals sin(r), x = cx + sin(r)*len and y = cy - cos(r)*len, so 0
        // points straight up and positive cents tilt right. E.g. cent 50 with maxCent 100 gives r
        // = 30, putting the tip half the length to the right of cx.
        needlePath.moveTo(cx+(float)Math.sin((initial_rotation-needleRotation) / 180f * Math.PI)*pivotLength, (float)(cy-(Math.cos(needleRotation / 180f * Math.PI)*pivotLength)));
        needlePath.lineTo(cx+(float)Math.sin((initial_rotation-needleRotation) / 180f * Math.PI)*ticksTopPos, (float)(cy-(Math.cos(needleRotation / 180f * Math.PI)*ticksTopPos)));
 
        // The sharp stroke and the blurred glow follow the same path to give a halo.
        canvas.drawPath(needlePath, needlePaint);
        canvas.drawPath(needlePath, needleGlow);
       
        // One decimal place, e.g. 440 becomes "440.0 Hz", drawn on the pivot's centre line.
        text = String.format("%2.1f Hz", freq);
        
        // txtZeroPaint is shared, so its alpha is lowered for this text and restored right after.
        txtZeroPaint.setAlpha(200);
        canvas.drawText(text, cx, cy, txtZeroPaint);
        txtZeroPaint.setAlpha(255);
      
        // A note containing b or # is split: all but its last two characters are drawn as the
        // letter, and only the final character is drawn in the accidental font, 24 dp to the
        // right. E.g. "C #" draws "C" and "#".
        if(note.contains("b") || note.contains("#")){
        	 canvas.drawText(note.substring(0,note.length()-2), cx, cy-pivotLength/2, notePaint);
        	notePaint.getTextBounds(note.substring(0,note.length()-2), 0, note.substring(0,note.length()-2).length(), bounds);
        	canvas.drawText(note.substring(note.length()-1), cx+ DEFAULT_ACC_TEXT_SIZE_DP*density, cy-pivotLength/2, accPaint);
        }else canvas.drawText(note, cx, cy-pivotLength/2, notePaint);
     
	}

	/**
	 * Draws 2*minorTickCount+1 ticks by rotating the canvas about the pivot for each one and
	 * drawing a vertical line at the top, so every tick uses the same upright coordinates.
	 */
	public void drawTicks(Canvas canvas, Paint ticks, Paint label){
        int uwidth = canvas.getWidth()-getPaddingRight()-getPaddingLeft();
        int usize = canvas.getHeight();
        int cx = uwidth/2+getPaddingLeft();
        int cy;
        cy = usize-(uwidth>usize ? usize/12 : usize/8);
        float radius;
        if (uwidth>usize)
        	radius = 0.85f*cy;
        else
        	radius = (float)uwidth/(float)Math.tan(Math.PI / 6) / 2.1f;

        // dpi scales stroke widths and offsets, while spi scales label text so it follows the font
        // scale.
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        float dpi = metrics.density;
        float spi = metrics.scaledDensity;

        float lengthOfLine;
        int i;
        float i_f;

        float ticksTopPos;

        ticksTopPos = radius;

        int cents_per_tick = 50;
        // With the defaults there are 10 ticks on each side, 32/10 = 3.2 degrees apart, so the
        // scale spans ±32 degrees.
        int half_total_ticks = minorTickCount;

        float tick_angle=DEFAULT_AVAILABLE_ANGLE/(float)half_total_ticks;

        // Integer division: 10/5 gives 2, so every even index is a major tick. A majorTickCount of
        // 0 throws ArithmeticException. One larger than minorTickCount gives 0, the float modulo
        // then yields NaN, and every tick is minor.
        float ratio = minorTickCount/majorTickCount;

        for(i=-half_total_ticks;i<=minorTickCount;i++){                
            // save and restore around each rotation keep the rotations from adding up.
            canvas.save();

            i_f = i;

            canvas.rotate(i_f*tick_angle, cx, cy);

            // every ratio-th tick is a labelled major tick
            if((i_f%ratio)==0){
            	// Major ticks are brighter and thicker, with a length factor of 1.2 that rises to
            	// 1.75 at zero and at both ends.
            	ticks.setAlpha(240);
                ticks.setStrokeWidth(3.0f*dpi);
                lengthOfLine = 1.5f;

                if ((i_f%ratio)==0) {
                    lengthOfLine = 1.2f;
                }
                // Zero gets a 27 sp label and the other major ticks 14 sp; these sizes replace the
                // label paint's size on every frame.
                if (i==0) {
                	label.setAlpha(240);
                	label.setTextSize(27*spi);
                    ticks.setStrokeWidth(3.0f*dpi);
                }else{
                	label.setTextSize(14*spi);
                }

                if(i==0||(minorTickCount==Math.abs(i))){
                    lengthOfLine = 1.75f;

                }

                // ticksTopPos moves half a tick length for the label and moves back afterwards, so
                // it is back at radius for the next tick.
                ticksTopPos=ticksTopPos-ticksLength/2;

                // Labels are i*50/minorTickCount in integer arithmetic, e.g. i = -4 gives -20, so
                // the scale reads -50 to 50 in steps of 10.
                String tickText = ""+(i*cents_per_tick)/minorTickCount;

     
                // Labels sit 8 dp above the tick top; the glow paint draws the same text again,
                // blurred.
                canvas.drawText(tickText, cx, cy-(ticksTopPos)-8*dpi, label);
                canvas.drawText(tickText, cx, cy-(ticksTopPos)-8*dpi, ticksGlow);
                
                ticksTopPos = ticksTopPos + ticksLength/2;  
                // The tick runs from its top position toward the pivot and is
                // ticksLength*lengthOfLine dp long.
                canvas.drawLine(cx, cy-(ticksTopPos), cx, cy-(ticksTopPos)+(ticksLength*lengthOfLine)*dpi, ticks);
                canvas.drawLine(cx, cy-(ticksTopPos), cx, cy-(ticksTopPos)+(ticksLength*lengthOfLine)*dpi, ticksGlow);
            }else{
            	// Minor ticks are dimmer, 2 dp wide and ticksLength dp long, and get no glow.
            	ticks.setAlpha(150);
                ticks.setStrokeWidth(2f*dpi);
                float lineTop = cy-(ticksTopPos);
                canvas.drawLine(cx, lineTop, cx, lineTop+ticksLength*dpi, ticks);
            }
            
            canvas.restore();

        }
    }
	
    /**
     * Fills and returns the caller's Rect, so one instance can be reused.
     */
    private Rect getTextBounds(String string, Paint element, Rect bounds) {
        element.getTextBounds(string, 0, string.length(), bounds);
        return bounds;
    }
	
	/**
	 * Fills the whole canvas with a vertical gradient from black to dark grey across the view
	 * height, building a new shader on each call.
	 */
	private void drawBackground(Canvas canvas) {
		gradPaint.setShader(new LinearGradient(0, 0, 0, getHeight(),
				Color.BLACK, Color.DKGRAY, Shader.TileMode.CLAMP));
		canvas.drawPaint(gradPaint);
	}

	private void init() {
		// BlurMaskFilter needs a software layer because hardware-accelerated drawing ignores mask
		// filters; the layout editor preview skips this.
		if(!isInEditMode()){
			setLayerType(LAYER_TYPE_SOFTWARE, null);
    	}

		// Both fonts must exist in the app assets; createFromAsset throws if either one is
		// missing.
		Typeface ptdigi = Typeface.createFromAsset(getContext().getAssets(), "DS-DIGI.ttf");
		Typeface accidentals = Typeface.createFromAsset(getContext().getAssets(), "accidentals1.ttf");
        defaultColor = Color.LTGRAY;
       
        // txtPaint draws the tick labels and txtZeroPaint the frequency; both use centre
        // alignment, so the x passed to drawText is the centre of the text.
        txtPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        txtPaint.setColor(Color.WHITE);
        txtPaint.setTextAlign(Paint.Align.CENTER);
        txtPaint.setLinearText(true);
        txtPaint.setTypeface(ptdigi);
        
        txtZeroPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        txtZeroPaint.setColor(Color.WHITE);
        txtZeroPaint.setTextAlign(Paint.Align.CENTER);
        txtZeroPaint.setLinearText(true);
        txtZeroPaint.setTypeface(ptdigi);
        
        // notePaint keeps the default typeface; only accPaint uses the accidental font.
        notePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        notePaint.setColor(Color.WHITE);
        notePaint.setTextAlign(Paint.Align.CENTER);
        notePaint.setLinearText(true);
  	 	float scaledDensity = getResources().getDisplayMetrics().scaledDensity;
        notePaint.setTextSize(DEFAULT_NOTE_TEXT_SIZE_DP*scaledDensity);
      
        accPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        accPaint.setColor(Color.WHITE);
        accPaint.setTextAlign(Paint.Align.CENTER);
        accPaint.setLinearText(true);
        accPaint.setTextSize(DEFAULT_ACC_TEXT_SIZE_DP*scaledDensity);
        accPaint.setTypeface(accidentals);
        
        ticksPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        ticksPaint.setColor(Color.WHITE);
        ticksPaint.setStrokeJoin(Paint.Join.ROUND);
        ticksPaint.setStrokeCap(Paint.Cap.ROUND);
        ticksPaint.setStyle(Paint.Style.STROKE);

        ticksPaint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
        ticksPaint2.setStyle(Paint.Style.STROKE);
        ticksPaint2.setStrokeJoin(Paint.Join.ROUND);
        ticksPaint2.setStrokeCap(Paint.Cap.ROUND);
        ticksPaint2.setColor(defaultColor);

        // The glow copies ticksPaint's settings, then adds transparency and a 5 dp blur; it is
        // drawn over the labels and the major ticks.
        ticksGlow = new Paint();
        ticksGlow.set(ticksPaint);
        ticksGlow.setColor(Color.WHITE);
        ticksGlow.setAlpha(100);
        ticksGlow.setStrokeWidth(2f * getResources().getDisplayMetrics().density);
        ticksGlow.setStyle(Paint.Style.STROKE);
        ticksGlow.setMaskFilter(new BlurMaskFilter(5 * getResources().getDisplayMetrics().density, BlurMaskFilter.Blur.NORMAL));
        

        needlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);                                     
        needlePaint.setStrokeWidth(2f * getResources().getDisplayMetrics().density);
        needlePaint.setStyle(Paint.Style.STROKE);
        needlePaint.setStrokeJoin(Paint.Join.ROUND);
        needlePaint.setStrokeCap(Paint.Cap.ROUND);
        needlePaint.setColor(Color.argb(200, 255, 0, 0));
        needlePaint.setDither(true);
        
        // needleGlow starts as a copy so it keeps the round caps, then gets a thinner stroke and a
        // 4 dp blur; drawNeedle resets its colour on every frame.
        needleGlow = new Paint();
        needleGlow.set(needlePaint);
        needleGlow.setStrokeWidth(1f * getResources().getDisplayMetrics().density);
        needleGlow.setStyle(Paint.Style.STROKE);
        needleGlow.setMaskFilter(new BlurMaskFilter(4 * getResources().getDisplayMetrics().density, BlurMaskFilter.Blur.NORMAL));
        
	}

}
