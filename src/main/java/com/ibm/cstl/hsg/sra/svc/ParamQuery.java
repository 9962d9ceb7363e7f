/*
 * Loads key-value settings from a fixed properties file when constructed and answers lookups by
 * symbolic query name. readParam maps each recognised name, ignoring case, to its property key and
 * returns that property's value. If the file is missing or unreadable, the failure is ignored, and
 * lookups of keys it did not load return null.
 */
package com.ibm.cstl.hsg.sra.svc;

import java.io.FileReader;
import java.io.Reader;
import java.util.Properties;

public class ParamQuery {
	// Property keys in the settings file
	private final static String SRA_PT_QUERY = "protectTarget";
	private final static String SRA_TestPool_QUERY = "testMDiskGroupID";
	private final static String SRA_RecoveryPool_QUERY = "recoveryMDiskGroupID";
	private final static String SRA_PRECONFIG_QUERY = "preconfiguredEnv";
	private final static String SRA_PS_QUERY = "protectSource";
	private final static String SRA_SP_QUERY = "sourceMDiskGroupID";
	private final static String SRA_VT_QUERY = "volumeType";
	private final static String SRA_EXPORT_HOST_QUERY = "SaveExportInformation";
	private final static String SRA_FORCE_SWITCH = "force";
	private Properties prop = null;

	public ParamQuery() {
		try {
			prop = new Properties();
			// Any failure here is swallowed. Because prop is assigned first, lookups still run,
			// possibly with no settings.
			Reader r = new FileReader("/srm/sra/conf/IBMSpectrumVirtualizeFamilySRA/sra.settings");
			prop.load(r);
			r.close();
		}
		catch (Exception e) {
		}
	}
	/**
	 * Returns null for an unrecognised name, for a null name (its exception is caught) and for a
	 * key absent from the file; for example "sra_pt_query" reads protectTarget.
	 */
	public String readParam(String queryStr) {
		String resultStr = null;
		String inputStr = null;

		try {
			if (queryStr.compareToIgnoreCase("SRA_PT_QUERY") == 0) {
				inputStr = SRA_PT_QUERY;
			} else if (queryStr.compareToIgnoreCase("SRA_TestPool_QUERY") == 0) {
				inputStr = SRA_TestPool_QUERY;
			} else if (queryStr.compareToIgnoreCase("SRA_RecoveryPool_QUERY") == 0) {
				inputStr = SRA_RecoveryPool_QUERY;
			} else if (queryStr.compareToIgnoreCase("SRA_PRECONFIG_QUERY") == 0) {
				inputStr = SRA_PRECONFIG_QUERY;
			} else if (queryStr.compareToIgnoreCase("SRA_PS_QUERY") == 0) {
				inputStr = SRA_PS_QUERY;
			} else if (queryStr.compareToIgnoreCase("SRA_SP_QUERY") == 0) {
				inputStr = SRA_SP_QUERY;
			} else if (queryStr.compareToIgnoreCase("SRA_VT_QUERY") == 0) {
				inputStr = SRA_VT_QUERY;
			} else if (queryStr.compareToIgnoreCase("SRA_EXPORT_HOST_QUERY") == 0) {
				inputStr = SRA_EXPORT_HOST_QUERY;
			} else if (queryStr.compareToIgnoreCase("SRA_FORCE_SWITCH") == 0) {
				inputStr = SRA_FORCE_SWITCH;
			} else {
				return null;
			}
			resultStr = prop.getProperty(inputStr);
		} catch (Exception e) {
		}
		return resultStr;
	}

}
