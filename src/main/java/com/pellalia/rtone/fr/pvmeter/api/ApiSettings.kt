/*
 * The web API's base URL, shared by AuthenticateService and InstallationService: the system
 * property pvmeter.api.url where a run sets it (the web API stand-in, say), else the energy API.
 */
package com.pellalia.rtone.fr.pvmeter.api

object ApiSettings {

	const val BASE_URL_PROPERTY = "pvmeter.api.url"

	val baseUrl: String
		get() = System.getProperty(BASE_URL_PROPERTY, "https://energy-api.example/solar/webservices/")
}
