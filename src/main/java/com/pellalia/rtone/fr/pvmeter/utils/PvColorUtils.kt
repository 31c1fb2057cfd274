/*
 * Derives theme colors from an optional color string: a primary color, a darker variant and
 * whether the color is light. A null or empty string returns the colorPrimary or colorPrimaryDark
 * resource id, or counts as light.
 */
package com.pellalia.rtone.fr.pvmeter.utils

import android.graphics.Color
import com.pellalia.rtone.fr.pvmeter.R

class PvColorUtils {
    companion object {

        fun getNewPrimaryColor(colorAsString: String?): Int {
            return if (colorAsString == null || colorAsString.isEmpty()) R.color.colorPrimary
            else Color.parseColor(colorAsString)
        }

        fun getNewPrimaryDarkColor(primary: String?): Int {
            return if (primary == null || primary.isEmpty()) R.color.colorPrimaryDark
            else {
                // create darker color
                val hsv = FloatArray(3)
                Color.colorToHSV(Color.parseColor(primary), hsv)
                // Scales the HSV value by 0.8 and keeps hue and saturation, so #FF0000 becomes
                // #CC0000 (255 × 0.8 = 204).
                hsv[2] *= 0.8f
                Color.HSVToColor(hsv)
            }
        }

        fun isLight(primary: String?): Boolean {
            return if (primary == null || primary.isEmpty()) true
            else {
                val color = Color.parseColor(primary)
                // Formula for the color luma from YIQ color space.
                val luma = Color.red(color) * 0.299 +
                        Color.green(color) * 0.587 +
                        Color.blue(color) * 0.114
                // Gray #7F7F7F gives luma 127 and counts as light, while #7E7E7E gives exactly 126
                // and counts as dark.
                luma > 126 // Threshold for Y in Y'IQ (luma).
            }
        }

    }

}
