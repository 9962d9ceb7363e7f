package com.ibm.cstl.hsg.sra.svc;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Constant values holder class. Define the global constant.
 */
public class Constant {

    /**
     * The version of the SRA.
     */
    public static final String SRA_VERSION = "3.7.1 220202";
    public static final String SVC_MODEL_NAME = "IBM SAN Volume Controller";
    public static final String SVC_VENDOR_ID = "SVC Vendor";

    public static final String SVC_VENDOR = "IBM Corporation";
    public static final String REPLICATION_SOFTWARE_NAME = "IBM SAN Volume Controller";

    public static final String DS_PROVIDER_NAME = "DS Open API CIM Server";
    public static final String ESS_PROVIDER_NAME = "ESS CIM Agent";
    public static final String SVC_PROVIDER_NAME = "SVC CIM Agent";
    public static final String SVCPEG_PROVIDER_NAME = "IBM System Storage SAN Volume Controller CIMOM";
    public static final String V7000_PROVIDER_NAME = "IBM Storwize V7000";
    public static final String SVCCIMOM_PROVIDER_NAME = "IBM SVC CIMOM";
    public static final String ITE_PROVIDER_NAME = "IBM Flex System V7000 CIMOM";

    public static final int RC_STATE_IDLING = 0x0000;
    public static final int RC_STATE_IDLING_DISCONNECTED = 0x0001;
    public static final int RC_STATE_CONSISTENT_SYNCHRONIZED = 0x0002;
    public static final int RC_STATE_CONSISTENT_DISCONNECTED = 0x0003;
    public static final int RC_STATE_CONSISTENT_STOPPED = 0x0004;
    public static final int RC_STATE_INCONSISTENT_COPYING = 0x0005;
    public static final int RC_STATE_INCONSISTENT_DISCONNECTED = 0x0006;
    public static final int RC_STATE_INCONSISTENT_STOPPED = 0x0007;
    public static final int RC_STATE_CONSISTENT_COPYING = 0x0008;

    /**
     * Indexed by the RC_STATE_* values 0 to 8, so entries must stay in the same order as those
     * constants.
     */
    public static final String[] RC_STATE_NAME = { "Idling", "Idling Disconnnected", "synchronized",
        "Consistent Disconnected", "Consistent Stopped", "Inconsistent Copying", "InConsistent Disconnected",
        "Inconsistent Stopped", "Consistent Copying" };
    
    public static final int LUNMAP_KEY_DEVID = 0;
    public static final int LUNMAP_KEY_UUID = 1;


    /**
     * Topology Names as reported from the SVC.
     */
    public static final String TOPOLOGY_STANDARD = "0";
    /**
     * Topology values are strings, so compare them with equals rather than ==.
     */
    public static final String TOPOLOGY_STRETCHED = "1";
    public static final String TOPOLOGY_HYPERSWAP = "2";


    public static final int ARRAY_ROLE_NONE = 0;
    public static final int ARRAY_ROLE_SOURCE = 1;
    public static final int ARRAY_ROLE_TARGET = 2;

    /**
     * Indexed by the ARRAY_ROLE_* values; ARRAY_ROLE_NONE (0) maps to "Unknown".
     */
    public static final String[] RoleNames = { "Unknown", "Source", "Target" };

    /**
     * Reported as the "unique identifier" for this SRA. In debug mode it is
     * replaced by the content of the debug file.
     */
    public static final String SRA_UUID;
    /**
     * The name reported for this SRA. In debug mode it is the name of the
     * directory that contains the installation location.
     */
    public static final String SRA_NAME;

    /**
     * Installation location of the SRA.
     */
    public static final String INSTALL_PATH = "/srm/sra";

    /**
     * common status file name(All process in the SRA).
     */
    public static final String SRA_STATUS_FILE = INSTALL_PATH + File.separator + "log" + File.separator
        + "SRA-STATUS";

    public static final int ACTION_TEST_FAILOVER_START = 0;
    public static final int ACTION_TEST_FAILOVER_STOP = 1;

    /**
     * CIMOM provider names. These list all CIMOM names supported by this SRA.
     */
    public static final String[] SUPPORTED_CIMOM_NAMES = { Constant.SVC_PROVIDER_NAME,
        "IBM SAN Volume Controller CIMOM", Constant.SVCPEG_PROVIDER_NAME, "IBM System Storage SVC CIMOM",
        Constant.V7000_PROVIDER_NAME, "IBM Storwize V3700 CIMOM", "IBM Storwize V3700", "IBM Storwize V330 CIMOM",
        "IBM Spectrum Virtualize CIMOM", "IBM Storwize V7000 CIMOM", Constant.SVCCIMOM_PROVIDER_NAME,
        Constant.ITE_PROVIDER_NAME, "IBM Spectrum Virtualize Family CIMOM", "IBM Storwize V5000 CIMOM",
        "IBM FlashSystem V9000", "IBM FlashSystem V9000 CIMOM", "IBM FlashSystem 9100", "IBM FlashSystem 9100 CIMOM",
        "IBM FlashSystem 9110", "IBM FlashSystem 9110 CIMOM", "IBM FlashSystem 9150", "IBM FlashSystem 9150 CIMOM"};

    /*
     * List of supported Stretched CIMOMs
     */
    public static final String[] SUPPORTED_STRETCHED_CIMOM_NAMES = { Constant.SVCCIMOM_PROVIDER_NAME };

    /*
     * List of Stretched mode supported code levels.
     */
    public static final String[] SUPPORTED_STRETCHED_CODE_LEVEL = { "7.3.0.5" };

    /*
     * Minimum supported version for HyperSwap
     */
    public static final double MIN_VER_FOR_HYPERSWAP = 7.6;

    /**
     * Static initializers run in source order. This logger must stay above the static block, or
     * log would still be null when the block uses it.
     */
    private static IBMLogger log = new IBMLogger("Constant");

    static {

        // Default name and uuid of the SRA
        String sraName = "IBM Spectrum Virtualize Family Storage Replication Adapter";
        // These defaults are kept unless the debug file yields at least one byte.
        String sraUUID = "38295F72-F7D0-4A0F-B8D4-FF9821AB2675";

        // If there is a debug file, enter debug mode
        File debugFile = new File(INSTALL_PATH + File.separator + "log" + File.separator + "debug");
        
        if (debugFile.exists()) {
            log.printDebug("DebugFile exists, entering debug mode", "Info");
            InputStream is = null;
            try {
                is = new FileInputStream(debugFile);

                // The debug file is expected to hold only the uuid, plus at most
                // "\r" or "\r\n", so a small fixed buffer is enough

                byte[] buuid = new byte[100];

                // This is a single read of at most 100 bytes, so longer content is cut off. The
                // bytes are decoded with the platform charset and trimmed of a trailing line break.
                int len = is.read(buuid, 0, buuid.length);
                if (len > 0) {
                    // sraUUID is set before the name is derived, so an exception in the name
                    // derivation keeps the debug UUID together with the default name.
                    sraUUID = new String(buuid, 0, len).trim();
                    // Use the name of the directory that contains the install
                    // path as the deployed SRA_NAME
                    sraName = Constant.INSTALL_PATH.substring(0, Constant.INSTALL_PATH.lastIndexOf(
                        File.separatorChar));
                    // Example: with INSTALL_PATH "/srm/sra" and separator '/', the first step
                    // gives "/srm" and this step gives "srm".
                    sraName = sraName.substring(sraName.lastIndexOf(File.separatorChar) + 1);
                    log.printDebug("Entered debug mode!", "Info");
                } else {
                    log.printDebug("No uuid defined in debug file, abort debug mode!", "Warn");
                }
            } catch (Exception e) {
                log.printDebug("No uuid defined in debug file, abort debug mode!", "Warn");
                IBMLogger.printStackTrace(e);
            } finally {
                try {
                    if (is != null) {
                        is.close();
                    }
                } catch (IOException e) {
                    IBMLogger.printStackTrace(e);
                }
            }
        }

        // Both finals are assigned exactly once, after the debug check, so every path above still
        // leaves each of them with a value.
        SRA_NAME = sraName;
        SRA_UUID = sraUUID;
    }
    
    /**
     * Referencing Constant runs the static block first, so the logged values already include any
     * debug override.
     */
    public static void logSRANameVersion(){
        log.printDebug(
            "SRA Name: [" + Constant.SRA_NAME + "] uuid: [" + Constant.SRA_UUID + "] version: ["
                + Constant.SRA_VERSION + "]", "Info");
    }

    /**
     * the type of the volume, the volume maybe:
     * <ul>
     * <li>Standard_Volume</li>
     * <li>ThinProvisioned_Volume</li>
     * <li>Compressed_Volume</li>
     * <li>ThinProvisioned_deduplicated_Volume</li>
     * <li>Compressed_deduplicated_Volume</li>
     * </ul>
     */
    public static final int Standard_Volume = 0;
    public static final int ThinProvisioned_Volume = 1;
    public static final int Compressed_Volume = 2;
    public static final int ThinProvisioned_deduplicated_Volume = 3;
    public static final int Compressed_deduplicated_Volume = 4;
}
