/*
 * Pairs a success flag with an optional message; they default to false and null.
 */
package app.data;

public class Result {
    public boolean success = false;
    public String message = null;
    
    public Result() {
    }
    
    public Result(boolean isSuccess, String message) {
        this();
        this.success = isSuccess;
        this.message = message;
    }
}
