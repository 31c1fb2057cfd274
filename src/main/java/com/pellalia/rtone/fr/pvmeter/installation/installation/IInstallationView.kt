/*
 * Declares the installation screen's display calls. Production, income and ratio values arrive as
 * preformatted strings, several figures have loading placeholders, and the installation state is
 * shown as ok, average, unsatisfying or critical.
 */
package com.pellalia.rtone.fr.pvmeter.installation.installation

interface IInstallationView {
  fun displayCurrentMonthProduction(startPeriodDate : String, currentMonthProduction : String)
  fun displayInstallationStateOk()
  /**
   * InstallationPresenter passes a formatted date here, or "?" when the device has no such date.
   */
  fun displayInstallationStateUnsatisfying(lastIndexDate: String)
  fun displayInstallationStateCritical(lastConnectionDate: String)
  fun displayInstallationStateAverageRatio()
  fun displayDeviceNumber(deviceId : String)
  fun displayYesterdayProduction(yesterdayProduction : String)
  fun displayYesterdayProductionLoading()
  fun displayLastSevenDayRatioLoading()
  fun displayLastRefreshDate(refreshDate: String)
  fun displayDeviceStatusLoading()
  fun displayRatioValue(ratio : String)
  fun displayCurrentMonthIncome(currentMonthIncome : String, currency : String)
  fun displayYesterdayIncome(yesterdayIncome : String, currency : String)
  fun displayThisMonthProductionLoading()
  fun displayError(errorMessage : String)
}
