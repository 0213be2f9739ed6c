package base;

import kotlin.Unit;

/** kotlin.Unit. */
public final class UnitValue {
    public static final Unit INSTANCE = Unit.INSTANCE;
}
