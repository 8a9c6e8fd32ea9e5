/*
 * Parses a binary vector-drawing stream into Android Paint, Path, gradient, matrix and rectangle
 * objects plus an ordered list of canvas commands, which CommandBatchRenderer later replays onto a
 * Canvas. Loading happens once in the constructor: the stream is copied into memory, a fixed
 * header gives the array sizes and the drawing size, and tagged records fill the arrays by id.
 * Paints that copy or attach shaders, and paths that copy other paths, do so at parse time, so
 * their sources must appear earlier in the stream. A renderer shares the parsed paths, matrices
 * and rectangles, and either shares the paints or holds recolored copies.
 */
package com.allatra.platformapi.drawingapi;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/*
 * Methods identifiers 1 - save 2 - restore 3 - c.drawPath 4 - concat 5 - save 6 -
 * saveLayerAlpha 7 - clipPath (ignored when rendering)
 */
public class CommandBatch implements ImageResource {

    /** Matrixes */
    private Matrix[] matrixArguments = null;

    /**
     * Each object array is sized from the header and filled by the id carried in each record; a
     * slot that no record fills stays null.
     */
    private Paint[] paints = null;

    private Path[] paths = null;

    private LinearGradient[] linearGradients = null;

    private RadialGradient[] radialGradients = null;

    /**
     * Commands are appended in stream order, which is the order render replays them.
     */
    private Command[] commands = null;

    private RectF[] rectFs = null;

    /**
     * Next free slot in commands, which also equals the number of canvas records parsed so far.
     */
    private int commandIndex = 0;

    /**
     * Next free slot in matrixArguments, advanced once per concat record.
     */
    private int matrixIndex;

    /**
     * Only setLoaded changes this flag; parsing in the constructor leaves it false.
     */
    private boolean loaded = false;

    /**
     * Next free slot in rectFs, advanced once per saveLayerAlpha record.
     */
    private int rectIndex = 0;

    /**
     * Byte count taken from the stream's available() before parsing; it sizes the read buffer and
     * bounds the record loop.
     */
    private long actualFileSize = 0;

    public boolean binary = true;

    public int width;

    public int height;

    public DataInputStream dis;

    /**
     * Reads and parses the whole stream, then closes it. Failures are only logged, leaving
     * whatever was parsed before the error in place.
     */
    public CommandBatch(InputStream istr) {
        try {
            actualFileSize = istr.available();
        } catch (IOException e1) {
            e1.printStackTrace();
        }

        long time = System.currentTimeMillis();
        try {
            preload(istr);
            istr.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (DrawingAPI.LOGGING == DrawingAPI.LOG.INFO || DrawingAPI.LOGGING == DrawingAPI.LOG.VERBOSE) Log.i("CommandBatch", "Time:" + (System.currentTimeMillis() - time));
    }

    public CommandBatch(File file) throws FileNotFoundException {
        this(new FileInputStream(file));
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    /**
     * Works in two phases: the input is first read into a byte array, then a DataInputStream over
     * that array reads the big-endian header and records.
     */
    public void preload(InputStream is) throws IOException {
        long start = System.currentTimeMillis();

        int counter = 0;

        // readFully must fill exactly this many bytes or throw, and that exception is only logged.
        byte[] buffer = new byte[(int) actualFileSize];
        try {

            dis = new DataInputStream(is);
            dis.readFully(buffer);
        } catch (Exception e) {
            e.printStackTrace();

        }

        if (DrawingAPI.LOGGING == DrawingAPI.LOG.INFO || DrawingAPI.LOGGING == DrawingAPI.LOG.VERBOSE) Log.i("CommandBatch", "Buffer size is " + buffer.length);

        ByteArrayInputStream bis = new ByteArrayInputStream(buffer);
        dis = new DataInputStream(bis);

        try {
            // The header holds ten ints in this order: matrix, command, shader, paint, path,
            // linear-gradient, radial-gradient and rectangle counts, then width and height.
            matrixArguments = new Matrix[dis.readInt()];
            commands = new Command[dis.readInt()];

            // Shaders count, not used
            dis.readInt();
            paints = new Paint[dis.readInt()];
            paths = new Path[dis.readInt()];
            linearGradients = new LinearGradient[dis.readInt()];
            radialGradients = new RadialGradient[dis.readInt()];
            rectFs = new RectF[dis.readInt()];

            this.width = dis.readInt();
            this.height = dis.readInt();

            if (DrawingAPI.LOGGING == DrawingAPI.LOG.INFO || DrawingAPI.LOGGING == DrawingAPI.LOG.VERBOSE) {
                Log.d("Allatra", "CommandBatch createBitmap width: " + width + " height: " + height);
            }

            // The ten header ints take 40 bytes; counter tracks the bytes consumed so the loop
            // knows when the buffer is exhausted.
            counter = 4 + 4 + 4 + 4 + 4 + 4 + 4 + 4 + 4 + 4;

            // Each record starts with a tag byte (52 path, 51 paint, 50 canvas call, 53 linear
            // gradient, 54 radial gradient), then an int target id and a sub-command byte. The
            // loop runs while counter < actualFileSize - 1, so a 41-byte buffer ends parsing right
            // after the header. An unrecognised tag, or an unrecognised path, paint or canvas
            // sub-command, reads nothing more, and the next byte is taken as a new tag.
            main: while (counter < actualFileSize - 1) {
                byte firstByte = dis.readByte();
                counter++;
                if (firstByte == 52) {

                    int pathCommandId = dis.readInt();
                    counter += 4;
                    byte pathCommand = dis.readByte();
                    counter++;

                    // Sub-command 1 creates the path. A source id of -1 gives an empty Path, and
                    // any other value copies that already-built path, so the source record must
                    // come earlier.
                    if (pathCommand == 1) {
                        int copyPath = dis.readInt();
                        counter += 4;
                        if (copyPath == -1) paths[pathCommandId] = new Path();
                        else paths[pathCommandId] = new Path(paths[copyPath]);
                        continue main;
                    }
                    // Sub-commands 6 to 13 edit the path already created under the same id: 6 sets
                    // even-odd fill, 7 moveTo, 8 quadTo, 9 lineTo, 11 cubicTo and 13 close. Each
                    // float read adds 4 bytes to counter.
                    if (pathCommand == 6) {
                        paths[pathCommandId].setFillType(Path.FillType.EVEN_ODD);
                        continue main;
                    }
                    if (pathCommand == 7) {
                        float x = dis.readFloat();
                        float y = dis.readFloat();
                        counter += 8;
                        paths[pathCommandId].moveTo(x, y);
                        continue main;
                    }
                    if (pathCommand == 8) {
                        float x1 = dis.readFloat();
                        float y1 = dis.readFloat();
                        float x2 = dis.readFloat();
                        float y2 = dis.readFloat();
                        counter += 16;
                        paths[pathCommandId].quadTo(x1, y1, x2, y2);
                        continue main;
                    }

                    if (pathCommand == 9) {
                        float x = dis.readFloat();
                        float y = dis.readFloat();
                        counter += 8;
                        paths[pathCommandId].lineTo(x, y);
                        continue main;
                    }

                    if (pathCommand == 11) {
                        float x = dis.readFloat();
                        float y = dis.readFloat();
                        float x1 = dis.readFloat();
                        float y1 = dis.readFloat();
                        float x2 = dis.readFloat();
                        float y2 = dis.readFloat();
                        counter += 24;
                        paths[pathCommandId].cubicTo(x, y, x1, y1, x2, y2);
                        continue main;
                    }

                    if (pathCommand == 13) paths[pathCommandId].close();

                }

                else if (firstByte == 51) {
                    int paintCommandId = dis.readInt();
                    counter += 4;
                    byte paintCommand = dis.readByte();
                    counter++;
                    // Paint sub-command 1 creates the paint, either fresh (-1) or as a copy of an
                    // earlier paint, so later setters start from that paint's state.
                    if (paintCommand == 1) {
                        int copyPaintId = dis.readInt();
                        counter += 4;
                        if (copyPaintId == -1) paints[paintCommandId] = new Paint();
                        else paints[paintCommandId] = new Paint(paints[copyPaintId]);
                        continue main;
                    }
                    if (paintCommand == 10) {
                        int flags = dis.readInt();
                        counter += 4;
                        paints[paintCommandId].setFlags(flags);
                        continue main;
                    }
                    if (paintCommand == 11) {
                        float width = dis.readFloat();
                        counter += 4;
                        paints[paintCommandId].setStrokeWidth(width);
                        continue main;
                    }
                    if (paintCommand == 12) {
                        byte cap = dis.readByte();
                        counter += 1;
                        // Enum values are one-byte codes: 100 gives BUTT, 101 ROUND and anything
                        // else SQUARE. Joins and styles below follow the same pattern with their
                        // own codes.
                        paints[paintCommandId].setStrokeCap(cap == 100 ? Paint.Cap.BUTT : (cap == 101 ? Paint.Cap.ROUND : Paint.Cap.SQUARE));
                        continue main;
                    }
                    if (paintCommand == 13) {
                        byte join = dis.readByte();
                        counter += 1;
                        paints[paintCommandId].setStrokeJoin(join == 103 ? Paint.Join.BEVEL : (join == 104 ? Paint.Join.MITER : Paint.Join.ROUND));
                        continue main;
                    }
                    if (paintCommand == 14) {
                        float miter = dis.readFloat();
                        counter += 4;
                        paints[paintCommandId].setStrokeMiter(miter);
                        continue main;
                    }
                    if (paintCommand == 15) {
                        float size = dis.readFloat();
                        counter += 4;
                        paints[paintCommandId].setTextSize(size);
                        continue main;
                    }
                    if (paintCommand == 16) {
                        int color = dis.readInt();
                        counter += 4;
                        paints[paintCommandId].setColor(color);
                        continue main;
                    }

                    // Sub-commands 17 and 19 attach the gradient object that exists at parse time,
                    // so the gradient record must come first. An unfilled slot attaches null,
                    // which leaves the paint without a shader.
                    if (paintCommand == 17) {
                        int shaderIndex = dis.readInt();
                        counter += 4;
                        paints[paintCommandId].setShader(radialGradients[shaderIndex]);
                        continue main;
                    }
                    if (paintCommand == 18) {
                        byte style = dis.readByte();
                        counter += 1;
                        paints[paintCommandId].setStyle((style == 106 ? Paint.Style.STROKE : (style == 107 ? Paint.Style.FILL : Paint.Style.FILL_AND_STROKE)));
                        continue main;
                    }

                    if (paintCommand == 19) {
                        int shaderIndex = dis.readInt();
                        counter += 4;
                        paints[paintCommandId].setShader(linearGradients[shaderIndex]);
                        continue main;
                    }

                }

                else if (firstByte == 50) {

                    // Each canvas record becomes a Command whose method code is the sub-command
                    // minus one (2 gives 1, 8 gives 7). Its argumentsIndexes start with the
                    // record's id, followed by the operands.
                    int methodIndex = dis.readInt();
                    counter += 4;

                    byte methodCall = dis.readByte();
                    counter++;

                    if (methodCall == 2) {
                        Command cmd = new Command();
                        cmd.method = 1;
                        cmd.argumentsIndexes = new int[] { methodIndex };
                        // commands is filled strictly in record order, so the header command count
                        // must cover every canvas record, and render walks the whole array.
                        commands[commandIndex++] = cmd;
                        continue main;
                    }

                    if (methodCall == 3) {
                        Command cmd = new Command();
                        cmd.method = 2;
                        cmd.argumentsIndexes = new int[] { methodIndex };
                        commands[commandIndex++] = cmd;
                        continue main;
                    }

                    // Only indexes are stored, and the path and paint are looked up at render
                    // time, so records later in the stream may still complete them.
                    if (methodCall == 4) {
                        int pathIndex = dis.readInt();
                        int paintIndex = dis.readInt();
                        counter += 8;
                        Command cmd = new Command();
                        cmd.method = 3;
                        cmd.argumentsIndexes = new int[] { methodIndex, pathIndex, paintIndex };
                        commands[commandIndex++] = cmd;
                        continue main;
                    }

                    // A concat record carries nine floats, which setValues copies into a Matrix in
                    // row-major order. The matrix goes into the next matrixArguments slot, and the
                    // command keeps that slot index.
                    if (methodCall == 5) {
                        float v0 = dis.readFloat();
                        float v1 = dis.readFloat();
                        float v2 = dis.readFloat();
                        float v3 = dis.readFloat();
                        float v4 = dis.readFloat();
                        float v5 = dis.readFloat();
                        float v6 = dis.readFloat();
                        float v7 = dis.readFloat();
                        float v8 = dis.readFloat();
                        counter += 36;
                        Matrix m = new Matrix();
                        m.setValues(new float[] { v0, v1, v2, v3, v4, v5, v6, v7, v8 });
                        Command cmd = new Command();
                        cmd.method = 4;
                        this.matrixArguments[this.matrixIndex] = m;
                        cmd.argumentsIndexes = new int[] { methodIndex, this.matrixIndex };
                        this.matrixIndex++;
                        commands[commandIndex++] = cmd;
                        continue main;
                    }

                    if (methodCall == 6) {

                        int saveFlags = dis.readInt();
                        counter += 4;
                        Command cmd = new Command();
                        cmd.method = 5;
                        cmd.argumentsIndexes = new int[] { methodIndex, saveFlags };
                        commands[commandIndex++] = cmd;
                        continue main;
                    }

                    // Operands arrive as bottom, left, top, right, then save flags and alpha: 4
                    // floats and 2 ints, hence 24 bytes.
                    if (methodCall == 7) {
                        float bottom = dis.readFloat();
                        float left = dis.readFloat();
                        float top = dis.readFloat();
                        float right = dis.readFloat();

                        int saveFlags = dis.readInt();
                        int alpha = dis.readInt();
                        counter += 24;
                        RectF rct = null;
                        // All-zero bounds mean no rectangle
                        if (!(top == left && left == right && right == bottom && bottom == 0.0f)) rct = new RectF(left, top, right, bottom);
                        // A null rectangle is passed to saveLayerAlpha as it is, which gives an
                        // unbounded layer.
                        this.rectFs[this.rectIndex] = rct;

                        Command cmd = new Command();
                        cmd.method = 6;
                        cmd.argumentsIndexes = new int[] { methodIndex, this.rectIndex, saveFlags, alpha };
                        commands[commandIndex++] = cmd;
                        this.rectIndex++;
                        continue main;
                    }

                    if (methodCall == 8) {
                        int pathIndex = dis.readInt();
                        counter += 4;
                        Command cmd = new Command();
                        cmd.method = 7;
                        cmd.argumentsIndexes = new int[] { methodIndex, pathIndex };
                        commands[commandIndex++] = cmd;
                        continue main;
                    }
                }

                else if (firstByte == 53) {
                    int shaderCommandId = dis.readInt();
                    counter += 4;
                    byte shaderCommand = dis.readByte();
                    counter++;
                    // Sub-command 1 builds the gradient from its endpoints, a counted color list,
                    // a counted stop-position list and a tile-mode byte (1 CLAMP, 2 MIRROR,
                    // anything else REPEAT). For example, 3 colors and 3 positions consume 4 + 12
                    // + 4 + 12 bytes after the 16 coordinate bytes.
                    if (shaderCommand == 1) {

                        float x0 = dis.readFloat();
                        float y0 = dis.readFloat();
                        float x1 = dis.readFloat();
                        float y1 = dis.readFloat();
                        counter += 16;
                        int colorLength = dis.readInt();
                        counter += 4;
                        int[] colors = new int[colorLength];
                        for (int i = 0; i < colorLength; i++) {
                            colors[i] = dis.readInt();
                            counter += 4;
                        }

                        int positionLength = dis.readInt();
                        counter += 4;
                        float[] positions = new float[positionLength];
                        for (int i = 0; i < positionLength; i++) {
                            positions[i] = dis.readFloat();
                            counter += 4;
                        }

                        byte tileMode = dis.readByte();
                        counter++;
                        linearGradients[shaderCommandId] = new LinearGradient(x0, y0, x1, y1, colors, positions, tileMode == 1 ? Shader.TileMode.CLAMP : (tileMode == 2 ? Shader.TileMode.MIRROR : Shader.TileMode.REPEAT));

                        continue main;
                    }

                    // Any other sub-command reads a nine-float matrix and sets it as the local
                    // matrix of the gradient already stored under this id, so the creating record
                    // must come first.
                    float v0 = dis.readFloat();
                    float v1 = dis.readFloat();
                    float v2 = dis.readFloat();
                    float v3 = dis.readFloat();
                    float v4 = dis.readFloat();
                    float v5 = dis.readFloat();
                    float v6 = dis.readFloat();
                    float v7 = dis.readFloat();
                    float v8 = dis.readFloat();
                    counter += 36;
                    Matrix m = new Matrix();
                    m.setValues(new float[] { v0, v1, v2, v3, v4, v5, v6, v7, v8 });
                    linearGradients[shaderCommandId].setLocalMatrix(m);
                    continue main;
                }

                else if (firstByte == 54) {
                    int shaderCommandId = dis.readInt();
                    counter += 4;
                    byte shaderCommand = dis.readByte();
                    counter++;
                    // Radial gradients use the same layout as linear ones, except that the
                    // geometry is a center point and a radius: 12 bytes instead of 16.
                    if (shaderCommand == 1) {

                        float x0 = dis.readFloat();
                        float y0 = dis.readFloat();
                        float radius = dis.readFloat();
                        counter += 12;
                        int colorLength = dis.readInt();
                        counter += 4;
                        int[] colors = new int[colorLength];
                        for (int i = 0; i < colorLength; i++) {
                            colors[i] = dis.readInt();
                            counter += 4;
                        }

                        int positionLength = dis.readInt();
                        counter += 4;
                        float[] positions = new float[positionLength];
                        for (int i = 0; i < positionLength; i++) {
                            positions[i] = dis.readFloat();
                            counter += 4;
                        }

                        byte tileMode = dis.readByte();
                        counter++;
                        radialGradients[shaderCommandId] = new RadialGradient(x0, y0, radius, colors, positions, tileMode == 1 ? Shader.TileMode.CLAMP : (tileMode == 2 ? Shader.TileMode.MIRROR : Shader.TileMode.REPEAT));

                        continue main;
                    }

                    float v0 = dis.readFloat();
                    float v1 = dis.readFloat();
                    float v2 = dis.readFloat();
                    float v3 = dis.readFloat();
                    float v4 = dis.readFloat();
                    float v5 = dis.readFloat();
                    float v6 = dis.readFloat();
                    float v7 = dis.readFloat();
                    float v8 = dis.readFloat();
                    counter += 36;
                    Matrix m = new Matrix();
                    m.setValues(new float[] { v0, v1, v2, v3, v4, v5, v6, v7, v8 });
                    radialGradients[shaderCommandId].setLocalMatrix(m);

                }

            }

            // Any exception inside the loop, such as an id outside a header-sized array or a read
            // past the buffer, ends parsing with only a logged stack trace.
            dis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (DrawingAPI.LOGGING == DrawingAPI.LOG.INFO || DrawingAPI.LOGGING == DrawingAPI.LOG.VERBOSE) Log.i("CommandBatch:", "Load time: " + String.valueOf(System.currentTimeMillis() - start));

    }

    @Override
    public int getWidth() {
        return this.width;
    }

    @Override
    public int getHeight() {
        return this.height;
    }

    /**
     * Create a color dictionary aware renderer
     * 
     * @param colorReplacer
     *            color dictionary (can be null)
     * @return new {@link CommandBatchRenderer}
     *
     */
    public CommandBatchRenderer createRenderer(ColorReplacer colorReplacer) {
        return new CommandBatchRenderer(this, colorReplacer);
    }

    /**
     * Create a default renderer with no color dictionary
     * 
     */
    public CommandBatchRenderer createRenderer() {
        return createRenderer(null);
    }

    /**
     * Replays a parsed batch onto a canvas. Several renderers can share one batch, each with its
     * own paint set.
     */
    public static class CommandBatchRenderer {

        final private CommandBatch batch;

        private Paint[] paints = null;

        /**
         * Without a replacer, the batch's own Paint objects are used directly. With one, each
         * non-null paint is copied with its stroke, style and shader, and only its base color goes
         * through the replacer. Later changes to the batch paints therefore show only in renderers
         * built without a replacer.
         */
        CommandBatchRenderer(CommandBatch batch, ColorReplacer colorReplacer) {
            if (colorReplacer == null) {
                paints = batch.paints;
            } else {
                // If color replacement map is present - create a separate paint
                // array
                paints = new Paint[batch.paints.length];
                for (int i = 0; i < paints.length; i++) {
                    final Paint sample = batch.paints[i];
                    if (sample != null) {
                        final Paint newPaint = new Paint(sample);
                        paints[i] = newPaint;
                        newPaint.setColor(colorReplacer.getReplacedColor(sample.getColor()));
                    }
                }
            }
            this.batch = batch;
        }

        /**
         * Dispatches each command by method code: 1 save, 2 restore, 3 drawPath, 4 concat, 5 save
         * with flags, 6 saveLayerAlpha with the stored rectangle, and 7 does nothing. idx counts
         * completed commands, so if a null command or bad index throws, replay stops there and the
         * log shows how far it got.
         */
        public void render(Canvas canvas) {
            int idx = 0;
            try {
                for (Command command : batch.commands) {
                    if (command.method == 1) {
                        canvas.save();
                    } else if (command.method == 4) {
                        int matrixIndex = command.argumentsIndexes[1];
                        canvas.concat(batch.matrixArguments[matrixIndex]);
                    } else if (command.method == 3) {
                        int pathIndex = command.argumentsIndexes[1];
                        int paintIndex = command.argumentsIndexes[2];
                        canvas.drawPath(batch.paths[pathIndex], paints[paintIndex]);
                    } else if (command.method == 2) {
                        canvas.restore();
                    } else if (command.method == 5) {
                        int flags = command.argumentsIndexes[1];
                        canvas.save(flags);
                    } else if (command.method == 6) {
                        int rectIndex = command.argumentsIndexes[1];
                        // A layer command's argumentsIndexes is {id, rect slot, flags, alpha}, so
                        // alpha comes from position 3 and flags from position 2.
                        int alpha = command.argumentsIndexes[3];
                        int flags = command.argumentsIndexes[2];
                        canvas.saveLayerAlpha(batch.rectFs[rectIndex], alpha, flags);
                    } else if (command.method == 7) {}
                    idx++;
                }
            } catch (Exception e) {
                Log.e("CommandBatch", "All together - " + batch.commands.length + ", crashed on " + idx);
            }
        }

        public float getBatchWidth() {
            return batch.getWidth();
        }

        public float getBatchHeight() {
            return batch.getHeight();
        }
    }

    /**
     * A parsed canvas call: method is the code render switches on, and argumentsIndexes holds the
     * record id followed by integer operands or slot indexes.
     */
    private class Command {

        public int[] argumentsIndexes;

        public byte method;
    }

}
