/*
 * Shows a piece of text inside a drawing view and keeps it sized to the box it is given. modify
 * reads JSON options in a fixed order: the click callback id, then the text, then the layout
 * flags, then the font size. modifyText turns the text into a TextView value, which may be plain,
 * HTML, or HTML with clickable spans. modifyFontSize applies the size and shrinks it to fit, using
 * adaptTextSize for multiline or stretch text. When stretching, adaptTextSize also posts a check
 * that grows the box to the laid-out text. getCurrentState reports the measured text extent, and
 * taps on clickable spans go to the API handler as callback messages.
 */
package com.allatra.platformapi.drawingapi;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.Layout;
import android.text.Spannable;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.TextView;

import com.allatra.platformapi.JavaBridge;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.XMLReader;

@SuppressLint("ViewConstructor")
/**
 Класс контейнера для текста
*/
public class Text extends BaseText {
    private boolean ellipsize;
    private boolean multiLine;
    /**
     * Callback id sent with each clickable tap; 0 turns off parsing of clickable tags in
     * modifyText.
     */
    private int onClickableClicked;
    private float size;
    private boolean stretch;

    /**
     * Cached result of the Han/Thai script check in adaptTextSize; null means the current text has
     * not been checked yet.
     */
    Boolean langWithoutSpaces = null;

    /**
     * When true, modifyFontSize skips setting the text again as a spannable buffer after a size
     * change.
     */
    Boolean _disableBug17343Workaround = false;
    /**
     * Set by modifyText when the text holds one of the listed formatting tags; it makes the
     * single-line fit measure with a layout instead of the paint.
     */
    private boolean _isTextFormatted = false;

    private float TEXT_MARGIN_FACTOR = 1.1f;//+10% margin
    /**
     * Factor last used by modifyFontSize: 1, or 1.1 when the single-line fit branch ran.
     */
    private float _textMarginFactor = 1;


    /**
     * The base is built with skipModify true so its settings are applied once, by this modify,
     * after the TextView exists; modify needs mTextView for the text and the font size.
     */
    protected Text(DrawingAPI api, ViewGroup parent, JSONObject args, boolean skipModify) throws JSONException {
        super(api, parent, args, true);
        mTextView = new TextView(api.parentViewGroup.getContext());
        addView(mTextView);
        mTextView.setIncludeFontPadding(false);

        if (!skipModify)
            modify(args);
    }

    public Text(DrawingAPI api, ViewGroup parent, JSONObject args) throws JSONException {
        this(api, parent, args, false);
    }

    public float getTextMarginFactor(){
        return _textMarginFactor;
    }

    /**
     * Lays the text out 10000 px wide so it normally stays on one line, then returns the width of
     * that first line; unlike Paint.measureText, the layout takes spans such as bold into account.
     */
    private float measureFormattedText(CharSequence text, TextPaint paint){
        StaticLayout tempLayout = new StaticLayout(
                text, paint, 10000, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
        return tempLayout.getLineWidth(0);
    }

    /**
     * Ellipsized text is not fitted at all; stretch or multiline text goes to adaptTextSize; a
     * plain single line is shrunk here. The parameter shadows the size field, so the stored size
     * does not change.
     */
    private void modifyFontSize(float size){

        mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);

        mTextView.setSingleLine(!multiLine);
        mTextView.setEllipsize(ellipsize ? TextUtils.TruncateAt.END : null);
        _textMarginFactor = 1;
        if(!ellipsize){
            if(stretch || multiLine)
                adaptTextSize();
            else{
                Paint paint = mTextView.getPaint();
                CharSequence text = mTextView.getText();
                _textMarginFactor = TEXT_MARGIN_FACTOR;
                // Example: text measuring 250 px at size 20 in a box 200 wide gives w = 275, so
                // size becomes 20 × 200 / 275 ≈ 14.5; a box 16 high then caps it at 12.
                float w = _isTextFormatted ?
                        measureFormattedText(text, (TextPaint)paint)
                        * TEXT_MARGIN_FACTOR
                        : paint.measureText(text, 0, text.length())
                        * TEXT_MARGIN_FACTOR;
                if(w > width)
                    size = size * (width / w);
                // The cap applies whether or not the width forced a shrink.
                float maxFontHeight = height * 0.75f;
                if(size > maxFontHeight)
                    size = maxFontHeight;
                mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            }
        }
        if(!_disableBug17343Workaround)
            mTextView.setText(mTextView.getText(), TextView.BufferType.SPANNABLE);
    }

    private void updateTextSize(){
        modifyFontSize(size);
    }

    /**
     * A string with no '<' and no newline is set unchanged; anything else goes through
     * Html.fromHtml. With a nonzero callback, a tag handler turns each clickable element into a
     * Clickable span.
     */
    private void modifyText(String s){
        CharSequence sequence = s;
        boolean parseClickable = onClickableClicked != 0;
        _isTextFormatted = false;

        LinkedList<Integer> indices = null;
        LinkedList<Integer> textIndices = null;

        if (parseClickable) {
            indices = new LinkedList<>();
            textIndices = new LinkedList<>();
            // Every opening tag is recorded, whatever the form of its id and other attributes.
            final Pattern pat = Pattern.compile("<clickable\\b[^>]*>");
            final Matcher matcher = pat.matcher(s);
            while (matcher.find()) {
                // index is the raw offset just past the opening tag; textIndex skips any tags that
                // follow at once, to where visible text starts. Both offsets refer to the string
                // before the color and newline rewrites. Example: "<clickable id=a><b>Hi" gives 17
                // and 20.
                int index = matcher.end();
                indices.add(index);
                while (s.charAt(index) == '<') {
                    index = s.indexOf('>', index) + 1;
                }
                textIndices.add(index);
            }
        }

        boolean hasHtml = false;

        if (s.contains("<")){
            hasHtml = true;
            // Example: <color ff0000> becomes <font color=#ff0000>; \w+ takes only a single word
            // as the color.
            s = s.replaceAll("<color\\s+(\\w+)>", "<font color=#$1>").replaceAll("<\\/\\s*color>", "</font>");
            sequence = s;

            // Links react to taps only with a movement method set.
            if(s.contains("<a"))
                mTextView.setMovementMethod(LinkMovementMethod.getInstance());

            // Only these exact opening forms count, so <b class=x> does not set the flag.
            String[] formattingElements = {"<b>", "<strong>", "<i>", "<em>", "<mark>", "<small>", "<del>", "<ins>", "<sub>", "<sup>"};
            for(int i = 0; i < formattingElements.length; i++)
                if(s.contains(formattingElements[i])) {
                    _isTextFormatted = true;
                    break;
                }
        }
        // HTML parsing treats raw newlines as spaces, so each becomes <br/>, and the string is
        // then parsed as HTML even without other tags.
        if(s.contains("\n")){
            hasHtml = true;
            s = s.replaceAll("\n", "<br/>");
            sequence = s;
        }
        if(parseClickable){
            final Stack<Clickable> spans = new Stack<>();
            final LinkedList<Integer> finalIndices = indices;
            final LinkedList<Integer> finalTextIndices = textIndices;
            // Html.fromHtml passes tags it does not know, such as clickable, to this handler, with
            // output holding the text built so far.
            Spanned html = Html.fromHtml(s, null, new Html.TagHandler() {
                @Override
                public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
                    if(tag.equalsIgnoreCase("clickable")){
                        final int where = output.length();
                        // Each opening tag takes the next recorded raw offsets, so the n-th
                        // clickable seen here pairs with the n-th regex match. The stack matches a
                        // closing tag with the latest open one, so nested clickables close inner
                        // first.
                        if(opening){
                            final HashMap<String, String> attributes = processAttributes(xmlReader);
                            final String id = attributes.get("id");

                            Clickable clickable = new Clickable(id, where);
                            clickable.index = finalIndices.poll();
                            clickable.textIndex = finalTextIndices.poll();

                            spans.add(clickable);
                        }
                        else{
                            final Clickable clickable = spans.pop();
                            // The span covers the visible text between the tags, and that text is
                            // what a tap reports.
                            clickable.text = output.toString().substring(clickable.start, where);

                            output.setSpan(clickable, clickable.start, where, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                    }
                }

                // Reads the attributes of the element being opened from private fields of the
                // parser by reflection. Each attribute takes five slots in data, and slot 1 is
                // used as the name and slot 4 as the value. If a field cannot be read, the error
                // is printed and the map comes back empty, so id may be null.
                private HashMap<String, String> processAttributes(final XMLReader xmlReader) {
                    final HashMap<String, String> res = new HashMap<>();
                    try {
                        Field elementField = xmlReader.getClass().getDeclaredField("theNewElement");
                        elementField.setAccessible(true);
                        Object element = elementField.get(xmlReader);
                        Field attsField = element.getClass().getDeclaredField("theAtts");
                        attsField.setAccessible(true);
                        Object atts = attsField.get(element);
                        Field dataField = atts.getClass().getDeclaredField("data");
                        dataField.setAccessible(true);
                        String[] data = (String[])dataField.get(atts);
                        Field lengthField = atts.getClass().getDeclaredField("length");
                        lengthField.setAccessible(true);
                        int len = (Integer)lengthField.get(atts);

                        for(int i = 0; i < len; ++i) {
                            res.put(data[i * 5 + 1], data[i * 5 + 4]);
                        }
                    }
                    catch (Exception e) { e.printStackTrace(); }

                    return res;
                }
            });

            mTextView.post(new Runnable() {
                @Override
                public void run() {
                    mTextView.setMovementMethod(LinkMovementMethod.getInstance());     //восстанавливаем мувемент метод после setText
                }
            });
            mTextView.setText(html);
        }
        else
            mTextView.setText(hasHtml ? Html.fromHtml(s) : sequence);


        // New text may be in another script, so the next adaptTextSize checks again.
        langWithoutSpaces = null;  //сброс флага разбиения по пробелам
    }

    /**
     * The callback is read before the text so modifyText knows whether to parse clickables, and
     * the flags are read before fontSize so the size is fitted with them. Text alone does not
     * refit; setText does that through updateTextSize.
     */
    public void modify(JSONObject args) throws JSONException {
        super.modify(args);
        if(args.has("disableBug17343Workaround"))
            _disableBug17343Workaround = args.getBoolean("disableBug17343Workaround");
        if(args.has("onClickableClicked"))
            onClickableClicked = args.getInt("onClickableClicked");
        if (args.has("text")) {
            String text = args.getString("text");
            modifyText(text);
        }
        if (args.has("multiline"))
            multiLine = args.getBoolean("multiline");
        if (args.has("stretch"))
            stretch = args.getBoolean("stretch");
        if (args.has("ellipsize"))
            ellipsize = args.getBoolean("ellipsize");
        if (args.has("fontSize")) {
            size = (float) args.getDouble("fontSize");
            modifyFontSize(size);
        }
    }

    /**
     * Sets new text and refits it from the stored font size.
     */
    public void setText(String text) {
        modifyText(text);
        updateTextSize();
    }

    /**
     * Returns the size now on the view, which can be below the stored size after fitting.
     */
    public float getFontSize() {
        return mTextView.getTextSize();
    }

    /**
     * Fits the given size without storing it, so a later setText returns to the stored size.
     */
    public void setFontSize(float fontSize) {
        modifyFontSize(fontSize);
    }

    public int getRealHeight() {
        return mTextView.getHeight();
    }

    /**
     * Without stretch, only multiline text is shrunk to fit both width and height, and then it
     * returns. With stretch, multiline text is shrunk so its widest word fits, and a single line
     * is capped at 75% of the height. A posted check then grows the box.
     */
    private void adaptTextSize() {
        // Fits from the size just applied to the view; the stored size stays as given.
        float size = mTextView.getTextSize();
        if (!stretch) {
            if (multiLine) { //уменьшаем размер шрифта ПРОПОРЦИОНАЛЬНО размерам, чтобы текст не по ширине помещался, а по ширине и высоте
                String text = mTextView.getText().toString();

                Paint textPaint = mTextView.getPaint();

                Rect bounds = new Rect();
                textPaint.getTextBounds(text, 0, text.length(), bounds);

                // lineCount is how many lines the words need at the box width; lineH is the height
                // of the whole text's bounds taken as one line.
                int lineCount = Utils.splitWordsIntoStringsThatFit(text, width, textPaint).size();
                int lineH = bounds.height();
                int curLineCount = lineCount;
                int curLineW = width;
                int curLineH = lineH;

                // Each pass either drops a line by dividing the line height by
                // koefToReduceLinesCount, or, when that factor exceeds the overflow, divides width
                // and height by the overflow itself. Example: 4 lines of 20 px in a box 50 high
                // overflow by 1.6; the reduce factor is 2 while curLineW is the full width, so
                // curLineH becomes 12, 4 × 12 = 48 fits, and size is scaled by 12/20 × 0.95.
                while (curLineCount * curLineH > height) {
                    float koefToFitH = (float)(curLineCount * curLineH) / height;// коэффициент в сколько раз больше, чем нужно
                    float koefToReduceLinesCount = (float)(width/curLineW + 1) / ((float)width/curLineW);//коэффициент, на который нужно умножить, чтоб кол-во линий уменьшилось на 1
                    if (koefToReduceLinesCount < koefToFitH) {
                        curLineW = width;
                        curLineH = (int)(curLineH / koefToReduceLinesCount);
                        float newLineCount = (float) curLineCount / koefToReduceLinesCount;

                        // Rounds up only when the fraction exceeds 0.1: 3.05 lines count as 3 and
                        // 3.2 as 4. Example: 6 lines of 20 px in a box 40 high overflow by 3 > 2,
                        // so lines become 10 px and 3 lines.
                        curLineCount = newLineCount - (int)newLineCount > 0.1 ? (int)Math.ceil(newLineCount) : (int)Math.floor(newLineCount);
                    } else {
                        curLineW /= koefToFitH;
                        curLineH /= koefToFitH;
                    }
                }
                if (lineH > 0) // empty text has no line height to fit
                    size *= (float)curLineH / (float)lineH * 0.95f;
                mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);//коэффициент для немного уменьшения (иначе скроллбар)
            }
            return;
        }

        if (multiLine) {
            // The script check runs once per text. Han or Thai text is not split by spaces, so the
            // widest-word shrink is skipped for it.
            if (langWithoutSpaces == null) {
                String[] langUnicods = { "\\p{script=Han}", "\\p{script=Thai}"};
                for(int i = 0; i < langUnicods.length; i++){
                    Pattern chineseSymb = Pattern.compile(langUnicods[i]);   //детектор китайских и тайских букоф
                    Matcher chineseSymbMatcher = chineseSymb.matcher(mTextView.getText());
                    langWithoutSpaces = chineseSymbMatcher.find();
                    if (langWithoutSpaces)
                        break;
                }
            }
            if (!langWithoutSpaces) {
                String text = "" + mTextView.getText();
                Paint paint = mTextView.getPaint();
                String[] words = text.split(" ");
                float measure = 0;
                for (String s : words) {
                    float newMeasure = paint.measureText(s);
                    if (newMeasure > measure) measure = newMeasure;
                }
                float w = measure;

                // Example: a widest word of 300 px in a box 240 wide scales size by 240/300 × 0.99
                // ≈ 0.79.
                if (w > width) {
                    size *= (width / w * 0.99);
                    mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
                }
            }
        }
        else {
            // A stretched single line is only capped in height here; its width is handled by the
            // posted check.
            float maxFontHeight = height * 0.75f;
            if(size > maxFontHeight) {
                size = maxFontHeight;
                mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            }
        }

        // After layout, the bottom of the last line gives the text height, and single-line text is
        // also measured for width. Any value larger than the box is passed to modify to grow it.
        // While the text is non-empty but its height is still 0, the check posts itself again.
        mTextView.post(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject modifyArg = new JSONObject();
                    Rect bounds = new Rect();

                    mTextView.getLineBounds(mTextView.getLineCount() - 1,bounds);
                    final int h = bounds.bottom;
                    if (!multiLine) {
                        final float w = mTextView.getPaint().measureText("" + mTextView.getText());
                        if (w > width)
                            modifyArg.put("width", w);
                    }
                    if (h > height)
                        modifyArg.put("height", h);

                    if (mTextView.getText().length() > 0 && h == 0) {
                        mTextView.post(this);
                    } else {
                        mTextView.setBackgroundColor(Color.TRANSPARENT);
                        // modifyArg holds only width and height, none of the text or font keys, so
                        // this modify neither refits the font nor starts another check.
                        modify(modifyArg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }});
    }

    /**
     * A single line reports the paint width of the whole text, and several lines report the widest
     * line bounds. Height is the sum of the line heights, so lines of 18 and 20 px give 38.
     * fontSize is the stored size, not the fitted size.
     */
    @Override
    JSONObject getCurrentState(){
        JSONObject res = new JSONObject();
        int w = 0, h = 0;
        boolean treatAsSingleLine = !multiLine || mTextView.getLineCount() == 1;
        if(treatAsSingleLine){
            Paint paint = mTextView.getPaint();
            String text = "" + mTextView.getText();
            w = (int)paint.measureText(text);
        }
        int lineCount = mTextView.getLineCount();
        Rect bounds = new Rect();
        for(int i = 0; i < lineCount; ++i) {
            mTextView.getLineBounds(i, bounds);
            h += Math.abs(bounds.height());
            if(!treatAsSingleLine)
                w = Math.max(w, bounds.width());
        }
        try {
            res.put("width", w);
            res.put("height", h);
            res.put("fontSize", size);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Span for one clickable element. start is its offset in the parsed text, index and textIndex
     * are its raw offsets from modifyText, and text is its visible text.
     */
    protected class Clickable extends ClickableSpan {
        String id;
        int start;
        String text;
        int index;
        int textIndex;

        Clickable(String id, int start) {
            super();
            this.id = id;
            this.start = start;
        }

        /**
         * The base is not called, so the span keeps the text's own color and has no underline.
         */
        @Override
        public void updateDrawState(TextPaint tp) {
            tp.setUnderlineText(false);
        }

        @Override
        public void onClick(android.view.View widget) {
            // The tap is reported through the API handler as a DRAWING_CALLBACK message rather
            // than handled here; a JSON error is only printed.
            Handler h = mAPI.mHandler;
            JSONObject json = new JSONObject();
            try {
                json.put("callback", onClickableClicked);
                json.put("id", id);
                json.put("index", index);
                json.put("text", text);
                json.put("textIndex", textIndex);
                h.sendMessage(h.obtainMessage(JavaBridge.DRAWING_CALLBACK, json));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }
}
