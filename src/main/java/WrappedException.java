/**
 * Exception that keeps another throwable and reuses its message as its own.
 */
public class WrappedException extends Exception {
	private Throwable cause;
	
	public WrappedException(String message) {
		super(message);
	}

    public WrappedException(Throwable e) {
        super(e.getMessage());
        cause = e;    
    }


}
