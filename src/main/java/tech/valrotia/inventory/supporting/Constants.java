/*
 * Defines -1 as the sentinel for undefined identifiers and plans.
 */
package tech.valrotia.inventory.supporting;

public class Constants {
    /**
     * Private constructor blocks instantiation.
     */
    private Constants() {}

    public static final long UNDEFINED_IDENTIFIER_VALUE = -1;
    public static final long UNDEFINED_PLAN_VALUE = -1;
}
