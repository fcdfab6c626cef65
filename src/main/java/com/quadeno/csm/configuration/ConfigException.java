/*
 * Checked throwable raised by configuration readers, wrapping a message and cause.
 */
package com.quadeno.csm.configuration;

public class ConfigException extends Throwable {

    public ConfigException (String message, Throwable ex) {
        super(message,ex);
    }
}
