/*
 * Holds a document's reading settings: whether the font size picker is showing, and the selected
 * size, which starts from the app-wide FontSettings. selectFontSize saves a known key to
 * preferences, updates FontSettings and posts the size. showFontLiveData merges both sources so
 * that one observer hears about either change.
 */
package com.velbelix.masterclass.page.article

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.velbelix.masterclass.FrappuccinoApp
import lib.app.core.appearance.FontSettings

/**
 * The reading settings of a document: whether the font sizes are shown, and the chosen size,
 * kept in the FONT_SETTING preferences the app reads at start.
 */
class DocSettingViewModel : ViewModel() {

    val showFont = MutableLiveData<Boolean>()

    val fontSize = MutableLiveData<FontSettings.FontSize?>(FontSettings.instance.currentFontSize)

    /**
     * Whether the font sizes are shown; emits again whenever the size changes.
     */
    val showFontLiveData: LiveData<Boolean> = MediatorLiveData<Boolean>().apply {
        addSource(showFont) { value = it }
        // An unset visibility is sent as false.
        addSource(fontSize) { value = showFont.value ?: false }
    }

    fun selectFontSize(key: String) {
        // An unknown key changes nothing: no preference is written and no value is posted.
        val size = FontSettings.instance.sizes[key] ?: return
        // apply writes in the background, and the key is stored rather than the size itself.
        FrappuccinoApp.getApp().getSharedPreferences("FONT_SETTING", Context.MODE_PRIVATE)
            .edit().putString("FONT_SIZE_KEY", key).apply()
        FontSettings.instance.currentFontSize = size
        fontSize.value = size
    }

    class Factory : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = DocSettingViewModel() as T
    }
}
