package app.context;

/** The default bodies of CoroutineContext.plus and of CoroutineContext.Element.get and minusKey. */
public final class ContextDefaults {
    public static ContextNode plus(ContextNode self, ContextNode context) {
        return context == EmptyContext.INSTANCE ? self : (ContextNode) context.fold(self, new ContextOperation(1));
    }

    public static ContextElement get(ContextElement self, ContextKey key) {
        return self.getKey().equals(key) ? self : null;
    }

    public static ContextNode minusKey(ContextElement self, ContextKey key) {
        return self.getKey().equals(key) ? EmptyContext.INSTANCE : self;
    }
}
