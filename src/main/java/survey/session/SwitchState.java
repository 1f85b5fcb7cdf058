/*
 * A two-valued switch that SurveySession uses to turn AppLogger output on or off.
 */
package survey.session;

public enum SwitchState {
    ON, OFF
}
