package com.ibm.cstl.hsg.sra.svc;

import java.io.BufferedReader;
import java.io.File;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.HashMap;
import java.util.Map;

/**
 * Maps remote copy ids to the flash copy ids chosen for pre-configured test failover, read from
 * /srm/sra/FCConfig_<arrayId>.ini.
 */
public class FlashCopyConfiguration {
	private IBMLogger log;

	// flash copy configuration
	private static FlashCopyConfiguration fcConfig = null;

	private static final String fileEncoding = "UTF-8";
	private static final String PREFIX = "FCConfig_";
	private static final String EXTENSION = ".ini";
	//init with cluster ID

	private String arrayId = "";
	// section strings
	private static final String STANDALONE_SECTION = "[Standalone_Map]";
	private static final String CONSISTGRP_SECTION = "[ConsistencyGroup_Map]";

	// key: remote copy id, value: flash copy id
	private Map<String, String> standaloneMap = new HashMap<String, String>();

	// key: remote copy consistency group id, value: flash copy consistency group id
	private Map<String, String> consistGrpMap = new HashMap<String, String>();

	// used for reading configuration
	public enum SectionEnum {
		StandAlone, ConsistGrp, Other
	}

	/**
	 * create the configuration for the given array
	 */
	private FlashCopyConfiguration(String arrayId) {
		log = new IBMLogger("FcConfig");
		this.arrayId=arrayId;
	}

	//make it a singleton to be read from file only once
	public static FlashCopyConfiguration getInstance(String arrayId) {
		// Only the first call creates and reads; later calls return the same instance whatever
		// arrayId they pass, and the file is not read again.
		if (fcConfig == null) {
			fcConfig = new FlashCopyConfiguration(arrayId);
			fcConfig.readStatus();
		}
		return fcConfig;
	}

	/**
	 * read status
	 */
	public void readStatus(){
		FileLock fileLock = null;
		try {
			FileChannel channel = acquireStatusFileAccess();
			fileLock = channel.lock();
			readStatusWithoutLock(Channels.newReader(channel, fileEncoding));
			log.printDebug(" Found FCConfig for Standard_Map: " + standaloneMap, "info");
			log.printDebug(" Found FCConfig for ConsistencyGroup_Map: " + consistGrpMap, "info");
			releaseStatusFileAccess(fileLock);
			fileLock = null;
		} catch (Exception e) {
			log.printStackTrace(e);
		} finally {
			releaseStatusFileAccess(fileLock);
		}
	}

	// request for a file channel
	private synchronized FileChannel acquireStatusFileAccess()
			throws Exception {
		File file = createFileIfNotExists();
		return new RandomAccessFile(file, "rw").getChannel();
	}

	// release the lock and close its channel
	private synchronized void releaseStatusFileAccess(FileLock fileLock) {
		try {
			if (fileLock != null) {
				fileLock.release();
				fileLock.channel().close();
			}
			fileLock = null;
		} catch (Exception e) {
			log.printStackTrace(e);
		}
	}

	// create a new status file if not exists
	private File createFileIfNotExists() throws Exception {
		File file = new File(Constant.INSTALL_PATH+ File.separator
				+ PREFIX+ arrayId + EXTENSION);

		// the file not exists, create it
		if (!file.exists()){
			file.createNewFile();
			// The nested acquireStatusFileAccess call finds the file already created, so it goes
			// no deeper.
			initializeFileContent();
		}

		return file;
	}

	//initialize file content, called when there's no file
	private void initializeFileContent(){
		FileLock fileLock = null;
		try {
			FileChannel channel = acquireStatusFileAccess();
			fileLock = channel.lock();
			saveStatusWithoutLock(channel);
			log.printDebug("Flash Copy Configuration file initialized.", "info");
			releaseStatusFileAccess(fileLock);
			fileLock = null;
		} catch (Exception e) {
			log.printStackTrace(e);
		} finally {
			releaseStatusFileAccess(fileLock);
		}
	}

	//lock acquired in parent function
	private synchronized void saveStatusWithoutLock(FileChannel channel) {
		try {
			// Truncating first so the template replaces any existing content.
			channel.truncate(0);
			PrintWriter pw = new PrintWriter(Channels.newWriter(channel,
					fileEncoding));

			pw.println("; Specified flash copies for pre_configured test failover");
			pw.println("; Format of Standalone_Map: RemoteCopyId = FlashCopyId");
			pw.println("; Format of ConsistencyGroup_Map: RemoteCopyConsistencyGroupId = FlashCopyConsistencyGroupId");
			// Write Instructions in File
			pw.println(STANDALONE_SECTION);
			// Sample entries are prefixed with ";" so a freshly created file loads as two empty
			// maps.
			pw.println(";0=1");
			pw.println(";1=2");
			pw.println("");
			pw.println(CONSISTGRP_SECTION);
			pw.println(";0=0");
			pw.println(";1=1");
			pw.println(";2=3");

			pw.flush();
		} catch (Exception e) {
			log.printStackTrace(e);
		}
	}

	/**
	 * read the status without lock the file
	 *
	 * @param reader
	 *            file reader
	 * @throws Exception
	 */
	private void readStatusWithoutLock(Reader reader) throws Exception {
		// clear the legacy data
		standaloneMap.clear();
		consistGrpMap.clear();
		SectionEnum section = SectionEnum.Other;
		String sectionTxt;

		BufferedReader br = new BufferedReader(reader);
		String line;

		// read the data
		while ((line = br.readLine()) != null) {
			// The ";" test runs before trimming, so an indented ";" line is not treated as a
			// comment.
			if (!(line.startsWith(";")) && (!(line.trim().equals("")))) {
				line = line.trim();
				// Section headers match case-insensitively. An unknown header switches to Other,
				// and entries after it are logged and ignored until a known header appears.
				if (line.startsWith("[") && line.endsWith("]")) {
					section = SectionEnum.Other;
					sectionTxt = line;
					if (sectionTxt.equalsIgnoreCase(STANDALONE_SECTION)) {
						section = SectionEnum.StandAlone;
						continue;
					} else if (sectionTxt.equalsIgnoreCase(CONSISTGRP_SECTION)) {
						section = SectionEnum.ConsistGrp;
						continue;
					}
				}

				String[] items = line.split("=");
				// Exactly one "=" is needed; "a=b=c" and "a=" are logged and ignored.
				if (items.length == 2) {
					switch (section) {
					case StandAlone:
						// For a repeated key the later line wins.
						standaloneMap.put(items[0].trim(),items[1].trim());
						break;
					case ConsistGrp:
						consistGrpMap.put(items[0].trim(),items[1].trim());
						break;
					case Other:
						log.printDebug("Found ["+line+"] in an unexpected section, ignore.","info");
						break;
					}
				}
				else{
					log.printDebug("Found an unrecognized item ["+line+"] in FCConfig file, ignore.","info");
					continue;
				}
			}
		}
	}

	//use remote copy id, return flash copy id
	public String getStandaloneFCid(String remoteCopyId) {
		// Answers from the maps as read when the instance was created; "" when there is no entry.
		String flashCopyId = standaloneMap.get(remoteCopyId);
		if (flashCopyId == null)
			flashCopyId = "";
		return flashCopyId;
	}
	//use remote copy consistencygroup id, return flash copy consistencygroup id
	public String getConsistGrpFCCGid(String consistGrpId) {
		String fcConsistGrp = consistGrpMap.get(consistGrpId);
		if (fcConsistGrp == null)
			fcConsistGrp = "";
		return fcConsistGrp;
	}

}
