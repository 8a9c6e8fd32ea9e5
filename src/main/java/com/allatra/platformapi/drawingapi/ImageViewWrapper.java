/*
 * Holds one image resource and the Android view that shows it. A CommandBatch is drawn by an
 * SvgView built with the given ColorReplacer. Any other resource appears in an ImageView stretched
 * to fill its bounds.
 */
package com.allatra.platformapi.drawingapi;

import android.content.Context;
import android.widget.ImageView;

public class ImageViewWrapper {
    private ImageView image;
    private SvgView svg;
    private ImageResource resource;
    private Context context;

    public ImageViewWrapper(Context context) {
        this.context = context;
    }

    public void setResource(ImageResource resource, ColorReplacer colorReplacer) {
        clear();
        this.resource = resource;
        if (resource instanceof CommandBatch) {
            svg = new SvgView(context, ((CommandBatch)resource).createRenderer(colorReplacer));

        } else {
            image = new ImageView(context);
            image.setScaleType(ImageView.ScaleType.FIT_XY);
            // Any resource that is not a CommandBatch must be a GeneratedBitmap, or this cast
            // throws.
            ImageResourceLoader.GeneratedBitmap bm = (ImageResourceLoader.GeneratedBitmap)resource;
            image.setImageBitmap(bm.BITMAP);
        }
    }

    public android.view.View getView() {
        // Null before setResource runs and after clear.
        return image != null ? image : svg;
    }

    public void clear() {
        svg = null;
        image = null;
        resource = null;
    }

    public ImageResource getResource() {
        return resource;
    }
}
