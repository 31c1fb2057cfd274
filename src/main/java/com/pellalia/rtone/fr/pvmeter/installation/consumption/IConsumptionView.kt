/*
 * Callbacks a consumption presenter uses to update the screen: an error message, the values of
 * three cards, and a satisfying, average or bad color rating for two of those cards.
 */
package com.pellalia.rtone.fr.pvmeter.installation.consumption

interface IConsumptionView {

    fun displayError(message: String)

    fun displayConsumptionFromSelfProductionSatisfying()

    fun displayConsumptionFromSelfProductionBad()

    fun displaySelfProducedConsumptionSatisfying()

    fun displaySelfProducedConsumptionBad()

    fun displayConsumptionFromSelfProduction(toHouse: Int, toNetwork: Int)

    fun displaySelfProducedConsumption(fromHouse: Int, fromNetwork: Int)

    fun displayConsumptionFromNetwork(fromNetwork: Int)

    fun displaySelfProducedConsumptionAverage()

    fun displayConsumptionFromSelfProductionAverage()
}
