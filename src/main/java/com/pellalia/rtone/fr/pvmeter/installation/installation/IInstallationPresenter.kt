/*
 * Declares the installation presenter's three entry points, each taking a Resource update; the
 * ratio handler also receives the low-ratio threshold text and the device, which its state
 * decision needs.
 */
package com.pellalia.rtone.fr.pvmeter.installation.installation

import com.pellalia.rtone.fr.pvmeter.model.Device
import com.pellalia.rtone.fr.pvmeter.model.MeasureList
import com.pellalia.rtone.fr.pvmeter.repository.Resource

interface IInstallationPresenter {
  fun handleRatioDataChange(ratio : Resource<Double>, deviceLowPrThreshold : String?, device: Device?);
  fun handleMeasureListDataChange(measureList : Resource<MeasureList>, kwHCost : String?);
  fun handleDeviceDataChange(device : Resource<Device>);
}
