/*
 * Computes the DFT of length int samples into work, whose first length entries must be non-null
 * Complex objects reused in place.
 */
package dsp;

/** In-place radix-2 FFT of real samples; the length must be a power of two. */
public final class Fft
{
	public static void transform(int[] input, int offset, int length, Complex[] work)
	{
		int bits = Integer.numberOfTrailingZeros(length);
		for (int i = 0; i < length; i++) {
			// Bit-reversal ordering: with length 8, bits is 3 and sample 1 (001) lands in slot 4
			// (100).
			int j = Integer.reverse(i) >>> (32 - bits);
			work[j].re = input[offset + i];
			work[j].im = 0;
		}
		for (int size = 2; size <= length; size <<= 1) {
			double angle = -2 * Math.PI / size;
			for (int start = 0; start < length; start += size) {
				for (int k = 0; k < size / 2; k++) {
					double cos = Math.cos(angle * k);
					double sin = Math.sin(angle * k);
					Complex a = work[start + k];
					Complex b = work[start + k + size / 2];
					// b times the twiddle e^(-2πik/size); a and b then become a plus and minus
					// that product.
					double re = b.re * cos - b.im * sin;
					double im = b.re * sin + b.im * cos;
					b.re = a.re - re;
					b.im = a.im - im;
					a.re += re;
					a.im += im;
				}
			}
		}
	}
}
