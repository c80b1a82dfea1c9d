// Stand-in for the kernel runtime's IncompatibleFeatureException.
package ej.kf;

public class IncompatibleFeatureException extends Exception {
}
