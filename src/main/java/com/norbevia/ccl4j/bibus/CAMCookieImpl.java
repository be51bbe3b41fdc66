package com.norbevia.ccl4j.bibus;

import com.norbevia.ccl4j.util.CCLWeb64;

import java.io.UnsupportedEncodingException;

import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Holds CAM passport state built either from an old-style PID or from an encoded cookie. The three
 * configuration flags are not stored; each call reads them from the leading characters of the
 * passport ID.
 */
public class CAMCookieImpl implements CAMCookie
{
    public static final String DELIMITER = ";";
    
    // set and not set flags
    protected static final String FLAG_SET = "1";
    protected static final String FLAG_NOT_SET = "0";
    
    // size of the header for PIDs
    private static final int PID_HEADER_SIZE = 4;
    
    // position of namespaces_configured in pid header
    private static final int PID_HEADER_NAMESPACES_CONFIGURED_FLAG_START = 0;
    private static final int PID_HEADER_NAMESPACES_CONFIGURED_FLAG_END = 1;
    
    // position of anonymous_configured in pid header
    private static final int PID_HEADER_ANONYMOUS_CONFIGURED_FLAG_START = 1;
    private static final int PID_HEADER_ANONYMOUS_CONFIGURED_FLAG_END = 2;
    
    // position of named_user/anonymous in pid header
    private static final int PID_HEADER_NAMED_USER_FLAG_START = 2;
    /**
     * The header flags are the characters at indexes 0, 1 and 2 of the passport ID. Only "1"
     * counts as set.
     */
    private static final int PID_HEADER_NAMED_USER_FLAG_END = 3;
    
    // position of elements in cookie
    private static final int COOKIE_VERSION_POSITION = 0;
    private static final int COOKIE_PASSPORT_ID_POSITION = 1;
    private static final int COOKIE_LOGGING_ENABLED_POSITION = 2;
    private static final int COOKIE_PASSPORT_GENERATION_POSITION = 3;
    /**
     * Order of the semicolon-terminated fields in the decoded cookie. Fields after index 4 are
     * read but ignored.
     */
    private static final int COOKIE_CAN_CALL_LOGON_POSITION = 4;
    
    // namespace for xsi schema
    private static final String XSI_NS_URI = "http://www.w3.org/2001/XMLSchema-instance";
    private static final String XSI_NS_PREFIX = "xsi";
    
    // xml elements that we need to get
    private static final QName XSI_TYPE = QName.get("type",
                XSI_NS_PREFIX,
                XSI_NS_URI );
    private static final String BUS_PASSPORT = "bus:CAMPassport";
    private static final String BUS_SETTINGS = "bus:CAMSettings";
    private static final String XSD_STRING = "xsd:string";
    private static final String XSD_BOOLEAN = "xsd:boolean";
    private static final String XSD_INT = "xsd:int";
    
    // bus namespace
    private static final QName CAM = QName.get("bus:CAM",
                          "http://developer.norbevia.com/schemas/bibus/3/");
        
    // namespaces
    private static final String XSD = "xsd";
    private static final String XSI = "xsi";
    
    /**
     * The passport id associated with this cookie
     */
    private String passportID;
    
    /**
     * The version of the passport
     */
    private int version;
    
    /**
     * For internal use only
     */
    private String action;

    /**
     * True if Logging is enabled in the CM for this passport id
     */
    private boolean loggingEnabled;
    
    /**
     * The "generation" value for this passport.
     */
    private int generation;
    
    /**
     * Whether the current user can call logon.
     */
    private boolean canUserLogon;
    
    /**
     * Don't create a CAMCookieImpl unless you already have a raw
     * cookie value.
     */
    protected CAMCookieImpl()
    {
    }  // constructor()
    
    /**
     * Any field the input does not supply keeps the default set below.
     */
    private CAMCookieImpl(String theCookieValue)
    {
        // initialize default values
        this.version = 0;
        this.action = null;
        this.loggingEnabled = true;
        this.generation = 0;
        this.canUserLogon = true;
        this.passportID = null;
        
        // Null, or input of 4 characters or fewer, keeps every default, including a null passport
        // ID.
        if ((theCookieValue == null) || 
                (theCookieValue.length() <= PID_HEADER_SIZE))
            return;
    
        int startPos = 0;
        
        // detect if the given string is a PID or a raw cookie
        if (theCookieValue.charAt(PID_HEADER_SIZE - 1) == ':')
        {
            // it's a PID not a cookie. We have an old-style PID that
            // simply gets sent around on the request string. 
            // In this case version is 0, action is null, logging
            // enabled is true, and passport generation is 1.
            this.passportID = theCookieValue;
            // Old-style PIDs report generation 1, unlike the 0 default left by an undecodable
            // cookie.
            this.generation = 1;
        } else {
        // else, it's really a cookie
 
                // parse the cookie
                String decodedCookieValue;
                try {
                    // first need to decode it
                    byte[] decodedCookieBytes = CCLWeb64.decode(theCookieValue);
                    decodedCookieValue = new String(decodedCookieBytes, "UTF-8");
                } catch (CCLWeb64.InvalidWeb64Exception iwe) {
                    // Input that is not valid Web64 is parsed as empty text, so the loop never
                    // runs and all defaults stay.
                    decodedCookieValue = "";
                } catch (UnsupportedEncodingException uee) {
                	decodedCookieValue = "";
                }
                
                // Example: decoded text "2;1ab;0;3;1;" gives version 2, ID "1ab", logging off,
                // generation 3 and logon allowed. Text after the last ";" is dropped, so an
                // unterminated final field is lost.
                int tokenLocation = decodedCookieValue.indexOf(DELIMITER, startPos);
                String token = null;
                int elementNumber = 0;
                while ((tokenLocation != -1)  && (startPos < decodedCookieValue.length())){
                        tokenLocation = decodedCookieValue.indexOf(DELIMITER, startPos);
                        // no further delimiter: the remaining text is not a complete element
                        if (tokenLocation == -1)
                                break;
                        token = decodedCookieValue.substring(startPos, tokenLocation);
                        startPos = (tokenLocation + DELIMITER.length());
                        
                        switch (elementNumber){
                        case COOKIE_VERSION_POSITION:
                                // A non-numeric or empty token throws NumberFormatException out of
                                // the constructor and out of createCookie.
                                this.version = Integer.valueOf(token);
                                break;
                        case COOKIE_PASSPORT_ID_POSITION:
                                this.passportID = token;
                                break;
                        case COOKIE_LOGGING_ENABLED_POSITION:
                                // Any token other than "1", including an empty one, means false.
                                this.loggingEnabled = (token.equals(FLAG_SET)) ? true:false;
                                break;
                        case COOKIE_PASSPORT_GENERATION_POSITION:
                                this.generation = Integer.valueOf(token);
                                break;
                        case COOKIE_CAN_CALL_LOGON_POSITION:
                                this.canUserLogon = (token.equals(FLAG_SET)) ? true:false;
                                break;
                        }
                        elementNumber++;
                }
                // Action is never set from the passport value.
                this.action = null;

        }
    }
    
    /**
     * Static factory method
     * @param theCookieValue A raw cookie value
     * @return A CAMCookie
     */
    static public CAMCookie createCookie(String theCookieValue){
        return new CAMCookieImpl(theCookieValue);
    }
    
    /* (non-Javadoc)
     * @see com.norbevia.ccl4j.bibus.CAMCookie#areCamNamespacesConfigured()
     */
    @Override
    public boolean areCamNamespacesConfigured(){
        // An ID that is null or 4 characters or shorter reads as not configured. An old-style PID
        // also passes this length test, so its first character is read as the flag.
        boolean retval = false;
        
        // Do some tests to see if we have a null or empty
        // passport id...
        if ((this.getPassportID() != null) &&
                (this.getPassportID().length() > PID_HEADER_SIZE)){
            
            // retrieve the character in that position
            String flagBit = this.getPassportID().substring(
                    PID_HEADER_NAMESPACES_CONFIGURED_FLAG_START,
                    PID_HEADER_NAMESPACES_CONFIGURED_FLAG_END);

            // It's enabled if the bit is set to 1
            if (flagBit.equals(FLAG_SET))
                retval = true;
            else 
                retval = false;
        }
        
        return retval;
    }

    /* 
     * @see com.norbevia.ccl4j.bibus.CAMCookie#asXML()
     */
    @Override
    public Element asXML() throws DocumentException
    {
        // Child elements are added in a fixed order. The action element appears only after
        // setAction with a non-null value, and id only when a passport ID exists. The three flag
        // elements come from the passport ID, not from stored fields.
        Element camElement = DocumentHelper.createElement(CAM);
        camElement.addNamespace(XSI, XSI_NS_URI);
        camElement.addNamespace(XSD, "http://www.w3.org/2001/XMLSchema");
        // The root's xsi:type carries the qualified name "bus:CAM".
        camElement.addAttribute(XSI_TYPE, CAM.getQualifiedName());
        
        // action element
        if (action != null)
        {
            Element actionElement = camElement.addElement("action");
            actionElement.addText(action);
        }
        
        // passport element
        Element camPassportElement = camElement.addElement("CAMPassport");
        camPassportElement.addAttribute(XSI_TYPE, BUS_PASSPORT);
        Element canCallLogonElement = camPassportElement.addElement("canCallLogon");
        canCallLogonElement.addAttribute(XSI_TYPE, XSD_BOOLEAN);
        canCallLogonElement.addText(Boolean.toString(this.canCurrentUserCallLogon()));
        Element generationElement = camPassportElement.addElement("generation");
        generationElement.addAttribute(XSI_TYPE, XSD_INT);
        generationElement.addText(Integer.toString(this.getPassportGeneration()));
        if(this.passportID != null){
                Element idElement = camPassportElement.addElement("id");
                idElement.addAttribute(XSI_TYPE, XSD_STRING);
                idElement.addText(this.getPassportID());
        }
        Element logEnabledElement = camPassportElement.addElement("logEnabled");
        logEnabledElement.addAttribute(XSI_TYPE, XSD_BOOLEAN);
        logEnabledElement.addText(Boolean.toString(this.isLoggingEnabled()));
        
        Element isAnonymousElement = camPassportElement.addElement("isAnonymous");
        isAnonymousElement.addAttribute(XSI_TYPE, XSD_BOOLEAN);
        isAnonymousElement.addText(Boolean.toString(this.isCurrentUserAnonymous()));
        
        // setting element
        Element camSettingsElement = camElement.addElement("settings");
        camSettingsElement.addAttribute(XSI_TYPE, BUS_SETTINGS);
        Element anonymousAllowedElement = camSettingsElement.addElement("anonymousAllowed");
        anonymousAllowedElement.addAttribute(XSI_TYPE, XSD_BOOLEAN);
        anonymousAllowedElement.addText(Boolean.toString(this.isCamConfiguredForAnonymous()));
        Element namespacesConfiguredElement = camSettingsElement.addElement("namespacesConfigured");
        namespacesConfiguredElement.addAttribute(XSI_TYPE, XSD_BOOLEAN);
        namespacesConfiguredElement.addText(Boolean.toString(this.areCamNamespacesConfigured()));
        
        return camElement;
    } // asXML()
    
    /* 
     * @see com.norbevia.ccl4j.bibus.CAMCookie#asXMLString()
     */
    @Override
    public String asXMLString() throws DocumentException
    {
        return asXML().asXML();
    }
    
    /* 
     * @see com.norbevia.ccl4j.bibus.CAMCookie#canCurrentUserCallLogon()
     */
    @Override
    public boolean canCurrentUserCallLogon()
    {
        return canUserLogon;
    }
    
    protected String getAction()
    {
        return this.action;
    }
    
    /* 
     * @see com.norbevia.ccl4j.bibus.CAMCookie#getPassportGeneration()
     */
    @Override
    public int getPassportGeneration()
    {
        return this.generation;
    }
    
    /* 
     * @see com.norbevia.ccl4j.bibus.CAMCookie#getPassportID()
     */
    @Override
    public String getPassportID()
    {
        return passportID;
    }

    /* 
     * @see com.norbevia.ccl4j.bibus.CAMCookie#getVersion()
     */
    @Override
    public int getVersion()
    {
        return this.version;
    }

    /* 
     * @see com.norbevia.ccl4j.bibus.CAMCookie#isCamConfiguredForAnonymous()
     */
    @Override
    public boolean isCamConfiguredForAnonymous(){
        // Uses the same length rule as areCamNamespacesConfigured, reading the character at index
        // 1.
        boolean retval = false;
        
        // Do some tests to see if we have a null or empty
        // passport id...
        if ((this.getPassportID() != null) &&
                (this.getPassportID().length() > PID_HEADER_SIZE)){
            
            // retrieve the character in that position
            String flagBit = this.getPassportID().substring(
                    PID_HEADER_ANONYMOUS_CONFIGURED_FLAG_START,
                    PID_HEADER_ANONYMOUS_CONFIGURED_FLAG_END);

            // It's enabled if the bit is set to 1
            if (flagBit.equals(FLAG_SET))
                retval = true;
            else 
                retval = false;
        }
        
        return retval;
    }

    /* 
     * @see com.norbevia.ccl4j.bibus.CAMCookie#isCurrentUserAnonymous()
     */
    @Override
    public boolean isCurrentUserAnonymous(){
        // The result is inverted compared with the other flag checks. A missing or short ID gives
        // false (not anonymous), while any character other than "1" at index 2 gives true.
        boolean retval = false;
        
        // Do some tests to see if we have a null or empty
        // passport id...
        if ((this.getPassportID() != null) &&
                (this.getPassportID().length() > PID_HEADER_SIZE)){
            
            // retrieve the character in that position
            String flagBit = this.getPassportID().substring(
                    PID_HEADER_NAMED_USER_FLAG_START,
                    PID_HEADER_NAMED_USER_FLAG_END);

            // It's enabled if the bit is set to 1. For anonymous
            // it's 0
            if (flagBit.equals(FLAG_SET))
                retval = false;
            else 
                retval = true;
        }
        
        return retval;
    }

    /* 
     * @see com.norbevia.ccl4j.bibus.CAMCookie#isLoggingEnabled()
     */
    @Override
    public boolean isLoggingEnabled()
    {
        return loggingEnabled;
    }
    
    /* 
     * @see com.norbevia.ccl4j.bibus.CAMCookie#setAction(java.lang.String)
     */
    @Override
    public void setAction( java.lang.String actionName )
    {
        // The constructor always leaves action null, so this is the only way an action element
        // reaches asXML.
        this.action = actionName;
    }
    
    protected void setCanCurrentUserCallLogon( boolean canLogon )
    {
        this.canUserLogon = canLogon;
    }

    protected void setLoggingEnabled(boolean flag)
    {
        this.loggingEnabled = flag;
    }
    
    protected void setPassportGeneration( int genNumber )
    {
        this.generation = genNumber;
    }
    
    protected void setPassportID( java.lang.String passport )
    {
        passportID = passport;
    }
    
    protected void setVersion( int versionNo )
    {
        this.version = versionNo;
    }
    
} // class
