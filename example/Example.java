import com.ibm.norbevia.ccl4j.xss.XSSEncoder;
import com.norbevia.ccl4j.bibus.CAMCookieImpl;

/**
 * A short example of the library: encodes a text for XSS and reads a cookie value or old-style
 * PID. Arguments: a text, then a cookie value or PID.
 */
public class Example
{
    /**
     * @param args the text, then the cookie value or old-style PID
     * @throws Exception if the cookie's XML can not be built
     */
    public static void main(String[] args) throws Exception
    {
        System.out.println(XSSEncoder.tpXSSEncode(args[0]));
        StringBuffer found = new StringBuffer();
        System.out.println(XSSEncoder.containsXSSChar(args[0], found) + " " + found);
        System.out.println(CAMCookieImpl.createCookie(args[1]).asXMLString());
    }
}
