package app.util

import app.context.ContextNode

/** CoroutineContext.plus's default body: adds [context]'s elements to [self], newest last. */
fun plusContext(self: ContextNode, context: ContextNode): ContextNode = support.ErrorLog.plus(self, context)

/** Kotlin's Char.isWhitespace(). */
fun isWhitespaceOrSpace(c: Char): Boolean = c.isWhitespace()
