/*
 * Steps a user through to opening a profile. A user with a bound phone starts at OPEN_PROFILE, and
 * anyone else starts at LOGIN_PHONE. Finishing LOGIN_PHONE advances to OPEN_PROFILE, while
 * finishing any other step or cancelling closes the activity. Every step change resets the menu to
 * mode 0 with back shown.
 */
package com.velbelix.masterclass.page.account

import android.content.Context
import android.os.Bundle
import com.velbelix.masterclass.account.AccountManager
import com.velbelix.masterclass.tracking.trackPage
import org.jetbrains.anko.intentFor

class OpenProfileActivity : StepActivity() {
  companion object {
    fun launchFromInvite(context: Context) {
      val intent = context.intentFor<OpenProfileActivity>()
      intent.putExtra("from", "invite")
      context.startActivity(intent)
    }
  }

  override fun onStepUpdated(oldStep: LoginStep, newStep: LoginStep) {
    menuMode = 0
    invalidateOptionsMenu()
    setBackVisible(true)
  }

  override fun onStepCancel(): Boolean {
    finish()
    return true
  }

  override fun onStepFinished() {
    if (currentStep != LoginStep.LOGIN_PHONE) {
      finish()
    } else {
      goToStep(LoginStep.OPEN_PROFILE)
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val accountInfo = AccountManager.instance.account.value
    // A null account or user counts as not bound, so it starts at LOGIN_PHONE.
    if (accountInfo?.user?.isBindingPhone == true) {
      goToStep(LoginStep.OPEN_PROFILE)
    } else {
      goToStep(LoginStep.LOGIN_PHONE)
    }
    trackPage("/account/profile/new/")
  }
}
