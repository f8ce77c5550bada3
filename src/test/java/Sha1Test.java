/*
 * Checks Sha1 against three known digests with one reused instance, so each result also depends on
 * reset() clearing the previous hash state.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class Sha1Test {
	private static String sha1(Sha1 sha, String s) {
		sha.reset();
		sha.update(s);
		sha.finish();
		return sha.toHexString();
	}

	/** FIPS 180 examples: one block, padding into a second block, and two blocks of data. */
	@Test
	public void matchesPublishedDigests() {
		Sha1 sha = new Sha1();
		assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", sha1(sha, "abc"));
		assertEquals("84983e441c3bd26ebaae4aa1f95129e5e54670f1",
				sha1(sha, "abcdbcdecdefdefgefghfghighijhijkijkljklmklmnlmnomnopnopq"));
		byte[] data = "xabcdefghbcdefghicdefghijdefghijkefghijklfghijklmghijklmnhijklmnoijklmnopjklmnopqklmnopqrlmnopqrsmnopqrstnopqrstux"
				.getBytes();
		sha.reset();
		// Offset 1 and length minus 2 drop the outer 'x' bytes, so only the 112 bytes between them
		// are hashed.
		sha.update(data, 1, data.length - 2);
		sha.finish();
		assertEquals("a49b2446a02c645bf419f995b67091253a04a259", sha.toHexString());
	}
}
