/*
 * Keeps the eight constructor values and returns them unchanged. Both request-parameter lists are
 * rebuilt from the request's parameter map on each call, and addDebugMessage only prints to
 * standard output.
 */
package com.logixml.plugins;

// Stand-in for what the report server hands each plug-in call: the call's plug-in parameters, the
// report definition and its plug-in call element, the data files and the web request's objects.

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import system.Xml.XmlNode;

public class LogiPluginObjects10
{
    private final String currentDefinition;
    private final XmlNode currentElement;
    private final Hashtable<String, String> pluginParameters;
    private final String currentDataFile;
    private final String returnedDataFile;
    private final HttpServletRequest request;
    private final HttpServletResponse response;
    private final ServletContext currentHttpContext;

    public LogiPluginObjects10(String currentDefinition, XmlNode currentElement, Hashtable<String, String> pluginParameters,
            String currentDataFile, String returnedDataFile, HttpServletRequest request, HttpServletResponse response,
            ServletContext currentHttpContext)
    {
        this.currentDefinition = currentDefinition;
        this.currentElement = currentElement;
        this.pluginParameters = pluginParameters;
        this.currentDataFile = currentDataFile;
        this.returnedDataFile = returnedDataFile;
        this.request = request;
        this.response = response;
        this.currentHttpContext = currentHttpContext;
    }

    public Hashtable<String, String> getPluginParameters()
    {
        return pluginParameters;
    }

    public String getCurrentDefinition()
    {
        return currentDefinition;
    }

    public XmlNode getCurrentElement()
    {
        return currentElement;
    }

    public String getCurrentDataFile()
    {
        return currentDataFile;
    }

    public String getReturnedDataFile()
    {
        return returnedDataFile;
    }

    public HttpServletRequest getRequest()
    {
        return request;
    }

    public HttpServletResponse getResponse()
    {
        return response;
    }

    public ServletContext getCurrentHttpContext()
    {
        return currentHttpContext;
    }

    public ArrayList<String> getRequestParameterNames()
    {
        return requestParameters(true);
    }

    // In step with getRequestParameterNames: one entry for each value of each request parameter.
    public ArrayList<String> getRequestParameterValues()
    {
        return requestParameters(false);
    }

    private ArrayList<String> requestParameters(boolean names)
    {
        ArrayList<String> list = new ArrayList<String>();
        for (Map.Entry<String, String[]> parameter : request.getParameterMap().entrySet())
            for (String value : parameter.getValue())
                list.add(names ? parameter.getKey() : value);
        return list;
    }

    public void addDebugMessage(String indent, String source, String message)
    {
        System.out.println(indent + source + ": " + message);
    }
}
