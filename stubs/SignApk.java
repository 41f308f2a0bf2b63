// Stands in for the app's release signing (test stub, not shipped): signs the stub's update APK
// (v1 + v2 + v3) with the stub server's own key, so the app can read the update's signer.
// Run by stubs/prepare.sh: java -cp apksig.jar stubs/SignApk.java <stub.p12> <in.apk> <out.apk>
import com.android.apksig.ApkSigner;
import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.List;

public class SignApk {
    public static void main(String[] args) throws Exception {
        char[] pass = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[0])) { ks.load(in, pass); }
        ApkSigner.SignerConfig signer = new ApkSigner.SignerConfig.Builder("stub",
                (PrivateKey) ks.getKey("stub", pass), List.of((X509Certificate) ks.getCertificate("stub"))).build();
        new ApkSigner.Builder(List.of(signer)).setInputApk(new File(args[1])).setOutputApk(new File(args[2]))
                .setMinSdkVersion(24).build().sign();
    }
}
