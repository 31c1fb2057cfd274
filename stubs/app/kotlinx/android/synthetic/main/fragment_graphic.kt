/*
 * Stand-in for the view accessors that kotlin-android-extensions would generate from
 * fragment_graphic, whose compiler plugin can't run in this build: one plain lookup by id in the
 * fragment's view for each view GraphicsFragment uses.
 */
package kotlinx.android.synthetic.main.fragment_graphic

import android.support.v4.app.Fragment
import android.support.v7.widget.CardView
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.ToggleButton
import com.highsoft.highcharts.Core.HIChartView
import com.pellalia.rtone.fr.pvmeter.R

/**
 * Each accessor looks its view up anew on every read and throws when the fragment has no view;
 * kotlin-android-extensions caches found views and gives null there.
 */
val Fragment.toggleGroup: RadioGroup get() = view!!.findViewById(R.id.toggleGroup)
val Fragment.btn_day: ToggleButton get() = view!!.findViewById(R.id.btn_day)
val Fragment.btn_week: ToggleButton get() = view!!.findViewById(R.id.btn_week)
val Fragment.btn_month: ToggleButton get() = view!!.findViewById(R.id.btn_month)
val Fragment.minus: Button get() = view!!.findViewById(R.id.minus)
val Fragment.plus: Button get() = view!!.findViewById(R.id.plus)
val Fragment.period_label: TextView get() = view!!.findViewById(R.id.period_label)
val Fragment.bold_icon: ImageView get() = view!!.findViewById(R.id.bold_icon)
val Fragment.currency_icon: ImageView get() = view!!.findViewById(R.id.currency_icon)
val Fragment.chart_card: CardView get() = view!!.findViewById(R.id.chart_card)
val Fragment.hc: HIChartView get() = view!!.findViewById(R.id.hc)
val Fragment.chart_overlay_card: CardView get() = view!!.findViewById(R.id.chart_overlay_card)
val Fragment.chart_overlay: LinearLayout get() = view!!.findViewById(R.id.chart_overlay)
val Fragment.total_label: TextView get() = view!!.findViewById(R.id.total_label)
val Fragment.total_label_value: TextView get() = view!!.findViewById(R.id.total_label_value)
