package exceptions;

import kotlin.NoWhenBranchMatchedException;

/** kotlin.NoWhenBranchMatchedException: a when over a sealed type met no branch. */
public final class UnexpectedResultException extends NoWhenBranchMatchedException {
}
