// Stand-in for the io.geewit library class io.geewit.core.utils.enums.Value, which the registry does
// not serve; written from its callers.
package io.geewit.core.utils.enums;

/**
 * An enum constant carrying an int token.
 */
public interface Value {

    int value();
}
