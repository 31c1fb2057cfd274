/*
 * Shows a bundled PDF guide under an action bar and a status bar tinted from the user's menu
 * color, which arrives as UserPreferences in the launching Intent. onCreate reads the extra and
 * only then runs initView, which colors the bars and finally loads the PDF. Without the extra, the
 * screen stays blank, with no tint and no document.
 */
package com.pellalia.rtone.fr.pvmeter.information

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.MenuItem
import android.view.WindowManager

import com.github.barteksc.pdfviewer.PDFView
import com.pellalia.rtone.fr.pvmeter.PvMeterNavigator.Companion.EXTRA_USER_PREFERENCES
import com.pellalia.rtone.fr.pvmeter.R
import com.pellalia.rtone.fr.pvmeter.model.UserPreferences
import com.pellalia.rtone.fr.pvmeter.utils.PvColorUtils

import java.util.Locale

class InformationActivity : AppCompatActivity() {

	/**
	 * Set only when the extra is present; reading it before that throws, so initView must run
	 * after the assignment.
	 */
	private lateinit var userPreferences: UserPreferences

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_information)

		if (intent.hasExtra(EXTRA_USER_PREFERENCES)) {
			userPreferences = intent.getParcelableExtra(EXTRA_USER_PREFERENCES)
			initView()
		}
	}

	private fun initView() {
		supportActionBar?.setHomeButtonEnabled(true)
		supportActionBar?.setDisplayHomeAsUpEnabled(true)
		// Set background of toolbar
		supportActionBar?.setBackgroundDrawable(ColorDrawable(PvColorUtils.getNewPrimaryColor(userPreferences.menuColor)))
		// Change title in spannable if background is dark
		val title = supportActionBar!!.title
		val s = SpannableString(title)
		// On a dark menu color, a white title and a white back arrow keep them readable; on a
		// light one, the theme defaults stay.
		if (!PvColorUtils.isLight(userPreferences.menuColor)) {
			s.setSpan(ForegroundColorSpan(Color.WHITE), 0, s.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
			supportActionBar?.title = s
			supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white)
		}
		// Set background of statusbar
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// The status bar color only takes effect with this flag set, and it needs API 21,
			// hence the version check.
			window.also {
				it.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
				it.statusBarColor = PvColorUtils.getNewPrimaryDarkColor(userPreferences.menuColor)
			}
		}
		// PDF reader
		openRenderer()
	}

	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		when {
			item.itemId == android.R.id.home -> {
				finish()
				return true
			}
			else -> return super.onOptionsItemSelected(item)
		}
	}

	private fun openRenderer() {
		// Italian devices get the _it file and every other language gets _fr, so on Italian the
		// asset name becomes RbeeSolar_smart_it_eng.pdf.
		val languageSuffix = if (Locale.ITALIAN.language == Locale.getDefault().language) "_it" else "_fr"
		val file = "RbeeSolar_smart$languageSuffix" + "_eng.pdf"
		// The PDF loads from the app's assets and scrolls vertically from page 0, with no scroll
		// handle and no gap between pages.
		findViewById<PDFView>(R.id.pdf_view).fromAsset(file)
				.enableSwipe(true)
				.swipeHorizontal(false)
				.enableDoubletap(true)
				.defaultPage(0)
				.scrollHandle(null)
				.enableAntialiasing(true)
				.spacing(0)
				.load()
	}

}
