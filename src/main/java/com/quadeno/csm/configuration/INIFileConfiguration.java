/*
 * Reads configuration from an INI file through Apache Commons HierarchicalINIConfiguration, using
 * sections as categories and keys as entries. getServiceConfig builds a TServiceConfig from keys
 * prefixed by the service name, with defaults for everything except host and port, and adds an
 * alternate endpoint when altHost is set.
 */
package com.quadeno.csm.configuration;

import com.quadeno.csm.thrift.TServiceConfig;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.HierarchicalINIConfiguration;
import org.apache.commons.configuration.SubnodeConfiguration;
import org.apache.log4j.Logger;

/**
 * configuration read from an INI file
 */
public class INIFileConfiguration extends Configuration{

    private static final Logger logger = Logger.getLogger(INIFileConfiguration.class);

    private final HierarchicalINIConfiguration conf;

    public INIFileConfiguration (String filename) throws ConfigException {
        try {
            this.conf = new HierarchicalINIConfiguration(filename);
        } catch (ConfigurationException e) {
            throw new ConfigException("Invalid configuration file.", e);
        }
    }

	@Override
    public String getConfig (String category, String conf) {
       // getString returns null for an absent key, which is the case the typed getters in
       // Configuration check for.
       return this.conf.getSection(category).getString(conf);
    }

	@Override
	public String[] getListConfig (String category, String conf){
		return this.conf.getSection(category).getStringArray(conf);
    }
    
	@Override
    public TServiceConfig getServiceConfig(String category, String conf) throws ConfigException {
        SubnodeConfiguration node = this.conf.getSection(category);
        // A double dot escapes a literal dot in HierarchicalINIConfiguration keys, so this reads a
        // key such as "search.host".
        String host = node.getString(conf + "..host");
        if (host == null)
            throw new ConfigException("Configuration of service " + category +
                "::" + conf + " is not found.", null);
        TServiceConfig sc = new TServiceConfig(
            category,
            conf,
            host,
            node.getInt(conf + "..port"),
            node.getInt(conf + "..timeout", 1000),
            node.getInt(conf + "..connectTimeout", 1000),
            node.getBoolean(conf + "..framed", true),
            node.getInt(conf + "..maxConnection", 10),
            node.getInt(conf + "..initConnection", 2)
        );
        host = node.getString(conf + "..altHost");
        if (host != null) {
            sc.setAltHost(host);
            // altPort is read through getInt, so once altHost is present a missing or non-numeric
            // altPort throws ConfigException.
            sc.setAltPort(getInt(category, conf + "..altPort"));
        }
        return sc;
    }



}
