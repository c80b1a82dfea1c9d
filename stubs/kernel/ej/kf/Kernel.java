// Stand-in for the kernel runtime, and the start.
package ej.kf;

import com.fenreren.kf.DynamicFeatureLoader;
import com.fenreren.kf.IKernelFeatureLoader;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;

public class Kernel implements IKernelFeatureLoader {

	private final DynamicFeatureLoader loader = new DynamicFeatureLoader();
	private final byte[] signature;
	private final int maxFeatures;
	private final HashMap<Long, byte[]> signatures = new HashMap<Long, byte[]>();
	private byte[] checkedSignature;

	public Kernel(
			byte[] signature,
			int maxFeatures
			) {
		this.signature = signature;
		this.maxFeatures = maxFeatures;
	}

	@Override
	public boolean canLoadDynamicFeature() {
		return this.signatures.size() < this.maxFeatures;
	}

	@Override
	public void checkLoadedFeature(
			byte[] expectedKernelSignature,
			byte[] featureSignature
			) throws IncompatibleFeatureException, AlreadyLoadedFeatureException {
		if (!DynamicFeatureLoader.equals(expectedKernelSignature, this.signature)) {
			throw new IncompatibleFeatureException();
		}
		for (byte[] installed : this.signatures.values()) {
			if (DynamicFeatureLoader.equals(installed, featureSignature)) {
				throw new AlreadyLoadedFeatureException();
			}
		}
		this.checkedSignature = featureSignature;
	}

	@Override
	public long loadFeatureByIndex(
			int featuresHeaderStart,
			int index
			) {
		this.signatures.put((long) featuresHeaderStart, this.checkedSignature);
		return featuresHeaderStart;
	}

	public Feature install(InputStream is) throws Exception {
		byte[] signature = is.readNBytes(4);
		if (!this.loader.canLoad(signature)) {
			throw new InvalidFormatException(1);
		}
		return this.loader.load(this, signature, is);
	}

	public void uninstall(Feature f) {
		this.loader.unload(f);
		this.signatures.remove(f.vmDescriptor);
	}

	public static void main(String[] args) {
		Kernel kernel = new Kernel(HexFormat.of().parseHex(args[0]), 4);
		ArrayList<Feature> features = new ArrayList<Feature>();
		for (int i = 0; ++i < args.length; ) {
			try (InputStream is = new FileInputStream(args[i])) {
				Feature f = kernel.install(is);
				features.add(f);
				System.out.println(args[i] + ": installed at " + f.vmDescriptor);
			} catch (Exception e) {
				System.out.println(args[i] + ": refused, " + e);
			}
		}
		for (Feature f : features) {
			kernel.uninstall(f);
			System.out.println(f.vmDescriptor + ": uninstalled");
		}
	}
}
