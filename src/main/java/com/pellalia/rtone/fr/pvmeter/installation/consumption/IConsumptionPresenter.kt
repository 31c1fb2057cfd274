/*
 * Receives each energy-use Resource that ConsumptionFragment observes from the view model and
 * forwards here.
 */
package com.pellalia.rtone.fr.pvmeter.installation.consumption

import com.pellalia.rtone.fr.pvmeter.model.EnergyUse
import com.pellalia.rtone.fr.pvmeter.repository.Resource

interface IConsumptionPresenter {
    fun handleEnergyUseDataChange(energyUse: Resource<EnergyUse>)
}
