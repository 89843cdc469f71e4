package base.app.core.util

/**
 * The flag itself, for a check written as a call.
 */
fun Boolean.checkFlag(): Boolean = this
