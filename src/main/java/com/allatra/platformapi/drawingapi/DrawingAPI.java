/*
 * Builds and updates a tree of native views layered over a WebView from JSON property objects.
 * drawView handles one view at a time: it looks the view up by id under the root and modifies it
 * if found, or else creates a view of the named type under the view given by parentId.
 * createLayout2 instead builds a whole subtree from nested childViews arrays, depth-first, and
 * registers clickable descendants with the nearest enclosing list view item. Views are found by
 * Android id search from the root, where id 0 stands for the root itself. Views in this package
 * post their callbacks through the handler passed to the constructor.
 */
package com.allatra.platformapi.drawingapi;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.allatra.platformapi.NetworkAPI;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DrawingAPI {
	public static LOG LOGGING = LOG.SILENT;

	public static enum LOG {
		SILENT,
		INFO,
		VERBOSE;
	}
	
	final ViewGroup parentViewGroup;
	final WebView mWebView;
	final String baseURL;
	final BaseView root;
	final NetworkAPI networkAPI;
	final ImageResourceLoader imageResourceLoader;
	final Handler mHandler;
	/**
	 * Screen density in dots per inch, read from the parent's display metrics and stored as a
	 * float.
	 */
	final float DPI;
	
	/**
	 * The web view must already sit in a FrameLayout or RelativeLayout. Any other parent, or no
	 * parent, logs an error and throws a RuntimeException before any field is set.
	 */
	public DrawingAPI(WebView webView, JSONObject properties, String baseURL, Handler handler) throws JSONException {
		// init parentView and _webView
		if (!(webView.getParent() instanceof FrameLayout) && !(webView.getParent() instanceof RelativeLayout)) {
			// if not FL or RL, throw error
			Log.e("Allatra", "Parent view of DrawingAPI must be attached to a FrameLayout or RelativeLayout");
			throw new RuntimeException();
		}
		mWebView = webView;
		parentViewGroup = (ViewGroup)webView.getParent();
		// The root is built while baseURL, networkAPI, imageResourceLoader, DPI and mHandler are
		// still unassigned, so the RootView constructor can rely only on mWebView and
		// parentViewGroup of this object.
		this.root = new RootView(this, webView, properties);
		// The no-argument Handler binds to the looper of the thread running this constructor. It
		// is separate from the handler passed in for callbacks.
		this.networkAPI = new NetworkAPI(parentViewGroup.getContext(), new Handler());
		this.imageResourceLoader = new ImageResourceLoader(this);
		DPI = parentViewGroup.getContext().getResources().getDisplayMetrics().densityDpi;
		this.baseURL = baseURL;
		this.mHandler = handler;
	}
	
	public WebView getWebView() {
		return mWebView;
	}
	
	/**
	 * @return Created view of given type initialized with given properties
	 * @throws JSONException
	 */
	View createView(String type, ViewGroup parent, JSONObject item) throws JSONException {
		if (type.equals("view")) {
			return new View(this, parent, item);
		} else if (type.equals("text")) {
			return new Text(this, parent, item);
		} else if (type.equals("button")) {
			return new Button(this, parent, item);
		} else if (type.equals("image")) {
			return new Image(this, parent, item);
		} else if (type.equals("canvas")) {
			return new NewCanvas(this, parent, item);
		}else if (type.equals("scrollView")) {
			return new ScrollView(this, parent, item);
		} else if (type.equals("editText")) {
			return new EditText(this, parent, item);
		} else if (type.equals("draggable")) {
			return new Draggable(this, parent, item);
		} else if (type.equals("listView")) {
			return new ListView(this, parent, item);
		} else if (type.equals("listViewItem")) {
			return new ListViewItem(this, parent, item);
		} else if (type.equals("checkBox")) {			
			return new CheckBox(this, parent, item);
		} else if (type.equals("linearLayout")) {			
			return new QLinearView(this, parent, item);
		} else {
			// unknown draw type
			return null;
		}
	}

	/**
	 * Interface between JS and this class. Should analyze the draw.type field and call appropriate view creation.
	 * @throws JSONException
	 */
	public void drawView(JSONObject properties) throws JSONException {
		// An id already under the root means update. Otherwise the JSON is treated as a new view
		// and must also carry parentId and type, or getInt and getString throw.
		BaseView view = getViewById(properties.getInt(JSONKey.ID));
		if (view != null) {
			view.modify(properties);
		} else {
			BaseView parent = getViewById(properties.getInt(JSONKey.PARENTID));
			String type = properties.getString("type");
			// The created view is not kept here and is reachable later only through getViewById.
			// An unknown type creates nothing and raises no error.
			this.createView(type, parent, properties);
		}
	}
	
	public void destroy() {
		// Children are cleared first, then root is detached, so root.getParent() must be non-null
		// when this runs.
		root.removeAllViews();
		((ViewGroup)root.getParent()).removeView(root);
	}
	
	/**
	 * Interface between JS and this class. Should be called by JS when view of given id is to be removed.
	 * @throws JSONException
	 */
	public void removeView(JSONObject properties) throws JSONException {
		// Ids that are not found are ignored, so removing a view that is already gone does
		// nothing.
		int id = properties.getInt(JSONKey.ID);
		BaseView view = getViewById(id);
		if (view != null) {
			view.remove();
		}
	}
	
	public BaseView getViewById(int id) {
		// Id 0 always means root. Any other id is searched with findViewById from root, which
		// returns null when absent; a match that is not a BaseView throws ClassCastException.
		return id == 0 ? root : (BaseView)root.findViewById(id);		
	}

	public Context getContext() {
		return parentViewGroup.getContext();
	}
	
	public static void onClickHandled() {
		// Forwards to Button's static handler, independent of any DrawingAPI instance.
		Button.onClickHandleDone();
	}

	public View createLayout2(int layoutId, JSONObject layout, BaseView parentView) throws JSONException {
		Log.v("MY", "createLayout2(" + layoutId + ", " + layout + ")");
		// Builds the layout as a non-root subtree under parentView, with no enclosing list view
		// item.
		return createLayout2(layout, parentView, false);
	}
	
	/**
	 * JSON property names shared by all view types. BORDERWIDTH and BORDERCOLOR have the same
	 * strings as WIDTH and COLOR, so each pair reads the same key from whatever object it is
	 * applied to.
	 */
	public static final class JSONKey {
		// Common
		public static final String ID = "id";
		public static final String PARENTID = "parentId";
		public static final String ZINDEX = "zIndex";
		public static final String X = "x";
		public static final String Y = "y";
		public static final String WIDTH = "width";
		public static final String HEIGHT = "height";
		public static final String VISIBILITY = "visibility";
		public static final String BACKGROUNDCOLOR = "backgroundColor";
		public static final String OPACITY = "opacity";
		public static final String BORDER = "border";
		public static final String BORDERCOLOR = "color";
		public static final String BORDERWIDTH = "width";
		public static final String BORDERRADIUS = "radius";
		public static final String BORDERSHOULDCLIP = "shouldClip";
		public static final String ROTATION = "rotation";
		public static final String SCALEANCHORX = "scaleAnchorX";
		public static final String SCALEANCHORY = "scaleAnchorY";
		public static final String TAG = "tag";

		// View
		public static final String SCROLLMODE = "scrollMode";
		public static final String SCALEMODE = "scaleMode";
		public static final String VIEWPORT = "viewport";
		public static final String PREVENTSCALE = "preventScale";

		// Text
		public static final String MULTILINE = "multiline";
		public static final String TEXT = "text";
		public static final String FONTSIZE = "fontSize";
		public static final String COLOR = "color";
		public static final String FONTSTYLE = "fontStyle";
		public static final String TEXTALIGN = "textAlign";
		public static final String VERTICALTEXTALIGN = "verticalTextAlign";
		public static final String FONTFAMILY = "fontFamily";
		
		// Button
		public static final String ENABLED = "enabled";
		
		// Image
		public static final String URL = "url";
		public static final String IMAGETYPE = "imageType";
		public static final String REPLACECOLORS = "replaceColors";

		// Canvas
		public static final String COMMANDSARRAY = "commands";
		public static final String CACHE = "cache";
		
		// EditText
		public static final String PLACEHOLDER = "placeholder";
		public static final String INPUTTYPE = "inputType";
		public static final String ROWS = "rows";
		public static final String COLS = "cols";
		public static final String FOCUSED = "focused";
		public static final String ONENTERPRESSED = "onEnterPressed";
		public static final String ONTEXTCHANGED = "onTextChanged";
		
		// Callbacks
		public static final String ONITEMDISPLAYED = "onItemDisplayed";
		public static final String ONCLICKABLECLICKED = "onClickableClicked";
		public static final String ONDRAWN = "onDrawn";
		
		// ScrollView, ListView
		public static final String ONSCROLLENDCALLBACK = "onScrollEndCallback";
		public static final String GETSCROLLPOSITIONCALLBACK = "getScrollPositionCallback";
		public static final String SCROLLPOSITION = "scrollPosition";
		public static final String HIDESCROLLBAR = "hideScrollBar";
		public static final String ISFLINGENABLED = "isFlingEnabled";
		
		// ListView
		public static final String ITEMTEMPLATE = "itemTemplate";
		public static final String GET_FIRST_ITEM_POSITION = "getFirstItemPositionCallback";
		public static final String FIRST_ITEM_POSITION = "firstItemPosition";
		public static final String STICKYSCROLLPOSITIONS = "stickyScrollPositions";
		public static final String ITEMHEIGHTS = "itemHeights";
		
		public static final String STRETCH = "stretch";
		
		public static final String ELLIPSIZE = "ellipsize";
		
		// getCurrentState
		public static final String GETCURRENTSTATECALLBACK = "getCurrentStateCallback";
	}
	
	public View createLayout2(JSONObject layout, BaseView parentView, boolean root) throws JSONException {
		return createLayout2(layout, parentView, root, null);
	}

	/**
	 * Only view, image, text, button, listViewItem, checkBox and linearLayout are accepted. Other
	 * types that createView supports, such as canvas or listView, throw JSONException here before
	 * anything is created. Each accepted type first runs its class's static deserialize on the
	 * layout and parent, then createView builds the view; when root is true the view gets a null
	 * parent instead of parentView.
	 */
	public View createLayout2(JSONObject layout, BaseView parentView, boolean root, ListViewItem listViewParent) throws JSONException {
		String type = layout.getString("type");
		if (type.equals("view")) {
			View.deserialize(layout, parentView);
		} else if (type.equals("image")) {
			View.deserialize(layout, parentView);
		} else if (type.equals("text")) {
			BaseText.deserialize(layout, parentView);
		} else if (type.equals("button")) {
			Button.deserialize(layout, parentView);
		} else if (type.equals("listViewItem")) {
			ListViewItem.deserialize(layout, parentView);
		} else if (type.equals("checkBox")) {
			View.deserialize(layout, parentView);
		} else if (type.equals("linearLayout")) {
			View.deserialize(layout, parentView);
		} else {
			throw new JSONException("View type not supported by createLayout2: " + type);
		}

		View view = createView(type, (root) ? null : parentView, layout);

		// clickable descendants of a list view item are registered with that item
		if (view instanceof ListViewItem) {
			// The reassignment affects only this call and the recursion below it; the caller and
			// its other children keep their own listViewParent.
			listViewParent = (ListViewItem)view;
		}
		
		if (type.equals("image")) {
			Log.v("MY", view + " created from " + layout);
		}
		
		JSONArray childViews = layout.optJSONArray("childViews");
		if (childViews != null) {
			for (int i = 0; i < childViews.length(); i++) {
				JSONObject child = childViews.getJSONObject(i);
				// Depth-first: each child's whole subtree is built before the next sibling, in
				// array order, and the new view becomes the parent of its children.
				View childView = createLayout2(child, view, false, listViewParent);
				
				if (listViewParent != null) {
					if (childView instanceof Clickable) {
						// Registration happens at every depth, so a Clickable nested several
						// levels inside a list view item is added to the nearest item above it. A
						// Clickable nested ListViewItem registers with the outer item, while its
						// own descendants register with it.
						listViewParent.addResponder((Clickable)childView);
					}
				}
			}
		}
		
		return view;
	}
}
