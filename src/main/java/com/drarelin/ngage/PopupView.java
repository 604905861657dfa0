/*
 * Draws a rounded black bar holding a play icon, a "Completed: " label, the action name in yellow
 * and a reward button, and animates it. All setup waits for the first onSizeChanged, which derives
 * scale factors, paints, sprites and the fitted name; any later size change hides the popup
 * instead. Each onDraw advances a slide-in, a six-second hold and a slide-out, then invalidates
 * itself. A click, or the end of the slide-out, asks AdManager to hide the popup.
 */
package com.drarelin.ngage;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.view.View;

import java.lang.ref.WeakReference;

/**
 * View that offers a clickable button.
 */
final class PopupView extends View implements View.OnClickListener {
    final AdManager popupManager;
	Activity activity;
	Sprite playButton;
	Sprite rewardButton;
  	
  	Paint textPaint;
  	Paint highlightPaint;
  	
    float scaleX;
    float scaleY;
    RectF bounds;
    /**
     * Index into the STATE_ constants; onDraw moves it forward one step at a time.
     */
    int state;
    /**
     * Slide distance in pixels, from -height when hidden up to 0 when fully shown; onDraw
     * multiplies it by direction so the bar enters from the top or the bottom edge.
     */
    int offsetY;
    long shownAt;
    int textOffset;
    int width;
    int height;
    int direction; //1 for top and -1 for bottom

    String text;
    String url;
    String label;

    Paint bgPaint;
    
    /**
     * Width passed in by PopupShower; onSizeChanged derives scaleX from it, then shrinks it by
     * both borders so it becomes the right edge of bounds.
     */
    int maxWidth;

    final int STATE_ENTERING;
    final int STATE_VISIBLE;
    final int STATE_EXITING;
    final int STATE_DONE;
    
    /**
     * Set after the first onSizeChanged, so setup runs only once and any later resize hides the
     * popup.
     */
    boolean sized;
    
    /**
     * Creates a popup view.
     * @param context The activity context.
     * @param text Title text.
     * @param url Url of the play button image.
     * @param width Maximum width.
     * @param dir Position, 1 for top, otherwise bottom.
     */
    public PopupView(final AdManager popupManager, final Activity context, final String text, final String url, final int width, final int dir) {
        super(context);
    
        this.popupManager = popupManager;
        
        bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
		textPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
		highlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
		
        label = "Completed: ";
        
        STATE_ENTERING = 0;
        STATE_VISIBLE = 1;
        STATE_EXITING = 2;
        STATE_DONE = 3;

        sized = false;
        
        activity = context;
        this.text = text;
        this.url = url;
        this.maxWidth = width;
        
        if (dir == 1) {
        	direction = 1;
        }
        else {
        	direction = -1;
        }
    }

    
    @Override
    public final void onClick(final View v) {
		try {
			// Hides the popup before opening achievements; an exception is printed rather than
			// thrown out of the click handler.
			popupManager.hidePopup();
			popupManager.host.showAchievements();
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Scales a length on the 960-wide reference layout to the popup width.
     */
    private int scale(final int x) {
    	// For example, maxWidth 1080 turns 20 into 22.
    	return (int) (x * scaleX);
    }
    
    /**
     * Returns the pixel length of the specified text.
     */
    private static int measureText(final Paint paint, final String text) {
		Rect rect = new Rect();
		paint.getTextBounds(text, 0, text.length(), rect);
		return rect.width();
    }
    
    /**
     * Returns drawable ID by resource name.
     */
    private int getDrawableId(final String name) {
    	// Looks the name up in the host app's package; getIdentifier returns 0 when no drawable
    	// has that name.
    	return getResources().getIdentifier(name, "drawable", activity.getPackageName());    	
	}

    private int getFontSize(int textSize) {
	    // Screen size in inches for Y and X dimensions
	    DisplayMetrics metrics = new DisplayMetrics();
	    activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
	    // Font size grows with the screen diagonal in inches over 5: for 1080 by 1920 at 480 dpi
	    // and density 3, size 14 gives 42 * 4.59 / 5 + 0.5, truncated to 39.
	    double ypp = metrics.heightPixels / metrics.ydpi;
	    double xpp = metrics.widthPixels / metrics.xdpi;
	    double resolution = Math.sqrt(Math.pow(xpp, 2) + Math.pow(ypp, 2));
	
	    float scaledSize = textSize * activity.getResources().getDisplayMetrics().density;
	
	    // Scales the font size by the screen diagonal relative to a 5 inch screen.
	    return (int) (resolution * scaledSize / 5 + 0.5);
	}

    @Override
    protected final void onDraw(final Canvas canvas) {
    	super.onDraw(canvas);
    	
    	// Keeps the container above views added to the root after it.
    	popupManager.layout.bringToFront();
    	
    	// Shifts all drawing; with offsetY at -120 a top popup is drawn 120 pixels up and a bottom
    	// one 120 pixels down, so it starts out of view.
    	canvas.translate(0, offsetY * direction);
    	

    	int startX = playButton.right() + scale(5);

    	//Background
        canvas.drawRoundRect(bounds, scale(20), scale(20), bgPaint);   		
        
        //Reward completed label
        canvas.drawText(label, startX, (bounds.bottom + bounds.top + highlightPaint.getTextSize()) / 2, textPaint);

        //Reward completed name
        canvas.drawText(text, startX + textOffset, (bounds.bottom + bounds.top + highlightPaint.getTextSize()) / 2, highlightPaint);
    	
    	playButton.draw(canvas);
        rewardButton.draw(canvas);

        if (state == STATE_ENTERING) {
            // Eases in over -120, -107, -96 and so on; the +1 keeps it moving once -offsetY/10
            // rounds to zero, and passing 0 clamps it and starts the hold.
            offsetY += -offsetY / 10 + 1;
            if (offsetY > 0) {
                offsetY = 0;
                state++;
                shownAt = System.currentTimeMillis();
                nGage.log("updateState state=" + state);
            }
        } else if (state == STATE_VISIBLE) {
            // Keeps the popup fully shown for six seconds after it finishes entering.
            if (System.currentTimeMillis() > shownAt + 6000){
                state++;
                nGage.log("updateState state=" + state);
            }
        } else if (state == STATE_EXITING) {
            // Speeds up on the way out: 0, -1, -2, -3 and so on, each step one more than a tenth
            // of the distance so far; past the layout height the popup is hidden.
            offsetY += offsetY / 10 - 1;
            if (offsetY < -popupManager.layoutParams.height ) {
                popupManager.hidePopup();
            }
        }
        
        // Asks for another frame every time, so onDraw keeps running while the view is attached.
        invalidate();
    }
    
    @Override
    protected final void onSizeChanged(final int widthNew, final int heightNew, final int widthOld, final int heightOld) {
        super.onSizeChanged(widthNew, heightNew, widthOld, heightOld);

        if (!sized) {
        	width = widthNew;
        	height = heightNew;
	        // The layout is designed for a 960-pixel-wide reference: with maxWidth 1080, scaleX is
	        // 1.125 and scale(100) gives 112.
	        scaleX = (maxWidth) / 960f;
	        scaleY = height / 640f;
	
	        setOnClickListener(this);
	        
	        bgPaint.setColor(0xff000000);		
	
	        textPaint.setColor(0xffffffff);
	        textPaint.setTextSize(getFontSize(14));
	        textPaint.setFlags(Paint.FAKE_BOLD_TEXT_FLAG);
	        textPaint.setAntiAlias(true);      
	        
	        highlightPaint.setColor(0xffffff00);
	        highlightPaint.setTextSize(getFontSize(14));
	        highlightPaint.setFlags(Paint.FAKE_BOLD_TEXT_FLAG);
	        highlightPaint.setAntiAlias(true);	      
	        
	        int borderRight = scale(5);
	        maxWidth -= borderRight * 2;
	        // With maxWidth 1080 and height 120 this gives borderRight 5 and bounds from (5, 2) to
	        // (1070, 120).
	        bounds = new RectF(borderRight, scale(2), maxWidth, height);
	        
	        playButton = new Sprite(getDrawableId("aa_i_play"), this);
	    	playButton.setSize(scale(100), scale(100));
	    	// The play icon is square and centered vertically: 112 high in a 120-pixel bar gives y
	    	// = 4.
	    	playButton.setPosition(bounds.left + scale(3), (height / 2) - (playButton.size.y / 2));
	    	ImageLoader.loadImage(url, new WeakReference<Sprite>(playButton), getDrawableId("aa_i_play"), false);
	    	   	 
	    	rewardButton = new Sprite(getDrawableId("aa_viewreward"), this);
	    	rewardButton.setSize(scale(180), scale(110));
	    	// Right-aligned inside bounds: 1070 - 202 - 1 = 867 for the example width.
	    	rewardButton.setPosition(bounds.right - rewardButton.size.x - scale(1), (height / 2) - (rewardButton.size.y / 2));
	    	rewardButton.loadBitmap();
	    	   
	        offsetY = -height;
	        popupManager.layoutParams.topMargin = offsetY;        
	        state = STATE_ENTERING;
	        shownAt = 0;
	        textOffset = measureText(textPaint, label) + scale(5);
	        String fitted = this.text;
	        if (fitted != null && !fitted.equals("")) {
		        int availableWidth = rewardButton.position.x - playButton.right();
	
		        // Shorten the text and append "..." when it does not fit
		        if (textOffset + measureText(highlightPaint, fitted) > availableWidth) {
		            // Drops one character at a time until the name plus "..." fits beside the
		            // label between the two buttons, or nothing is left, in which case only "..."
		            // remains.
		            while (textOffset + measureText(highlightPaint, fitted + "...") > availableWidth &&
		              fitted.length() > 0) {
		            	fitted = fitted.substring(0, fitted.length() - 1);
		            }
		            fitted = fitted + "...";
		        }
		        this.text = fitted;
	        }
	       	sized = true;
        }
        else {
        	// Any resize after the first hides the popup instead of laying it out again.
        	popupManager.hidePopup();
        }
        
        nGage.log("onSizeChanged widthNew=" + widthNew + " heightNew=" + heightNew);
    }
}
