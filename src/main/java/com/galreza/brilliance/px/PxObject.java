package com.galreza.brilliance.px;

import com.lorverio.android.util.Dates;

public class PxObject {

	public static class Meta {
		private String _status;
		private String _msg;
		
		public String getStatus() {
			return _status;
		}
		public void setStatus(String status) {
			this._status = status;
		}
		
		public String getMsg() {
			return _msg;
		}
		public void setMsg(String message) {
			this._msg = message;
		}
	}
	
	/**
	 * Parses a local timestamp such as "2012-03-04T05:06:07" to epoch milliseconds. Any exception
	 * from parsing yields 0, so a failure cannot be told apart from the epoch itself.
	 */
	public static long longDate(String dstr){
		long date = 0;
		try {
			date = Dates.parse(dstr, "yyyy-MM-dd'T'HH':'mm':'ss").getTime();
		} catch (Exception e){
			//not parseable - returns 0
		}
		return date;
		
	}
	
}
