/*
 * Shows the detail page of one game's site: the game id comes from the launching intent,
 * microDetail posts it as JSON to the site URL, and urlRequestEnd stores the reply in mSiteDataVo
 * and fills the header, news slots, screenshot gallery, intro text, popular-games gallery and
 * download button in that order. Click and gallery handlers read mSiteDataVo and mDownGameVo, so
 * they are only wired by the fill methods after a successful reply. Async image callbacks find
 * their target views through the shared itemView map. The download button mirrors
 * GameDataVo.downSwitch, is refreshed through onChange, and the listener is removed in onDestroy.
 */
package com.cydetra.v5game;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cydetra.v5game.adapter.GameDetailGalleryAdapter;
import com.cydetra.v5game.adapter.GameImageGalleryAdapter;
import com.cydetra.v5game.utils.AsyncBitmapLoader;
import com.cydetra.v5game.utils.Constants;
import com.cydetra.v5game.utils.SharedPreferencesUtils;
import com.cydetra.v5game.utils.SystemUtil;
import com.cydetra.v5game.utils.Utils;
import com.cydetra.v5game.view.ImageDialog;
import com.cydetra.v5game.vo.CallBackResult;
import com.cydetra.v5game.vo.DownloadController;
import com.cydetra.v5game.vo.GameDataVo;
import com.cydetra.v5game.vo.ResponseResultVO;
import com.cydetra.v5game.vo.micro.SiteDataVo;
import com.cydetra.v5game.vo.news.NewsDataVo;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * One instance acts as the click listener for every wired view, as the item listener for both
 * galleries and as the download state listener, so each callback dispatches on the view id or on
 * which gallery sent it.
 */
public class MicroDetailActivity extends BaseActivity implements View.OnClickListener,
        AdapterView.OnItemSelectedListener, AdapterView.OnItemClickListener, DownloadController.OnChangeListenner {

    /**
     * Intent extra holding the game id as a String; onCreate gives up without it, and
     * MSG_GAME_DETAIL reuses the key to open another game's detail.
     */
    public static final String EXTRA_GAME_ID = "gameId";
    private ImageView mImvLogo, mImvPic, mImvLeftArr, mImvRightArr, mItem1Imv, mItem2Imv, mItem3Imv, mItem4Imv;
    private LinearLayout mLayLoading, mLayNetErr, mLayDetail1, mLayDetail2, mLayNews, mLayPointer1, mLayItem1,
            mLayItem2, mLayItem3, mLayItem4;
    private Button mBtnNetSet, mBtnRefresh;
    private ScrollView mScrollView;
    private TextView mTvTitle, mTvDesc, mTvShare, mTvContent1, mTvMore1, mTvContent2, mTvMore2, mItem1Tv, mItem2Tv,
            mItem3Tv, mItem4Tv, mGallery2Desc, mBtnDown;
    private Gallery mGallery1, mGallery2;

    private ProgressBar pg_down;
    private AsyncBitmapLoader mAsynLoader;
    /**
     * Maps each image view to the URL it should currently show; an image callback sets its bitmap
     * on every view whose mapped URL equals the loaded URL, so two views sharing a URL both get
     * it.
     */
    private Map<View, String> itemView = new HashMap<View, String>();
    /**
     * Created only in setGallery when there is at least one snapshot; it is used only from
     * gallery1 item clicks, which are registered in that same branch.
     */
    private ImageDialog mDialog;
    /**
     * The instance whose state drives the download button: the manager's dictionary entry for this
     * package and version when one exists, otherwise the site's own gameData (chosen in setDown).
     */
    private GameDataVo mDownGameVo;
    private SiteDataVo mSiteDataVo;
    private String mGameId;
    /**
     * Read from preferences in init; when false no bitmaps are requested and gallery1 gets no item
     * click listener.
     */
    private boolean mIsShowImage = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.micro_game_detail);

        // Both a missing extra and a null value call finishedAction instead of building the
        // screen.
        Intent _data = getIntent();
        if (!_data.hasExtra(EXTRA_GAME_ID)) {
            finishedAction();
        } else {
            mGameId = _data.getStringExtra(EXTRA_GAME_ID);
            if (mGameId == null) {
                finishedAction();
            } else {
                // init must run first: microDetail and the request callbacks touch the views that
                // init looks up.
                init();
                microDetail();
            }
        }
    }

    private void init() {
        mLayLoading = (LinearLayout) findViewById(R.id.lay_loading);
        mLayNetErr = (LinearLayout) findViewById(R.id.lay_net_err);
        mBtnNetSet = (Button) findViewById(R.id.network_err_setting);
        mBtnRefresh = (Button) findViewById(R.id.network_err_refresh);
        mImvPic = (ImageView) findViewById(R.id.imv_pic);
        mImvLogo = (ImageView) findViewById(R.id.imv_logo);
        mTvTitle = (TextView) findViewById(R.id.tv_title);
        mTvDesc = (TextView) findViewById(R.id.tv_desc);
        mTvShare = (TextView) findViewById(R.id.tv_share);
        mScrollView = (ScrollView) findViewById(R.id.scrollView);
        mLayNews = (LinearLayout) findViewById(R.id.game_news);
        mLayItem1 = (LinearLayout) findViewById(R.id.item_lay1);
        mLayItem2 = (LinearLayout) findViewById(R.id.item_lay2);
        mLayItem3 = (LinearLayout) findViewById(R.id.item_lay3);
        mLayItem4 = (LinearLayout) findViewById(R.id.item_lay4);
        mItem1Imv = (ImageView) findViewById(R.id.item_lay1_imv);
        mItem2Imv = (ImageView) findViewById(R.id.item_lay2_imv);
        mItem3Imv = (ImageView) findViewById(R.id.item_lay3_imv);
        mItem4Imv = (ImageView) findViewById(R.id.item_lay4_imv);
        mItem1Tv = (TextView) findViewById(R.id.item_lay1_tv);
        mItem2Tv = (TextView) findViewById(R.id.item_lay2_tv);
        mItem3Tv = (TextView) findViewById(R.id.item_lay3_tv);
        mItem4Tv = (TextView) findViewById(R.id.item_lay4_tv);

        mGallery1 = (Gallery) findViewById(R.id.gallery1);
        mLayPointer1 = (LinearLayout) findViewById(R.id.gallery1_lay_point);
        mLayDetail1 = (LinearLayout) findViewById(R.id.layout_detail_info1);
        mTvContent1 = (TextView) findViewById(R.id.tv_content1);
        mTvMore1 = (TextView) findViewById(R.id.tv_more1);
        mLayDetail2 = (LinearLayout) findViewById(R.id.layout_detail_info2);
        mTvContent2 = (TextView) findViewById(R.id.tv_content2);
        mTvMore2 = (TextView) findViewById(R.id.tv_more2);
        mImvLeftArr = (ImageView) findViewById(R.id.gallery2_imv_left);
        mImvRightArr = (ImageView) findViewById(R.id.gallery2_imv_right);
        mGallery2 = (Gallery) findViewById(R.id.gallery2);
        mGallery2Desc = (TextView) findViewById(R.id.gallery2_tv_desc);
        mBtnDown = (TextView) findViewById(R.id.btn_down);
        pg_down = (ProgressBar) findViewById(R.id.pg_down);

        mAsynLoader = new AsyncBitmapLoader(this);
        mBtnNetSet.setOnClickListener(this);
        mBtnRefresh.setOnClickListener(this);

        // Preference file "setting", key "isShowPic", defaulting to true when the key is absent.
        mIsShowImage = SharedPreferencesUtils.getValueByKey(this, "setting", "isShowPic", true);

        // The loading layout stays up until urlRequestEnd or urlRequestException swaps it out.
        mLayLoading.setVisibility(View.VISIBLE);
        mLayNetErr.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        // Only the news item cases fill and send this intent.
        Intent _data = new Intent();
        switch (v.getId()) {
        // The two detail layouts carry the same intro text, and these two links swap which one is
        // visible.
        case R.id.tv_more1:
            mLayDetail1.setVisibility(View.GONE);
            mLayDetail2.setVisibility(View.VISIBLE);
            break;
        case R.id.tv_more2:
            mLayDetail1.setVisibility(View.VISIBLE);
            mLayDetail2.setVisibility(View.GONE);
            break;
        case R.id.gallery2_imv_left:
            // Steps one item left and stops at the first, e.g. selected 0 gives -1 and nothing
            // moves; the right arrow likewise stops at getCount() - 1.
            int g2Pos1 = mGallery2.getSelectedItemPosition() - 1;
            if (g2Pos1 >= 0) {
                mGallery2.setSelection(g2Pos1, true);
            }
            break;
        case R.id.gallery2_imv_right:
            int g2Pos2 = mGallery2.getSelectedItemPosition() + 1;
            if (g2Pos2 < mGallery2.getCount()) {
                mGallery2.setSelection(g2Pos2, true);
            }
            break;
        case R.id.tv_share:
            // Builds a plain-text share from the game's name and url through a string resource;
            // any exception, including one from missing site data, is printed and the click is
            // dropped.
            try {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_SUBJECT, "分享");
                intent.putExtra(Intent.EXTRA_TEXT,
                        getResources().getString(R.string.game_info_share, mSiteDataVo.gameData.name,
                                mSiteDataVo.gameData.url));
                startActivity(Intent.createChooser(intent, getTitle()));
            } catch (Exception exp) {
                exp.printStackTrace();
            }
            break;
        case R.id.pg_down:
            // The action depends on the download state string: empty, remove, pause or wait start
            // the download; downing pauses it; finish or update open the APK; install launches the
            // installed app.
            String swh = mDownGameVo.downSwitch;
            // Registering here makes onChange refresh the button while the started or paused
            // download progresses.
            mDownGameVo.addChangeListenner(this);
            if (TextUtils.isEmpty(swh) || "remove".equals(swh) || "pause".equals(swh) || "wait".equals(swh)) {
                mDownGameVo.startDownload(MicroDetailActivity.this);
            } else if ("downing".equals(swh)) {
                mDownGameVo.pauseDownload(MicroDetailActivity.this);
            } else if ("finish".equals(swh) || "update".equals(swh)) {
                // New-task intent that hands the downloaded file to the system with the APK MIME
                // type.
                Intent i = new Intent();
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.setAction(Intent.ACTION_VIEW);
                String type = "application/vnd.android.package-archive";
                String fileDirectory = null;
                // Without its own downloadVo, the path is taken from the first downloaded entry
                // with the same package name and version code.
                if (mDownGameVo.downloadVo == null) {
                    List<GameDataVo> apkDownList = ManagerCenter.getInstance(MicroDetailActivity.this)
                            .getManage_apkDownloadedList();
                    for (GameDataVo g : apkDownList) {
                        if (g.packageName.equals(mDownGameVo.packageName)
                                && g.versionCode == mDownGameVo.versionCode) {
                            fileDirectory = g.downloadVo.fileDirectory;
                            break;
                        }
                    }
                } else {
                    fileDirectory = mDownGameVo.downloadVo.fileDirectory;
                }
                // No path or a missing file clears the download; the break leaves the switch, so
                // setDownProgressButton below is not reached for this click.
                if (fileDirectory == null) {
                    mDownGameVo.removeDownload(MicroDetailActivity.this);
                    break;
                }
                File file = new File(fileDirectory);
                if (!file.exists()) {
                    mDownGameVo.removeDownload(MicroDetailActivity.this);
                    break;
                }
                i.setDataAndType(Uri.fromFile(file), type);

                startActivity(i);
            } else if ("install".equals(swh)) {
                // 判断是否已被卸载
                try {
                    // getPackageInfo throws NameNotFoundException when the package is not
                    // installed; both that and a null result are treated as uninstalled and clear
                    // the download.
                    PackageInfo pi = this.getPackageManager().getPackageInfo(mDownGameVo.packageName,
                            PackageManager.GET_GIDS);
                    if (pi == null) {
                        mDownGameVo.removeDownload(MicroDetailActivity.this);
                        break;
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                    mDownGameVo.removeDownload(MicroDetailActivity.this);
                    break;
                }

                // Launches the installed game through its launcher intent in a new task.
                Intent i = getPackageManager().getLaunchIntentForPackage(mDownGameVo.packageName);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            }
            // Redraws progress and label from the state after whichever action ran.
            setDownProgressButton(mDownGameVo);
            break;
        case R.id.item_lay1:
        case R.id.item_lay2:
        case R.id.item_lay3:
        case R.id.item_lay4:
            try {
                // The tag is the NewsDataVo set in setContent; the game id must parse as a long,
                // and a parse or cast failure is caught and printed.
                NewsDataVo tmpNewsVo = (NewsDataVo) v.getTag();
                tmpNewsVo.gameId = Long.parseLong(mGameId);
                tmpNewsVo.childTypeCn = tmpNewsVo.typeCn;
                // The intent's class is set against the container's context and opened through
                // openActivity under MicroNewsActivity's simple name.
                _data.setClass(MainContainerActivityGroup.mContext, MicroNewsActivity.class);
                _data.putExtra("NewsDataVo", tmpNewsVo);
                openActivity(MicroNewsActivity.class.getSimpleName(), _data);
            } catch (Exception exp) {
                exp.printStackTrace();
            }
            break;
        case R.id.network_err_setting:
            SystemUtil.openNetSetting(this);
            break;
        case R.id.network_err_refresh:
            // Retry re-sends the same detail request.
            microDetail();
            break;
        default:
            break;
        }
    }

    /**
     * Each branch checks that the clicked position is the selected one, so taps on other items do
     * nothing here.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            if (parent == mGallery1) {
                if (parent.getSelectedItemPosition() == position) {
                    // Passes the clicked view's tag, cast to String, to the image dialog.
                    mDialog.show((String) view.getTag());
                }
            } else if (parent == mGallery2) {
                if (parent.getSelectedItemPosition() == position) {
                    // Posts MSG_GAME_DETAIL with the popular game's _id; the handler opens that
                    // game's detail.
                    Message _msg = mHandler.obtainMessage();
                    _msg.what = MSG_GAME_DETAIL;
                    _msg.obj = mSiteDataVo.popularList.get(position)._id;
                    mHandler.sendMessage(_msg);
                }
            }
        } catch (Exception exp) {
            exp.printStackTrace();
        }
    }

    /**
     * For gallery1 the dot row is repainted: with 5 snapshots and position 2, the third dot gets
     * dot_h and the other four get dot.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        try {
            ImageView mView;
            if (parent == mGallery1) {
                LinearLayout point = mLayPointer1;
                // Loops over the snapshot count, which matches the number of dots setGallery
                // added.
                int len = mSiteDataVo.snapshotList.size();
                for (int i = 0; i < len; i++) {
                    mView = (ImageView) point.getChildAt(i);
                    if (position == i) {
                        mView.setImageResource(R.drawable.dot_h);
                    } else {
                        mView.setImageResource(R.drawable.dot);
                    }
                }
            } else if (parent == mGallery2) {
                // Gallery2's caption follows the selection with that popular game's name.
                mGallery2Desc.setText(mSiteDataVo.popularList.get(position).name);
            }
        } catch (Exception exp) {
            exp.printStackTrace();
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public void urlRequestStart(Object obj) {
        // Only delegates to the base class.
        super.urlRequestStart(obj);
    }

    @Override
    public void urlRequestEnd(CallBackResult retResult) {
        // A null result, an unsuccessful response or a null payload all end in error(); any
        // exception while filling the page does too.
        try {
            if (retResult.obj == null) {
                error();
            } else {
                ResponseResultVO resultVo = (ResponseResultVO) retResult.obj;
                if (!resultVo.isSuccess) {
                    error();
                } else {
                    if (resultVo.obj == null) {
                        error();
                    } else {
                        // Stored before the fill methods run, since each of them reads it.
                        mSiteDataVo = (SiteDataVo) resultVo.obj;
                        setHeader();
                        setContent();
                        setGallery();
                        setGameDetail();
                        setUserGame();
                        // setDown reads gameData.packageName directly, so a reply without gameData
                        // throws here and the catch shows the error layout.
                        setDown();
                        mLayLoading.setVisibility(View.GONE);
                        mLayNetErr.setVisibility(View.GONE);
                        // Queued on the handler so the scroll reset runs after the current work
                        // that added the new content.
                        mHandler.sendEmptyMessage(MSG_SCROLL_TOP);
                    }
                }
            }
        } catch (Exception exp) {
            exp.printStackTrace();
            error();
        }
    }

    @Override
    public void urlRequestException(Object obj) {
        // Same effect as error(): hides loading and shows the network error layout with its retry
        // buttons.
        mLayLoading.setVisibility(View.GONE);
        mLayNetErr.setVisibility(View.VISIBLE);
    }

    private void microDetail() {
        try {
            // Request body is {"id": mGameId}; a JSON failure shows the error layout instead of
            // sending.
            JSONObject _obj = new JSONObject();
            _obj.put("id", mGameId);
            urlRequest(Constants.URL_NEWS_NEWS_SITE, _obj.toString());
        } catch (Exception _exp) {
            _exp.printStackTrace();
            error();
        }
    }

    private void error() {
        mLayLoading.setVisibility(View.GONE);
        mLayNetErr.setVisibility(View.VISIBLE);
    }

    /**
     * Each view is put into itemView before setImage so the async callback can find it; sysResId 0
     * means no placeholder image.
     */
    private void setHeader() {
        GameDataVo vo = mSiteDataVo.gameData;
        if (vo != null) {
            itemView.put(mImvLogo, vo.logo);
            setImage(mImvLogo, vo.logo, 0);
            itemView.put(mImvPic, vo.backgroundPic);
            setImage(mImvPic, vo.backgroundPic, 0);
            mTvTitle.setText(vo.name);
            // Description line is the category, then "大小:" with the formatted size and "M", then
            // "版本:" with the version name, separated by spaces.
            mTvDesc.setText(vo.categoryName + " " + "大小:" + Utils.formatSize(vo.size) + "M" + " " + "版本:"
                    + vo.versionName);
            mTvShare.setText("分享");
            mTvShare.setOnClickListener(this);
        }
    }

    private void setContent() {
        GameDataVo vo = mSiteDataVo.gameData;
        // The news section is hidden when there is no game data or the game has no official site.
        if (vo == null || !vo.hasOfficialSite) {
            mLayNews.setVisibility(View.GONE);
        } else {
            // getWidth() is 0 until the view has been laid out. height is width * 9 / 16, a 16:9 box with
            // integer division, e.g. 320 gives 180 and 100 gives 56.
            int width = mItem1Imv.getWidth();
            int height = width * 9 / 16;
            mItem1Imv.setLayoutParams(new LinearLayout.LayoutParams(width, height));
            mItem2Imv.setLayoutParams(new LinearLayout.LayoutParams(width, height));
            mItem3Imv.setLayoutParams(new LinearLayout.LayoutParams(width, height));
            mItem4Imv.setLayoutParams(new LinearLayout.LayoutParams(width, height));

            // Only lists of at most four items are shown; a longer list leaves all four slots as
            // laid out, and a shorter list fills slots 0..size-1 only.
            List<NewsDataVo> newslist = mSiteDataVo.newsList;
            if (newslist != null) {
                if (newslist.size() <= 4) {
                    NewsDataVo p = null;
                    String content = "";
                    for (int i = 0; i < newslist.size(); i++) {
                        p = newslist.get(i);
                        // Each slot text is the type in 【】 brackets followed by the title, e.g.
                        // type "攻略" and title "A" give "【攻略】A".
                        content = "【" + p.typeCn + "】" + p.title;
                        if (i == 0) {
                            itemView.put(mItem1Imv, p.imgs);
                            setContentImage(mItem1Imv, p.imgs);
                            mItem1Tv.setText(content);
                            // The tag carries the news item to onClick, which opens it in
                            // MicroNewsActivity.
                            mLayItem1.setTag(p);
                            mLayItem1.setOnClickListener(this);
                        } else if (i == 1) {
                            itemView.put(mItem2Imv, p.imgs);
                            setContentImage(mItem2Imv, p.imgs);
                            mItem2Tv.setText(content);
                            mLayItem2.setTag(p);
                            mLayItem2.setOnClickListener(this);
                        } else if (i == 2) {
                            itemView.put(mItem3Imv, p.imgs);
                            setContentImage(mItem3Imv, p.imgs);
                            mItem3Tv.setText(content);
                            mLayItem3.setTag(p);
                            mLayItem3.setOnClickListener(this);
                        } else if (i == 3) {
                            itemView.put(mItem4Imv, p.imgs);
                            setContentImage(mItem4Imv, p.imgs);
                            mItem4Tv.setText(content);
                            mLayItem4.setTag(p);
                            mLayItem4.setOnClickListener(this);
                        }
                    }
                }
            }
        }
    }

    private void setGallery() {
        List<String> snapshotList = mSiteDataVo.snapshotList;
        // With no snapshots both the gallery and its dot row are hidden and mDialog stays unset.
        if (snapshotList == null || snapshotList.size() == 0) {
            mGallery1.setVisibility(View.GONE);
            mLayPointer1.setVisibility(View.GONE);
        } else {
            int len = snapshotList.size();
            ImageView mPointView;
            // One empty ImageView per snapshot; dots get a drawable only from onItemSelected.
            for (int i = 0; i < len; i++) {
                mPointView = new ImageView(MicroDetailActivity.this);
                mLayPointer1.addView(mPointView);
            }

            GameImageGalleryAdapter gAdapter = new GameImageGalleryAdapter(this, snapshotList, mGallery1);
            gAdapter.isShowImage(mIsShowImage);
            mGallery1.setAdapter(gAdapter);
            mGallery1.setOnItemSelectedListener(this);
            if (mIsShowImage)
                mGallery1.setOnItemClickListener(this);
            // Starts on the middle snapshot: 5 gives index 2, 4 gives index 2, 1 gives 0.
            mGallery1.setSelection(len / 2);

            mDialog = new ImageDialog(MicroDetailActivity.this);
        }
    }

    /**
     * Puts the intro into both detail layouts and wires the more links that swap between them;
     * nothing happens without game data.
     */
    private void setGameDetail() {
        GameDataVo vo = mSiteDataVo.gameData;
        if (vo == null) {
        } else {
            mTvContent1.setText(vo.introduce);
            mTvContent2.setText(vo.introduce);
            mTvMore1.setOnClickListener(this);
            mTvMore2.setOnClickListener(this);
        }
    }

    /**
     * Fills gallery2 with popular games; arrows and gallery listeners are only wired when the list
     * is non-empty, starting on the middle item (size / 2).
     */
    private void setUserGame() {
        List<GameDataVo> voList = mSiteDataVo.popularList;
        if (voList == null || voList.size() == 0) {
        } else {
            GameDetailGalleryAdapter gAdapter = new GameDetailGalleryAdapter(MicroDetailActivity.this, voList,
                    mGallery2);
            gAdapter.isShowImage(mIsShowImage);
            mGallery2.setAdapter(gAdapter);
            mImvLeftArr.setOnClickListener(this);
            mImvRightArr.setOnClickListener(this);
            mGallery2.setOnItemSelectedListener(this);
            mGallery2.setOnItemClickListener(this);
            mGallery2.setSelection(voList.size() / 2);
        }
    }

    private void setDown() {
        GameDataVo game = mSiteDataVo.gameData;

        // The manager's dictionary is keyed by package name and version code joined with a comma,
        // e.g. package p at version 3 gives "p,3".
        Map<String, GameDataVo> keyVoDir = ManagerCenter.getInstance(MicroDetailActivity.this).appDictionary;

        if (keyVoDir.containsKey(game.packageName + "," + game.versionCode)) {
            mDownGameVo = keyVoDir.get(game.packageName + "," + game.versionCode);
        } else {
            mDownGameVo = game;
        }

        // With no downloadVo yet the listener is added on the first button click instead.
        if (mDownGameVo.downloadVo != null) {
            mDownGameVo.addChangeListenner(this);
        }
        setDownProgressButton(mDownGameVo);
        pg_down.setOnClickListener(this);
    }

    @Override
    public void onDestroy() {
        // Unregisters so the download instance, which may live in the manager's dictionary, no
        // longer calls back into this activity.
        if (mDownGameVo != null) {
            mDownGameVo.removeChangeListenner(this);
        }
        super.onDestroy();
    }

    /**
     * Progress comes from downloadVo.percent, or 0 when there is none; the label follows the
     * state, and an unknown or null state shows the same download label as remove.
     */
    private void setDownProgressButton(GameDataVo game) {
        if (game != null) {
            String state = game.downSwitch;
            if (game.downloadVo != null) {
                pg_down.setProgress(game.downloadVo.percent);
            } else {
                pg_down.setProgress(0);
            }

            if ("wait".equals(state)) { // 等待下载
                mBtnDown.setText(R.string.btn_down_wait);
            } else if ("downing".equals(state)) {// 下载中
                mBtnDown.setText(R.string.btn_down_pause);
            } else if ("pause".equals(state)) {// 暂停下载
                mBtnDown.setText(R.string.btn_down_continue);
            } else if ("update".equals(state)) { // 可升级
                mBtnDown.setText(R.string.btn_down_update);
            } else if ("finish".equals(state)) { // 下载完成
                mBtnDown.setText(R.string.btn_down_install);
            } else if ("remove".equals(state)) { // 移除
                mBtnDown.setText(R.string.btn_down_load);
            } else if ("install".equals(state)) {
                mBtnDown.setText(R.string.btn_down_open);
            } else {
                mBtnDown.setText(R.string.btn_down_load);
            }
        }
    }

    /**
     * A non-null return from loadBitmap is shown at once; otherwise a positive sysResId is set as
     * placeholder and the callback later sets the bitmap on every itemView entry mapped to that
     * URL.
     */
    private void setImage(ImageView mImv, String uri, int sysResId) {
        Bitmap mBitmap = null;
        if (mIsShowImage)
            mBitmap = mAsynLoader.loadBitmap(uri, new AsyncBitmapLoader.ImageCallback() {
                @Override
                public void imageLoaded(Bitmap imageBitmap, String imageUrl) {
                    // Scans the whole map, so a view re-mapped to a different URL ignores a late
                    // bitmap for its old URL.
                    Set<View> keys = itemView.keySet();
                    for (View view : keys) {
                        String tagImgUri = itemView.get(view);
                        if (imageUrl.equals(tagImgUri) && imageBitmap != null) {
                            ((ImageView) view).setImageBitmap(imageBitmap);
                        }
                    }
                }
            });
        if (mBitmap != null) {
            mImv.setImageBitmap(mBitmap);
        } else {
            if (sysResId > 0) {
                mImv.setImageResource(sysResId);
            }
        }
    }

    /**
     * Like setImage but stretches the bitmap with FIT_XY to the 16:9 box from setContent, and sets
     * no placeholder.
     */
    private void setContentImage(ImageView mImv, String uri) {
        Bitmap mBitmap = null;
        if (mIsShowImage)
            mBitmap = mAsynLoader.loadBitmap(uri, new AsyncBitmapLoader.ImageCallback() {
                @Override
                public void imageLoaded(Bitmap imageBitmap, String imageUrl) {
                    Set<View> keys = itemView.keySet();
                    for (View view : keys) {
                        String tagImgUri = itemView.get(view);
                        if (imageUrl.equals(tagImgUri) && imageBitmap != null) {
                            ImageView mImv = (ImageView) view;
                            mImv.setScaleType(ImageView.ScaleType.FIT_XY);
                            mImv.setImageBitmap(imageBitmap);
                        }
                    }
                }
            });
        if (mBitmap != null) {
            mImv.setScaleType(ImageView.ScaleType.FIT_XY);
            mImv.setImageBitmap(mBitmap);
        }
    }

    @Override
    public void onChange(DownloadController app, String state) {
        // The reporting controller is cast back to GameDataVo so the button is redrawn from the
        // instance that changed.
        GameDataVo gamedata = (GameDataVo) app;// 转为真正的实例
        setDownProgressButton(gamedata);
    }

    /**
     * A no-argument Handler binds to the Looper of the thread creating the activity, so messages
     * run there.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Intent _intent;
            switch (msg.what) {
            case MSG_SCROLL_TOP:
                // Resets the scroll view to the top after new content is filled.
                mScrollView.scrollTo(0, 0);
                break;
            case MSG_GAME_DETAIL:
                _intent = new Intent();
                // Opens the chosen popular game's detail through the container's
                // startActivityFinshCurrent, keyed by this class's simple name.
                _intent.setClass(MainContainerActivityGroup.mContext, MicroDetailActivity.class);
                _intent.putExtra(EXTRA_GAME_ID, (String) msg.obj);
                MainContainerActivityGroup.mContext.startActivityFinshCurrent(MicroDetailActivity.class
                        .getSimpleName(), _intent);
                break;
            default:
                break;
            }
        }
    };

    /**
     * Message codes used only by mHandler; they only need to differ from each other.
     */
    private static final int MSG_SCROLL_TOP = 100;
    private static final int MSG_GAME_DETAIL = 200;
}
