/*
 * Keeps a context as a chain in which each node holds one element and a left part ending in a
 * single element, so later additions sit outermost. Lookup, removal, equality and printing walk
 * this chain, and no method changes an existing node.
 */
package app.context

import app.context.ContextDefaults.plus as plusContext
import java.io.Serializable

class CombinedContext(
    @JvmField val element: app.context.ContextElement,
    @JvmField val left: app.context.ContextNode
) : ContextNode, Serializable {

    override operator fun plus(context: ContextNode): ContextNode =
        plusContext(this, context)

    override fun fold(initial: Any?, operation: Function2<Any?, Any?, Any?>): Any? =
        operation(left.fold(initial, operation), element)

    /**
     * Asks the outermost element first, so when two elements answer one key, the one added later
     * wins.
     */
    override operator fun get(key: ContextKey<*>): ContextElement? {
        var cur: CombinedContext = this
        while (true) {
            cur.element[key]?.let { return it }
            val next = cur.left
            if (next is CombinedContext) cur = next else return next[key]
        }
    }

    // Number of elements in this chain; the innermost left is a single element.
    private fun size(): Int {
        var cur: CombinedContext = this
        // Counts this element and its left, so a node over a node over one element gives 3.
        var size = 2
        while (true) {
            cur = cur.left as? CombinedContext ?: return size
            size++
        }
    }

    private fun contains(element: ContextElement): Boolean =
        get(element.key) == element

    private fun containsAll(context: CombinedContext): Boolean {
        var cur: CombinedContext = context
        while (true) {
            if (!contains(cur.element)) return false
            val next = cur.left
            if (next is CombinedContext) {
                cur = next
            } else {
                return contains(next as ContextElement)
            }
        }
    }

    /**
     * Two chains are equal when they hold the same count and each element of this is found in
     * other, in any order. The summed hashCode below is likewise independent of order.
     */
    override fun equals(other: Any?): Boolean =
        this === other || other is CombinedContext &&
            other.size() == size() && other.containsAll(this)

    override fun hashCode(): Int = left.hashCode() + element.hashCode()

    override fun minusKey(key: ContextKey<*>): ContextNode {
        element[key]?.let { return left }
        val newLeft = left.minusKey(key)
        return when {
            // An unchanged left keeps this node instead of allocating a new one, and an emptied
            // left leaves just this element.
            newLeft === left -> this
            newLeft === EmptyContext.INSTANCE -> element
            else -> CombinedContext(element, newLeft)
        }
    }

    override fun toString(): String =
        "[" + fold("") { acc, element -> acc as String
            if (acc.isEmpty()) element.toString() else "$acc, $element"
        } + "]"
}
