// Stand-in for the io.geewit library class io.geewit.core.utils.enums.EnumUtils, which the registry
// does not serve; written from its callers.
package io.geewit.core.utils.enums;

public final class EnumUtils {

    private EnumUtils() {
    }

    /**
     * The constant of enumClass whose {@link Value#value()} equals token, or defaultEnum if there is none.
     */
    public static <E extends Enum<E> & Value> E forToken(Class<E> enumClass, Integer token, E defaultEnum) {
        if (token != null) {
            for (E constant : enumClass.getEnumConstants()) {
                if (constant.value() == token) {
                    return constant;
                }
            }
        }
        return defaultEnum;
    }
}
