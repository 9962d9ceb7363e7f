package com.ibm.cstl.hsg.sra.svc;

import java.io.BufferedReader;
import java.io.File;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Keeps, for one array, the SCSI id each host uses for each volume, mirrored in a text file. Every
 * public read reloads the whole file under an exclusive file lock, so the map reflects the file as
 * of the last call.
 */
public class DeviceHostScsiidMapStatus {
	private IBMLogger log;

	private static final String PREFIX = "ScsiStatus_";
	private static final String HOST_SEP = "@";
	private static final String SCSI_SEP = ":";

	private static final String fileEncoding = "UTF-8";

	// cluster id
	private String arrayId;

	// key: vdisk id; value: a map with host id as key; and SCSI id as value
	private Map<String, Map<String, String>> mapDevHostScsiId = new HashMap<String, Map<String, String>>();

	// used to synchronize the operations in the instance
	private Object statusLock = new Object();

	/**
	 * create the status holder and load the status file of the array
	 */
	public DeviceHostScsiidMapStatus(String arrayId) {
		log = new IBMLogger("HostMapStatus");
		this.arrayId = arrayId;
		readScsiStatus();
	}

	/**
	 * read status
	 */
	public void readScsiStatus() {
		FileLock fileLock = null;
		try {
			FileChannel channel = acquireStatusFileAccess();
			fileLock = channel.lock();
			// readStatusWithoutLock clears the map first, so a read that fails partway leaves the
			// map empty or partly filled.
			readStatusWithoutLock(Channels.newReader(channel, fileEncoding));
			// Released here and nulled so the finally call does nothing on success; the finally
			// call covers the exception path.
			releaseStatusFileAccess(fileLock);
			fileLock = null;
		} catch (Exception e) {
			log.printStackTrace(e);
		} finally {
			releaseStatusFileAccess(fileLock);
		}

	}

	/**
	 * save the status without locking the file
	 *
	 * @param channel
	 *            file channel
	 */
	private synchronized void saveStatusWithoutLock(FileChannel channel) {

		try {

			// Truncating first means a smaller map leaves no trailing lines from the previous
			// content.
			channel.truncate(0);

			PrintWriter pw = new PrintWriter(Channels.newWriter(channel,
					fileEncoding));

			pw.println("# Volume Status file for host and scsi_id mapping.");
			pw.println("# Content format: [volumeId]@[hostId]:[scsiId]@[hostId]:[scsiId]");

			synchronized (statusLock){
				Iterator<Map.Entry<String, Map<String, String>>> iter_devHostScsiid = mapDevHostScsiId.entrySet().iterator();
				while(iter_devHostScsiid.hasNext()){
					Map.Entry<String, Map<String, String>> item_dhs = iter_devHostScsiid.next();
					Map<String, String> hostScsimap = item_dhs.getValue();
					pw.print(item_dhs.getKey());
					Iterator<Map.Entry<String, String>> iter_hostScsiid = hostScsimap.entrySet().iterator();
					while (iter_hostScsiid.hasNext()){
						Map.Entry<String, String> item_hs = iter_hostScsiid.next();
						String hostId = item_hs.getKey();
						String scsi_id = item_hs.getValue();
						// Example: volume "5" with hosts "1"->"0" and "2"->"3" is written as
						// 5@1:0@2:3. An id containing "@" or ":" would not read back the same.
						pw.print(HOST_SEP +hostId + SCSI_SEP + scsi_id);
					}
					pw.println();
				}

			}

			// The PrintWriter buffers, so the flush is needed before the lock is released; the
			// writer itself is not closed here.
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

		// clear the data
		mapDevHostScsiId.clear();

		// read the data
		BufferedReader br = new BufferedReader(reader);
		String line;
		// Lines starting with "#" are the header lines that saveStatusWithoutLock writes.
		while ((line = br.readLine()) != null) {
			//has content
			if ( (!line.startsWith("#")) && (!(line.trim().equals("")))){
				//map for each dev
				Map<String, String> mapHostScsiId = new HashMap<String, String>();
				// A line with only a volume id stores an empty host map. A repeated volume id
				// replaces the earlier line's map.
				String[] item = line.split(HOST_SEP);
				String devId = item[0];
				mapDevHostScsiId.put(devId, mapHostScsiId);
				for(int i = 1; i < item.length; i++){
					String[] hostScsiMap = item[i].split(SCSI_SEP);
					// Pairs without ":" are skipped; with more than one ":", only the first two
					// fields are kept.
					if(hostScsiMap.length > 1)
						mapHostScsiId.put(hostScsiMap[0], hostScsiMap[1]);//# host id = scsi id
				}
			}
		}
	}

	/**
	 * set the host to SCSI id map of a device without lock the file
	 *
	 * @param devId
	 *            device id
	 * @param mapHostScsiId
	 *            map with host id as key and SCSI id as value
	 */
	private void setStatusWithoutLock(String devId, Map<String, String> mapHostScsiId) {
		synchronized (statusLock) {
			// The caller's map object itself is stored, so later changes to it show up in the next
			// save.
			if (mapDevHostScsiId.get(devId) != null)
				mapDevHostScsiId.remove(devId); //flush new one
			mapDevHostScsiId.put(devId, mapHostScsiId);
		}
	}

	private void setStatus(String devId, Map<String, String> mapHostScsiId) {
		FileLock fileLock = null;
		try {
			FileChannel channel = acquireStatusFileAccess();
			fileLock = channel.lock();
			// Re-reading under the same lock before changing one volume keeps entries other
			// processes wrote since the last load; the whole file is then rewritten.
			readStatusWithoutLock(Channels.newReader(channel, fileEncoding));
			setStatusWithoutLock(devId, mapHostScsiId);
			saveStatusWithoutLock(channel);
			releaseStatusFileAccess(fileLock);
			fileLock = null;
		} catch (Exception e) {
			log.printStackTrace(e);
		} finally {
			releaseStatusFileAccess(fileLock);
		}
	}

	// create a new status file if not exists
	private File createFileIfNotExists() throws Exception {
		// One file per array, /srm/sra/ScsiStatus_<arrayId>, with no extension.
		File file = new File(Constant.INSTALL_PATH + File.separator + PREFIX + arrayId);

		// the file not exists, create it
		if (!file.exists())
			file.createNewFile();

		return file;
	}

	// request for a file channel
	private synchronized FileChannel acquireStatusFileAccess() throws Exception {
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
			// This only clears the local parameter; callers null their own variable after
			// releasing.
			fileLock = null;
		} catch (Exception e) {
			log.printStackTrace(e);
		}
	}

	/**
	 * print whether any status is recorded
	 */
	public void printStatus() {
		// Reports the map as last loaded; the file is not read here.
		if (mapDevHostScsiId.isEmpty())
			log.printDebug("No host scsi_id information recorded.","Info");
		else {
			log.printDebug("There's host scsi_id information recorded.","Info");
		}
	}

	/**
	 *
	 * @param devId
	 * @param mapHostScsiId
	 */
	public void setDevHostScsiIdMap(String devId, Map<String, String> mapHostScsiId){
		setStatus(devId, mapHostScsiId);
	}

	/**
	 * find the device id related host map
	 * @param devId
	 * @return an empty map if the vdisk id is not in the map; otherwise the related host to slot map
	 */
	public Map<String, String> getHostScsiidMap(String devId) {
		Map<String, String> mapHostScsiid = readHostScsiidMap(devId);
		// An unknown volume gives an empty map rather than null.
		if (mapHostScsiid == null)
			mapHostScsiid = new HashMap<String, String>();
		return mapHostScsiid;
	}

	/**
	 *
	 * @param devId
	 * @return null if not in the whole map, otherwise the related host to SCSI id map
	 */
	private Map<String, String> readHostScsiidMap(String devId) {
		FileLock fileLock = null;

		try {
			FileChannel channel = acquireStatusFileAccess();
			fileLock = channel.lock();
			readStatusWithoutLock(Channels.newReader(channel, fileEncoding));
			releaseStatusFileAccess(fileLock);
			fileLock = null;
		} catch (Exception e) {
			log.printStackTrace(e);
		} finally {
			releaseStatusFileAccess(fileLock);
		}

		// If the read failed, this answers from whatever the map still holds.
		return mapDevHostScsiId.get(devId);
	}

	//get the SCSI id which this host use to access device
	public String getScsiid(String deviceId, String hostId) {
		FileLock fileLock = null;

		try {
			FileChannel channel = acquireStatusFileAccess();
			fileLock = channel.lock();
			readStatusWithoutLock(Channels.newReader(channel, fileEncoding));
			releaseStatusFileAccess(fileLock);
			fileLock = null;
		} catch (Exception e) {
			log.printStackTrace(e);
		} finally {
			releaseStatusFileAccess(fileLock);
		}

		String scsiid = null;
		Map<String, String> mapHostScsiid = mapDevHostScsiId.get(deviceId);
		if (mapHostScsiid != null)
			scsiid = mapHostScsiid.get(hostId);

		// An unknown volume or host gives "" rather than null.
		if (scsiid == null) {
			scsiid = "";
		}

		return scsiid;
	}

	//get all the saved SCSI IDs grouped by host
	public Map<String, List<String>> getScsiidsByHost() {
		FileLock fileLock = null;

		try {
			FileChannel channel = acquireStatusFileAccess();
			fileLock = channel.lock();
			readStatusWithoutLock(Channels.newReader(channel, fileEncoding));
			releaseStatusFileAccess(fileLock);
			fileLock = null;
		} catch (Exception e) {
			log.printStackTrace(e);
		} finally {
			releaseStatusFileAccess(fileLock);
		}

		Map<String, List<String>> mapScsiidsByHost = new HashMap<String, List<String>>();

		Iterator<Map.Entry<String, Map<String, String>>> iter_devHostScsiid = mapDevHostScsiId.entrySet().iterator();
		while(iter_devHostScsiid.hasNext()){
			Map.Entry<String, Map<String, String>> item_dhs = iter_devHostScsiid.next();
			Map<String, String> hostScsimap = item_dhs.getValue();
			Iterator<Map.Entry<String, String>> iter_hostScsiid = hostScsimap.entrySet().iterator();
			while (iter_hostScsiid.hasNext()){
				Map.Entry<String, String> item_hs = iter_hostScsiid.next();
				List<String> scsiids;
				String hostId = item_hs.getKey();
				scsiids = mapScsiidsByHost.get(hostId);
				// A host's list collects SCSI ids across all volumes, duplicates kept. Example:
				// lines 5@1:0 and 6@1:2 give host 1 -> [0, 2].
				if (scsiids == null || scsiids.size() == 0){
					scsiids = new ArrayList<String>();
					mapScsiidsByHost.put(hostId, scsiids);
				}
				scsiids.add(item_hs.getValue());
			}
		}
		return mapScsiidsByHost;
	}

}
