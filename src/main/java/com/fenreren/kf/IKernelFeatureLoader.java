/*
 * Calls a feature loader makes to the kernel: a capacity check, a check of the kernel and feature
 * signatures that may throw, and loading by index, which returns a long.
 */
package com.fenreren.kf;

import ej.kf.AlreadyLoadedFeatureException;
import ej.kf.IncompatibleFeatureException;

public interface IKernelFeatureLoader {

	boolean canLoadDynamicFeature();

	void checkLoadedFeature(
			byte[] expectedKernelSignature,
			byte[] featureSignature
			) throws IncompatibleFeatureException, AlreadyLoadedFeatureException;

	long loadFeatureByIndex(
			int featuresHeaderStart,
			int index
			);
}
