package com.telmerex.personalization;

/**
 * A named counter of a web site user, raised by the content the user visits, as the personalization API shows it.
 */
public interface TrackingKey {
}
