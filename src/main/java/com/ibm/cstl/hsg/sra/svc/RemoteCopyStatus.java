package com.ibm.cstl.hsg.sra.svc;

import java.io.BufferedReader;
import java.io.File;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

/*
 * Record remote copy status
 */
public class RemoteCopyStatus
{
	/*
	 * Status in memory
	 * 
	 * In memory status will be saved to disk as a backup
	 * And it will be re-read from disk before each change
	 * 
	 * The memory status is guarded by statusLock
	 */
	private Map<String,Vector<String>> mapStatus = new TreeMap<String,Vector<String>>();
	
	private IBMLogger log;

	private static RemoteCopyStatus remoteCopyStatus = null;
	
	private static final String STATUS_FAILOVER = "FAILOVER";
	public static final String STATUS_TEST_FAILOVER = "TESTFAILOVER";
	
	private static final String STATUS_SYNC = "SYNC";
	
	private static final String STATUS_PREPARE_FAILOVER = "PREPAREFAILOVER";
	
	public static final String STATUS_CREATE_VOLUME = "CREATEVOLUME";
	public static final String STATUS_EXPORT_VOLUME = "EXPORTVOLUME";
	
	public static final String STATUS_STRETCHEDFAILOVER = "STRETCHEDFAILOVER";
	
	public static final String TAG_CONSISTENCY_GROUP = "CG;";
	
	public static final String SEP_VALUE = "@";
	public static final String SEP_SUBVALUE = ";";
	public static final String SEP_STATE = " ";
	public static final String SEP_COMMA = ",";
	
	public static final int  TYPE_RELATIONSHIP = 0;
	public static final int  TYPE_CONSISTENCY_GROUP = 1;
	public final static int  TYPE_STRETCHEDDEVICE = 2;

	/**
	 * Positions match TYPE_RELATIONSHIP, TYPE_CONSISTENCY_GROUP and TYPE_STRETCHEDDEVICE.
	 */
	public static final String[] TypeNames = { "Device", "Consistency Group","Stretched Device" };
	
	public static final String STATUS_CYCLING_MODE = "CYCLING";

	private static final String fileEncoding = "UTF-8";
	
	// Lock for operations on memory status mapStatus
	private  Object statusLock = new Object();

	private RemoteCopyStatus()
	{
		log = new IBMLogger("Status");
	}

	/**
	 * The first call loads the status file into memory before handing out the instance.
	 */
	public static synchronized RemoteCopyStatus getInstance(){
		if( remoteCopyStatus == null ){
			remoteCopyStatus = new RemoteCopyStatus();
			remoteCopyStatus.readStatus();
			remoteCopyStatus.printStatus();
		}
		
		return remoteCopyStatus;
	}
	
	synchronized private void saveStatusWithoutLock( FileChannel channel ){
		try
		{
			log.printDebug("Saving status file ...", "info","saveStatusWithoutLock");
			
			// Rewriting from offset 0 relies on truncate(0) clamping the position, which the
			// preceding read left at end of file. The whole map is rewritten on every save.
			channel.truncate(0);
			PrintWriter pw = new PrintWriter(Channels.newWriter(channel, fileEncoding));
			synchronized (statusLock) {
				Iterator<Map.Entry<String, Vector<String>>> s = mapStatus.entrySet().iterator();
				while (s.hasNext()) {
					Map.Entry<String, Vector<String>> mesvs = s.next();
					Vector<String> vstatus = mesvs.getValue();
					pw.print(mesvs.getKey() + "=");
					int i = 0;
					for (; i < vstatus.size() - 1; i++)
						pw.print(vstatus.get(i) + SEP_STATE);
					// Each vector in the map has at least one element, because removal drops
					// emptied vectors and setting always adds. That makes get(i) with i at 0
					// valid.
					pw.println(vstatus.get(i)); // last element, no append
															// SEP_STATE
				}
			}
			
			pw.flush();
			log.printDebug("Saving status file complete", "info");
		}catch(Exception e){
			IBMLogger.printStackTrace(e);
		}
	}
	
	/*
	 * This method will not take care the lock itself
	 * Be sure to acquire a channel lock outside before invoke it.
	 * 
	 * @param reader
	 * @throws Exception
	 */
	private void readStatusWithoutLock( Reader reader ) throws Exception{

		// The file is authoritative. Entries another process removed disappear from memory here.
		mapStatus.clear(); // All info will be re-read

		BufferedReader br = new BufferedReader(reader);

		String line = null;
		while ((line = br.readLine()) != null) {
			// Lines starting with "#" are skipped and never written back, so the next save drops
			// them.
			if (line.startsWith("#") || line.trim().equals(""))
				continue; // comment or blank line
			// A non-blank line without "=" throws here, and the caller catches it, so entries
			// after that line stay unloaded. A value holding "=" is cut at that sign.
			String ss[] = line.split("=");

			// conversion to normal format
			String[] states = ss[1].split(SEP_STATE);
			for( int i = 0; i<states.length; ++i ){
				// Only the text up to a second "@" survives a reload, so values should not contain
				// "@".
				String[] sv = states[i].split(SEP_VALUE);
				if (sv.length > 1)
					setStatusWithoutLock(ss[0], sv[0], sv[1]);
				else
					setStatusWithoutLock(ss[0], sv[0], null);
			}
		}

	}
	
	/*
	 * Read status in memory
	 */
	public synchronized void readStatus(){
		FileLock fileLock = null;
		try{
			log.printDebug("Reading Status File :[" + Constant.SRA_STATUS_FILE + "]","Info","readStatus");
			
			FileChannel channel = acquireStatusFileAccess();
			// This is an exclusive lock across processes and blocks until granted. Every
			// read-modify-write holds it from reload to save.
			fileLock = channel.lock();

			readStatusWithoutLock( Channels.newReader(channel, fileEncoding) );
			
			// Nulling after release keeps the finally block from releasing the same lock twice.
			releaseStatusFileAccess(fileLock);
			fileLock = null;
			
		}catch (Exception e) {
			IBMLogger.printStackTrace(e);
		}finally{
			releaseStatusFileAccess(fileLock);
		}		
	}

	/*
	 * Check if there's status with status value on the device specified by
	 * <arrayId,deviceId>
	 */
	private synchronized boolean isTheStatus(String arrayId, String deviceId, int type,
			String status) {
		Vector<String> vStatus = mapStatus.get(formatDeviceString(arrayId,
				deviceId, type));
		// This reads memory only, with no reload, so it reflects the last read or write made by
		// this process.
		for (int i = 0; vStatus != null && i < vStatus.size(); ++i) {
			String[] sv = vStatus.get(i).split(SEP_VALUE);
			if (sv[0].equalsIgnoreCase(status))
				return true;
		}

		return false;
	}

	/*
	 * Remove the given status from the device specified by
	 * <arrayId,deviceId> and save to disk
	 */
	private synchronized boolean removeStatus(String arrayId, String deviceId, int type,
			String status) {
		FileLock fileLock = null;
		try{

			// The type must be 0 to 2, because it indexes TypeNames before anything else runs.
			log.printDebug("Removing " + TypeNames[type] + " [" + arrayId
					+ "] [" + deviceId + "] state " + status + " ...","info","removeStatus");
			FileChannel channel = acquireStatusFileAccess();
			fileLock = channel.lock();
			
			// Read latest status file before remove
			readStatusWithoutLock( Channels.newReader(channel, fileEncoding) );
			
			synchronized (statusLock) {
				String devStr = formatDeviceString(arrayId, deviceId, type);
				Vector<String> vStatus = mapStatus.get(devStr);
				for (int i = 0; vStatus != null && i < vStatus.size(); ++i) {
					String vstatus = vStatus.get(i);
					String[] sv = vstatus.split(SEP_VALUE);
					if (sv[0].equalsIgnoreCase(status)) {
						// The index is used immediately, then the method returns, so removing
						// while iterating is limited to this one element.
						vStatus.remove(i);
						if (vStatus.isEmpty()) {
							mapStatus.remove(devStr);
						}

						// Returning here still releases the file lock through the finally block.
						saveStatusWithoutLock( channel );
						log.printDebug("Remove Status: [" + devStr + "]: ["
								+ vstatus + "] complete", "Info","removeStatus");

						return true;
					}
				}
			}
			releaseStatusFileAccess(fileLock);
			fileLock = null;
			
			log.printDebug("State: [" + arrayId + "] [" + deviceId + "] ["+ status + "] not exists.", "Info","removeStatus");
		}catch (Exception e) {
			IBMLogger.printStackTrace(e);
		}finally{
			releaseStatusFileAccess(fileLock);
		}
			
		log.printDebug("Remove " + TypeNames[type] + " [" + arrayId + "] ["
				+ deviceId + "] state " + status + " complete", "info");
		return false;

	}

	/*
	 * Unified interface to store replication status information into memory and
	 * save to disk
	 */
	private boolean setStatus(String arrayId, String deviceId, int type,
			String status, String value) {
		
		// The type must be 0 to 2, because TypeNames is indexed first.
		log.printDebug("Set " + TypeNames[type] + " [" + arrayId + "] ["
				+ deviceId + "] state " + status + " ...", "info");
		boolean ret = setStatus( formatDeviceString(arrayId, deviceId, type), status, value );
		log.printDebug("Set " + TypeNames[type] + " [" + arrayId + "] ["
				+ deviceId + "] state " + status + " complete", "info");
		return ret;
	}

	/*
	 * Set Status into in memory status only
	 * 
	 * This method will not do anything about file like open, save
	 * 
	 * @param devStr
	 * @param status
	 * @param value
	 */
	private void setStatusWithoutLock( String devStr, String status, String value ) {
		synchronized (statusLock) {
			
			Vector<String> vStatus = mapStatus.get(devStr);
			boolean found = false;
			for (int i = 0; vStatus != null && i < vStatus.size(); ++i) {
				String[] sv = vStatus.get(i).split(SEP_VALUE);
				if (sv[0].equalsIgnoreCase(status)) {
					if (value != null)
						vStatus.set(i, status + SEP_VALUE + value);
					found = true;
					break;
				}
			}

			if (!found) { // state not recorded yet
				if (vStatus == null) {
					vStatus = new Vector<String>();
					mapStatus.put(devStr, vStatus);
				}

				if (value != null)
					vStatus.add(status + SEP_VALUE + value);
				else
					vStatus.add(status);
			}
		}
	}
	
	/*
	 * Save Status into file and memory status
	 * 
	 * 
	 * @param devStr
	 * @param status
	 * @param value
	 */
	private synchronized boolean setStatus( String devStr, String status, String value ){
		FileLock fileLock = null;
		try {
			FileChannel channel = acquireStatusFileAccess();
			fileLock = channel.lock();

			// Reloading under the lock means the save writes back the latest file plus this
			// change.
			readStatusWithoutLock( Channels.newReader(channel, fileEncoding) );

			if (value != null)
				log.printDebug("Set [" + devStr + "] status: [" + status
						+ SEP_VALUE + value + "]", "verbose");
			else
				log.printDebug("Set [" + devStr + "] status: [" + status + "]",
						"verbose");
			
			setStatusWithoutLock(devStr, status, value);
			
			saveStatusWithoutLock( channel );		
		
			releaseStatusFileAccess(fileLock);
			fileLock = null;
		} catch (Exception e) {
			IBMLogger.printStackTrace(e);
		} finally {
			releaseStatusFileAccess(fileLock);
		}

		// This always returns false, whether or not the save succeeded.
		return false;		
	}
	

	/*
	 * Get the value of given status on the device for which status recorded
	 */
	private synchronized String getStatusValue(String arrayId, String deviceId, int type,
			String status) {

		String devStr = formatDeviceString(arrayId, deviceId, type);
		Vector<String> vStatus = mapStatus.get(devStr);
		for (int i = 0; vStatus != null && i < vStatus.size(); ++i) {
			String[] sv = vStatus.get(i).split(SEP_VALUE);
			if (sv[0].equalsIgnoreCase(status)) {
				if (sv.length > 1) {
					// This returns everything after the first "@". For example, "SYNC@12@30"
					// yields "12@30". A bare "SYNC@" splits to one element and yields null.
					int idx = vStatus.get(i).indexOf(SEP_VALUE) + 1;
					return vStatus.get(i).substring(idx);
				} else {
					return null;
				}
			}
		}

		return null;
	}

	public void setPrepareFailovered(String arrayId, String deviceId, int type) {
		setStatus(arrayId, deviceId, type, STATUS_PREPARE_FAILOVER, null);
	}

	
	// Set the export volume for test failover
	public void setExportVolume(String arrayId, String deviceId, String initiator) {
		setStatus(arrayId, deviceId, TYPE_RELATIONSHIP, STATUS_EXPORT_VOLUME, initiator);
	}
	
	public void setTestFailovered(String arrayId, String rcDeviceId,
			String fcDeviceId, String uuid, int type, String status) {
		// The value is stored as "fcDeviceId;uuid". The test-failover getters split on ";" and
		// take index 0 and 1, so a CREATEVOLUME value must use the same layout.
		setStatus(arrayId, rcDeviceId, type, status, fcDeviceId + SEP_SUBVALUE
				+ uuid);
	}

	public void setFailovered(String arrayId, String deviceId, String uuid,
			int type) {
		setStatus(arrayId, deviceId, type, STATUS_FAILOVER, uuid);
	}
	
	public void setStretchedFailovered(String arrayId, String deviceId, String uuid)
	{
		setStatus(arrayId,deviceId,TYPE_STRETCHEDDEVICE,STATUS_STRETCHEDFAILOVER,uuid);
	}

	public boolean isPrepareFailovered(String arrayId, String deviceId, int type) {
		return isTheStatus(arrayId, deviceId, type, STATUS_PREPARE_FAILOVER);
	}

	public void removePrepareFailovered(String arrayId, String deviceId, int type) {
		removeStatus(arrayId, deviceId, type,
				STATUS_PREPARE_FAILOVER);
	}

	public void setCyclingMode(String arrayId, String deviceId, int type) {
		setStatus(arrayId, deviceId, type, STATUS_CYCLING_MODE, null);
	}

	public boolean isFailovered(String arrayId, String deviceId, int type) {
		// A marker file named from arrayId and deviceId plus "_fo.d" also counts as failed over.
		// It is resolved against the working directory.
		return isTheStatus(arrayId, deviceId, type, STATUS_FAILOVER)
				|| new File(arrayId + deviceId + "_fo.d").exists();
	}
	
	public boolean isStretchedFailovered(String arrayId, String deviceId) {
		return ( isTheStatus(arrayId, deviceId, TYPE_STRETCHEDDEVICE, STATUS_STRETCHEDFAILOVER) );
	}

	public String getFailoverUuid(String arrayId, String deviceId, int type) {
		return getStatusValue(arrayId, deviceId, type, STATUS_FAILOVER);
	}

	// Get the exported initiators list
	public String[] getExportVolume(String arrayId, String deviceId) {
		String initiators = getStatusValue(arrayId, deviceId, TYPE_RELATIONSHIP,
				STATUS_EXPORT_VOLUME);
		String[] initiators_list = null;
		if (initiators != null && !initiators.isEmpty() ) {
			// The value is a comma-separated initiator list. Null or an empty string gives null,
			// not an empty array.
			initiators_list = initiators.split(",");
		}
		return initiators_list;
	}

	// Get test failover FC device uuid
	public String getTestFailoverUuid(String arrayId, String rcDeviceId,
			int type) {
		String data = getStatusValue(arrayId, rcDeviceId, type,
				STATUS_TEST_FAILOVER);
		String[] darray = null;
		// If data is null, we should check if CREATE VOLUME is performed
		if ( data == null ) {
			data = getStatusValue(arrayId, rcDeviceId, type, STATUS_CREATE_VOLUME);
		}
		darray = data.split(SEP_SUBVALUE);
		return darray[1];
	}

	// Get test failover FC device id
	public String getTestFailoverFCDeviceId(String arrayId, String rcDeviceId,
			int type) {
		String data = getStatusValue(arrayId, rcDeviceId, type,
				STATUS_TEST_FAILOVER);
		String[] darray = null;
		// If data is null, we should check if CREATE VOLUME is performed
		if ( data == null ) {
			data = getStatusValue(arrayId, rcDeviceId, type, STATUS_CREATE_VOLUME);
		}
		darray = data.split(SEP_SUBVALUE);
		return darray[0];
	}

	
	public void removeFailovered(String arrayId, String deviceId, int type) {
		removeStatus(arrayId, deviceId, type, STATUS_FAILOVER);
		// This deletes the same marker file that isFailovered checks.
		File f = new File(arrayId + deviceId + "_fo.d");
		if (f.exists())
			f.delete();
	}
	
	// Remove the exported volume status
	public void removeExportVolume(String arrayId, String deviceId) {
		removeStatus(arrayId, deviceId, TYPE_RELATIONSHIP, STATUS_EXPORT_VOLUME);
	}
	
	public void removeStretchedFailovered(String arrayId, String deviceId) {
		removeStatus(arrayId, deviceId, TYPE_STRETCHEDDEVICE, STATUS_STRETCHEDFAILOVER);
	}

	public boolean isTestFailovered(String arrayId, String deviceId, int type) {
		return isTheStatus(arrayId, deviceId, type, STATUS_TEST_FAILOVER);
	}
	
	public boolean isCreateVolume(String arrayId, String deviceId, int type) {
		return isTheStatus(arrayId, deviceId, type, STATUS_CREATE_VOLUME);
	}
	
	public void removeTestFailovered(String arrayId, String deviceId, int type) {
		removeStatus(arrayId, deviceId, type, STATUS_TEST_FAILOVER);
		removeStatus(arrayId, deviceId, type, STATUS_CREATE_VOLUME);
		// Test failover uses a separate marker suffix, ".d". Both the test-failover and
		// create-volume states are cleared first.
		File f = new File(arrayId + deviceId + ".d");
		if (f.exists())
			f.delete();
	}

	public boolean isCyclingMode(String arrayId, String deviceId, int type) {
		return isTheStatus(arrayId, deviceId, type, STATUS_CYCLING_MODE);
	}
	
	public void setSynchronizing(String arrayId, String deviceId, int type,String time) {
		setStatus(arrayId, deviceId, type, STATUS_SYNC, time);
	}

	public void removeCyclingMode(String arrayId, String deviceId, int type) {
		removeStatus(arrayId, deviceId, type, STATUS_CYCLING_MODE);
	}

	public boolean isSynchronizing(String arrayId, String deviceId, int type) {
		return isTheStatus(arrayId, deviceId, type, STATUS_SYNC);
	}
	
	public boolean removeSynchronizing(String arrayId, String deviceId, int type){
		return removeStatus( arrayId, deviceId, type, STATUS_SYNC ); 
	}

	public String getDeviceSyncTime(String arrayId, String deviceId, int type) {
		return getStatusValue(arrayId, deviceId, type, STATUS_SYNC);
	}

	/*
	 * We use <DeviceStr> to abstract the address of a record on status file
	 * 
	 * DeviceStr = <arrayId>|<rcId>[|CG;]
	 * 
	 * The format is for easy management of managed consistency group and device
	 */
	private String formatDeviceString(String arrayId, String deviceId, int type) {
		// Only consistency groups get the "|CG;" suffix, so a relationship and a stretched device
		// with the same ids share one key. For example, "A1|7" versus "A1|7|CG;". Their states are
		// told apart only by status name.
		String devstr = arrayId + "|" + deviceId;
		if (type == TYPE_CONSISTENCY_GROUP)
			devstr += "|" + TAG_CONSISTENCY_GROUP;
		return devstr;
	}
	
	/*
	 * Private helper method to ensure the status file exists
	 */
	private File createStatusFileIfNotExists() throws Exception{
		File file = new File(Constant.SRA_STATUS_FILE);
		// The file must exist before opening it in "rw" mode, so that later reads see an empty
		// status rather than failing.
		if( !file.exists() )
			file.createNewFile();
		
		return file;
	}
	
	/*
	 * Acquire FileChannel for operation on the FileChannel; releaseStatusFileAccess closes it.
	 * 
	 * Close the FileChannel will make the fileLock lost.
	 */
	synchronized
	private FileChannel acquireStatusFileAccess() throws Exception{
		File file = createStatusFileIfNotExists();
		// The channel stays open because closing it would drop the lock held on it.
		return new RandomAccessFile(file, "rw").getChannel();
	}
	
	/*
	 * Release the lock on the status file
	 * 
	 * After calling this method, the channel used to acquire the lock is
	 * closed too.
	 * 
	 * Marked as synchronized to avoid multiple release attempts on a fileLock
	 */
	synchronized
	private void releaseStatusFileAccess( FileLock fileLock ){
		
		try{
			if( fileLock != null ) {
				fileLock.release();
				fileLock.channel().close();
			}
			
			fileLock = null;
		}catch(Exception e){
			IBMLogger.printStackTrace(e);
		}
	}

	private void printStatus() {
		if (mapStatus.isEmpty())
			log.printDebug("No replication status information recorded.","Info");
		else
			log.printDebug("There's replication status information recorded: ","Info");
	}
}
