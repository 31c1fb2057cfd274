/*
 * Declares what a graphics view must offer: drawing production and income charts from Highcharts
 * series, showing the period, totals and errors, and reloading day or month data for a given date
 * when asked.
 */
package com.pellalia.rtone.fr.pvmeter.installation.graphics

import com.highsoft.highcharts.Common.HIChartsClasses.HISeries
import com.pellalia.rtone.fr.pvmeter.model.Period

import java.util.ArrayList
import java.util.Date

interface IGraphicsView {
  fun displayProductionChart(productionAndRadiationHISeries: ArrayList<HISeries>)
  fun displayIncomeChart(incomeHISeries: ArrayList<HISeries>)
  fun displayPeriod(period : Period)
  fun onNeedToReloadDayData(date : Date)
  fun onNeedToReloadMonthData(date: Date)
  fun displayTotalProduction(totalProduction : Int)
  fun displayTotalEarnings(totalEarning : Double, currency : String)
  fun displayError(message : String)
}
