/*
 * Checks how cookies are parsed from old-style PIDs and from Web64 text of ';'-terminated fields,
 * which defaults survive unreadable input, which flags come from the passport ID, and what XML is
 * written. assertDefaults holds the values that no field has set.
 */
package com.norbevia.ccl4j.bibus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.dom4j.Element;
import org.junit.jupiter.api.Test;

class CAMCookieImplTest
{
    private static String web64(String decoded)
    {
        // Uses the URL-safe alphabet with padding, which the URL decoder in CCLWeb64 accepts.
        return Base64.getUrlEncoder().encodeToString(decoded.getBytes(StandardCharsets.UTF_8));
    }

    private static void assertDefaults(CAMCookie cookie, int generation)
    {
        assertEquals(0, cookie.getVersion());
        assertEquals(generation, cookie.getPassportGeneration());
        assertTrue(cookie.isLoggingEnabled());
        assertTrue(cookie.canCurrentUserCallLogon());
    }

    @Test
    void oldStylePidIsKeptAsPassportID()
    {
        // A colon marks an old-style PID: the whole value is the ID and the generation becomes 1.
        CAMCookie cookie = CAMCookieImpl.createCookie("101:abcdef");
        assertEquals("101:abcdef", cookie.getPassportID());
        assertDefaults(cookie, 1);
    }

    @Test
    void web64CookieFillsEveryField()
    {
        // Fields run version, ID, logging, generation, canCallLogon, each ended by ';'; a '0'
        // turns a flag off.
        String value = web64("3;011?>x;0;7;0;");
        // The test text is chosen so its encoding contains '_', proving the URL-safe alphabet is
        // used.
        assertTrue(value.contains("_"));
        CAMCookie cookie = CAMCookieImpl.createCookie(value);
        assertEquals(3, cookie.getVersion());
        assertEquals("011?>x", cookie.getPassportID());
        assertFalse(cookie.isLoggingEnabled());
        assertEquals(7, cookie.getPassportGeneration());
        assertFalse(cookie.canCurrentUserCallLogon());
    }

    @Test
    void unreadableOrShortValuesKeepTheDefaults()
    {
        // Invalid Web64, null and a PID with nothing after the colon all leave the ID null and the
        // generation 0.
        for (String value : new String[] { "not*web64", null, "101:" })
        {
            CAMCookie cookie = CAMCookieImpl.createCookie(value);
            assertNull(cookie.getPassportID(), String.valueOf(value));
            assertDefaults(cookie, 0);
        }
    }

    @Test
    void unterminatedLastFieldIsDropped()
    {
        // The trailing '0' has no ';', so it is ignored and logging keeps its default true.
        CAMCookie cookie = CAMCookieImpl.createCookie(web64("2;1ab;0"));
        assertEquals("1ab", cookie.getPassportID());
        assertTrue(cookie.isLoggingEnabled());
    }

    @Test
    void headerFlagsComeFromThePassportID()
    {
        CAMCookie named = CAMCookieImpl.createCookie("101:abcdef");
        // The first ID character gives areCamNamespacesConfigured and the second
        // isCamConfiguredForAnonymous, as the '101' and '010' headers show.
        assertTrue(named.areCamNamespacesConfigured());
        assertFalse(named.isCamConfiguredForAnonymous());
        assertFalse(named.isCurrentUserAnonymous());

        CAMCookie anonymous = CAMCookieImpl.createCookie("010:abcdef");
        assertFalse(anonymous.areCamNamespacesConfigured());
        assertTrue(anonymous.isCamConfiguredForAnonymous());
        assertTrue(anonymous.isCurrentUserAnonymous());

        // A three-character ID gives false for every flag, even with the header that makes the PID
        // above anonymous.
        CAMCookie shortID = CAMCookieImpl.createCookie(web64("1;010;1;1;1;"));
        assertFalse(shortID.areCamNamespacesConfigured());
        assertFalse(shortID.isCamConfiguredForAnonymous());
        assertFalse(shortID.isCurrentUserAnonymous());
    }

    @Test
    void asXMLWritesThePassport() throws Exception
    {
        CAMCookie cookie = CAMCookieImpl.createCookie(web64("2;110xyz;1;4;0;"));
        Element cam = cookie.asXML();
        assertEquals("bus:CAM", cam.getQualifiedName());
        // No action element appears until setAction is called.
        assertNull(cam.element("action"));
        Element passport = cam.element("CAMPassport");
        assertEquals("false", passport.elementText("canCallLogon"));
        assertEquals("4", passport.elementText("generation"));
        assertEquals("110xyz", passport.elementText("id"));
        assertEquals("true", passport.elementText("logEnabled"));
        assertEquals("true", passport.elementText("isAnonymous"));
        assertEquals("true", cam.element("settings").elementText("anonymousAllowed"));
        assertEquals("true", cam.element("settings").elementText("namespacesConfigured"));
        // Only the string form shows the xsi:type attribute written on id.
        assertTrue(cookie.asXMLString().contains("<id xsi:type=\"xsd:string\">110xyz</id>"));
    }

    @Test
    void setActionAddsTheActionElementFirst() throws Exception
    {
        CAMCookie cookie = CAMCookieImpl.createCookie("101:abcdef");
        cookie.setAction("logoff");
        // The action must be the first child of bus:CAM, ahead of CAMPassport.
        Element first = (Element) cookie.asXML().elements().get(0);
        assertEquals("action", first.getName());
        assertEquals("logoff", first.getText());
    }
}
