/*
 * Shares five property-name strings as constants that any implementing class or static import can
 * use without repeating the literals.
 */
package br.com.meldaria.mgeprod.model.utils;

public interface PropertyNameConstants
{
    public static final String TIMER_DURATION = "time_Duration";
    public static final String ERROR_REF = "error_Ref";
    public static final String TEXT_ANNOTATION = "text";
    public static final String CALLED_ELEMENT = "called_Element";
    public static final String PROCESS_REF = "process_Ref";
}
