package com.telmerex.personalization;

/**
 * A named characteristic (a name and a value) of a web site user, as the personalization API shows it.
 */
public interface CustomerCharacteristic {
}
