/*
 * Base for success callbacks; UrlRequestor sets the parser before running one.
 */
package test01;

abstract class OkHandler implements Runnable  {
	ResponseParser parser = null;
	
	public void setParser (ResponseParser p_parser)  {
		parser = p_parser;
	}
}
