/*
 * Reads the response line by line and leaves state at the tag of the last "ok", "later" or
 * "denied" line; if none appears, state keeps its previous value.
 */
package test01;

class OkLaterDeniedParser extends ResponseParser  {

	public int state = 0;
	
	public static final int TAG_OK = 1;
	public static final int TAG_LATER = 2;
	public static final int TAG_DENIED = 3;

	public void parseResponse (String src)  {
		StringReader sr = new StringReader (src);
		String s = sr.readString();
		while (s != null)  {
			if (s.equals ("ok"))  {
				state = TAG_OK;
			} else if (s.equals ("later"))  {
				state = TAG_LATER;
			} else if (s.equals ("denied"))  {
				state = TAG_DENIED;
			}
			s = sr.readString();
		}
	}
}
