/*
 * Binds an event's user (avatar, name, description, note text and a meta line) into a large card,
 * then sets the card's action area by a mode string fetched from the listener. In "follow" mode a
 * chip asks the store to flip the follow state, and only an ok result flips the local flag and
 * redraws the chip and the follower line. In "selection" mode a tap flips event.isSelected,
 * redraws a checkbox and reports the change to the listener. In any other mode the action area is
 * hidden and a tap opens the user screen.
 */
package com.velbelix.masterclass.card.event

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.velbelix.masterclass.R
import com.velbelix.masterclass.api.ApiResult
import com.velbelix.masterclass.api.Caller
import com.velbelix.masterclass.model.Event
import com.velbelix.masterclass.model.Note
import com.google.android.material.chip.Chip
import org.jetbrains.anko.sdk27.coroutines.onClick
import com.velbelix.masterclass.ViewIds
import com.velbelix.masterclass.card.CardEventListener
import com.velbelix.masterclass.store.ReadStateStoreHolder
import com.velbelix.masterclass.navigation.deeplink.DeepLinkIntentFactory
import com.velbelix.masterclass.util.ImageLoadOptions
import com.velbelix.masterclass.util.ViewUtils
import com.velbelix.masterclass.util.loadImage

class UserGrandeCard(
    parent: ViewGroup,

    holder: CardEventListener<Event>?

) : EventCard(parent, holder) {

    /**
     * Writes the follower count into the meta line and sets the chip's icon and label; a null
     * isFollowed is drawn the same as false.
     */
    private fun updateFollowButton(
        parent: View,
        isFollowed: Boolean?,
        followerCount: Int
    ) {
        val meta = parent.findViewById<TextView>(ViewIds.meta)
        meta.text = parent.context.getString(
            R.string.format_follower_meta,
            followerCount
        )
        val actionFollow = parent.findViewById<Chip>(ViewIds.action_follow)
        actionFollow.setChipIconResource(
            if (isFollowed == true)
                R.drawable.ic_baseline_check_24
            else
                R.drawable.ic_add_24px
        )
        parent.findViewById<Chip>(ViewIds.action_follow).text =
            parent.context.getString(
                if (isFollowed == true)
                    R.string.action_followed
                else
                    R.string.action_follow
            )
    }

    /**
     * Only a true isSelected shows the checked box; null and false both show the empty box.
     */
    private fun updateSelectionIcon(
        parent: View,
        isSelected: Boolean?
    ) {
        parent.findViewById<ImageView>(ViewIds.selection)
            .setImageResource(
                if (isSelected == true)
                    R.drawable.ic_check_box_24px
                else
                    R.drawable.ic_check_box_outline_blank_24px
            )
    }

    override fun layoutResId(): Int =
        R.layout.card_user_grande

    override fun bind(
        view: View,
        event: Event,
        position: Int

    ) {
        // The base bind runs first, so the user fields below are written over whatever it set.
        super.bind(view, event, position)
        view.findViewById<ImageView>(ViewIds.user_avatar).loadImage(
            event.user?.avatar,
            ImageLoadOptions.Builder().apply { circleCrop = true }.build()
        )
        view.findViewById<TextView>(ViewIds.user_name)
            .text =
            event.user?.name
        view.findViewById<TextView>(ViewIds.user_desc)
            .text =
            event.user?.desc
        val exerciseNote: Note? = event.note
        // The note text is shown only when the note, its annotation and the text are all non-null
        // and the text is non-empty; otherwise the view is gone.
        val noteText =
            if (exerciseNote == null) null else exerciseNote.annotation
                ?.text
        if (noteText == null || noteText.isEmpty())
            view.findViewById<TextView>(ViewIds.text).visibility = View.GONE
        else {
            view.findViewById<TextView>(ViewIds.text).text = noteText
            view.findViewById<TextView>(ViewIds.text).visibility = View.VISIBLE
        }
        // Shows the identity when it is non-empty, otherwise the follower format; e.g. identity ""
        // and followerCount 12 gives the format filled with 12, and a null user gives 0.
        view.findViewById<TextView>(ViewIds.meta).text = run {
            val identity = event.user?.identity
            if (identity == null || identity.isEmpty()) view.context
                .getString(
                    R.string.format_follower_meta,
                    event.user?.followerCount ?: 0
                ) else event.user
                ?.identity
        }
        // A null listener or a null query result gives a null mode, which falls into the last
        // branch.
        val selectionMode =
            holder?.queryEvent("selectionMode")?.type
        if (selectionMode == "follow") {
            // Follow mode needs a user; a null one throws here.
            val user = event.user!!
            view.findViewById<FrameLayout>(ViewIds.action_main).visibility =
                View.VISIBLE
            view.findViewById<ImageView>(ViewIds.selection).visibility =
                View.GONE
            view.findViewById<Chip>(ViewIds.action_follow).visibility =
                View.VISIBLE
            // This replaces the meta text set above, so in follow mode the line shows the follower
            // count, not the identity.
            updateFollowButton(view, user.isFollowed, user.followerCount)
            // click handlers
            view.onClick {
                view.context.startActivity(
                    DeepLinkIntentFactory
                        .userIntent(view.context, user.uid, null)
                )
            }
            view.findViewById<Chip>(ViewIds.action_follow).onClick {
                // The callback changes local state only when result.ok is true; a failed call
                // leaves the chip unchanged.
                val caller = Caller(
                    view.context
                ) { result: ApiResult ->
                    if (result.ok) {
                        val newValue = !user.isFollowed
                        user.isFollowed = newValue

                        val isFollowed = user.isFollowed
                        val followerCount: Int = user.followerCount

                        ViewUtils.setFollowedFlag(isFollowed)
                        // The shown count adds 1 when now followed: count 10 shows 11 after
                        // following and 10 after unfollowing, while user.followerCount stays 10.
                        updateFollowButton(view, isFollowed, followerCount + if (isFollowed) 1 else 0)

                    }
                }
                // Requests the opposite of the current flag; the flag itself is flipped only in
                // the callback once the result is ok.
                ReadStateStoreHolder.instance.setFollow(
                    user.uid,
                    !user.isFollowed,
                    caller,
                    null
                )
            }
        }
        else if (selectionMode == "selection") {
            view.findViewById<FrameLayout>(ViewIds.action_main)
                .visibility = View.VISIBLE
            view.findViewById<ImageView>(ViewIds.selection)
                .visibility = View.VISIBLE
            view.findViewById<Chip>(ViewIds.action_follow)
                .visibility = View.GONE
            updateSelectionIcon(view, event.isSelected)
            view.onClick {
                // A null isSelected counts as unselected, so the first tap sets it to true.
                event.isSelected =
                    !(event.isSelected ?: false)
                updateSelectionIcon(view, event.isSelected)
                // The listener is told only after the flag and icon are updated.
                holder?.onEvent("selectionChanged", event)
            }
        }
        else {
            view.findViewById<FrameLayout>(ViewIds.action_main)
                .visibility = View.GONE
            // The user is read with !! only when the card is tapped, so a missing user throws at
            // that point.
            view.onClick {
                view.context.startActivity(
                    DeepLinkIntentFactory
                        .userIntent(
                            view.context,
                            event.user!!.uid,
                            null
                        )
                )
            }
        }
    }
}
