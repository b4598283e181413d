/*
 * Holds a schedule frequency and its unit as a mutable generic pair; the schedule thread stores a
 * Double count and a unit string such as "min" for each time category.
 */
package oracle.rat.tfa;

public class TFADbUtlTimeList <T,U> {

	private T frequency = null;
	private U freqUnits = null;

	public TFADbUtlTimeList(T frequency, U freqUnits) { 
		this.frequency = frequency;
		this.freqUnits = freqUnits;
	}
	
	 public T getFrequency() {
		 return this.frequency;
	 } 
	 
	 public void setFrequency(T frequency) {
		 this.frequency = frequency;
	 } 
	 
	 public U getFreqUnits() {
		 return this.freqUnits;
	 } 
	 
	 public void setFreqUnits(U freqUnits) {
		 this.freqUnits = freqUnits;
	 } 	 	
}
