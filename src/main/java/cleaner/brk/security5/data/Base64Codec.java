package cleaner.brk.security5.data;

/**
 * Its only use is to reveal PackageLists.encodedIgnoredPackages, strings the code hides from a
 * reader. No decoder is written: decode refuses, and PackageWhitelist catches that.
 */
public class Base64Codec {

    public static byte[] decode(byte[] input) {
        throw new UnsupportedOperationException("hidden package names are not decoded");
    }
}
