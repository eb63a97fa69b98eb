/*
 * Serializable record for one category: numeric id, code, type, name, parameter, sort key, picture
 * URL, its loaded bitmap and a GroupModel.
 */
package sl886.adr;

import android.graphics.Bitmap;

import java.io.Serializable;

public class CategoryModel implements Serializable {
	
	private static final long serialVersionUID = 1L;
	//catID="1" catname="餐廳" catcode="r001"
	public int catID;
	public String catcode;
	public String cattype;
	public String catname;
	public String catparam;
	public String catsort;
	public String catpicUrl;
	public Bitmap catimage;
	public GroupModel group=null;	
}
