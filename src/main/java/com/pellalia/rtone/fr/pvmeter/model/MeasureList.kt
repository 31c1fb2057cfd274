/*
 * Filters dated readings to an inclusive period and turns them into chart points or totals. Each
 * list method first narrows the records with getDataInPeriod. It then maps each reading to a pair
 * of epoch milliseconds and a scaled value. Under step "d", it skips a zero reading on the end
 * day. The totals sum the raw readings of the period instead.
 */
package com.pellalia.rtone.fr.pvmeter.model

import java.util.Date

data class MeasureList(var records: List<Measure>) {

    /**
     * Each plotted value is the reading divided by peak; for example, 1500 with a 3000 peak plots
     * as 0.5.
     */
    fun getProductionMeasureListInPeriod(step: String, period: Period, peak: Double) : ArrayList<DoubleArray> {
        val measures = getDataInPeriod(period);
        val data = ArrayList<DoubleArray>();
        for (i in measures) {
            val tmp = doubleArrayOf(i.measureDate.time.toDouble(), i.measure / peak);
            // With step "d", a zero reading on the day of the period end is dropped from the chart.
            if (!isLastDayMeasureEqualsToZero(step, period.endDate, i)) {
                data.add(tmp);
            }
        }
        return data;
    }

    fun getTotalProductionInPeriod(period: Period): Int {
        // Divides the sum by 1000 and rounds half up to an Int, so readings summing 2499 give 2
        // and 2500 give 3.
        return Math.round(getMeasuresSum(getDataInPeriod(period)) / 1000).toInt();
    }

    /**
     * Works like the production list but keeps the raw reading, and takes step after period.
     */
    fun getRadiationMeasureListInPeriod(period: Period, step: String): ArrayList<DoubleArray> {
        val measures = getDataInPeriod(period);
        val data = ArrayList<DoubleArray>();
        for (i in measures) {
            val tmp = doubleArrayOf(i.measureDate.time.toDouble(), i.measure);
            if (!isLastDayMeasureEqualsToZero(step, period.endDate, i)) {
                data.add(tmp);
            }
        }
        return data;
    }

    private fun isLastDayMeasureEqualsToZero(
        step: String,
        periodEnd: Date,
        measure: Measure
    ): Boolean {
        // The measure's date, not only its weekday or day of the month, must be the period end's.
        return periodEnd.year == measure.measureDate.year && periodEnd.month == measure.measureDate.month
                && periodEnd.date == measure.measureDate.date && step == "d" && measure.measure == 0.0;
    }

    fun getEarningMeasureListInPeriod(step: String, period: Period, kwhCost: Double): ArrayList<DoubleArray> {
        val measures = getDataInPeriod(period);
        val data = ArrayList<DoubleArray>();
        for (i in measures) {
            // Earning per point is the reading times kwhCost over 1000; for example, 2000 at a
            // cost of 0.15 gives 0.3.
            val tmp = doubleArrayOf(i.measureDate.time.toDouble(), i.measure * kwhCost / 1000);
            if (!isLastDayMeasureEqualsToZero(step, period.endDate, i)) {
                data.add(tmp);
            }
        }
        return data;
    }

    fun getTotalEarningInPeriod(period: Period, kwhCost: Double) : Double {
        return getMeasuresSum(getDataInPeriod(period)) * kwhCost / 1000;
    }

    private fun getDataInPeriod(period: Period): List<Measure>{
        val list = ArrayList<Measure>();
        for (i in this.records) {
            // Both bounds are inclusive, and the kept records stay in their original order.
            if (i.measureDate <= period.endDate && i.measureDate >= period.startDate) {
                list.add(i);
            }
        }
        return list;
    }

    private fun getMeasuresSum(measures: List<Measure>) : Double {
        return  measures.sumByDouble { k -> k.measure };
    }
}
