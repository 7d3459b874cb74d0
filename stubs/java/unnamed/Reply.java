/*
 * Stand-in for a Flutter method-call result: each call is answered once by one of these.
 */
package unnamed;

public interface Reply {
    void success(Object result);

    void error(String code, String message, Object details);

    void notImplemented();
}
