// An example caller of the 002 licensing library, kept out of the build. Run it from the root with
// java's source-file launcher, 002's jar ahead of 001's:
// java -cp 002_licensing/target/licensing.jar:001_miletec/target/miletec.jar:stubs/target/stubs.jar 002_licensing/example/LicensingExample.java <productId>
import com.miletec.licensing.Licensing;

public class LicensingExample {
	public static void main(String[] args) {
		Licensing licensing = new Licensing(args[0]);
		System.out.println("License cached beside the jar: " + licensing.getLicenseCache().isLicenseCached());
		licensing.promptForLicense();
		System.out.println("Licensed.");
	}
}
