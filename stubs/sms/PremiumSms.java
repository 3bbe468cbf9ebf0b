/*
 * Stand-in for the operator's premium-SMS billing, which can't be had here. It charges nothing:
 * every payment answers unpaid. Only test code sets paid.
 */
package sms;

public final class PremiumSms {

    public static boolean paid = false;

    /**
     * Sends the premium message with the given code; true once the operator has charged it.
     */
    public static boolean send(String code) {
        return code != null && paid;
    }
}
