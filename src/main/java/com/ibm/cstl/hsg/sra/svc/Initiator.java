/*
 * Represents a host initiator as a type code, FC or iSCSI, and an id, with FC ids stored without
 * colons. Instances sort by type code, FC before iSCSI, then by id ignoring case. Hashing and
 * equality use the type and the exact id.
 */
package com.ibm.cstl.hsg.sra.svc;

/***************************************************************************
 * 
 * A host initiator (FC or iSCSI), ordered by type and then by id.
 */
public class Initiator implements Comparable<Initiator> {

	public static final String TYPE_STRING_FC = "FC";
	public static final String TYPE_STRING_ISCSI = "ISCSI";

	public static final int TYPE_FC = 0;
	public static final int TYPE_ISCSI = 1;

	private int type;
	private String id;

	public Initiator(String type, String id) {

		setType(type);
		this.id = id;

		// The type code comes from the name, so any non-null name other than FC becomes iSCSI. A
		// null name fails in getType, after setType has skipped it.
		init(getType(type), id);
	}

	public Initiator(int type, String id) {

		init(type, id);
	}

	private void init(int type, String id) {

		this.type = type;

		if (type == TYPE_FC) {
			// Colons are removed, so "aa:bb:cc" is stored as "aabbcc"; the id must not be null
			// here.
			this.id = id.replaceAll(":", "");
		} else {
			this.id = id;
		}

	}

	private void setType(String type) {

		if (type != null) {
			if (type.equalsIgnoreCase(TYPE_STRING_FC)) {
				this.type = TYPE_FC;
			} else if (type.equalsIgnoreCase(TYPE_STRING_ISCSI)) {
				this.type = TYPE_ISCSI;
			}
		}
	}

	private int getType(String type) {

		if (type.equalsIgnoreCase(TYPE_STRING_FC)) {
			return TYPE_FC;
		} else if (type.equalsIgnoreCase(TYPE_STRING_ISCSI))
			return TYPE_ISCSI;
		// Any name other than FC maps to the ISCSI value.
		return TYPE_ISCSI;
	}

	public int getType() {
		return type;
	}

	public String getId() {
		return id;
	}

	/**
	 * True only for FC or ISCSI in any case; null gives false.
	 */
	public static boolean isSupported(String type) {

		return type != null
				&& (type.equalsIgnoreCase(TYPE_STRING_ISCSI) || type
						.equalsIgnoreCase(TYPE_STRING_FC));
	}

	@Override
	public int compareTo(Initiator o) {

		if (type > o.getType()) {
			return 1;
		}
		if (type < o.getType()) {
			return -1;
		}

		return id.compareToIgnoreCase(o.getId());
	}

	@Override
	public String toString() {

		if (type == TYPE_FC) {
			return "FC " + id;
		}

		return "ISCSI " + id;
	}

    @Override
    public int hashCode() {

            return ("@@Initiator " + type + " " + id).hashCode();
    }	

    /**
     * Equal type and id, as hashCode reads them.
     */
    @Override
    public boolean equals(Object o) {

    		return o instanceof Initiator && type == ((Initiator) o).getType()
    				&& id.equals(((Initiator) o).getId());
    }
}
