/*
 * Exception whose string form is only its message, without the class name.
 */
package seltevo.billing.common;

public class BaseException extends Exception 
{
   public BaseException(String text) 
   {
	   super(text);
   }

   public String toString() 
   {
       return getMessage();
   }
}
