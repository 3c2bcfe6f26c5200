package dsp;

/** Writes the magnitudes of the first half of a spectrum. */
public final class SpectrumOutput
{
	/** Amplitude per bin (2|X|/n) times scale, plus that bin's weight as a correction. */
	public static void writeScaled(Complex[] c, int[] out, int n, double[] weights, double scale)
	{
		int bins = Math.min(n / 2, out.length);
		for (int k = 0; k < bins; k++) {
			out[k] = (int) Math.round(2 * c[k].abs() / n * scale + weights[k]);
		}
	}
	
	public static void write(Complex[] c, int[] out, int n)
	{
		int bins = Math.min(n / 2, out.length);
		for (int k = 0; k < bins; k++) {
			out[k] = (int) Math.round(c[k].abs());
		}
	}
}
