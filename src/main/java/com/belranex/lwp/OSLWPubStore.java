/*
 * A ListActivity that pages through a remote wallpaper catalogue, either as a top list picked by
 * sort order and category or as results for a search intent. Two adapters hold the two lists, and
 * mode decides which is current. startFetch passes the current adapter, order, category, page and
 * credentials to an OSLWFetchList that runs on a background thread. The sort and category context
 * menus reset the top adapter and fetch again, and scrolling near the end fetches the next page
 * while freeing bitmaps far from view. The "by me" order needs a login posted on a worker thread,
 * whose result comes back through loginDone on the UI thread.
 */
package com.belranex.lwp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import com.admob.android.ads.AdView;

public class OSLWPubStore extends ListActivity implements OnScrollListener {
    // 方式
	public	static final int	MODE_TOP = 0, MODE_FND = 3;
	// 排列順序
	public	static final int	LISTBY_BYME = 0,
								LISTBY_FEATURE = 1,
								LISTBY_NEWPOP = 2,
								LISTBY_ALLTIME = 3,
								LISTBY_JUSTIN = 4,
								LISTBY_SEARCH = 5,
								LISTBY_CREATOR = 6,
								LISTBY_CATEGORY = 7;
	// ダイアログ
	public static final int		DLG_NETERR = 1, DLG_LOGIN_INTRO = 2,
								DLG_LOGIN = 3, DLG_DOWNLOAD_PROGRESS = 4, DLG_SAVE_AS = 5;
	// URL
	public static final String	fetchURL = "http://www.wallpaperstore.example/lwp_phone_listcatlwp2.jsp";
	public static final String	detailURL = "http://www.wallpaperstore.example/lwp_phone_getwpdetail.jsp";
	/**
	 * Unlike the other endpoints, this holds only a path, with no scheme or host.
	 */
	public static final String	downloadURL = "/lwp_phone_download.jsp";
	public static final String	moreDownloadURL = "http://www.wallpaperstore.example/lwp_phone_moredownload.jsp";
	public static final String	fetchCommentURL = "http://www.wallpaperstore.example/lwp_phone_commentlist.jsp";
	public static final String	commentURL = "http://www.wallpaperstore.example/lwp_phone_rate.jsp";
	public static final String	getrateURL = "http://www.wallpaperstore.example/lwp_phone_getuserrate.jsp";
	public static final String	signupURL = "http://www.wallpaperstore.example/lwp_phone_signup.jsp";
	/**
	 * This is the only endpoint here that uses https, so the posted username and password travel
	 * encrypted.
	 */
	public static final String	loginURL = "https://www.wallpaperstore.example/lwp_phone_login.jsp";
	public static final String	installURL = "http://www.wallpaperstore.example/lwp_phone_install.jsp";
	public static final String	watchURL = "http://www.wallpaperstore.example/lwp_phone_watch.jsp";
	public static final String	usageURL = "http://www.wallpaperstore.example/lwp_phone_updateusage.jsp";
	public static final String	uninstallURL = "http://www.wallpaperstore.example/lwp_phone_uninstall.jsp";
	// 一回あたりのリストの取得アイテム数
	private	static final	int	fetchSize = 8;
	//  リフレッシュ間隔
	public static final long REFRESH_PERIOD = 1000;
	// このActivity
	private static OSLWPubStore instance = null;
    // アダプター
    private OSLWStoreAdapter topAdapter = null, findAdapter = null;
    // ダイアログ
    private	ProgressDialog dlgConnecting = null;
    // 検索パターン
    private	String fetchKeyword = "", fetchUsername = "", fetchPassword = "";
    // 現在の方式と表示順
    private	int	mode = MODE_TOP, listby = LISTBY_FEATURE, listcat = 0;
    // ヘッダ内のテキスト
	private	TextView listHeaderText;
	// ローディング画面
	private	View	loadingView, loaderView, listHeaderView, morePanel,
					loginEntryView;
	// 空の表示
	private	TextView	emptyStatus;
	private	AdView	adView;
	// ボタン
	private	Button		listbyBut, listcatBut, moreBut, cancelBut;
	private	ImageButton searchBut;
	// ログイン入力欄
	private	EditText	etuser, etpswd;
	/**
	 * init is set after onPostResume first builds the list, and cleared by the network-error
	 * dialog's cancel button so the next resume builds it again. stopped follows onStop and
	 * onResume and is reported by isStopped.
	 */
	private	boolean		init, stopped, shownSortTip = false;
	// ログインレスポンス
	private	Hashtable<String, String> loginRsp;

	/**
	 * Runs on the UI thread after login() stores the parsed reply. A null reply counts as a
	 * network failure. A "loginrsp" of "0" saves the credentials and switches to a fresh "by me"
	 * top list. Any other value, including a missing key, shows the error and reopens the login
	 * dialog.
	 */
	private	Runnable	loginDone = new Runnable() {

		@Override
		public void run() {
			dlgConnecting.dismiss();
			if (loginRsp == null) {
				OSLWUtil.showAlert(OSLWPubStore.this, getString(R.string.warning), R.drawable.warning, getString(R.string.neterr));
			} else {
				String	ret = loginRsp.get("loginrsp");
				if ("0".equals(ret)) {
					String	u = etuser.getText().toString().trim(),
							p = etpswd.getText().toString();
					fetchUsername = u;
					fetchPassword = p;
					OSLWUtil.setUserInfo(OSLWPubStore.this, u, p);
					listby = LISTBY_BYME;
					listcat = 0;
					mode = MODE_TOP;
					hideListProgress();
					setListAdapter(topAdapter);
					// The bitmaps, the list and the image loader are cleared before startFetch, so
					// the new order starts from an empty adapter.
					topAdapter.freeBmps(true);
					topAdapter.freeList();
					topAdapter.clearImageLoader();
					startFetch(listby, listcat, topAdapter);
					updateListHeader();
					adView.requestFreshAd();
					Toast.makeText(OSLWPubStore.this, getString(R.string.bymesize) + " " + OSLWEngine.OSLW_DEVICE_WIDTH + "x" + OSLWEngine.OSLW_DEVICE_HEIGHT, Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(OSLWPubStore.this, R.string.loginerr, Toast.LENGTH_LONG).show();
					showDialog(DLG_LOGIN);
				}
			}
		}
		
	};
	
	/**
	 * Created in onCreate; the login dialog's OK button runs it on a new thread so the HTTP post
	 * stays off the UI thread.
	 */
	private	Runnable loginer;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Any running OSLWService is force-closed before the store opens.
        OSLWService svc = OSLWService.getInstance();
        if (svc != null) {
        	svc.forceClose();
        }
        
        // Kept in a static field so that getInstance can hand this activity to other classes.
        instance = this;
        stopped = false;
        
        // レイアウトセット
        setContentView(R.layout.pubstore);
        
        Intent	i = getIntent();
        // For a search intent the query becomes the keyword, and an empty query closes the screen
        // at once.
        if (Intent.ACTION_SEARCH.equals(i.getAction())) {
        	// 検索の場合
        	fetchKeyword = i.getStringExtra(SearchManager.QUERY);
        	if (fetchKeyword.length() == 0) {
        		finish();
        		return;
        	}
        }

        getListView().setOnCreateContextMenuListener(this);
        getListView().setOnScrollListener(this);
        loginer = new Runnable() {

			@Override
			public void run() {
				login();
			}
        	
        };

        // アダプター作成
        topAdapter = new OSLWStoreAdapter(this, R.layout.row, false);
        // Separate adapters let the top list and the search results keep their own rows, pages and
        // server totals.
        findAdapter = new OSLWStoreAdapter(this, R.layout.row, false);
        
        // ボタン
		listbyBut = (Button)findViewById(R.id.listbybut);
		listcatBut = (Button)findViewById(R.id.listcatbut);
		searchBut = (ImageButton)findViewById(R.id.searchbut);
		morePanel = findViewById(R.id.morepanel);
		adView = (AdView)findViewById(R.id.ad);
		moreBut = (Button)findViewById(R.id.lwpmore);
		cancelBut = (Button)findViewById(R.id.lwpcancel);
		
		// The button on the sort tip panel hides the panel and opens the sort menu.
		moreBut.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showSortTip(false);
				listbyBut.showContextMenu();
			}
			
		});
		
		cancelBut.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showSortTip(false);
			}
			
		});
		
		// Registration routes these buttons to onCreateContextMenu, and the click listeners below
		// open the same menu on a plain tap.
		registerForContextMenu(listbyBut);
		registerForContextMenu(listcatBut);
		
		listbyBut.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				listbyBut.showContextMenu();
			}
			
		});
		
		listcatBut.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				listcatBut.showContextMenu();
			}
			
		});
		
		searchBut.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onSearchRequested();
			}
			
		});
		
		// ログイン入力欄
		LayoutInflater	factory = LayoutInflater.from(this);
		// Inflated once and reused by DLG_LOGIN; loginDone and onContextItemSelected read and
		// prefill its two fields.
		loginEntryView = factory.inflate(R.layout.login, null);
		etuser = (EditText)loginEntryView.findViewById(R.id.loginuser);
		etpswd = (EditText)loginEntryView.findViewById(R.id.loginpswd);
        
        // ヘッダ
        listHeaderView = factory.inflate(R.layout.rowhead, null);
        listHeaderText = (TextView)listHeaderView.findViewById(R.id.listheader);
        if(fetchKeyword == null || fetchKeyword.length() == 0) {
        	// 検索の場合はヘッダなし
        	getListView().addHeaderView(listHeaderView);
        }
        loadingView = factory.inflate(R.layout.loading, null);
        // The footer's loader view is what showListProgress and hideListProgress toggle.
        getListView().addFooterView(loadingView);
        loaderView = loadingView.findViewById(R.id.loader);
        emptyStatus = (TextView)findViewById(R.id.emptylist);
    }
    
    @Override
    protected void onPostResume() {
    	super.onPostResume();

		// The tab title is set only for the top list, and only when the tab host exists.
		if((fetchKeyword == null || fetchKeyword.length() == 0) && OSLWTabs.getInstance() != null) {
    		OSLWTabs.getInstance().setTitle(getString(R.string.app_label) + " " + OSLWEngine.OSLW_VERSION + " - " + getString(R.string.tapdownload));
        }

    	updateListHeader();
        // The list is built once per init, and only when storage is available. A server total
        // below zero means nothing has been fetched yet, so a fetch starts; otherwise the list is
        // hidden if the server reported zero items.
        if(!init && OSLWUtil.hasStorage(true)) {
        	if(fetchKeyword.length() > 0) {
 				// 検索の場合
        		mode = MODE_FND;
    			hideListProgress();
        		setListAdapter(findAdapter);
        		findAdapter.freeBmps(true);
        		findAdapter.freeList();
        		findAdapter.clearImageLoader();
  		        listby = LISTBY_SEARCH;
  		        listcat = 0;
  		        // 検索の場合は開始
  		        if(findAdapter.getTotalServerItem() < 0) startFetch(listby, listcat, findAdapter);
  		        else getListView().setVisibility(findAdapter.getTotalServerItem() == 0 ? View.GONE:View.VISIBLE);
        		listbyBut.setVisibility(View.GONE);
        		listcatBut.setVisibility(View.GONE);
        		searchBut.setVisibility(View.GONE);
        		// A leading "o:" is dropped from the title, so "o:sunset" is shown as "sunset".
        		setTitle(getString(R.string.resultfor) + " \"" + (fetchKeyword.startsWith("o:") ? fetchKeyword.substring(2):fetchKeyword) + "\"");
			} else {
				// 通常の場合
				mode = MODE_TOP;
    			hideListProgress();
				setListAdapter(topAdapter);
				// 変なものが残ってたら削除
				topAdapter.freeBmps(true);
				topAdapter.freeList();
				topAdapter.clearImageLoader();
				listcat = 0;
				// まだ取得していなければ開始
				if(topAdapter.getTotalServerItem() < 0) startFetch(listby, listcat, topAdapter);
				else getListView().setVisibility(topAdapter.getTotalServerItem() == 0 ? View.GONE:View.VISIBLE);
	    		// ヒント表示フラグをリセット
	    		shownSortTip = false;
			}
			init = true;
        } 
    }
    
    // 本体を呼び出す
    public static OSLWPubStore getInstance() {
    	return instance;
    }
    
    @Override
    public void onStop() {
    	super.onStop();
    	if(topAdapter != null) {
            topAdapter.freeBmps(true);
            topAdapter.clearAndStopImageLoader();
        }
    	if(findAdapter != null) {
    		findAdapter.freeBmps(true);
            findAdapter.clearAndStopImageLoader();
        }
    	stopped = true;
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	// When OSLWTabs.quit is set, the activity finishes instead of resuming.
    	if (OSLWTabs.quit) {
    		finish();
    		stopped = true;
    	} else {
    		stopped = false;
    		if (!OSLWUtil.hasStorage(true)) OSLWUtil.warnNoSD(this);
    		// Width and height from the override file are parsed separately, so a bad value leaves
    		// only that dimension unchanged. The toast then shows the resulting pair.
    		Properties pres = OSLWUtil.getProperty(OSLWEngine.OSLW_FILE_RESHACK);
    		if (pres != null) {
        		try {
        			OSLWEngine.OSLW_DEVICE_WIDTH = Integer.parseInt(pres.getProperty("width"));
        		} catch (Exception e) {
        		}
        		try {
        			OSLWEngine.OSLW_DEVICE_HEIGHT = Integer.parseInt(pres.getProperty("height"));
        		} catch (Exception e) {
        		}
        		Toast.makeText(this, "Resolution hack: " + OSLWEngine.OSLW_DEVICE_WIDTH + "x" + OSLWEngine.OSLW_DEVICE_HEIGHT, Toast.LENGTH_LONG).show();
        	}
    	}
    }
    
    public boolean isStopped() {
    	return stopped;
    }
    
    /**
     * Returns null for any mode other than MODE_TOP or MODE_FND.
     */
    public OSLWStoreAdapter getCurrentAdapter() {
    	switch(mode) {
    		case MODE_TOP:
    			return topAdapter;
    		case MODE_FND:
    			return findAdapter;
    	}
    	return null;
    }
    
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
    	try {
            Intent i = new Intent(this, OSLWDetail.class);
            // List positions count the header row, so its count is subtracted; with one header,
            // position 1 is adapter item 0. Any exception here is swallowed and no detail screen
            // opens.
            i.putExtra("lwp", getCurrentAdapter().getItem(position - l.getHeaderViewsCount()).getKey());
       		startActivity(i);
    	} catch (Exception ex) {
    	}
    }
    
    /**
     * Posts to the UI thread, so this may be called from any thread. Each adapter is notified only
     * when notify is true, and System.gc follows the release.
     */
    public void freeBmps(final boolean notify) {
        runOnUiThread(new Runnable() {
            public void run() {
                if (topAdapter != null) {
                    topAdapter.freeBmps(notify);
                    if(notify) topAdapter.notifyDataSetChanged();
                }
                if (findAdapter != null) {
                	findAdapter.freeBmps(notify);
                    if(notify) findAdapter.notifyDataSetChanged();
                }
                System.gc();
            }
        });
    }

    /**
     * The adapter's fetching flag lets only one fetch run per adapter at a time, and it is set
     * before the thread starts. Each request asks for fetchSize (8) items from the adapter's
     * current page. The password is URL-encoded; the username and keyword are passed as they are.
     */
    private void startFetch(int type, int cat, OSLWStoreAdapter adapter) {
    	// アイテム取得開始
		if(!adapter.isFetching()) {
			adapter.setFetching(true);
	    	OSLWFetchList	ol = new OSLWFetchList(this, adapter, type, cat, String.valueOf(adapter.getCurrentPage()), String.valueOf(fetchSize), fetchUsername, URLEncoder.encode(fetchPassword), fetchKeyword);
	    	showListProgress();
	        Thread	t = new Thread(null, ol, "MagbetoBackground");
	        t.start();
		}
	}
    
    /**
     * Runs on the worker thread from loginer. It posts the trimmed username and the raw password
     * as a form, parses the XML reply into the shared loginRsp field, then queues loginDone on the
     * UI thread.
     */
    private	void login() {
		String	u = etuser.getText().toString().trim(), p = etpswd.getText().toString();
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		nameValuePairs.add(new BasicNameValuePair("username", u));
		nameValuePairs.add(new BasicNameValuePair("password", p));
		loginRsp = OSLWUtil.parseXML(OSLWUtil.httpPost(loginURL, nameValuePairs));
		runOnUiThread(loginDone);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    	super.onCreateContextMenu(menu, v, menuInfo);
    	if(v.getId() == R.id.listbybut) {
    		menu.setHeaderTitle(getString(R.string.selectorder));
    		for(int i=0;i<5;i++) {
    			menu.add(0, i, i + 1 + 1, getString(R.string.byme + i));
    			menu.getItem(i).setCheckable(true);
    			menu.getItem(i).setChecked(i == listby);
    		}
    	} else if(v.getId() == R.id.listcatbut) {
    		menu.setHeaderTitle(getString(R.string.selectcategory));
    		int	i;
    		for(i=0;i<27;i++) {
    			menu.add(0, i + LISTBY_CATEGORY, 0, getString(R.string.allcategory + i));
    			menu.getItem(i).setCheckable(true);
    			menu.getItem(i).setEnabled(true);
    			menu.getItem(i).setChecked(i == listcat);
    		}
    		if(listby == LISTBY_FEATURE || listby == LISTBY_BYME) {
	    		for(i=1;i<27;i++) {
	    			menu.getItem(i).setEnabled(false);
	    		}
    		}
    	}
    	menu.setGroupCheckable(0, true, true);
    }
    
	@Override
	public Dialog onCreateDialog(final int id) {
		Dialog	dlg = null;
		switch(id) {
			case DLG_NETERR:
				dlg = new AlertDialog.Builder(this)
				.setIcon(R.drawable.warning)
				.setTitle(R.string.attention)
				.setMessage(R.string.weberr)
				.setPositiveButton(R.string.retry,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Retry refetches the current list with the same order and category.
						startFetch(listby, listcat, getCurrentAdapter());
					}
				})
				.setNegativeButton(android.R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Cancel clears init so the list is rebuilt on the next resume. It
						// finishes a search screen, and moves the tab host to its first tab.
						init = false;
						// 新しい画面を開いて、なおかつ検索だった場合は終了し、前の画面に戻る
						if (fetchKeyword != null && fetchKeyword.length() > 0)
							finish();
						// トップタブに戻る
						OSLWTabs tab = OSLWTabs.getInstance();
						if (null != tab)
							tab.setCurrentTab(0);
					}
				})
				.create();
			break;
			case DLG_LOGIN_INTRO:
				dlg = new AlertDialog.Builder(this)
				.setIcon(R.drawable.about)
				.setTitle(R.string.ownskin)
				.setMessage(getString(R.string.loginintro) + " " + OSLWEngine.OSLW_DEVICE_WIDTH + "x" + OSLWEngine.OSLW_DEVICE_HEIGHT)
				.setPositiveButton(R.string.login,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						showDialog(DLG_LOGIN);
					}
				})
				.setNeutralButton(R.string.signup, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// performClick runs listbyBut's listener, which opens the sort menu before
						// the sign-up screen starts.
						listbyBut.performClick();
				        Intent i = new Intent(OSLWPubStore.this, OSLWRegister.class);
				        startActivity(i);
				    }
				})
				.setNegativeButton(android.R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				})
				.create();
			break;
			case DLG_LOGIN:
				dlg = new AlertDialog.Builder(this)
				.setIcon(R.drawable.option)
				.setTitle(R.string.login)
				.setView(loginEntryView)
				.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					    Thread	t = new Thread(null, loginer, "MagnetoBackground");
				        t.start();
						// This callback runs on the UI thread and sets dlgConnecting here.
						// loginDone is queued through runOnUiThread, so it cannot run, and dismiss
						// the dialog, before this assignment.
						dlgConnecting = ProgressDialog.show(OSLWPubStore.this, null, getString(R.string.accessos), true, true);
					}
				})
				.setNegativeButton(android.R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				})
				.create();
			break;
		}
		return dlg;
	}
	
    @Override
    public boolean onContextItemSelected(MenuItem item) {
    	boolean rc = false;
    	int id = item.getItemId();
    	int ilistcat = 0, ilistby = listby;
    	if(id < LISTBY_CATEGORY) {
    		ilistby = id;
    		ilistcat = listcat;
    		rc = true;
    	} else {
    		id -= LISTBY_CATEGORY;
    		if(id >= 0 && id <= 26) {
    			ilistcat = id;
    			rc = true;
    		}
    	}
    	if(rc) {
    		if(ilistby == LISTBY_BYME) {
    			// ログインしているか確認
    			String[] info = OSLWUtil.getUserInfo(this);
    			if(info == null) {
    				showDialog(DLG_LOGIN_INTRO);
    				return true;
    			} else if(fetchUsername == null || fetchUsername.length() == 0) {
    				// 前回値を入力
    				etuser.setText(info[0]);
    				etpswd.setText(info[1]);
    				showDialog(DLG_LOGIN);
    				return true;
    			}
    		}
    		listby = ilistby;
    		// The featured and by-me orders always use category 0, the only category their menu
    		// leaves enabled.
    		listcat = (listby == LISTBY_BYME || listby == LISTBY_FEATURE) ? 0:ilistcat;
    		// 切り替えで準備
    		mode = MODE_TOP;
    		hideListProgress();
    		setListAdapter(topAdapter);
    		topAdapter.freeBmps(true);
    		topAdapter.freeList();
    		topAdapter.clearImageLoader();
    		// 切り替えたら検索
    		startFetch(listby, listcat, topAdapter);
    		updateListHeader();
    	}
    	return rc;
    }

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Fetches more only while the top of the list is shown and the last visible position
		// equals the loaded row count. For example, with one header and 8 loaded rows, last must
		// be 8, which is the final row. This covers a first page that fits on the screen, where no
		// scroll-idle event would come.
		int 	last = firstVisibleItem + visibleItemCount - 1,
				total = totalItemCount - getListView().getHeaderViewsCount() - getListView().getFooterViewsCount();
		// 一番上だけ自動更新
		if(visibleItemCount > 0 && firstVisibleItem == 0 && total < getCurrentAdapter().getTotalServerItem() && last == total) {
			startFetch(listby, listcat, getCurrentAdapter());
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		switch(scrollState) {
			case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
				break;
			case OnScrollListener.SCROLL_STATE_FLING:
				break;
			case OnScrollListener.SCROLL_STATE_IDLE:
				// リスト情報を取得
				int	first = view.getFirstVisiblePosition(),
					last = view.getLastVisiblePosition(),
					total = view.getCount() - getListView().getHeaderViewsCount() - getListView().getFooterViewsCount(),
					visible = last - first + 1,
					i, idx;
				OSLWStoreAdapter adapter = getCurrentAdapter();
				// 一番下の場合、さらに読み込みを開始する
				int server = adapter.getTotalServerItem();
				if(server < 0) {
					startFetch(listby, listcat, adapter);
				} else if(total < server) {
					if(total - last < fetchSize) startFetch(listby, listcat, adapter);
				} else if(total >= server) {
					showSortTip(last == total + 1);
				}
				// 前のやつを解放
				idx = first - 20 * visible;
				for(i=0;i<visible * 10;i++) {
					if(i + idx < 0) break;
					if(i + idx >= total) break;
					try {
						adapter.freeBmps(i + idx);
					} catch (Exception ex) {
						return;
					}
				}
				// 後のリストを解放
				idx = last + 19 * visible;
				for(i=0;i<visible * 10;i++) {
					if(i + idx < 0) return;
					if(i + idx >= total) return;
					try {
						adapter.freeBmps(i + idx);
					} catch (Exception ex) {
						return;
					}
				}
				break;
		}
	}

	private void showSortTip(boolean show) {
		morePanel.setVisibility(show ? View.VISIBLE:View.GONE);
	}
	
    public void refresh() {
    	if(getCurrentAdapter() != null) getCurrentAdapter().notifyDataSetChanged();
    }
	
	public void hideListProgress() {
		loaderView.setVisibility(View.GONE);
	}
	
	public void showListProgress() {
		getListView().setVisibility(View.VISIBLE);
		loaderView.setVisibility(View.VISIBLE);
		emptyStatus.setVisibility(View.GONE);
	}
	
	public void updateEmptyStatus(OSLWStoreAdapter adapter) {
		emptyStatus.setVisibility(View.VISIBLE);
		if(listby == LISTBY_BYME) {
			emptyStatus.setText(getString(R.string.emptylist2) + " " + OSLWEngine.OSLW_DEVICE_WIDTH + "x" + OSLWEngine.OSLW_DEVICE_HEIGHT);
		} else {
			emptyStatus.setText(getString(R.string.emptylist));
		}
	}
	
	/**
	 * The category button is greyed out for the featured and by-me orders and re-enabled for the
	 * three ranked orders. Other orders leave it as it is. The header text combines the order and
	 * category strings with the same resource-id offsets the menus use.
	 */
	private	void updateListHeader() {
		if(listby == LISTBY_FEATURE || listby == LISTBY_BYME) {
			listcatBut.setEnabled(false);
			listcatBut.setTextColor(0xFF555555);
		} else if(listby == LISTBY_NEWPOP || listby == LISTBY_ALLTIME || listby == LISTBY_JUSTIN) {
			listcatBut.setEnabled(true);
			listcatBut.setTextColor(0xFFFFFFFF);
		}
		listHeaderText.setText("# " + getString(R.string.byme + listby) + " " + getString(R.string.allcategory + listcat));
	}

}
