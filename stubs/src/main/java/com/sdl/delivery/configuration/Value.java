/* Stand-in for the SDL delivery configuration library: a single configuration value. */
package com.sdl.delivery.configuration;

import java.math.BigInteger;

/**
 * A configuration value (the text of an attribute or element) with typed accessors.
 */
public final class Value {

    private final String text;

    Value(String text) {
        this.text = text;
    }

    public String asString() {
        return text;
    }

    public long asLong() throws ConfigurationException {
        try {
            return Long.parseLong(text.trim());
        } catch (NumberFormatException | NullPointerException e) {
            throw new ConfigurationException("Configuration value '" + text + "' is not a number", e);
        }
    }

    public BigInteger asBigInteger() throws ConfigurationException {
        try {
            return new BigInteger(text.trim());
        } catch (NumberFormatException | NullPointerException e) {
            throw new ConfigurationException("Configuration value '" + text + "' is not an integer", e);
        }
    }

    @Override
    public String toString() {
        return text;
    }
}
