/*
 * Draws a list of JSON drawing commands onto an Android canvas. modify stores the "commands" array
 * and parse turns each command into the Paint, Path and RectF objects it needs, kept in
 * storedObjects under keys made of the command's index plus a suffix. invalidate then schedules
 * onDraw, which walks the same array and draws with those prepared objects. parse must run after
 * every change to commands, because onDraw finds each command's objects only by its index. Angles
 * arrive in radians, colors as integers and dash patterns as integer arrays.
 */
package com.allatra.platformapi.drawingapi;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.Log;
import android.view.ViewGroup;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewCanvas extends View {

    /**
     * Prepared drawing objects keyed like "3paint", "3path", "3rect" or "3paint1", where 3 is the
     * command's position in commands; each parse clears and refills it.
     */
    private HashMap<String, Object> storedObjects;

    /**
     * The isSubclass flag lets a subclass skip the modify call here and make it itself once its
     * own fields are set.
     */
    protected NewCanvas(DrawingAPI api, ViewGroup parentVG, JSONObject args, boolean isSubclass)
            throws JSONException {
        super(api, parentVG, args, true);
        storedObjects = new HashMap<String, Object>();
        // modify runs here rather than during super, because parse needs storedObjects, and field
        // initializers such as commands only run after super returns, so they would overwrite
        // anything set earlier.
        if (!isSubclass) {
            modify(args);
        }
    }

    JSONArray commands = new JSONArray();
    /**
     * Degrees per radian: multiplying a radian angle by it gives the degrees that Canvas.drawArc
     * expects.
     */
    final double RADIAN = 57.295779513;
    protected static String[] requiredArgs = new String[] {
            "commands"
    };

    protected String[] getRequiredArgs() {
        return requiredArgs;
    }

    public NewCanvas(DrawingAPI api, ViewGroup parentVG, JSONObject args) throws JSONException {
        this(api, parentVG, args, false);
    }

    @Override
    public void onDraw(Canvas c) {
        super.onDraw(c);
        try {
            for (int index = 0; index < commands.length(); index++) {
                JSONArray command = commands.getJSONArray(index);
                // A drawLine command is [name, x1, y1, x2, y2, width, color, dashes]; only the
                // coordinates are read here, because width, color and dashes went into the paint
                // during parse.
                if (command.getString(0).equals("drawLine")) {
                    double x1 = command.getDouble(1);
                    double y1 = command.getDouble(2);
                    double x2 = command.getDouble(3);
                    double y2 = command.getDouble(4);
                    drawLine(c, new double[] {
                            x1, y1, x2, y2
                    }, (Paint)storedObjects.get(index + "paint"));
                }
                // Polyline points are [x, y] pairs in command[1]; each neighbouring pair becomes
                // one segment, so n points draw n - 1 lines and a single point draws nothing.
                if (command.getString(0).equals("drawPolyline")) {
                    JSONArray coords = command.getJSONArray(1);
                    for (int i = 0; i < coords.length() - 1; i++) {
                        JSONArray coord1 = coords.getJSONArray(i);
                        JSONArray coord2 = coords.getJSONArray(i + 1);
                        double x1 = coord1.getDouble(0);
                        double y1 = coord1.getDouble(1);
                        double x2 = coord2.getDouble(0);
                        double y2 = coord2.getDouble(1);
                        drawLine(c, new double[] {
                                x1, y1, x2, y2
                        }, (Paint)storedObjects.get(index + "paint"));

                    }
                }
                if (command.getString(0).equals("drawArc")) {
                    // Example: a start of 0 and an end of π/2 give 0° and 90°; the sweep is 90 and
                    // the start becomes -90, so the arc runs from -90° to 0° on Android's
                    // clockwise, y-down angles, which is the upper right quarter on screen.
                    double startAngle = command.getDouble(4) * RADIAN;
                    double endAngle = command.getDouble(5) * RADIAN;
                    // Adding whole turns keeps the sweep non-negative: a start of 270° and an end
                    // of 0° become an end of 360° and a sweep of 90°.
                    while (endAngle < startAngle) {
                        endAngle += 360;
                    }
                    double sweepAngle = endAngle - startAngle;
                    // Negating maps the counter-clockwise range onto Android's clockwise angles:
                    // drawing from -end for sweep degrees finishes at -start.
                    startAngle = -(endAngle);
                    c.drawArc((RectF)storedObjects.get(index + "rect"), (float)startAngle,
                            (float)sweepAngle, false, (Paint)storedObjects.get(index + "paint"));
                }
                // Draws the same segments as a polyline plus one closing segment between the first
                // and last points; an empty point list throws at getJSONArray(0), which ends this
                // frame's drawing.
                if (command.getString(0).contains("drawPolygon")) {
                    JSONArray coords = command.getJSONArray(1);
                    for (int i = 0; i < coords.length() - 1; i++) {
                        JSONArray coord1 = coords.getJSONArray(i);
                        JSONArray coord2 = coords.getJSONArray(i + 1);
                        double x1 = coord1.getDouble(0);
                        double y1 = coord1.getDouble(1);
                        double x2 = coord2.getDouble(0);
                        double y2 = coord2.getDouble(1);
                        drawLine(c, new double[] {
                                x1, y1, x2, y2
                        }, (Paint)storedObjects.get(index + "paint"));

                    }
                    JSONArray coord1 = coords.getJSONArray(0);
                    JSONArray coord2 = coords.getJSONArray(coords.length() - 1);
                    double x1 = coord1.getDouble(0);
                    double y1 = coord1.getDouble(1);
                    double x2 = coord2.getDouble(0);
                    double y2 = coord2.getDouble(1);
                    drawLine(c, new double[] {
                            x1, y1, x2, y2
                    }, (Paint)storedObjects.get(index + "paint"));
                }
                if (command.getString(0).equals("fillPolygon")) {
                    c.drawPath((Path)storedObjects.get(index + "path"),
                            (Paint)storedObjects.get(index + "paint"));
                }
                // Only "paint1", the radial gradient paint, is used to fill the path.
                if (command.getString(0).contains("fillPolygonWithRadialGradient")) {
                    Path path = (Path)storedObjects.get(index + "path");
                    c.drawPath(path, (Paint)storedObjects.get(index + "paint1"));
                }
                // The even-odd path built in parse makes the band between the two rounded
                // rectangles the painted area.
                if (command.getString(0).contains("drawRoundedFrame")) {
                    Paint paint = (Paint)storedObjects.get(index + "paint");
                    Path path = (Path)storedObjects.get(index + "path");
                    c.drawPath(path, paint);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Narrows the double coordinates to float for Canvas.drawLine.
     */
    private void drawLine(Canvas c, double[] coords, Paint paint) {
        c.drawLine((float)coords[0], (float)coords[1], (float)coords[2], (float)coords[3], paint);
    }

    @Override
    public void modify(JSONObject newState) throws JSONException {
        super.modify(newState);
        // A background color only triggers a warning here; super.modify has already applied it.
        if (newState.has("backgroundColor"))
            Log.w("AppLog", "BUG: Canvas will not draw if bg color applied");
        if (newState.has("commands")) {
            commands = newState.getJSONArray("commands");
            parse();
        }
        invalidate();
    }

    /**
     * Dash lengths are read with getInt, so fractional entries are truncated, and the phase is
     * always 0. An empty array, or a JSONException, leaves the paint's path effect unchanged.
     */
    private static void setDashPathEffect(Paint p, JSONArray dashes) {
        float[] dashesArray = null;
        try {
            dashesArray = new float[dashes.length()];
            for (int i = 0; i < dashesArray.length; i++) {
                dashesArray[i] = dashes.getInt(i);
            }
            if (dashesArray.length > 0) {
                p.setPathEffect(new DashPathEffect(dashesArray, 0));
            }
        } catch (JSONException e) {
            Log.w("AppLog", "BUG: This must not have happened, JS must have formed valid dashes array");
            e.printStackTrace();
        }
    }

    /**
     * Logs only at the INFO or VERBOSE level. A failing command stops the loop, so later commands
     * get no prepared objects.
     */
    public void parse() {
        if (DrawingAPI.LOGGING == DrawingAPI.LOG.INFO
                || DrawingAPI.LOGGING == DrawingAPI.LOG.VERBOSE)
            Log.i("Canvas", "Parsing commands");
        // Clearing first drops the objects of earlier command lists, so an index never mixes old
        // and new entries.
        storedObjects.clear();
        try {
            for (int i = 0; i < commands.length(); i++) {
                JSONArray command = commands.getJSONArray(i);
                String method = command.getString(0);
                // Width and color are read as ints; drawLine paints keep Paint's default style
                // and, unlike the other stroked commands, are not antialiased.
                if (method.equals("drawLine")) {
                    int lineWidth = command.getInt(5);
                    int lineColor = command.getInt(6);
                    Paint linePaint = new Paint();
                    linePaint.setColor(lineColor);
                    linePaint.setStrokeWidth(lineWidth);
                    setDashPathEffect(linePaint, command.getJSONArray(7));
                    storedObjects.put(i + "paint", linePaint);
                } else if (method.equals("drawPolyline")) {
                    int lineWidth = command.getInt(2);
                    int lineColor = command.getInt(3);
                    Paint linePaint = new Paint();
                    linePaint.setColor(lineColor);
                    linePaint.setStrokeWidth(lineWidth);
                    setDashPathEffect(linePaint, command.getJSONArray(4));
                    linePaint.setAntiAlias(true);
                    storedObjects.put(i + "paint", linePaint);

                } else if (method.equals("drawArc")) {
                    // An arc command is [name, cx, cy, r, start, end, width, color, dashes]; its
                    // bounding oval is the square from (cx - r, cy - r) to (cx + r, cy + r), so
                    // center (50, 50) with radius 20 gives 30 to 70 on both axes.
                    double x = command.getDouble(1);
                    double y = command.getDouble(2);
                    double r = command.getDouble(3);
                    int lineWidth = command.getInt(6);
                    int lineColor = command.getInt(7);
                    Paint linePaint = new Paint();
                    linePaint.setColor(lineColor);
                    linePaint.setStrokeWidth(lineWidth);
                    // STROKE is needed because drawArc with useCenter false would otherwise fill
                    // the area between the arc and its chord.
                    linePaint.setStyle(Paint.Style.STROKE);
                    setDashPathEffect(linePaint, command.getJSONArray(8));
                    linePaint.setAntiAlias(true);
                    storedObjects.put(i + "paint", linePaint);
                    RectF oval = new RectF();
                    oval.set((float)(x - r),
                            (float)(y - r),
                            (float)(x + r),
                            (float)(y + r));
                    storedObjects.put(i + "rect", oval);
                } else if (method.equals("drawPolygon")) {
                    int lineWidth = command.getInt(2);
                    int lineColor = command.getInt(3);
                    Paint polyPaint = new Paint();
                    polyPaint.setColor(lineColor);
                    polyPaint.setStrokeWidth(lineWidth);

                    setDashPathEffect(polyPaint, command.getJSONArray(4));
                    polyPaint.setAntiAlias(true);
                    storedObjects.put(i + "paint", polyPaint);
                } else if (method.equals("fillPolygon")) {
                    int polyColor = command.getInt(2);
                    Paint polyPaint = new Paint();
                    polyPaint.setColor(polyColor);
                    polyPaint.setStrokeWidth(1);
                    polyPaint.setStyle(Paint.Style.FILL);
                    polyPaint.setAntiAlias(true);
                    storedObjects.put(i + "paint", polyPaint);
                    Path path = new Path();
                    JSONArray coords = command.getJSONArray(1);
                    JSONArray coord0 = coords.getJSONArray(0);
                    double x1 = coord0.getDouble(0);
                    double y1 = coord0.getDouble(1);
                    path.moveTo((float)x1, (float)y1);
                    for (int j = 1; j < coords.length(); j++) {
                        JSONArray coord = coords.getJSONArray(j);
                        x1 = coord.getDouble(0);
                        y1 = coord.getDouble(1);
                        path.lineTo((float)x1, (float)y1);
                    }
                    path.close();
                    storedObjects.put(i + "path", path);
                } else if (method.equals("fillPolygonWithRadialGradient")) {
                    // Colors are read as long so that ARGB values written as unsigned 32-bit
                    // numbers above Integer.MAX_VALUE still parse; the int casts below keep their
                    // low 32 bits.
                    long fromColor = command.getLong(8);
                    long toColor = command.getLong(9);
                    JSONArray coords = command.getJSONArray(1);
                    // leftX and topY start at 0 and only change for negative coordinates; they are
                    // added to the gradient center from command[5] and command[6], so a smallest x
                    // of -10 with a center x of 40 puts the center at 30.
                    double leftX = 0, topY = 0;
                    Path path = new Path();
                    for (int j = 0; j < coords.length(); j++) {
                        JSONArray coord = coords.getJSONArray(j);
                        double x1 = coord.getDouble(0);
                        double y1 = coord.getDouble(1);
                        if (x1 < leftX)
                            leftX = x1;
                        if (y1 < topY)
                            topY = y1;
                        if (j == 0)
                            path.moveTo((float)x1, (float)y1);
                        else
                            path.lineTo((float)x1, (float)y1);
                    }
                    path.close();
                    storedObjects.put(i + "path", path);
                    double x1 = command.getDouble(5);
                    double y1 = command.getDouble(6);
                    double r1 = command.getDouble(7);
                    // CLAMP paints everything beyond radius r1 with toColor.
                    RadialGradient rGradient = new RadialGradient((float)(x1 + leftX),
                            (float)(y1 + topY),
                            (float)r1,
                            (int)fromColor, (int)toColor, Shader.TileMode.CLAMP);
                    Paint gradientPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
                    gradientPaint.setDither(true);
                    gradientPaint.setShader(rGradient);
                    storedObjects.put(i + "paint1", gradientPaint);
                    Paint paint = new Paint();
                    paint.setColor((int)fromColor);
                    paint.setAntiAlias(true);
                    storedObjects.put(i + "paint2", paint);

                } else if (method.equals("drawRoundedFrame")) {
                    // Command is [name, outer left, top, right, bottom, outer radius, inner left,
                    // top, right, bottom, inner radius, color], all read as ints.
                    int color = command.getInt(11);
                    Paint paint = new Paint();
                    paint.setColor(color);
                    paint.setStyle(Paint.Style.FILL);
                    paint.setAntiAlias(true);
                    storedObjects.put(i + "paint", paint);
                    Path path = new Path();
                    float radius = command.getInt(5);
                    RectF oval = new RectF(command.getInt(1), command.getInt(2),
                            command.getInt(3), command.getInt(4));
                    path.addRoundRect(oval, radius, radius, Path.Direction.CW);
                    radius = command.getInt(10);
                    oval = new RectF(command.getInt(6), command.getInt(7),
                            command.getInt(8), command.getInt(9));
                    path.addRoundRect(oval, radius, radius, Path.Direction.CW);
                    // EVEN_ODD leaves points covered by both rectangles unfilled, so an inner
                    // rectangle inside the outer one becomes a hole and only the band between them
                    // is painted.
                    path.setFillType(Path.FillType.EVEN_ODD);
                    storedObjects.put(i + "path", path);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
