/*
 * Serializable group record, an id and a name, that ItemAdapter checks through ItemModel.group to
 * draw group rows.
 */
package sl886.adr;

import java.io.Serializable;

public class GroupModel implements Serializable {
	private static final long serialVersionUID = 1L;	

	public int groupid;
	public String groupname;

}
