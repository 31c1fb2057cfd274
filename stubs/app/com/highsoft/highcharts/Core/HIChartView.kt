/*
 * Stand-in for the Highcharts Android chart view, a renderer that no registry serves here: it keeps
 * the options it is given, so what the screen would draw can be read back, and draws nothing.
 */
package com.highsoft.highcharts.Core

import android.content.Context
import android.util.AttributeSet
import android.view.View
import com.highsoft.highcharts.Common.HIChartsClasses.HIOptions

class HIChartView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    var options: HIOptions? = null

    fun reload() = invalidate()
}
