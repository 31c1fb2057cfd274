/*
 * Declares the refresh action the activity forwards to the fragment currently shown.
 */
package com.pellalia.rtone.fr.pvmeter.installation

interface IRefreshable {
    fun refresh()
}
