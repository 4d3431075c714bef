/*
 * Takes a definition file, a data file and a URL, and walks every element carrying both ClassName
 * and MethodName in document order. For each one it gathers the direct PluginParameter children
 * into the parameter table and calls the public method on a new instance by reflection. Each call
 * gets its own mock response, a request rebuilt from the URL and a randomly named returned-data
 * file in the temp directory. It prints the redirect, cookies and whether that file was written,
 * and exits 1 if any plug-in method threw.
 */
package com.dratalor.example;

// Plays the report server's part: for each element of a report definition that names a plug-in's
// ClassName and MethodName, it builds the call's LogiPluginObjects10, calls the plug-in and prints
// what the browser would get.

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Hashtable;
import java.util.UUID;

import javax.servlet.http.Cookie;

import org.apache.log4j.BasicConfigurator;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletContext;

import com.logixml.plugins.LogiPluginObjects10;

import system.Xml.XmlDocument;
import system.Xml.XmlNode;
import system.Xml.XmlNodeList;

public class PluginHost
{
    public static void main(String[] args) throws Exception
    {
        // A wrong argument count exits with status 2, distinct from the 1 for a failed plug-in.
        if (args.length != 3)
        {
            System.err.println("Usage: PluginHost DEFINITION DATAFILE URL");
            System.exit(2);
        }
        // Gives log4j a console appender before any plug-in logs.
        BasicConfigurator.configure();
        String definition = new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8);
        XmlDocument document = new XmlDocument();
        document.LoadXml(definition);
        boolean failed = false;
        XmlNode call;
        // XPath positions start at 1, and the parenthesised expression numbers matches across the
        // whole document, nested ones included. The loop stops at the first index with no match.
        for (int i = 1; (call = document.SelectSingleNode("(//*[@ClassName and @MethodName])[" + i + "]")) != null; i++)
        {
            String className = attribute(call, "ClassName"), methodName = attribute(call, "MethodName");
            Hashtable<String, String> parameters = new Hashtable<String, String>();
            XmlNodeList children = call.get_ChildNodes();
            // Only direct children count. A repeated Name keeps the last Value, and a missing Name
            // or Value gives null, which Hashtable rejects with NullPointerException.
            for (int c = 0; c < children.get_Count(); c++)
                if (children.Item(c).get_Name().equals("PluginParameter"))
                    parameters.put(attribute(children.Item(c), "Name"), attribute(children.Item(c), "Value"));
            // A fresh random name per call keeps one call's returned file from making another's
            // look written.
            File returned = new File(System.getProperty("java.io.tmpdir"), "rdReturned-" + UUID.randomUUID() + ".xml");
            MockHttpServletResponse response = new MockHttpServletResponse();
            // The web application's root is the current directory, so /rdDownload is ./rdDownload.
            LogiPluginObjects10 objects = new LogiPluginObjects10(definition, call, parameters, args[1], returned.getPath(),
                    request(args[2]), response, new MockServletContext("file:" + System.getProperty("user.dir")));

            System.out.println("Calling " + className + "." + methodName);
            try
            {
                // Only exceptions thrown by the plug-in method arrive as InvocationTargetException
                // and are counted. A missing class or method, or a failing constructor, ends main
                // with that exception.
                Class<?> plugin = Class.forName(className);
                plugin.getMethod(methodName, LogiPluginObjects10.class).invoke(plugin.newInstance(), objects);
            }
            catch (InvocationTargetException e)
            {
                System.out.println("The plug-in failed: " + e.getCause());
                failed = true;
            }
            // getRedirectedUrl stays null unless the plug-in called sendRedirect.
            if (response.getRedirectedUrl() != null)
                System.out.println("Redirect: " + response.getRedirectedUrl());
            for (Cookie cookie : response.getCookies())
                System.out.println("Cookie: " + cookie.getName() + "=" + cookie.getValue());
            System.out.println("Returned data file: " + returned + (returned.exists() ? "" : " (not written)"));
        }
        System.exit(failed ? 1 : 0);
    }

    /**
     * Returns null when the node has no such attribute.
     */
    private static String attribute(XmlNode node, String name)
    {
        XmlNode attribute = node.get_Attributes().GetNamedItem(name);
        return attribute == null ? null : attribute.get_Value();
    }

    // A GET request for the URL, with the parameters of its query string.
    private static MockHttpServletRequest request(String url) throws Exception
    {
        // URI rejects unescaped characters such as spaces with URISyntaxException. getRawPath
        // keeps percent escapes in the request URI.
        URI uri = new URI(url);
        MockHttpServletRequest request = new MockHttpServletRequest("GET", uri.getRawPath());
        request.setScheme(uri.getScheme());
        request.setServerName(uri.getHost());
        // Without an explicit port, the scheme's default is used: 443 for https, otherwise 80.
        request.setServerPort(uri.getPort() >= 0 ? uri.getPort() : "https".equals(uri.getScheme()) ? 443 : 80);
        request.setQueryString(uri.getRawQuery());
        if (uri.getRawQuery() != null)
            for (String pair : uri.getRawQuery().split("&"))
            {
                // The limit of 2 keeps any later '=' inside the value, and a pair with no '=' gets
                // an empty value. URLDecoder also turns '+' into a space, so a=b%3Dc+d gives a the
                // value "b=c d".
                String[] nameValue = pair.split("=", 2);
                request.addParameter(URLDecoder.decode(nameValue[0], "UTF-8"), nameValue.length > 1 ? URLDecoder.decode(nameValue[1], "UTF-8") : "");
            }
        return request;
    }
}
