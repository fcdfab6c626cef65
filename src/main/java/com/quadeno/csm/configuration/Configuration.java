/*
 * Abstract configuration source: subclasses supply raw string, list and service lookups by
 * category and key, and this class layers typed getters on top. Each typed getter calls getConfig,
 * then parses. Variants without a default treat a null value as missing and throw ConfigException;
 * variants with a default return it only when the value is null. A present but unparsable value
 * throws ConfigException in both variants, so a default never hides a malformed entry.
 */
package com.quadeno.csm.configuration;

import com.quadeno.csm.thrift.TServiceConfig;

import java.util.Objects;

public abstract class Configuration {

    public abstract String getConfig (String category, String conf);

    public abstract String[] getListConfig (String category, String conf);
    public abstract TServiceConfig getServiceConfig (String category, String conf) throws ConfigException ;

//------------ int configuration
    public int getInt (String category, String conf) throws ConfigException {
        String value = getConfig(category, conf);
        try {
            // requireNonNull turns a missing value into a NullPointerException, which the second
            // catch reports as not found, e.g. "Configuration not found: db::port".
            return Integer.parseInt(Objects.requireNonNull(value));
        } catch (NumberFormatException e) {
            throw new ConfigException("Invalid integer: " + value +
                ", configuration: " + category + "::" + conf, e);
        } catch (NullPointerException e) {
            throw new ConfigException("Configuration not found: " + category + "::" + conf, e);
        }
    }
    public int getInt (String category, String conf, int def) throws ConfigException {
        String value = getConfig(category, conf);
        // Only null falls back to def; any present text, such as "12a", still goes to parseInt and
        // fails with ConfigException.
        if (value == null)
            return def;
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new ConfigException("Invalid integer: " + value +
                ", configuration: " + category + "::" + conf, e);
        }
    }
//---------- long configuration
    public long getLong (String category, String conf) throws ConfigException {
        String value = getConfig(category, conf);
        try {
            // Same missing and invalid handling as getInt but with long range, so "3000000000"
            // parses here while getInt rejects it.
            return Long.parseLong(Objects.requireNonNull(value));
        } catch (NumberFormatException e) {
            throw new ConfigException("Invalid long integer: " + value
                +", configuration: " + category + "::" + conf, e);
        } catch (NullPointerException e) {
            throw new ConfigException("Configuration not found: " + category + "::" + conf, e);
        }
    }
    public long getLong (String category, String conf, long def) throws ConfigException {
        String value = getConfig(category, conf);
        if (value == null)
            return def;
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            throw new ConfigException("Invalid long integer: " + value
                +", configuration: " + category + "::" + conf, e);
        }
    }
//---------------- boolean configuration
public boolean getBool (String category, String conf) throws ConfigException {
        String value = getConfig(category, conf);
        if (value == null)
            throw new ConfigException("Configuration not found: " + category + "::" + conf, null);
        // Matching is exact and case-sensitive: "true", "yes" and "1" give true, while "TRUE" or
        // "on" reach default and throw.
        switch (value) {
            case "yes":
            case "true":
            case "1":
                return true;
            case "no":
            case "false":
            case "0":
                return false;
            default:
                throw new ConfigException("Invalid boolean value: " + value
                    +", configuration: " + category + "::" + conf, null);
        }
    }
/**
 * Accepts the same literals as getBool above; only a null value yields def.
 */
public boolean getBool (String category, String conf, boolean def) throws ConfigException {
        String value = getConfig(category, conf);
        if (value == null)
            return def;
        switch (value) {
            case "yes":
            case "true":
            case "1":
                return true;
            case "no":
            case "false":
            case "0":
                return false;
            default:
                throw new ConfigException("Invalid boolean value: " + value
                    +", configuration: " + category + "::" + conf, null);
        }
    }
}
