/*
 * Shows a live preview of the article typography. onCreate applies the theme colors, inflates the
 * preview layout and wires the toolbar to navigation and menu listeners that receive this
 * activity. It then fills body2 with a long sample paragraph and styles the four sample TextViews.
 * Last, it connects a DocSettingViewModel through an observer and bind. View lookups go through a
 * lazily built id cache, and refreshTextStyles lets outside code run the styling again.
 */
package com.velbelix.masterclass.page.setting

import android.os.Bundle
import android.view.Menu
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import com.velbelix.masterclass.R
import com.velbelix.masterclass.page.article.DocSettingViewModel
import com.velbelix.masterclass.theme.PreviewTheme
import com.velbelix.masterclass.theme.ThemeColors
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.getTag
import com.velbelix.masterclass.tracking.trackPage

class FontSettingActivity : AppCompatActivity(), AnkoLogger {
    private lateinit var docSettingViewModel: DocSettingViewModel
    companion object {
        /**
         * Public static entry to the private applyTextStyles, so listener or observer objects
         * holding this activity can restyle the preview without its private members.
         */
        fun refreshTextStyles(activity: FontSettingActivity) {
            activity.applyTextStyles()
        }
    }

    /**
     * Gives subtitle1, subtitle2, body1 and body2 the text appearance that ThemeColors resolves
     * for each theme attribute, then lets PreviewTheme set the preview background. It can run
     * again after a setting change because it only reassigns styles.
     */
    private fun applyTextStyles() {
        val subtitle1 = findCachedView(R.id.subtitle1) as TextView
        ThemeColors.instance.applyTextAppearance(subtitle1, R.attr.textAppearanceSubtitle1)

        val subtitle2 = findCachedView(R.id.subtitle2) as TextView
        ThemeColors.instance.applyTextAppearance(subtitle2, R.attr.textAppearanceSubtitle2)

        val body1 = findCachedView(R.id.body1) as TextView
        ThemeColors.instance.applyTextAppearance(body1, R.attr.textAppearanceBody1)

        val body2 = findCachedView(R.id.body2) as TextView
        ThemeColors.instance.applyTextAppearance(body2, R.attr.textAppearanceBody2)

        val layout = findCachedView(R.id.preview_layout) as LinearLayout
        PreviewTheme.instance.applyBackground(layout)
    }

    /**
     * Supplies the AnkoLogger tag, derived from this class, for log calls made from this activity.
     */
    override val loggerTag: String get() = getTag(FontSettingActivity::class.java)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before setContentView, so any theme this sets is in place when the layout is
        // inflated.
        ThemeColors.instance.applyTo(this)
        setContentView(R.layout.fragment_font_setting_preview)
        trackPage("/font_setting/", false)
        // Making the toolbar the support action bar lets the menu from onCreateOptionsMenu appear
        // on it.
        setSupportActionBar(findCachedView(R.id.toolbar) as Toolbar)
        (findCachedView(R.id.toolbar) as Toolbar).setNavigationOnClickListener(
            NavigationClickListener(
                this
            )
        )
        (findCachedView(R.id.toolbar) as Toolbar).setOnMenuItemClickListener(
            MenuItemClickListener(
                this
            )
        )

        // sample paragraph shown in the font preview
        (findCachedView(R.id.body2) as TextView).text = "2016 年年初，我们的团队正式独立出来再次创业，此前，一直在参与培养一株叫做「豌豆荚」的神奇植物。过往的经历与点滴，让我们从来没有犹豫过，再次创业的使命仍将是「把更大、更美好的世界分享给用户」。所谓使命，就是一个团队想要为这个社会、为用户创造怎样的价值。\n\n透过「远帆」，我们想创造不同的工具，同所有对世界保持兴趣的人们成为朋友并把他们连接起来，一起探索并分享好的内容和信息。在这个世界上，已经有很多公司在满足人类「猎奇」他人信息的需求了，我们不会再做各种「头条」和「快报」，我们想做些其它的，用户也需要它们。\n\n「远帆」是我们想把美好的东西分享给我们的朋友的新努力，并且，这次会是一个持久努力。\n\n「广告狂人」第七季中有这样一段，广告公司的创始人 Bert 在看着阿波罗登月的时候辞世，但又在 Don 的幻想中出现，他对着 Don 边唱边跳，歌曲反复着一句歌词 「生命中最好的事都是免费的」（The Best Things in Life Are Free，这也是这首歌的歌名），星辰、月光、友谊、爱情，这些美好的东西都是免费的。可是，我们每个人心中都明白，免费绝非容易，是需要我们努力探索和体会的。\n\n当我坐在日本代官山的「蔦屋书店」，因为那个满满而平静的自己而感到幸福的时候；当我仔细设计自己的沙漠之旅、当我尝试第一次踏上滑雪板，我为自己深刻意识到世界之大感到幸福的时候；电脑前，看着创业伙伴创造一个又一个工具、认真的写着一个又一个文档、设计着一个又一个产品，听他讲「相对于出去玩，更喜欢来公司」的时候，我深深体会着「兴趣」融入「生活」、「梦想」融入「实践」的幸福。\n\n而这些感受与实实在在的获得，正是「远帆」一定要和大家一起去持久「探索」、「激发」、「分享」的。"

        // Runs after the sample text is set, so the styles are applied to views that already hold
        // their content.
        applyTextStyles()
        // The view model is scoped to this activity and outlives configuration changes, so the
        // next line resets showFont on every onCreate.
        docSettingViewModel =
            ViewModelProvider(this, DocSettingViewModel.Factory()).get(DocSettingViewModel::class.java)
        docSettingViewModel.showFont.value = false
        docSettingViewModel.showFontLiveData.observe(this, ViewModelObserver(this))
        this.bind(docSettingViewModel)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_font_setting, menu)
        return super.onCreateOptionsMenu(menu)
    }

    // looks a view up once and keeps it by id
    fun findCachedView(idRes: Int): View? {
        // The map is created on first use and never cleared, so a view stays cached for the
        // activity's lifetime. A null result is stored but fails the check above, so a missing id
        // is searched again on each call, and casting that null result to a view type throws.
        viewCache = viewCache ?: hashMapOf()
        var cacheView = viewCache!![idRes]
        if (cacheView != null) {
            return cacheView
        }
        cacheView = findViewById(idRes)
        viewCache!![idRes] = cacheView
        return cacheView
    }

    private var viewCache: HashMap<Int, View?>? = null
}
