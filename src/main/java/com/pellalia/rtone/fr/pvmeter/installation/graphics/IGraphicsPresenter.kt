/*
 * Declares the presenter side of the graphics screen. Five handlers take Resource-wrapped updates
 * for production and radiation measures (overall and by hour) and for the device. The other
 * methods react to arrow, day, week, month, currency and bold button clicks, and init receives the
 * starting ChartMode.
 */
package com.pellalia.rtone.fr.pvmeter.installation.graphics

import com.pellalia.rtone.fr.pvmeter.model.ChartMode
import com.pellalia.rtone.fr.pvmeter.model.Device
import com.pellalia.rtone.fr.pvmeter.model.MeasureList
import com.pellalia.rtone.fr.pvmeter.repository.Resource

interface IGraphicsPresenter {
    fun init(cm: ChartMode)

    fun handleProductionMeasureListDataChange(measureList: Resource<MeasureList>)

    fun handleProductionByHourMeasureListDataChange(measureList: Resource<MeasureList>)

    fun handleRadiationMeasureListDataChange(measureList: Resource<MeasureList>)

    fun handleRadiationByHourMeasureListDataChange(measureList: Resource<MeasureList>)

    fun handleDeviceDataChange(device: Resource<Device>)

    fun onRightArrowButtonClick()

    fun onLeftArrowButtonClick()

    fun onDayButtonClick()

    fun onWeekButtonClick()

    fun onMonthButtonClick()

    fun onCurrencyButtonClick()

    fun onBoldButtonClick()
}
