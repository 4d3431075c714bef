/*
 * Checks that logEvent writes one log message naming every plug-in parameter. It attaches a
 * collecting appender to the logger of SimpleLoggingWithLog4j, then calls logEvent with a
 * two-entry parameter table. Every other LogiPluginObjects10 value is null.
 */
package com.dratalor.plugins;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Test;

import com.logixml.plugins.LogiPluginObjects10;

public class SimpleLoggingWithLog4jTest
{
    @Test
    public void logEventLogsEachParameterOnce()
    {
        final List<String> messages = new ArrayList<String>();
        // The appender sits on the logger for SimpleLoggingWithLog4j, so it only collects what is
        // logged through that logger or its children.
        Logger.getLogger(SimpleLoggingWithLog4j.class).addAppender(new AppenderSkeleton()
        {
            protected void append(LoggingEvent event)
            {
                messages.add(event.getRenderedMessage());
            }

            public void close()
            {
            }

            public boolean requiresLayout()
            {
                return false;
            }
        });
        Hashtable<String, String> parameters = new Hashtable<String, String>();
        parameters.put("Event", "Orders viewed");
        parameters.put("User", "demo");

        new SimpleLoggingWithLog4j().logEvent(new LogiPluginObjects10(null, null, parameters, null, null, null, null, null));

        String message = messages.get(0);
        // Hashtable gives no fixed iteration order, so the expected text follows whichever
        // parameter the message starts with. Either way each entry appears as Name: "Value",
        // joined by ", ".
        String expected = message.startsWith("Event")
                ? "Event: \"Orders viewed\", User: \"demo\"" : "User: \"demo\", Event: \"Orders viewed\"";
        assertEquals(expected, message);
        // One logEvent call must give exactly one message, not one per parameter.
        assertEquals(1, messages.size());
    }
}
