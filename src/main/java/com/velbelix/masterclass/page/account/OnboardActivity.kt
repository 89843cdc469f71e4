/*
 * Walks a new user through a two-step onboarding screen and then passes their selections to the
 * login screen. The intro step shows a text and four image-and-headline rows. Its button leads to
 * a step that fetches events from the server and shows each non-empty section as a group of
 * toggleable chips. Selected list ids and user ids collect in two sets, which are passed as arrays
 * to LoginActivity.start. Each step re-binds the single login button, because every onClick
 * replaces the previous listener, and startLoading and stopLoading control which of loading,
 * intro, button and lists are visible.
 */
package com.velbelix.masterclass.page.account

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.velbelix.masterclass.R
import com.velbelix.masterclass.account.AccountManager
import com.velbelix.masterclass.api.ApiRequest
import com.velbelix.masterclass.api.Pool
import com.velbelix.masterclass.api.PoolContext
import com.velbelix.masterclass.api.fetchList
import com.velbelix.masterclass.appConfig
import com.velbelix.masterclass.card.CardEventListener
import com.velbelix.masterclass.card.base.EventChipHolder
import com.velbelix.masterclass.card.base.ProductItemHolder
import com.velbelix.masterclass.card.base.SingleLineItem
import com.velbelix.masterclass.card.event.UserGrandeCard
import com.velbelix.masterclass.model.Event
import com.velbelix.masterclass.theme.ThemeColors
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import kotlinx.android.synthetic.main.activity_onboard.*
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.info
import org.jetbrains.anko.sdk27.coroutines.onClick
import com.velbelix.masterclass.tracking.trackResume
import com.velbelix.masterclass.tracking.trackPage

class OnboardActivity: AppCompatActivity(), AnkoLogger {
  /**
   * Ids of lists whose chips are toggled on; because this is a set, repeated taps never add an id
   * twice.
   */
  private val selectedListIds = mutableSetOf<String>()
  /**
   * Ids of users toggled on through user cards; like selectedListIds, it is read only when
   * LoginActivity is started.
   */
  private val selectedUserIds = mutableSetOf<String>()

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_onboard)
    setSupportActionBar(toolbar)
    supportActionBar?.setDisplayShowTitleEnabled(false)

    toolbar.setNavigationOnClickListener {
      onBackPressed()
    }

    // This listener lasts only until loadIntro, called below, replaces it with its own.
    login.onClick {
      LoginActivity.start(
        this@OnboardActivity,
        "onboard",
        selectedListIds.toTypedArray(),
        selectedUserIds.toTypedArray()
      )
      finish()
    }

    loadIntro()
  }

  override fun onResume() {
    super.onResume()
    trackResume()
  }

  /**
   * startLoading sets the header, hides the intro and empties lists; stopLoading then shows the
   * button again at once, because the intro content is built locally and needs no fetch.
   */
  private fun loadIntro() {
    trackPage("/onboard/intro/")

    startLoading(getString(R.string.hint_onboard_slogan), getString(R.string.desc_onboard_slogan))

    stopLoading()
    // Built from the configured app and brand names, so the text follows appConfig rather than a
    // string resource.
    val intro = "全新的${appConfig.appName}，已经合并了原有${appConfig.brandName}阅读的功能，还有更多。"
    val content = listOf(
      SingleLineItem(
        headline = getString(
          R.string.desc_product
        ),
        imageRes = R.drawable.onboard_subscibe
      ),
      SingleLineItem(
        headline = getString(
          R.string.desc_product2
        ),
        imageRes = R.drawable.onboard_magazines
      ),
      SingleLineItem(
        headline = getString(
          R.string.desc_product3
        ),
        imageRes = R.drawable.onboard_mark
      ),
      SingleLineItem(
        headline = getString(
          R.string.desc_product4
        ),
        imageRes = R.drawable.onboard_activities
      )
    )

    bindIntro(intro, content)

    //got it
    login.text = getString(R.string.action_got_it)
    // Replaces the listener set in onCreate, so a tap now moves on to the lists step instead of
    // opening login.
    login.onClick {
      loadListsEvents()
    }
  }

  private fun bindIntro(text: String, details: List<SingleLineItem>) {
    intro.visibility = View.VISIBLE
    intro.text = text

    // Each row gets a fresh ProductItemHolder inflated against lists and bound with its index. It
    // is added at full width, with top and bottom margins equal to the theme's grid dimension.
    details.forEachIndexed { i, item ->
      val holder = ProductItemHolder(lists, null)
      holder.bind(holder.containerView, item, i)
      lists.addView(holder.containerView, ViewGroup.MarginLayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT
      ).apply {
        topMargin = ThemeColors.instance.attrDimension(this@OnboardActivity, R.attr.grid)
        bottomMargin = ThemeColors.instance.attrDimension(this@OnboardActivity, R.attr.grid)
      })
      info { "intro added" }
    }
  }

  private fun loadListsEvents() {
    trackPage("/onboard/magazines/")

    val title = getString(R.string.hint_recommend_magazines)
    val subtitle = getString(R.string.format_desc_recommend_magazines, appConfig.brandName )

    startLoading(title, subtitle)

    // The button is set up before the fetch while startLoading keeps it hidden; it reappears only
    // when stopLoading runs after the fetch returns.
    login.text = getString(R.string.action_next_step)
    // navToLogin starts LoginActivity without finishing this activity, unlike the listener set in
    // onCreate.
    login.onClick {
      navToLogin()
    }

    val request = ApiRequest.api("/v2/user.onboard.events")
    val poolContext = PoolContext(this)
    // fetchList suspends inside the coroutine, so stopLoading and bindSections run only after the
    // events arrive.
    GlobalScope.launch(Pool.UI) {
      val events = request.fetchList<Event>(poolContext)
      stopLoading()
      bindSections(events)
    }
  }

  /**
   * Removes every child of lists and hides both the intro and the button, so each step must add
   * its content after this call.
   */
  private fun startLoading(title: String, subtitle: String) {
    loading.visibility = View.VISIBLE
    findViewById<TextView>(R.id.title).text = title
    findViewById<TextView>(R.id.subtitle).text = subtitle
    login.visibility = View.GONE

    intro.visibility = View.GONE

    lists.removeAllViews()
  }

  private fun stopLoading() {
    loading.visibility = View.GONE
    login.visibility = View.VISIBLE
  }

  /**
   * Adds one ChipGroup for each event whose section has a non-empty events list; events with no
   * section, or with an empty one, add nothing.
   */
  private fun bindSections(events: List<Event>) {
    for (event in events) {
      event.section?.events?.let { subsectionEvents ->
        if (subsectionEvents.isNotEmpty()) {
          val group = ChipGroup(this)

          lists.addView(group, ViewGroup.MarginLayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
          ).apply {
            topMargin = ThemeColors.instance.attrDimension(this@OnboardActivity, R.attr.grid)
            bottomMargin = ThemeColors.instance.attrDimension(this@OnboardActivity, R.attr.grid)
          })
          info { "chips group added" }

          for (subsectionEvent in subsectionEvents) {
            // Sub-events without listInfo get no chip, because they have no id to select.
            val listInfo = subsectionEvent.listInfo ?: continue

            val holder = EventChipHolder(group, null)
            // The position is always 0 here; the order within the group comes only from the order
            // of addView calls.
            holder.bind(holder.containerView, subsectionEvent, 0)

            // toggles whether this list is selected
            val chipAction = {
              if (!selectedListIds.add(listInfo.id)) {
                // add returns false when the id is already present, so a second tap removes it.
                // Tapping the chip for id "a" twice leaves selectedListIds without "a".
                selectedListIds.remove(listInfo.id)
              }
            }

            // The click is attached to the chip found by R.id.icon_chip inside the holder's view,
            // not to the whole item.
            val chip = holder.containerView.findViewById<Chip>(R.id.icon_chip)
            chip.onClick {
              chipAction()
            }

            group.addView(holder.containerView)
          } // end subsections events
        }
      }
    } // end sections event
  }

  /**
   * Builds one UserGrandeCard for each event, each with its own UserSelectionListener wrapping the
   * same toggle lambda, and adds them to lists with the same margins as the intro rows.
   */
  private fun bindUsers(events: List<Event>) {
    // toggles whether this user is selected
    val cardListener = { userId: String ->
      if (!selectedUserIds.add(userId)) {
        // The same add-or-remove toggle as the chips, applied to user ids.
        selectedUserIds.remove(userId)
      }
    }
    events.forEachIndexed { i, event ->
      val card = UserGrandeCard(lists, UserSelectionListener(cardListener))
      info { "event $event $i" }
      card.bind(card.containerView, event, i)
      lists.addView(card.containerView, ViewGroup.MarginLayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT
      ).apply {
        topMargin = ThemeColors.instance.attrDimension(this@OnboardActivity, R.attr.grid)
        bottomMargin = ThemeColors.instance.attrDimension(this@OnboardActivity, R.attr.grid)
      })
      info { "users added" }
    }
  }

  private fun navToLogin() {
    LoginActivity.start(
      this,
      "onboard",
      selectedListIds.toTypedArray(),
      selectedUserIds.toTypedArray()
    )
  }

  private fun onboardFinished() {
    AccountManager.instance.refresh()
  }
}

/**
 * Puts user cards in selection mode and passes the id of each user whose selection changes.
 */
class UserSelectionListener(private val onToggle: (String) -> Unit) : CardEventListener<Event> {
  /**
   * Only "selectionChanged" events whose model has a non-null user reach onToggle, with the uid
   * converted to a string; other event names are ignored.
   */
  override fun onEvent(event: String, model: Event) {
    if (event == "selectionChanged") model.user?.let { onToggle(it.uid.toString()) }
  }

  /**
   * Answers only the "selectionMode" query, returning a new Event of type "selection"; any other
   * query gets null.
   */
  override fun queryEvent(event: String): Event? = if (event == "selectionMode") Event(type = "selection") else null
}
