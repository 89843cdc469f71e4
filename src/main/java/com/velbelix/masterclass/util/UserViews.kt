/*
 * Binds a user's follow button and paints a row of overlapping avatars. bindFollow switches the
 * follow state on the server through ReadStateStoreHolder. Only when the server succeeds does it
 * flip user.isFollowed and rebind itself, so the label and listener follow the new state.
 * drawUserAvatars sets one LayerDrawable at once, with a border shape and a gray placeholder for
 * each user, and swaps each placeholder for the avatar as AvatarLoader delivers it.
 */
package com.velbelix.masterclass.util

import android.content.Context
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.view.View
import android.widget.ImageView
import androidx.core.view.isVisible
import com.google.android.material.button.MaterialButton
import com.velbelix.masterclass.R
import com.velbelix.masterclass.account.AccountManager
import com.velbelix.masterclass.api.Caller
import com.velbelix.masterclass.avatar.AvatarLoader
import com.velbelix.masterclass.model.User
import com.velbelix.masterclass.page.account.LoginActivity
import com.velbelix.masterclass.store.ReadStateStoreHolder
import com.velbelix.masterclass.theme.ThemeColors

/**
 * The follow button of a user: shown for others (and, when visible, for oneself too), it says
 * whether the user is followed and switches it on the server; a signed-out user is asked to sign
 * in. onClick hears of each tap with the card view (parent).
 */
fun MaterialButton.bindFollow(parent: View, user: User, visible: Boolean, onClick: ((View) -> Unit)?) {
    // The button is hidden only when the user is oneself and visible is false; other users always
    // see it.
    isVisible = visible || !user.isSelf
    text = context.getString(if (user.isFollowed) R.string.action_followed else R.string.action_follow)
    setOnClickListener {
        if (!AccountManager.instance.isLoggedIn()) {
            LoginActivity.start(context, "follow")
        } else {
            ReadStateStoreHolder.instance.setFollow(user.uid, !user.isFollowed, Caller(context) { result ->
                if (result.ok) {
                    user.isFollowed = !user.isFollowed
                    // Rebinding rereads the flipped isFollowed, so the label changes and the new
                    // listener sends the opposite request on the next tap.
                    bindFollow(parent, user, visible, onClick)
                }
            }, null)
        }
        // onClick runs on every tap at once: before the server answers, when the call fails, and
        // also when the signed-out path opened sign-in.
        onClick?.invoke(parent)
    }
}

/**
 * Draws the avatars of the first max users side by side, each overlapping the one before, framed
 * by a border in borderColor.
 */
fun ImageView.drawUserAvatars(
    context: Context, size: Int, radius: Int, max: Int, users: List<User>,
    border: Int, borderColor: Int, loader: AvatarLoader
) {
    val shown = users.take(max)
    // Each avatar starts two thirds of a size after the previous one, so neighbours overlap by a
    // third: with size 60, step is 40 and the overlap is 20.
    val step = size * 2 / 3
    val layers = shown.flatMap {
        listOf<Drawable>(
            GradientDrawable().apply { cornerRadius = radius.toFloat(); setColor(borderColor); setSize(size, size) },
            GradientDrawable().apply { cornerRadius = radius.toFloat(); setColor(ThemeColors.instance.resolveColor(context, R.attr.gray7)) }
        )
    }
    val strip = LayerDrawable(layers.toTypedArray())
    shown.indices.forEach { i ->
        val end = (shown.size - 1 - i) * step
        // The outer layer of user i is inset i*step from the left and the remaining steps from the
        // right; with size 60 and three users the strip is 140 wide, and user 1 spans 40 to 100.
        strip.setLayerInset(2 * i, i * step, 0, end, 0)
        // The inner layer sits border pixels inside the outer one on every side, so the outer
        // colour shows as a frame.
        strip.setLayerInset(2 * i + 1, i * step + border, border, end + border, border)
    }
    setImageDrawable(strip)
    shown.forEachIndexed { i, user ->
        loader.load(user.avatar, size - 2 * border, radius) {
            // Index 2*i+1 is the inner layer of user i, so the loaded avatar replaces only the
            // gray placeholder and leaves the frame.
            strip.setDrawable(2 * i + 1, it)
            // Replacing a layer does not redraw the view on its own, so the strip is invalidated.
            invalidateDrawable(strip)
        }
    }
}
