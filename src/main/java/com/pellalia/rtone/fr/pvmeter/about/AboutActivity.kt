/*
 * Shows a static about screen whose action bar up arrow closes it and returns to whichever screen
 * started it.
 */
package com.pellalia.rtone.fr.pvmeter.about

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.MenuItem

import com.pellalia.rtone.fr.pvmeter.R

class AboutActivity : AppCompatActivity() {

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_about)

		initView()
	}

	private fun initView() {
		supportActionBar?.setHomeButtonEnabled(true)
		supportActionBar?.setDisplayHomeAsUpEnabled(true)
	}

	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		return when {
			// The up arrow reports android.R.id.home; finishing here goes back instead of opening
			// a parent screen.
			item.itemId == android.R.id.home -> {
				finish()
				true
			}
			else -> super.onOptionsItemSelected(item)
		}
	}

}
