// An example caller of the licensing library, kept out of the build. Run it from the root with
// java's source-file launcher, its jar ahead of miletec's:
// java -cp licensing/target/licensing.jar:miletec/target/miletec.jar:stubs/target/stubs.jar licensing/example/LicensingExample.java <productId>
import com.miletec.licensing.Licensing;

public class LicensingExample {
	public static void main(String[] args) {
		Licensing licensing = new Licensing(args[0]);
		System.out.println("License cached beside the jar: " + licensing.getLicenseCache().isLicenseCached());
		licensing.promptForLicense();
		System.out.println("Licensed.");
	}
}
