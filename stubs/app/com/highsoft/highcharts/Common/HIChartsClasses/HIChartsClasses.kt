/*
 * Stand-in for the Highcharts Android option classes, which no registry serves here: plain holders
 * for the options GraphicsFragment and GraphicsPresenter set, so that a chart's options can be read
 * back. Nothing is drawn.
 */
package com.highsoft.highcharts.Common.HIChartsClasses

import com.highsoft.highcharts.Common.HIColor

class HIOptions {
    lateinit var credits: HICredits
    lateinit var exporting: HIExporting
    lateinit var title: HITitle
    lateinit var legend: HILegend
    var chart: HIChart? = null
    var xAxis: ArrayList<HIXAxis>? = null
    var yAxis: ArrayList<HIYAxis>? = null
    var series: ArrayList<HISeries>? = null
}

class HICredits {
    var enabled: Boolean? = null
}

class HIExporting {
    var enabled: Boolean? = null
}

class HILegend {
    var enabled: Boolean? = null
}

class HITitle {
    var text: String? = null
}

class HIChart {
    var type: String? = null
}

class HIXAxis {
    var type: String? = null
    var title: HITitle? = null
}

class HIYAxis {
    var type: String? = null
    var title: HITitle? = null
    var floor: Number? = null
}

class HISeries {
    var name: String? = null
    var color: HIColor? = null
    var tooltip: HITooltip? = null
    var data: ArrayList<*>? = null
}

class HITooltip {
    var dateTimeLabelFormats: HIDateTimeLabelFormats? = null
    var pointFormat: String? = null
}

class HIDateTimeLabelFormats {
    var hour: String? = null
}
