/**
 * Computes a SHA-1 digest incrementally: bytes fill a 64-byte block, each full block runs the
 * 80-step compression, and finish() pads, appends the bit length and writes 20 digest bytes.
 * reset() loads the standard initial state and must run before the first update, because the
 * constructor does not. Bytes are packed little-endian into block words; steps 0 to 15 swap each
 * word to big-endian in place, and later steps rebuild schedule words in the same 16-word ring.
 * The five working variables stay in fixed workspace slots, and each step names them in rotated
 * order instead of moving values.
 */
public final class Sha1 {
    private int[] digestState = new int[5];

    /**
     * Counts bits, not bytes: update adds 8 per byte, and finish writes this as the message
     * length.
     */
    private long byteCount; // 64-bit counter

    /**
     * Holds the result after finish(); reset() replaces it with a new zeroed array.
     */
    public byte[] digest;

    public boolean complete;

    /**
     * Sixteen words of the current block; from step 16 on it also serves as the rolling message
     * schedule.
     */
    private int[] block = new int[16];

    /**
     * Next byte position in block, 0 to 63.
     */
    private int blockPos;

    /**
     * Working variables for one compression; which slot plays which role changes every step.
     */
    int[] workspace = new int[5];

    public Sha1() {
        this.digestState = new int[5];
        this.byteCount = 0L;
        if (this.block == null) {
            this.block = new int[16];
        }

        this.digest = new byte[20];
        this.complete = false;
    }

    public synchronized void update(byte[] data, int offset, int length) {
        for (int i = 0; i < length; i++) {
            update(data[(i + offset)]);
        }
    }

    public synchronized void update(byte[] data) {
        update(data, 0, data.length);
    }

    /**
     * Hashes only the low 8 bits of each char, so a char above 255 loses its high byte.
     */
    public void update(String s) {
        int len = s.length();
        for (int i = 0; i < len; i++) {
            update((byte) (s.charAt(i) & 255));
        }
    }

    /**
     * Rotates v left by n bits; callers use 1, 5, 8, 24 and 30.
     */
    final int rotateLeft(int v, int n) {
        return v << n | v >>> 32 - n;
    }

    /**
     * Reverses the byte order of block[t] in place, so 0x44332211 becomes 0x11223344, the
     * big-endian word SHA-1 reads.
     */
    final int swapBytes(int t) {
        this.block[t] = (rotateLeft(this.block[t], 24) & 0xFF00FF00 | rotateLeft(this.block[t], 8) & 0xFF00FF);
        return this.block[t];
    }

    /**
     * Builds word t from words t-3, t-8, t-14 and t-16: with t & 15 as the slot, t+13, t+8 and t+2
     * reach those older words, and the result overwrites the slot of word t-16.
     */
    final int expandWord(int t) {
        this.block[(t & 0xF)] = rotateLeft(this.block[(t + 13 & 0xF)] ^ this.block[(t + 8 & 0xF)]
                        ^ this.block[(t + 2 & 0xF)] ^ this.block[(t & 0xF)], 1);

        return this.block[(t & 0xF)];
    }

    /**
     * (c & (d ^ e)) ^ e picks d or e per bit by c; a[f] gains it plus the message word, the rounds
     * 0 to 19 constant and a[b] rotated by 5, then a[c] is rotated by 30.
     */
    final void roundCh(int[] a, int b, int c, int d, int e, int f, int t) {
        a[f] += ((a[c] & (a[d] ^ a[e]) ^ a[e]) + swapBytes(t) + 1518500249 + rotateLeft(
                        a[b], 5));

        a[c] = rotateLeft(a[c], 30);
    }

    /**
     * Same choose step for steps 16 to 19, taking an expanded schedule word instead of a raw one.
     */
    final void roundChExp(int[] a, int b, int c, int d, int e, int f, int t) {
        a[f] += (a[c] & (a[d] ^ a[e]) ^ a[e]) + expandWord(t) + 1518500249
                        + rotateLeft(a[b], 5);
        a[c] = rotateLeft(a[c], 30);
    }

    /**
     * Steps 20 to 39 use c ^ d ^ e with that range's constant.
     */
    final void roundParity(int[] a, int b, int c, int d, int e, int f, int t) {
        a[f] += (a[c] ^ a[d] ^ a[e]) + expandWord(t) + 1859775393
                        + rotateLeft(a[b], 5);
        a[c] = rotateLeft(a[c], 30);
    }

    /**
     * ((c | d) & e) | (c & d) is the per-bit majority of c, d and e; the constant is written as a
     * negative int.
     */
    final void roundMaj(int[] a, int b, int c, int d, int e, int f, int t) {
        a[f] += ((a[c] | a[d]) & a[e] | a[c] & a[d]) + expandWord(t)
                        - 1894007588 + rotateLeft(a[b], 5);

        a[c] = rotateLeft(a[c], 30);
    }

    /**
     * Steps 60 to 79 reuse the parity function with the last constant.
     */
    final void roundParityLate(int[] a, int b, int c, int d, int e, int f, int t) {
        a[f] += (a[c] ^ a[d] ^ a[e]) + expandWord(t) - 899497514
                        + rotateLeft(a[b], 5);
        a[c] = rotateLeft(a[c], 30);
    }

    /**
     * Called by update each time 64 bytes are buffered; adds the 80-step result into digestState.
     */
    void processBlock() {
        this.workspace[0] = this.digestState[0];
        this.workspace[1] = this.digestState[1];
        this.workspace[2] = this.digestState[2];
        this.workspace[3] = this.digestState[3];
        this.workspace[4] = this.digestState[4];

        // round 0-19
        roundCh(this.workspace, 0, 1, 2, 3, 4, 0);
        // Slot indices shift by one each step, so after five steps the roles return to the
        // starting order.
        roundCh(this.workspace, 4, 0, 1, 2, 3, 1);
        roundCh(this.workspace, 3, 4, 0, 1, 2, 2);
        roundCh(this.workspace, 2, 3, 4, 0, 1, 3);
        roundCh(this.workspace, 1, 2, 3, 4, 0, 4);
        roundCh(this.workspace, 0, 1, 2, 3, 4, 5);
        roundCh(this.workspace, 4, 0, 1, 2, 3, 6);
        roundCh(this.workspace, 3, 4, 0, 1, 2, 7);
        roundCh(this.workspace, 2, 3, 4, 0, 1, 8);
        roundCh(this.workspace, 1, 2, 3, 4, 0, 9);
        roundCh(this.workspace, 0, 1, 2, 3, 4, 10);
        roundCh(this.workspace, 4, 0, 1, 2, 3, 11);
        roundCh(this.workspace, 3, 4, 0, 1, 2, 12);
        roundCh(this.workspace, 2, 3, 4, 0, 1, 13);
        roundCh(this.workspace, 1, 2, 3, 4, 0, 14);
        roundCh(this.workspace, 0, 1, 2, 3, 4, 15);
        // The raw words are used up, so later words come from the schedule ring.
        roundChExp(this.workspace, 4, 0, 1, 2, 3, 16);
        roundChExp(this.workspace, 3, 4, 0, 1, 2, 17);
        roundChExp(this.workspace, 2, 3, 4, 0, 1, 18);
        roundChExp(this.workspace, 1, 2, 3, 4, 0, 19);

        // round 20-39
        roundParity(this.workspace, 0, 1, 2, 3, 4, 20);
        roundParity(this.workspace, 4, 0, 1, 2, 3, 21);
        roundParity(this.workspace, 3, 4, 0, 1, 2, 22);
        roundParity(this.workspace, 2, 3, 4, 0, 1, 23);
        roundParity(this.workspace, 1, 2, 3, 4, 0, 24);
        roundParity(this.workspace, 0, 1, 2, 3, 4, 25);
        roundParity(this.workspace, 4, 0, 1, 2, 3, 26);
        roundParity(this.workspace, 3, 4, 0, 1, 2, 27);
        roundParity(this.workspace, 2, 3, 4, 0, 1, 28);
        roundParity(this.workspace, 1, 2, 3, 4, 0, 29);
        roundParity(this.workspace, 0, 1, 2, 3, 4, 30);
        roundParity(this.workspace, 4, 0, 1, 2, 3, 31);
        roundParity(this.workspace, 3, 4, 0, 1, 2, 32);
        roundParity(this.workspace, 2, 3, 4, 0, 1, 33);
        roundParity(this.workspace, 1, 2, 3, 4, 0, 34);
        roundParity(this.workspace, 0, 1, 2, 3, 4, 35);
        roundParity(this.workspace, 4, 0, 1, 2, 3, 36);
        roundParity(this.workspace, 3, 4, 0, 1, 2, 37);
        roundParity(this.workspace, 2, 3, 4, 0, 1, 38);
        roundParity(this.workspace, 1, 2, 3, 4, 0, 39);

        // round 40-59
        roundMaj(this.workspace, 0, 1, 2, 3, 4, 40);
        roundMaj(this.workspace, 4, 0, 1, 2, 3, 41);
        roundMaj(this.workspace, 3, 4, 0, 1, 2, 42);
        roundMaj(this.workspace, 2, 3, 4, 0, 1, 43);
        roundMaj(this.workspace, 1, 2, 3, 4, 0, 44);
        roundMaj(this.workspace, 0, 1, 2, 3, 4, 45);
        roundMaj(this.workspace, 4, 0, 1, 2, 3, 46);
        roundMaj(this.workspace, 3, 4, 0, 1, 2, 47);
        roundMaj(this.workspace, 2, 3, 4, 0, 1, 48);
        roundMaj(this.workspace, 1, 2, 3, 4, 0, 49);
        roundMaj(this.workspace, 0, 1, 2, 3, 4, 50);
        roundMaj(this.workspace, 4, 0, 1, 2, 3, 51);
        roundMaj(this.workspace, 3, 4, 0, 1, 2, 52);
        roundMaj(this.workspace, 2, 3, 4, 0, 1, 53);
        roundMaj(this.workspace, 1, 2, 3, 4, 0, 54);
        roundMaj(this.workspace, 0, 1, 2, 3, 4, 55);
        roundMaj(this.workspace, 4, 0, 1, 2, 3, 56);
        roundMaj(this.workspace, 3, 4, 0, 1, 2, 57);
        roundMaj(this.workspace, 2, 3, 4, 0, 1, 58);
        roundMaj(this.workspace, 1, 2, 3, 4, 0, 59);

        // round 60-79
        roundParityLate(this.workspace, 0, 1, 2, 3, 4, 60);
        roundParityLate(this.workspace, 4, 0, 1, 2, 3, 61);
        roundParityLate(this.workspace, 3, 4, 0, 1, 2, 62);
        roundParityLate(this.workspace, 2, 3, 4, 0, 1, 63);
        roundParityLate(this.workspace, 1, 2, 3, 4, 0, 64);
        roundParityLate(this.workspace, 0, 1, 2, 3, 4, 65);
        roundParityLate(this.workspace, 4, 0, 1, 2, 3, 66);
        roundParityLate(this.workspace, 3, 4, 0, 1, 2, 67);
        roundParityLate(this.workspace, 2, 3, 4, 0, 1, 68);
        roundParityLate(this.workspace, 1, 2, 3, 4, 0, 69);
        roundParityLate(this.workspace, 0, 1, 2, 3, 4, 70);
        roundParityLate(this.workspace, 4, 0, 1, 2, 3, 71);
        roundParityLate(this.workspace, 3, 4, 0, 1, 2, 72);
        roundParityLate(this.workspace, 2, 3, 4, 0, 1, 73);
        roundParityLate(this.workspace, 1, 2, 3, 4, 0, 74);
        roundParityLate(this.workspace, 0, 1, 2, 3, 4, 75);
        roundParityLate(this.workspace, 4, 0, 1, 2, 3, 76);
        roundParityLate(this.workspace, 3, 4, 0, 1, 2, 77);
        roundParityLate(this.workspace, 2, 3, 4, 0, 1, 78);
        roundParityLate(this.workspace, 1, 2, 3, 4, 0, 79);

        // Add the working vars back into state
        this.digestState[0] += this.workspace[0];
        this.digestState[1] += this.workspace[1];
        this.digestState[2] += this.workspace[2];
        this.digestState[3] += this.workspace[3];
        this.digestState[4] += this.workspace[4];
    }

    /**
     * Loads the five standard SHA-1 initial words and clears count, position and digest; needed
     * before the first update and before reuse.
     */
    public void reset() {
        // Initialize the constants
        this.digestState[0] = 1732584193;
        this.digestState[1] = -271733879;
        this.digestState[2] = -1732584194;
        this.digestState[3] = 271733878;
        this.digestState[4] = -1009589776;

        this.byteCount = 0L;
        this.digest = new byte[20];
        this.complete = false;
        this.blockPos = 0;
    }

    public synchronized void update(byte b) {
        // The byte's position within its word picks the shift: position 5 goes to word 1 at bits 8
        // to 15.
        int shift = 8 * (this.blockPos & 0x3);
        this.byteCount += 8L;

        // Clears those eight bits first, since the word still holds the previous block's data.
        this.block[(this.blockPos >> 2)] &= (255 << shift ^ 0xFFFFFFFF);
        this.block[(this.blockPos >> 2)] |= (b & 0xFF) << shift;

        this.blockPos += 1;
        // A full block is compressed at once and the position wraps to 0.
        if (this.blockPos == 64) {
            processBlock();
            this.blockPos = 0;
        }
    }

    public void finish() {
        // Taken before padding, because padding bytes also pass through update and raise
        // byteCount.
        byte[] byteCountBytes = new byte[8];
        for (int i = 0; i < byteCountBytes.length; i++) {
            byteCountBytes[i] = (byte) (this.byteCount >>> 8
                            * (7 - i) & 0xFFL);
        }

        // For a 3-byte message, 0x80 sits at 3, zeros fill 4 to 55 and the 8 length bytes complete
        // the block; if 0x80 lands at 56 or later, the zeros run into a new block.
        update((byte) 128);
        while (this.blockPos != 56) {
            update((byte) 0);
        }
        update(byteCountBytes);

        // Byte i comes from word i >> 2, shifted by 24, 16, 8 or 0, giving big-endian order.
        for (int i = 0; i < this.digest.length; i++) {
            this.digest[i] = (byte) (this.digestState[(i >> 2)] >> 8 * (3 - (i & 0x3)) & 0xFF);
        }

        this.complete = true;
    }

    /**
     * Gives 40 lowercase hex digits; codes 48 and 97 are '0' and 'a'.
     */
    public String toHexString() {
        StringBuffer hex = new StringBuffer();
        for (int i = 0; i < this.digest.length; i++) {
            // Masking after >>> undoes the byte's sign extension: 0xAB gives 10 and 11, printed
            // "ab".
            int value = this.digest[i] >>> 4 & 0xF;
            int value2 = this.digest[i] & 0xF;

            char c = (char) (value > 9 ? 97 + (value - 10) : 48 + value);
            char c2 = (char) (value2 > 9 ? 97 + (value2 - 10) : 48 + value2);

            hex.append(c);
            hex.append(c2);
        }
        return hex.toString();
    }
}
