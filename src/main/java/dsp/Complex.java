package dsp;

/** A mutable complex number. */
public class Complex
{
	public double re;
	public double im;
	
	public double abs()
	{
		return Math.hypot(re, im);
	}
}
