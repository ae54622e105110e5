/*
 * Shows a grid of wishes that can be browsed by newest or by rank, searched by keyword, and opened
 * in a detail dialog of the add type. onCreate wires the widgets and loads the first newest page.
 * The sort button switches between two adapters that getNowList and getRecommendationList fill
 * page by page, each request keyed by the id of the last wish shown. The scroll listener asks for
 * the next page when the end of the grid is reached. adapterMode, shared by all these callbacks,
 * decides what gets paged and stops list loads from replacing a search result, while a search
 * builds a fresh adapter from the server and then appends results from an outside search chosen by
 * locale.
 */
package com.dorroria.couplete;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.handmark.pulltorefresh.library.StaggeredGridView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dorroria.couplete.dialogs.LoadingDialog;
import com.dorroria.couplete.dialogs.WishDetailDialog;
import com.dorroria.couplete.models.Wish;
import com.dorroria.couplete.server.ServerRequestHelper;
import com.dorroria.couplete.server.ServerResponseHandler;
import com.dorroria.couplete.server.ServerResponseParser;
import com.dorroria.couplete.util.AppCache;
import com.dorroria.couplete.util.RecycleUtils;
import com.dorroria.couplete.util.Utils;
import com.dorroria.couplete.util.WishComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

public class WishSearchActivity extends AppCompatActivity {

	/**
	 * The activity itself, kept for the anonymous listeners and server callbacks, whose own this
	 * is the inner object rather than a Context.
	 */
	private Context ctx;
	private LayoutInflater li;
	private EditText searchEdit;
	private ImageButton searchButton;
	private StaggeredGridView stagGrid;
	private TextView sortButton;
	private ImageView emptyLayout;
	
	private SharedPreferences pref;
	
	/**
	 * False while the newest list is the chosen sort; the sort button flips it and picks the
	 * adapter to match. adapterMode starts at the rank value, but the first getNowList answer
	 * moves it to newest.
	 */
	private boolean isSortRank = false;
	private WishItemAdapter rankAdapter;
	private WishItemAdapter nowAdapter;
	/**
	 * Last page parsed by either loader; both overwrite it, and on the first page it is handed to
	 * the new adapter's constructor.
	 */
	private ArrayList<Wish> dataList;
	private View headerView;
	private TextView directTitle;
	private TextView directDesc;
	private ImageView directIcon;
	
	/**
	 * The mode decides what the scroll listener pages: rank asks for the next recommendation page,
	 * newest for the next newest page, and search pages nothing. While search is set, both loaders
	 * also leave the grid's adapter alone.
	 */
	private static final int WISH_SEARCH_MODE_RANK = 1;
	private static final int WISH_SEARCH_MODE_NOW = 2;
	private static final int WISH_SEARCH_MODE_SEARCH = 3;
	
	private int adapterMode = WISH_SEARCH_MODE_RANK;
	private ArrayList<Wish> wishlist = null;
	/**
	 * Grid item count when the last page request was sent; a new request fires only once the grid
	 * holds more than this, so each time the end of the list is reached only one page is
	 * requested.
	 */
	private int totalCount = 0;
	private boolean stopRefreshCurrent = false;
	private boolean stopRefreshRecommendation = false;
	
	/**
	 * Page number sent with rank requests; it starts at 0, rises by one each time scrolling
	 * reaches the end in rank mode, and is not reset when the sort changes.
	 */
	private int pageRank = 0;
	

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wish_search);
		
		ctx = this;
		li = (LayoutInflater) ctx.getSystemService(LAYOUT_INFLATER_SERVICE);
		// The same preferences file supplies the ad_on switch below, which defaults to true when
		// it was never stored.
		pref = getSharedPreferences("SOGMAUM", Context.MODE_PRIVATE);
		initToolbar();
		pageRank = 0;
		totalCount = 0;
		wireWidgets();
		// "0" is the id sent when there is no earlier wish to page after, so this loads the first
		// newest page.
		getNowList("0");

		// The stored flag is copied into the shared AppConstants.AD_ON before the banner is shown
		// or hidden.
		AppConstants.AD_ON = pref.getBoolean("ad_on", true);
		if (AppConstants.AD_ON) {
			AdRequest adRequest = new AdRequest.Builder().build();
			final AdView adViewBanner = (AdView)findViewById(R.id.adView);
			adViewBanner.loadAd(adRequest);
			// The banner is made visible, with a slide-in from the bottom, only once an ad has
			// actually loaded.
			adViewBanner.setAdListener(new AdListener() {
				@Override
				public void onAdLoaded() {
					adViewBanner.startAnimation(AnimationUtils.loadAnimation(WishSearchActivity.this, R.anim.slide_in_bottom));
					adViewBanner.setVisibility(View.VISIBLE);
					super.onAdLoaded();
				}
			});
		} else {
			findViewById(R.id.adView).setVisibility(View.GONE);
		}
	}
	
	
	/** Toolbar Initialize */
	private void initToolbar() {
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitle(getText(R.string.wish_tab_explore));
		// If setSupportActionBar throws, or getSupportActionBar returns null, the exception is
		// logged to Crashlytics and the screen goes on with just the toolbar title set.
		try {
			setSupportActionBar(toolbar);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		} catch(Exception e) {
			Crashlytics.logException(e);
		}
	}
	
	
	/** Handled Back Button */
	@Override
	public void onBackPressed() {
		// Goto Main Activity
		AppCache.getInstance().setLastUnlockTime(DateTime.now());
		// Back records now as the last unlock time, opens BaseActivity with the wishbox fragment
		// named in the redirect extra, and finishes this activity so it is not left on the stack.
		Intent it = new Intent(ctx, BaseActivity.class);
		it.putExtra("redirect", BaseActivity.FRAGMENT_WISHBOX);
		startActivity(it);
		overridePendingTransition(R.anim.none, R.anim.slide_out_bottom);
		finish();
	}
	
	
	
	
	
	
	/** When Activity is Destroyed */
	@Override
	protected void onDestroy() {
		// The view tree is walked from the decor view through RecycleUtils while it is still
		// attached, then a garbage collection is requested before super.onDestroy.
		RecycleUtils.recursiveRecycle(getWindow().getDecorView());
		System.gc();
		super.onDestroy();
	}

	
	/** After onCreate, this method will be executed */
	@Override
	public void onResume() {
		super.onResume();
	}
	
	
	/** When Pause, this method will start */
	@Override
	public void onPause() {
	    super.onPause();
	}


	
	/** Widget Initialize */
	private void wireWidgets() {
		searchEdit = (EditText)findViewById(R.id.wishbox_search_edittext);
		searchButton = (ImageButton)findViewById(R.id.wishbox_button_search);
		stagGrid = (StaggeredGridView)findViewById(R.id.wishbox_gridview);
		sortButton = (TextView)findViewById(R.id.wishbox_button_sort);
		emptyLayout = (ImageView)findViewById(R.id.wishbox_empty);
		
		
		// Sort Button
		sortButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 새 소원 순으로 정렬
				if (isSortRank) {
					isSortRank = false;
					// 버튼 텍스트 교체
					sortButton.setText(getText(R.string.wish_sort_new));
					// 일정 데이터 이상 표시 중이라면, 업데이트만 싹- 해주면 됨
					if (nowAdapter != null && nowAdapter.getCount() != 0) {
						// For example, with 40 rows held, totalCount becomes 40 and getNowList
						// asks for wishes after the id of the 40th row.
						totalCount = nowAdapter.getCount();
						Wish wish = (Wish) nowAdapter.getItem(nowAdapter.getCount()-1);
						getNowList(wish.id);
					} else {	// 데이터가 한개도 없다면
						totalCount = 0;
						getNowList("0");
					}
					// Shown here, as the answer adds rows only when a next page exists.
					adapterMode = WISH_SEARCH_MODE_NOW;
					stagGrid.setAdapter(nowAdapter);
				}
				// 추천 순으로 정렬
				else {
					isSortRank = true;
					// 버튼 텍스트 교체
					sortButton.setText(getText(R.string.wish_sort_rank));
					// 추천 리스트 어댑터 생성해야 함
					if (rankAdapter != null && rankAdapter.getCount() != 0) {
						totalCount = rankAdapter.getCount();
						Wish wish = (Wish) rankAdapter.getItem(rankAdapter.getCount()-1);
						// The rank request uses the current pageRank, which keeps whatever value
						// earlier scrolling left.
						getRecommendationList(wish.id);
					} else {
						totalCount = 0;
						getRecommendationList("0");
					}
					// 지정해주자
					adapterMode = WISH_SEARCH_MODE_RANK;
					// Setting the mode here also leaves search mode, so later loader answers may
					// set their adapter again; if rankAdapter was never built, the grid has no
					// adapter until the first answer creates one and sets it.
					stagGrid.setAdapter(rankAdapter);
				}
			}
		});
		
		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				searchKeyword();
			}
		});
		// Search and Enter act only on key down, so the matching key up does not search a second
		// time; any other key returns false, so the EditText still receives it.
		searchEdit.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean handled = false;
		        if (event.getAction() == KeyEvent.ACTION_DOWN) {
		           if (keyCode == KeyEvent.KEYCODE_SEARCH || keyCode == KeyEvent.KEYCODE_ENTER) {
		              InputMethodManager imm = (InputMethodManager)ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
		              imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
		              searchKeyword();
		              handled = true;
		           }
		        }
		        return handled;
			}
		});
		
		stagGrid.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// With totalCount 0 and 20 rows, showing rows 15 to 19 gives 15 + 5 = 20, so a
				// page is requested and totalCount becomes 20; later scroll events with the same
				// 20 rows do nothing until the answer grows the grid.
				if ((firstVisibleItem + visibleItemCount) == totalItemCount && 
						totalItemCount > totalCount) {
					totalCount = totalItemCount;
					// The last item of the grid's current adapter gives the id to page after; in
					// search mode neither branch runs, so search results are never paged.
					if (adapterMode == WISH_SEARCH_MODE_RANK) {
						pageRank++;
						BaseAdapter adapter = (BaseAdapter) view.getAdapter();
						Wish wish = (Wish) adapter.getItem(adapter.getCount()-1);
						getRecommendationList(wish.id);
					}
					else if (adapterMode == WISH_SEARCH_MODE_NOW) {
						BaseAdapter adapter = (BaseAdapter) view.getAdapter();
						Wish wish = (Wish) adapter.getItem(adapter.getCount()-1);
						getNowList(wish.id);
					}
				}
			}
		});
	}
	
	
	
	/** 검색 */
	private void searchKeyword() {
		// 검색 동작
		if (!searchEdit.getText().toString().isEmpty()) {
			
			// Empty text does nothing. Any header from an earlier search is taken off the grid
			// before a new one is inflated.
			if (headerView != null) {
				stagGrid.removeHeaderView(headerView);
			}
			// Search mode stops scroll paging and keeps late answers from the list loaders from
			// putting their adapter back on the grid.
			adapterMode = WISH_SEARCH_MODE_SEARCH;
			
			InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
			ImageLoader.getInstance().clearMemoryCache();
			
			// The dialog is dismissed on the first server answer, whether or not that answer is
			// null.
			final LoadingDialog ld = new LoadingDialog(ctx);
			ld.setMessage(getText(R.string.wish_searching));
			ld.show();
			stagGrid.setBackgroundResource(R.color.transparent);
		
			final String keyword = searchEdit.getText().toString();
			// The header and its direct-add views are rebuilt on every search; showDirectLayout
			// writes into them.
			headerView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.wishbox_griditem_header, null);
			directIcon = (ImageView) headerView.findViewById(R.id.wishbox_add_direct_icon);
			directTitle = (TextView) headerView.findViewById(R.id.wishbox_add_direct_title);
			directDesc = (TextView) headerView.findViewById(R.id.wishbox_add_direct_description);
				
			// 네트워킹 시작
			ServerRequestHelper.searchWish(searchEdit.getText().toString(), Wish.WISH_TYPE_ALL, new ServerResponseHandler() {
				@Override
				public void handleResponse(Object response) {
					JSONObject res = (JSONObject) response;
					if (ld != null) ld.dismiss();
					if (response == null) {
						Toast.makeText(ctx, getText(R.string.wish_searching_error), Toast.LENGTH_LONG).show();
					} else {
						try {
							wishlist = ServerResponseParser.parseWishlist(true, res.getJSONArray("results"));
							final WishItemAdapter wishItemAdapter = new WishItemAdapter(ctx, WishItemAdapter.WISH_ADD_VIEW, wishlist);

							stagGrid.setVisibility(View.VISIBLE);
							emptyLayout.setVisibility(View.GONE);
							stagGrid.setAdapter(wishItemAdapter);
							// Clicks read the wish from the grid's adapter, so appended outside
							// results open the same add dialog.
							stagGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
								@Override
								public void onItemClick(AdapterView<?> parent,
										View v, int pos, long arg) {
									Wish wish = (Wish) parent.getAdapter().getItem(pos);
									WishDetailDialog wd = new WishDetailDialog(ctx, WishDetailDialog.WISH_DIALOG_TYPE_ADD, new Handler(), wish);
									wd.show();
								}
							});

							// 국내 로컬 영화 검색 실행
							if (Locale.getDefault().getLanguage().equals("ko")) {
								// 네이버 영화
								ServerRequestHelper.naverSearch(keyword, "YOUR_NAVER_API_KEY", "movie", new ServerResponseHandler() {
									@Override
									public void handleResponse(Object res) {
										if (res != null) {
											final ArrayList<Wish> resultList = ServerResponseParser.parseNaverResponse((String) res, "movie");
											if (resultList != null && !resultList.isEmpty()) {
												for (int i=0; i<resultList.size(); i++) {
													final Wish wishLocal = resultList.get(i);
													if (wishLocal.imgThumb != null) {
														String movieId = ServerRequestHelper.parseNaverMovieId(wishLocal.imgThumb);
														Utils.LOG("naverMovieImageParsing", "movieId: " + movieId);

														if (movieId != null && !movieId.isEmpty()) {
															// pos holds a final copy of i for the image
															// callback, since the anonymous class cannot read
															// the changing loop variable.
															final int pos = i;
															ServerRequestHelper.parseNaverMovieImage(movieId, 160, 240, new ServerResponseHandler() {
																@Override
																public void handleResponse(Object resImage) {
																	// Only a Bundle answer is used; a null thumbPath or
																	// originPath leaves that field as it was, and the
																	// adapter is redrawn for each image that arrives.
																	if (resImage != null && resImage instanceof Bundle) {
																		String thumbPath = ((Bundle)resImage).getString("thumbPath");
																		String originPath = ((Bundle)resImage).getString("originPath");
																		if (thumbPath != null) {
																			wishLocal.imgThumb = thumbPath;
																		}
																		if (originPath != null) {
																			wishLocal.imgOriginal = originPath;
																		}
																		resultList.set(pos, wishLocal);
																		Utils.LOG("naverMovieImageParsing", "movieImage: " + resImage.toString());
																		wishItemAdapter.notifyDataSetChanged();
																	}
																}
															});
														}
													}
												}
											}
											// This runs at once, without waiting for the image
											// requests above; each later image answer edits its
											// Wish and calls notifyDataSetChanged.
											wishItemAdapter.addItems(resultList);
										}
									}
								});
								
								// 서버 소원 검색
								ServerRequestHelper.searchWish(keyword, Wish.WISH_TYPE_SHOP, new ServerResponseHandler() {
									@Override
									public void handleResponse(Object response) {
										JSONObject res = (JSONObject) response;

										// The shop results are appended only when Utils.checkError
										// reports no error for the answer.
										if (!Utils.checkError(ctx, res)) {
											try {
												ArrayList<Wish> resultList = ServerResponseParser.parseWishlist(false, res.getJSONArray("results"));
												wishItemAdapter.addItems(resultList);
											} catch (JSONException e) {
												e.printStackTrace();
											}
										}
									}
								});
							}
							
							// 일본 로컬 검색 실행
							else if (Locale.getDefault().getLanguage().equals("ja")) {
								// Japanese locale: results from the Yahoo Japan search are
								// appended.
								ServerRequestHelper.yahooJapanSearch(keyword, new ServerResponseHandler() {
									@Override
									public void handleResponse(Object response) {
										JSONObject res = (JSONObject) response;
										if (!Utils.checkError(ctx, res)) {
											ArrayList<Wish> resultList = ServerResponseParser.parseYahooResponse(res);
											wishItemAdapter.addItems(resultList);
										}
									}
								});
							}

							// 미국 로컬 영화 검색 실행
							else {
								// Any other language: Rotten Tomatoes results are appended
								// instead.
								ServerRequestHelper.rottenTomatoSearch(keyword, new ServerResponseHandler() {
									@Override
									public void handleResponse(Object response) {
										JSONObject res = (JSONObject) response;
										if (!Utils.checkError(ctx, res)) {
											ArrayList<Wish> resultList = ServerResponseParser.parseRottenTomatoResponse(res);
											wishItemAdapter.addItems(resultList);
										}
									}
								});
							}
							
							
						} catch (JSONException e) {
							// A missing results array ends here with the error toast, before any
							// locale search is started.
							e.printStackTrace();
							Toast.makeText(ctx, getText(R.string.wish_searching_error), Toast.LENGTH_LONG).show();
						}
					}
				}
			});
		}
	}
	
	
	/** Direct Add Layout */
	private void showDirectLayout(int type, String title) {
		// Needs a header inflated by searchKeyword, since directDesc, directTitle and directIcon
		// are null before the first search. Types 0 to 3 each pick one of four compose thumbnails;
		// any other type keeps the current icon.
		directDesc.setText(R.string.wish_searching_hint);
		directTitle.setText(title);
		
		switch (type) {
		case 0:
			directIcon.setImageResource(R.drawable.img_wish_compose_thumb_place);
			break;
		case 1:
			directIcon.setImageResource(R.drawable.img_wish_compose_thumb_movie);
			break;
		case 2:
			directIcon.setImageResource(R.drawable.img_wish_compose_thumb_shop);
			break;
		case 3:
			directIcon.setImageResource(R.drawable.img_wish_compose_thumb_affection);
			break;
		}
	}
	
	
	
	
	
	/** 현재 소원 리스트 불러오기 */
	private void getNowList(String id) {
		// Asks for newest wishes in the device language after the given id. The answer is sorted
		// with WishComparator, then either seeds nowAdapter or is merged into it.
		ServerRequestHelper.getWishNow(Locale.getDefault().getLanguage(), id,
				new ServerResponseHandler() {
			@Override
			public void handleResponse(Object response) {
				JSONObject res = (JSONObject) response;
				
				if (!Utils.checkError(ctx, res)) {
					try {
						dataList = ServerResponseParser.parseWishlist(true, res.getJSONArray("results"));
						
						if (dataList != null && dataList.size() != 0) {
							emptyLayout.setVisibility(View.GONE);
							stagGrid.setVisibility(View.VISIBLE);
							
							Collections.sort(dataList, new WishComparator());
							
							if (adapterMode != WISH_SEARCH_MODE_SEARCH) {
								adapterMode = WISH_SEARCH_MODE_NOW;
							}
							
							if (nowAdapter == null) {
								nowAdapter = new WishItemAdapter(ctx, WishItemAdapter.WISH_NOW_VIEW, dataList);
							} else {
								// 이미 있는 항목은 건너뛰고 새 항목만 추가
								int equalsCount = 0;
								// Merge example: if 20 wishes are returned and contains finds 15
								// already held, the other 5 are appended and the flag stays false;
								// if all 20 are held, stopRefreshCurrent is set. Duplicates depend
								// on how Wish defines equality.
								for (Wish wish : dataList) {
									if (nowAdapter.getItems().contains(wish)) {
										equalsCount++;
									}
									else {
										nowAdapter.getItems().add(wish);
									}
								}
								if (equalsCount == dataList.size()) {
									stopRefreshCurrent = true;
								}
							}
							// The adapter and click listener are set only when the grid is not
							// already showing this adapter and no search is shown, so appended
							// pages keep the grid's current adapter.
							if (adapterMode != WISH_SEARCH_MODE_SEARCH && !nowAdapter.equals(stagGrid.getAdapter())) {
								stagGrid.setAdapter(nowAdapter);
								stagGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
									@Override
									public void onItemClick(AdapterView<?> parent,
											View v, int pos, long arg) {
										Wish wish = (Wish) nowAdapter.getItem(pos);
										WishDetailDialog wd = new WishDetailDialog(ctx, WishDetailDialog.WISH_DIALOG_TYPE_ADD, new Handler(), wish);
										wd.show();
									}
								});
							}
							// notifyDataSetChanged is posted to the grid's queue, so it runs after
							// this callback's changes, whether the adapter was just set or items
							// were appended in place.
							stagGrid.post(new Runnable() {
								@Override
								public void run() {
									nowAdapter.notifyDataSetChanged();
								}
							});
							
						} else if (nowAdapter == null && adapterMode != WISH_SEARCH_MODE_SEARCH) {
							// An empty page hides the grid only when no newest items were ever
							// loaded and no search is shown; otherwise the rows already shown
							// stay.
							emptyLayout.setVisibility(View.VISIBLE);
							stagGrid.setVisibility(View.GONE);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});

	}
	
	
	
	
	/** 추천 소원 리스트 불러오기 */
	private void getRecommendationList(String id) {
		// Once a page brings nothing new, stopRefreshRecommendation blocks every later rank
		// request; nothing in this class clears it.
		if (!stopRefreshRecommendation) {
			ServerRequestHelper.getWishRank(Locale.getDefault().getLanguage(), id, 20, pageRank, new ServerResponseHandler() {
				@Override
				public void handleResponse(Object response) {
					JSONObject res = (JSONObject) response;
					if (!Utils.checkError(ctx, res)) {
						try {
							dataList = ServerResponseParser.parseWishlist(true, res.getJSONArray("results"));
							// Unlike getNowList, the mode and adapter steps below run even when
							// the page is empty.
							if (dataList != null && dataList.size() != 0) {
								emptyLayout.setVisibility(View.GONE);
								stagGrid.setVisibility(View.VISIBLE);
							} else if (rankAdapter == null && adapterMode != WISH_SEARCH_MODE_SEARCH) {
								emptyLayout.setVisibility(View.VISIBLE);
								stagGrid.setVisibility(View.GONE);
							}
							if (adapterMode != WISH_SEARCH_MODE_SEARCH) {
								adapterMode = WISH_SEARCH_MODE_RANK;
							}
							if (rankAdapter == null) {
								rankAdapter = new WishItemAdapter(ctx, WishItemAdapter.WISH_ADD_VIEW, dataList);
							} else {
								// 이미 있는 항목은 건너뛰고 새 항목만 추가
								int equalsCount = 0;
								for (Wish wish : dataList) {
									if (rankAdapter.getItems().contains(wish)) {
										equalsCount++;
									}
									else {
										rankAdapter.getItems().add(wish);
									}
								}
								// An empty page counts too: 0 duplicates equals size 0, so it also
								// sets the stop flag. By contrast, 20 returned with 3 new appends
								// those 3 and keeps paging open.
								if (equalsCount == dataList.size()) {
									stopRefreshRecommendation = true;
								}
							}
							if (adapterMode != WISH_SEARCH_MODE_SEARCH && !rankAdapter.equals(stagGrid.getAdapter())) {
								stagGrid.setAdapter(rankAdapter);
								stagGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
									@Override
									public void onItemClick(AdapterView<?> parent,
											View v, int pos, long arg) {
										// Stays set when Newest is shown again, so the wish comes from the grid's adapter.
										Wish wish = (Wish) parent.getAdapter().getItem(pos);
										WishDetailDialog wd = new WishDetailDialog(ctx, WishDetailDialog.WISH_DIALOG_TYPE_ADD, new Handler(), wish);
										wd.show();
									}
								});
							}
							stagGrid.post(new Runnable() {
								@Override
								public void run() {
									rankAdapter.notifyDataSetChanged();
								}
							});
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			});
		}
	}
	
	
	
	@Override
	public void onStart() {
		super.onStart();
		// Start and stop are reported to Google Analytics in the matching lifecycle pair, so each
		// visible span of the screen is tracked.
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}

	
}
