/*
 * Writes each plugin parameter as key: "value", comma-separated, in one info-level log line.
 */
package com.dratalor.plugins;

import com.logixml.plugins.LogiPluginObjects10;

import java.util.Set;

import org.apache.log4j.Logger;

public class SimpleLoggingWithLog4j
{
	static Logger log = Logger.getLogger(SimpleLoggingWithLog4j.class); 

    public void logEvent(LogiPluginObjects10 obj)
    {
        Set<String> keys = obj.getPluginParameters().keySet();
        String stringtolog = "";
        for (String key : keys){
        	stringtolog += key + ": \"" + obj.getPluginParameters().get(key) + "\", ";
        }
        // drop the trailing separator
        stringtolog = stringtolog.replaceAll(", $", "");
		// With no parameters this logs an empty message; two parameters a=1, b=2 give a: "1", b:
		// "2".
		log.info(stringtolog);
    } 
}
