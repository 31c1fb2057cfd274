package com.pellalia.rtone.fr.pvmeter.installation.consumption

import com.pellalia.rtone.fr.pvmeter.model.Device
import com.pellalia.rtone.fr.pvmeter.model.EnergyUse
import com.pellalia.rtone.fr.pvmeter.model.Status
import com.pellalia.rtone.fr.pvmeter.repository.Resource

/**
 * Turns last week's energy-use totals (Wh) into the three cards: where the production went, where
 * the consumption came from, and how much came from the network. The two shares of self
 * consumption are rated as InstallationPresenter rates the ratio: bad under the device's low
 * threshold (default 0.5), satisfying from 0.75, average in between.
 */
class ConsumptionPresenter(
    view: IConsumptionView,
    private val device: Device
) : IConsumptionPresenter {

    private val consumptionView = view

    override fun handleEnergyUseDataChange(energyUse: Resource<EnergyUse>) {
        when (energyUse.status) {
            Status.SUCCESS -> energyUse.data?.let { displayEnergyUse(it) }
            Status.ERROR -> energyUse.message?.let { consumptionView.displayError(it) }
            Status.LOADING, Status.PARAMS_NOT_READY -> {}
        }
    }

    private fun displayEnergyUse(energyUse: EnergyUse) {
        val production = energyUse.lastWeekTotalProd.toDouble()
        val consumption = energyUse.lastWeekTotalConsumption.toDouble()
        val selfConsumption = energyUse.lastWeekTotalSelfConsumption.toDouble()

        // Share of the production used in the house; the rest went to the network.
        val selfConsumedRatio = selfConsumption / production
        val toHouse = toPercent(selfConsumedRatio)
        consumptionView.displayConsumptionFromSelfProduction(toHouse, 100 - toHouse)
        when (rate(selfConsumedRatio)) {
            Rating.BAD -> consumptionView.displayConsumptionFromSelfProductionBad()
            Rating.SATISFYING -> consumptionView.displayConsumptionFromSelfProductionSatisfying()
            Rating.AVERAGE -> consumptionView.displayConsumptionFromSelfProductionAverage()
        }

        // Share of the consumption produced by the installation; the rest came from the network.
        val selfProducedRatio = selfConsumption / consumption
        val fromHouse = toPercent(selfProducedRatio)
        consumptionView.displaySelfProducedConsumption(fromHouse, 100 - fromHouse)
        when (rate(selfProducedRatio)) {
            Rating.BAD -> consumptionView.displaySelfProducedConsumptionBad()
            Rating.SATISFYING -> consumptionView.displaySelfProducedConsumptionSatisfying()
            Rating.AVERAGE -> consumptionView.displaySelfProducedConsumptionAverage()
        }

        // In kWh, rounded as MeasureList rounds its totals.
        consumptionView.displayConsumptionFromNetwork(
            Math.round(energyUse.lastWeekTotalConsumptionFromNetwork.toDouble() / 1000).toInt())
    }

    private fun toPercent(ratio: Double) = Math.round(ratio * 100).toInt()

    private fun rate(ratio: Double) = when {
        ratio < (device.lowPrThreshold?.toDouble() ?: Device.DEVICE_CRITICAL_RATIO_DEFAULT_THRESHOLD) -> Rating.BAD
        ratio >= Device.DEVICE_SATISFYING_RATIO_THRESHOLD -> Rating.SATISFYING
        else -> Rating.AVERAGE
    }

    private enum class Rating { BAD, AVERAGE, SATISFYING }
}
