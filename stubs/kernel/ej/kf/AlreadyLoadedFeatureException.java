// Stand-in for the kernel runtime's AlreadyLoadedFeatureException.
package ej.kf;

public class AlreadyLoadedFeatureException extends Exception {
}
