/*
 * Stores the number after a "last_version" line; if several appear, the last one wins.
 */
package test01;

public class VersionParser extends ResponseParser  {

	public int last_version = 0;

	public void parseResponse (String src)  {
		StringReader sr = new StringReader (src);
		String s = sr.readString();
		while (s != null)  {
			if (s.equals ("last_version"))  {
				last_version = Integer.parseInt (sr.readString());
			}
			s = sr.readString();
		}
	}
}
