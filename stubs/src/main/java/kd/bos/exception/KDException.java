/*
 * Stand-in for the host platform (kd.bos), which can't be had here: the host's runtime exception.
 */
package kd.bos.exception;

public class KDException extends RuntimeException {

    public KDException(String message) {
        super(message);
    }
}
