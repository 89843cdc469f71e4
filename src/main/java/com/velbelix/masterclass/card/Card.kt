/*
 * Base of the list cards. A subclass names its layout, adds binders, and bind runs those binders
 * in the order they were added.
 */
package com.velbelix.masterclass.card

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import org.jetbrains.anko.AnkoLogger

/**
 * One card: its layout is inflated for the parent (with the parent's layout params) when the card
 * is made, and bind fills it with a model.
 */
abstract class Card<T>(parent: ViewGroup, val holder: CardHolder<T>?) : AnkoLogger {

    /**
     * Inflation runs in the base initializer, so layoutResId is called before a subclass's own
     * fields are set and must not depend on them.
     */
    val containerView: View = LayoutInflater.from(parent.context).inflate(layoutResId(), parent, false)

    private val binders = mutableListOf<CardBinder<T>>()

    abstract fun layoutResId(): Int

    open fun bind(view: View, model: T, position: Int) {
        binders.forEach { it.bind(view, model, position) }
    }

    fun addBinders(vararg binders: CardBinder<T>) {
        this.binders.addAll(binders)
    }
}
