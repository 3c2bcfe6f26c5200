/*
 * Runs a transform on an int array into one of two shared, preallocated Complex buffers, then
 * copies the buffer into the output array through SpectrumOutput. An input length of exactly 8192
 * selects the 8192-entry buffer, and any other length selects the 65536-entry buffer. The buffers
 * are static and every call reuses them, so each write must finish before another transform
 * overwrites them.
 */
package fft;

import dsp.Complex;
import dsp.Fft;

import com.brinodex.util.Stopwatch;

import java.util.Arrays;

public class FftTables
{
	/**
	 * Has 32768 entries, half the large buffer's size, and is used only with the large buffer.
	 */
	private static final double[] wideWeights;
	
	/**
	 * Has 4096 entries, half the small buffer's size, and is used only with the small buffer.
	 */
	private static final double[] narrowWeights;
	
	/**
	 * Filled once in the static block, so transforms reuse these objects instead of allocating per
	 * call.
	 */
	private static final Complex[] largeContexts;
	private static final Complex[] smallContexts;
	
	static
	{
		wideWeights = new double[32768];
		
		narrowWeights = new double[4096];
		
		Arrays.fill(wideWeights, 0.0D);
		Arrays.fill(narrowWeights, 0.0D);
		
		largeContexts = new Complex[65536];
		
		for (int i = 0; i < 65536; i++) {
			largeContexts[i] = new Complex();
		}
		
		smallContexts = new Complex[8192];
		
		for (int i = 0; i < 8192; i++) {
			smallContexts[i] = new Complex();
		}
	}
	
	/**
	 * The length picks the buffer and weights together: 8192 uses the small pair, while 4096 or
	 * 16384 both use the large pair.
	 */
	public static final void transformScaled(int[] input, int[] output, double scale)
	{
		if (input.length == 8192)
		{
			// 较小规模的变换使用较小的上下文
			Complex[] contexts = smallContexts;
			
			Stopwatch timer = new Stopwatch();
			timer.start();
			Fft.transform(input, 0, input.length, contexts);
			timer.stop();
			
			timer.start();
			dsp.SpectrumOutput.writeScaled(contexts, output, input.length, narrowWeights, scale);
			timer.stop();
		}
		else
		{
			// 大规模变换使用大型上下文
			Complex[] contexts = largeContexts;
			
			Fft.transform(input, 0, input.length, contexts);
			dsp.SpectrumOutput.writeScaled(contexts, output, input.length, wideWeights, scale);
		}
	}
	
	public static final void forwardTransform(int[] input, int[] output)
	{
		if (input.length == 8192) {
			Fft.transform(input, 0, input.length, smallContexts);
			dsp.SpectrumOutput.write(smallContexts, output, input.length);
		} else {
			Fft.transform(input, 0, input.length, largeContexts);
			dsp.SpectrumOutput.write(largeContexts, output, input.length);
		}
	}
	
	public static final void forwardTransformCopy(int[] input, int[] output)
	{
		if (input.length == 8192) {
			Fft.transform(input, 0, input.length, smallContexts);
			dsp.SpectrumOutput.write(smallContexts, output, input.length);
		} else {
			Fft.transform(input, 0, input.length, largeContexts);
			dsp.SpectrumOutput.write(largeContexts, output, input.length);
		}
	}
	
	public static final void inverseTransform(int[] input, int[] output)
	{
		if (input.length == 8192)
		{
			// 较小规模使用较小的上下文
			Complex[] contexts = smallContexts;
			Fft.transform(input, 0, input.length, contexts);
			dsp.SpectrumOutput.write(contexts, output, input.length);
		}
		else
		{
			// 大规模使用大型上下文
			Complex[] contexts = largeContexts;
			Fft.transform(input, 0, input.length, contexts);
			dsp.SpectrumOutput.write(contexts, output, input.length);
		}
	}
}
