/*
 * Builds the category menu and the search box. Once the activity is created it starts GetDataTask,
 * which loads categories through ParseXml.getCatList on a worker thread and then, on the UI
 * thread, lays them out as grey group bars, each followed by a FlowLayout of buttons. A button
 * click either opens a web activity through an intent action or passes the category to the hosting
 * FragmentTabsPager's SelectCat. A search builds a "list" category the same way and records the
 * query in a SharedPreferences history that also fills the autocomplete dropdown. onPause cancels
 * a running load and onResume starts it again.
 */
package sl886.adr;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class MenuFragment  extends Fragment implements
		OnItemClickListener, OnClickListener{
	AutoCompleteTextView  txtSearch;
	/**
	 * Holds the entries from the last successful load; onPostExecute replaces its whole content.
	 */
	ArrayList<CategoryModel> catlist;
	CategoryAdapter categoryAdapter;
	ListView menulistView;
	/**
	 * Set in onCreate by casting the activity, so hosting this fragment in any other activity
	 * throws ClassCastException there.
	 */
	FragmentTabsPager pager = null;
	/**
	 * Latest load task; when onPause has cancelled it, onResume starts a new one.
	 */
	GetDataTask task = null;
	/**
	 * Created in onCreate on the UI thread and passed to ParseXml, so its error dialogs are posted
	 * back to the main thread.
	 */
	Handler handler = null;
	LinearLayout catlayout = null;
	Button btnSearch;
	
	/**
	 * One listener is shared by every category button; each button's tag carries its
	 * CategoryModel.
	 */
	OnClickListener btnClickhandler = new OnClickListener() {
		@Override
		public void onClick(View v) {
			CategoryModel categoryModel = (CategoryModel)v.getTag();
			
			if ( categoryModel.group != null){
				// group headers are not clickable
			}else{
					// Of the non-"list" types only "web" acts, opening the activity registered for
					// the action with catcode as the "url" extra; other types do nothing. "list"
					// categories go to the pager.
					if ( categoryModel != null && !categoryModel.cattype.equals("list")){
						if ( categoryModel.cattype.equals("web") ){
							
						    Bundle bundle=new Bundle();
						    bundle.putSerializable("url", categoryModel.catcode);
						    Intent intent=new Intent();
						    intent.putExtras(bundle);
						    intent.setAction("sl886.adr.ExWebActivity");
						    startActivity(intent);
							
						}
					}else{
					    pager.SelectCat(categoryModel);
					    
					}
			}
		}
	};
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pager = (FragmentTabsPager)getActivity();
		catlist = new ArrayList<CategoryModel>();
		handler = new Handler();
	     Log.i("MenuFragme - onCreate", String.valueOf(hashCode()));
	}
	 
	@Override
	public void onResume() {
		super.onResume();
	     Log.i("MenuFragme - onCreateView", String.valueOf(hashCode()));

	    // Categories that onPause stopped loading are loaded again.
	    if ( task != null && task.isCancelled())
	    	runTask();
	}
	
	@Override
	public void onPause() {
		super.onPause();
	     Log.i("GroupBuyMenu - onPause", String.valueOf(hashCode()));

	    // A cancelled AsyncTask never reaches onPostExecute, so its progress dialog must be
	    // dismissed here or it would stay on screen.
	    if ( task != null && task.getStatus()==AsyncTask.Status.RUNNING) {
	    	task.cancel(true);
	    	task.dialog.dismiss();
	    }

	}
	
	
	  /**
	   * Cancelling a running task first means only the newest task's onPostExecute rebuilds the
	   * menu.
	   */
	  private void runTask()
	  {
		   if ( task!= null && task.getStatus()==AsyncTask.Status.RUNNING)
			   task.cancel(true);
		   
		   task  = new GetDataTask();
		   task.execute();
	  }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		 Log.i("MenuFragme - onCreateView", String.valueOf(hashCode()));
		 View v = inflater.inflate(R.layout.horz_scroll_menu, container, false);
		 catlayout = (LinearLayout)v.findViewById(R.id.catlist);
		 btnSearch = (Button)v.findViewById(R.id.btnSearch);
		 btnSearch.setOnClickListener(this);
		 txtSearch = (AutoCompleteTextView )v.findViewById(R.id.txtsearch);
		 txtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if( actionId == EditorInfo.IME_ACTION_SEARCH ) { 
					onClick(v);
		           return true; 
		        } 
				return false;
			}
		});
		 
		 initAutoComplete(txtSearch);
         
		 return v;
	}
	


	/**
	 * Shared by the search button, the IME search action and dropdown picks; the view argument is
	 * ignored and the text box is read instead. A query "shoes\n" gives catcode "shoes", while
	 * catname and the saved history keep the raw text.
	 */
	@Override
	public void onClick(View v) {
		CategoryModel categoryModel = new CategoryModel();
		categoryModel.catparam = "search";
		categoryModel.cattype = "list";
		categoryModel.catname = "搜索: " + txtSearch.getText().toString();
		categoryModel.catcode = txtSearch.getText().toString().replace("\n", "").replace("\r","");
	    pager.SelectCat(categoryModel);
	    saveHistory(txtSearch);
	    InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // Hides the soft keyboard once the search has been handed to the pager.
        imm.hideSoftInputFromWindow(txtSearch.getWindowToken(), 0);  
	}
	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	
		// Started here because GetDataTask needs both the activity for its dialog and catlayout
		// from onCreateView, and both exist by now.
		runTask();
	}


	/**
	 * Required by the interface; category clicks go through btnClickhandler instead.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	}
	
	  /**
	   * History is one comma-joined string under "history", newest first. "a,b," splits to
	   * ["a","b"] because split drops trailing empty strings, while an empty history gives [""].
	   * With more than 50 entries only the first (newest) 50 are offered.
	   */
	  private void initAutoComplete(AutoCompleteTextView auto) {
	        SharedPreferences sp = getActivity().getSharedPreferences("search", Activity.MODE_PRIVATE);
	        String longhistory = sp.getString("history", "");
	        String[] hisArrays = longhistory.split(",");
	        
	        ArrayAdapter<String> adapter = new ArrayAdapter<String>(auto.getContext(),
	                android.R.layout.simple_dropdown_item_1line, hisArrays);
	        if(hisArrays.length > 50){
	            String[] newArrays = new String[50];
	            System.arraycopy(hisArrays, 0, newArrays, 0, 50);
	            adapter = new ArrayAdapter<String>(auto.getContext(),
	                    android.R.layout.simple_dropdown_item_1line, newArrays);
	        }
	        
	        auto.setAdapter(adapter);
	        // Height is in pixels; a threshold of 1 filters suggestions from the first typed
	        // character.
	        auto.setDropDownHeight(700);
	        auto.setThreshold(1);
	        auto.setCompletionHint("最近的8條記錄");	       
	        auto.setOnItemClickListener(new OnItemClickListener(){
	            public void onItemClick(AdapterView<?> parent, View view, int pos,
	                    long id) {

	            	 onClick(view);
	            }});
	       // Shows the dropdown as soon as the box gains focus, even before anything is typed.
	       auto.setOnFocusChangeListener(new OnFocusChangeListener(){
	            public void onFocusChange(View v, boolean hasFocus) {
	                AutoCompleteTextView view = (AutoCompleteTextView) v;
	                if (hasFocus) {
	                    view.showDropDown();
	                }
	            }
	        }); 
	}
	    
	/**
	 * Prepends the query only when "text," is not already in the stored string. Storing "hats"
	 * when the history is "shoes," gives "hats,shoes,", while storing "shoes" again leaves it
	 * unchanged.
	 */
	private void saveHistory(AutoCompleteTextView auto) {

	        String text = auto.getText().toString();
	        SharedPreferences sp = getActivity().getSharedPreferences("search", Activity.MODE_PRIVATE);
	        String longhistory = sp.getString("history", "");
	        if (!longhistory.contains(text + ",")) {
	            StringBuilder sb = new StringBuilder(longhistory);
	            sb.insert(0, text + ",");
	            // commit writes synchronously, so initAutoComplete will read the new value on its
	            // next call.
	            sp.edit().putString("history", sb.toString()).commit();
	        }
	    }
	   
	/**
	 * The String[] result is always null; the parsed list is passed to onPostExecute through the
	 * tobeadded field instead.
	 */
	public class GetDataTask extends AsyncTask<Void, Void, String[]> {
		 Activity currentActivity;
		 private ProgressDialog dialog;
		 ArrayList<CategoryModel> tobeadded;
		 Handler newhandler= null;
		@Override
		protected void onPreExecute() {
			// The activity and handler are captured on the UI thread before doInBackground runs.
			currentActivity = pager; 
			newhandler = handler;
			dialog = new ProgressDialog(currentActivity);
			dialog.setMessage("更新中");
			dialog.show();
		}

		@Override
		protected String[] doInBackground(Void... params) {
			try{
				 // With no list and no stream, getCatList opens the HTTP connection itself. It
				 // returns null after posting an error dialog, and any exception thrown here is
				 // swallowed, so tobeadded stays null.
				 tobeadded = ParseXml.getCatList(currentActivity,
						 		newhandler, 
							null,	
							null);
				}catch(Exception ex){ 	
					
				}
		
			return null;
		}
		
		@Override
		protected void onPostExecute(String[] result) {
			
			  try
			  {
				// When the load failed the previous menu stays as it is.
				if ( tobeadded != null){
					catlist.clear();
					catlist.addAll(tobeadded);
					catlayout.removeAllViews();	
					// Points at the FlowLayout of the latest group bar. getCatList puts a group
					// entry before the items whenever the group index changes, so each button
					// lands under its header.
					FlowLayout flowlayout =null;
					for ( int i = 0; i < catlist.size(); i++)
					{
						
						
						CategoryModel catModel = catlist.get(i);
						if ( catModel.group != null){
							LinearLayout grouplayout = new LinearLayout(catlayout.getContext());
							grouplayout.setOrientation(LinearLayout.HORIZONTAL);
							grouplayout.setBackgroundColor(Color.GRAY);
							flowlayout = new FlowLayout(catlayout.getContext());
							grouplayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
									LayoutParams.WRAP_CONTENT)                             
                            );    
							
							grouplayout.setPadding(3, 3, 3, 3);
							
							flowlayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
									LayoutParams.WRAP_CONTENT)                             
                            );    

							
							// The bar is added before its FlowLayout so that the group's buttons
							// appear below the header.
							catlayout.addView(grouplayout);
							catlayout.addView(flowlayout);
							
							TextView txtView = new TextView(catlayout.getContext());
							txtView.setText(catModel.catname);
							txtView.setTextSize(16);
							txtView.setTextColor(Color.WHITE);
							
							grouplayout.addView(txtView);
						}else{
							Button btn = new Button(catlayout.getContext());
						    btn.setTag(catModel);
						    btn.setOnClickListener(btnClickhandler);
							btn.setText(catModel.catname);
							btn.setTextSize(12);
							flowlayout.addView(btn);
						}
						
					}
				}
				if (dialog.isShowing())
					dialog.dismiss(); 	
		     }
		  	 catch(Exception ex)
			 {	
		  		// An error while building the views still closes the dialog; only the message is
		  		// logged.
		  		dialog.dismiss();
		  		Log.i("onPostExecute",String.valueOf(ex.getMessage()));
			 } 
			super.onPostExecute(result);
		}
	}
}
