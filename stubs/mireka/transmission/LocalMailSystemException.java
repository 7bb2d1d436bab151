/*
 * Stand-in for mireka's LocalMailSystemException (mireka is not served by any registry): the
 * failure of the local mail store.
 */
package mireka.transmission;

@SuppressWarnings("serial")
public class LocalMailSystemException extends Exception {
    public LocalMailSystemException(String message) {
        super(message);
    }

    public LocalMailSystemException(Throwable cause) {
        super(cause);
    }
}
