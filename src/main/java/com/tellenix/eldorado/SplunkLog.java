/*
 * Builds one log event through chained setters and, on dispatch, renders it as key=value pairs
 * joined by '&', writes it to an slf4j logger and passes it to JNIUtils.logSplunkStringDict. Each
 * setter returns this so calls chain; setArgs accumulates while the others overwrite.
 */
package com.tellenix.eldorado;

import com.tellenix.eldorado.billingv3.Purchase;
import com.tellenix.eldorado.billingv3.SkuDetails;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SplunkLog {
	private static final Logger DEFAULT_LOGGER = LoggerFactory.getLogger(SplunkLog.class);

	protected Logger logger;

	public String log;
	public String message;
	public String productID;
	public String purchaseID;
	public SkuDetails skuDetails;
	public Purchase purchase;
	public String err;
	public String args;
	public int errorCode;
	public int luaHandler = 0;
	
	public SplunkLog()
	{
		logger = DEFAULT_LOGGER;
	}

	/**
	 * Copies every field; skuDetails, purchase and logger are shared references, not copies.
	 */
	@Override
	public SplunkLog clone() {
		SplunkLog newSplunk = new SplunkLog();

		newSplunk.log = this.log;
		newSplunk.message = this.message;
		newSplunk.productID = this.productID;
		newSplunk.purchaseID = this.purchaseID;
		newSplunk.skuDetails = this.skuDetails;
		newSplunk.purchase = this.purchase;
		newSplunk.err = this.err;
		newSplunk.args = this.args;
		newSplunk.errorCode = this.errorCode;
		newSplunk.luaHandler = this.luaHandler;
		newSplunk.logger = this.logger;

		return newSplunk;
	}

	public SplunkLog setLogger(Logger logger){
		this.logger = logger;
		return this;
	}

	public SplunkLog setMessage(String message) {
		this.message = message;
		return this;
	}

	public SplunkLog setProductID(String productID) {
		this.productID = productID;
		return this;
	}

	public SplunkLog setPurchaseID(String purchaseID) {
		this.purchaseID = purchaseID;
		return this;
	}

	public SplunkLog setSkuDetails(SkuDetails skuDetails) {
		this.skuDetails = skuDetails;
		return this;
	}

	/**
	 * The developer payload fills purchaseID only when none is set, so an explicit setPurchaseID
	 * wins whether it comes before or after.
	 */
	public SplunkLog setPurchase(Purchase purchase) {
		this.purchase = purchase;
		if (this.purchaseID == null && this.purchase != null) {
			this.purchaseID = purchase.getDeveloperPayload();
		}
		return this;
	}

	public SplunkLog setError(String err) {
		this.err = err;
		return this;
	}

	/**
	 * Appends raw text, so callers supply their own leading '&': "&a=1" then "&b=2" gives
	 * "&a=1&b=2".
	 */
	public SplunkLog setArgs(String args) {
		if (this.args == null) {
			this.args = args;
		}
		else {
			this.args = this.args + args;
		}
		return this;
	}

	public SplunkLog setErrorCode(int errorCode) {
		this.errorCode = errorCode;
		return this;
	}

	public SplunkLog setLuaHandler(int luaHandler) {
		this.luaHandler = luaHandler;
		return this;
	}

	public SplunkLog setLog(String log) {
		this.log = log;
		return this;
	}

	/**
	 * Null strings and zero codes are left out, but log is always written, as "log=null" if unset;
	 * log=x, message=m, errorCode=3 yields "log=x&message=m&error_code=3&is_c=0" when JNIUtils
	 * reports not compromised.
	 */
	public SplunkLog dispatch() {

		StringBuilder s = new StringBuilder("log=" + this.log);

		if (this.message != null) {
			s.append("&message=" + this.message);
		}

		if (this.productID != null) {
			s.append("&productID=" + this.productID);
		}

		if (this.purchaseID != null) {
			s.append("&purchaseID=" + this.purchaseID);
		}

		if (this.skuDetails != null) {
			s.append(this.skuDetails.toSplunkString());
		}

		if (this.purchase != null) {
			s.append(this.purchase.toSplunkString());
		}

		if (this.err != null) {
			s.append("&err=" + this.err);
		}

		if (this.errorCode != 0) {
			s.append("&error_code=" + this.errorCode);
		}

		if (this.luaHandler != 0) {
			s.append("&lua_handler=" + this.luaHandler);
		}

		s.append("&is_c=" + (JNIUtils.isCompromised() ? "1" : "0"));

		if (this.args != null) {
			s.append(this.args);
		}

		String logString = s.toString();

		// A null logger given to setLogger skips local logging, but the native call still runs.
		if (logger != null) {
			logger.info(logString);
		}

		JNIUtils.logSplunkStringDict(logString);

		return this;
	}
}
