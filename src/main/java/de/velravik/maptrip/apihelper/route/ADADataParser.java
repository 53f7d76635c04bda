/*
 * Turns one segment's curvature or gradient string into ADAData samples, placed by a running
 * length that persists across calls, so one parser should get a route's segments in order. The
 * injected formatter scales raw values and decides which ones are set to zero. Tokens split by '~'
 * are divided by ';' into a length, a value, or a length;value pair. Lengths are adjusted so that
 * they add up to the segment length. The segment's own length is kept in curLen, while totalLen
 * keeps growing over the parser's life.
 */
package de.velravik.maptrip.apihelper.route;

import de.velravik.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class ADADataParser {
	
	public static interface ADADataParserFormater {
		public double formatValue(double val);
		public boolean compareWithLimit(double val);
	}
	
	public static class GradDataFormater implements ADADataParserFormater{
		private double limit = Double.MAX_VALUE;
		
		public GradDataFormater(double limit){
			this.limit = limit;
		}
		
		public double formatValue(double val) {
			// Both 0 and 999 become 0, and other raw values are divided by 1000, so 25 becomes
			// 0.025.
			return (val == 0.0 || val == 999.0) ? 0.0 : val / 1000.0;
		}
		
		public boolean compareWithLimit(double val){
			// Returns true when the scaled magnitude is under the limit, and the parser then
			// replaces such values with 0.
			return Math.abs(formatValue(val)) < limit; 
		}
	}
	
	public static class CurvDataFormater implements ADADataParserFormater{
		private double limit = Double.MAX_VALUE;
		public CurvDataFormater(double limit){
			this.limit = limit;
		}
		
		public double formatValue(double val) {
			// Raw curvature is divided by 10000, so 50 becomes 0.005.
			return val == 0.0 ? 0.0 : val / 10000.0;
		}
		
		public boolean compareWithLimit(double val){
			return Math.abs(formatValue(val)) < limit; 
		}
	}
	
	private double curLen = 0.0;
	private double totalLen = 0.0;
	
	private ADADataParserFormater formater = null;
	
	public ADADataParser(ADADataParserFormater formater){
		this.formater = formater;
		this.curLen = 0.0;
	}
	
	public double getLastDataLength() {
		return curLen;
	}
		
	/**
	 * Returns null for null or empty input. Otherwise it returns the samples, each placed at
	 * totalLen after its own length has been added.
	 */
	public List<ADAData> getData(String aData, int speed, double segmentLenth, String type) {
		curLen = 0.0;
		List<ADAData> data = new ArrayList<ADAData>();
		// Null and empty input still move totalLen forward by the whole segment, which keeps later
		// segments correctly placed.
		if(aData == null){
			totalLen += segmentLenth;
			data.add(new ADAData(totalLen, speed, formater.formatValue(0.0), type));
			data = null;
		}else if(aData.length() == 0){
			totalLen += segmentLenth;
			data.add(new ADAData(totalLen, speed, formater.formatValue(0.0), type));
			data = null;
		}else{
			Log.v("ADADataParser", "getData " + aData);
			StringTokenizer stkParts = new StringTokenizer(aData, "~");
			final int count = stkParts.countTokens();
			
			if(aData.indexOf("~") == -1){
				// Without '~' the string is a single length, replaced by segmentLenth if the two
				// differ, and one zero sample closes the segment.
				double length = Integer.parseInt(stkParts.nextToken());
				if(length != segmentLenth){
					Log.w("ADADataParser", "getData correct len curLen: " + curLen + " segmentLenth: " + segmentLenth);
					length = segmentLenth;
				}
				
				curLen += length;
				totalLen += length;
				
				Log.d("ADADataParser", "getData 1 add 0 len: " + curLen+ " totalLen: " + totalLen);
				data.add(new ADAData(totalLen, speed, formater.formatValue(0.0), type));
			}else{
				// A leading '~' adds a zero sample at the start of the segment.
				if(aData.indexOf("~") == 0){
					Log.d("ADADataParser", "getData 2 add 0 len: 0  totalLen: " + totalLen);
					data.add(new ADAData(totalLen, speed, formater.formatValue(0.0), type));
				}
				
				for (int i=0; i < count; i++) {
					String aDataElm = stkParts.nextToken();
					
					StringTokenizer eleParts = new StringTokenizer(aDataElm, ";");
					final int countEle = eleParts.countTokens();
					
					switch(countEle){
						case 1:
							// A single field in the first token is a starting value with no
							// length. A single field in a later token is a length whose value is
							// 0.
							if(i == 0){
								int val = Integer.parseInt(eleParts.nextToken());
								if (formater.compareWithLimit(val)) {
									val = 0;
								}
								Log.d("ADADataParser", "getData 3 add " + val + " len: 0 totalLen: " + totalLen);
								data.add(new ADAData(totalLen, speed, formater.formatValue(val), type));
							}else{
								double len = Integer.parseInt(eleParts.nextToken());
								
								curLen += len;								
								// The length is stretched or shrunk so that curLen equals
								// segmentLenth. For a 100 segment with curLen at 90, len gains 10.
								if(curLen != segmentLenth){
									Log.w("ADADataParser", "getData correct len curLen: " + curLen + " segmentLenth: " + segmentLenth);
									len += segmentLenth - curLen;
									curLen += segmentLenth - curLen;
								}
								
								totalLen += len;
								Log.d("ADADataParser", "getData 4 add 0 len: " + len + " new val: 0  totalLen: " + totalLen);
								data.add(new ADAData(totalLen, speed, formater.formatValue(0), type));
							}
							break;
						case 2:
							double len = Integer.parseInt(eleParts.nextToken());
							
							curLen += len;
							// Only the last pair is corrected. For example, 40;5~50;8 on a 100
							// segment stretches 50 to 60.
							if(curLen != segmentLenth && i+1 == count) {
								Log.w("ADADataParser", "getData correct len curLen: " + curLen + " segmentLenth: " + segmentLenth);
								len += segmentLenth - curLen;
								curLen += segmentLenth - curLen;
							}
							
							int val = Integer.parseInt(eleParts.nextToken());
							if (formater.compareWithLimit(val)) {
								val = 0;
							}
							
							totalLen += len;
							Log.d("ADADataParser", "getData 5 add " + val + " len: " + len + " totalLen: " + totalLen);
							data.add(new ADAData(totalLen, speed, formater.formatValue(val), type));
							break;
					}
				}
				// Tokens with more than two fields are skipped, so no samples may result.
				if(data.isEmpty()){
					data = null;
				}
			}
		}
		
		return data;
	}
	
}
