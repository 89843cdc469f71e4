/*
 * Builds a table element's cells in code. Each bind clears the TableLayout and adds one TableRow
 * for each row of the element's table, with every cell a plain TextView padded evenly by the theme
 * spacing.
 */
package com.velbelix.masterclass.page.article.raml

import android.view.View
import android.view.ViewGroup
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import com.velbelix.masterclass.R
import com.velbelix.masterclass.card.CardHolder
import com.velbelix.masterclass.raml.model.HElement
import com.velbelix.masterclass.theme.ThemeColors

/**
 * A table: one row of cells for each row of the element's table.
 */
class ArticleTableCard(parent: ViewGroup, holder: CardHolder<HElement>?) : ArticleCard(parent, holder) {

    override fun layoutResId() = R.layout.article_table_item

    override fun bind(view: View, model: HElement, position: Int) {
        super.bind(view, model, position)
        val table = view.findViewById<TableLayout>(R.id.table)
        // Clearing first keeps a recycled card from showing the previous element's rows.
        table.removeAllViews()
        val padding = ThemeColors.instance.spacing(view.context)
        // A missing table or row list leaves the table empty.
        model.table?.rows?.forEach { cells ->
            val row = TableRow(view.context)
            cells.forEach {
                row.addView(TextView(view.context).apply {
                    text = it
                    setPadding(padding, padding, padding, padding)
                })
            }
            table.addView(row)
        }
    }
}
