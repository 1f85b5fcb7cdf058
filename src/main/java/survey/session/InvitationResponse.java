/*
 * The four replies to a survey invitation. CachedRequest encodes them as measure codes 1 to 4, in
 * this order.
 */
package survey.session;

public enum InvitationResponse {
    SHOW,
    DOES_NOT_PARTICIPATE,
    PARTICIPATE,
    OPT_OUT,
}
