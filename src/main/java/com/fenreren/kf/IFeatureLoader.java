/*
 * Contract for a loader of one feature format. canLoad checks the leading signature bytes, and
 * load reads the rest of the stream, with the kernel's callbacks, to build a Feature.
 */
package com.fenreren.kf;

import ej.kf.AlreadyLoadedFeatureException;
import ej.kf.Feature;
import ej.kf.IncompatibleFeatureException;
import ej.kf.InvalidFormatException;

import java.io.IOException;
import java.io.InputStream;

public interface IFeatureLoader {

	boolean canLoad(byte[] signature);

	Feature load(
			IKernelFeatureLoader kernelLoader,
			byte[] signature,
			InputStream is
			) throws IOException, InvalidFormatException,
			IncompatibleFeatureException, AlreadyLoadedFeatureException;
}
