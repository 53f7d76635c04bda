package unnamed;

/**
 * The headers of a request could not be made.
 */
public class AuthFailureException extends Exception {
}
