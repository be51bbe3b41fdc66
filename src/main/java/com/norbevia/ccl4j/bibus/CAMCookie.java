package com.norbevia.ccl4j.bibus;

import org.dom4j.DocumentException;
import org.dom4j.Element;

/**
 * A CAM passport as read from a cookie or an old-style PID.
 */
public interface CAMCookie
{
    /**
     * @return true if CAM namespaces are configured
     */
    public boolean areCamNamespacesConfigured();

    /**
     * @return the passport as a bus:CAM element
     * @throws DocumentException if the XML can not be built
     */
    public Element asXML() throws DocumentException;

    /**
     * @return the passport as XML text
     * @throws DocumentException if the XML can not be built
     */
    public String asXMLString() throws DocumentException;

    /**
     * @return true if the current user can call logon
     */
    public boolean canCurrentUserCallLogon();

    /**
     * @return the passport's generation
     */
    public int getPassportGeneration();

    /**
     * @return the passport ID, or null
     */
    public String getPassportID();

    /**
     * @return the passport's version
     */
    public int getVersion();

    /**
     * @return true if CAM is configured for anonymous access
     */
    public boolean isCamConfiguredForAnonymous();

    /**
     * @return true if the current user is anonymous
     */
    public boolean isCurrentUserAnonymous();

    /**
     * @return true if logging is enabled for this passport
     */
    public boolean isLoggingEnabled();

    /**
     * @param actionName the action written into the XML
     */
    public void setAction(String actionName);
}
