package de.velravik.android.api.exceptions;

/**
 * This class is used to distinguish between runtime exceptions of the API and other
 * runtime exceptions which can occur during execution.
 */
public class ApiException extends RuntimeException{
	
	/**
	 * This constructor constructs an API exception with the given error string.
	 * The error string is appended to the usual exception trace and can be used
	 * to hint on a more detailed problem if possible.
	 * 
	 * @param errorString short error description.
	 */
	public ApiException(String errorString){
		super(errorString);
	}
}
