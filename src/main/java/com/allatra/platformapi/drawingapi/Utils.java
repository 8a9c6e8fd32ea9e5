/*
 * Layout and text helpers. setSize changes a view's requested size in place.
 * splitWordsIntoStringsThatFit measures words with the given Paint to wrap text into lines.
 */
package com.allatra.platformapi.drawingapi;

import android.graphics.Paint;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

class Utils {

    /**
     * Sets the view's size in its layout params, keeping their other fields. A view without layout
     * params gets FrameLayout ones, which BaseView.repositionChild expects.
     */
    static void setSize(android.view.View view, int width, int height) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        // setLayoutParams runs in both branches, so the view lays out again even when only fields
        // of the existing params changed.
        if (lp == null) {
            lp = new FrameLayout.LayoutParams(width, height);
        } else {
            lp.width = width;
            lp.height = height;
        }
        view.setLayoutParams(lp);
    }

    /**
     * Wraps the text word by word into lines no wider than width; line breaks in the text start a
     * new line. A word wider than width takes a line of its own.
     */
    static List<String> splitWordsIntoStringsThatFit(String text, int width, Paint paint) {
        List<String> lines = new ArrayList<String>();
        // The -1 limit keeps trailing empty paragraphs, so "a\n" gives two lines, "a" and an empty
        // one.
        for (String paragraph : text.split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ")) {
                // Runs of spaces give empty words, which are skipped, so spacing collapses to
                // single spaces.
                if (word.length() == 0) {
                    continue;
                }
                // Measures the line with the next word before adding it. With width 100, if "hello
                // world" measures 110, "hello" is emitted and "world" starts the next line. An
                // empty line always takes the word.
                if (line.length() > 0 && paint.measureText(line + " " + word) > width) {
                    lines.add(line.toString());
                    line.setLength(0);
                }
                if (line.length() > 0) {
                    line.append(' ');
                }
                line.append(word);
            }
            // Each paragraph adds at least one line, which is empty when the paragraph had no
            // words.
            lines.add(line.toString());
        }
        return lines;
    }
}
