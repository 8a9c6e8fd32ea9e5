/*
 * Editable text field driven by JSON properties, with optional limits on line count and characters
 * per line. modify applies font size, rows and cols, placeholder, input type, and enabled and
 * focus state, and stores callback ids. Any change to text, rows or cols rewrites the field's
 * text, truncated to the limits. RowsColsWatcher is attached only by the public constructor, after
 * the first modify. When onTextChanged is set it posts the current text to the API handler on each
 * change, and it reverts edits that grow the text past the limits.
 */
package com.allatra.platformapi.drawingapi;

import android.annotation.SuppressLint;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;

import com.allatra.platformapi.JavaBridge;
import com.allatra.platformapi.drawingapi.DrawingAPI.JSONKey;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Editable text field with optional row and column limits.
 */
@SuppressLint("ViewConstructor")
public class EditText extends BaseText {
	protected EditText(DrawingAPI api, ViewGroup parent, JSONObject properties, boolean skipModify) throws JSONException {
		super(api, parent, properties, true);
		
		// mTextView is created before modify, because modify writes to it.
		mTextView = new BorderedEditText(api.parentViewGroup.getContext());
		addView(mTextView);
		mTextView.setPadding(0, 0, 0, 0);
		
		if (skipModify==false) {
			modify(properties);
		}
	}
	
	public EditText(DrawingAPI api, ViewGroup parent, JSONObject properties) throws JSONException {
		this(api, parent, properties, false);
		// The watcher is added after the initial modify, so text set from the first properties
		// sends no onTextChanged callback.
		watcher = new RowsColsWatcher();
		mTextView.addTextChangedListener(watcher);
	}
	
	/**
	 * Integer.MAX_VALUE means no limit for maxRows and maxCols; -1 means no callback id for the
	 * two callback fields.
	 */
	private int maxRows = Integer.MAX_VALUE;
	private int maxCols = Integer.MAX_VALUE;
	private int onEnterPressed = -1;
	private int onTextChanged = -1;
	private RowsColsWatcher watcher;
	
	@Override
	public void modify(JSONObject drawProperty) throws JSONException {
		super.modify(drawProperty);
		
		if (drawProperty.has(JSONKey.FONTSIZE)) {
			float fontSize = (float)drawProperty.getDouble(JSONKey.FONTSIZE);
			mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
		}
		
		boolean _applyRowsCols = false;
		String _text = null;
		if (drawProperty.has(JSONKey.TEXT)) {
			_text = drawProperty.getString(JSONKey.TEXT);
			_applyRowsCols = true;
		}
		
		if (drawProperty.has(JSONKey.ROWS)) {
			int _rows = drawProperty.getInt(JSONKey.ROWS);
			// Zero or negative rows removes the limit.
			if (_rows > 0) {
				maxRows = _rows;
			} else {
				maxRows = Integer.MAX_VALUE;
			}
			
			// Exactly one row makes the field single-line and vertically centred. Any other limit,
			// including none, allows multiple lines aligned to the top.
			if (maxRows == 1) {
				mTextView.setSingleLine(true);
				verticalAlign = Gravity.CENTER_VERTICAL;
			} else {
				mTextView.setSingleLine(false);
				verticalAlign = Gravity.TOP;
			}
			UpdateGravity();
			
			_applyRowsCols = true;
		}
		
		if (drawProperty.has(JSONKey.COLS)) {
			int _cols = drawProperty.getInt(JSONKey.COLS);
			if (_cols > 0) {
				maxCols = _cols;
			} else {
				maxCols = Integer.MAX_VALUE;
			}
			
			_applyRowsCols = true;
		}
		
		if (_applyRowsCols) {
			// Without new text, the current contents are cut to the new limits. Once the watcher
			// is attached, this setText also triggers it.
			mTextView.setText(applyRowsCols((_text != null) ? _text : mTextView.getText().toString()));
		}
		
		if (drawProperty.has(JSONKey.PLACEHOLDER)) {
			mTextView.setHint(drawProperty.getString(JSONKey.PLACEHOLDER));
		}
		if (drawProperty.has(JSONKey.INPUTTYPE)) {
			// Substring checks run in this order. Password plus number gives a masked numeric
			// field; otherwise the first of password, number, tel and no_autocorrection that is
			// found wins. The fallback reads maxRows after any rows value in this same call has
			// been applied.
			String _inputType = drawProperty.getString(JSONKey.INPUTTYPE);
			if (_inputType.contains("password")&&_inputType.contains("number")) {
				mTextView.setInputType(InputType.TYPE_CLASS_NUMBER);
				mTextView.setTransformationMethod(PasswordTransformationMethod.getInstance());
				mTextView.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
			} else if (_inputType.contains("password")) {
				mTextView.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
			} else if (_inputType.contains("number")) {
				mTextView.setInputType(InputType.TYPE_CLASS_NUMBER);
			} else if (_inputType.contains("tel")) {
				mTextView.setInputType(InputType.TYPE_CLASS_PHONE);
			} else if (_inputType.contains("no_autocorrection")) {
				mTextView.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);				
			} else {
				mTextView.setInputType(InputType.TYPE_CLASS_TEXT | (maxRows==1 ? 0 : InputType.TYPE_TEXT_FLAG_MULTI_LINE));
			}
		}
		if (drawProperty.has(JSONKey.ENABLED)) {
			boolean enabled = drawProperty.getBoolean(JSONKey.ENABLED);
			mTextView.setEnabled(enabled);			
		}
		if (drawProperty.has(JSONKey.FOCUSED)) {
			boolean focused = drawProperty.getBoolean(JSONKey.FOCUSED);
			if (focused) {
				mTextView.requestFocus();
			} else {
				// hack to remove focus without removing view
				mTextView.setEnabled(!mTextView.isEnabled());
				mTextView.setEnabled(!mTextView.isEnabled());
			}
		}
		if (drawProperty.has(JSONKey.ONENTERPRESSED)) {
			onEnterPressed = drawProperty.getInt(JSONKey.ONENTERPRESSED);
		}
		if (drawProperty.has(JSONKey.ONTEXTCHANGED)) {
			onTextChanged = drawProperty.getInt(JSONKey.ONTEXTCHANGED);
		}
		
	}
	
	private String applyRowsCols(String text) {
		if (maxRows < Integer.MAX_VALUE) {
			// Keeps the first maxRows lines. With maxRows 2, "a\nb\nc" matches one line with its
			// newline plus the rest of the second line, and everything after is dropped, giving
			// "a\nb".
			text = text.replaceFirst("(([^\n]*\n){"+(maxRows-1)+"}.*)[\\s\\S]*", "$1");
		}
		if (maxCols < Integer.MAX_VALUE) {
			// Dot does not match a newline, so each line is cut separately: with maxCols 3,
			// "abcdef\nxy" becomes "abc\nxy".
			text = text.replaceAll("([^\n]{"+maxCols+"}).*", "$1");
		}
		return text;
	}
	
	@Override
	JSONObject getCurrentState() {
		JSONObject stateJson = new JSONObject();
		try {
			stateJson.put(JSONKey.TEXT, mTextView.getText());
		} catch (JSONException e) {
			e.printStackTrace();
			// Callers get null if the text cannot be stored.
			stateJson = null;
		}
		return stateJson;
	}
	
	protected class RowsColsWatcher implements TextWatcher {
		private String text;
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Runs during each edit, so the state sent holds the text after the change, before
			// afterTextChanged may revert it.
			if (onTextChanged != -1) {
				try {
					JSONObject callback = getCurrentState();
					callback.put("callback", onTextChanged);
					mAPI.mHandler.sendMessage(mAPI.mHandler.obtainMessage(JavaBridge.DRAWING_CALLBACK, callback));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			// Snapshot of the text before the edit, used to restore it.
			text = s.toString();
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			// replace text with previous one if rows limit was reached
			int rows = 1;
			int cols = 0;	
			boolean overLimit = false;
			for (int i = 0; i < s.length(); i++) {
				if (s.charAt(i)=='\n') {
					rows++;
					cols = 0;
					if (rows>maxRows) {
						overLimit = true;
						break;
					}
				} else {
					cols++;
					if (cols>maxCols) {
						overLimit = true;
						break;
					}
				}
			}
			// Only edits that make the text longer are reverted, so deleting characters is allowed
			// even while the text is still over a limit. With maxCols 3 and "abc", typing d
			// reaches cols 4 and restores "abc"; the restoring setText runs the watcher again and
			// sends another callback.
			if (overLimit&&s.length()>text.length()) {
				mTextView.setText(text);
			}
		}
	};
}
