/*
 * A RelativeLayout that remembers its measured size in landscape and in portrait and, after every
 * measure pass, tells a registered listener how far the size in the current orientation differs
 * from the size stored for the other one. The four size fields start at -1, and the first measure
 * fills any still unset from the longer and shorter measured side. After that, only passes whose
 * shape fits the configured orientation update that orientation's pair. The setters and the
 * listener call share the view's monitor.
 */
package com.fentarel.android.gallery;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class GalleryActivityLayout extends RelativeLayout {
	/**
	 * -1 means not yet measured; onMeasure replaces it on the first pass unless a setter already
	 * did.
	 */
	private int landscapeWidth = -1;
	private int landscapeHeight = -1;
	private int portraitWidth = -1;
	private int portraitHeight = -1;
	
	private OnMeasureListener measureListener;
	
	/**
	 * Both arguments are differences in pixels between the two orientations' sizes, not absolute
	 * sizes, and can be negative.
	 */
	public interface OnMeasureListener {
		public void onMeasure(int widthChanged, int heightChanged);
	}
	
	public int getLandscapeWidth() {
		return this.landscapeWidth;
	}
	
	public int getLandscapeHeight() {
		return this.landscapeHeight;
	}
	
	public int getPortraitWidth() {
		return this.portraitWidth;
	}
	
	public int getPortraitHeight() {
		return this.portraitHeight;
	}
	
	public synchronized void setLandscapeWidth(int value) {
		this.landscapeWidth = value;
	}
	
	public synchronized void setLandscapeHeight(int value) {
		this.landscapeHeight = value;
	}
	
	public synchronized void setPortraitWidth(int value) {
		this.portraitWidth = value;
	}
	
	public synchronized void setPortraitHeight(int value) {
		this.portraitHeight = value;
	}
	
	public synchronized void setOnMeasureListener(OnMeasureListener listener) {
		this.measureListener = listener;
	}
	
	/**
	 * The callback runs while this view's monitor is held, so a listener on the same thread may
	 * still call the synchronized setters.
	 */
	private synchronized void notifyMeasure(int widthChanged, int heightChanged) {
		if (this.measureListener != null) {
			this.measureListener.onMeasure(widthChanged, heightChanged);
		}
	}
	
	public GalleryActivityLayout(Context context) {
		super(context);
	}
	
	public GalleryActivityLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public GalleryActivityLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int currentWidth = this.getMeasuredWidth();
		int currentHeight = this.getMeasuredHeight();
		// The first measure seeds both orientations from the current size, using the longer side as
		// landscape width and portrait height. For example, 1920x1080 gives portrait 1080x1920.
		if (this.landscapeWidth == -1)
			this.setLandscapeWidth(Math.max(currentWidth, currentHeight));
		if (this.landscapeHeight == -1)
			this.setLandscapeHeight(Math.min(currentWidth, currentHeight));
		if (this.portraitWidth == -1)
			this.setPortraitWidth(Math.min(currentWidth, currentHeight));
		if (this.portraitHeight == -1)
			this.setPortraitHeight(Math.max(currentWidth, currentHeight));
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// A landscape pass that measures square or taller than wide leaves the stored
			// landscape pair unchanged but still notifies.
			if (currentWidth > currentHeight) {
				this.setLandscapeWidth(currentWidth);
				this.setLandscapeHeight(currentHeight);
			}
			// With landscape 1920x1000 and portrait 1080x1920 this reports (1920-1920, 1000-1080)
			// = (0, -80).
			this.notifyMeasure(this.landscapeWidth - this.portraitHeight, this.landscapeHeight - this.portraitWidth);
		}
		else {
			if (currentHeight > currentWidth) {
				this.setPortraitWidth(currentWidth);
				this.setPortraitHeight(currentHeight);
			}
			// With portrait 1080x1800 and landscape 1920x1000 this reports (1080-1000, 1800-1920)
			// = (80, -120).
			this.notifyMeasure(this.portraitWidth - this.landscapeHeight, this.portraitHeight - this.landscapeWidth);
		}
	}
	
}
