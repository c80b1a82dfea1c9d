// Stand-in for the kernel runtime's InvalidFormatException.
package ej.kf;

public class InvalidFormatException extends Exception {
	public final int code;

	public InvalidFormatException(int code) {
		this(code, "");
	}

	public InvalidFormatException(
			int code,
			String message
			) {
		super("code " + code + " " + message);
		this.code = code;
	}
}
