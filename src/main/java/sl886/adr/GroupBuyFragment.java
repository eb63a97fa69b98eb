/*
 * Loads pages of items for one category on a background AsyncTask through ParseXml.getItemList and
 * shows them through ItemAdapter, with a footer button that asks for the next page. The "act"
 * argument picks a fixed category in onCreate, and RefreshCat swaps in another one and reloads.
 * The UI callers set the shared fields pageNo, isRefreshing and prevCount before runTask, and the
 * task reads them: isRefreshing true means the result replaces the list, false means it is
 * appended. runTask cancels a running task before it starts a new one, onPause cancels a running
 * load, and onResume starts a new one if the last task was cancelled.
 */
package sl886.adr;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;

public class GroupBuyFragment extends ListFragment {
	
	CategoryModel categoryModel;
	String act;
	ArrayList<ItemModel> itemlist;
	ItemAdapter itemAdapter;
	ListView gblistView;
	Context context;
	Button btnLoadMore;
	
	int rnd =0;
	int pageNo=1;
	
	private final int FADE_OUT_TIME = 10 * 1000;
	private final int FADE_OUT_DURATION_TIME = 1 * 1000;
	private final String ADSCODE = "AD_CODE_PLACEHOLDER";
	
	FragmentTabsPager pager;
	
	/**
	 * Switching category goes back to page 1 in replace mode, so the new category's rows take the
	 * place of the old ones rather than following them.
	 */
	public void RefreshCat(CategoryModel sel) {
        isRefreshing = true;
        pageNo = 1;
        
		categoryModel=sel;
		runTask();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		pager = (FragmentTabsPager) getActivity();
		
		handler = new Handler();
		
		// An "act" value other than the three below leaves categoryModel unset.
		if (getArguments()!=null)
		{
			act = getArguments().getString("act");
			if (act.equals("news")) {
				categoryModel = new CategoryModel();
				categoryModel.catparam = "news";
				categoryModel.cattype = "list";
				categoryModel.catname = "新聞";

			}
			else if (act.equals("adr")) {
				// Registers this fragment with the host activity, which the cast above requires to
				// be a FragmentTabsPager.
				pager.changeGroupBuyFragment(this);
				
				categoryModel = new CategoryModel();
				categoryModel.catparam = "adr";
				categoryModel.cattype = "list";
				categoryModel.catname = "ADR";
			}
			else if (act.equals("hkex")) {
				categoryModel = new CategoryModel();
				categoryModel.catparam = "hkexnews";
				categoryModel.cattype = "list";
				categoryModel.catname = "熱門";
			}
		}
		
		Log.i("GroupBuyFragme - onCreate", act);
		
		itemlist = new ArrayList<ItemModel>();
		context = getActivity();
		// The adapter is built on itemlist itself, so onPostExecute edits itemlist and then
		// notifies the adapter instead of handing it new data.
		itemAdapter = new ItemAdapter(getActivity(), R.layout.webitems, itemlist);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		Log.i("GroupBuyFragme - onPause", act);
		
		// A cancelled AsyncTask does not reach onPostExecute, so a load started before the pause
		// cannot touch the list afterwards; onResume starts it again.
		if (task!=null && task.getStatus()== AsyncTask.Status.RUNNING)
					   task.cancel(true);		
	}
	
	@Override
	public void onStart() {
		super.onStart();
		Log.i("GroupBuyFragme - onStart", act);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Log.i("GroupBuyFragme - onResume", act);

		// A load that onPause cancelled starts again.
		if (task!=null && task.isCancelled())
			runTask();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// A recreated view starts again from the first page.
		pageNo=1;
		
		Log.i("GroupBuyFragme - onActivityCreated", act);
		
		gblistView = this.getListView();
		
		btnLoadMore = new Button(this.getActivity());
		btnLoadMore.setText("載入更多");
		btnLoadMore.setVisibility(View.VISIBLE);		
		
		// The footer is added before setListAdapter, which older ListView versions require.
		gblistView.addFooterView(btnLoadMore);		
		
		setListAdapter(itemAdapter);
		
		btnLoadMore.setOnClickListener(new View.OnClickListener() {
			
				public void onClick(View v) {
					// Moves to the next page in append mode; for example, page 1 becomes 2, and if
					// that load fails onPostExecute puts it back to 1.
					pageNo+=1;
					isRefreshing=false;
					runTask();
				}
			});
		
		runTask();
	}
	
	/**
	 * Returns to true after every finished load, so only a load-more click gives append mode, and
	 * for just one load.
	 */
	boolean isRefreshing = true;
	/**
	 * Row count before a load, compared afterwards to see whether an append added anything.
	 */
	int prevCount=0;
	GetDataTask task = null;
	Handler handler = null;
	
	private void runTask() {

		// A cancelled task skips onPostExecute, so only the newest task's result reaches the list.
		if (task!=null && task.getStatus()== AsyncTask.Status.RUNNING)
				   task.cancel(true);
		
		task = new GetDataTask();
		task.execute();
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		ItemModel itemModel = itemAdapter.getItem(position);
		
	    Bundle itemdata = new Bundle();
	    itemdata.putSerializable("itemmodel", itemModel);
	   	    		
		Intent intent = new Intent();
		intent.putExtras(itemdata);
		// Opens the item screen by action name, passing the clicked ItemModel serialized under
		// "itemmodel".
		intent.setAction("sl886.adr.ExWebActivity");
		
		startActivity(intent);
	}
	
	 /**
	  * Fetches items off the UI thread and applies them on it. If the load fails, tobeadded stays
	  * null, the list is left as it was and shown again, and a load-more gives its page back. The
	  * String[] result is always null.
	  */
	 public class GetDataTask extends AsyncTask<Void, Void, String[]> {
		 ArrayList<ItemModel> tobeadded = null;
		 ProgressDialog dialog;
		 
		 Handler newhandler = null;

		@Override
		protected void onPreExecute() {
			// Hides the list, showing ListFragment's progress indicator, until onPostExecute shows
			// it again.
			setListShown(false);
			
			newhandler = handler;
		}
		@Override
		protected String[] doInBackground(Void... params) {
			try {
				
				//remember the count to detect a page that brings no new contents
				prevCount = itemlist.size();
				
	   	  	    tobeadded = ParseXml.getItemList(context, newhandler, null, null, categoryModel, 
						  isRefreshing, pageNo, rnd);  	    	   
	       
			} catch (Exception e) {
		   
			}
			
			return null;
		}

		@Override
		protected void onPostExecute(String[] result) {
			try {
			if (tobeadded==null) {
				// A failed load-more gives its page back: a failed page 3 leaves pageNo at 2, so
				// the next click asks for page 3 again.
				if (!isRefreshing)
					pageNo-=1;
				isRefreshing=true;
				setListShown(true);
				return;
			}
				
			// Replace mode empties the list before adding the new rows.
			if (isRefreshing && itemlist!=null) itemlist.clear();
			
			itemlist.addAll(tobeadded);
			itemAdapter.notifyDataSetChanged();
			
			if (isRefreshing) {
				gblistView.setSelectionFromTop(0,0);
				
				// After a refresh the button shows only when there are more than 40 rows: 40 rows
				// hide it, 41 show it.
				if (itemlist.size()>40)
					btnLoadMore.setVisibility(View.VISIBLE);
				else
					btnLoadMore.setVisibility(View.GONE);
			}
			else if (prevCount==itemlist.size()) {
				btnLoadMore.setVisibility(View.GONE);
			}			
			
			isRefreshing=true;
			setListShown(true);
			
			} catch (Exception e) {
					   // An error while applying the result is only logged.
					   Log.i("onPostExecute", String.valueOf(e.getMessage()));
			}
			
			super.onPostExecute(result);
		}
	 }
	
}
