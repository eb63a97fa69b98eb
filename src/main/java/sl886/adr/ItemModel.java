/*
 * Serializable row record for the item lists: quote text, banner URL and height, and the flags
 * ItemAdapter reads to choose a row's kind and background.
 */
package sl886.adr;

import android.graphics.Bitmap;

import java.io.Serializable;

public class ItemModel implements Serializable {
	private static final long serialVersionUID = 1L;
	
	public int iid;
	public String picurl;
	public int height;
	public String title;
	/**
	 * ItemAdapter parses this as an integer to color quote rows.
	 */
	public String change;
	public String changep;
	public String price;	
	public String link;
	
	public int catID;
	
	public boolean popupads;
	public boolean adsimg;
	
	public boolean admobads = false;
	
	public GroupModel group = null;
	
	public String objType;
	
	public Bitmap image;
	
	public boolean highlight;
}
