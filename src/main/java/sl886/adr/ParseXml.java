/*
 * Downloads and parses two XML feeds with XmlPullParser into flat lists in which a group-header
 * entry is inserted ahead of each run of items from the same group. Each parser uses the caller's
 * InputStream, or, when it is null, opens an HttpURLConnection itself. On a non-200 status, a
 * connection exception or a parse error it posts an alert through the given Handler and returns
 * null, which lets a worker-thread caller show the dialog on the handler's thread. getCatList
 * feeds the menu, and getItemList can POST a category's fields and either append to or replace an
 * existing item list.
 */
package sl886.adr;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class ParseXml {
		
	/**
	 * The dialog is built inside handler.post because dialogs must be created on a UI thread;
	 * callers on worker threads should pass a main-thread handler. The title carries the status
	 * code or exception message, and the button only closes the dialog.
	 */
	public static void showGBDialog(final Context context ,Handler handler,final String message){		
			
		   handler.post(new Runnable() {
	           public void run() {	          
	        	   AlertDialog.Builder MyAlertDialog = new AlertDialog.Builder(context);
					MyAlertDialog.setTitle("網絡連接出錯: " + message);
					MyAlertDialog.setMessage("您的網絡連接出錯，請確認您的網絡已打開!");
					MyAlertDialog.setNegativeButton("知道了", 
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface
										dialog, int which) {
									return ;
								}
					});		
					MyAlertDialog.show();
	           }
	       });
	       
	}
	
	/**
	 * <sec> elements name groups with indexes 0,1,2… in document order, and each <i> item's <sid>
	 * indexes into them. With sections A and B and items whose sids are 0, 0, 1, the result is [A,
	 * item1, item2, B, item3]. A null cats gets a new list at START_DOCUMENT.
	 */
	public static ArrayList<CategoryModel>  getCatList(Context context,Handler handler,ArrayList<CategoryModel> cats,InputStream is
		)
	{
		  String name;  
		  CategoryModel catModel = null;
		  HttpURLConnection conn = null;
		  // Valid group indexes are never negative, so the first sid always differs from -10 and
		  // starts a header.
		  int prev_catid=-10;	
		  
		  ArrayList<GroupModel> groups = null;
		  if ( is==null){
		  try
		  { 

			  URL connURL = new URL("http://www.marketfeed.example/index.php?r=mobile/appxml");

			  conn = (HttpURLConnection) connURL.openConnection();
			  
			   // getResponseCode sends the GET request and waits for the status.
			   int response = conn.getResponseCode();
			   
			   Log.e("", "===============++++++++++++++++");
			    if (response != HttpURLConnection.HTTP_OK) {
			    	   showGBDialog(context,handler,String.valueOf(response));
			    	   conn.disconnect();
						return null;
			    }
		
		    is =  conn.getInputStream();
		  }
		    catch(Exception ex)
		  	{
		  		ex.printStackTrace();
		  		showGBDialog(context,handler,ex.getMessage());
		  		return null;
		  	}
		  }
		
		  try
		  {
			  XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			  XmlPullParser xmlParser = factory.newPullParser();
	
			  xmlParser.setInput(is, "utf-8");
	
			      // nextText reads up to the element's end tag, so END_TAG events only show up
			      // here for elements not read that way, such as </i>.
			      while (xmlParser.getEventType()!= XmlPullParser.END_DOCUMENT) {
			          switch (xmlParser.getEventType()) {
			              case XmlPullParser.START_DOCUMENT: 
			          			
			              		if ( cats == null)
			              			cats = new ArrayList<CategoryModel>();
			              		
			              		break;
			              case XmlPullParser.START_TAG:
			              		name = xmlParser.getName();
			              	  
			              		// Child fields are stored only while an <i> is open, so n, v and
			              		// the other tags outside an item are ignored.
			              		if( name.equals("i")){
			              			catModel = new CategoryModel();
			              			        
			              		}else if ( name.equals("sec")){
			              			if ( groups == null)
			              				groups = new ArrayList<GroupModel>();
			              			
			              			GroupModel groupModel = new  GroupModel();
			              			// groupid equals the list position, so a sid value can be used
			              			// directly as an index into groups.
			              			groupModel.groupid = groups.size();
			              			groupModel.groupname = xmlParser.nextText();
			              			groups.add(groupModel);
			              		}else if ( catModel != null){	
			              				if( name.equals("n")){
			              					catModel.catname = xmlParser.nextText();
			              			
			              				}else if( name.equals("v")){
			              					catModel.catcode = xmlParser.nextText();
			              					
			              				}else if(name.equals("p")){
			              					catModel.catparam = xmlParser.nextText();
			              					
			              				}else if(name.equals("t")){
			              					catModel.cattype = xmlParser.nextText();
			              				}else if(name.equals("sid")){
			              					catModel.catID = Integer.parseInt(xmlParser.nextText());
			              					// The header entry is added when <sid> is read, ahead
			              					// of the item, which is added only at </i>.
			              					if ( prev_catid != catModel.catID){
			              						CategoryModel gModel = new CategoryModel();
			              						gModel.group = groups.get(catModel.catID);
			              						gModel.catname =gModel.group.groupname;
			              						cats.add(gModel);
			              						prev_catid = catModel.catID;
			              					}
			              				}else if(name.equals("s")){
			              					catModel.catsort = xmlParser.nextText();			              				
			              				}else if(name.equals("pic")){
			              					catModel.catpicUrl = xmlParser.nextText();			              				
			              			    }
			              		}
			              		break;
			              case XmlPullParser.END_TAG:
			          		name = xmlParser.getName();
							if ( name.equals("i")){
								cats.add(catModel);
								catModel = null;
							}            	  
							break;
			          }
					xmlParser.next();
			      }	
				}catch(Exception ex){ 	
				ex.printStackTrace();	
				showGBDialog(context,handler,ex.getMessage());
				// The caller gets null, but entries already added to a list it passed in remain in
				// that list.
				cats = null;
			}
			
		  // The stream is closed whether it came from the caller or the connection, and a failure
		  // to close also makes the result null.
		  try {
			  	is.close();
			  	if ( conn != null)
			  		conn.disconnect();
			  	
			} catch (IOException e) {
				e.printStackTrace();
				cats = null;
			}
		  
		  return cats;
	}
	
	
	/**
	 * Reads UTF-8 lines and joins them without line separators, so "a\nb" becomes "ab"; the stream
	 * is left open.
	 */
	public static String convertStreamToString(InputStream is) 

	            throws IOException {
	        StringBuffer sb = new StringBuffer();
	        BufferedReader reader = new BufferedReader(new InputStreamReader(is,"UTF-8"));
	        String strLine = null;
	        
	 
	        while ((strLine = reader.readLine()) != null) {
	            sb.append(strLine);
	        }
	        return sb.toString();
	    }
	 
	
	/**
	 * pageNo, rnd and FragmentTabsPager.VersionNo go into the query string. removeAll clears a
	 * passed-in list so that a reload replaces it instead of appending.
	 */
	public static ArrayList<ItemModel> getItemList(Context context,
			Handler handler,
			ArrayList<ItemModel> items,
			InputStream is,
			CategoryModel category,
			boolean removeAll,
			int pageNo,
			int rnd
			)
	{
		
		  HttpURLConnection conn = null;
		  String name;  
		  // Starts at -10 like in getCatList, so an item in group 0 always gets a header first.
		  int prev_catid=-10;
		  ItemModel itemModel=null;
		  ArrayList<GroupModel> groups = null;
		  if ( is ==null){
			  try {
				  URL connURL = new URL("http://www.marketfeed.example/index.php?r=mobile/rss&page="+pageNo+"&rnd="+rnd+
						     "&ver=" + FragmentTabsPager.VersionNo );
				  conn = (HttpURLConnection) connURL.openConnection();
				  
				    conn.setDoOutput(true);   
				    conn.setDoInput(true);   
				    conn.setUseCaches(false); 
				  
				    // The form body is sent only when a category is given. The search category
				    // from MenuFragment gives "param=search&type=list&code=shoes", and URLEncoder
				    // throws NullPointerException if catparam or cattype is null.
				    if ( category != null){
				    	conn.setRequestMethod("POST"); 
						 String data = URLEncoder.encode("param", "UTF-8") + "=" + URLEncoder.encode(category.catparam, "UTF-8");
						 data += "&" + URLEncoder.encode("type", "UTF-8") + "=" + URLEncoder.encode(category.cattype, "UTF-8");
						 if ( category.catcode != null)
							  data = data + "&" + URLEncoder.encode("code", "UTF-8") + "=" + URLEncoder.encode(category.catcode, "UTF-8");
						 if ( category.catsort != null)
							  data = data + "&" +  URLEncoder.encode("sort", "UTF-8") + "=" + URLEncoder.encode(category.catsort, "UTF-8");

						conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
						// After URL encoding the body is pure ASCII, so its byte count equals its
						// character count and matches what writeBytes sends.
						conn.setRequestProperty("Content-Length", String.valueOf(data.getBytes().length));
	
						DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
						dos.writeBytes(data);
	
				  }
				   // The request, including any POST body, is sent here, and it blocks until the
				   // status arrives.
				   int response = conn.getResponseCode();
				   Log.e("", "===============++++++++++++++++");
				    if (response != HttpURLConnection.HTTP_OK) {
				    	showGBDialog(context,handler,String.valueOf(response));	
				    	conn.disconnect();
					   return null;
				    }

				    is =  conn.getInputStream();
				} catch (Exception ex) {
					
					showGBDialog(context,handler,ex.getMessage());
					ex.printStackTrace();
					return null;
				}
				 
		  }
	      
		 
		  // Clearing happens only after the connection stage, so an HTTP failure returns null and
		  // leaves the caller's list untouched.
		  if ( items != null && removeAll){
			  items.clear();
		  }
		  
		  
		  try
		  {
			  XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			  XmlPullParser xmlParser = factory.newPullParser();
	
			  xmlParser.setInput(is, "utf-8");
	
			  while (xmlParser.getEventType() != XmlPullParser.END_DOCUMENT) {
				  switch (xmlParser.getEventType()) {
				  case XmlPullParser.START_DOCUMENT: 
					  if ( items == null){
					   	items = new ArrayList<ItemModel>();
					  }
					  break;
				  case XmlPullParser.START_TAG:
					  name = xmlParser.getName();
					  if( name.equals("i")){
						  itemModel = new ItemModel();
						  // An item's group defaults to the latest <rsec> index, or to -10 before
						  // any <rsec>; a <sec> child overrides it.
						  if ( groups != null){
							  itemModel.catID = groups.size()-1; // index of the latest rsec group
						  }else{
							  itemModel.catID= prev_catid;
						  }
						  // objType defaults to "gb" without a category, and a later <obj> child
						  // overrides it.
						  if ( category == null) 
							  itemModel.objType = "gb";
						  else
							  itemModel.objType = category.catparam;
					  }else if ( name.equals("rsec")){
              			if ( groups == null)
              				groups = new ArrayList<GroupModel>();
              			
              			GroupModel groupModel = new  GroupModel();
              			groupModel.groupid = groups.size();
              			groupModel.groupname = xmlParser.nextText();
              			groups.add(groupModel);
              		  }else if ( itemModel!= null){		
						  if( name.equals("ic")){
							  itemModel.change = xmlParser.nextText();
						  }else if(name.equals("ip")){
							  itemModel.price = xmlParser.nextText();
						  }else if(name.equals("iq")){
							  itemModel.changep = xmlParser.nextText();
						  }else if(name.equals("iid")){
							  itemModel.iid = Integer.parseInt(xmlParser.nextText());
						  }else if(name.equals("sec")){			                 
							  itemModel.catID = Integer.parseInt(xmlParser.nextText());
						  }else if(name.equals("iht")){			                	 
							  itemModel.height = Integer.parseInt(xmlParser.nextText());
			              }else if(name.equals("it")){
			            	  itemModel.title = xmlParser.nextText();
						  }else if(name.equals("pic")){
			            	  itemModel.picurl = xmlParser.nextText();
						  }else if(name.equals("il")){
							  itemModel.link = xmlParser.nextText();
						  }else if(name.equals("hl")){
							  // This flag and the other boolean fields are true only for text
							  // exactly equal to "1".
							  itemModel.highlight = xmlParser.nextText().equals("1");
						  }else if(name.equals("popads")){
							  itemModel.popupads = xmlParser.nextText().equals("1");
						  }else if(name.equals("obj")){						                	 
							  itemModel.objType = xmlParser.nextText(); 
						  }else if ( name.equals("adsimg")){
							  itemModel.adsimg = xmlParser.nextText().equals("1");
						  }else if( name.equals("admob")){
							  itemModel.admobads = xmlParser.nextText().equals("1");
						  }
					  }
					  break;
				  case XmlPullParser.END_TAG:
					  name = xmlParser.getName();
					  if ( name.equals("i")){

						// A header is inserted only when groups exist and the group changes.
						// prev_catid is reset on each call, so a later page starting in the same
						// group repeats its header.
						if ( prev_catid != itemModel.catID){
							if ( groups != null){
								ItemModel gModel = new ItemModel();
								gModel.group = groups.get(itemModel.catID);
								gModel.title =gModel.group.groupname;
								items.add(gModel);
								prev_catid = itemModel.catID;
							}
							
						}
						
						items.add(itemModel);
						itemModel = null;
					}            	  
					break;
				  }
				  xmlParser.next();
				  
			  }
			  
		  }catch(Exception ex){ 		
			  ex.printStackTrace();
			  showGBDialog(context,handler,ex.getMessage());
			  // A parse error returns null, though items added before it stay in a passed-in list.
			  items = null;
		  }
		  
		  // Unlike getCatList, a failure to close here keeps the parsed items.
		  try {
			  	is.close();
				if ( conn != null)
					conn.disconnect();
			} catch (IOException e) {
				e.printStackTrace();
			}
		  
		  return items;

	}

}
