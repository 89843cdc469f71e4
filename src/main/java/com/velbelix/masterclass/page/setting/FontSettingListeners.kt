/*
 * Wires the font settings screen to the shared DocSettingViewModel. A menu item toggles showFont,
 * which shows or hides the font size radio group, and checking a size button selects that size by
 * the button's tag.
 */
package com.velbelix.masterclass.page.setting

import android.view.MenuItem
import android.view.View
import android.widget.RadioButton
import android.widget.RadioGroup
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.velbelix.masterclass.R
import com.velbelix.masterclass.page.article.DocSettingViewModel
import com.velbelix.masterclass.util.toVisibility

/**
 * Fetched from the activity's ViewModelProvider each time, so every caller gets the same instance
 * for this activity.
 */
private fun FontSettingActivity.docSettings() =
    ViewModelProvider(this, DocSettingViewModel.Factory()).get(DocSettingViewModel::class.java)

class NavigationClickListener(private val activity: FontSettingActivity) : View.OnClickListener {
    override fun onClick(v: View?) = activity.onBackPressed()
}

/**
 * The font item shows or hides the font sizes.
 */
class MenuItemClickListener(private val activity: FontSettingActivity) : Toolbar.OnMenuItemClickListener {
    override fun onMenuItemClick(item: MenuItem): Boolean {
        if (item.itemId != R.id.action_font) return false
        val settings = activity.docSettings()
        // A null value counts as false, so the first tap shows the sizes.
        settings.showFont.value = settings.showFont.value != true
        return true
    }
}

class ViewModelObserver(private val activity: FontSettingActivity) : Observer<Boolean> {
    /**
     * Any change, whatever its value, refreshes the text styles.
     */
    override fun onChanged(t: Boolean?) = FontSettingActivity.refreshTextStyles(activity)
}

/**
 * Binds the font sizes (each button tagged with its size key) to the settings: shown while
 * showFont is true, the current size checked, a checked size chosen.
 */
fun FontSettingActivity.bind(viewModel: DocSettingViewModel) {
    val group = findCachedView(R.id.font_sizes) as RadioGroup
    viewModel.showFont.observe(this) { group.visibility = (it == true).toVisibility() }
    // Runs before the listener is set, so checking the current size does not select it again; a
    // missing size or button leaves nothing checked.
    group.findViewWithTag<RadioButton>(viewModel.fontSize.value?.key)?.isChecked = true
    group.setOnCheckedChangeListener { _, id ->
        group.findViewById<RadioButton>(id)?.let { viewModel.selectFontSize(it.tag as String) }
    }
}
