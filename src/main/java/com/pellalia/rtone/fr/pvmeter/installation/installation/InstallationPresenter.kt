/*
 * Turns Resource updates for the device, its measures and its production ratio into calls on an
 * IInstallationView. Each handler ignores LOADING and PARAMS_NOT_READY, forwards an ERROR message,
 * and formats SUCCESS data. The device and ratio handlers share the critical-state test, so the
 * ratio handler never overrides a critical state. No state is kept between calls; output depends
 * only on the arguments, user preferences and the current clock.
 */
package com.pellalia.rtone.fr.pvmeter.installation.installation

import com.pellalia.rtone.fr.pvmeter.installation.InstallationViewModel
import com.pellalia.rtone.fr.pvmeter.model.Device
import com.pellalia.rtone.fr.pvmeter.model.MeasureList
import com.pellalia.rtone.fr.pvmeter.model.Status
import com.pellalia.rtone.fr.pvmeter.model.UserPreferences
import com.pellalia.rtone.fr.pvmeter.repository.Resource

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlin.math.ceil

class InstallationPresenter(
  view: IInstallationView,
  private val userPreferences: UserPreferences
) : IInstallationPresenter {

  private val installationView: IInstallationView = view

  override fun handleDeviceDataChange(device: Resource<Device>) {
    when (device.status) {
      Status.LOADING, Status.PARAMS_NOT_READY -> {}
      // An ERROR without a message, like a SUCCESS with null data, leads to no view call at all.
      Status.ERROR -> device.message?.let {
        installationView.displayError(it)
        return
      }
      Status.SUCCESS -> device.data?.let {
        displayDeviceStatus(it)
      }
    }
  }

  private fun displayDeviceStatus(device: Device) {
    // Formats the current time as the refresh time, so 14:05 becomes "14h05".
    val dateFormat = SimpleDateFormat("HH'h'mm", Locale.getDefault())
    val time = dateFormat.format(Calendar.getInstance().time)
    installationView.displayLastRefreshDate(time)
    installationView.displayDeviceNumber(device.idDevice)
    // Here the device is non-null, so critical means its state flag is false; the last connection
    // date is then shown, or "?" when absent.
    if (isInstallationStateCritical(device)) {

      val deviceLastConnexionDate = device.lastConnectionDate
      val dateString =
        deviceLastConnexionDate?.let {
          SimpleDateFormat("dd MMMM yyyy HH'h'mm", Locale.getDefault()).format(it)
        } ?: "?"

      installationView.displayInstallationStateCritical(dateString)
    } else {
      installationView.displayInstallationStateOk()
    }
  }

  override fun handleMeasureListDataChange(
    measureList: Resource<MeasureList>,
    kwHCost: String?
  ) {
    when (measureList.status) {
      Status.LOADING, Status.PARAMS_NOT_READY -> {}
      Status.ERROR -> measureList.message?.let {
        installationView.displayError(it)
        return
      }
      Status.SUCCESS -> measureList.data?.let {
        displayProduction(it, kwHCost)
      }
    }
  }

  override fun handleRatioDataChange(ratio: Resource<Double>, deviceLowPrThreshold: String?, device: Device?) {
    when (ratio.status) {
      Status.LOADING, Status.PARAMS_NOT_READY -> {}
      Status.ERROR -> ratio.message?.let {
        installationView.displayError(it)
        return
      }
      Status.SUCCESS -> ratio.data?.let {
        displayLastSevenDaysRatio(it, deviceLowPrThreshold, device)
      }
    }
  }

  /**
   * Calcul du ratio de production moyen sur les 7 derniers jours et affichage de la vue ok/nok
   * en rapport avec le ratio de référence.
   *
   * * 75 % : très bien
   * * [deviceLowPrThreshold] % (default 50 %) : etat moyen
   * * valeur < [deviceLowPrThreshold] : etat insatisfaisant
   */
  private fun displayLastSevenDaysRatio(ratio: Double, deviceLowPrThreshold: String?, device: Device?) {
    // The ratio is scaled to a percentage and rounded up: 0.734 gives 73.4, displayed as "74".
    installationView.displayRatioValue(ceil(ratio * 100).toInt().toString())

    // Branch order matters: a critical device returns before the ratio is judged, so the critical
    // display set by the device handler stays, and the low-threshold test runs before the
    // satisfying one.
    when {
      isInstallationStateCritical(device) -> return
      isInstallationProductionRatioUnsatisfying(deviceLowPrThreshold, ratio) -> {

        val deviceLastIndexDate = device?.lastIndexDate
        val dateString =
          deviceLastIndexDate?.let {
            SimpleDateFormat("dd MMMM yyyy HH'h'mm", Locale.getDefault()).format(it)
          } ?: "?"

        installationView.displayInstallationStateUnsatisfying(dateString)
      }
      // A satisfying ratio makes no state call; only ratios between the low threshold and the
      // satisfying threshold show the average state.
      isInstallationRatioSatisfying(ratio) -> return
      else -> installationView.displayInstallationStateAverageRatio()
    }
  }

  /**
   * A missing device counts as critical, which also makes the ratio handler skip its state
   * display.
   */
  private fun isInstallationStateCritical(device: Device?): Boolean {
    return device?.let {
      it.state.not()
    } ?: true
  }

  /**
   * The threshold text is parsed and compared directly with the unscaled ratio; a null threshold
   * falls back to the device default constant.
   */
  private fun isInstallationProductionRatioUnsatisfying(
    deviceLowPrThreshold: String?,
    ratio: Double
  ) = ratio < (deviceLowPrThreshold?.toDouble() ?: Device.DEVICE_CRITICAL_RATIO_DEFAULT_THRESHOLD)

  private fun isInstallationRatioSatisfying(ratio: Double) = ratio >= Device.DEVICE_SATISFYING_RATIO_THRESHOLD

  private fun displayProduction(
    measureList: MeasureList,
    kwhCost: String?
  ) {
    // Both periods are built from the current time through InstallationViewModel, and the same
    // period objects feed production and income, so each pair of figures covers the same range.
    val firstDayofMonth = SimpleDateFormat("dd MMMM yyyy", Locale.getDefault())
      .format(InstallationViewModel.firstDayOfMonth)
    val month = InstallationViewModel.getMonthPeriodAroundDate(Calendar.getInstance().time)

    val dayPeriodYesterday = InstallationViewModel.getDayPeriodAroundDate(Calendar.getInstance().time)

    installationView.displayCurrentMonthProduction(
      startPeriodDate = firstDayofMonth,
      currentMonthProduction = measureList.getTotalProductionInPeriod(month).toString()
    )

    installationView.displayYesterdayProduction(
      yesterdayProduction = measureList.getTotalProductionInPeriod(dayPeriodYesterday).toString()
    )

    // Without a kWh cost no income is displayed; the currency falls back to "€" when the
    // preference is unset.
    kwhCost?.let {
      val currency = userPreferences.currency ?: "€"

      installationView.displayYesterdayIncome(
        yesterdayIncome = String.format("%.2f", measureList.getTotalEarningInPeriod(dayPeriodYesterday, kwhCost = it.toDouble())),
        currency = currency)

      installationView.displayCurrentMonthIncome(
        currentMonthIncome = String.format("%.2f", measureList.getTotalEarningInPeriod(month, kwhCost = it.toDouble())),
        currency = currency)
    }
  }
}
