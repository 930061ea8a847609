/*
 * Unchecked exception that only passes its message to RuntimeException.
 */
package test01;

class UnderflowException extends RuntimeException  {

	public UnderflowException (String message)  {
		super (message);
	}
}
