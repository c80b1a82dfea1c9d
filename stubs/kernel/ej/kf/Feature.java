// Stand-in for the kernel runtime's Feature.
package ej.kf;

import com.fenreren.kf.IFeatureLoader;

public class Feature {
	public final long vmDescriptor;

	public Feature(
			IFeatureLoader loader,
			long vmDescriptor
			) {
		this.vmDescriptor = vmDescriptor;
	}

	public void switchToUninstalledData() {
	}
}
