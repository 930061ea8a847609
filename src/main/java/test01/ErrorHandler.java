/*
 * Base type for the Runnable that runs when a request fails.
 */
package test01;

abstract class ErrorHandler implements Runnable  {

}
