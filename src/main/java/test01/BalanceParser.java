/*
 * Scans the line-separated response for a "balance" line and stores the integer on the next line,
 * stopping at the first match.
 */
package test01;

public class BalanceParser extends ResponseParser {
	
	public int balance = 0;
	
	public void parseResponse (String src)  {
		StringReader sr = new StringReader(src);
		String s = sr.readString();
		while (s != null)  {
			if (s.equals ("balance"))  {
				balance =  Integer.parseInt (sr.readString());
				break;
			}
			s = sr.readString();
		}
	}
}
