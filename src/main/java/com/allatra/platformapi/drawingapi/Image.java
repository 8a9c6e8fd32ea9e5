/*
 * Shows one loaded image inside a view, scaled and offset by a scale mode or an explicit viewport,
 * with other child views layered above it. modify reads the size, scale, viewport, cache and type
 * settings before handing any url to the shared image resource loader. The loader's listener
 * installs a result only if it still belongs to the latest request. repositionImage then sizes and
 * places the image view from the view's width and height and the resource size. While an image
 * view exists it sits at child index 0, and the child-view overrides shift indices by one so
 * callers do not see it.
 */
package com.allatra.platformapi.drawingapi;

import android.annotation.SuppressLint;
import android.graphics.RectF;
import android.os.Handler;
import android.util.Log;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.allatra.platformapi.JavaBridge;
import com.allatra.platformapi.drawingapi.DrawingAPI.JSONKey;
import com.allatra.platformapi.drawingapi.ImageResourceLoader.ImageType;
import com.allatra.platformapi.uiinterfaces.IImage;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ViewConstructor")
public class Image extends View implements IImage {
	
	/**
	 * Rectangle in resource pixels built from x, y, width and height: {x:10, y:20, width:100,
	 * height:50} gives left 10, top 20, right 110 and bottom 70.
	 */
	public static class ViewPort extends RectF {
		public ViewPort(JSONObject jsonObject) throws JSONException {
			float x = (float)jsonObject.getDouble(JSONKey.X);
			float y = (float)jsonObject.getDouble(JSONKey.Y);
			set(x, y, x+(float)jsonObject.getDouble(JSONKey.WIDTH), y+(float)jsonObject.getDouble(JSONKey.HEIGHT));
		}
		
		public ViewPort(int x, int y, int width, int height) {
			set(x, y, x+width, y+height);
		}
	}

	protected Image(DrawingAPI api, ViewGroup parent, JSONObject properties, boolean skipModify) throws JSONException {
		// super gets skipModify true, and the wrapper is created before this class calls modify,
		// which reads mImageWrapper.
		super(api, parent, properties, true);
		mImageWrapper = new ImageViewWrapper(api.parentViewGroup.getContext());
		
		if (skipModify==false) {
			modify(properties);
		}
	}
	
	public Image(DrawingAPI api, ViewGroup parent, JSONObject properties) throws JSONException {
		this(api, parent, properties, false);
	}
	
	private boolean _isButtonPanel = false;
	protected int mOnDrawn = -1;
	protected ImageViewWrapper mImageWrapper;
	protected boolean shouldCache = true;
	protected String scaleMode = "";
	protected RectF mViewPort;
	protected float scaleAnchorX;
	protected float scaleAnchorY;
	/**
	 * Listener of the most recent url request; a finished load whose listener no longer matches is
	 * ignored.
	 */
	private ImageResourceLoader.ImageResourceResultListener mPendingLoad;
	
	/**
	 * An empty url removes the image immediately. Otherwise loading is asynchronous. When it
	 * completes, the previous image view is replaced, colours are swapped, and the new view is
	 * inserted at index 0 behind child views. It is then sized and positioned, and onDrawn
	 * receives the resource size. A load that a later url has replaced or erased is dropped.
	 */
	private void modifyUrl(final String url, ImageResourceLoader.ImageType imageType, final JSONObject replaceColors) {
		if (url.equals("")) {
			// erase image
			mPendingLoad = null;
			removeView(mImageWrapper.getView());
			mImageWrapper.clear();
		} else {
			final ImageResourceLoader.ImageResourceResultListener onImageReady  = new ImageResourceLoader.ImageResourceResultListener() {
				@Override
				public void onImageResourceReady(ImageResource resource) {
					if (mPendingLoad != this) {
						return;
					}
					if (mImageWrapper.getView() != null) {
						removeView(mImageWrapper.getView());
					}
					ColorReplacer colorReplacer = null;
					if (replaceColors != null) {
						try {
							colorReplacer = new ColorReplacer();
							Iterator<String> keyIterator = replaceColors.keys();
							while (keyIterator.hasNext()) {
								String key = keyIterator.next();
								// Keys are parsed as long and then narrowed, so unsigned 32-bit
								// colour values above Integer.MAX_VALUE are accepted: "4294901760"
								// becomes -65536. A key that fails to parse stops the loop, and
								// replacements already added are kept.
								int colorKey = (int)Long.parseLong(key);
								colorReplacer.replaceColor(colorKey, replaceColors.getInt(key));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					mImageWrapper.setResource(resource, colorReplacer);
					addView(mImageWrapper.getView(), 0);
					// Sized to the view first; repositionImage then resizes and offsets it for the
					// scale mode.
					Utils.setSize(mImageWrapper.getView(), width, height);
					repositionImage();
					if (mOnDrawn != -1) {
						try {
							JSONObject resJson = new JSONObject();
							resJson.put("callback", mOnDrawn);
							resJson.put("width", resource.getWidth());
							resJson.put("height", resource.getHeight());
							Handler h = mAPI.mHandler;
							h.sendMessage(h.obtainMessage(JavaBridge.DRAWING_CALLBACK, resJson));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}

				@Override
				public void onError(final int error) {
					Log.e("Allatra", "Error preparing image: " + error + " URL:" + url);
				}
			};
			
			// Set before the load starts, so a listener called synchronously inside prepareImage
			// still passes the identity check.
			mPendingLoad = onImageReady;
			// Without an explicit type, the three-argument overload is used.
			if (imageType == null) {
				mAPI.imageResourceLoader.prepareImage(url, onImageReady, shouldCache);
			} else {
				mAPI.imageResourceLoader.prepareImage(url, onImageReady, shouldCache, imageType);
			}
		}
	}
	
	public void setUrl(String url) {
		// Uses BIN for urls ending in .bin and RASTER for all others, with no colour replacement;
		// an empty url clears the image.
		modifyUrl(url, url.endsWith(".bin") ? ImageType.BIN : ImageType.RASTER, null);
	}

	@Override
	public void modify(JSONObject drawProperty) throws JSONException {
		super.modify(drawProperty);
		
		boolean redraw = false;
		// A size change invalidates the current image view and marks it for repositioning at the
		// end of this call.
		if (drawProperty.has(JSONKey.WIDTH)||drawProperty.has(JSONKey.HEIGHT)||drawProperty.has("aspectRatio")) {
			redraw = true;
			if (mImageWrapper.getView() != null) {
				mImageWrapper.getView().invalidate();
			}
		}

		if (drawProperty.has(JSONKey.ONDRAWN)) {
			mOnDrawn = drawProperty.getInt(JSONKey.ONDRAWN);
		}
		
		if (drawProperty.has(JSONKey.SCALEMODE)) {
			scaleMode = drawProperty.getString(JSONKey.SCALEMODE);
			// scaleAnchorX and scaleAnchorY must come with scaleMode, or getDouble throws. In
			// clipToFit they are percentages that set how much of the overflow is cut from the
			// left or top.
			scaleAnchorX = (float)drawProperty.getDouble(JSONKey.SCALEANCHORX);
			scaleAnchorY = (float)drawProperty.getDouble(JSONKey.SCALEANCHORY);
			redraw = true;
		}
		
		if (drawProperty.has(JSONKey.VIEWPORT)) {
			JSONObject viewport = drawProperty.getJSONObject(JSONKey.VIEWPORT);
			// An empty viewport object clears the explicit viewport.
			if (viewport.length()==0) {
				mViewPort = null;
			} else {
				mViewPort = new ViewPort(viewport);
			}
			redraw = true;
		}
		
		// Cache and image type are read before the url, so they apply to a load started in this
		// same call.
		if (drawProperty.has(JSONKey.CACHE)) {
			shouldCache = drawProperty.getBoolean(JSONKey.CACHE);
		}
		
		ImageResourceLoader.ImageType imageType = null;
		if (drawProperty.has(JSONKey.IMAGETYPE)) {
			String imageTypeString = drawProperty.getString(JSONKey.IMAGETYPE);
			// Any other string leaves the type null.
			if (imageTypeString.equals("raster")) {
				imageType = ImageType.RASTER;
			} else if (imageTypeString.equals("bin")) {
				imageType = ImageType.BIN;
			}
		}
		
		if (drawProperty.has(JSONKey.URL)) {
			String url = drawProperty.getString(JSONKey.URL);
			JSONObject replaceColors = null;
			if (drawProperty.has(JSONKey.REPLACECOLORS)) {
				replaceColors = drawProperty.getJSONObject(JSONKey.REPLACECOLORS);
			}
			modifyUrl(url, imageType, replaceColors);
		}
		
		if (drawProperty.has(JSONKey.BORDER)) {
			redraw = true;
		}
		
		if (drawProperty.has("isButtonPanel")) {
			_isButtonPanel = drawProperty.getBoolean("isButtonPanel");
			// Only a true value registers with an IBackground parent; false just updates the flag.
			if (_isButtonPanel) {
				ViewParent parentView = getParent();
				if (parentView!=null && parentView instanceof IBackground) {
					((IBackground)parentView).setBackgroundImage(this);
				}
			}
		}

		// Without an image view nothing is repositioned now; the next finished load positions it.
		if (redraw && (mImageWrapper.getView() != null)) {
			repositionImage();
		}
	}
	
	public boolean isButtonPanel() {
		return _isButtonPanel;
	}
	
	/**
	 * Starts from the view's own size at 0,0, which is the result when no scale mode or viewport
	 * applies. center, noScale and clipToFit read the loaded resource, so they need one in place.
	 */
	private void repositionImage() {
		int x = 0;
		int y = 0;
		int imageW = width;
		int imageH = height;
		
		RectF viewPort = null;
		
		if (scaleMode.equals("center")) {
			// scale the image to fit the view and center it
			ImageResource r = mImageWrapper.getResource();
			imageW = r.getWidth();
			imageH = r.getHeight();
			
			// Fits inside the view and keeps the aspect ratio: a 400x400 image in a 200x100 view
			// gets factor 0.25 and becomes 100x100 at x 50, y 0. The int multiplications truncate.
			float koef = Math.min((float)width/(float)imageW, (float)height/(float)imageH);
			
			imageW *= koef;
			imageH *= koef;
			x = (width-imageW)/2;
			y = (height-imageH)/2;
		} else if (scaleMode.equals("noScale")) {
			// center the image without scaleing and cropping it
			ImageResource r = mImageWrapper.getResource();
			imageW = r.getWidth();
			imageH = r.getHeight();
			// A larger image gets negative offsets: a 300x50 image in a 200x100 view sits at x
			// -50, y 25.
			x = (width-imageW)/2;
			y = (height-imageH)/2;
		} else if (scaleMode.equals("clipToFit")) {
			ImageResource r = mImageWrapper.getResource(); 
			float resAR = (float)r.getWidth()/(float)r.getHeight();
			float ar = (float)width/(float)height;
			// Fills the view and crops the overflow by anchor. A 400x400 image in a 200x100 view
			// is the taller case, so scaleFactor 0.5 gives vh 200; with scaleAnchorY 50 the top is
			// 100, which gives a viewport at 0,100 sized 400x200.
			if (resAR>ar) {
				// image is wider than view - depending on scaleAnchorX crop left or righ side
				float scaleFactor = (float)height/(float)r.getHeight();
				float vw = (float)width/scaleFactor;
				float l = (r.getWidth()-vw)*scaleAnchorX/100f;
				viewPort = new ViewPort((int)l, 0, (int)vw, r.getHeight());
			} else {
				// image is taller than view - depending on scaleAnchorY crop top or bottom side
				float scaleFactor = (float)width/(float)r.getWidth();
				float vh = (float)height/scaleFactor;
				float t = (r.getHeight()-vh)*scaleAnchorY/100f;
				viewPort = new ViewPort(0, (int)t, r.getWidth(), (int)vh);
			}
		} else {
			if (mViewPort!=null) {
				viewPort = mViewPort;				
			}
		}
		
		if (viewPort!=null) {
			// Scales each axis on its own so the viewport fills the view, which stretches the
			// image when the aspect ratios differ. The 400x200 viewport at top 100 gives factors
			// of 0.5 and an image of 200x200 at x 0, y -50.
			float koefX = (float)width/viewPort.width();
			float koefY = (float)height/viewPort.height();

			ImageResource r = mImageWrapper.getResource();
			if (r!=null) {
				imageW = (int)((float)r.getWidth()*koefX);
				imageH = (int)((float)r.getHeight()*koefY);
				
				x = (int)(-viewPort.left*koefX);
				y = (int)(-viewPort.top*koefY);
			}
		}
		
		Utils.setSize(mImageWrapper.getView(), imageW, imageH);
		repositionChild(mImageWrapper.getView(), x, y);
	}
	
	private int getChildIndexDiff() {
		// Once added, the image view is child 0, and the overrides below shift indices by this
		// amount to skip it: with an image loaded, child view 0 is underlying child 1.
		return mImageWrapper.getView()==null ? 0 : 1;
	}

	@Override
	protected View getChildViewAt(int index) {
		return super.getChildViewAt(getChildIndexDiff()+index);
	}
	
	@Override
	protected int getChildViewCount() {
		return super.getChildViewCount()-getChildIndexDiff();
	}
	
	@Override
	protected void addChildView(View v, int index) {
		super.addChildView(v, getChildIndexDiff()+index);
	}
	
	@Override
	public void setViewPort(RectF vp) {
		mViewPort = vp;
		if (mImageWrapper.getView()!=null) {
			repositionImage();
		}
	}
}
