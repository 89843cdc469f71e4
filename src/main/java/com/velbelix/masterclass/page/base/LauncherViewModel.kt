/*
 * Holds the launcher's page state as LiveData in a ViewModel, so it survives configuration changes
 * and can be observed.
 */
package com.velbelix.masterclass.page.base

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

/**
 * pageState: 1 while the launcher routes, 3 while the splash fades out, 4 once the content is in.
 */
class LauncherViewModel : ViewModel() {
    val pageState = MutableLiveData<Int>()
}
