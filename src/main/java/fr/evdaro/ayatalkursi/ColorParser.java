package fr.evdaro.ayatalkursi;

import android.graphics.Color;

final class ColorParser {
    /**
     * "#rrggbb" or "#aarrggbb" to a color; IllegalArgumentException when the text is no color.
     */
    static int parse(String color) {
        // Color.parseColor also takes a few color names such as "red".
        return Color.parseColor(color);
    }
}
